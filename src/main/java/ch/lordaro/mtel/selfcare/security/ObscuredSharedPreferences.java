package ch.lordaro.mtel.selfcare.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A preferences file whose string values are stored obscured: XOR-ed with a key derived from the
 * package name and the device's ANDROID_ID, then Base64-encoded. Keys are stored as they are.
 * This only keeps the values from being readable at a glance; it is not encryption.
 */
public class ObscuredSharedPreferences {

    private static final String DTAG = "DTag";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences delegate;
    private final byte[] key;

    private ObscuredSharedPreferences(SharedPreferences delegate, byte[] key) {
        this.delegate = delegate;
        this.key = key;
    }

    public static ObscuredSharedPreferences getPrefs(Context context, String fileName, int mode) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID gives the seed "package:", so the key then depends on the package name
        // only.
        String seed = context.getPackageName() + ":" + (androidId == null ? "" : androidId);
        // If the package name or ANDROID_ID changes, stored values decode to wrong text rather
        // than failing.
        return new ObscuredSharedPreferences(context.getSharedPreferences(fileName, mode), deriveKey(seed));
    }

    /** Returns the stored value read back as written, or defValue when none (or unreadable). */
    public String getString(String key, String defValue) {
        // The value must have been written through this class; plain text here is rejected by
        // Base64 or decodes wrongly.
        String stored = delegate.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            // Only Base64 errors are caught. A wrong key is not detected and yields wrong text.
            return new String(xor(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
        } catch (IllegalArgumentException e) {
            Log.d(DTAG, "ObscuredSharedPreferences: unreadable value for " + key);
            return defValue;
        }
    }

    public Editor edit() {
        return new Editor(delegate.edit());
    }

    /** Editor that obscures values on put; a null value removes the key. */
    public class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            if (value == null) {
                // Removed rather than stored, so getString then returns defValue.
                editor.remove(key);
            } else {
                // NO_WRAP on both put and get, so no line breaks are added or expected.
                editor.putString(key, Base64.encodeToString(xor(value.getBytes(UTF8)), Base64.NO_WRAP));
            }
            return this;
        }

        public Editor clear() {
            editor.clear();
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }

    private byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats every key.length bytes (32 for SHA-256). XOR is its own inverse, so
            // this same method both obscures and restores.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static byte[] deriveKey(String seed) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            // Fallback key from the raw seed. Values written under one key decode to wrong text
            // under the other.
            return seed.getBytes(UTF8);
        }
    }
}
