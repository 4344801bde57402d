/*
 * Stand-in for the client library of the device's control system: the system itself.
 */
package fr.hcm.client;

import fr.hcm.client.services.debug.IHCMDebug;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public interface IHCMSystem extends IHCMDebug {
    void setPowerSaveMode(EnumPowerSaveMode mode);
}
