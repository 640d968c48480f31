package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Represents a file which is automatically encrypted on writing and decrypted
 * on reading. We use {@link com.selnofen.core.security.SecureUtility} to perform encryption and decryption.
 */
public class SecuredFile implements IFile {
    private SecureUtility crypto;
    private final String path;

    /**
     * Instantiates a new encrypted file.
     *
     * @param filePath The {@link String} path to the file.
     * @param key      The {@link String} key used to encrypt and decrypt data.
     * @see com.selnofen.core.security.SecureUtility
     */
    public SecuredFile(String filePath, String key) throws NullPointerException {
        // The path is checked here; the key is handed to SecureUtility unchecked, so its rules
        // apply to it.
        if (filePath == null) {
            throw new NullPointerException(decode(byteTable[14], byteTable[89], (short) -byteTable[142]));
        }

        path = filePath;
        crypto = new SecureUtility(key);
    }

    @Override
    public String filePath() {
        return path;
    }

    /**
     * Reads and decrypts the contents of the file.
     *
     * @return A {@link String} of the decrypted contents of the file, or null if it could not be read.
     * @throws SecureUtilityException if there is an exception in {@link com.selnofen.core.security.SecureUtility}.
     */
    @Override
    public String read() throws SecureUtilityException {
        decode(byteTable[41], byteTable[65], (short) (byteTable[65] | 0x86));

        File file = new File(path);

        // The buffer holds at least one char even for an empty or missing file, because reading
        // into a zero-length buffer returns 0 rather than -1 and the loop below would never end.
        char[] buffer = new char[Math.max((int) file.length(), 1)];
        BufferedReader br = null;
        FileInputStream in = null;
        Writer writer = null;
        int bytesRead;

        // A missing or unreadable file ends here with null instead of an exception; only
        // decryption failures reach the caller as SecureUtilityException.
        try {
            in = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(in));
            writer = new StringWriter();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);

            decode(byteTable[232], byteTable[65], 168);
            return null;
        }

        try {
            // Chunks are copied into the writer until end of stream, so the buffer size only sets
            // the chunk size, not the upper limit of what can be read.
            while ((bytesRead = br.read(buffer)) != -1) {
                writer.write(buffer, 0, bytesRead);
            }
            br.close();
            in.close();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);

            decode(byteTable[232], byteTable[65], 168);
            return null;
        }
        // Read the complete file
        String encryptedData = writer.toString();
        // Decryption runs on the whole file text at once, so the file must hold exactly one output
        // of encrypt(String).
        String decrypted = crypto.decrypt(encryptedData);

        decode(byteTable[45], byteTable[65], (short) (byteTable[65] | 0x1a2));

        return decrypted;
    }

    /**
     * Reads and decrypts the bytes of the file.
     *
     * @return A byte array of the decrypted bytes, or null if they could not be read.
     * @throws FileNotFoundException if file not found.
     */
    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decode(byteTable[5], byteTable[65], 114);
        File file = new File(path);
        byte[] decryptedBytes = null;
        IOException ex = null;
        // Both buffers are sized from the file length when the method starts, so bytes appended
        // later are not read and an empty file gives a zero-length array.
        byte[] buffer = new byte[(int) file.length()];
        byte[] tempBuffer = new byte[(int) file.length()];
        int bytesRead = 0;
        FileInputStream fis = new FileInputStream(file);

        try {
            // One read may return fewer bytes than asked. For a 10-byte file where the first read
            // returns 6, bytesLeft is 4 and the next chunk is copied to index 10 - 4 = 6.
            bytesRead = fis.read(buffer, 0, buffer.length);
            int bytesLeft = buffer.length - bytesRead;
            // The loop stops at end of stream (read returns -1 or 0) or when the buffer is full; a
            // file that shrinks leaves zeros at the tail.
            while (!((bytesRead <= 0) || (bytesLeft <= 0))) {
                bytesRead = fis.read(tempBuffer, 0, bytesLeft);
                System.arraycopy(tempBuffer, 0, buffer, buffer.length - bytesLeft, bytesRead);
                bytesLeft -= bytesRead;
            }
            fis.close();

            // The full buffer is decrypted, including any unfilled tail.
            decryptedBytes = crypto.decrypt(buffer);
        } catch (IOException e) {
            ex = e;
        } finally {
            if (ex != null) {
                CaughtExceptionManager.handleException(ex);

                decode(byteTable[77], byteTable[65], (short) (byteTable[65] | 0x148));
                decryptedBytes = null;
            }
        }

        return decryptedBytes;
    }

    /**
     * Encrypts the content and saves it to the file.
     *
     * @param content The contents of the file to save to.
     */
    @Override
    public void save(String content) {
        decode((byte) -byteTable[114], byteTable[9], (short) (byteTable[9] | 0x97));
        File file = new File(path);
        FileNotFoundException exError = null;
        PrintStream printStream = null;

        try {
            decode((byte) -byteTable[115], byteTable[9], (short) (byteTable[9] | 0x181));
            // FileOutputStream without append truncates any existing content, so each save
            // replaces the whole file.
            printStream = new PrintStream(new FileOutputStream(file));
            // PrintStream keeps write errors to itself instead of throwing, so only a failure to
            // open the file is reported.
            printStream.print(crypto.encrypt(content));
        } catch (FileNotFoundException e) {
            exError = e;
        } finally {
            if (exError != null) {
                CaughtExceptionManager.handleException(exError);

                decode(byteTable[9], byteTable[9], byteTable[9]);
            }

            if (printStream != null) {
                printStream.close();
            }
        }
    }

    // Encrypts and writes count bytes of the array from offset.
    @Override
    public void save(byte[] data, int offset, int count) throws IOException {
        decode(byteTable[5], byteTable[9], (short) byteTable[33]);
        File file = new File(path);
        FileOutputStream fos = null;
        FileNotFoundException exError = null;

        try {
            decode((byte) -byteTable[115], byteTable[9], (short) (byteTable[9] | 0x181));
            fos = new FileOutputStream(file);

            // The slice is encrypted and written in one call, so the file holds exactly one
            // output of encrypt(byte[]) that readBytes can decrypt.
            byte[] encrypted = crypto.encrypt(Arrays.copyOfRange(data, offset, offset + count));
            fos.write(encrypted, 0, encrypted.length);
        } catch (FileNotFoundException e) {
            exError = e;
            throw e;
        } finally {
            if (exError != null) {
                CaughtExceptionManager.handleException(exError);

                decode(byteTable[9], byteTable[9], byteTable[9]);
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Delete a file from the system.
     *
     * @throws IOException if the file does not exist.
     */
    @Override
    public void deleteFile() throws IOException {
        decode((byte) (byteTable[5] - 1), byteTable[232], (short) (byteTable[232] | 0xf0));
        File file = new File(path);

        // A missing file is reported as an IOException instead of returning quietly.
        if (!file.exists()) {
            decode(byteTable[9], byteTable[232], 204);
            throw new IOException(decode((byte) (byteTable[55] - 1), (byte) (byteTable[25] - 1), 372));
        }

        decode((byte) -byteTable[115], byteTable[232], 277);
        file.delete();
    }

    /**
     * Checks if the file exists.
     * @return True if the file exists.
     */
    @Override
    public boolean exists() {
        decode((byte) (byteTable[19] + 1), byteTable[25], 311);
        return new File(path).exists();
    }

    /**
     * Gets the file modified date chronologically.
     *
     * @return The time the file was last modified, or 0 on errors.
     */
    @Override
    public long lastModified() {
        try {
            // File.lastModified already gives 0 for a missing file; the catch covers exceptions
            // such as a denied security check.
            return new File(path).lastModified();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            return 0;
        }
    }

    /**
     * Decodes a string from the byte table.
     *
     * @return The decoded {@link String}.
     */
    private static String decode(byte lengthKey, int firstCharKey, int tableOffset) {
        // The decoded length is 52 minus lengthKey, so lengthKey 50 gives a 2-char string. Any
        // lengthKey above 51 makes the length zero or negative and fails.
        int length = 52 - lengthKey;
        byte[] chars = new byte[length];
        int lastPosition = length - 1;
        int position = 0;
        // Each later char is the previous one plus the table entry minus 9, read from tableOffset
        // + 4 onward. Starting at 100 with entry 12, the next char is 103.
        int current = 115 - firstCharKey;
        int tableIndex = tableOffset + 4;
        byte[] table = byteTable;
        while (true) {
            chars[position] = (byte) current;
            int nextPosition = position + 1;
            if (position != lastPosition) {
                int index = tableIndex;
                tableIndex++;
                int counter = lastIndex + 83;
                nextIndex = counter % 128;
                if (counter % 2 == 0) {
                }
                current = (current + table[index]) - 9;
                position = nextPosition;
            } else {
                // Interning returns one shared instance for equal decoded strings.
                return new String(chars, 0).intern();
            }
        }
    }

    /**
     * Static initializers run in source order, so initByteTable must run after this null
     * assignment; moving the static block above it would leave the table null.
     */
    private static byte[] byteTable = null;
    private static void initByteTable() {
        byteTable = new byte[]{119, 122, 57, -73, -9, 30, -8, -52, 10, 0, 22, -4, 78, 22, 9, 6, 12, -73, 75, 32, -80, 92, -9, 30, -4, 14, 2, -62, 77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 35, -12, 87, -74, 23, -5, 78, 22, 9, 6, 12, -47, -12, 87, 39, 22, -62, 86, -75, 82, 14, 4, 20, -2, 1, 20, 6, 26, -12, -60, 60, 27, 7, 27, 6, -4, 8, -21, 44, 12, 2, -60, 96, -5, 20, -3, -63, 55, 48, 0, 9, -67, 89, -6, 28, -3, -9, 30, -8, -52, 67, -45, 70, -52, 70, -55, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -9, 30, -8, -52, 84, -65, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 46, 54, 9, 6, 12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 23, -5, 14, 87, 10, 16, 2, 24, -6, -22, 44, 12, 2, -52, 10, 14, -5, 79, 12, 12, 2, -60, 55, 42, 14, -75, 79, 18, 15, 2, -1, -47, -3, 76, 7, 22, -62, 86, -75, 77, 10, 16, 2, 24, -6, -46, -5, 89, -6, 28, -3, -37, -17, 14, 87, 10, 16, 2, 24, -6, -22, 44, 12, 2, -52, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, 10, 16, 2, 24, -6, -22, 44, 12, 2, -52, 10, 14, -5, 79, 12, 12, 2, -60, 79, 18, 15, 2, -1, -47, -3, 77, 10, 16, 2, 24, -2, 14, 2, -62, 28, -6, 19, 10, 8, -66, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66, 10, 0, 22, -4, 46, 54, 9, 6, 12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 14, 87, -60, -27, 36, 87, 12, 12, 2, -60, 87, 10, 14, -75, 78, 28, -6, 19, 10, -9, 30, -8, -52, 10, 0, 22, -4, 92, -9, 30, -8, -60, 77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 89, -6, 28, -3, -63, 35, -12, 87, -4, 5, 12, -51, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -96, 66, 53, 8, 15, -6, 18, 15, -49, -17, 14, 87};
    }

    private static int lastIndex = 0;
    private static int nextIndex = 1;

    static {
        initByteTable();
        new Logger();
    }
}
