/*
 * Recorder contract covering lifecycle calls, output file path, file deletion and amplitude
 * reading.
 */
package com.czt.mp3recorder;

public interface RecordStrategy {
    void ready();
    void start();
    void stop();
    String getFilePath();
    void deleteOldFile();
    double getAmplitude();
}
