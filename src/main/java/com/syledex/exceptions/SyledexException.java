/*
 * An unchecked exception carrying a message and, optionally, its cause; config callbacks receive
 * it when they fail.
 */
package com.syledex.exceptions;

public class SyledexException extends RuntimeException {
    public SyledexException(String message) {
        super(message);
    }

    public SyledexException(String message, Throwable cause) {
        super(message, cause);
    }
}
