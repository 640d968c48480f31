package com.selnofen.core.io;

import com.selnofen.core.util.SerializeException;
import com.selnofen.core.util.SerializeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A first-in first-out queue of items kept in a folder, one serialized file each, named by the
 * item's timestamp (its key). The folder never grows past its byte cap, and an item past its
 * expiry is dropped when it comes to the head.
 *
 * @param <T> The item type.
 */
public class BaseRestrictedFolder<T extends JsonRequestItem> {

    private final File folder;
    private final long maxBytes;
    private final SerializeUtility serializer = new SerializeUtility();

    public BaseRestrictedFolder(File folder, long maxBytes) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        this.folder = folder;
        this.maxBytes = maxBytes;
    }

    /**
     * @return The item's key, or null when it can't be written or would pass the byte cap.
     */
    public synchronized String put(T item) {
        try {
            byte[] data = serializer.toBytes(item);
            if (usedBytes() + data.length > maxBytes) {
                return null;
            }
            String key = String.valueOf(item.getItemTimestamp());
            write(new File(folder, key), data);
            return key;
        } catch (SerializeException | IOException e) {
            return null;
        }
    }

    /**
     * @return The oldest item that has not expired, or null when there is none.
     * @throws SerializeException when the oldest file can't be read as an item; it stays at the head.
     */
    @SuppressWarnings("unchecked")
    public synchronized T peek() throws SerializeException {
        File head;
        while ((head = head()) != null) {
            T item;
            try {
                item = (T) serializer.fromBytes(read(head));
            } catch (IOException | ClassCastException e) {
                throw new SerializeException(e);
            }
            if (item.expiry >= System.currentTimeMillis()) {
                return item;
            }
            head.delete();
        }
        return null;
    }

    /**
     * Drops the oldest item.
     */
    public synchronized void remove() {
        File head = head();
        if (head != null) {
            head.delete();
        }
    }

    public synchronized void remove(String key) {
        new File(folder, key).delete();
    }

    public synchronized boolean contains(String key) {
        return new File(folder, key).isFile();
    }

    /**
     * Stores the item again under an existing key.
     */
    public synchronized void replace(T item, String key) throws FileNotFoundException, SerializeException {
        File file = new File(folder, key);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            write(file, serializer.toBytes(item));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new SerializeException(e);
        }
    }

    private File head() {
        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        return Arrays.stream(files).min(Comparator.comparingLong(f -> Long.parseLong(f.getName()))).get();
    }

    private long usedBytes() {
        long total = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                total += file.length();
            }
        }
        return total;
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
