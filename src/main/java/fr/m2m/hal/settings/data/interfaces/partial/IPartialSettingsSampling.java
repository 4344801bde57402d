/*
 * A new sample count.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsSampling extends IPartialSettingsGeneratorData {
    int getSampleCount();
}
