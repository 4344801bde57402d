/*
 * A new pulse repetition frequency, in Hz.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData {
    double getPRF();
}
