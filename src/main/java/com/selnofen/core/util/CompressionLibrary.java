/*
 * Compresses strings to bytes and expands bytes back, using either the zlib (Deflater/Inflater) or
 * the GZIP stream classes, chosen by the public wrappers. The two generic methods build the given
 * stream class by reflection from its single-stream constructor and copy all data through it in
 * memory. Text is encoded and decoded with a charset name that decodeString builds from the static
 * table, which the static initializer fills before any method can run. Every public wrapper
 * catches all exceptions and returns null instead.
 */
package com.selnofen.core.util;

import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class CompressionLibrary {

    /**
     * Starts as null and is filled by initTable in the static block; decodeString reads it by
     * index, and entry 8 supplies its arguments.
     */
    private static byte[] table = null;

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public static byte[] compress(String string, Class<? extends OutputStream> compressorClass) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        byte[] output = null;
        byte[] bytes;

        // Non-null input selects case 84; null selects 93, which has no case, so null input
        // returns null without touching the stream class.
        switch (string != null ? 84 : 93) {
            case 84:
                ByteArrayOutputStream byteArrayMaker = new ByteArrayOutputStream();
                // compressorClass must declare a constructor taking one OutputStream, or
                // NoSuchMethodException propagates; the compressor writes into byteArrayMaker.
                OutputStream compressor = compressorClass.getDeclaredConstructor(OutputStream.class).newInstance(byteArrayMaker);
                // All three arguments come from table[8], so the charset name is the same on every
                // call and matches the one the string-returning decompress methods use.
                bytes = string.getBytes(decodeString(table[8], (byte) (table[8] | 0x30), table[8]));

                try {
                    compressor.write(bytes);
                    compressor.flush();
                } finally {
                    // Closing a deflater or GZIP stream finishes it and writes the final block and
                    // trailer, so toByteArray is read only after close, not after flush alone.
                    compressor.close();
                }

                output = byteArrayMaker.toByteArray();
                break;
        }

        return output;
    }

    /**
     * Standard ZLIB implementation of compression.
     *
     * @param str - string to compress
     * @return compressed data
     */
    public static byte[] compress(String str) {
        // Null input and any failure both come back as null, so callers cannot tell them apart.
        try {
            return compress(str, DeflaterOutputStream.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Standard GZIP implementation of compression.
     *
     * @param str - string to compress
     * @return compressed data
     */
    public static byte[] compressGzip(String str) {
        try {
            return compress(str, GZIPOutputStream.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads all of zipped through a reflectively built decompressor into a buffer presized to the
     * compressed length; null input returns null. Corrupt or truncated data raises the stream's
     * IOException, which the wrappers turn into null.
     */
    public static byte[] decompress(
            byte[] zipped,
            Class<? extends InputStream> decompressorClass) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        byte[] output = null;

        if (zipped != null) {
            InputStream is = new ByteArrayInputStream(zipped);
            InputStream decompressor = decompressorClass.getDeclaredConstructor(InputStream.class).newInstance(is);
            ByteArrayOutputStream byteArrayMaker = new ByteArrayOutputStream(zipped.length);
            // 4 << 10 = 4096 bytes per read.
            byte[] buffer = new byte[4 << 10];
            try {
                int length = 0;
                // read returns -1 only at the end of the stream; each chunk is copied with its
                // actual length, so a short final read adds no padding.
                while ((length = decompressor.read(buffer)) != -1) {
                    byteArrayMaker.write(buffer, 0, length);
                }
                byteArrayMaker.flush();
            } finally {
                // Closing the decompressor also closes the wrapped ByteArrayInputStream.
                decompressor.close();
            }
            output = byteArrayMaker.toByteArray();
        }

        return output;
    }

    /**
     * Standard ZLIB implementation of decompression.
     *
     * @param zipped - compressed data
     * @return decompressed string
     */
    public static String decompress(byte[] zipped) {
        try {
            byte[] bytes = decompress(zipped, InflaterInputStream.class);
            int r = 0;

            // r takes table[8] so the charset arguments match those in compress. If decompress
            // returned null for null input, new String throws and the catch returns null.
            return new String(bytes, decodeString(r = table[8], (byte) (r | 0x30), table[8]));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Standard GZIP implementation of decompression.
     *
     * @param zipped - compressed data
     * @return decompressed string
     */
    public static String decompressGzip(byte[] zipped) {

        try {
            byte[] bytes = decompress(zipped, GZIPInputStream.class);
            int r = 0;

            // Same charset arguments as compress; null input ends in the catch and returns null.
            return new String(bytes, decodeString(r = table[8], (byte) (r | 0x30), table[8]));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Standard GZIP implementation of decompression.
     *
     * @param zipped - compressed data
     * @return decompressed string as byte array
     */
    public static byte[] decompressGzipToByteArray(byte[] zipped) {
        try {
            // Returns the raw decompressed bytes with no charset step; null input gives null.
            return decompress(zipped, GZIPInputStream.class);

        } catch (Exception ignored) {

            return null;
        }
    }

    public static byte[] decompressToByteArray(byte[] zipped) {



        try {
            // zlib variant of the raw-bytes decompression; any exception falls through to the null
            // below.
            return decompress(zipped, InflaterInputStream.class);

        } catch (Exception ignored) {




        }


        return null;


    }

    static {
        // The field initializer sets table to null and this block then fills it, because static
        // initializers run in textual order; every public method therefore sees the filled table.
        initTable();
        new Logger();
    }

    // Builds a string of (lengthKey + 5) chars from the table, starting at index tableOffset + 4 with initial value firstCharKey + 85.
    private static String decodeString(int lengthKey, byte tableOffset, byte firstCharKey) {

        byte[] decoded = new byte[lengthKey + 5];
        // The loop stops after writing the last slot, so it reads exactly lengthKey + 4 table entries and
        // never reads past them.
        int to = decoded.length - 1;
        int j = 0;
        int k = tableOffset + 4;
        // Each next char is the previous value minus (table[k] + 13); each value is cut to its low
        // 8 bits when stored.
        int iv = 85 + firstCharKey;

        do {
            decoded[j] = (byte) iv;

            if (j == to) {
                break;
            } else {
                iv -= (table[k] + 13);
            }

            ++j;
            ++k;
        } while (true);

        // The hibyte constructor with 0 maps each byte to the char with the same unsigned value (0
        // to 255); intern makes equal names share one instance.
        return new String(decoded, 0).intern();
    }

    private static void initTable() {
        // decodeString reads entries by position, so changing any value or its order changes every
        // name built from this table.
        table = new byte[] {1, 111, 30, -5, -25, -11, -16, -15, 0, -27, -13, 31, -64, 4, -20, 59, -14, -14, -11, -25, -11, -16, -15, 0,
                -27, -13, 31, -64, 4, -20, 15, -40, 32, -68, -8, 2, 23, -62, -13, 4, -37, 68, -14, -25, -11, -16, -15, 0, -27,
                -13, 62, -14, -12, 1, 12, -24, -14, -11, -25, -11, -16, -15, 0, -27, -13, 18, -40, 32, -68, -8, 2, 23, -62,
                -13, 4, -37, 68, -14, -14, -11, -25, -11, -16, -15, 0, -27, -13, 31, -64, 4, -20, 59, -14, -14, -11, -25, -11,
                -16, -15, 0, -27, -13, 62, -14};
    }
}
