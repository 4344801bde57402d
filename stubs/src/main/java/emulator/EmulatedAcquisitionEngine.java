/*
 * Stand-in for the acquisition device: its acquisition engine. Frames come at the applied PRF;
 * while recording they fill a lossless ring buffer of 1024 frames that nothing here empties.
 */
package emulator;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

public class EmulatedAcquisitionEngine implements IAcquisitionEngine {

    private static final int RING_BUFFER_FRAMES = 1024;

    private final IPlatform platform;
    private final EmulatedSettingsGenerator settingsGenerator;
    private boolean started = false;
    private EAcquisitionMode currentMode = null;
    private long startNanos;

    public EmulatedAcquisitionEngine(IPlatform platform, EmulatedSettingsGenerator settingsGenerator) {
        this.platform = platform;
        this.settingsGenerator = settingsGenerator;
    }

    @Override
    public void start(EAcquisitionMode mode) {
        if (!platform.isFirmwareOpened()) {
            throw new HALUnsupportedOperationException();
        }
        currentMode = mode;
        startNanos = System.nanoTime();
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public EAcquisitionMode getCurrentMode() {
        return currentMode;
    }

    @Override
    public boolean isRecording() {
        return started && currentMode == EAcquisitionMode.RECORD;
    }

    /**
     * The frames produced since start at the applied PRF, at most the ring buffer's size; 0 when
     * not recording.
     */
    @Override
    public int getLosslessFrameAvailableCount() {
        IFullSettingsData applied = settingsGenerator.getAppliedSettings();
        if (!isRecording() || applied == null) {
            return 0;
        }
        double frames = (System.nanoTime() - startNanos) / 1_000_000_000. * applied.getPRF();
        return (int) Math.min(RING_BUFFER_FRAMES, frames);
    }

    @Override
    public int getLosslessFrameAvailableCountMax() {
        return RING_BUFFER_FRAMES;
    }
}
