package com.selnofen.core.Exceptions;

/**
 * Thrown when encryption or decryption fails.
 */
public class SecureUtilityException extends RuntimeException {

    public SecureUtilityException(Throwable cause) {
        super(cause);
    }
}
