/*
 * Converts an object graph to a byte array with Java serialization, and back again. Any failure,
 * such as a non-serializable object or corrupt bytes, is wrapped in SerializeException.
 */
package com.selnofen.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of objects to and from bytes.
 */
public class SerializeUtility {

    public byte[] toBytes(Object object) throws SerializeException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing before toByteArray flushes the block data that ObjectOutputStream buffers.
            // Reading the bytes first could return a truncated stream.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new SerializeException(e);
        }
    }

    public Object fromBytes(byte[] data) throws SerializeException {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Also catches the NullPointerException thrown for null data and the
            // ClassNotFoundException thrown for a class that isn't on the classpath.
            throw new SerializeException(e);
        }
    }
}
