/*
 * A new transducer emission voltage.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsTransducerEmission extends IPartialSettingsGeneratorData {
    double getVoltage();
}
