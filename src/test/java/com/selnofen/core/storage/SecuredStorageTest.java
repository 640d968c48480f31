/*
 * Robolectric tests for SecuredPreferences, SecuredFilePersistence2 and SecuredFile, each checked
 * by writing through one instance and reading back. SecuredPreferences writes into the
 * SharedPreferences file of the same name, so a second instance with the same name and key sees
 * the values. The raw file is then inspected to show that values are not kept in plain form, and
 * keys too are hidden when the last flag is set.
 */
package com.selnofen.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.util.SerializeUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecuredStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesComeBackEncryptedAndOnlyWithTheirKey() {
        SecuredPreferences prefs = new SecuredPreferences(app, "secure", new SecureUtility("first key"), false);
        prefs.putString("name", "玩家一");
        prefs.putInt("level", 12);
        prefs.putBoolean("sound", true);
        prefs.putLong("coins", 1234567890123L);
        prefs.putDouble("ratio", 0.25);

        // A new instance with the same name and key reads every type back, so the values live in
        // the preferences file, not in the object.
        SecuredPreferences again = new SecuredPreferences(app, "secure", new SecureUtility("first key"), false);
        assertEquals("玩家一", again.getString("name", null));
        assertEquals(Integer.valueOf(12), again.getInt("level", 0));
        assertEquals(Boolean.TRUE, again.getBoolean("sound", false));
        assertEquals(Long.valueOf(1234567890123L), again.getLong("coins", 0L));
        assertEquals(Double.valueOf(0.25), again.getDouble("ratio", 0.0));
        // With the flag false, the key stays readable as "name", while its stored value does not
        // contain the plain text.
        String stored = app.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("name", null);
        assertFalse(stored.contains("玩家一"));

        SecuredPreferences wrongKey = new SecuredPreferences(app, "secure", new SecureUtility("other key"), false);
        // Read with a different key, the stored value isn't returned; the given default is.
        assertEquals("none", wrongKey.getString("name", "none"));

        SecuredPreferences hiddenKeys = new SecuredPreferences(app, "hidden", new SecureUtility("first key"), true);
        hiddenKeys.putString("name", "x");
        // With the flag true, the plain key is absent from the raw file, yet containsKey and
        // removeValue still find the entry by its plain name.
        assertFalse(app.getSharedPreferences("hidden", Context.MODE_PRIVATE).contains("name"));
        assertTrue(hiddenKeys.containsKey("name"));
        hiddenKeys.removeValue("name");
        assertFalse(hiddenKeys.containsKey("name"));
    }

    @Test
    public void securedFileKeepsAnObject() throws Exception {
        File path = new File(app.getFilesDir(), "saved.bin");
        SecuredFilePersistence2<ArrayList<String>> persistence =
                new SecuredFilePersistence2<ArrayList<String>>(new SecuredFile(path.getPath(), "file key"), new SerializeUtility());
        // Before any save, read gives null.
        assertNull(persistence.read());
        persistence.save(new ArrayList<String>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), persistence.read());
        // save records a timestamp after the epoch, and delete removes the file itself.
        assertTrue(persistence.lastSavedTimestamp() > 0);
        persistence.delete();
        assertFalse(path.exists());

        SecuredFile text = new SecuredFile(new File(app.getFilesDir(), "saved.txt").getPath(), "file key");
        // A plain SecuredFile also gives null while its file doesn't exist, and returns multi-byte
        // text unchanged after save.
        assertNull(text.read());
        text.save("秘密 text");
        assertEquals("秘密 text", text.read());
    }
}
