/*
 * Switches the performance measurements on and off, and clears them.
 */
package fr.m2m.hal;

public interface IPerformanceMonitoring {
    void start();
    void stop();
    void reset();
}
