package app.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's keys in SharedPreferences: the database key that MainActivity makes once (kept
 * encrypted by CipherHelper) and, where the Android keystore is not available, the AES key that
 * CipherHelper uses.
 */
public class Prefs {

    private static final String FILE = "alle_keys";
    private static final String DB_KEY = "db_key";
    private static final String CIPHER_KEY = "cipher_key";

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The encrypted database key, or "" before MainActivity has made one. */
    public String getToken() {
        return preferences.getString(DB_KEY, "");
    }

    public String getDbKey() {
        return getToken();
    }

    public String getKey() {
        return getToken();
    }

    public String getStoredKey() {
        return getToken();
    }

    public void saveToken(String encryptedKey) {
        preferences.edit().putString(DB_KEY, encryptedKey).apply();
    }

    String getCipherKey() {
        return preferences.getString(CIPHER_KEY, "");
    }

    void saveCipherKey(String key) {
        preferences.edit().putString(CIPHER_KEY, key).commit();
    }
}
