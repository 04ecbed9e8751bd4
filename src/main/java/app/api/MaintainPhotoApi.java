/*
 * Uploads one repair photo through the inherited uploadFile. The method builds a fresh parameter
 * object of fixed upload settings plus the detail_id and mode copied from the caller's JSON, then
 * sends it with the file path to the maintain_photo save path.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.FileUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintainPhotoApi extends FileUploader {

    public MaintainPhotoApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void uploadMaintainPhoto(String baseUrl, JSONObject json, String accessToken, String filePath) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("max_size", 10240);
        parameters.put("db", "true");
        parameters.put("file", "true");
        parameters.put("scope", "public");
        parameters.put("overwrite", "false");
        parameters.put("folder_name", "upload");

        // getInt and getString throw JSONException when detail_id or mode is missing or
        // unconvertible, so no upload starts in that case.
        parameters.put("detail_id", json.getInt("detail_id"));
        parameters.put("mode", json.getString("mode"));

        String apiName = "maintain_newfix";
        String path = "oauth_upload/service/web-maintain/maintain_photo/save";
        // The last argument to uploadFile is passed as null here.
        uploadFile(apiName, baseUrl, path, parameters, accessToken, filePath, null);
    }

}
