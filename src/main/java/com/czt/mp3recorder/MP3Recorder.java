/*
 * Implements the recording strategy through three calls that must come in order. ready picks a new
 * timestamped .mp3 path under TelvoNoApp/temp/. start opens a 16 kHz mono 16-bit microphone stream
 * and runs a worker thread that encodes each chunk as it is read. stop ends the loop and waits for
 * the worker, so once it returns the encoder has been flushed and the file closed. The flag and
 * the peak amplitude are volatile because the worker writes them while callers on other threads
 * read them.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone with AudioRecord and encodes it to MP3 with jump3r (pure-Java LAME).
 */
public class MP3Recorder implements RecordStrategy {

    private static final int SAMPLE_RATE = 16000;

    private Thread recordThread;
    private volatile boolean isRecording;
    private volatile double amplitude;
    private String filePath;

    @Override
    public void ready() {
        File folder = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp/");
        folder.mkdirs();
        // Overwritten by each ready call, so getFilePath and deleteOldFile refer only to the
        // latest recording.
        filePath = new File(folder, System.currentTimeMillis() + ".mp3").getAbsolutePath();
    }

    @Override
    public void start() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so the short buffer
        // holds half as many entries.
        final short[] buffer = new short[bufferSize / 2];
        // Captured now so that a later ready call cannot redirect a recording in progress.
        final String path = filePath;
        amplitude = 0;
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Lame lame = new Lame();
                LameGlobalFlags gfp = init(lame);
                int[] samples = new int[buffer.length];
                // 1.25 times the sample count plus 7200 bytes is a worst-case bound for one encode
                // call, so one chunk's output always fits.
                byte[] mp3 = new byte[(int) (1.25 * buffer.length) + 7200];
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    audioRecord.startRecording();
                    while (isRecording) {
                        int count = audioRecord.read(buffer, 0, buffer.length);
                        if (count > 0) {
                            int max = 0;
                            for (int i = 0; i < count; i++) {
                                // The peak of this chunk. The abs of -32768, widened to int, is
                                // 32768, the largest possible value.
                                max = Math.max(max, Math.abs(buffer[i]));
                                // lame_encode_buffer_int 要 32 位满幅样本
                                samples[i] = buffer[i] << 16;
                            }
                            // Only the latest chunk's peak is kept, so getAmplitude tracks the
                            // current level rather than the maximum so far.
                            amplitude = max;
                            // The recording is mono, so the same array is passed for both channel
                            // arguments.
                            int len = lame.lame_encode_buffer_int(gfp, samples, samples, count,
                                    mp3, 0, mp3.length);
                            // A negative result signals an encoder error, and nothing is written
                            // for it.
                            out.write(mp3, 0, Math.max(len, 0));
                        }
                    }
                    audioRecord.stop();
                    // Flushing writes the frames still buffered in the encoder; without it the end
                    // of the recording would be lost.
                    out.write(mp3, 0, Math.max(lame.lame_encode_flush(gfp, mp3, 0, mp3.length), 0));
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the microphone is released even when opening or writing the
                // file fails.
                audioRecord.release();
            }
        });
        recordThread.start();
    }

    @Override
    public void stop() {
        isRecording = false;
        // 等录音线程写完文件
        if (recordThread != null) {
            try {
                // Blocks the calling thread until the file is complete, and RecordButton calls
                // this from its touch handler.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void deleteOldFile() {
        if (filePath != null) {
            new File(filePath).delete();
        }
    }

    @Override
    public double getAmplitude() {
        return amplitude;
    }

    /**
     * Mono CBR 32 kbps; jump3r 的各模块需要手动连接
     */
    private static LameGlobalFlags init(Lame lame) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);

        LameGlobalFlags gfp = lame.lame_init();
        gfp.num_channels = 1;
        gfp.in_samplerate = SAMPLE_RATE;
        gfp.mode = MPEGMode.MONO;
        gfp.brate = 32;
        gfp.quality = 5;
        gfp.bWriteVbrTag = false;
        gfp.write_id3tag_automatic = false;
        // Derives the encoder's internal state from the fields above, so every field must be set
        // before this call.
        lame.lame_init_params(gfp);
        return gfp;
    }
}
