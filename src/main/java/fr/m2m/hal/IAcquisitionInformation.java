/*
 * What an acquisition with given settings produces.
 */
package fr.m2m.hal;

public interface IAcquisitionInformation {
    /** Frames per second. */
    double getFrameRate();
    /** Bytes a frame. */
    int getFrameSize();
}
