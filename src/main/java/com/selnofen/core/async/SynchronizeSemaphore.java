package com.selnofen.core.async;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

/**
 * The synchronize semaphore implementation.
 */
public class SynchronizeSemaphore implements ISynchronized {

    static {
        new Logger();
    }

    private final Object lock = new Object();

    @Override
    public void doWait(final long timeout) {
        // wait and notify must be called while holding the lock's monitor, or they throw
        // IllegalMonitorStateException.
        synchronized (this.lock) {

            try {

                // The wait can end on timeout or on a spurious wakeup without a notify; an
                // interrupt is reported and the thread's interrupt flag set again.
                this.lock.wait(timeout);

            } catch (InterruptedException e) {

                CaughtExceptionManager.handleException(e);
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void doNotify() {
        synchronized (this.lock) {
            // notify wakes at most one waiter, and a notify sent before anyone waits is lost.
            this.lock.notify();
        }
    }

    @Override
    public void doWait() {
        synchronized (this.lock) {

            try {
                this.lock.wait();
            } catch (InterruptedException e) {

                CaughtExceptionManager.handleException(e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
