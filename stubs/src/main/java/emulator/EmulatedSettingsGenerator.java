/*
 * Stand-in for the acquisition device: its settings generator. Full settings and the partial
 * settings merged into them wait until updateSettings applies them under an id.
 */
package emulator;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.implementations.agregator.AbstractFullSettingsDataAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

public class EmulatedSettingsGenerator implements ISettingsGenerator {

    /**
     * The last full settings with the partial settings received since; null before any.
     */
    private AbstractFullSettingsDataAgregator<IFullSettingsData> pending = null;
    /**
     * What the device runs with: null until settings are applied, and again after the firmware
     * is programmed anew.
     */
    private IFullSettingsData applied = null;
    private int appliedSettingsId = -1;

    @Override
    public void configure(IFullSettingsData settings) {
        pending = new AbstractFullSettingsDataAgregator<>(settings) {
        };
    }

    @Override
    public void configurePartial(IPartialSettingsGeneratorData settings) {
        if (pending != null) {
            pending.setPartialSettings(settings);
        }
    }

    @Override
    public void configurePartial(List<IPartialSettingsGeneratorData> settings) {
        settings.forEach(this::configurePartial);
    }

    @Override
    public void updateSettings(int settingsId) {
        appliedSettingsId = settingsId;
        if (pending != null) {
            applied = new FullSettingsDataGeneric(pending.getPRF(), pending.getSampleCount(), pending.getVoltage(), pending.getCoderSimu());
        }
    }

    /**
     * A firmware programmed anew has lost the settings applied to the old one.
     */
    public void clearAppliedSettings() {
        applied = null;
        appliedSettingsId = -1;
    }

    public IFullSettingsData getAppliedSettings() {
        return applied;
    }

    @Override
    public void exportSettings(File rootDir) {
        StringBuilder sb = new StringBuilder("settingsId=" + appliedSettingsId + System.lineSeparator());
        if (applied != null) {
            sb.append("prf=").append(applied.getPRF()).append(System.lineSeparator());
            sb.append("sampleCount=").append(applied.getSampleCount()).append(System.lineSeparator());
            sb.append("voltage=").append(applied.getVoltage()).append(System.lineSeparator());
            sb.append("coderSimuSpeed=").append(applied.getCoderSimu() == null ? "none" : applied.getCoderSimu().getSpeed()).append(System.lineSeparator());
        }
        try {
            Files.writeString(new File(rootDir, "emulator_settings.txt").toPath(), sb);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Frame rate = PRF, frame size = two bytes a sample.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData settings) {
        return new IAcquisitionInformation() {
            @Override
            public double getFrameRate() {
                return settings.getPRF();
            }

            @Override
            public int getFrameSize() {
                return settings.getSampleCount() * 2;
            }
        };
    }
}
