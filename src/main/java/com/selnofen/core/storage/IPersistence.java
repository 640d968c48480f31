package com.selnofen.core.storage;

import com.selnofen.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps one object.
 *
 * @param <T> The type of the object kept.
 */
public interface IPersistence<T> {

    void save(T object) throws SerializeException, IOException;

    T read() throws FileNotFoundException, SerializeException;

    void delete();

    long lastSavedTimestamp();
}
