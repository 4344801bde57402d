/*
 * Viewer mode: the platform HAL falls back to when no platform API builds the one asked for. There
 * is no device, so it answers the storage of halRoot and "nothing there" where it can, and refuses
 * every other call with HALUnsupportedOperationException.
 */
package fr.m2m.hal.platform.pc;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IHALPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;

public class PlatformPCNoEmulation implements IPlatform {

    /**
     * halRoot is used only to answer the storage queries.
     */
    private final File halRoot;

    /**
     * The constructor does no null check, so a null halRoot only fails later, at
     * getStorageTotalSpace or getStorageFreeSpace.
     */
    public PlatformPCNoEmulation(File halRoot) {
        this.halRoot = halRoot;
    }

    @Override
    public IAcquisitionEngine getAcquisitionEngine() {
        // Returning null instead of throwing lets CaptureAcquisitionEngineWrapper still be built;
        // the failure then comes at the first engine call.
        return null;
    }

    @Override
    public IHALPlatformProperties getProperties() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public IHALFirmwareTools getFirmwareTools() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public void selectFirmware(EnumFirmwareCategory category) {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public IHALFirmwareProperties getFirmwareProperties() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
        // This query and the other state queries answer false, so a caller can test the state
        // without catching an exception.
        return false;
    }

    @Override
    public boolean isFirmwareSelected() {
        return false;
    }

    @Override
    public void openFirmware() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public boolean isFirmwareOpened() {
        return false;
    }

    @Override
    public void forceFirmwareReprogrammation() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public EnumFirmwareCategory getFirmwareCategory() {
        // Null means no firmware is selected.
        return null;
    }

    /**
     * This method, unselectFirmware and dispose do nothing, so a teardown sequence runs through
     * without errors.
     */
    @Override
    public void closeFirmware() {
    }

    @Override
    public void unselectFirmware() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData settings) {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public IPlatformTools getTools() {
        throw new HALUnsupportedOperationException();
    }

    @Override
    public ISettingsGenerator getSettingsGenerator() {
        // Any caller that uses the result without a check gets a NullPointerException.
        return null;
    }

    @Override
    public EnumPlatform getPlatform() {
        // The answer is PC_NO_EMULATION whatever platform was asked for.
        return EnumPlatform.PC_NO_EMULATION;
    }

    @Override
    public EnumMuxUS getMuxUS() {
        // The answer is NONE whatever multiplexer was asked for, since the constructor takes none.
        return EnumMuxUS.NONE;
    }

    @Override
    public long getStorageTotalSpace() {
        // File.getTotalSpace returns 0 when halRoot does not name a partition, for example when
        // the folder does not exist.
        return halRoot.getTotalSpace();
    }

    @Override
    public long getStorageFreeSpace() {
        // getUsableSpace counts only the space this JVM may write, so it can be less than
        // File.getFreeSpace.
        return halRoot.getUsableSpace();
    }

    @Override
    public IHCMSystem getHCMSystem() {
        return null;
    }

    @Override
    public void startHardwareMonitoring(File logDirectory, int refreshPeriod) {
        // Starting is refused while stopping is a no-op, so stopHardwareMonitoring can always be
        // called.
        throw new HALUnsupportedOperationException();
    }

    @Override
    public boolean isHardwareMonitoringRunning() {
        return false;
    }

    @Override
    public void stopHardwareMonitoring() {
    }
}
