package com.selnofen.core.async;

import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

/**
 * @param <R> The class type that this callback will return via 'onFinished' method when work was finished.
 */
public abstract class Task<R> extends ICallback<R> {

    private final int token;

    private IContext context;

    private Status status;

    private long startTime;

    private long totalTime;

    private long runStartTime;

    private long runTime;

    public Task(final int token) {

        this(token, null);
    }

    public Task(final int token, final IContext context) {

        super();

        this.token = token;

        this.context = context;

        this.status = Status.Initialize;

        // The start time is stamped at construction and replaced when the task is posted as
        // Pending.
        this.startTime = System.currentTimeMillis();
    }

    public void setContext(final IContext context) {

        this.context = context;
    }

    public IContext getContextSdk() {

        return this.context;
    }

    public int getToken() {

        return this.token;
    }

    /**
     * Package-private so that only the queue drives the lifecycle; each status change stamps the
     * current time.
     */
    final void setStatus(final Status status) {

        this.status = status;

        final long time = System.currentTimeMillis();

        if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError) {

            // With a post at 1000, a run start at 1200 and an end at 1500, totalTime is 500 and
            // runTime is 300.
            this.totalTime = time - startTime;

            this.runTime = time - this.runStartTime;

        } else if (status == Status.Pending) {

            this.startTime = time;

        } else if (status == Status.Running) {

            this.runStartTime = time;
        }
    }

    /**
     * Both values are zero until the task first finishes and keep their old values when the task
     * is reposted.
     */
    final long getTotalTime() {
        return totalTime;
    }

    final long getRunTime() {
        return runTime;
    }

    public Status getTaskStatus() {

        return this.status;
    }

    /**
     * Run the task work on a different thread
     *
     * @return The same object that was used as callback in 'onFinished(Object data)'.
     */
    public abstract R execute();
}
