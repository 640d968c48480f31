/*
 * Pins a WebView page's server certificate by public key. When a page finishes loading and its URL
 * starts with a prefix made by decryptString, onPageFinished rebuilds an X509Certificate from the
 * view's SslCertificate through getX509Certificate and passes it to the PublicKeyTrustManager
 * built by the constructor. A missing certificate or a CertificateException from that check calls
 * every registered WrongSSLCertificateListener in list order and then replaces the page. All
 * literal text (bundle key, class and method names, URL prefix, replacement URL) comes from
 * decryptString reading the static encodedStrings table. The static stateCounter and stateIndex
 * change on almost every step but only steer between branches that end in the same outcome.
 */
package com.jalvetro.dexguard.runtime.net;

import android.net.http.SslCertificate;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * WebViewClient which does server certificate public key pinning.
 * To create such a client, you pass an array of public key hashes
 * to the constructor.
 * <p/>
 * When a page has finished loading, its server certificate is checked
 * against the given hashes. If it doesn't match, the registered
 * listeners are notified and the page is replaced.
 */
public class SimpleSSLPinningWebViewClient extends WebViewClient {

    /**
     * Built once by the constructor from the pinned hashes. onPageFinished hands it a one-element
     * certificate array. A CertificateException from checkServerTrusted counts as a mismatch,
     * while a normal return ends the check with the page left as it is.
     */
    private final PublicKeyTrustManager trustManager;
    /**
     * Raw list of WrongSSLCertificateListener objects in insertion order. Duplicates are kept, so
     * a listener added twice is called twice, and a null entry would make notification throw
     * NullPointerException. Listeners must not be added or removed from inside onWrongCertificate:
     * the list is being walked by an iterator at that moment, and LinkedList then throws
     * ConcurrentModificationException on the next step.
     */
    private final LinkedList wrongCertificateListeners;
    /**
     * Static branch state shared by every instance and every call. Each write stores a
     * non-negative sum modulo 128, so it stays in 0..127, and its parity picks between paired
     * branches. Traced through the code here, every such pair ends in the same result, so decoded
     * strings, parsed certificates and page handling do not depend on its value.
     */
    private static int stateCounter;
    /**
     * Partner of stateCounter with the same range and role. The two are written alternately, each
     * new value derived from the other plus a constant.
     */
    private static int stateIndex = 1;
    /**
     * Source bytes for decryptString, which reads them as signed steps from a running character
     * value. Several single entries are also read directly as the length, offset or
     * first-character arguments of decryptString calls.
     */
    private static final byte[] encodedStrings = {76, -70, -36, -1, 6, -24, 18, 48, -72, 11, -1, -21, 0, 6, -14, -8, 72, -56, -5,
            -16, -5, 67, -45, 32, 2, -12, -13, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 6, -24, 18, 48, -72, 11, -1, -21,
            0, 6, -14, -8, 72, -56, -5, -16, -5, 67, -24, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 28, -30, -5, -20, 2,
            -6, -10, 39, -10, 2, -12, -4, -16, -9, -2, 55, -43, -13, 8, -16, 0, -15, -3, 1, -6, -1, -12, 6, -16, 14,
            -22, 12, 31, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 64, 2, -12, 9, -57, -5, -16, -5, 8, 0, -6, 3, -1, -22,
            12, -1, -18, 40, -40, -8, -4, 16, -16, 8, -5};
    /**
     * Read only through masks and a shift to build decryptString arguments. No code here assigns
     * it after initialisation.
     */
    private static int decodeKey = 191;

    // Decodes one of the strings stored in encodedStrings.
    private static String decryptString(byte encodedLen, byte keyOffset, short stringIndex) {
        // Builds 37 - encodedLen bytes. The first byte is stringIndex + 88, and each later byte is
        // the previous one minus the next table byte minus 3, reading the table forward from 124 -
        // keyOffset. The shared counters are rewritten along the way, but none of the branches
        // they choose changes the bytes produced.
        int negatedLength = -encodedLen;
        // The bit expression equals negatedLength + 0x25, so length is 37 - encodedLen; encodedLen
        // -3 gives 40. Callers must keep encodedLen below 37: a length of 0 fails on the first
        // store, and a negative one fails at allocation.
        int length = ((negatedLength | 0x25) << 1) - (negatedLength ^ 0x25);
        byte[] data = encodedStrings;
        byte[] decoded = new byte[length];
        // Position of the first table byte read. It advances by one per character, so a string of
        // length n reads n - 1 consecutive entries from here; a position outside the table throws
        // ArrayIndexOutOfBoundsException.
        int position = 124 - keyOffset;
        // Equals stringIndex + 0x58, the first character code; stringIndex 10 gives 98. Byte
        // arguments are sign-extended to short before this sum.
        int value = ((stringIndex | 0x58) << 1) - (stringIndex ^ 0x58);
        int index = 0;
        writeLoop: while (true) {
            // offset is index + 0x5e, and 0xffffffa3 is -93 as an int, so nextIndex works out to
            // index + 1.
            int offset = (index & 0x5e) + (index | 0x5e);
            int nextIndex = ((offset | 0xffffffa3) << 1) - (offset ^ 0xffffffa3);
            // Stores the running value truncated to a byte. On the first pass this is the first
            // character; later passes arrive here from store path 8 with the next character
            // already computed.
            decoded[index] = (byte) value;
            // A one-byte string skips the table entirely and goes straight to the return.
            if (nextIndex != length) {
                index = nextIndex;
                // Each pass reads one table byte, derives the next character and stores it at
                // index, until index reaches length.
                decodeLoop: while (true) {
                    int counter = stateCounter;
                    // mixed is stateCounter + 0x15. Its parity only chooses read case 97 or 10,
                    // and both read data[position] into encoded.
                    int mixed = ((counter & 0x15) << 1) + (counter ^ 0x15);
                    stateIndex = mixed % 128;
                    int readPath = 0;
                    int readPending;
                    if (mixed % 2 != 0) {
                        readPath = 97;
                        readPending = 0;
                    } else {
                        readPending = 1;
                    }
                    byte encoded;
                    int stepPath = 0;
                    int stepPending;
                    // Always ends with exactly one read into encoded and with either stepPending
                    // set (step path 2) or stepPath 41. The default case only re-enters with
                    // readPath 10.
                    readLoop: while (true) {
                        if (readPending != 0) {
                            readPath = 10;
                            readPending = 0;
                            continue;
                        }
                        readSkip: {
                            switch (readPath) {
                                case 10:
                                    encoded = data[position];
                                    break;
                                case 97:
                                    {
                                        encoded = data[position];
                                        int current = stateCounter;
                                        // In case 97 these writes only move the counters. An even
                                        // stateIndex + 63 leaves for step path 2; otherwise
                                        // control drops to the shared parity test below.
                                        int sum = (current | 0x45) + (current & 0x45);
                                        stateIndex = sum % 128;
                                        switch (sum % 2 != 0 ? 94 : 20) {
                                            case 20:
                                                {
                                                    int next = stateIndex + 63;
                                                    stateCounter = next % 128;
                                                    if (next % 2 == 0) {
                                                        stepPending = 1;
                                                        break readLoop;
                                                    }
                                                    break readSkip;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    readPending = 1;
                                    continue;
                            }
                            int current = stateIndex;
                            // Equals stateIndex + 0x3f. An even sum breaks out with stepPending
                            // set, which selects step path 2; an odd sum falls through to the
                            // choice of path 41.
                            int sum = ((current | 0x3f) << 1) - (current ^ 0x3f);
                            stateCounter = sum % 128;
                            if (sum % 2 == 0) {
                                stepPending = 1;
                                break;
                            }
                        }
                        int current = stateCounter;
                        // Whichever parity this sum has, the loop below ends with stepPath 41 and
                        // stepPending 0.
                        int sum = (current | 0x45) + (current & 0x45);
                        stateIndex = sum % 128;
                        int choice = 0;
                        int pending;
                        if (sum % 2 != 0) {
                            pending = 0;
                        } else {
                            choice = 98;
                            pending = 1;
                        }
                        while (true) {
                            if (pending != 0) {
                                switch (choice) {
                                    case 75:
                                        stepPath = 41;
                                        stepPending = 0;
                                        break;
                                    case 98:
                                        stepPath = 41;
                                        stepPending = 0;
                                        break;
                                    default:
                                        pending = 0;
                                        continue;
                                }
                                break;
                            }
                            choice = 75;
                            pending = 1;
                        }
                        break;
                    }
                    // Paths 2 and 41 make the same update, position + 1 and value - encoded - 3,
                    // written with different but equal bit identities.
                    stepLoop: while (true) {
                        if (stepPending != 0) {
                            stepPath = 2;
                            stepPending = 0;
                            continue;
                        }
                        stepSkip: {
                            switch (stepPath) {
                                case 2:
                                    {
                                        int negated = -encoded;
                                        // ((p | 1) << 1) - (p ^ 1) equals p + 1.
                                        position = ((position | 1) << 1) - (position ^ 1);
                                        // (value & negated) * 2 + (value ^ negated) equals value +
                                        // negated, so the next character is value - encoded - 3.
                                        // For value 98 and encoded 5 it becomes 90.
                                        value = ((value & negated) << 1) + (value ^ negated) - 3;
                                        int current = stateCounter;
                                        int sum = (current | 0x11) + (current & 0x11);
                                        stateIndex = sum % 128;
                                        // An odd sum, or an even one whose follow-up is even,
                                        // reaches the stateIndex update below. Only an odd
                                        // follow-up leaves stepLoop directly for the final store
                                        // at the end of decodeLoop.
                                        switch (sum % 2 != 0 ? 80 : 45) {
                                            case 45:
                                                {
                                                    int latest = stateIndex;
                                                    int next = ((latest & 0x5f) << 1) + (latest ^ 0x5f);
                                                    stateCounter = next % 128;
                                                    if (next % 2 == 0) {
                                                        break stepSkip;
                                                    }
                                                    break stepLoop;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 41:
                                    {
                                        // ((-encoded | value) << 1) - (value ^ -encoded) equals
                                        // value - encoded.
                                        int difference = ((-encoded | value) << 1) - (value ^ -encoded);
                                        position = ((position | 1) << 1) - (position ^ 1);
                                        // 0xfffffffd and ~2 are both -3, and (d | -3) + (d & -3)
                                        // equals d - 3. This gives the same result as path 2:
                                        // value 98 with encoded 5 again becomes 90.
                                        value = (difference | 0xfffffffd) + (difference & ~2);
                                        int current = stateIndex;
                                        int sum = ((current & 1) << 1) + (current ^ 1);
                                        stateCounter = sum % 128;
                                        if (sum % 2 != 0) {}
                                        break;
                                    }
                                default:
                                    stepPending = 1;
                                    continue;
                            }
                            int current = stateIndex;
                            int sum = ((current & 0x5f) << 1) + (current ^ 0x5f);
                            stateCounter = sum % 128;
                            if (sum % 2 != 0) {
                                break;
                            }
                        }
                        int current = stateIndex;
                        // Equals stateIndex + 0x6b. Even selects store path 8 through writeLoop,
                        // odd selects path 39 here. Both store value at index and advance by one,
                        // so the output is identical.
                        int sum = ((current | 0x6b) << 1) - (current ^ 0x6b);
                        stateCounter = sum % 128;
                        int storePath = 0;
                        int storePending;
                        if (sum % 2 == 0) {
                            storePath = 8;
                            storePending = 0;
                        } else {
                            storePending = 1;
                        }
                        while (true) {
                            if (storePending != 0) {
                                storePath = 39;
                                storePending = 0;
                                continue;
                            }
                            switch (storePath) {
                                case 8:
                                    // Re-enters writeLoop, whose first lines store value at the
                                    // current index and compute index + 1 before the length test.
                                    continue writeLoop;
                                case 39:
                                    {
                                        // Stores the character, then either decodes the next one
                                        // or, once index + 1 reaches length, leaves decodeLoop for
                                        // the return.
                                        int advanced = index + 1;
                                        decoded[index] = (byte) value;
                                        if (advanced != length) {
                                            index = advanced;
                                            continue decodeLoop;
                                        }
                                        break decodeLoop;
                                    }
                                default:
                                    storePending = 1;
                                    continue;
                            }
                        }
                    }
                    // Reached only when step path 2 leaves stepLoop directly. Both final paths
                    // store the character and advance the index, one inline and one through
                    // writeLoop.
                    int sum = stateCounter + 26 - 1;
                    stateIndex = sum % 128;
                    int finalPath = 0;
                    int finalPending;
                    if (sum % 2 != 0) {
                        finalPending = 0;
                    } else {
                        finalPath = 0;
                        finalPending = 1;
                    }
                    while (true) {
                        if (finalPending != 0) {
                            switch (finalPath) {
                                case 0:
                                    {
                                        // (index & 1) + (index | 1) equals index + 1.
                                        int advanced = (index & 1) + (index | 1);
                                        decoded[index] = (byte) value;
                                        if (advanced != length) {
                                            index = advanced;
                                            continue decodeLoop;
                                        }
                                        break decodeLoop;
                                    }
                                case 1:
                                    continue writeLoop;
                                default:
                                    finalPending = 0;
                                    continue;
                            }
                        }
                        finalPath = 1;
                        finalPending = 1;
                    }
                }
            }
            // new String(bytes, 0) uses its second argument as the high byte, so each char is the
            // byte's unsigned value; byte -30 becomes char 226. intern() returns the pooled
            // instance shared by equal strings.
            return new String(decoded, 0).intern();
        }
    }

    // Converts the web view's certificate to an X509Certificate; null if it holds no certificate bytes.
    private static X509Certificate getX509Certificate(SslCertificate cert) throws Throwable {
        // x509 stays null on every path except a successful parse. The method therefore returns
        // null when the bundle has no bytes, or when a reflective call or the cast throws a
        // CertificateException.
        X509Certificate x509 = null;
        // Fixed at 1; it only serves as a case label value in two parity switches.
        int oddBranch = 1;
        // saveState copies the certificate into a Bundle, and the byte array stored under a
        // decoded key is what gets parsed below. A missing entry gives null and routes to the
        // default case.
        byte[] nativeSslBytes = SslCertificate.saveState(cert)
                .getByteArray(decryptString((byte) -encodedStrings[11], (byte) -encodedStrings[87], encodedStrings[23]));
        int branch;
        // branch 36 has no case of its own, so it reaches default. Traced through each parity,
        // default returns null.
        if (nativeSslBytes == null) {
            int sum = stateIndex + 73;
            stateCounter = sum % 128;
            if (sum % 2 != 0) {}
            branch = 36;
        } else {
            branch = 4;
        }
        switch (branch) {
            case 4:
                {
                    String argument;
                    CertificateException e;
                    try {
                        if (false) {
                            throw (CertificateException) null;
                        }
                        byte encodedLen = encodedStrings[23];
                        // (e ^ 0x13) | (e & 0x13) equals e | 0x13, so e = 4 yields keyOffset 23.
                        // The decoded text is the single String passed to the static method called
                        // next.
                        argument = decryptString(encodedLen, (byte) (encodedLen ^ 0x13 | encodedLen & 0x13), encodedStrings[12]);
                    } catch (CertificateException exception) {
                        e = exception;
                        // A CertificateException here leaves the switch with x509 still null, so
                        // the method returns null instead of throwing.
                        break;
                    }
                    // These counter writes have no effect on the certificate; both parities
                    // continue to the reflective call.
                    int sum = stateIndex + 63;
                    stateCounter = sum % 128;
                    if (sum % 2 != 0) {}
                    int mixed = stateCounter + 85;
                    stateIndex = mixed % 128;
                    if (mixed % 2 != 0) {
                        int inner = stateIndex + 61;
                        stateCounter = inner % 128;
                        if (inner % 2 != 0) {}
                    }
                    Object factory;
                    try {
                        Object[] arguments = {argument};
                        byte encodedLen = encodedStrings[12];
                        // Loads a class by a decoded name and invokes, with a null receiver, its
                        // decoded-name method that takes one String. The returned object becomes
                        // the receiver of the parse call below.
                        factory = Class.forName(decryptString(encodedLen, (byte) (encodedLen ^ 0x57 | encodedLen & 0x57), encodedStrings[6]))
                                .getMethod(decryptString((byte) (decodeKey & 0x5a), encodedStrings[12], (byte) -encodedStrings[87]), String.class)
                                .invoke(null, arguments);
                    } catch (Throwable thrown) {
                        // Method.invoke wraps failures of the target in InvocationTargetException,
                        // so its cause is rethrown. A CertificateException cause becomes a null
                        // result; any other cause leaves the method as a Throwable.
                        try {
                            throw thrown.getCause();
                        } catch (CertificateException cause) {
                            e = cause;
                            break;
                        }
                    }
                    ByteArrayInputStream stream;
                    try {
                        if (false) {
                            throw (CertificateException) null;
                        }
                        // Wraps the bundle bytes so the parse method can read them as an
                        // InputStream.
                        stream = new ByteArrayInputStream(nativeSslBytes);
                    } catch (CertificateException exception) {
                        e = exception;
                        break;
                    }
                    // The nested labels only steer counter updates; every exit from counterDone
                    // continues to the parse call.
                    int parity = stateCounter + 122 - 1;
                    stateIndex = parity % 128;
                    counterDone: {
                        counterSkip: {
                            switch (parity % 2 == 0 ? 0 : oddBranch) {
                                case 1:
                                    {
                                        int step = stateIndex + 121;
                                        stateCounter = step % 128;
                                        if (step % 2 != 0) {
                                            break;
                                        }
                                        break counterSkip;
                                    }
                                default:
                                    {
                                        int current = stateIndex;
                                        int step = ((current & 0x79) << 1) + (current ^ 0x79);
                                        stateCounter = step % 128;
                                        if (step % 2 == 0) {
                                            break counterSkip;
                                        }
                                        break;
                                    }
                            }
                            int current = stateCounter;
                            int step = ((current & 0x2b) << 1) + (current ^ 0x2b);
                            stateIndex = step % 128;
                            if (step % 2 == 0) {}
                            break counterDone;
                        }
                        int step = stateIndex + 82 - 1;
                        stateCounter = step % 128;
                        if (step % 2 != 0) {}
                    }
                    Object parsed;
                    try {
                        Object[] arguments = {stream};
                        byte encodedLen = encodedStrings[12];
                        // Uses the same decoded class as before and invokes, on the object from
                        // the first call, a decoded-name method taking an InputStream. Its result
                        // must be an X509Certificate, or the cast below throws a
                        // ClassCastException that is not caught here.
                        parsed = Class.forName(decryptString(encodedLen, (byte) (encodedLen ^ 0x57 | encodedLen & 0x57), encodedStrings[6]))
                                .getMethod(decryptString(encodedStrings[6], (byte) (decodeKey & 0x61), (byte) -encodedStrings[87]), InputStream.class)
                                .invoke(factory, arguments);
                    } catch (Throwable thrown) {
                        try {
                            throw thrown.getCause();
                        } catch (CertificateException cause) {
                            e = cause;
                            // Same handling as the first call: a CertificateException cause yields
                            // null, and other causes propagate.
                            break;
                        }
                    }
                    try {
                        if (false) {
                            throw (CertificateException) null;
                        }
                        x509 = (X509Certificate) parsed;
                    } catch (CertificateException exception) {
                        e = exception;
                        break;
                    }
                    // Both parity paths below only update the counters and break out of the
                    // switch, so the parsed certificate is returned.
                    int current = stateCounter;
                    int step = ((current | 0x67) << 1) - (current ^ 0x67);
                    stateIndex = step % 128;
                    if (step % 2 == 0) {}
                    int latest = stateCounter;
                    int again = ((latest & 0x2b) << 1) + (latest ^ 0x2b);
                    stateIndex = again % 128;
                    if (again % 2 == 0) {
                        int previous = stateIndex;
                        int last = ((previous | 0x5f) << 1) - (previous ^ 0x5f);
                        stateCounter = last % 128;
                        if (last % 2 != 0) {}
                        break;
                    }
                    int last = stateCounter + 113;
                    stateIndex = last % 128;
                    if (last % 2 == 0) {}
                    break;
                }
            // Handles the no-bytes case. On every parity path it either returns x509 while it is
            // still null or sets it to null, so the result is null.
            default:
                {
                    int sum = stateCounter + 17;
                    stateIndex = sum % 128;
                    int path;
                    if (sum % 2 == 0) {
                        int current = stateCounter;
                        int mixed = ((current & 0x33) << 1) + (current ^ 0x33);
                        stateIndex = mixed % 128;
                        switch (mixed % 2 != 0 ? 53 : 90) {
                            case 53:
                                path = 1;
                                break;
                            default:
                                path = 1;
                                break;
                        }
                    } else {
                        int mixed = stateCounter + 6 - 1;
                        stateIndex = mixed % 128;
                        switch (mixed % 2 != 0 ? 79 : 70) {
                            case 79:
                                path = 0;
                                break;
                            default:
                                path = 0;
                                break;
                        }
                    }
                    switch (path) {
                        case 0:
                            {
                                int current = stateCounter;
                                int mixed = ((current & 0x3f) << 1) + (current ^ 0x3f);
                                stateIndex = mixed % 128;
                                if (mixed % 2 == 0) {
                                    x509 = null;
                                    return x509;
                                }
                                break;
                            }
                        default:
                            {
                                int mixed = stateCounter + 49;
                                stateIndex = mixed % 128;
                                switch (mixed % 2 == 0 ? 0 : oddBranch) {
                                    case 1:
                                        break;
                                    default:
                                        return x509;
                                }
                                break;
                            }
                    }
                    x509 = null;
                    break;
                }
        }
        return x509;
    }

    /**
     * Shared by both public constructors. Each instance owns its listener list, which starts
     * empty.
     */
    private SimpleSSLPinningWebViewClient(PublicKeyTrustManager trustManager) {
        this.wrongCertificateListeners = new LinkedList();
        this.trustManager = trustManager;
    }

    /**
     * Creates a new web view client.
     *
     * @param encodedServerCertHashes the list of public key hashes of the server certificates, a list of strings
     */
    public SimpleSSLPinningWebViewClient(String[] encodedServerCertHashes) {
        // The strings go to PublicKeyTrustManager unchanged; how they are read is up to that
        // class.
        this(new PublicKeyTrustManager(encodedServerCertHashes));
    }

    /**
     * Creates a new web view client.
     *
     * @param encodedServerCertHashes the list of public key hashes of the server certificates.
     */
    public SimpleSSLPinningWebViewClient(int[] encodedServerCertHashes) {
        // Integer form of the pinned hashes, also handed unchanged to PublicKeyTrustManager.
        this(new PublicKeyTrustManager(encodedServerCertHashes));
    }

    /**
     * Appends the listener without checking for duplicates. It is called from onPageFinished after
     * a failed or impossible check, before the page is replaced.
     */
    public void addWrongCertificateListener(WrongSSLCertificateListener listener) {
        wrongCertificateListeners.add(listener);
    }

    /**
     * Runs the pin check only for URLs that start with a decoded prefix; any other URL just gets
     * the WebViewClient default. A pinned page with no readable certificate, or with a rejected
     * one, goes to the listeners and is then replaced; an accepted certificate leaves the page as
     * it is. Any exception, checked ones from reflection included, goes through rethrow unchanged,
     * so a throwing listener also stops the page replacement.
     */
    @Override
    public void onPageFinished(WebView webView, String string) {
        try {
            // selector 94 means no listener to call until the iterator reports one. loadFlag and
            // clearFlag only pick between two endings that each call destroyDrawingCache once.
            int selector = 94;
            int loadFlag = 1;
            int clearFlag = 0;
            // The superclass callback runs before the check, whatever its outcome.
            super.onPageFinished(webView, string);
            int matches;
            // A null URL makes startsWith throw NullPointerException, which reaches the caller
            // through rethrow. Both parity branches below set matches to 0.
            if (string.startsWith(decryptString(encodedStrings[23], (byte) -encodedStrings[27], encodedStrings[130]))) {
                matches = 1;
            } else {
                int sum = stateCounter + 105;
                stateIndex = sum % 128;
                switch (sum % 2 != 0 ? 1 : 0) {
                    case 1:
                        matches = 0;
                        break;
                    default:
                        matches = 0;
                        break;
                }
            }
            // matches 0 skips the whole check. break check is the exit taken after an accepted
            // certificate or once the page has been replaced.
            check: switch (matches) {
                case 0:
                    break;
                default:
                    {
                        // Null here means the bundle held no certificate bytes or parsing threw a
                        // CertificateException; both count as a wrong certificate.
                        X509Certificate certificate = getX509Certificate(webView.getCertificate());
                        int missing;
                        if (certificate != null) {
                            int sum = stateCounter + 28 - 1;
                            stateIndex = sum % 128;
                            if (sum % 2 == 0) {}
                            missing = 0;
                        } else {
                            int sum = stateCounter + 100 - 1;
                            stateIndex = sum % 128;
                            switch (sum % 2 != 0 ? 53 : 56) {
                                case 53:
                                    missing = 1;
                                    break;
                                default:
                                    missing = 1;
                                    break;
                            }
                        }
                        // missing 1 skips the trust check and goes straight to the listeners.
                        switch (missing) {
                            case 1:
                                break;
                            default:
                                {
                                    int current = stateIndex;
                                    int mixed = ((current & 0x13) << 1) + (current ^ 0x13);
                                    stateCounter = mixed % 128;
                                    int path;
                                    // Both parity outcomes select a path, 79 or 94, that runs the
                                    // same trust check.
                                    if (mixed % 2 != 0) {
                                        int latest = stateCounter;
                                        int step = ((latest | 0x3f) << 1) - (latest ^ 0x3f);
                                        stateIndex = step % 128;
                                        switch (step % 2 != 0 ? 0 : 1) {
                                            case 0:
                                                path = 94;
                                                break;
                                            default:
                                                path = 94;
                                                break;
                                        }
                                    } else {
                                        int step = stateCounter + 121;
                                        stateIndex = step % 128;
                                        if (step % 2 == 0) {}
                                        path = 79;
                                    }
                                    CertificateException e;
                                    switch (path) {
                                        case 79:
                                            try {
                                                PublicKeyTrustManager manager = trustManager;
                                                // Builds a one-element array whose component class
                                                // is loaded by a decoded name. The cast needs that
                                                // class to be X509Certificate or a subtype, and the
                                                // store needs certificate to be an instance of it;
                                                // otherwise ClassCastException or
                                                // ArrayStoreException escapes through rethrow.
                                                X509Certificate[] certificates = (X509Certificate[]) Array.newInstance(Class.forName(decryptString(encodedStrings[33],
                                                        (byte) 120, encodedStrings[6])), 1);
                                                certificates[0] = certificate;
                                                // The second argument is null. A normal return means
                                                // the key matched and leaves the check with the page
                                                // kept; a CertificateException falls through to the
                                                // listeners.
                                                manager.checkServerTrusted(certificates, null);
                                                break check;
                                            } catch (CertificateException exception) {
                                                e = exception;
                                                break;
                                            }
                                        default:
                                            // Same array construction and trust check as path 79.
                                            try {
                                                PublicKeyTrustManager manager = trustManager;
                                                X509Certificate[] certificates = (X509Certificate[]) Array.newInstance(Class.forName(decryptString(encodedStrings[33],
                                                        (byte) 120, encodedStrings[6])), 1);
                                                certificates[0] = certificate;
                                                manager.checkServerTrusted(certificates, null);
                                                break check;
                                            } catch (CertificateException exception) {
                                                e = exception;
                                                break;
                                            }
                                    }
                                    break;
                                }
                        }
                        // The certificate is missing or doesn't match: notify the listeners.
                        Iterator iterator = wrongCertificateListeners.iterator();
                        // Picks loopPath 55 or 64. Each of them calls hasNext before the first
                        // listener, so an empty list notifies nobody and goes straight to
                        // replacing the page.
                        int current = stateCounter;
                        int mixed = ((current | 0x51) << 1) - (current ^ 0x51);
                        stateIndex = mixed % 128;
                        int loopPath;
                        pathChosen: {
                            switch (mixed % 2 != 0 ? 0 : 1) {
                                case 0:
                                    {
                                        int latest = stateCounter;
                                        int step = (latest | 0x5b) + (latest & 0x5b);
                                        stateIndex = step % 128;
                                        if (step % 2 == 0) {
                                            loopPath = 64;
                                            break pathChosen;
                                        }
                                        break;
                                    }
                                default:
                                    {
                                        int latest = stateCounter;
                                        int step = ((latest | 0x5b) << 1) - (latest ^ 0x5b);
                                        stateIndex = step % 128;
                                        if (step % 2 != 0) {
                                            break;
                                        }
                                        loopPath = 64;
                                        break pathChosen;
                                    }
                            }
                            int step = stateCounter + 36 - 1;
                            stateIndex = step % 128;
                            switch (step % 2 != 0 ? 98 : 35) {
                                case 98:
                                    loopPath = 55;
                                    break;
                                default:
                                    loopPath = 55;
                                    break;
                            }
                        }
                        // Leaving this block skips the notification loop, which happens only when
                        // the iterator has no element.
                        notified: {
                            switch (loopPath) {
                                case 55:
                                    {
                                        int hasMore;
                                        if (iterator.hasNext()) {
                                            int latest = stateCounter;
                                            int step = ((latest & 0x6d) << 1) + (latest ^ 0x6d);
                                            stateIndex = step % 128;
                                            if (step % 2 == 0) {}
                                            hasMore = 78;
                                        } else {
                                            int latest = stateIndex;
                                            int step = (latest | 0x5f) + (latest & 0x5f);
                                            stateCounter = step % 128;
                                            if (step % 2 != 0) {}
                                            hasMore = 66;
                                        }
                                        switch (hasMore) {
                                            case 66:
                                                break notified;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    // selector still holds its initial 94 here, so it becomes 92,
                                    // and the loop runs, only when a listener exists.
                                    if (iterator.hasNext()) {
                                        selector = 92;
                                    }
                                    switch (selector) {
                                        case 94:
                                            break notified;
                                        default:
                                            break;
                                    }
                                    break;
                            }
                            // Calls each listener once, in list order. After every call all parity
                            // paths test hasNext, and hasMore 66 ends the loop once the list is
                            // used up.
                            while (true) {
                                ((WrongSSLCertificateListener) iterator.next()).onWrongCertificate();
                                int step = stateCounter + 117;
                                stateIndex = step % 128;
                                int hasMore;
                                decided: {
                                    exhausted: {
                                        remaining: {
                                            if (step % 2 == 0) {
                                                int latest = stateIndex;
                                                int next = (latest | 9) + (latest & 9);
                                                stateCounter = next % 128;
                                                if (next % 2 != 0) {}
                                            } else {
                                                int latest = stateIndex;
                                                int next = ((latest | 0x2d) << 1) - (latest ^ 0x2d);
                                                stateCounter = next % 128;
                                                switch (next % 2 == 0 ? 69 : 82) {
                                                    case 69:
                                                        break;
                                                    default:
                                                        if (!iterator.hasNext()) {
                                                            break exhausted;
                                                        }
                                                        break remaining;
                                                }
                                            }
                                            if (!iterator.hasNext()) {
                                                break exhausted;
                                            }
                                        }
                                        int latest = stateCounter;
                                        int next = ((latest & 0x6d) << 1) + (latest ^ 0x6d);
                                        stateIndex = next % 128;
                                        if (next % 2 == 0) {}
                                        hasMore = 78;
                                        break decided;
                                    }
                                    int latest = stateIndex;
                                    int next = (latest | 0x5f) + (latest & 0x5f);
                                    stateCounter = next % 128;
                                    if (next % 2 != 0) {}
                                    hasMore = 66;
                                }
                                switch (hasMore) {
                                    case 66:
                                        break;
                                    default:
                                        continue;
                                }
                                break;
                            }
                        }
                        int apiPath;
                        // Chooses how to replace the page by API level: below 18 the view is
                        // cleared with clearView, and from 18 on a decoded URL is loaded into it.
                        if (Build.VERSION.SDK_INT < 18) {
                            int step = stateIndex + 101;
                            stateCounter = step % 128;
                            if (step % 2 != 0) {}
                            apiPath = 85;
                        } else {
                            int latest = stateIndex;
                            int step = (latest | 0x1f) + (latest & 0x1f);
                            stateCounter = step % 128;
                            switch (step % 2 == 0 ? 1 : 0) {
                                case 1:
                                    apiPath = 28;
                                    break;
                                default:
                                    apiPath = 28;
                                    break;
                            }
                        }
                        switch (apiPath) {
                            case 28:
                                {
                                    // Both decryptString arguments are derived from decodeKey, and
                                    // the third comes from a table entry that selector only
                                    // carries here.
                                    byte encodedLen = (byte) (decodeKey & 0x5a);
                                    byte keyOffset = (byte) (decodeKey >>> 2);
                                    selector = encodedStrings[112];
                                    webView.loadUrl(decryptString(encodedLen, keyOffset, (short) selector));
                                    int latest = stateCounter;
                                    int step = ((latest | 0x21) << 1) - (latest ^ 0x21);
                                    stateIndex = step % 128;
                                    // Either value of loadFlag ends in exactly one
                                    // destroyDrawingCache call, made either inline or at the
                                    // common call after the switch.
                                    if (step % 2 == 0) {
                                        loadFlag = 0;
                                    }
                                    switch (loadFlag) {
                                        case 1:
                                            break;
                                        default:
                                            webView.destroyDrawingCache();
                                            break check;
                                    }
                                    break;
                                }
                            default:
                                {
                                    // Runs only below API level 18, in place of loading a
                                    // replacement URL.
                                    webView.clearView();
                                    int latest = stateCounter;
                                    // The parity tests from here on only choose clearPath 28 or
                                    // 68. Each leads to a single destroyDrawingCache call before
                                    // leaving the check.
                                    selector = latest ^ 0x73;
                                    int step = ((latest & 0x73) << 1) + selector;
                                    stateIndex = step % 128;
                                    if (step % 2 == 0) {
                                        clearFlag = 1;
                                    }
                                    int clearPath;
                                    pathSet: {
                                        pathSkip: {
                                            switch (clearFlag) {
                                                case 0:
                                                    {
                                                        int next = stateCounter + 122 - 1;
                                                        stateIndex = next % 128;
                                                        if (next % 2 == 0) {
                                                            break;
                                                        }
                                                        break pathSkip;
                                                    }
                                                default:
                                                    {
                                                        int previous = stateCounter;
                                                        clearFlag = (previous | 0x79) << 1;
                                                        int next = clearFlag - (previous ^ 0x79);
                                                        stateIndex = next % 128;
                                                        if (next % 2 != 0) {
                                                            break pathSkip;
                                                        }
                                                        break;
                                                    }
                                            }
                                            int previous = stateIndex;
                                            int next = (previous | 0x71) + (previous & 0x71);
                                            stateCounter = next % 128;
                                            switch (next % 2 == 0 ? 31 : 74) {
                                                case 31:
                                                    clearPath = 68;
                                                    break;
                                                default:
                                                    clearPath = 68;
                                                    break;
                                            }
                                            break pathSet;
                                        }
                                        int previous = stateCounter;
                                        clearFlag = previous & 9;
                                        int next = (previous | 9) + clearFlag;
                                        stateIndex = next % 128;
                                        switch (next % 2 != 0 ? 82 : 60) {
                                            case 82:
                                                clearPath = 28;
                                                break;
                                            default:
                                                clearPath = 28;
                                                break;
                                        }
                                    }
                                    switch (clearPath) {
                                        case 28:
                                            break;
                                        default:
                                            webView.destroyDrawingCache();
                                            break check;
                                    }
                                    break;
                                }
                        }
                        // Common tail for the paths that did not already call destroyDrawingCache,
                        // so each page replacement calls it exactly once.
                        webView.destroyDrawingCache();
                        break;
                    }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally. The throw in front of it only satisfies the
            // compiler's flow check in this void method.
            throw rethrow(thrown);
        }
    }

    public void removeWrongCertificateListener(WrongSSLCertificateListener listener) {
        // Removes the first equal entry only, so a listener added twice stays registered once;
        // removing an absent listener changes nothing. It must not be called from inside
        // onWrongCertificate while notification is running.
        wrongCertificateListeners.remove(listener);
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables leave
        // onPageFinished without a throws clause. The unchecked cast is erased, so the original
        // object is thrown as it is and never wrapped.
        throw (T) thrown;
    }

}
