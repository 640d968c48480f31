/*
 * Supplies an AbstractCacheStore of EnvironmentFlags with a subdirectory name, a numeric error
 * code, a file path under the context's files directory and an encryption key, each built from the
 * static byte table by decodeString. The constructor and getErrorCode pass the same three inputs,
 * so the error code is the subdirectory name's text read as an int.
 */
package com.branevel;

final class CleanupJob extends AbstractCacheStore<EnvironmentFlags> {
    private static final byte[] stringTable;
    private final String subdirName;

    CleanupJob() {
        byte b7 = (byte) (stringTable[12] - 1);
        byte b8 = stringTable[8];
        byte b9 = (byte) (b8 | 0xb);
        subdirName = decodeString(b7, b8, b9).intern();
    }

    @Override
    final int getErrorCode() {
        byte b = (byte) (stringTable[12] - 1);
        byte b2 = stringTable[8];
        byte b3 = (byte) (b2 | 0xb);
        // Integer.valueOf throws NumberFormatException when the decoded text is not a decimal
        // integer; the result is unboxed to int.
        return Integer.valueOf(decodeString(b, b2, b3).intern());
    }

    @Override
    protected final String getFileName() {
        StringBuilder sb = new StringBuilder();
        // String.valueOf turns a null files directory into the text "null" instead of throwing.
        String s = String.valueOf(getContext().getFilesDir());
        byte b2 = (byte) (-stringTable[19]);
        byte b3 = (byte) (b2 | 0x10);
        byte b4 = (byte) (b3 - 3);
        String s2 = decodeString(b2, b3, b4).intern();
        byte b5 = (byte) (stringTable[12] - 1);
        byte b6 = stringTable[8];
        byte b7 = (byte) (b6 | 0xb);
        // Same inputs as the constructor, so this piece equals subdirName.
        String s3 = decodeString(b5, b6, b7).intern();
        byte b8 = stringTable[8];
        byte b9 = (byte) (b8 + 3);
        byte b10 = (byte) (b9 | 8);
        String s4 = decodeString(b8, b9, b10).intern();
        return sb.append(s).append(s2).append(s3).append(s4).toString();
    }

    @Override
    protected final String getEncryptionKey() {
        byte b13 = stringTable[10];
        byte b14 = (byte) (b13 - 5);
        return decodeString(b13, b14, stringTable[8]).intern();
    }


    /**
     * Emits 15 - limit bytes: the first is offset + 46 and each later one is the previous minus
     * (table[j + 1] + 4), with j starting at 20 - to. A limit of 15 or more makes the first write
     * or the allocation throw. new String(out, 0) gives each char the byte as its low half and
     * zero as its high half.
     */
    private static String decodeString(byte offset, int to, short limit) {
        byte[] table = stringTable;
        byte[] out = new byte[15 - limit];
        for (int i = 0, j = 20 - to, k = offset + 46; ; ) {
            out[i++] = (byte)k;
            if (i - 1 == out.length - 1) break;
            k -= table[j + 1] + 4;
            j++;
        }
        return new String(out, 0);
    }
    static {
        stringTable = new byte[] {
                0x62,
                0x7f,
                0x57,
                -0x4f,
                -0x39,
                0x7,
                0x9,
                -0x10,
                0x0,
                0x2,
                0x16,
                -0x29,
                0x4,
                -0xd,
                0x3a,
                -0x4,
                -0x4,
                -0x4,
                -0x3a,
                -0x1,
                -0x17,
                -0x4,
                -0x4,
                -0x4
        };
    }
}
