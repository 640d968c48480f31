package com.selnofen.core.util;

/**
 * Thrown when an object can't be turned into bytes or read back from them.
 */
public class SerializeException extends Exception {

    public SerializeException(Throwable cause) {
        super(cause);
    }
}
