/*
 * Full settings for the GENERIC firmware.
 */
package fr.m2m.hal.settings.data.interfaces.full;

public interface IFullSettingsDataGeneric extends IFullSettingsData {
}
