/*
 * Encrypts and decrypts bytes and strings with a symmetric cipher whose key and IV are fixed when
 * the object is built, and builds an SSL socket factory from a Base64-encoded keystore. Class,
 * method, algorithm and charset names are rebuilt at run time by decode from a static byte table,
 * and many library calls go through invoke, which finds methods by reflection. The constructor
 * derives the key from the secret through a message digest and builds the IV from table bytes.
 * encrypt and decrypt then create a new cipher for each call and pass it to runCipher. Checked
 * failures are wrapped in SecureUtilityException, and all failures are rethrown unchecked through
 * sneakyThrow.
 */
package com.selnofen.core.security;

import android.util.Base64;

import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Holds only the final key and IV. Each encrypt or decrypt call creates its own Cipher, so no
 * cipher state carries over between calls.
 */
public class SecureUtility implements ISecureUtility {

    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    static {
        // Fills table and keySeed before any decode call. The field declarations further down have
        // no initializers, so they leave these values in place; adding initializers there would
        // reset the values after this block runs.
        initTable();
        new Logger();
    }

    public SecureUtility(final String secretKey) throws SecureUtilityException, NullPointerException {
        try {
            try {
                Object[] cipherArgs = new Object[1];
                // getSecretKey and both byte[] overloads use the same decode arguments, so the
                // Cipher lookup and the key algorithm share one name.
                cipherArgs[0] = decode(163, table[334], (byte) (table[106] - 1));
                // This is a static lookup: invoke with a null target and one String argument
                // returns the Cipher. The instance is used here only to size the IV.
                Cipher cipher = (Cipher) invoke(decode((short) -table[302], table[24], table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, cipherArgs);
                this.ivSpec = getIv(cipher);
                this.keySpec = getSecretKey(secretKey);

            } catch (GeneralSecurityException e) {
                throw new SecureUtilityException(e);
            } catch (UnsupportedEncodingException e) {
                throw new SecureUtilityException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected IvParameterSpec getIv(Cipher cipher) {
        try {
            byte[] iv = new byte[cipher.getBlockSize()];
            // Copies the first getBlockSize() bytes of a decoded string's default-charset
            // encoding. That string must be at least one block long, or arraycopy throws
            // IndexOutOfBoundsException. The decoder offset keySeed & 0x3c is 241 & 60 = 48.
            System.arraycopy(decode((short) (keySeed & 0x3c), table[139], table[35]).getBytes(),
                    0, iv, 0, cipher.getBlockSize());
            try {
                // Builds the IvParameterSpec by reflection through its byte[] constructor. The
                // Object[] holds iv as the single constructor argument.
                return (IvParameterSpec) Class.forName(decode(106, (byte) -table[40], table[52]))
                        .getDeclaredConstructor(byte[].class).newInstance(new Object[]{iv});
            } catch (Throwable e) {
                // Reflection wraps constructor exceptions, so their cause is rethrown. A throwable
                // with no cause makes this line throw a NullPointerException instead.
                throw e.getCause();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected SecretKeySpec getSecretKey(final String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The algorithm name uses the same decode arguments as the constructor's Cipher lookup, so
        // the key and the cipher name agree.
        return new SecretKeySpec(createKeyBytes(secretKey),
                decode(163, table[334], (byte) (table[106] - 1)));
    }

    protected byte[] createKeyBytes(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            Object[] digestArgs = new Object[1];
            // digestArgs holds the digest algorithm name for the static lookup below.
            digestArgs[0] = decode(333, table[35], (byte) -table[41]);
            MessageDigest keyDigest = (MessageDigest) invoke(decode((short) table[6], (byte) (table[6] + 2), table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, digestArgs);
            // Reset clears any earlier input, so only keyBytes are hashed.
            keyDigest.reset();
            // Uses the same charset name as encrypt(String) and decrypt(String). A null key throws
            // NullPointerException here, and sneakyThrow passes it on.
            byte[] keyBytes = key.getBytes(decode(217, table[22], table[174]));
            // The byte[] returned by a method on keyDigest that takes one byte[] becomes the raw
            // key material given to SecretKeySpec.
            return (byte[]) invoke(decode((short) table[6], (byte) (table[6] + 2), table[52]), decode(138, table[33], table[97]), new Class[]{byte[].class}, keyDigest, new Object[]{keyBytes});
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String encrypt(String stringToEncrypt) throws SecureUtilityException {
        // The empty array only holds a place: the assignment below either replaces it or throws.
        byte[] results = new byte[0];
        try {
            // Text is encoded with the shared charset name so that decrypt(String) can rebuild it
            // exactly.
            results = encrypt(stringToEncrypt.getBytes(decode(217, table[22], table[174])));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }

        // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
        String encoded = Base64.encodeToString(results, 2);
        decode(304, (byte) -table[231], table[26]);
        return encoded;
    }

    @Override
    public String decrypt(String stringToDecrypt) throws SecureUtilityException, NullPointerException {
        // Decoding runs before the try block, so malformed or null input escapes as its own
        // exception, not as SecureUtilityException. Flag 2 matches the NO_WRAP that
        // encrypt(String) uses.
        byte[] bytesToDecrypt = Base64.decode(stringToDecrypt, 2);
        try {
            // Turns the bytes back into text with the same charset name used when encrypting.
            return new String(decrypt(bytesToDecrypt), decode(217, table[22], table[174]));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        } catch (NullPointerException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] bytesToEncrypt) throws SecureUtilityException {
        try {
            try {
                Object[] cipherArgs = new Object[1];
                cipherArgs[0] = decode(163, table[334], (byte) (table[106] - 1));
                // A new Cipher is looked up for each call, in the same way as in the constructor,
                // so calls never share cipher state.
                Cipher encryptCipher = (Cipher) invoke(decode((short) -table[302], table[24], table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, cipherArgs);
                // Mode 1 is Cipher.ENCRYPT_MODE. The key and IV are the ones fixed in the
                // constructor.
                encryptCipher.init(1, this.keySpec, this.ivSpec);
                return runCipher(encryptCipher, bytesToEncrypt);
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e) {
                throw new SecureUtilityException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new SecureUtilityException(e);
            } catch (InvalidKeyException e) {
                throw new SecureUtilityException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] bytesToDecrypt) throws SecureUtilityException {
        try {
            try {
                Object[] cipherArgs = new Object[1];
                cipherArgs[0] = decode(163, table[334], (byte) (table[106] - 1));
                Cipher decryptCipher = (Cipher) invoke(decode((short) -table[302], table[24], table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, cipherArgs);
                // Mode 2 is Cipher.DECRYPT_MODE, with the same key and IV that encryption used,
                // which decryption needs in order to reverse it.
                decryptCipher.init(2, this.keySpec, this.ivSpec);
                return runCipher(decryptCipher, bytesToDecrypt);
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e) {
                throw new SecureUtilityException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new SecureUtilityException(e);
            } catch (InvalidKeyException e) {
                throw new SecureUtilityException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static byte[] runCipher(Cipher cipher, byte[] bytes) throws SecureUtilityException {
        try {
            try {
                // Runs the cipher over all of bytes in one reflective call that takes a single
                // byte[], and returns the output array.
                return (byte[]) invoke(decode((short) -table[302], table[24], table[52]), decode(100, table[35], table[97]), new Class[]{byte[].class}, cipher, new Object[]{bytes});
            } catch (Exception e) {
                if (bytes != null) {
                    short seed = (short) (keySeed - 3);
                    decode(seed, (byte) (seed & 0x150), table[69]);
                }
                throw new SecureUtilityException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static SSLSocketFactory sslSocketFactory(String keystorePassword, char[] password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {
        try {
            KeyStore keyStore = KeyStore.getInstance(decode(221, table[52], table[208]));
            // keystorePassword is read as Base64 text with flag 0, Base64.DEFAULT, and the decoded
            // bytes are the keystore itself. password unlocks the keystore.
            byte[] keystoreBytes = Base64.decode(keystorePassword, 0);
            InputStream keyStoreStream = new ByteArrayInputStream(keystoreBytes);
            try {
                keyStore.load(keyStoreStream, password);
            } finally {
                keyStoreStream.close();
            }
            // A static no-argument method on the factory class gives a value that the next call
            // takes as its single String argument.
            Object keyManagerFactory = invoke(decode(185, (byte) -table[40], table[52]), decode(143, table[24], table[33]), new Class[0], null, new Object[0]);
            Object[] factoryArgs = new Object[1];
            factoryArgs[0] = keyManagerFactory;
            // All four factory calls use the same decoded class name. This one is the static
            // lookup that takes a String and returns the factory instance.
            Object trustManagerFactory = invoke(decode(185, (byte) -table[40], table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, factoryArgs);
            Object[] initArgs = new Object[1];
            initArgs[0] = keyStore;
            // The KeyStore-typed call loads the factory from keyStore before its managers are
            // requested below.
            invoke(decode(185, (byte) -table[40], table[52]), decode(182, table[14], table[14]), new Class[]{KeyStore.class}, trustManagerFactory, initArgs);
            // The protocol name is decoded with the offset keySeed & 0x3af, which is 241 & 943 =
            // 161.
            Object sslContext = invoke(decode((short) table[217], table[174], table[52]), decode(339, table[15], table[33]), new Class[]{String.class}, null, new Object[]{decode((short) (keySeed & 0x3af), table[52], table[6])});
            // Only index 1 is filled, with the managers from the factory. Indexes 0 and 2 stay
            // null for the KeyManager[] and SecureRandom parameters.
            Object[] contextArgs = new Object[3];
            contextArgs[1] = invoke(decode(185, (byte) -table[40], table[52]), decode(349, table[62], table[33]), new Class[0], trustManagerFactory, new Object[0]);
            // This three-parameter call uses the same decoded method name as the factory's
            // KeyStore call, and it runs before the socket factory is requested.
            invoke(decode((short) table[217], table[174], table[52]), decode(182, table[14], table[14]), new Class[]{KeyManager[].class, TrustManager[].class, SecureRandom.class}, sslContext, contextArgs);
            // The last no-argument call on the context returns the SSLSocketFactory.
            return (SSLSocketFactory) invoke(decode((short) table[217], table[174], table[52]), decode(223, table[62], table[33]), new Class[0], sslContext, new Object[0]);
        } catch (Throwable e) {
            // Any failure, checked or not, leaves unwrapped through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Looks up a method by class and method name and calls it; any failure is rethrown as its cause.
    private static Object invoke(String className, String methodName, Class<?>[] parameterTypes, Object target, Object[] args) throws Throwable {
        try {
            // getMethod finds only public methods, including inherited ones. A null target calls a
            // static method.
            return Class.forName(className).getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (Throwable e) {
            // This unwraps InvocationTargetException, so callers see the called method's own
            // exception. A lookup failure with no cause is thrown as a NullPointerException.
            throw e.getCause();
        }
    }

    // Rebuilds a string from the table: each byte is the previous one minus the next table entry plus 1.
    private static String decode(int offset, byte lengthBase, short start) {
        // lengthBase + 3 sets the output size, so a lengthBase of 5 gives 8 bytes. A lengthBase of
        // −3 or less makes the size zero or negative, and the method fails.
        int length = lengthBase + 3;
        byte[] source = table;
        // index is advanced before each read, so a string of length n reads table entries offset +
        // 5 through offset + n + 3.
        int index = offset + 4;
        byte[] result = new byte[length];
        int last = length - 1;
        int value = 106 - start;
        int count = 0;
        while (true) {
            result[count] = (byte) value;
            index++;
            if (count == last) {
                // Interning makes repeated decodes with the same arguments return one shared
                // String instance.
                return new String(result, 0).intern();
            }
            value = value - source[index] + 1;
            count++;
        }
    }

    private static void initTable() {
        table = new byte[]{(byte) 62, (byte) -85, (byte) -39, (byte) -113, (byte) 10, (byte) -20, (byte) 22, (byte) -22, (byte) 75, (byte) -63, (byte) 10, (byte) -14, (byte) 71, (byte) -68, (byte) 1, (byte) 8, (byte) 63, (byte) -36, (byte) 1, (byte) 8, (byte) 10, (byte) -43, (byte) 2,
                (byte) -5, (byte) 16, (byte) -18, (byte) 5, (byte) 10, (byte) -20, (byte) 22, (byte) 52, (byte) -68, (byte) 15, (byte) 3, (byte) -17, (byte) 4, (byte) 10, (byte) -10, (byte) -4, (byte) 76, (byte) -30, (byte) -23, (byte) -13, (byte) 1, (byte) 19, (byte) -5, (byte) 3, (byte) 34,
                (byte) -36, (byte) 3, (byte) 3, (byte) -13, (byte) 0, (byte) -5, (byte) 9, (byte) -14, (byte) 3, (byte) 2, (byte) 16, (byte) -11, (byte) -12, (byte) 5, (byte) 13, (byte) 2, (byte) 4, (byte) -14, (byte) 18, (byte) -14, (byte) 8, (byte) 7, (byte) -3, (byte) 7, (byte) -14, (byte) 19, (byte) -13,
                (byte) 10, (byte) -12, (byte) 12, (byte) 8, (byte) -19, (byte) 16, (byte) -2, (byte) 2, (byte) 8, (byte) -2, (byte) -14, (byte) 14, (byte) 10, (byte) -20, (byte) 22, (byte) -22, (byte) 75, (byte) -52, (byte) -14, (byte) -6, (byte) 10, (byte) -3, (byte) 6, (byte) 66, (byte) -20,
                (byte) -37, (byte) -6, (byte) 9, (byte) 4, (byte) -12, (byte) -10, (byte) 42, (byte) -34, (byte) -4, (byte) 14, (byte) -10, (byte) 10, (byte) -20, (byte) 22, (byte) -22, (byte) 75, (byte) -52, (byte) -14, (byte) -6, (byte) 10, (byte) -3, (byte) 6, (byte) 66, (byte) -68,
                (byte) 4, (byte) 12, (byte) 3, (byte) 54, (byte) -26, (byte) -44, (byte) 39, (byte) -16, (byte) -16, (byte) 18, (byte) -11, (byte) 9, (byte) -14, (byte) 16, (byte) -12, (byte) 32, (byte) -28, (byte) 12, (byte) 3, (byte) -4, (byte) 3, (byte) 3, (byte) -13, (byte) 0, (byte) 3,
                (byte) -14, (byte) 49, (byte) -32, (byte) 0, (byte) 6, (byte) -19, (byte) 10, (byte) -7, (byte) 52, (byte) -42, (byte) 6, (byte) -7, (byte) -2, (byte) 10, (byte) -10, (byte) 13, (byte) -4, (byte) 9, (byte) -6, (byte) -3, (byte) -13, (byte) 37, (byte) -19, (byte) 2, (byte) 0, (byte) 21,
                (byte) -32, (byte) 6, (byte) 9, (byte) -15, (byte) 31, (byte) -26, (byte) -16, (byte) -2, (byte) 1, (byte) -4, (byte) -4, (byte) 8, (byte) -4, (byte) 6, (byte) -10, (byte) 10, (byte) -20, (byte) 22, (byte) -22, (byte) 75, (byte) -63, (byte) 10, (byte) -14, (byte) 71, (byte) -68,
                (byte) 1, (byte) 8, (byte) 63, (byte) -37, (byte) -29, (byte) -2, (byte) 3, (byte) 0, (byte) 40, (byte) -19, (byte) -12, (byte) 14, (byte) -5, (byte) 3, (byte) -12, (byte) 45, (byte) -26, (byte) -1, (byte) -16, (byte) 6, (byte) -2, (byte) -6, (byte) 2, (byte) 15, (byte) 26, (byte) -10,
                (byte) -8, (byte) -7, (byte) 3, (byte) -14, (byte) 34, (byte) -27, (byte) 13, (byte) -7, (byte) 7, (byte) -14, (byte) 47, (byte) -26, (byte) -1, (byte) -16, (byte) 6, (byte) -2, (byte) -6, (byte) -11, (byte) 2, (byte) -7, (byte) 18, (byte) -12, (byte) -1, (byte) 77, (byte) 0,
                (byte) 10, (byte) -12, (byte) 14, (byte) -68, (byte) -12, (byte) 1, (byte) 4, (byte) -2, (byte) 83, (byte) -86, (byte) 15, (byte) -10, (byte) 13, (byte) 73, (byte) -47, (byte) -33, (byte) 4, (byte) 13, (byte) -1, (byte) -13, (byte) 1, (byte) 15, (byte) -13, (byte) 84,
                (byte) -83, (byte) 13, (byte) 4, (byte) 70, (byte) -65, (byte) -22, (byte) 6, (byte) 16, (byte) -13, (byte) 84, (byte) -72, (byte) -4, (byte) 79, (byte) -72, (byte) -4, (byte) -1, (byte) -4, (byte) 2, (byte) 85, (byte) -65, (byte) -18, (byte) 16, (byte) 1, (byte) 2, (byte) -12,
                (byte) 69, (byte) 15, (byte) -82, (byte) 11, (byte) -16, (byte) 22, (byte) 44, (byte) 22, (byte) -77, (byte) -8, (byte) 12, (byte) -14, (byte) -6, (byte) 10, (byte) -3, (byte) 77, (byte) 0, (byte) 10, (byte) -12, (byte) 14, (byte) -68, (byte) -8, (byte) 12, (byte) -14,
                (byte) -6, (byte) 10, (byte) -3, (byte) 16, (byte) 2, (byte) 69, (byte) -85, (byte) 22, (byte) -10, (byte) -8, (byte) 17, (byte) 44, (byte) 22, (byte) -77, (byte) 12, (byte) 8, (byte) 21, (byte) -4, (byte) -2, (byte) 0, (byte) 3, (byte) -14, (byte) 44, (byte) -36, (byte) -4, (byte) 0,
                (byte) 20, (byte) -12, (byte) 12, (byte) -1, (byte) 3, (byte) -14, (byte) 33, (byte) -29, (byte) -2, (byte) 3, (byte) 0, (byte) 40, (byte) -19, (byte) -12, (byte) 14, (byte) -5, (byte) 3, (byte) -12, (byte) 0};
        // keySeed is used only with masks or small offsets to form decoder arguments.
        keySeed = 241;
    }

    private static byte[] table;
    private static int keySeed;

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any throwable, checked or not, is thrown as it is.
        // Call sites infer T as RuntimeException and write throw sneakyThrow(e), so the compiler
        // sees that every path ends.
        throw (T) thrown;
    }
}
