/*
 * saveSettings and loadSettings: the XML round trip and the types it lets in.
 */
package fr.m2m.hal;

import com.thoughtworks.xstream.security.ForbiddenClassException;

import fr.m2m.hal.settings.data.implementations.CoderSimu;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * saveSettings and loadSettings are called on a HAL that is never initialized.
 */
class HALSettingsFileTest {

    @TempDir
    File dir;

    @Test
    void savedSettingsLoadBackWithTheirDelayTable() throws IOException {
        HAL hal = new HAL();
        File file = new File(dir, "settings.xml");
        // Written with relative puts, so the position stands at the limit.
        ByteBuffer delayTable = ByteBuffer.allocate(8).putInt(7).putInt(-9);
        // ByteBufferConverter reads from index 0 to the limit, 8 here, so all 8 bytes are saved
        // although the position already stands at the limit.
        hal.saveSettings(new FullSettingsDataATFM(2000, 512, 40, new CoderSimu(12.5), delayTable), file);

        IFullSettingsDataATFM loaded = (IFullSettingsDataATFM) hal.loadSettings(file);
        assertEquals(2000, loaded.getPRF());
        assertEquals(512, loaded.getSampleCount());
        assertEquals(40, loaded.getVoltage());
        assertEquals(12.5, loaded.getCoderSimu().getSpeed());
        assertArrayEquals(delayTable.array(), loaded.getDelayTable().array());
    }

    @Test
    void aTypeOutsideTheProjectIsRefused() throws IOException {
        File file = new File(dir, "settings.xml");
        // A bare java.util.Random element names a JDK class; loadSettings must refuse it with
        // XStream's ForbiddenClassException instead of building it.
        Files.writeString(file.toPath(), "<java.util.Random/>");

        assertThrows(ForbiddenClassException.class, () -> new HAL().loadSettings(file));
    }
}
