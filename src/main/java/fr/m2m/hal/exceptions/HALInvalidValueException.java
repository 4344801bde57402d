/*
 * A value that the platform does not take, named with the value given.
 */
package fr.m2m.hal.exceptions;

public class HALInvalidValueException extends HALException {

    public HALInvalidValueException(String name, String value) {
        super("Invalid " + name + ": " + value);
    }
}
