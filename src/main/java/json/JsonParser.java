package json;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

import app.core.AppLog;

/**
 * Reads a JSON array from a downloaded file (gzip-compressed or plain) or from JSON text.
 */
public class JsonParser {

    /** The array, or null when the file or text holds none. */
    public static JSONArray readArray(String source) {
        if (source == null)
            return null;
        try {
            File file = new File(source);
            String text = file.isFile() ? readFile(file) : source;
            return new JSONArray(text.trim());
        } catch (Exception e) {
            AppLog.error("JsonParser", "no JSON array in " + source, e);
            return null;
        }
    }

    private static String readFile(File file) throws Exception {
        try (InputStream raw = new BufferedInputStream(new FileInputStream(file))) {
            raw.mark(2);
            int b1 = raw.read();
            int b2 = raw.read();
            raw.reset();
            boolean gzip = b1 == 0x1f && b2 == 0x8b;
            try (InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
