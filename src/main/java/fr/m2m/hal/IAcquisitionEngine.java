/*
 * Starts and stops the acquisition and tells how full its lossless ring buffer is.
 */
package fr.m2m.hal;

public interface IAcquisitionEngine {
    void start(EAcquisitionMode mode);
    void stop();
    boolean isStarted();
    EAcquisitionMode getCurrentMode();
    boolean isRecording();
    int getLosslessFrameAvailableCount();
    int getLosslessFrameAvailableCountMax();
}
