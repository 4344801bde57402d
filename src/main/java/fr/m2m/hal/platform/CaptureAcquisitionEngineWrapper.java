/*
 * The acquisition engine that HAL hands out: forwards every call to the platform's engine and,
 * like HAL, lets a HALException through and wraps any other Throwable in one.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.exceptions.HALException;

import java.util.function.Supplier;

public class CaptureAcquisitionEngineWrapper implements IAcquisitionEngine {

    /**
     * Null in viewer mode, where every call then fails with a HALException; lambdas rather than
     * method references keep that NullPointerException inside forward.
     */
    private final IAcquisitionEngine acquisitionEngine;

    public CaptureAcquisitionEngineWrapper(IAcquisitionEngine acquisitionEngine) {
        this.acquisitionEngine = acquisitionEngine;
    }

    private <T> T forward(Supplier<T> call) {
        try {
            return call.get();
        } catch (HALException e) {
            throw e;
        } catch (Throwable e) {
            throw new HALException(e);
        }
    }

    @Override
    public void start(EAcquisitionMode mode) {
        forward(() -> {
            acquisitionEngine.start(mode);
            return null;
        });
    }

    @Override
    public void stop() {
        forward(() -> {
            acquisitionEngine.stop();
            return null;
        });
    }

    @Override
    public boolean isStarted() {
        return forward(() -> acquisitionEngine.isStarted());
    }

    @Override
    public EAcquisitionMode getCurrentMode() {
        return forward(() -> acquisitionEngine.getCurrentMode());
    }

    @Override
    public boolean isRecording() {
        return forward(() -> acquisitionEngine.isRecording());
    }

    @Override
    public int getLosslessFrameAvailableCount() {
        return forward(() -> acquisitionEngine.getLosslessFrameAvailableCount());
    }

    @Override
    public int getLosslessFrameAvailableCountMax() {
        return forward(() -> acquisitionEngine.getLosslessFrameAvailableCountMax());
    }
}
