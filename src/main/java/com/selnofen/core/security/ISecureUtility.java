package com.selnofen.core.security;

import com.selnofen.core.Exceptions.SecureUtilityException;

/**
 * Symmetric encryption of strings and bytes with one key.
 */
public interface ISecureUtility {

    String encrypt(String stringToEncrypt) throws SecureUtilityException;

    String decrypt(String stringToDecrypt) throws SecureUtilityException;

    byte[] encrypt(byte[] bytesToEncrypt) throws SecureUtilityException;

    byte[] decrypt(byte[] bytesToDecrypt) throws SecureUtilityException;
}
