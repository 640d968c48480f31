package com.jalvetro.dexguard.runtime.net;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose certificate chain starts with a certificate whose public key is pinned.
 * A pin is the SHA-256 digest of the certificate's encoded public key (its DER
 * SubjectPublicKeyInfo, {@code getPublicKey().getEncoded()}):
 * <ul>
 * <li>from {@code String[]}: each string is one digest in Base64;</li>
 * <li>from {@code int[]}: the digests one after another, each as 8 big-endian ints.</li>
 * </ul>
 */
public class PublicKeyTrustManager implements X509TrustManager {

    private final List<byte[]> pins = new ArrayList<byte[]>();

    public PublicKeyTrustManager(String[] encodedServerCertHashes) {
        for (String hash : encodedServerCertHashes) {
            pins.add(Base64.decode(hash, Base64.DEFAULT));
        }
    }

    public PublicKeyTrustManager(int[] encodedServerCertHashes) {
        ByteBuffer bytes = ByteBuffer.allocate(encodedServerCertHashes.length * 4);
        bytes.asIntBuffer().put(encodedServerCertHashes);
        for (int i = 0; i + 32 <= bytes.capacity(); i += 32) {
            pins.add(Arrays.copyOfRange(bytes.array(), i, i + 32));
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0 || chain[0] == null) {
            throw new CertificateException("No server certificate");
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        for (byte[] pin : pins) {
            if (MessageDigest.isEqual(pin, digest)) {
                return;
            }
        }
        throw new CertificateException("Server public key is not pinned");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
