/*
 * Viewer mode: a platform that no platform API builds falls back to PlatformPCNoEmulation.
 */
package fr.m2m.hal;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test builds its own HAL and calls initialize itself, with roots that are not created
 * beforehand.
 */
class HALViewerModeTest {

    @TempDir
    File halRoot;

    @Test
    void aPlatformWithoutApiStartsTheViewerMode() {
        HAL hal = new HAL();
        // REAL_SYSTEM, which no platform API builds here, must print the viewer-mode line and
        // report PC_NO_EMULATION instead.
        String printed = TestSupport.printedBy(() -> hal.initialize(halRoot, new File(halRoot, "real"), new File(halRoot, "emu"), EnumPlatform.REAL_SYSTEM, EnumMuxUS.NONE));

        assertTrue(printed.contains("REAL_SYSTEM==> Start Viewer mode !"), printed);
        assertEquals(EnumPlatform.PC_NO_EMULATION, hal.getPlatform());
        // Storage is measured on halRoot, not on the real or emu roots passed in, with the same
        // 100 MB tolerance for free space.
        assertEquals(halRoot.getTotalSpace(), hal.getStorageTotalSpace());
        assertEquals(halRoot.getUsableSpace(), hal.getStorageFreeSpace(), 100_000_000);
        // No firmware is available in this mode, so opening and configuring throw, and even
        // isStarted on the engine throws HALException.
        assertFalse(hal.isFirmwareAvailable(EnumFirmwareCategory.GENERIC));
        assertThrows(HALUnsupportedOperationException.class, hal::openFirmware);
        assertThrows(HALUnsupportedOperationException.class, () -> hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null)));
        assertThrows(HALException.class, () -> hal.getAcquisitionEngine().isStarted());
    }

    @Test
    void initializeAgainNeedsTerminate() {
        HAL hal = new HAL();
        hal.initialize(halRoot, halRoot, halRoot, EnumPlatform.PC_NO_EMULATION, EnumMuxUS.NONE);

        // A second initialize without terminate throws; after terminate, the same instance
        // initializes again.
        assertThrows(HALException.class, () -> hal.initialize(halRoot, halRoot, halRoot, EnumPlatform.PC_NO_EMULATION, EnumMuxUS.NONE));
        hal.terminate();
        hal.initialize(halRoot, halRoot, halRoot, EnumPlatform.PC_NO_EMULATION, EnumMuxUS.NONE);
        assertEquals(EnumPlatform.PC_NO_EMULATION, hal.getPlatform());
    }
}
