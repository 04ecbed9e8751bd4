package files;

import org.json.JSONObject;

/**
 * Implemented by the screens that start a {@link FileDownloader}: told once the file is saved.
 */
public interface DownloadCallback {
    /**
     * Called off the main thread when a download is saved. From Android Q on, path is the content
     * Uri of the saved file (as a string), before Q its absolute path; for a download started with
     * a folder and a param, param comes back as given and path is the text the file holds.
     */
    void onDownloadComplete(JSONObject param, String path);
}
