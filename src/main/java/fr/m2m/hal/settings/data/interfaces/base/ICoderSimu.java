/*
 * A simulated encoder, standing in for the probe's real encoder.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ICoderSimu {
    /** Simulated encoder speed, in mm/s. */
    double getSpeed();
}
