package com.branevel;

import android.content.Context;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.util.SerializeException;
import com.selnofen.core.util.SerializeUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Keeps one object, serialized and encrypted, in the file that the subclass names.
 *
 * @param <T> The type of the object kept.
 */
abstract class AbstractCacheStore<T extends Serializable> {

    private final SerializeUtility serializer = new SerializeUtility();
    private Context context;

    /**
     * @return the code reported with a failure to read the file
     */
    abstract int getErrorCode();

    protected abstract String getFileName();

    protected abstract String getEncryptionKey();

    final void setContext(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    final void save(T value) throws IOException, SerializeException {
        File file = new File(getFileName());
        file.getParentFile().mkdirs();
        byte[] data = serializer.toBytes(value);
        new SecuredFile(file.getPath(), getEncryptionKey()).save(data, 0, data.length);
    }

    /**
     * @return the object kept, or null when there is none or it can't be read
     */
    @SuppressWarnings("unchecked")
    final T read() {
        SecuredFile file = new SecuredFile(getFileName(), getEncryptionKey());
        if (!file.exists()) {
            return null;
        }
        try {
            return (T) serializer.fromBytes(file.readBytes());
        } catch (Exception e) {
            CaughtExceptionManager.handleException(new IOException("cache store error " + getErrorCode(), e));
            return null;
        }
    }
}
