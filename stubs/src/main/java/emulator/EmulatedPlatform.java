/*
 * Stand-in for the acquisition device, emulated on the PC: its platform, which is also its control
 * system, its properties and its tools. A firmware category is available when its image
 * <halRoot>/firmware/<CATEGORY>.bin exists; the storage is that of tmpRoot and the CPU load that
 * of this machine.
 */
package emulator;

import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.exceptions.HALInvalidValueException;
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
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EmulatedPlatform implements IPlatform, IHCMSystem, IHALPlatformProperties, IPlatformTools {

    /**
     * The properties and tools of one firmware category.
     */
    public record EmulatedFirmware(EnumFirmwareCategory category, File image) implements IHALFirmwareProperties, IHALFirmwareTools {
    }

    private final File tmpRoot;
    private final EnumMuxUS muxUS;
    private final Map<EnumFirmwareCategory, EmulatedFirmware> firmwares = new EnumMap<>(EnumFirmwareCategory.class);
    private final EmulatedSettingsGenerator settingsGenerator = new EmulatedSettingsGenerator();
    private final EmulatedAcquisitionEngine acquisitionEngine = new EmulatedAcquisitionEngine(this, settingsGenerator);
    private EnumFirmwareCategory selectedCategory = null;
    private boolean firmwareOpened = false;
    private EnumPowerSaveMode powerSaveMode = EnumPowerSaveMode.PSM_NoUS;
    private ScheduledExecutorService hardwareMonitoring = null;

    public EmulatedPlatform(File halRoot, File tmpRoot, EnumMuxUS muxUS) {
        this.tmpRoot = tmpRoot;
        this.muxUS = muxUS;
        for (EnumFirmwareCategory category : EnumFirmwareCategory.values()) {
            firmwares.put(category, new EmulatedFirmware(category, new File(halRoot, "firmware/" + category + ".bin")));
        }
    }

    @Override
    public IAcquisitionEngine getAcquisitionEngine() {
        return acquisitionEngine;
    }

    @Override
    public IHALPlatformProperties getProperties() {
        return this;
    }

    @Override
    public IHALFirmwareTools getFirmwareTools() {
        return firmwares.get(selectedCategory);
    }

    @Override
    public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
        return firmwares.get(category);
    }

    @Override
    public void selectFirmware(EnumFirmwareCategory category) {
        if (!isFirmwareAvailable(category)) {
            throw new HALInvalidValueException("Firmware category", String.valueOf(category));
        }
        selectedCategory = category;
    }

    @Override
    public IHALFirmwareProperties getFirmwareProperties() {
        return firmwares.get(selectedCategory);
    }

    @Override
    public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
        return firmwares.get(category);
    }

    @Override
    public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
        return firmwares.get(category).image().isFile();
    }

    @Override
    public boolean isFirmwareSelected() {
        return selectedCategory != null;
    }

    @Override
    public void openFirmware() {
        if (selectedCategory == null) {
            throw new HALUnsupportedOperationException();
        }
        firmwareOpened = true;
    }

    @Override
    public boolean isFirmwareOpened() {
        return firmwareOpened;
    }

    /**
     * Programs the selected image again, which loses the settings applied to the device.
     */
    @Override
    public void forceFirmwareReprogrammation() {
        closeFirmware();
        settingsGenerator.clearAppliedSettings();
        openFirmware();
    }

    @Override
    public EnumFirmwareCategory getFirmwareCategory() {
        return selectedCategory;
    }

    @Override
    public void closeFirmware() {
        acquisitionEngine.stop();
        firmwareOpened = false;
    }

    @Override
    public void unselectFirmware() {
        closeFirmware();
        selectedCategory = null;
    }

    @Override
    public void dispose() {
        stopHardwareMonitoring();
        closeFirmware();
    }

    @Override
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData settings) {
        return settingsGenerator.getAcquisitionInformation(settings);
    }

    @Override
    public IPlatformTools getTools() {
        return this;
    }

    @Override
    public ISettingsGenerator getSettingsGenerator() {
        return settingsGenerator;
    }

    @Override
    public EnumPlatform getPlatform() {
        return EnumPlatform.PC_EMULATION;
    }

    @Override
    public EnumMuxUS getMuxUS() {
        return muxUS;
    }

    @Override
    public long getStorageTotalSpace() {
        return tmpRoot.getTotalSpace();
    }

    @Override
    public long getStorageFreeSpace() {
        return tmpRoot.getUsableSpace();
    }

    @Override
    public IHCMSystem getHCMSystem() {
        return this;
    }

    @Override
    public void setPowerSaveMode(EnumPowerSaveMode mode) {
        powerSaveMode = mode;
    }

    public EnumPowerSaveMode getPowerSaveMode() {
        return powerSaveMode;
    }

    @Override
    public double getCPULoad() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad() * 100;
    }

    /**
     * Appends "<millis>;<power save mode>;<cpu load>" to <logDirectory>/hardware_monitoring.log
     * every refreshPeriod ms until stopped.
     */
    @Override
    public void startHardwareMonitoring(File logDirectory, int refreshPeriod) {
        stopHardwareMonitoring();
        logDirectory.mkdirs();
        File log = new File(logDirectory, "hardware_monitoring.log");
        hardwareMonitoring = Executors.newSingleThreadScheduledExecutor();
        hardwareMonitoring.scheduleAtFixedRate(() -> {
            String line = System.currentTimeMillis() + ";" + powerSaveMode + ";" + getCPULoad() + System.lineSeparator();
            try {
                Files.writeString(log.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, 0, refreshPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isHardwareMonitoringRunning() {
        return hardwareMonitoring != null;
    }

    @Override
    public void stopHardwareMonitoring() {
        if (hardwareMonitoring == null) {
            return;
        }
        hardwareMonitoring.shutdownNow();
        try {
            hardwareMonitoring.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        hardwareMonitoring = null;
    }
}
