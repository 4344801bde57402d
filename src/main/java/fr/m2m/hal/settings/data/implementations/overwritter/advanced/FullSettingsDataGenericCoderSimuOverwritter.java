/*
 * Generic full settings with another coder simu.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.advanced;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * This class only adds the IFullSettingsDataGeneric type, so the wrapped settings stay usable
 * where generic settings are required.
 */
public class FullSettingsDataGenericCoderSimuOverwritter extends AbstractFullSettingsDataCoderSimuOverwritter<IFullSettingsDataGeneric> implements IFullSettingsDataGeneric {

    public FullSettingsDataGenericCoderSimuOverwritter(IFullSettingsDataGeneric origin, ICoderSimu coderSimu) {
        super(origin, coderSimu);
    }
}
