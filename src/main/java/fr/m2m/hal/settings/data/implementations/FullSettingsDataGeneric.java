/*
 * Full settings for the GENERIC firmware.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * This class adds nothing to the base class; the IFullSettingsDataGeneric type alone marks the
 * settings as meant for GENERIC firmware.
 */
public class FullSettingsDataGeneric extends AbstractFullSettingsData implements IFullSettingsDataGeneric {

    public FullSettingsDataGeneric(double prf, int sampleCount, double voltage, ICoderSimu coderSimu) {
        super(prf, sampleCount, voltage, coderSimu);
    }
}
