/*
 * The device jobs of HAL, run on the emulated device.
 */
package fr.m2m.hal;

import emulator.EmulatedPlatform;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.CoderSimu;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.implementations.PartialSettingsPRF;
import fr.m2m.hal.settings.data.implementations.PartialSettingsSampling;
import fr.m2m.hal.settings.data.implementations.PartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets a fresh HAL from TestSupport.emulatedHAL on its own temporary root, with both the
 * GENERIC and the ATFM images present, and keeps the emulated device from getHCMSystem so it can
 * read the device's state directly.
 */
class HALEmulatedDeviceTest {

    /** A partial setting of another kind than PRF, sampling or emission. */
    static class OtherPartialSettings implements IPartialSettingsGeneratorData {
    }

    /**
     * JUnit gives each test method its own temporary directory, so firmware images, exports and
     * logs of one test never reach another.
     */
    @TempDir
    File root;
    HAL hal;
    EmulatedPlatform device;

    @BeforeEach
    void initialize() throws IOException {
        hal = TestSupport.emulatedHAL(root);
        // The cast relies on the PC_EMULATION platform that emulatedHAL requests;
        // platformInformation expects this very object back as platform properties and tools too.
        device = (EmulatedPlatform) hal.getHCMSystem();
    }

    @AfterEach
    void terminate() {
        // This also runs after terminateDisposesThePlatformAndAllowsInitializeAgain, which has
        // already terminated its first HAL but replaced hal with a fresh one, so the one
        // terminated here is the fresh one.
        hal.terminate();
    }

    /**
     * Selecting must come first: firmwareLifeCycle expects openFirmware to throw when no category
     * is selected.
     */
    private void openGeneric() {
        hal.selectFirmware(EnumFirmwareCategory.GENERIC);
        hal.openFirmware();
    }

    /**
     * Exports into <root>/export and reads emulator_settings.txt back as properties, so tests
     * compare strings such as "1000.0" for a double PRF and "0" for an int id.
     */
    private Properties exported() throws IOException {
        File dir = new File(root, "export");
        hal.exportCurrentSettings(dir.getPath());
        Properties exported = new Properties();
        try (FileReader reader = new FileReader(new File(dir, "emulator_settings.txt"))) {
            exported.load(reader);
        }
        return exported;
    }

    @Test
    void terminateDisposesThePlatformAndAllowsInitializeAgain() throws IOException {
        openGeneric();
        // Monitoring runs on its own thread; terminate is expected to stop it as well as close the
        // firmware.
        hal.startHardwareMonitoring(new File(root, "log"), 50);
        hal.terminate();

        assertFalse(device.isHardwareMonitoringRunning());
        assertFalse(device.isFirmwareOpened());
        assertNull(hal.getAcquisitionEngine());
        // A new HAL on the same root must initialize once the previous one is terminated.
        hal = TestSupport.emulatedHAL(root);
        assertEquals(EnumPlatform.PC_EMULATION, hal.getPlatform());
    }

    @Test
    void platformInformation() {
        assertSame(device, hal.getPlatformProperties());
        assertSame(device, hal.getTools());
        assertEquals(EnumPlatform.PC_EMULATION, hal.getPlatform());
        assertEquals(EnumMuxUS.MUX_64, hal.getMuxUS());
        // tmpRootRealSystem does not exist, so it would answer 0.
        File emu = new File(root, "emu");
        assertEquals(emu.getTotalSpace(), hal.getStorageTotalSpace());
        // Free space changes as other processes write to the disk, so a 100 MB tolerance is
        // allowed.
        assertEquals(emu.getUsableSpace(), hal.getStorageFreeSpace(), 100_000_000);
    }

    @Test
    void firmwareLifeCycle() throws IOException {
        // With the ATFM image gone, that category reads as unavailable and selecting it throws; as
        // nothing is selected yet, openFirmware throws too.
        Files.delete(new File(root, "hal/firmware/ATFM.bin").toPath());
        assertFalse(hal.isFirmwareAvailable(EnumFirmwareCategory.ATFM));
        assertThrows(HALInvalidValueException.class, () -> hal.selectFirmware(EnumFirmwareCategory.ATFM));
        assertThrows(HALUnsupportedOperationException.class, hal::openFirmware);

        assertTrue(hal.isFirmwareAvailable(EnumFirmwareCategory.GENERIC));
        openGeneric();
        assertTrue(hal.isFirmwareSelected());
        assertTrue(hal.isFirmwareOpened());
        assertEquals(EnumFirmwareCategory.GENERIC, hal.getFirmwareCategory());
        // The firmware properties are the EmulatedFirmware record of the selected category.
        assertEquals(EnumFirmwareCategory.GENERIC, ((EmulatedPlatform.EmulatedFirmware) hal.getFirmwareProperties()).category());
        // The no-argument getters and those given the selected category are expected to hand out
        // the same object.
        assertSame(hal.getFirmwareProperties(), hal.getFirmwareProperties(EnumFirmwareCategory.GENERIC));
        assertSame(hal.getFirmwareTools(), hal.getFirmwareTools(EnumFirmwareCategory.GENERIC));

        // Reprogramming loses the device's settings; HAL pushes the current id again.
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null));
        hal.forceFirmwareReprogrammation();
        // The export is expected to show the id 0 and the PRF 1000.0 of the configure made before
        // the reprogramming.
        Properties exported = exported();
        assertEquals("0", exported.getProperty("settingsId"));
        assertEquals("1000.0", exported.getProperty("prf"));

        hal.closeFirmware();
        assertFalse(hal.isFirmwareOpened());
        hal.unselectFirmware();
        assertFalse(hal.isFirmwareSelected());
        // After unselect, the category reads back as null.
        assertNull(hal.getFirmwareCategory());
    }

    @Test
    void powerOnAndOffThroughThePowerSaveMode() {
        // printedBy captures standard output: powering on must print PSM_None and set it on the
        // device, powering off PSM_NoUS.
        assertTrue(TestSupport.printedBy(hal::powerOnFirmware).contains("[POWER SAVE MODE][PSM_None]"));
        assertEquals(EnumPowerSaveMode.PSM_None, device.getPowerSaveMode());
        assertTrue(TestSupport.printedBy(hal::powerOffFirmware).contains("[POWER SAVE MODE][PSM_NoUS]"));
        assertEquals(EnumPowerSaveMode.PSM_NoUS, device.getPowerSaveMode());
    }

    @Test
    void configureNeedsAnOpenedFirmware() {
        IFullSettingsData settings = new FullSettingsDataGeneric(1000, 256, 50, null);
        // Before any firmware is opened, configure throws HALUnsupportedOperationException.
        assertThrows(HALUnsupportedOperationException.class, () -> hal.configure(settings));

        openGeneric();
        hal.configure(settings);
        // The first configure after opening gets settings id 0.
        assertEquals(0, hal.getCurrentSettingsId());
        IFullSettingsData current = hal.cloneCurrentSettings();
        // The clone is another object than the one passed, yet holds its PRF, sample count and
        // voltage.
        assertNotSame(settings, current);
        assertEquals(1000, current.getPRF());
        assertEquals(256, current.getSampleCount());
        assertEquals(50, current.getVoltage());
    }

    @Test
    void partialSettingsAreMergedAndRestartAStartedAcquisition() throws InterruptedException {
        openGeneric();
        IAcquisitionEngine engine = hal.getAcquisitionEngine();
        // A partial change before any full configure is dropped with a printed message, and the id
        // stays -1.
        assertTrue(TestSupport.printedBy(() -> hal.configurePartial(new PartialSettingsPRF(500))).contains("dropped"));
        assertEquals(-1, hal.getCurrentSettingsId());

        // At this PRF the ring buffer is full after 0.1 s; a restart empties it.
        hal.configure(new FullSettingsDataGeneric(10_000, 256, 50, null));
        // At 10,000 Hz the 1024 frames fill in 102.4 ms, so after the 200 ms sleep 2000 frames
        // would be due and the count sits at the cap of 1024.
        engine.start(EAcquisitionMode.RECORD);
        Thread.sleep(200);
        // A partial setting of an unknown kind restarts nothing, so the buffer stays full.
        hal.configurePartial(new OtherPartialSettings());
        assertEquals(1024, engine.getLosslessFrameAvailableCount());

        // An emission change while recording restarts the acquisition: the count falls below 1024
        // while the mode stays RECORD.
        hal.configurePartial(new PartialSettingsTransducerEmission(45));
        assertTrue(engine.getLosslessFrameAvailableCount() < 1024);
        assertEquals(EAcquisitionMode.RECORD, engine.getCurrentMode());

        Thread.sleep(200);
        // A list mixing the unknown kind with PRF and sampling changes still restarts the
        // recording.
        hal.configurePartial(List.of(new OtherPartialSettings(), new PartialSettingsPRF(100), new PartialSettingsSampling(512)));
        assertTrue(engine.isRecording());
        assertTrue(engine.getLosslessFrameAvailableCount() < 1024);

        // Stopped before this change, the engine is expected to stay stopped after it.
        engine.stop();
        hal.configurePartial(new PartialSettingsPRF(200));
        assertFalse(engine.isStarted());
        // Four configurePartial calls follow the configure that set id 0; the merged settings keep
        // the last PRF, the list's sample count and the emission voltage.
        assertEquals(4, hal.getCurrentSettingsId());
        IFullSettingsData current = hal.cloneCurrentSettings();
        assertEquals(200, current.getPRF());
        assertEquals(512, current.getSampleCount());
        assertEquals(45, current.getVoltage());
    }

    @Test
    void setSettingsIdIsPushedAndContinued() throws IOException {
        openGeneric();
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null));
        // A set id reaches the device at once, as the export shows, and the next partial change
        // continues from it: 10, then 11.
        hal.setSettingsId(10);
        assertEquals("10", exported().getProperty("settingsId"));

        hal.configurePartial(new PartialSettingsPRF(2000));
        assertEquals(11, hal.getCurrentSettingsId());
    }

    @Test
    void exportWritesTheSettingsAndTheGeneratorExport() throws IOException {
        openGeneric();
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null));
        hal.configurePartial(new PartialSettingsPRF(2000));

        Properties exported = exported();
        assertEquals("1", exported.getProperty("settingsId"));
        assertEquals("2000.0", exported.getProperty("prf"));
        assertEquals("256", exported.getProperty("sampleCount"));
        // The export also writes HAL_fullSettingsData.xml, which loadSettings reads back with the
        // merged PRF of 2000.
        assertEquals(2000, hal.loadSettings(new File(root, "export/HAL_fullSettingsData.xml")).getPRF());
    }

    @Test
    void acquisitionInformationOfTheSettingsGiven() {
        openGeneric();
        // The frame rate equals the PRF and the frame size is twice the sample count: 300 samples
        // give 600, and the 100 below give 200.
        IAcquisitionInformation information = hal.getAcquisitionInformation(new FullSettingsDataGeneric(1500, 300, 50, null));
        assertEquals(1500, information.getFrameRate());
        assertEquals(600, information.getFrameSize());

        // The category overload is asked about ATFM although GENERIC is the opened firmware.
        information = hal.getAcquisitionInformation(EnumFirmwareCategory.ATFM, new FullSettingsDataATFM(800, 100, 50, null, ByteBuffer.allocate(4)));
        assertEquals(800, information.getFrameRate());
        assertEquals(200, information.getFrameSize());
    }

    @Test
    void coderSimuAppliesToCurrentAndNextSettingsUntilCloseFirmware() throws IOException {
        openGeneric();
        // ATFM settings with a two-byte delay table are accepted while GENERIC is opened.
        hal.configure(new FullSettingsDataATFM(1000, 256, 50, null, ByteBuffer.wrap(new byte[] {4, 2})));
        hal.setCoderSimu(new CoderSimu(7));
        IFullSettingsDataATFM atfm = (IFullSettingsDataATFM) hal.cloneCurrentSettings();
        assertEquals(7, atfm.getCoderSimu().getSpeed());
        assertArrayEquals(new byte[] {4, 2}, atfm.getDelayTable().array());
        assertEquals("7.0", exported().getProperty("coderSimuSpeed"));

        // This later configure keeps speed 7 over its own CoderSimu(1).
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, new CoderSimu(1)));
        assertEquals(7, hal.cloneCurrentSettings().getCoderSimu().getSpeed());

        // Closing and opening the firmware drops the coder simulation, so settings without one
        // then keep none.
        hal.closeFirmware();
        hal.openFirmware();
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null));
        assertNull(hal.cloneCurrentSettings().getCoderSimu());
    }

    @Test
    void hardwareMonitoringWritesItsLogUntilCloseFirmware() throws Exception {
        openGeneric();
        File log = new File(root, "log");
        // A 20 ms period gives about ten lines in the 200 ms sleep; more than one is required.
        hal.startHardwareMonitoring(log, 20);
        assertTrue(hal.isHardwareMonitoringRunning());
        Thread.sleep(200);

        List<String> lines = Files.readAllLines(new File(log, "hardware_monitoring.log").toPath());
        assertTrue(lines.size() > 1);
        // Each line is millis;power save mode;CPU load, the mode still PSM_NoUS as nothing powered
        // on; the line itself is the failure message.
        assertTrue(lines.get(0).matches("\\d+;PSM_NoUS;-?[0-9.E-]+"), lines.get(0));
        // Closing the firmware is expected to stop the monitoring too.
        hal.closeFirmware();
        assertFalse(hal.isHardwareMonitoringRunning());
    }

    @Test
    void acquisitionEngineStartsOnAnOpenedFirmware() throws InterruptedException {
        IAcquisitionEngine engine = hal.getAcquisitionEngine();
        // Starting on a firmware not yet opened throws.
        assertThrows(HALException.class, () -> engine.start(EAcquisitionMode.LIVE));

        openGeneric();
        hal.configure(new FullSettingsDataGeneric(1000, 256, 50, null));
        engine.start(EAcquisitionMode.LIVE);
        assertTrue(engine.isStarted());
        assertFalse(engine.isRecording());
        // LIVE does not record, so the lossless count stays 0 however long it runs.
        Thread.sleep(50);
        assertEquals(0, engine.getLosslessFrameAvailableCount());

        // Starting again in RECORD without a stop switches the mode; at 1000 Hz, 50 ms yields
        // about 50 of the 1024 frames.
        engine.start(EAcquisitionMode.RECORD);
        Thread.sleep(50);
        assertTrue(engine.isRecording());
        assertTrue(engine.getLosslessFrameAvailableCount() > 0);
        assertEquals(1024, engine.getLosslessFrameAvailableCountMax());
        engine.stop();
        assertFalse(engine.isStarted());
    }
}
