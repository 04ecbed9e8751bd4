package files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppLog;

/**
 * Picks files for the screens of the app and resolves, names, types and opens them.
 * <p>
 * An instance is bound to the Activity that receives the result: every pick method starts the
 * system chooser with request code {@link #REQUEST_PICK} (9973), the Activity hands the result
 * back to {@link #handleResult} and reads the picked files with {@link #getFiles}. Picked content
 * that has no file path of its own is copied into the app's cache, so every caller gets a real
 * File it can upload. The static helpers turn a Uri into a path, a path into a File, find MIME
 * types and open or share files through the app's FileProvider ("&lt;package&gt;.fileprovider").
 */
public class FilePicker {
    private static final String TAG = "FilePicker";

    /** Request code of every pick; the screens check it in onActivityResult. */
    public static final int REQUEST_PICK = 9973;

    private final Activity activity;
    // null until a pick returned at least one file
    private File[] files;

    public FilePicker(Activity activity) {
        this.activity = activity;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Picking
    ///////////////////////////////////////////////////////////////////////////

    /** Opens the system chooser for one file of the given MIME type ("image/*", "application/*"). */
    public void pickFile(String mimeType) {
        chooseFiles(mimeType, null, false, false);
    }

    public void openPicker(String mimeType) {
        pickFile(mimeType);
    }

    public void openChooser(String mimeType) {
        pickFile(mimeType);
    }

    public void pick(String mimeType) {
        pickFile(mimeType);
    }

    public void chooseFile(String mimeType) {
        pickFile(mimeType);
    }

    public void pickFromGallery(String mimeType) {
        pickFile(mimeType);
    }

    /**
     * Opens the chooser; extraMimeTypes (may be null) widens the accepted types, multiple lets the
     * user pick several files.
     */
    public void pickFiles(String mimeType, String[] extraMimeTypes, boolean multiple) {
        chooseFiles(mimeType, extraMimeTypes, multiple, false);
    }

    public void openChooser(String mimeType, String[] extraMimeTypes, boolean multiple) {
        pickFiles(mimeType, extraMimeTypes, multiple);
    }

    /** As pickFiles; localOnly limits the chooser to content already on the device. */
    public void chooseFiles(String mimeType, String[] extraMimeTypes, boolean multiple, boolean localOnly) {
        files = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType == null || mimeType.isEmpty() ? "*/*" : mimeType);
        if (extraMimeTypes != null) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            AppLog.log(TAG, "no picker: " + e.getMessage());
            Toast.makeText(activity, "找不到可選取檔案的應用程式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects the files of a pick result (one Uri or a ClipData of several). A cancelled pick, or
     * one whose content cannot be read, leaves getFiles() null.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        files = null;
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<File> picked = new ArrayList<>();
        for (Uri uri : uris) {
            String path = getPath(activity, uri);
            if (path != null && !path.isEmpty()) {
                picked.add(new File(path));
            }
        }
        if (!picked.isEmpty()) {
            files = picked.toArray(new File[0]);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        handleResult(requestCode, resultCode, data);
    }

    /** The files of the last pick, or null when nothing was picked. */
    public File[] getFiles() {
        return files;
    }

    public File[] getSelectedFiles() {
        return getFiles();
    }

    public File[] getPickedFiles() {
        return getFiles();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Uri -> path
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The local path of a picked or downloaded Uri: a file Uri gives its own path; content with a
     * readable data column gives that file; any other content is copied into the app's cache under
     * its display name and the copy's path is returned. Returns null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        String dataPath = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        if (dataPath != null && new File(dataPath).canRead() && !isPrivatePath(context, dataPath)) {
            return dataPath;
        }
        String name = getFileName(context, uri);
        File dir = new File(context.getCacheDir(), "picked");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File target = uniqueFile(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            copy(in, target);
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            AppLog.log(TAG, "cannot copy " + uri + ": " + e.getMessage());
            return null;
        }
    }

    public static String getFilePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** True when path lies inside the app's own data folder (or cannot be resolved). */
    private static boolean isPrivatePath(Context context, String path) {
        try {
            String file = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return file.equals(dataDir) || file.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String resolvePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** The display name of a Uri, or the last path segment when the provider has none. */
    private static String getFileName(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "file";
        }
        // a display name must not lead out of the target folder
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.indexOf('.') < 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (ext != null) name = name + "." + ext;
        }
        return name;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            AppLog.log(TAG, "query " + column + " failed: " + e.getMessage());
        }
        return null;
    }

    /** name, or "name (n).ext" when name is taken in dir. */
    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }

    ///////////////////////////////////////////////////////////////////////////
    // path -> File
    ///////////////////////////////////////////////////////////////////////////

    /** The File at path; throws FileNotFoundException when there is no such file. */
    public static File toFile(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException("empty path");
        }
        File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return file;
    }

    public static File getFile(String path) throws IOException {
        return toFile(path);
    }

    public static File fileFromPath(String path) throws IOException {
        return toFile(path);
    }

    public static File fromPath(String path) throws IOException {
        return toFile(path);
    }

    public static File getFileFromPath(String path) throws IOException {
        return toFile(path);
    }

    ///////////////////////////////////////////////////////////////////////////
    // MIME types and Uris
    ///////////////////////////////////////////////////////////////////////////

    /** The MIME type the provider reports for uri, else the one of its extension. */
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        }
        if (type == null && uri != null) {
            String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
            type = mimeTypeOfName(name != null ? name : uri.getLastPathSegment());
        }
        return type != null ? type : "application/octet-stream";
    }

    public static String getMimeTypeFromUri(Context context, Uri uri) {
        return getMimeType(context, uri);
    }

    /** The MIME type of a file by its extension ("application/octet-stream" when unknown). */
    public static String getMimeTypeFromFile(File file) {
        String type = mimeTypeOfName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    public static String getMimeTypeOfFile(File file) {
        return getMimeTypeFromFile(file);
    }

    private static String mimeTypeOfName(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.ROOT));
        }
        if (type == null) {
            switch (ext) {
                case "pdf": type = "application/pdf"; break;
                case "doc": type = "application/msword"; break;
                case "docx": type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
                case "xls": type = "application/vnd.ms-excel"; break;
                case "xlsx": type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                case "ppt": type = "application/vnd.ms-powerpoint"; break;
                case "pptx": type = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
                case "odt": type = "application/vnd.oasis.opendocument.text"; break;
                case "jpg": case "jpeg": type = "image/jpeg"; break;
                case "png": type = "image/png"; break;
                case "gif": type = "image/gif"; break;
                case "webp": type = "image/webp"; break;
                case "heic": type = "image/heic"; break;
                case "mp3": type = "audio/mpeg"; break;
                case "m4a": type = "audio/mp4"; break;
                case "mp4": type = "video/mp4"; break;
                case "mov": type = "video/quicktime"; break;
                case "txt": type = "text/plain"; break;
                case "csv": type = "text/csv"; break;
                case "zip": type = "application/zip"; break;
                case "gz": type = "application/gzip"; break;
                default: break;
            }
        }
        return type;
    }

    /** A content Uri for file through the app's FileProvider, which other apps may be granted. */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri getUri(Activity activity, File file) {
        return getUriForFile(activity, file);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Opening and saving
    ///////////////////////////////////////////////////////////////////////////

    /** Shows uri in an app that can view its type. */
    public static void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(activity, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.log(TAG, "no viewer for " + uri);
            Toast.makeText(activity, "找不到可開啟此檔案的應用程式", Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows file in an app that can view its type. */
    public static void openFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(activity, file), getMimeTypeFromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.log(TAG, "no viewer for " + file);
            Toast.makeText(activity, "找不到可開啟此檔案的應用程式", Toast.LENGTH_SHORT).show();
        }
    }

    /** Writes in to dirPath + name (name may start with "/" and hold sub-folders) and closes it. */
    public static void saveFile(String dirPath, String name, InputStream in) throws IOException {
        File target = new File(dirPath, name);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            in.close();
            throw new IOException("cannot create " + parent);
        }
        try (InputStream input = in) {
            copy(input, target);
        }
    }

    /** Keeps a copy of the downloaded content uri in the app's own download folder. */
    public static void saveFromUri(Activity activity, Uri uri) {
        File target = uniqueFile(savedDir(activity), getFileName(activity, uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(String.valueOf(uri));
            copy(in, target);
            AppLog.log(TAG, "saved " + target.getAbsolutePath());
        } catch (IOException | SecurityException e) {
            AppLog.log(TAG, "cannot save " + uri + ": " + e.getMessage());
        }
    }

    /** Keeps a copy of the downloaded file in the app's own download folder. */
    public static void saveFromFile(Activity activity, File file) {
        File target = uniqueFile(savedDir(activity), file.getName());
        try (InputStream in = new FileInputStream(file)) {
            copy(in, target);
            AppLog.log(TAG, "saved " + target.getAbsolutePath());
        } catch (IOException e) {
            AppLog.log(TAG, "cannot save " + file + ": " + e.getMessage());
        }
    }

    private static File savedDir(Context context) {
        File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Download");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
