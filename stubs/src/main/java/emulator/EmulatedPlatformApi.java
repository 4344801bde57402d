/*
 * Stand-in for the acquisition device: the platform API that builds its emulation on the PC.
 */
package emulator;

import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformApi;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;

public class EmulatedPlatformApi implements IPlatformApi {

    @Override
    public IPlatform buildPlatform(File halRoot, File tmpRoot, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs) {
        return enumPlatform == EnumPlatform.PC_EMULATION ? new EmulatedPlatform(halRoot, tmpRoot, enumMuxUs) : null;
    }
}
