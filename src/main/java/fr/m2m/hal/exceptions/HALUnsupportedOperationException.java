/*
 * A call that the platform cannot serve in its current state, or at all.
 */
package fr.m2m.hal.exceptions;

public class HALUnsupportedOperationException extends HALException {

    public HALUnsupportedOperationException() {
        super();
    }
}
