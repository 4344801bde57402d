/*
 * What every HAL call throws when it fails.
 */
package fr.m2m.hal.exceptions;

public class HALException extends RuntimeException {

    public HALException() {
        super();
    }

    public HALException(String message) {
        super(message);
    }

    public HALException(Throwable cause) {
        super(cause);
    }
}
