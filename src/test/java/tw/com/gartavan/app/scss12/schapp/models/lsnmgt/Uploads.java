/*
 * Seeds files on the test server and catches files the app downloads. seed writes a multipart body
 * by hand through part: a json part whose para gains db=true, then a file part. It posts the body
 * to the table's save path and parses the JSON reply. catchDownload only arranges the next
 * MediaStore Downloads insert, so it must be called before the app saves its file.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import schoolserver.SchoolServer;

/**
 * Puts a file on the school-server stand-in the way a school's staff would have uploaded it (the
 * stand-in's own save call), so that a screen finds it in TABLE and can download it.
 */
public final class Uploads {
    private Uploads() {
    }

    /** Uploads BYTES as NAME to AREA's TABLE with the row fields of PARA; returns the reply. */
    public static JSONObject seed(SchoolServer server, String area, String table, JSONObject para, String name, byte[] bytes)
            throws IOException, org.json.JSONException {
        // nanoTime gives each call its own boundary text.
        String boundary = "seed" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // para is rebuilt from its text, so adding db changes a new object and leaves the caller's
        // JSONObject as it was.
        JSONObject envelope = new JSONObject().put("para", new JSONObject(para.toString()).put("db", "true"));
        part(body, boundary, "Content-Disposition: form-data; name=\"json\"", envelope.toString().getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"", bytes);
        // The closing delimiter is the boundary with two trailing dashes, which ends the body as
        // the multipart form format requires.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl()
                + "oauth_upload/service/" + area + "/" + table + "/save").openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            body.writeTo(out);
        }
        // For an error status, getInputStream throws IOException, so a refused upload fails the
        // caller instead of returning a reply.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Where the next file that the app saves in Downloads (through MediaStore, as FileDownloader
     * does) is written: Robolectric has no media provider, so the first row inserted gets this
     * stream.
     */
    public static ByteArrayOutputStream catchDownload(Context context) {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // Fixing the next insert id at 1 makes the inserted row's URI equal to the one registered
        // below, so the app's write goes into SAVED.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    /**
     * Each part is the dash-boundary line, one header line, a blank line, the content and a CRLF;
     * the next part's boundary or the closing line follows directly.
     */
    private static void part(ByteArrayOutputStream body, String boundary, String disposition, byte[] content) throws IOException {
        body.write(("--" + boundary + "\r\n" + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
