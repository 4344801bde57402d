/*
 * Full settings whose coder simu is replaced by another; every other getter answers the origin's.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.advanced;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * Unlike the aggregators, the replacement is fixed at construction; the other getters read the
 * origin on each call.
 */
public abstract class AbstractFullSettingsDataCoderSimuOverwritter<T extends IFullSettingsData> implements IFullSettingsData {

    protected final T origin;
    /**
     * A null here reports no encoder even when the origin has one.
     */
    private final ICoderSimu coderSimu;

    protected AbstractFullSettingsDataCoderSimuOverwritter(T origin, ICoderSimu coderSimu) {
        this.origin = origin;
        this.coderSimu = coderSimu;
    }

    @Override
    public double getPRF() {
        return origin.getPRF();
    }

    @Override
    public int getSampleCount() {
        return origin.getSampleCount();
    }

    @Override
    public double getVoltage() {
        return origin.getVoltage();
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return coderSimu;
    }
}
