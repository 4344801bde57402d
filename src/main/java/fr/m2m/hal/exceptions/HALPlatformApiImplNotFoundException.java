/*
 * No platform API on the class path builds the platform asked for.
 */
package fr.m2m.hal.exceptions;

import fr.m2m.hal.platform.EnumPlatform;

public class HALPlatformApiImplNotFoundException extends HALException {

    public HALPlatformApiImplNotFoundException(EnumPlatform enumPlatform) {
        super("No platform API implementation found for " + enumPlatform);
    }
}
