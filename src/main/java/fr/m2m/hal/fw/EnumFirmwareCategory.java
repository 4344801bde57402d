/*
 * Firmware categories: GENERIC firmware takes generic full settings, ATFM the ATFM ones.
 */
package fr.m2m.hal.fw;

public enum EnumFirmwareCategory {
    GENERIC,
    ATFM
}
