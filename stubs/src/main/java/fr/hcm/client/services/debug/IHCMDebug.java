/*
 * Stand-in for the client library of the device's control system: its debug readings.
 */
package fr.hcm.client.services.debug;

public interface IHCMDebug {
    /** CPU load, in percent. */
    double getCPULoad();
}
