/*
 * Asks every IPlatformApi on the class path for the platform wanted and hands out the first one
 * built.
 */
package fr.m2m.hal;

import fr.m2m.hal.exceptions.HALPlatformApiImplNotFoundException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.util.ServiceLoader;

public class CaptureHalPlatformApiProvider {

    public static IPlatform buildPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs) {
        File tmpRoot = enumPlatform == EnumPlatform.REAL_SYSTEM ? tmpRootRealSystem : tmpRootPCEmu;
        
        for (IPlatformApi api : ServiceLoader.load(IPlatformApi.class)) {
            IPlatform platform = api.buildPlatform(halRoot, tmpRoot, enumPlatform, enumMuxUs);
            if (platform != null) {
                return platform;
            }
        }
        
        throw new HALPlatformApiImplNotFoundException(enumPlatform);
    }
}
