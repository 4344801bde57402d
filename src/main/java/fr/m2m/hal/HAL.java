/*
 * Acts as a facade over one platform object: initialize builds it, or falls back to a PC platform
 * without emulation, and nearly every other call forwards to it, turning any Throwable into a
 * HALException. Besides the platform, the class tracks a settings id, the last full settings and
 * an optional coder simulation overlay. Full settings pass through configureInternal into an
 * agregator, later partial settings are merged into that agregator, and both go to the platform's
 * settings generator followed by updateSettings with the new id. Callers must initialize, then
 * open firmware and configure full settings; partial settings are ignored until then, and
 * closeFirmware requires full settings again.
 */
package fr.m2m.hal;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALPlatformApiImplNotFoundException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.CaptureAcquisitionEngineWrapper;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IHALPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.pc.PlatformPCNoEmulation;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.overwritter.advanced.FullSettingsDataATFMCoderSimuOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.advanced.FullSettingsDataGenericCoderSimuOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.xstream.ByteBufferConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HAL implements IHAL {

    /**
     * Starts at -1 and is incremented before every full or partial configure, so the first
     * configure pushes id 0 and a following configurePartial pushes id 1; setSettingsId overwrites
     * it and the next increment continues from there.
     */
    private int currentSettingsId = -1;
    /**
     * Null until initialize and again after terminate; forwards that dereference it inside a try
     * then fail with a NullPointerException wrapped as HALException.
     */
    private IPlatform currentSystem = null;
    /**
     * Wrapper handed out by getAcquisitionEngine; configurePartial talks to
     * currentSystem.getAcquisitionEngine() directly instead.
     */
    private IAcquisitionEngine acquisitionEngine = null;
    /**
     * Overlay applied on every full configure; cleared by closeFirmware and replaced by
     * setCoderSimu.
     */
    private ICoderSimu currentCoderSimu = null;
    /**
     * At most one of the two agregators is non-null, chosen by the kind of the last full settings;
     * it holds those settings after any coder simu overlay and absorbs later partial settings.
     */
    private FullSettingsDataGenericAgregator originSettingsAgregator = null;
    private FullSettingsDataATFMAgregator originSettingsDataATFMAgregator = null;
    
    /**
     * True until a full configure succeeds and again after closeFirmware; while true,
     * configurePartial drops its input.
     */
    private boolean needFullSettings = true;
    
    /**
     * HALException instances and their subclasses, such as HALInvalidValueException, come back
     * unchanged so their type survives; anything else is wrapped in a new HALException.
     */
    private HALException wrapException(Throwable e) {
        if (e instanceof HALException) {
            return (HALException)e;
        }
        
        return new HALException(e);
    }
    
    @Override
    public void initialize(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs) {
        try {
            // A second initialize without terminate lands in the Throwable catch below and so
            // reaches the caller as a HALException.
            if (currentSystem != null) {
                throw new RuntimeException();
            }
    
            currentSystem = CaptureHalPlatformApiProvider.buildPlatform(halRoot, tmpRootRealSystem, tmpRootPCEmu, enumPlatform, enumMuxUs);
            acquisitionEngine = new CaptureAcquisitionEngineWrapper(currentSystem.getAcquisitionEngine());
        } catch (HALPlatformApiImplNotFoundException e) {
            LogSettings.printLn(e.getMessage() + "==> Start Viewer mode !");
            currentSystem = new PlatformPCNoEmulation(halRoot);
            acquisitionEngine = new CaptureAcquisitionEngineWrapper(currentSystem.getAcquisitionEngine());
        } catch (Throwable e) {
            throw wrapException(e);
        }
        
        if (currentSystem == null) {
            throw new HALInvalidValueException("Platform type", enumPlatform.toString());
        }
    }
    
    @Override
    public IHALPlatformProperties getPlatformProperties() {
        try {
            return currentSystem.getProperties();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }

    @Override
    public IHALFirmwareTools getFirmwareTools() {
        try {
            return currentSystem.getFirmwareTools();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
        try {
            return currentSystem.getFirmwareTools(category);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }

    @Override
    public void selectFirmware(EnumFirmwareCategory category) {
        try {
            currentSystem.selectFirmware(category);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IHALFirmwareProperties getFirmwareProperties() {
        try {
            return currentSystem.getFirmwareProperties();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
        try {
            return currentSystem.getFirmwareProperties(category);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
        try {
            return currentSystem.isFirmwareAvailable(category);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public boolean isFirmwareSelected() {
        try {
            return currentSystem.isFirmwareSelected();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Powers on through the HCM system by leaving power save mode; the shared chrono times only
     * the setPowerSaveMode call for the log line.
     */
    @Override
    public void powerOnFirmware() {
        try {
            LogSettings.chrono.start();
            getHCMSystem().setPowerSaveMode(EnumPowerSaveMode.PSM_None);
            LogSettings.chrono.stop();
            LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE][PSM_None]"));
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void openFirmware() {
        try {
            currentSystem.openFirmware();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public boolean isFirmwareOpened() {
        try {
            return currentSystem.isFirmwareOpened();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }

    /**
     * Does nothing when there is no platform or generator; after reprogramming, the current
     * settings id is pushed again so the generator reapplies its settings.
     */
    @Override
    public void forceFirmwareReprogrammation() {
        try {
            if (currentSystem != null && getSettingsGenerator() != null) {
                currentSystem.forceFirmwareReprogrammation();
                getSettingsGenerator().updateSettings(currentSettingsId);
            }
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public EnumFirmwareCategory getFirmwareCategory() {
        try {
            // Unlike the other forwards, returns null instead of failing when there is no
            // platform.
            return currentSystem == null ? null : currentSystem.getFirmwareCategory();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void closeFirmware() {
        try {
            // Set before anything can throw, so partial settings are refused even if closing
            // fails.
            needFullSettings = true;
            
            if (currentSystem != null) {
                // Monitoring is stopped before the firmware closes; the agregators are kept, so
                // cloneCurrentSettings still returns the last settings.
                if (isHardwareMonitoringRunning()) {
                    stopHardwareMonitoring();
                }
                
                currentSystem.closeFirmware();
            }
            
            currentCoderSimu = null;
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void powerOffFirmware() {
        try {
            LogSettings.chrono.start();
            // Powers off by entering the PSM_NoUS power save mode, timed and logged like
            // powerOnFirmware.
            getHCMSystem().setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS);
            LogSettings.chrono.stop();
            LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE][PSM_NoUS]"));
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void unselectFirmware() {
        try {
            if (currentSystem != null) {
                currentSystem.unselectFirmware();
            }
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void terminate() {
        try {
            if (currentSystem != null) {
                // After this the fields are null again, so initialize can run once more.
                currentSystem.dispose();
            }
            
            currentSystem = null;
            acquisitionEngine = null;
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
        try {
            // Goes through the current settings generator, while the overload below asks the
            // platform for an explicit firmware category.
            return getSettingsGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData) {
        try {
            return currentSystem.getAcquisitionInformation(category, fullSettingsGeneratorData);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void saveSettings(IFullSettingsData data, File halSettingsFilename) throws IOException {
        // Overwrites the file with an XStream XML form of the settings; ByteBuffer fields go
        // through ByteBufferConverter and an IOException reaches the caller unwrapped.
        try (FileOutputStream fos = new FileOutputStream(halSettingsFilename)) {
            XStream xstream = new XStream(new DomDriver());
            xstream.registerConverter(new ByteBufferConverter());
            xstream.toXML(data, fos);
        }
    }
    
    @Override
    public IFullSettingsData loadSettings(File halSettingsFilename) throws IOException {
        try (FileInputStream fis = new FileInputStream(halSettingsFilename)) {
            XStream xstream = new XStream(new DomDriver());
            // XStream's default security is applied and then only types under fr.m2m.hal and the
            // ByteBuffer hierarchy are allowed, so other classes named in the XML are refused by
            // XStream.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypesByWildcard(new String[] { "fr.m2m.hal.**" });
            xstream.allowTypeHierarchy(ByteBuffer.class);
            xstream.registerConverter(new ByteBufferConverter());
            // A root object that is not IFullSettingsData fails here with a ClassCastException,
            // which is not wrapped.
            return (IFullSettingsData) xstream.fromXML(fis);
        }
    }
    
    @Override
    public void setSettingsId(int settingsId) {
        this.currentSettingsId = settingsId;
        // Not wrapped: with no platform the NullPointerException from getSettingsGenerator reaches
        // the caller as it is.
        getSettingsGenerator().updateSettings(this.currentSettingsId);
    }
    
    @Override
    public void configure(IFullSettingsData fullSettingsGeneratorData) {
        // Checked outside the try, so this exception is thrown as it is, and nothing changes when
        // the firmware is not open.
        if (!isFirmwareOpened()) {
            throw new HALUnsupportedOperationException();
        }
        
        try {
            // The id is consumed even if configureInternal throws, and needFullSettings then keeps
            // its old value.
            currentSettingsId++;
            
            configureInternal(fullSettingsGeneratorData);
            
            needFullSettings = false;
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    private void configureInternal(IFullSettingsData fullSettingsGeneratorData) throws CloneNotSupportedException {
        // Works on the result of SettingsGeneratorDataTools.clone instead of the caller's object;
        // anything that is not generic is cast to the ATFM form, so other kinds fail with a
        // ClassCastException.
        IFullSettingsData o = SettingsGeneratorDataTools.clone(fullSettingsGeneratorData);
        
        if (o instanceof IFullSettingsDataGeneric) {
            if (currentCoderSimu != null) {
                o = new FullSettingsDataGenericCoderSimuOverwritter((IFullSettingsDataGeneric) o, currentCoderSimu);
            }
    
            // The agregator is built on the overlaid object, so merges and clones later see the
            // coder simu values.
            originSettingsAgregator = new FullSettingsDataGenericAgregator((IFullSettingsDataGeneric)o);
            originSettingsDataATFMAgregator = null;
        } else {
            if (currentCoderSimu != null) {
                o = new FullSettingsDataATFMCoderSimuOverwritter((IFullSettingsDataATFM) o, currentCoderSimu);
            }
    
            originSettingsAgregator = null;
            originSettingsDataATFMAgregator = new FullSettingsDataATFMAgregator((IFullSettingsDataATFM)o);
        }
        
        // The generator gets the same overlaid object, and updateSettings pushes it under
        // currentSettingsId.
        getSettingsGenerator().configure(o);
        getSettingsGenerator().updateSettings(currentSettingsId);
    }
    
    @Override
    public void configurePartial(IPartialSettingsGeneratorData data) {
        if (!isFirmwareOpened()) {
            throw new HALUnsupportedOperationException();
        }

        // Dropped input only gets a log line: the id is not incremented and nothing reaches the
        // generator.
        if (needFullSettings) {
            LogSettings.printLn("Partial settings dropped (need fullsettings before) ["+data.toString()+"]");
            return;
        }

        try {
            currentSettingsId++;
            
            // The clone is what gets merged into the agregator and sent to the generator.
            IPartialSettingsGeneratorData _data = SettingsGeneratorDataTools.clone(data);
            
            if (originSettingsAgregator != null) {
                originSettingsAgregator.setPartialSettings(_data);
            } else if (originSettingsDataATFMAgregator != null) {
                originSettingsDataATFMAgregator.setPartialSettings(_data);
            }
            
            getSettingsGenerator().configurePartial(_data);
            
            // Only PRF, transducer emission and sampling changes stop the acquisition, and only
            // when it is running, for example a sampling change while started.
            final boolean needStartStopUS = (data instanceof IPartialSettingsPRF || data instanceof IPartialSettingsTransducerEmission || data instanceof IPartialSettingsSampling) && currentSystem.getAcquisitionEngine().isStarted();
            // The mode is read before stopping so the restart below uses the same acquisition
            // mode.
            final EAcquisitionMode acquisitionMode = currentSystem.getAcquisitionEngine().getCurrentMode();
            
            if (needStartStopUS) {
                currentSystem.getAcquisitionEngine().stop();
            }
            
            // The engine is stopped while the settings are pushed and restarted afterwards.
            getSettingsGenerator().updateSettings(currentSettingsId);
            
            if (needStartStopUS) {
                currentSystem.getAcquisitionEngine().start(acquisitionMode);
            }
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        if (!isFirmwareOpened()) {
            throw new HALUnsupportedOperationException();
        }

        if (needFullSettings) {
            LogSettings.printLn("List of partial settings dropped (need fullsettings before) ["+partialSettingsGeneratorDataList.toString()+"]");
            return;
        }

        try {
            currentSettingsId++;
            boolean needStartStopUS = false;
            
            ArrayList<IPartialSettingsGeneratorData> clone = new ArrayList<>();
            
            for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
                IPartialSettingsGeneratorData _data = SettingsGeneratorDataTools.clone(data);
                
                if (originSettingsAgregator != null) {
                    originSettingsAgregator.setPartialSettings(_data);
                } else if (originSettingsDataATFMAgregator != null) {
                    originSettingsDataATFMAgregator.setPartialSettings(_data);
                }
                
                clone.add(_data);
                
                // The flag is OR-ed over every entry, so a list with one sampling change and
                // several other changes still needs a stop and restart.
                needStartStopUS |= data instanceof IPartialSettingsPRF || data instanceof IPartialSettingsSampling || data instanceof IPartialSettingsTransducerEmission;
            }
            // Applied after the loop, so a stopped engine never gets restarted by this call.
            needStartStopUS &= currentSystem.getAcquisitionEngine().isStarted();
            
            getSettingsGenerator().configurePartial(clone);
            
            // Captured before the stop, as in the single-item overload.
            final EAcquisitionMode acquisitionMode = currentSystem.getAcquisitionEngine().getCurrentMode();
            
            if (needStartStopUS) {
                currentSystem.getAcquisitionEngine().stop();
            }
            
            getSettingsGenerator().updateSettings(currentSettingsId);
            
            if (needStartStopUS) {
                currentSystem.getAcquisitionEngine().start(acquisitionMode);
            }
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    
    @Override
    public IFullSettingsData cloneCurrentSettings() {
        // Returns null when no full configure has ever happened, since both agregators are still
        // null.
        if (originSettingsAgregator != null) {
            return originSettingsAgregator.cloneSettings();
        } else if (originSettingsDataATFMAgregator != null) {
            return originSettingsDataATFMAgregator.cloneSettings();
        }
        
        return null;
    }

    @Override
    public int getCurrentSettingsId() {
        return currentSettingsId;
    }

    @Override
    public void exportCurrentSettings(String rootDir) {
        try {
            File root = new File(rootDir);
    
            // The result of mkdirs is ignored; a failure shows up when the file is written below.
            if (!root.exists()) {
                //noinspection ResultOfMethodCallIgnored
                root.mkdirs();
            }
            
            // The old file is deleted first, so without full settings no earlier XML is left in
            // the directory.
            final File halSettingsFile = new File(root, "HAL_fullSettingsData.xml");
            //noinspection ResultOfMethodCallIgnored
            halSettingsFile.delete();
    
            if (originSettingsAgregator != null) {
                saveSettings(originSettingsAgregator.cloneSettings(), halSettingsFile);
            } else if (originSettingsDataATFMAgregator != null) {
                saveSettings(originSettingsDataATFMAgregator.cloneSettings(), halSettingsFile);
            }
            
            // The generator then writes its own export into the same directory.
            if (getSettingsGenerator() != null) {
                getSettingsGenerator().exportSettings(root);
            }
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }

    @Override
    public IPlatformTools getTools() {
        try {
            return currentSystem.getTools();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Get the current settings generator
     */
    private ISettingsGenerator getSettingsGenerator() {
        // Unwrapped: it throws a NullPointerException when there is no platform, and callers
        // inside a try turn that into a HALException.
        return currentSystem.getSettingsGenerator();
    }
    
    @Override
    public EnumPlatform getPlatform() {
        try {
            return currentSystem.getPlatform();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public EnumMuxUS getMuxUS() {
        try {
            return currentSystem.getMuxUS();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public long getStorageTotalSpace() {
        try {
            return currentSystem.getStorageTotalSpace();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public long getStorageFreeSpace() {
        try {
            return currentSystem.getStorageFreeSpace();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IHCMSystem getHCMSystem() {
        try {
            return currentSystem.getHCMSystem();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void startHardwareMonitoring(File logDirectory, int refreshPeriod) {
        try {
            currentSystem.startHardwareMonitoring(logDirectory, refreshPeriod);
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public boolean isHardwareMonitoringRunning() {
        try {
            return currentSystem.isHardwareMonitoringRunning();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public void stopHardwareMonitoring() {
        try {
            currentSystem.stopHardwareMonitoring();
        } catch (Throwable e) {
            throw wrapException(e);
        }
    }
    
    @Override
    public IAcquisitionEngine getAcquisitionEngine() {
        // Returns null before initialize and after terminate instead of throwing.
        return acquisitionEngine;
    }
    
    /**
     * Created on the first call and then reused, keeping the HCM system and engine of that moment;
     * if creation fails, it stays null.
     */
    private IPerformanceMonitoring pm;
    
    @Override
    public IPerformanceMonitoring getPerformanceMonitoring() {
        if( pm == null ) {
            pm = new PerformanceMonitoring(getHCMSystem(), getAcquisitionEngine());
        }
        return pm;
    }
    
    @Override
    public void setCoderSimu(ICoderSimu codeurSimu) {
        // Stored first, so configureInternal below and later full configures apply the new
        // overlay.
        this.currentCoderSimu = codeurSimu;
        
        // The local shadows the field and holds whichever agregator is set.
        IFullSettingsData originSettingsAgregator;
        if (this.originSettingsAgregator != null) {
            originSettingsAgregator = this.originSettingsAgregator;
        } else if (originSettingsDataATFMAgregator != null) {
            originSettingsAgregator = originSettingsDataATFMAgregator;
        } else {
            originSettingsAgregator = null;
        }
        
        // With no agregator the overlay waits for the next configure; otherwise the current
        // agregator is fed back through configureInternal, which neither increments
        // currentSettingsId nor checks that the firmware is open.
        if (originSettingsAgregator != null) {
            try {
                configureInternal(originSettingsAgregator);
            } catch (Throwable e) {
                throw wrapException(e);
            }
        }
    }
}
