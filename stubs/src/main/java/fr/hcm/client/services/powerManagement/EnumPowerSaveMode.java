/*
 * Stand-in for the client library of the device's control system: power save modes, from none
 * (powered on) to no ultrasound (powered off).
 */
package fr.hcm.client.services.powerManagement;

public enum EnumPowerSaveMode {
    PSM_None,
    PSM_NoUS
}
