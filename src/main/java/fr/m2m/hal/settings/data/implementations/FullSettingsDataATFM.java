/*
 * Full settings for the ATFM firmware, with its delay table.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.nio.ByteBuffer;

public class FullSettingsDataATFM extends AbstractFullSettingsData implements IFullSettingsDataATFM {

    /**
     * The buffer is kept and returned by reference, so its content, position and limit are shared
     * with every caller of getDelayTable.
     */
    private final ByteBuffer delayTable;

    public FullSettingsDataATFM(double prf, int sampleCount, double voltage, ICoderSimu coderSimu, ByteBuffer delayTable) {
        super(prf, sampleCount, voltage, coderSimu);
        this.delayTable = delayTable;
    }

    @Override
    public ByteBuffer getDelayTable() {
        return delayTable;
    }
}
