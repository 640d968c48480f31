package com.selnofen.core.io;

/**
 * Hears each line a {@link StreamGobbler} reads.
 */
public interface IOnLineListener {

    void onLine(String line);
}
