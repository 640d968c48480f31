package com.selnofen.core.util;

/**
 * The states of a task on its queue.
 */
public enum Status {
    Initialize,
    Pending,
    Running,
    FinishedSuccessfully,
    FinishedWithError
}
