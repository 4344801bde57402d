/*
 * A new sample count.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;

/**
 * This holds only a sample count; merged into an aggregator, it replaces that value alone.
 */
public class PartialSettingsSampling implements IPartialSettingsSampling {

    private final int sampleCount;

    public PartialSettingsSampling(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }
}
