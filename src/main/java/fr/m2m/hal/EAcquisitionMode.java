/*
 * Acquisition modes: RECORD sends the frames through the lossless ring buffer, LIVE does not.
 */
package fr.m2m.hal;

public enum EAcquisitionMode {
    LIVE,
    RECORD
}
