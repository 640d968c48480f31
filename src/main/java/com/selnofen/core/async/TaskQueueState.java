package com.selnofen.core.async;

/**
 * The states of an {@link AsyncTaskQueue}: Idle until started, Started until its thread is
 * prepared, Ready while it runs tasks, Quit once stopped.
 */
public enum TaskQueueState {
    Idle,
    Started,
    Ready,
    Quit
}
