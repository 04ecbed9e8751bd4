/*
 * Gives an MD5 hex digest of text encoded as GBK, plus regex checks that need the whole input to
 * match.
 */
package app.util;

import android.widget.EditText;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class TextUtil {
    public static String md5Hex(final String src) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bt = md.digest(src.getBytes("GBK"));
            String en;
            StringBuilder hs = new StringBuilder();
            for (byte b : bt) {
                // Masking turns a signed byte into 0–255 and a lone digit gets a leading zero, so
                // -1 becomes "ff" and 10 becomes "0a", for 32 characters in all.
                en = Integer.toHexString(b & 0xFF);
                if (en.length() == 1) hs.append("0");
                hs.append(en);
                result = hs.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null if hashing throws, including on null input.
        return result;
    }

    public static boolean isNotMatching(String regex, EditText editText) {
        return !Pattern.matches(regex, editText.getText().toString());
    }

    public static boolean matches(String regex, String input) {
        return Pattern.matches(regex, input);
    }
}
