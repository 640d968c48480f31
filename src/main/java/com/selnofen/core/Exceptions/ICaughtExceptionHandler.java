package com.selnofen.core.Exceptions;

/**
 * Receives the exceptions handed to {@link CaughtExceptionManager#handleException(Throwable)}.
 */
public interface ICaughtExceptionHandler {

    void handleException(Throwable throwable);
}
