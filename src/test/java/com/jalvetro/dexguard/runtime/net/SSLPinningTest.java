/*
 * Robolectric tests of certificate pinning. SimpleSSLPinningWebViewClient is checked from a
 * WebView whose served certificate the test chooses. PublicKeyTrustManager is checked with the
 * same pin given as ints. The ServedWebView shadow reads a static field on every getCertificate
 * call, so each test sets that field before the client's onPageFinished runs. A key that matches
 * leaves the listeners silent and the URL unchanged; a key that doesn't reaches the listeners and
 * makes the client load something else.
 */
package com.jalvetro.dexguard.runtime.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSLPinningTest.ServedWebView.class)
public class SSLPinningTest {

    /** Two self-signed certificates; the first one's key is pinned. */
    private static final String PINNED_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBiTCCAS+gAwIBAgIUUnSqTYaYSU3wUGYKRBpQY9vFzs4wCgYIKoZIzj0EAwIw\n" +
            "GTEXMBUGA1UEAwwOcGlubmVkLmV4YW1wbGUwIBcNMjYxMjE5MDIwNzMzWhgPMjEy\n" +
            "NjExMjUwMjA3MzNaMBkxFzAVBgNVBAMMDnBpbm5lZC5leGFtcGxlMFkwEwYHKoZI\n" +
            "zj0CAQYIKoZIzj0DAQcDQgAEr8Kf/WN6x56WWo21xyvXChUQNBjjaiba4yTFnE/6\n" +
            "6ec8VKyDHcB65+VbQz3X89CM5nZL61MhB8/GaMHwcQ7JDaNTMFEwHQYDVR0OBBYE\n" +
            "FGlrYb/B7fWiY+J9DSHXcWrs6aOmMB8GA1UdIwQYMBaAFGlrYb/B7fWiY+J9DSHX\n" +
            "cWrs6aOmMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgM1QbHb40\n" +
            "D9qHChmSxWvGzKmfAhqiwZ5+BnulXsXLZ/kCIQDxh2UAdggXH3LVVqGRlxEkwky9\n" +
            "arLb7fNBmWtOGE4sIQ==\n" +
            "-----END CERTIFICATE-----\n" +
            "";
    private static final String OTHER_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBhzCCAS2gAwIBAgIUQXBWo65b6gPMR6ckh55DlxqkmZwwCgYIKoZIzj0EAwIw\n" +
            "GDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTAgFw0yNjEyMTkwMjA3MzNaGA8yMTI2\n" +
            "MTEyNTAyMDczM1owGDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTBZMBMGByqGSM49\n" +
            "AgEGCCqGSM49AwEHA0IABGRAB0NnRtG7FYTOM+7bKcBU0ZkBMjjO0jWE3rWTBMGb\n" +
            "IhoF8mXXbA2rC75A0lVtOcdrvBbbk2FrDaeK0Ef26BujUzBRMB0GA1UdDgQWBBRE\n" +
            "HMP9tD7zP8AL7CmCjxGB8df0ezAfBgNVHSMEGDAWgBREHMP9tD7zP8AL7CmCjxGB\n" +
            "8df0ezAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIBbWFhJ7x7QL\n" +
            "Anw/liUlA5uh01TMKXpLjaztR1Ht5Y0wAiEAkeuaJspcfJHjaypHp+je5pk5R4PY\n" +
            "rJtvO84wJNrA3iY=\n" +
            "-----END CERTIFICATE-----\n" +
            "";
    /** SHA-256 of PINNED_PEM's public key, Base64. */
    private static final String PIN = "hPgB+EP0qSg/+33POL1cJBZtH3HZ8eaidYpgDkN1FHA=";

    /** A WebView whose page was served with the certificate that the test sets. */
    @Implements(WebView.class)
    public static class ServedWebView extends ShadowWebView {
        /**
         * Static, so every WebView under this shadow shares it and it outlives a single test. It
         * must be set before the client asks the page for its certificate.
         */
        static X509Certificate served;

        @Implementation
        protected SslCertificate getCertificate() {
            // Wraps the chosen certificate in the SslCertificate type that WebView.getCertificate
            // returns, so the client sees it as the page's certificate.
            return new SslCertificate(served);
        }
    }

    /**
     * Parses one PEM block with the JDK's X.509 factory. PEM text is ASCII, so US-ASCII bytes
     * carry it unchanged.
     */
    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void onlyAPinnedKeyKeepsThePage() throws Exception {
        // A one-element array, because the anonymous listener can't assign a captured local but
        // can change an array slot.
        final int[] heard = new int[1];
        SimpleSSLPinningWebViewClient client = new SimpleSSLPinningWebViewClient(new String[]{PIN});
        // Two listeners are added, so the later count of 2 shows that one mismatch reached both.
        for (int i = 0; i < 2; i++) {
            client.addWrongCertificateListener(new WrongSSLCertificateListener() {
                @Override
                public void onWrongCertificate() {
                    heard[0]++;
                }
            });
        }
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        web.setWebViewClient(client);
        // Loading a URL gives the shadow a last-loaded URL, which later tells whether the client
        // navigated away.
        web.loadUrl("https://pinned.example/");

        ServedWebView.served = certificate(PINNED_PEM);
        // With the pinned certificate served, no listener may fire and the URL must stay as
        // loaded.
        client.onPageFinished(web, "https://pinned.example/");
        assertEquals(0, heard[0]);
        assertEquals("https://pinned.example/", shadowOf(web).getLastLoadedUrl());

        // The other certificate's key isn't pinned, so the same call must fire both listeners and
        // change the URL. assertNotEquals checks only that the URL changed, not what replaced it.
        ServedWebView.served = certificate(OTHER_PEM);
        client.onPageFinished(web, "https://pinned.example/");
        assertEquals(2, heard[0]);
        assertNotEquals("https://pinned.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pinsGivenAsIntsMatchTheSameKey() throws Exception {
        // The Base64 pin decodes to the 32 bytes of a SHA-256 hash. ByteBuffer reads them
        // big-endian as 8 ints, the form this constructor takes.
        IntBuffer ints = ByteBuffer.wrap(Base64.getDecoder().decode(PIN)).asIntBuffer();
        int[] pin = new int[ints.remaining()];
        ints.get(pin);
        PublicKeyTrustManager manager = new PublicKeyTrustManager(pin);
        manager.checkServerTrusted(new X509Certificate[]{certificate(PINNED_PEM)}, null);
        // A chain holding only the unpinned certificate, and an empty chain, must each throw
        // CertificateException; reaching fail means the manager trusted one of them.
        for (X509Certificate[] chain : new X509Certificate[][]{{certificate(OTHER_PEM)}, {}}) {
            try {
                manager.checkServerTrusted(chain, null);
                fail("trusted an unpinned chain");
            } catch (CertificateException expected) {
            }
        }
    }
}
