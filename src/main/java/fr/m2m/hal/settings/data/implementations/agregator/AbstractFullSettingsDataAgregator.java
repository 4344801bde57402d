/*
 * Full settings with later partial settings merged in: each getter answers the value of the last
 * PRF, sampling or emission partial kept, else the origin's.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.implementations.CoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;

public abstract class AbstractFullSettingsDataAgregator<T extends IFullSettingsData> implements IFullSettingsData {

    protected final T origin;
    /**
     * Null until a partial of that kind is kept.
     */
    private Double prf = null;
    private Integer sampleCount = null;
    private Double voltage = null;

    protected AbstractFullSettingsDataAgregator(T origin) {
        this.origin = origin;
    }

    /**
     * Other kinds of partial settings change nothing here.
     */
    public void setPartialSettings(IPartialSettingsGeneratorData partial) {
        if (partial instanceof IPartialSettingsPRF prfPartial) {
            prf = prfPartial.getPRF();
        }
        if (partial instanceof IPartialSettingsSampling samplingPartial) {
            sampleCount = samplingPartial.getSampleCount();
        }
        if (partial instanceof IPartialSettingsTransducerEmission emissionPartial) {
            voltage = emissionPartial.getVoltage();
        }
    }

    @Override
    public double getPRF() {
        return prf != null ? prf : origin.getPRF();
    }

    @Override
    public int getSampleCount() {
        return sampleCount != null ? sampleCount : origin.getSampleCount();
    }

    @Override
    public double getVoltage() {
        return voltage != null ? voltage : origin.getVoltage();
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return origin.getCoderSimu();
    }

    /**
     * The coder simu copied into a CoderSimu, so that a clone holds only fr.m2m.hal types.
     */
    protected CoderSimu cloneCoderSimu() {
        return getCoderSimu() == null ? null : new CoderSimu(getCoderSimu().getSpeed());
    }
}
