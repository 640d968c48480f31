package com.jalvetro.dexguard.runtime.net;

/**
 * Hears that a page was served with a certificate whose public key is not pinned.
 */
public interface WrongSSLCertificateListener {

    void onWrongCertificate();
}
