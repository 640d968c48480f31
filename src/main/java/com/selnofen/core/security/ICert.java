package com.selnofen.core.security;

/**
 * A trust store for pinned TLS connections.
 */
public interface ICert {

    /**
     * @return The BKS trust store, Base64 encoded.
     */
    String getCert();

    /**
     * @return The trust store's password.
     */
    char[] getKeyStore();
}
