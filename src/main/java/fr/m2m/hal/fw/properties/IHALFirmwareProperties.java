/*
 * Properties of one firmware, handed out by its platform.
 */
package fr.m2m.hal.fw.properties;

public interface IHALFirmwareProperties {
}
