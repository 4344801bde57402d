/*
 * Builds the platforms it serves; implementations are found with java.util.ServiceLoader.
 */
package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;

public interface IPlatformApi {
    /**
     * Returns null for a platform this implementation does not serve.
     */
    IPlatform buildPlatform(File halRoot, File tmpRoot, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs);
}
