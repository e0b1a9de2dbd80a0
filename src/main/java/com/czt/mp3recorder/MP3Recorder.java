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
import java.io.OutputStream;

/**
 * Records the microphone with AudioRecord and encodes it to MP3 with jump3r (pure-Java LAME).
 */
public class MP3Recorder implements RecordStrategy {

    private static final int SAMPLE_RATE = 16000;
    // kbps
    private static final int BIT_RATE = 32;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean isRecording;
    private volatile double amplitude;
    private String filePath;

    public MP3Recorder() {
    }

    @Override
    public void ready() {
        File folder = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        filePath = new File(folder, System.currentTimeMillis() + ".mp3").getAbsolutePath();
    }

    @Override
    public void start() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final short[] buffer = new short[bufferSize / 2];
        final String path = filePath;
        amplitude = 0;
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Mp3Encoder encoder = new Mp3Encoder(SAMPLE_RATE, BIT_RATE,
                            new FileOutputStream(path));
                    audioRecord.startRecording();
                    while (isRecording) {
                        int count = audioRecord.read(buffer, 0, buffer.length);
                        if (count > 0) {
                            int max = 0;
                            for (int i = 0; i < count; i++) {
                                max = Math.max(max, Math.abs(buffer[i]));
                            }
                            amplitude = max;
                            encoder.encode(buffer, count);
                        }
                    }
                    audioRecord.stop();
                    encoder.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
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
     * Mono 16-bit PCM to MP3 (CBR), written to the given stream.
     */
    static class Mp3Encoder {

        private final Lame lame = new Lame();
        private final LameGlobalFlags gfp;
        private final OutputStream out;
        private byte[] mp3Buffer = new byte[8192];
        private int[] samples = new int[0];

        Mp3Encoder(int sampleRate, int bitRate, OutputStream out) {
            this.out = out;
            // jump3r 的各模块需要手动连接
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

            gfp = lame.lame_init();
            gfp.num_channels = 1;
            gfp.in_samplerate = sampleRate;
            gfp.mode = MPEGMode.MONO;
            gfp.brate = bitRate;
            gfp.quality = 5;
            gfp.bWriteVbrTag = false;
            gfp.write_id3tag_automatic = false;
            lame.lame_init_params(gfp);
        }

        void encode(short[] pcm, int count) throws IOException {
            if (samples.length < count) {
                samples = new int[count];
            }
            // lame_encode_buffer_int 要 32 位满幅样本
            for (int i = 0; i < count; i++) {
                samples[i] = pcm[i] << 16;
            }
            int size = (int) (1.25 * count) + 7200;
            if (mp3Buffer.length < size) {
                mp3Buffer = new byte[size];
            }
            int len = lame.lame_encode_buffer_int(gfp, samples, samples, count,
                    mp3Buffer, 0, mp3Buffer.length);
            if (len > 0) {
                out.write(mp3Buffer, 0, len);
            }
        }

        void close() throws IOException {
            int len = lame.lame_encode_flush(gfp, mp3Buffer, 0, mp3Buffer.length);
            if (len > 0) {
                out.write(mp3Buffer, 0, len);
            }
            lame.lame_close(gfp);
            out.close();
        }
    }
}
