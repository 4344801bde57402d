/*
 * A new pulse repetition frequency, in Hz.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

/**
 * This holds only a PRF; merged into an aggregator, it replaces the PRF and leaves the other
 * values as they were.
 */
public class PartialSettingsPRF implements IPartialSettingsPRF {

    private final double prf;

    public PartialSettingsPRF(double prf) {
        this.prf = prf;
    }

    @Override
    public double getPRF() {
        return prf;
    }
}
