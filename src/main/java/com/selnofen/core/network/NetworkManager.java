package com.selnofen.core.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ICert;
import com.selnofen.core.security.SecureUtility;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class manages a Volley {@link RequestQueue} per unique key, the queue is
 * created in {@link #createRequestQueue(Context)}.
 * <p>Usage of this class is:<br/>
 * 1. First of all, before you create this instance make sure your application is
 * granted {@link android.Manifest.permission#INTERNET} permission to do network requests:</p>
 * <code>
 * <pre>
 * {@code
 * <uses-permission android:name="android.permission.INTERNET" />
 * }
 * </pre>
 * </code>
 * <p>2. Create an instance of network manager unique for your network service<br/>
 * <code><pre>{@code
 * INetworkManager manager = NetworkManager.createInstance(null, null);
 * }</pre></code><br/>
 * 3. Invoke the starting of the network manager instance, to start the worker
 * thread for network requests<br/>
 * <code><pre>{@code
 * manager.start(context);
 * }</pre></code>
 * <p>Note:<br/>
 * - You can have many instances for any type of network service operation you
 * want in your application.</p>
 * - Don't forget to stop the instances when you don't want them anymore, simply
 * call:<br/>
 * <code><pre>{@code
 * manager.stop();
 * }</pre></code><br/>
 * against your instance.
 *
 * @see INetworkManager
 */
@SuppressWarnings({
        "PrimitiveArrayArgumentToVariableArgMethod",
        "WeakerAccess", "unused"})
public class NetworkManager implements INetworkManager {

    protected static final String defaultUniqueIdentifier = null;
    protected static final ILogger logger = new Logger();
    protected static final String USER_AGENT = null;
    /**
     * <p>A private collection of instances that are unique per network service
     * operation per application.</p>
     *
     * @see #createInstance(String, ICert)
     */
    private static final HashMap<String, INetworkManager> instances = new HashMap<>();

    static {
        // The table must be filled before any decodeString call, and the static methods below call
        // it, so this block has to stay ahead of every other use of the class.
        initStringTable();
    }

    /**
     * <p>This member indicates that this instance is running, meaning that
     * {@link #start(Context)} has created and started the request queue.
     * Calling {@link #stop()} resets it, so a later start re-creates the worker
     * thread.</p>
     */
    private volatile boolean running = false;
    /**
     * <p>Refer to the above member {@link #running}, this helps to identify when the
     * {@link #start(Context)} or {@link #start(Context, SuccessCallback)} is called and
     * has not yet finished creating and starting the request queue.</p>
     */
    private volatile boolean starting = false;
    /**
     * <p>A key can be a an API key, anything that makes this instance unique in the
     * memory</p>
     */
    private final String uniqueKey;
    /**
     * <p>This is used to hold the loaded key store and the cacert of the server
     * to make secure stacks for your request instances for Volley.</p>
     *
     * @see #createHttpStack(Context)
     */
    private final ICert certificate;
    private RequestQueue requestQueue;
    private AndroidHttpClient httpClient;
    private HandlerThread workerThread;
    private Handler handler;
    protected Context ctx;

    /**
     * A protected constructor
     *
     * @see #createInstance(String, ICert)
     */
    protected NetworkManager(String uniqueKey, ICert certificate) {
        this.uniqueKey = uniqueKey;
        this.certificate = certificate;
    }

    /**
     * <p>You must call this instance using {@link #createInstance(String, ICert)}
     * to insure that there is no duplicate instances in the memory that may cause
     * a doubling in the traffic.</p>
     * <p>You can remove the instance at any time from the list by calling
     * {@link #removeInstance(String)}</p>
     *
     * @param uniqueKey A key can be a an API key, anything that makes this
     *                  instance unique in the memory, {@code null} uses a default key
     * @param cert      This is used to hold the loaded key store and the cacert
     *                  of the server to make secure stacks for your request instances
     *                  for Volley. Can be {@code null}.
     * @return the built instance of this class or the existing class, the returned
     * instance hasn't started yet, you must invoke the {@link #start(Context)}
     * or {@link #start(Context, SuccessCallback)}.
     */
    public static synchronized INetworkManager createInstance(
            String uniqueKey, ICert cert) {
        // The map is shared by every caller, so this method is synchronized to keep two callers
        // from creating two instances for one key.
        decodeString(190, stringTable[24], stringTable[138]);
        // A null key is swapped for the default key, so createInstance(null, ...),
        // getInstance(null) and removeInstance(null) all refer to the same entry.
        if (uniqueKey == null) uniqueKey = decodeString(154, 50, stringTable[108]);
        decodeString((short) (stringTable[280] - 1), stringTable[24], stringTable[325]);
        INetworkManager manager;
        // An existing key returns the stored instance unchanged, and the cert passed here is then
        // ignored. A second manager for the same key would double the traffic.
        if (!instances.containsKey(uniqueKey)) {
            manager = new NetworkManager(uniqueKey, cert);
            instances.put(uniqueKey, manager);
        } else manager = getInstance(uniqueKey);
        return manager;
    }

    /**
     * <p>Retrieve the instance class from the instances list collection.<br/>
     * If you want to get the instance:<br/>
     * <code><pre>
     *     {@code
     *         INetworkManager manager = NetworkManager.getInstance(key);
     *         manager.start(context);
     *         // you have your instance, you can use it now
     *     }
     * </pre></code>
     * </p>
     *
     * @param key The unique key of this class instance to identify the instance
     * @return the {@link INetworkManager} instance, {@code null} if not found
     */
    public static synchronized INetworkManager getInstance(String key) {
        // The null key is mapped the same way as in createInstance, so both lookups find the same
        // entry.
        if (key == null) key = decodeString(154, 50, stringTable[108]);
        return instances.get(key);
    }

    /**
     * <p>Remove the instance class from the instances list collection.<br/>
     * To remove the instance:<br/>
     * <code><pre>
     *     {@code
     *         NetworkManager.removeInstance(key);
     *         // you have to manage the null references after this
     *     }
     * </pre></code>
     * </p>
     *
     * @param key The unique key of this class instance to identify the instance
     * @return the {@link INetworkManager} instance that has been removed,
     * {@code null} if not found
     */
    public static synchronized INetworkManager removeInstance(String key) {
        // The null key is mapped the same way as in createInstance. Removing an entry does not
        // stop the instance; call stop() first if it is running.
        if (key == null) key = decodeString(154, 50, stringTable[108]);
        return instances.remove(key);
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * <p>This is used to stop all network service instances in the memory
     * calling {@link #stop()} for each instance.</p>
     */
    public static synchronized void stopAll() {
        // This iterates the shared map under the class lock, the one createInstance and
        // removeInstance hold.
        for (INetworkManager instance : instances.values()) {
            instance.stop();
        }
    }

    /**
     * <p>This is used to start all network service instances in the memory
     * calling {@link #start(Context)} for each instance.</p>
     */
    public static synchronized void startAll(Context context) {
        // This uses the same locked iteration as stopAll. Instances that are already running
        // only report success again.
        for (INetworkManager instance : instances.values()) {
            instance.start(context);
        }
    }

    @Override
    public synchronized void start(Context ctx) throws NullPointerException {
        // Both overloads hold the instance lock.
        start(ctx, null);
    }

    @Override
    public synchronized void start(Context ctx, SuccessCallback<Boolean> callback)
            throws NullPointerException {
        decodeString(233, stringTable[26], (byte) (stringTable[280] - 1));
        // The context is required, because the request queue needs its cache directory.
        if (ctx == null)
            throw new NullPointerException(decodeString(405, 51, (short) 32));
        // The running and starting flags keep one worker thread and one queue per instance. A call
        // made while a start is in progress is ignored, and its callback is never invoked.
        if (!running) {
            if (!starting) {
                starting = true;
                this.ctx = ctx;
                try {
                    // The thread name ends with the unique key, so each instance's worker can be
                    // told apart in thread dumps.
                    workerThread = new HandlerThread(
                            decodeString(175, 40, (short) 41) + uniqueKey);
                    workerThread.start();
                    handler = new Handler(workerThread.getLooper());
                } catch (Throwable e) {
                    CaughtExceptionManager.handleException(e);
                    decodeString((short) (seed & 0x3a0), 40, stringTable[27]);
                }
                // the queue is still created when the worker thread failed,
                // it then delivers on the main looper
                try {
                    // The callback and the running flag are set only after the queue has started.
                    // If creation throws, running stays false, the callback is not called and a
                    // later start tries again.
                    requestQueue = createRequestQueue(ctx);
                    requestQueue.start();
                    running = true;
                    starting = false;
                    if (callback != null) callback.onFinished(true);
                } catch (Throwable e) {
                    starting = false;
                    CaughtExceptionManager.handleException(e);
                    decodeString((short) (seed & 0x3a0), 40, stringTable[27]);
                }
            } else
                decodeString(307, stringTable[26], (byte) -stringTable[30]);
        } else {
            decodeString(356, stringTable[26], stringTable[325]);
            // An instance that is already running reports success without restarting anything.
            if (callback != null) callback.onFinished(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void stop() {
        // Running is cleared first, so addToRequestQueue rejects new requests while the client and
        // queue are torn down.
        running = false;
        // This client is set only when the fallback stack was built in createHttpStack, so it is
        // null when the certificate-based stack was used.
        if (httpClient != null) httpClient.close();
        if (requestQueue != null) {
            requestQueue.stop();
            // The queue is nulled so that cancelPendingRequests becomes a no-op after stop, and a
            // later start builds a fresh queue.
            requestQueue = null;
        }
        if (workerThread != null) workerThread.quit();
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> req,
                                                            String tag) {
        // Requests made while the instance is not running are dropped and not queued for later.
        if (running) {
            try {
                decodeString(284, stringTable[19], stringTable[36]);
                // A null or empty tag is replaced by the default tag. That is the same tag the
                // one-argument overload uses, so cancelPendingRequests with it reaches both kinds
                // of request.
                if (TextUtils.isEmpty(tag))
                    tag = decodeString(164, stringTable[240], (byte) (stringTable[149] - 1));
                req.setRequestTag(tag);
                // Every request overrides its own settings. Caching is off, and the retry policy
                // allows a 30000 ms timeout, 1 retry and a backoff multiplier of 1.0, so a failing
                // request takes at most about two 30 s attempts.
                req.setRequestShouldCache(false);
                req.setRequestRetryPolicy(new RetryPolicyAdapter<>(new DefaultRetryPolicy(30000, 1, 1.0F)));
                // Subclasses supply this callback. The default null means no error callback is
                // attached.
                req.setErrorCallback(getNetworkErrorCallback());
                requestQueue.add(req.getRequest());
            } catch (Exception e) {
                CaughtExceptionManager.handleException(e);
                decodeString(334, stringTable[19], (byte) -stringTable[423]);
            }
        } else decodeString(471, stringTable[19], stringTable[240]);
    }

    /**
     * Override this method to get network error callback
     * when your request fails for any reason<br/>
     * Default is {@code null}
     *
     * @return ICallback&lt;Exception&gt; object, it can be {@code null}
     */
    protected ICallback<Exception> getNetworkErrorCallback() {
        // Subclasses override this to receive failures of every request added through
        // addToRequestQueue.
        return null;
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> req) {
        addToRequestQueue(req, decodeString(164, stringTable[240], (byte) (stringTable[149] - 1)));
    }

    @Override
    public boolean isStarted() {
        // This reports the same flag as isRunning, so a start that is still in progress counts as
        // not started.
        return running;
    }

    @Override
    public void cancelPendingRequests(String tag) {
        // When the queue is null, before start or after stop, there is nothing to cancel.
        if (requestQueue != null) requestQueue.cancelAll(tag);
    }

    protected SSLSocketFactory sslSocketFactoryInstance() {
        SSLSocketFactory sslSocketFactory;
        try {
            sslSocketFactory = SecureUtility.sslSocketFactory(
                    certificate.getCert(), certificate.getKeyStore());
            // A null factory, or any throwable from building it, returns null. createHttpStack
            // then falls back to the client-based stack instead of failing.
            if (sslSocketFactory == null) return null;
        } catch (Throwable e) {
            decodeString((short) -stringTable[268], stringTable[26], stringTable[29]);
            return null;
        }
        return sslSocketFactory;
    }

    private RequestQueue createRequestQueue(Context context) {
        short cacheKey = (short) stringTable[27];
        File cacheDir = new File(context.getCacheDir(),
                decodeString(cacheKey, (byte) (cacheKey | 0x33), stringTable[20]));
        BasicNetwork basicNetwork = new BasicNetwork(createHttpStack(context));
        // If the worker thread could not be created, responses are delivered on the main looper
        // instead of the worker thread.
        Handler finalHandler = handler != null ? handler :
                new Handler(Looper.getMainLooper());
        // The queue runs 4 network dispatcher threads and keeps its disk cache in a subdirectory
        // of the app cache dir. Requests added here skip that cache because caching is turned off
        // per request.
        return new RequestQueue(new DiskBasedCache(cacheDir),
                basicNetwork, 4,
                new ExecutorDelivery(finalHandler));
    }

    protected HttpStack createHttpStack(Context context) {
        try {
            HttpStack stack = null;
            // A certificate that produces a usable SSL factory gives a URL-connection stack.
            // Otherwise, including when the certificate is null, the client-based stack with a
            // user agent is built.
            if (certificate != null) {
                SSLSocketFactory factory = sslSocketFactoryInstance();
                if (factory != null) stack = new HurlStack(null, factory);
            }
            if (stack == null) {
                // This default user agent is kept whenever the lookup below throws
                // NameNotFoundException.
                String userAgent = decodeString(138, 51, (byte) (stringTable[149] - 1));
                try {
                    String agentPrefix;
                    Object target;
                    Object info;
                    try {
                        // All three lookups are reflective, so checked failures arrive wrapped.
                        // The catch below unwraps them so that NameNotFoundException can reach its
                        // own handler.
                        agentPrefix = (String) Class.forName(decodeString(493, stringTable[19], stringTable[325]))
                                .getMethod(decodeString((short) -stringTable[37], stringTable[59], (short) 39))
                                .invoke(context);
                        target = Class.forName(decodeString(493, stringTable[19], stringTable[325]))
                                .getMethod(decodeString(51, stringTable[59], stringTable[38]))
                                .invoke(context);
                        info = Class.forName(decodeString(437, stringTable[19], stringTable[86]))
                                .getMethod(decodeString(203, stringTable[59], (short) 39), String.class, int.class)
                                .invoke(target, agentPrefix, 0);
                    } catch (Throwable e) {
                        // reflective failures pass on their cause
                        throw e.getCause();
                    }
                    String separator = decodeString(138, (byte) -stringTable[102], (byte) (stringTable[11] - 1));
                    Class<?> infoClass = Class.forName(decodeString(385, stringTable[19], stringTable[280]));
                    short fieldKey = (short) (seed & 0x3b7);
                    byte fieldSeed = stringTable[27];
                    // The final user agent is the prefix, then the separator, then the integer
                    // field read from the looked-up object.
                    userAgent = agentPrefix + separator
                            + infoClass.getField(decodeString(fieldKey, fieldSeed, (byte) (fieldSeed | 0x2a))).getInt(info);
                } catch (PackageManager.NameNotFoundException e) {
                    // keeps the default user agent
                }
                // The client is stored in a field so that stop() can close it.
                httpClient = AndroidHttpClient.newInstance(userAgent);
                stack = new HttpClientStack(httpClient);
            }
            return stack;
        } catch (Throwable e) {
            // rethrow rethrows the original throwable unchanged, checked or not, without wrapping
            // it. The throw keyword only satisfies the compiler, because rethrow never returns.
            throw rethrow(e);
        }
    }

    /**
     * Decodes a string from the encoded table.
     */
    private static String decodeString(int length, int skip, short first) {
        // Each output byte is the running sum of table deltas. The first byte is 118 - skip, and
        // the deltas are read from index 497 - length onward. The output length is 53 - first, so
        // callers must keep first below 53.
        int number = 496 - length;
        byte[] first2 = stringTable;
        int entity = 53 - first;
        byte[] fourth = new byte[entity];
        first = (short) (entity - 1);
        skip = 118 - skip;
        length = 0;
        while (true) {
            number++;
            fourth[length] = (byte) skip;
            int next = length + 1;
            // The high-byte constructor with 0 maps each byte b to the char (b & 0xff). Interning
            // returns one shared instance for equal results.
            if (length == first) return new String(fourth, 0).intern();
            skip = first2[number] + skip;
            // These counters are updated here but never read by the decoding.
            int counter = dispatchIndex + 123;
            dispatchState = counter % 128;
            length = next;
        }
    }

    private static byte[] stringTable;
    private static int dispatchIndex = 0;
    private static int dispatchState = 1;
    private static int seed;

    private static void initStringTable() {
        stringTable = new byte[]{7, -23, 77, -124, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 21, 44, -1, 6,
                -15, 19, -4, 3, 0, -16, 27, -29, 19, 12, 4, -16, 14, 1, -35, 36, -16, 16, -16, -69, 13, -13, 78, 1, 5,
                -84, 83, 1, -19, 17, 2, -15, -1, -68, 89, -20, 15, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9,
                6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13, 6, -2, 13, 44, -1, 6, -15, 9, 6, -84,
                67, -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9,
                6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -28, 37, -8, 9, 1, -19, 17, 2, -84, 13, -13, 33, 43, 6,
                -13, -4, 3, 21, -89, 83, 1, -19, 17, 2, -15, -1, 3, 0, -16, 27, -29, 19, 12, 4, -16, 14, 1, -35, 36,
                -16, 16, -16, -61, 1, -9, 13, -13, 69, 13, 0, -3, 3, -68, 1, -19, 17, 2, -84, 13, -13, 33, 43, 6, -13,
                -4, 3, 21, -89, 83, 1, -19, 17, 2, -11, 5, -7, 3, 0, -16, 27, -29, 19, 12, 4, -16, 14, 1, -35, 36, -16,
                16, -16, -61, 1, -9, 13, -13, 65, 3, 0, -68, 78, -9, 18, -87, 82, -13, 12, 4, -16, 14, 1, -84, 84, -5,
                -79, 81, 4, -16, 16, -16, -55, -14, 84, -19, 6, -45, 1, -19, 17, 2, -76, 1, -9, 13, -13, 83, 1, -19, 17,
                2, -84, 46, 23, 15, 3, -8, 3, -7, -75, 77, -12, 13, -13, 6, -2, 13, -2, 15, -36, 17, 2, 8, -10, 6, -2,
                -28, 37, -8, 9, 15, -13, -4, 19, -15, -28, 37, 5, 1, -19, 13, -11, 2, -61, 1, 23, 15, -49, 30, 11, 0,
                -10, -1, 2, 8, -12, 1, 1, -5, 20, -9, 8, -21, 21, -19, 6, 33, 1, -5, 20, -9, 8, -17, 13, 1, -10, 6, -1,
                -43, 44, -11, 1, 44, 3, -13, -16, 31, -11, 3, 7, -68, 1, 23, 15, 3, -8, 3, -7, -30, 20, 13, -13, 6, -2,
                13, -68, 69, 1, -19, 17, 2, -76, 1, -9, 13, -13, 69, 13, 0, -3, 3, -82, 87, -15, 1, 3, -7, -69, 84, -2,
                7, -16, 5, -7, -71, 84, -5, -79, 83, 1, -19, 17, 2, -70, 0, -7, -25, 28, -12, 8, -6, 15, -46, 27, 2, 17,
                -5, 3, 7, -48, 37, 5, 1, -19, 13, -11, 2, -61, 1, -2, 15, -36, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13,
                6, -2, 13, -2, 15, -36, 17, 2, 8, -10, 6, -2, -23, 19, 12, -8, 15, -13, -4, 19, -15, -28, 37, 5, 1, -19,
                13, -11, 2, -14, 18, 11, -12, -29, 26, 20, -81, 1, 44, 3, -13, -16, 31, -11, 3, 7};
        // The seed is masked at the call sites, for example seed & 0x3a0 and seed & 0x3b7, to
        // derive decode arguments. Changing it changes those decoded strings.
        seed = 220;
    }

    // The unchecked cast to T is erased at runtime, so any throwable, checked or not, is thrown as
    // is. The declared RuntimeException return type lets callers write throw rethrow(e).
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

}
