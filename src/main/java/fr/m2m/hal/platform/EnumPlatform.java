/*
 * Platforms HAL can run on: a PC without device (viewer mode), a PC emulating it, the device.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform {
    PC_NO_EMULATION,
    PC_EMULATION,
    REAL_SYSTEM
}
