/*
 * ATFM full settings with later partial settings merged in; the delay table is the origin's.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.implementations.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.nio.ByteBuffer;

public class FullSettingsDataATFMAgregator extends AbstractFullSettingsDataAgregator<IFullSettingsDataATFM> implements IFullSettingsDataATFM {

    public FullSettingsDataATFMAgregator(IFullSettingsDataATFM origin) {
        super(origin);
    }

    @Override
    public ByteBuffer getDelayTable() {
        // Partial settings never touch the delay table, so this is always the origin's buffer.
        return origin.getDelayTable();
    }

    public FullSettingsDataATFM cloneSettings() {
        // The numbers are the merged ones and the coder simu is copied into a new CoderSimu, but
        // the delay table is the same ByteBuffer, not a copy.
        return new FullSettingsDataATFM(getPRF(), getSampleCount(), getVoltage(), cloneCoderSimu(), getDelayTable());
    }
}
