package com.selnofen.core.Exceptions;

/**
 * Thrown when secured preferences can't be created or a stored value can't be read back.
 */
public class SecurePreferencesException extends RuntimeException {

    public SecurePreferencesException(String message) {
        super(message);
    }

    public SecurePreferencesException(Throwable cause) {
        super(cause);
    }
}
