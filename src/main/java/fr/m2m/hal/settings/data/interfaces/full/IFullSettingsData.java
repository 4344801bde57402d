/*
 * Every setting of an acquisition, as sent by a full configure.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;

public interface IFullSettingsData {
    /** Pulse repetition frequency, in Hz. */
    double getPRF();
    int getSampleCount();
    /** Transducer emission voltage. */
    double getVoltage();
    /** Null when no encoder is simulated. */
    ICoderSimu getCoderSimu();
}
