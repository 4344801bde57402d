/*
 * ATFM full settings with another coder simu.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.advanced;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.nio.ByteBuffer;

public class FullSettingsDataATFMCoderSimuOverwritter extends AbstractFullSettingsDataCoderSimuOverwritter<IFullSettingsDataATFM> implements IFullSettingsDataATFM {

    public FullSettingsDataATFMCoderSimuOverwritter(IFullSettingsDataATFM origin, ICoderSimu coderSimu) {
        super(origin, coderSimu);
    }

    @Override
    public ByteBuffer getDelayTable() {
        // This is the origin's buffer itself, so the wrapper and the origin share its position and
        // content.
        return origin.getDelayTable();
    }
}
