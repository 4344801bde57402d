/*
 * A part of the settings, sent on its own after a full configure.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsGeneratorData {
}
