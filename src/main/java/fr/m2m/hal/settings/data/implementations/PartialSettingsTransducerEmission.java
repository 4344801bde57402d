/*
 * A new transducer emission voltage.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;

/**
 * This holds only a voltage; merged into an aggregator, it replaces the emission voltage alone.
 */
public class PartialSettingsTransducerEmission implements IPartialSettingsTransducerEmission {

    private final double voltage;

    public PartialSettingsTransducerEmission(double voltage) {
        this.voltage = voltage;
    }

    @Override
    public double getVoltage() {
        return voltage;
    }
}
