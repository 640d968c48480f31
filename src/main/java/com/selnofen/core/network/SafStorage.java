/*
 * Saves JSON request payloads into a private folder under the app's files directory, each with its
 * URL and an expiry time. The constructor creates the folder once from a name derived from
 * filename. Both store overloads end in folder.put and turn its result into true or false. A
 * static byte table, filled when the class loads, feeds the private decode helper.
 */
package com.selnofen.core.network;

import android.content.Context;

import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.io.IOException;

public class SafStorage {
    private BaseRestrictedFolder folder;
    public SafStorage(Context context, String filename) throws IOException {
        // The folder name comes from Utility.md5(filename), so equal filenames give the same
        // directory. The second argument is 10 × 1024 × 1024 = 10,485,760.
        folder = new BaseRestrictedFolder(new File(context.getFilesDir(), Utility.md5(filename)),
                1024L * 1024L * 10L);
    }

    public Boolean store(String json, String url){
        byte b = (byte) (table[4] - 1);
        decode(b, b, table[11]).intern();
        // The expiry is the current time plus 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which is
        // seven days ahead.
        return store(new JsonRequestItem(url, json, System.currentTimeMillis() + 1000L * 60L * 60L * 24L * 7L));
    }

    public Boolean store(JsonRequestItem jsonRequestItem){

        byte b = table[4];
        decode(b, (byte) (b - 1), table[6]).intern();
        // A null result from put gives false; any other result gives true.
        int i = folder.put(jsonRequestItem) != null ? 1 : 0;

        return i != 0;

    }

    // Rebuilds a string from the table: each byte is the previous one minus the next table entry plus 2.
    private static String decode(int sizeIndex, short start, byte offset) {
        byte[] source = table;
        // The output length is 29 − 10 × sizeIndex, which is 29, 19 or 9 for a sizeIndex of 0 to
        // 2. A sizeIndex of 3 or more gives a negative size and throws NegativeArraySizeException.
        byte[] result = new byte[(29 - (sizeIndex * 10))];
        int last = result.length - 1;
        int count = 0;
        // The first output byte is start × 4 + 115. Because index is advanced before each read,
        // table reads begin at table[offset + 5].
        int value = (start * 4) + 115;
        int index = (offset + 4);
        while (true) {
            index++;
            result[count] = (byte) value;
            if (count == last) {
                // new String(bytes, 0) maps each byte to the char with its unsigned value.
                return new String(result, 0);
            }
            count++;
            value = value - source[index] + 2;
        }
    }

    private static void initTable() {
        table = new byte[]{(byte) 91, (byte) -48, (byte) -66, (byte) -90, (byte) 1, (byte) 7, (byte) -1, (byte) 15, (byte) 63, (byte) -63, (byte) -9, (byte) 17, (byte) -6, (byte) 70, (byte) 11, (byte) -11, (byte) 15, (byte) -67, (byte) -7, (byte) -4, (byte) 17, (byte) -11, (byte) 1, (byte) 7, (byte) -1, (byte) 15, (byte) 63, (byte) -64, (byte) -7, (byte) 6, (byte) 3, (byte) 29, (byte) -31, (byte) 4, (byte) 11, (byte) -3, (byte) 9, (byte) 61, (byte) -71, (byte) 5, (byte) 8, (byte) 69, (byte) 11, (byte) -11, (byte) 15, (byte) -67, (byte) -7, (byte) -4, (byte) 17, (byte) -11};
    }

    static {
        // This runs before any decode call. The table declaration further down has no initializer,
        // so it leaves this array in place.
        initTable();
        new Logger();
    }

    private static byte[] table;
}
