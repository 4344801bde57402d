/*
 * What the acquisition application calls: every public method of HAL.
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
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IHAL {
    /**
     * The arguments match CaptureHalPlatformApiProvider.buildPlatform, which uses
     * tmpRootRealSystem only for REAL_SYSTEM and tmpRootPCEmu for either PC platform.
     */
    void initialize(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs);
    IHALPlatformProperties getPlatformProperties();
    IHALFirmwareTools getFirmwareTools();
    IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category);
    void selectFirmware(EnumFirmwareCategory category);
    IHALFirmwareProperties getFirmwareProperties();
    IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category);
    boolean isFirmwareAvailable(EnumFirmwareCategory category);
    boolean isFirmwareSelected();
    /**
     * IPlatform has no power calls, so there is no platform method of the same name for this one.
     */
    void powerOnFirmware();
    void openFirmware();
    boolean isFirmwareOpened();
    void forceFirmwareReprogrammation();
    EnumFirmwareCategory getFirmwareCategory();
    void closeFirmware();
    /**
     * Like powerOnFirmware, this has no counterpart in IPlatform.
     */
    void powerOffFirmware();
    void unselectFirmware();
    void terminate();
    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData);
    IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData);
    /**
     * This method and loadSettings are the only ones here that declare a checked IOException.
     */
    void saveSettings(IFullSettingsData data, File halSettingsFilename) throws IOException;
    IFullSettingsData loadSettings(File halSettingsFilename) throws IOException;
    void setSettingsId(int settingsId);
    /**
     * IPlatform has no configure method; its ISettingsGenerator holds configure, configurePartial
     * and exportSettings.
     */
    void configure(IFullSettingsData fullSettingsGeneratorData);
    void configurePartial(IPartialSettingsGeneratorData data);
    /**
     * This overload takes several partial settings in one call.
     */
    void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList);
    IFullSettingsData cloneCurrentSettings();
    int getCurrentSettingsId();
    /**
     * This method takes a String folder, while ISettingsGenerator.exportSettings takes a File.
     */
    void exportCurrentSettings(String rootDir);
    IPlatformTools getTools();
    EnumPlatform getPlatform();
    EnumMuxUS getMuxUS();
    long getStorageTotalSpace();
    long getStorageFreeSpace();
    IHCMSystem getHCMSystem();
    void startHardwareMonitoring(File logDirectory, int refreshPeriod);
    boolean isHardwareMonitoringRunning();
    void stopHardwareMonitoring();
    IAcquisitionEngine getAcquisitionEngine();
    /**
     * HALExample casts the result to PerformanceMonitoring to reach printStat and exportToCSV.
     */
    IPerformanceMonitoring getPerformanceMonitoring();
    void setCoderSimu(ICoderSimu codeurSimu);
}
