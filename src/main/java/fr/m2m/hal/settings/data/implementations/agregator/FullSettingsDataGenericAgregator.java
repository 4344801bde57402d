/*
 * Generic full settings with later partial settings merged in.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class FullSettingsDataGenericAgregator extends AbstractFullSettingsDataAgregator<IFullSettingsDataGeneric> implements IFullSettingsDataGeneric {

    public FullSettingsDataGenericAgregator(IFullSettingsDataGeneric origin) {
        super(origin);
    }

    public FullSettingsDataGeneric cloneSettings() {
        // For example, origin (500, 1024, 50, null) with PartialSettingsPRF(250) kept gives (250,
        // 1024, 50, null); the clone does not follow later partials.
        return new FullSettingsDataGeneric(getPRF(), getSampleCount(), getVoltage(), cloneCoderSimu());
    }
}
