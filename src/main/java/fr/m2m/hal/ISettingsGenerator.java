/*
 * Turns full and partial settings into the device's settings, applied under an id by
 * updateSettings.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

public interface ISettingsGenerator {
    void configure(IFullSettingsData settings);
    void configurePartial(IPartialSettingsGeneratorData settings);
    void configurePartial(List<IPartialSettingsGeneratorData> settings);
    void updateSettings(int settingsId);
    void exportSettings(File rootDir);
    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData settings);
}
