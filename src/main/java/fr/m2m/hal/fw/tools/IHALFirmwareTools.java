/*
 * Tools of one firmware, handed out by its platform.
 */
package fr.m2m.hal.fw.tools;

public interface IHALFirmwareTools {
}
