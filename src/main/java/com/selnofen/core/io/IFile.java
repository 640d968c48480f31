/*
 * Contract for a file, held by its path, whose content is read and written as a whole, as text or
 * as bytes with an offset and count when saving, plus delete, existence and last-modified checks.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.SecureUtilityException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file whose content is read and saved whole.
 */
public interface IFile {

    String filePath();

    String read() throws SecureUtilityException;

    byte[] readBytes() throws FileNotFoundException;

    void save(String content);

    void save(byte[] data, int offset, int count) throws IOException;

    void deleteFile() throws IOException;

    boolean exists();

    long lastModified();
}
