/*
 * The values that generic and ATFM full settings share.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * The fields are final and the constructor checks nothing, so a PRF of 0 or a negative sample
 * count is kept as given.
 */
public abstract class AbstractFullSettingsData implements IFullSettingsData {

    private final double prf;
    private final int sampleCount;
    private final double voltage;
    /**
     * The coder simu may be null, which means no encoder is simulated; it is held by reference.
     */
    private final ICoderSimu coderSimu;

    /**
     * The constructor is protected, so only the GENERIC and ATFM subclasses create these.
     */
    protected AbstractFullSettingsData(double prf, int sampleCount, double voltage, ICoderSimu coderSimu) {
        this.prf = prf;
        this.sampleCount = sampleCount;
        this.voltage = voltage;
        this.coderSimu = coderSimu;
    }

    @Override
    public double getPRF() {
        return prf;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    @Override
    public double getVoltage() {
        return voltage;
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return coderSimu;
    }
}
