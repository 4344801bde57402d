/*
 * Plays the application's part: drives the emulated device through HAL from firmware to a RECORD
 * acquisition with performance monitoring, then starts a REAL_SYSTEM platform, which has no
 * platform API here and so opens the viewer mode. Its argument is the work folder.
 */
package fr.m2m.hal.example;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.HAL;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.PerformanceMonitoring;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.implementations.PartialSettingsPRF;

import java.io.File;
import java.nio.file.Files;

/**
 * A single main method walks the firmware life cycle in order: select, power on and open, then
 * configure and acquire, then close, power off and terminate.
 */
public class HALExample {

    public static void main(String[] args) throws Exception {
        // With no argument, the work folder is target/example under the current directory, and the
        // hal, tmp-real and tmp-emu folders are made inside it.
        File work = new File(args.length > 0 ? args[0] : "target/example");
        File halRoot = new File(work, "hal");
        File tmpRootRealSystem = new File(work, "tmp-real");
        File tmpRootPCEmu = new File(work, "tmp-emu");
        // The boolean from mkdirs is ignored, so a rerun on an existing work folder carries on.
        new File(halRoot, "firmware").mkdirs();
        tmpRootRealSystem.mkdirs();
        tmpRootPCEmu.mkdirs();
        // The firmware images that the emulated device looks for.
        for (EnumFirmwareCategory category : EnumFirmwareCategory.values()) {
            // Each file is named after the enum constant, giving firmware/GENERIC.bin and
            // firmware/ATFM.bin; Files.write replaces a file that is already there.
            Files.write(new File(halRoot, "firmware/" + category + ".bin").toPath(), new byte[] {0});
        }

        HAL hal = new HAL();
        hal.initialize(halRoot, tmpRootRealSystem, tmpRootPCEmu, EnumPlatform.PC_EMULATION, EnumMuxUS.MUX_64);
        // Storage is printed as free bytes over total bytes.
        System.out.println("Platform " + hal.getPlatform() + ", mux " + hal.getMuxUS() + ", storage " + hal.getStorageFreeSpace() + " / " + hal.getStorageTotalSpace() + " bytes free");

        // GENERIC is chosen because the settings configured below are FullSettingsDataGeneric.
        hal.selectFirmware(EnumFirmwareCategory.GENERIC);
        hal.powerOnFirmware();
        hal.openFirmware();
        System.out.println("Firmware " + hal.getFirmwareCategory() + " selected and opened");

        // The settings are PRF 500 Hz, 1024 samples and voltage 50; the null coder simu means no
        // encoder is simulated.
        FullSettingsDataGeneric settings = new FullSettingsDataGeneric(500, 1024, 50, null);
        hal.configure(settings);
        // The information is asked with the settings object just configured, so the printed rate
        // and size describe this acquisition.
        IAcquisitionInformation information = hal.getAcquisitionInformation(settings);
        System.out.println("Acquisition: " + information.getFrameRate() + " frames/s of " + information.getFrameSize() + " bytes");

        // The cast is needed because printStat and exportToCSV are not part of
        // IPerformanceMonitoring; any other implementation would throw ClassCastException here.
        PerformanceMonitoring pm = (PerformanceMonitoring) hal.getPerformanceMonitoring();
        // The engine starts before measuring and stops after it, so the measured window lies
        // inside the RECORD acquisition.
        hal.getAcquisitionEngine().start(EAcquisitionMode.RECORD);
        pm.start();
        Thread.sleep(1000);
        // Only the PRF changes, from 500 to 250 Hz, while the engine runs; sample count and
        // voltage stay as configured.
        hal.configurePartial(new PartialSettingsPRF(250));
        Thread.sleep(1000);
        pm.stop();
        hal.getAcquisitionEngine().stop();
        pm.printStat();
        pm.exportToCSV(new File(work, "performance.csv"));

        File export = new File(work, "settings");
        // The path is relative when the default work folder is used, so the absolute form is
        // printed below.
        hal.exportCurrentSettings(export.getPath());
        System.out.println("Settings " + hal.getCurrentSettingsId() + " exported to " + export.getAbsolutePath());

        hal.closeFirmware();
        hal.powerOffFirmware();
        hal.terminate();

        // The same HAL object is initialized again after terminate, this time with no multiplexer.
        hal.initialize(halRoot, tmpRootRealSystem, tmpRootPCEmu, EnumPlatform.REAL_SYSTEM, EnumMuxUS.NONE);
        System.out.println("Platform " + hal.getPlatform());
        hal.terminate();
    }
}
