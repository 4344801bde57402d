/*
 * One platform that HAL drives: the device, its emulation, or the viewer mode without one.
 */
package fr.m2m.hal;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IHALPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;

/**
 * Unlike IHAL, it has no power or settings calls of its own; settings go through the
 * ISettingsGenerator it returns, and it has dispose where IHAL has terminate.
 */
public interface IPlatform {
    /**
     * PlatformPCNoEmulation returns null here, and CaptureAcquisitionEngineWrapper accepts a null
     * engine.
     */
    IAcquisitionEngine getAcquisitionEngine();
    IHALPlatformProperties getProperties();
    IHALFirmwareTools getFirmwareTools();
    IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category);
    void selectFirmware(EnumFirmwareCategory category);
    IHALFirmwareProperties getFirmwareProperties();
    IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category);
    boolean isFirmwareAvailable(EnumFirmwareCategory category);
    boolean isFirmwareSelected();
    void openFirmware();
    boolean isFirmwareOpened();
    void forceFirmwareReprogrammation();
    EnumFirmwareCategory getFirmwareCategory();
    void closeFirmware();
    void unselectFirmware();
    void dispose();
    /**
     * Only the form with a category exists here.
     */
    IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData settings);
    IPlatformTools getTools();
    /**
     * PlatformPCNoEmulation returns null, so callers must check the result before using it.
     */
    ISettingsGenerator getSettingsGenerator();
    EnumPlatform getPlatform();
    EnumMuxUS getMuxUS();
    /**
     * The storage figures are in bytes.
     */
    long getStorageTotalSpace();
    long getStorageFreeSpace();
    IHCMSystem getHCMSystem();
    void startHardwareMonitoring(File logDirectory, int refreshPeriod);
    boolean isHardwareMonitoringRunning();
    void stopHardwareMonitoring();
}
