/*
 * Full settings for the ATFM firmware, which adds a delay table.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import java.nio.ByteBuffer;

public interface IFullSettingsDataATFM extends IFullSettingsData {
    ByteBuffer getDelayTable();
}
