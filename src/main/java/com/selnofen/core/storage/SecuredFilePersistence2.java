/*
 * Persists one object of type T in a SecuredFile: save turns it into bytes with the
 * SerializeUtility, and read turns the bytes back into an object. Each instance is bound to the
 * file and serializer passed to its constructor, and every method acts on that one file. Error
 * message text is rebuilt at run time from a static byte table that is filled once when the class
 * loads.
 */
package com.selnofen.core.storage;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.SerializeException;
import com.selnofen.core.util.SerializeUtility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * utility class to save/read/delete serializable objects
 */
class SecuredFilePersistence2<T> implements IPersistence<T> {
    /**
     * This must stay above the static block, because Java runs static initializers in text order:
     * this null assignment runs first, then initEncodedStrings fills the table before any
     * decodeString call.
     */
    private static byte[] encodedStrings = null;
    private SecuredFile file;
    private SerializeUtility serializer;

    static {
        initEncodedStrings();
        new Logger();
    }

    SecuredFilePersistence2(SecuredFile file, SerializeUtility serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public void save(T object) throws NullPointerException, SerializeException, IOException {
        // the path is read but its value is not used
        file.filePath();
        if (object == null) {
            byte offset;
            // A null object is rejected before serializing, so nothing is written, and the message
            // is rebuilt from the byte table.
            throw new NullPointerException(decodeString(offset = (byte) (encodedStrings[24] - 1), (byte) (offset | 0x65), encodedStrings[135]));

        }
        byte[] serializedData = serializer.toBytes(object);
        // If the serializer yields null, save returns without writing to the file.
        if (serializedData == null) {
            return;
        }

        file.save(serializedData, 0, serializedData.length);

    }

    @Override
    public T read() throws FileNotFoundException, SerializeException {
        file.filePath();
        // A missing file and a null result from readBytes both give null rather than an exception.
        if (!file.exists()){
            file.filePath();
            return null;
        }
        T object = null;
        byte[] serializedData = file.readBytes();
        if (serializedData == null) {
            file.filePath();
            return null;
        }
        // This cast is unchecked, so with erased generics a wrong stored type only fails where the
        // caller uses the result.
        object = (T) serializer.fromBytes(serializedData);
        return object;
    }

    @Override
    public void delete() {
        // Deleting an absent file does nothing, and an IOException is passed to
        // CaughtExceptionManager and not rethrown.
        if (!file.exists()){
            return;
        }
        try {
            file.deleteFile();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            file.filePath();
        }
    }

    /**
     * get the last update of the file
     *
     * @return the last update timestamp
     */
    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();
    }

    /**
     * decodes a string kept in the encoded table
     */
    private static String decodeString(short offset, short start, short length) {
        // Builds length + 11 bytes: the first is 115 - offset, and each later byte adds the table
        // entry after a running index that starts at 120 - start. For example, length 1 and start
        // 100 give 12 bytes, with the added values read from entries 21 to 31.
        byte[] data = encodedStrings;
        int size = length + 11;
        byte[] result = new byte[size];
        int last = size - 1;
        int index = 120 - start;
        int value = 115 - offset;
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                // The loop stops once the last slot is written; String(byte[], int) with high byte
                // 0 maps each byte to a char from 0 to 255.
                return new String(result, 0).intern();
            }
            index++;
            value = data[index] + value;
            pos = next;
        }
    }

    private static void initEncodedStrings() {
        encodedStrings = new byte[]{107, 29, 32, 21, -2, 13, -71, 77, -84, 83, -18, 21, -17, -69, 46, 39, -9, 0, -76, 79, -13, 8, -5,
                -2, 17, -13, -4, 3, -60, 1, -9, 13, -13, 5, 78, -18, 21, -17, -61, 1, -9, 13, -13, 5, 78, -2, 13, -71,
                77, -84, 80, -15, 18, 0, -83, 46, 39, -9, 0, -76, 73, 5, 2, 5, -1, 1, 7, -7, 15, -15, -61, 1, -9, 13,
                -13, 67, -2, 13, -71, 77, -84, 68, 1, 7, -7, 15, -15, -69, 70, 3, 3, -7, -55, -14, 5, 78, -13, -4, 3,
                -60, 1, -9, 13, -13, 70, 3, 3, -7, -69, 73, 10, -83, 69, 8, 3, 4, 5, -75, -14, 5, 78, -13, -4, 3, -60,
                1, -9, 13, -13, 70, 3, 3, -7, -69, 68, 11, -10, 14, -83, 78, 1, 5, -84, 69, 19, -15, 10, 1, -1, -69,
                -14, 5, 78};
    }

}
