/*
 * Tools of a platform, handed out by the platform itself.
 */
package fr.m2m.hal.platform;

public interface IPlatformTools {
}
