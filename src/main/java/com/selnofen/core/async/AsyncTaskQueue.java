package com.selnofen.core.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

import java.util.ArrayList;

/**
 * The async queue will execute any implementation in the {@link Task} class, this can be used for async
 * work on the given queue no GUI work.
 *
 * @param <T> Any task implementation inherit in {@link com.selnofen.core.async.Task}
 */
public class AsyncTaskQueue<T extends Task> {

    static {
        new Logger();
    }

    public static final int PRIORITY_DEFAULT = Process.THREAD_PRIORITY_DEFAULT;

    public static final int PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;

    public static final int PRIORITY_FOREGROUND = Process.THREAD_PRIORITY_FOREGROUND;

    /**
     * Encoded message texts, read by {@link #decode(int, int, int)}.
     */
    private static final byte[] STRING_DATA = new byte[]{55, -72, -105, -66, 1, -5, 1, -28, 13, 18, -8, 8, -75, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4,
            -16, 16, -16, -69, 65, 11, 6, -13, -4, 3, 21, -89, 68, 1, 14, 1, -2, -3, 10, -20, -1, -54, 13, 18, -8,
            -75, 81, 4, -16, 16, -16, -69, 78, 1, 5, -84, 83, 1, -19, 17, 2, -15, -1, -54, -14, 46, 23, 0, -1, -68,
            84, -5, -79, 83, 1, -19, 17, 2, -84, 84, -12, -3, -69, 81, 4, -16, 16, -16, -69, 70, 3, 9, 1, 1, -70,
            -19, 18, -8, -75, 67, -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, -19, 18, -8, -75, 67, -2, 13, -71,
            77, -84, 66, 3, -69, 80, -1, 4, 1, -15, -1, -68, 87, -14, 11, -12, -72, 83, 1, -19, 19, 1, -2, -83, 11,
            -2, 13, -71, 77, -84, 73, 5, -5, 11, -11, -8, 11, -3, 17, -21, -69, 33, 50, 6, -11, -11, -15, 13, 18,
            -8, -26, 36, -16, 16, -16, -69, 87, -14, 11, -12, -72, 46, 7, -9, 0, -44, 81, 4, -16, 16, -16, -23, 19,
            12, -8, -21, 11, -3, -5, -3, 19, -15, -17, 13, 18, -8, -67, 1, -9, 13, -13, 84, -19, 18, -8, -75, 87,
            -14, 11, -12, -72, 84, -5, -4, -6, 9, -78, 5, 78, -83, 73, 10, -83, 86, -21, 11, -3, -5, 1, -19, 17, 2,
            -76, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4, -16, 16, -16, -69, 73, 10, -83, 73, 5, -78, 5, 78, -83,
            83, 1, -19, 19, -15, -69, 65, 11, 6, -13, -4, 3, 21, 4, -12, 11, -76, 1, -9, 13, -13, 33, 15, -7, -41,
            44, 25, 17, -17, 7, -76, 5, 78, 20, -3, -69, 81, 4, -16, 16, -16, -69, 78, 1, 5, -84, 83, 1, -19, 17, 2,
            -15, -1, -68, 89, -20, 15, -84, 79, 3, -82, 65, 11, 6, -13, -4, 3, 21, -89, 81, 4, -12, 11, -1, -26, 13,
            18, -8, -26, 36, -16, 16, -16, -21, 34, -13, 11, -15, 17, -13, -1, -60, 1, -9, 13, -13, 65, 3, 0, -68,
            84, -19, 18, -8, -75, 5, 78, -83, 84, -5, -79, 81, 4, -16, 16, -16, -1, 4, 1, -48, 33, 7, -11, 24, -20,
            -1, -16, 13, 18, -8, -67, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4, -16, 16, -16, -69, 65, 11, 6, -13,
            -4, 3, 21, -89, 68, 1, 14, 1, -2, -3, 10, -20, -1, -54, -1, 4, 1, -48, 33, 7, -11, 24, -20, -1, -16, 13,
            18, -8, -67, 1, -9, 13, -13, 65, 3, 0, -68, 84, -19, 18, -8, -75, 5, 78, -83, 84, -5, -79, 81, 4, -16,
            16, -16, -1, 4, 1, -48, 33, 7, -11, 24, -20, -1, -16, 13, 18, -8, -67, 1, -9, 13, -13, 84, -12, -3, -69,
            81, 4, -16, 16, -16, -69, 73, 10, -83, 78, 1, 5, -84, 89, -20, 15, -84, 87, -8, 3, -7, -2, 5, -7, -57,
            -14, 51, 14, 21, -17, -69, 84, -19, 18, -8, -75, 5, 78, -83, 70, 9, 3, -82, 76, -11, 19, -15, 13, -68};

    /**
     * Encoded message texts used by the handler callback, read by
     * {@link #decodeCallbackString(short, byte, byte)}.
     */
    private static final byte[] CALLBACK_STRING_DATA = {119, 122, 57, -73, -3, 7, 78, -84, 19, -18, 8, 75, -70, -3, -5, 5, -10, 11,
            3, 1, 68, -14, 9, -78, -3, 7, 78, -84, 19, -18, 8, 75, -69, -13, 0, 3, -3, 82, -13, 13, -52, -13,
            -18, 8, 75, -73, -10, 83, -46, -7, 9, 0, 30, -63, 42, -58, 5, -5, 19, -11, 24, -21, -4, 8, 43, 21,
            -63, 63, -73, 66, -70, -3, 7, 0, 5, -5, 7, 45, 21, -63, 63, -73, -3, 7, 78, -84, 19, -18, 8, 75,
            -69, -13, 0, 3, -3, 68, 9, -78};

    private static final int CALLBACK_STRING_OFFSET = 44;

    private final ArrayList<T> pendingTasks;

    private final HandlerThread handlerThread;

    private volatile TaskQueueState state;

    private Handler handler;

    private ICallback<Boolean> callback;

    private IContext context;

    private final Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public final boolean handleMessage(Message msg) {

            boolean result = false;

            if (msg.obj != null) {

                final Task task = (Task) msg.obj;

                try {

                    // The Running status records runStartTime, which setStatus later uses to
                    // compute runTime when the task finishes.
                    task.setStatus(Status.Running);

                    final Object data = task.execute();

                    // The status is set before onFinished, so a finished task can be validated and
                    // posted again from inside its own callback.
                    task.setStatus(Status.FinishedSuccessfully);

                    task.onFinished(data);

                    result = true;

                } catch (final Throwable throwable) {

                    // The message text is rebuilt from CALLBACK_STRING_DATA and filled with the
                    // task token, its total time and its run time, so the report identifies which
                    // task failed and how long it had been queued and running.
                    final String msg2 = String.format(decodeCallbackString((byte) (CALLBACK_STRING_OFFSET + 5),
                            CALLBACK_STRING_DATA[19], CALLBACK_STRING_DATA[39]).intern(),
                            task.getToken(), task.getTotalTime(), task.getRunTime());

                    CaughtExceptionManager.handleException(new Exception(msg2, throwable));

                    // onError runs before the status changes to FinishedWithError, so a task that
                    // inspects its status inside onError still sees Running.
                    task.onError(throwable);

                    task.setStatus(Status.FinishedWithError);

                    result = false;
                }
            }

            return result;
        }
    };

    private final Object queueLock;

    /**
     * Create an async queue.
     *
     * @param name    The queue name.
     * @param context The application context sdk.
     */
    public AsyncTaskQueue(final String name, final IContext context) {

        this(name, context, PRIORITY_DEFAULT);
    }

    /**
     * Create an async queue with no context sdk.
     *
     * @param name The queue name.
     */
    public AsyncTaskQueue(final String name) {

        this(name, null, PRIORITY_DEFAULT);
    }

    /**
     * Create an async queue with priority {@link Process}.
     *
     * @param name     The queue name.
     * @param context  The application context sdk.
     * @param priority The priority number.
     */
    public AsyncTaskQueue(final String name, final IContext context, final int priority) throws NullPointerException {

        super();

        this.queueLock = new Object();

        this.pendingTasks = new ArrayList<T>();

        if (name == null) {

            throw new NullPointerException(decode(323, (byte) (STRING_DATA[69] - 1), STRING_DATA[291]));
        }

        this.context = context;

        // onLooperPrepared runs on the new thread once its looper exists, which is the earliest
        // point a Handler can be bound to it, so queued tasks are sent from there.
        this.handlerThread = new HandlerThread(name, priority) {

            @Override
            protected final void onLooperPrepared() {

                try {

                    super.onLooperPrepared();

                    // Any throwable here is reported instead of propagating, so a failing dispatch
                    // does not kill the queue thread before it loops.
                    dispatchPendingTasks();

                } catch (Throwable throwable) {

                    CaughtExceptionManager.handleException(throwable);
                }
            }
        };

        this.state = TaskQueueState.Idle;
    }

    /**
     * Start the queue.
     */
    public synchronized void start(final ICallback<Boolean> callback) {

        // Only an idle queue can be started.
        if (this.state == TaskQueueState.Idle) {

            this.callback = callback;

            // The state becomes Started only after the thread starts, and a second call to start
            // is ignored because the state is no longer Idle.
            this.handlerThread.start();

            this.state = TaskQueueState.Started;
        }
    }

    /**
     * This method will empty the queue.
     *
     * @note It is not a protective mechanism. it will destroy messages permanently.
     */
    public synchronized void removeAllTasks() {

        // handler is null until the looper is prepared and again after quit; until then the
        // tasks wait in the pending list.
        if (this.handler != null) {

            this.handler.removeCallbacksAndMessages(null);
        }

        this.pendingTasks.clear();
    }

    /**
     * This method will stop the queue from processing tasks.
     *
     * @throws IllegalStateException when the queue thread was not prepared yet.
     */
    public synchronized void quit() throws IllegalStateException {

        // A repeated quit is a no-op, but quitting before the looper is prepared sets the state to
        // Quit and then throws, and the queue stays Quit; its thread ends once it is prepared.
        if (this.state != TaskQueueState.Quit) {

            this.state = TaskQueueState.Quit;

            if (this.handler != null) {

                // Pending messages are removed first, so the looper does not run queued tasks
                // after quit.
                this.handler.removeCallbacksAndMessages(null);

                this.handler.getLooper().quit();

                this.handler = null;

                // quitSafely requires API 18; older platforms fall back to quit.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    this.handlerThread.quitSafely();

                } else {

                    this.handlerThread.quit();
                }

            } else {

                throw new IllegalStateException(decode(169, 32, STRING_DATA[70]));
            }
        }

    }

    /**
     * Dispatch callback pending tasks.
     */
    private synchronized void dispatchPendingTasks() {

        // The handler is created under the instance monitor, the same monitor postDelayedTask
        // holds, so a post cannot read a null handler while the queue switches to Ready.
        this.handler = new Handler(handlerThread.getLooper(), handlerCallback);

        // Draining the pending list and switching to Ready happen under one queueLock block, so a
        // concurrent post either lands in the list before it is drained or goes straight to the
        // handler, never in between.
        synchronized (this.queueLock) {

            if (this.state == TaskQueueState.Quit) {

                this.handlerThread.quit();

                return;
            }

            for (Task task : this.pendingTasks) {

                try {

                    task.setContext(this.context);

                    // Each message uses the task token as its what value, which is what stopTasks
                    // matches when it removes messages.
                    this.handler.sendMessage(Message.obtain(null, task.getToken(), task));

                } catch (Throwable throwable) {

                    CaughtExceptionManager.handleException(throwable);
                }
            }

            this.pendingTasks.clear();

            this.state = TaskQueueState.Ready;
        }

        // The start callback runs on the queue thread after the pending tasks have been sent, not
        // on the thread that called start.
        if (this.callback != null) {

            this.callback.onFinished(true);
        }
    }

    /**
     * Post new task to the queue.
     *
     * @param task The task runnable.
     * @throws NullPointerException  when task is null.
     * @throws IllegalStateException when state is idle.
     */
    public synchronized void postTask(final T task) throws NullPointerException, IllegalStateException {

        this.postDelayedTask(task, 0);
    }

    /**
     * Post a delayed task to the queue.
     *
     * @param task  The task runnable.
     * @param delay The delay i milliseconds.
     * @throws NullPointerException  when task is null.
     * @throws IllegalStateException when state is idle.
     */
    public synchronized void postDelayedTask(final T task, final long delay) throws NullPointerException, IllegalStateException {

        // A quit queue returns silently rather than throwing, so late posts during shutdown are
        // dropped.
        if (this.state == TaskQueueState.Quit) {

            // A quit queue ignores new tasks.
            return;
        }

        if (this.state == TaskQueueState.Idle) {

            throw new IllegalStateException(decode(426, STRING_DATA[143], STRING_DATA[70]));
        }

        validateTask(task);

        // Setting Pending resets startTime, so the total time counts from the post, not from
        // construction.
        task.setStatus(Status.Pending);

        synchronized (this.queueLock) {

            // Tasks posted while the queue is Started but not yet Ready go into pendingTasks, and
            // their delay is ignored when they are dispatched later.
            if (this.state == TaskQueueState.Ready) {

                task.setContext(context);

                this.handler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delay);

            } else {

                this.pendingTasks.add(task);
            }
        }
    }

    /**
     * Stop the tasks with the given token that exist in the queue.
     *
     * @param token The token of the tasks that will be removed from the queue.
     */
    public synchronized void stopTasks(int token) {

        // The handler is null before the queue is Ready; until then the tasks wait in the pending
        // list.
        if (this.state == TaskQueueState.Ready) {

            this.handler.removeMessages(token);

        } else {

            for (int i = this.pendingTasks.size() - 1; i >= 0; i--) {

                if (this.pendingTasks.get(i).getToken() == token) {

                    this.pendingTasks.remove(i);
                }
            }
        }
    }

    /**
     * Validate task state.
     *
     * @param task
     * @throws NullPointerException  if task is null.
     * @throws IllegalStateException if task status is not initialize or finished successfully.
     */
    private static void validateTask(final Task task) throws NullPointerException, IllegalStateException {

        if (task == null) {

            final byte first = STRING_DATA[0];

            throw new NullPointerException(decode(373, first, (byte) (first & 0xe8)));
        }

        final Status taskStatus = task.getTaskStatus();

        // Only new tasks and tasks that finished successfully may be posted; a pending, running or
        // failed task is rejected.
        switch (taskStatus) {

            case Initialize:
            case FinishedSuccessfully:
                break;

            default:
                throw new IllegalStateException(decode(356, 39, 32) + task.getTaskStatus());
        }
    }

    /**
     * Builds a text from {@link #STRING_DATA}: each character adds the next array value to the previous one.
     */
    private static String decode(int start, int size, int seed) {

        // The decoded length is 73 minus size, and each character adds the next table byte to the
        // previous value, wrapping within a byte.
        final int length = 73 - size;

        int index = 471 - start;

        int value = seed + 84;

        final byte[] chars = new byte[length];

        int position = 0;

        chars[position] = (byte) value;

        while (position != length - 1) {

            value += STRING_DATA[index];

            index++;

            position++;

            chars[position] = (byte) value;
        }

        return new String(chars, 0).intern();
    }

    /**
     * Builds a text from {@link #CALLBACK_STRING_DATA}: each character subtracts the next array value from the
     * previous one.
     */
    private static String decodeCallbackString(short start, byte seed, byte size) {

        // Here each character subtracts the next table byte, and the first character is 114 minus
        // seed times 77, truncated to a byte.
        final int length = size + 17;

        int value = 114 - seed * 77;

        int index = start + 4;

        final byte[] chars = new byte[length];

        int position = 0;

        while (true) {

            chars[position] = (byte) value;

            position++;

            if (position == length) {

                return new String(chars, 0);
            }

            value -= CALLBACK_STRING_DATA[index];

            index++;
        }
    }
}
