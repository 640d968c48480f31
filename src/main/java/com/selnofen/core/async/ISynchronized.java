package com.selnofen.core.async;

/**
 * Wait and notify on a shared lock.
 */
public interface ISynchronized {

    void doWait(long timeout);

    void doNotify();

    void doWait();
}
