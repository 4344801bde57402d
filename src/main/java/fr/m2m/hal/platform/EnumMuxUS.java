/*
 * Ultrasound multiplexers that a platform may carry.
 */
package fr.m2m.hal.platform;

public enum EnumMuxUS {
    NONE,
    MUX_64,
    MUX_128
}
