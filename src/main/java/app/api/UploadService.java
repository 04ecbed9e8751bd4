/*
 * Starts file and bitmap uploads to several upload endpoints through the inherited uploadFile and
 * uploadBitmap. Most methods first add fixed option keys to the caller's params and show the
 * shared progress dialog on the calling thread. They then run the upload on a new background
 * thread, so the caller returns at once. The dialog listener moves the bar and dismisses the
 * dialog at 100 percent. uploadPhoto passes no listener and shows no dialog, and uploadStdPic runs
 * on the calling thread without the dialog.
 */
package app.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import app.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps FileUploader with one shared horizontal progress dialog. Every method that shows the
 * dialog hands dialogProgressListener to the upload, so overlapping uploads share and overwrite the
 * same bar.
 */
public class UploadService extends app.callback.FileUploader {
    /**
     * Created once in the constructor. Upload methods call show() on it and the listener updates
     * and dismisses it; nothing resets the progress between uploads.
     */
    ProgressDialog progressDialog;
    /**
     * Holds no per-upload state: it only forwards each percentage to progressDialog and dismisses
     * the dialog at 100.
     */
    ProgressListener dialogProgressListener;

    public UploadService(ApiCallback apiCallback) {
        super(apiCallback);

        // The cast requires the ApiCallback to also be a Context; any other implementation throws
        // ClassCastException here, while the service is being built.
        progressDialog = new ProgressDialog((Context) apiCallback);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // A max of 100 matches the percentage scale the listener receives, so a value of 50 fills
        // the bar halfway.
        progressDialog.setMax(100);


        dialogProgressListener = new ProgressListener() {
            @Override
            public void onProgress(int percentage) {
                progressDialog.setProgress(percentage);
                // Using >= rather than == still dismisses the dialog if a report overshoots, for
                // example at 101; lower values only move the bar.
                if (percentage >= 100) {
                    progressDialog.dismiss();
                }
            }
        };
    }

    public void uploadLibPhoto(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        // show() runs on the calling thread before the worker starts, so the method must be called
        // from a thread that can show dialogs, normally the UI thread.
        progressDialog.show();
        final String path = "oauth_upload/service/web-national_lib/lib_photo/save";
        // Runs uploadFile off the caller's thread, so the method returns before the upload
        // finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    public void uploadPhoto(int id, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        try {
            // These puts change the caller's own params object, so reusing that object for another
            // call carries these keys along. A JSONException is only printed, and the upload goes
            // ahead anyway.
            params.put("overwrite", "false");
            params.put("file", "true");
            params.put("folder_name", "photo");
            params.put("scope", "public");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String path = "oauth_upload/service/web-photomgt/photo/save";
        // Builds the tag from the id; for example, id 7 gives "photo_7".
        final String tag = "photo_" + id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null listener means no progress is reported, which fits with this method never
                // showing the dialog.
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, null);
            }
        }).start();
    }

    public void uploadAttach(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        progressDialog.show();
        // Follows the same pattern as uploadLibPhoto: no keys are added to params, and only the
        // path differs.
        final String path = "oauth_upload/service/web-edu_pmp/attach/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    /**
     * This sends a Bitmap through uploadBitmap instead of a file path, always under the fixed tag
     * "refund_account_parent_apply". No filePath argument is taken.
     */
    public void uploadRefundAccountApply(final String baseUrl, final JSONObject params, final String accessToken, final Bitmap bmp) {
        try {
            // 30 * 1024 gives a max_size of 30720. The bitmap path below ends in parse, and parse
            // is set to true here.
            params.put("max_size", 30 * 1024);
            params.put("parse", "true");
            params.put("db", "false");
            params.put("file", "true");
            params.put("scope", "public");
            params.put("overwrite", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        final String path = "web-stdcharge/service/oauth_upload/refund_account_parent_apply/parse";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadBitmap("refund_account_parent_apply", baseUrl, path, params, accessToken, bmp, dialogProgressListener);
            }
        }).start();


    }

    public void uploadLeaveFile(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        try {
            // 10 * 1024 gives a max_size of 10240, a third of the refund limit.
            params.put("max_size", 10 * 1024);
            params.put("parse", "false");
            params.put("db", "false");
            params.put("file", "true");
            params.put("scope", "public");
            params.put("overwrite", "false");
            params.put("folder_name", "reqall");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        final String path = "oauth_upload/service/web-leave_agent/reqleave_file/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    public void uploadScoreFile(final String baseUrl, final JSONObject params, final String accessToken, final String filePath, final int tag_num) {
        try {
            params.put("db", "false");
            params.put("file", "true");
            params.put("folder_name", "upload");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        final String path = "oauth_upload/service/web-scoremgt/usualfile/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The tag is "scoreUpload_" plus tag_num; for example, tag_num 2 gives
                // "scoreUpload_2".
                uploadFile("scoreUpload_" + tag_num, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    public void uploadStdPic(String baseUrl, JSONObject params, String accessToken, String filePath) throws JSONException {
        // Builds a fresh params object, so the caller's params are read but never changed; only
        // stdid is copied from them.
        JSONObject localParams = new JSONObject();
        localParams.put("db", "false");
        localParams.put("file", "true");
        localParams.put("scope", "private");
        localParams.put("overwrite", "false");
        // getString throws JSONException when stdid is absent, and the method declares that
        // exception, so no upload starts in that case.
        localParams.put("stdid", params.getString("stdid"));
        localParams.put("auto_resize_disable", "true");

        String path = "oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save";
        String tag = "std_pic_upload";

        // Unlike the other methods, this call runs on the caller's thread with no dialog and no
        // listener, so the caller waits until uploadFile returns.
        uploadFile(tag, baseUrl, path, localParams, accessToken, filePath, null);
    }


    public void uploadAppParserFile(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        try {
            params.put("db", "false");
            // Only db and file are set here, with no folder_name, unlike uploadDataWithIndex on
            // the same path.
            params.put("file", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        final String path = "oauth_upload/service/web-appparser/appparser/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    /**
     * Sends params unchanged, with no option keys added, to the same appparser path as
     * uploadAppParserFile and uploadDataWithIndex, under the fixed tag "uploadData".
     */
    public void uploadData(String baseUrl, JSONObject params, String accessToken, String filePath) {
        String path = "oauth_upload/service/web-appparser/appparser/save";
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile("uploadData", baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    public void uploadDataWithIndex(final String baseUrl, final JSONObject params, final String accessToken, final String filePath, final int index) {
        try {
            params.put("db", "false");
            params.put("file", "true");
            params.put("folder_name", "upload");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        final String path = "oauth_upload/service/web-appparser/appparser/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The tag is "uploadData_" plus index; for example, index 0 gives "uploadData_0".
                uploadFile("uploadData_" + index, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    /**
     * Unlike most methods here, a JSONException from these puts is thrown to the caller, and no
     * upload starts.
     */
    public void uploadLunchPhoto(String baseUrl, JSONObject params, String accessToken, String filePath) throws JSONException {
        params.put("max_size", 10 * 1024);
        // db is "true" here, while every other method that sets db sends "false".
        params.put("db", "true");
        params.put("file", "true");
        params.put("scope", "public");
        params.put("overwrite", "false");
        params.put("folder_name", "upload");

        String path = "oauth_upload/service/web-lunchmgt/lunch_photo/save";
        String tag = "uploadLunchPhoto";
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();

    }

    public void uploadAbsentLeaveFile(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        try {
            params.put("scope", "public");
            params.put("file", "true");
            // Uses the same four keys and the same absent file path as uploadAbsentData; only the
            // tag differs, supplied by the caller here and fixed as "absent_uploadData" there.
            params.put("folder_name", "stdleave");
            params.put("overwrite", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.show();
        final String path = "oauth_upload/service/web-absent/file/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();

    }

    public void uploadAbsentData(String baseUrl, JSONObject params, String accessToken, String filePath) {
        try {
            params.put("scope", "public");
            params.put("file", "true");
            params.put("folder_name", "stdleave");
            params.put("overwrite", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String path = "oauth_upload/service/web-absent/file/save";
        String tag = "absent_uploadData";
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

    public void uploadWeldaLorFile(final String tag, final String baseUrl, final JSONObject params, final String accessToken, final String filePath) {
        try {
            params.put("db", "false");
            params.put("file", "true");
            params.put("folder_name", "upload");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        // Posts to the comm-book save path with the same three keys that uploadScoreFile and
        // uploadDataWithIndex add.
        final String path = "oauth_upload/service/web-comm-book/comm-book/save";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();

    }

    /**
     * The lunch-photo upload under the generic name the lunch screen calls: same keys, endpoint
     * and tag ("uploadLunchPhoto") as uploadLunchPhoto.
     */
    public void upload(String baseUrl, JSONObject params, String accessToken, String filePath) throws JSONException {
        uploadLunchPhoto(baseUrl, params, accessToken, filePath);
    }

    /**
     * The indexed app-parser upload under the generic name the ipoint screens call: same keys,
     * endpoint and tag ("uploadData_" plus index) as uploadDataWithIndex.
     */
    public void upload(final String baseUrl, final JSONObject params, final String accessToken, final String filePath, final int index) {
        uploadDataWithIndex(baseUrl, params, accessToken, filePath, index);
    }

    public void uploadDownloadAreaData(String baseUrl, JSONObject params, String accessToken, String filePath) {
        try {
            params.put("overwrite", "false");
            params.put("file", "true");
            params.put("scope", "public");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        String path = "oauth_upload/service/web-appparser/download_area/save";
        // Reuses the tag "uploadData" from uploadData even though the path is download_area/save,
        // so any handler keyed on the tag sees both uploads as the same kind.
        String tag = "uploadData";
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(tag, baseUrl, path, params, accessToken, filePath, dialogProgressListener);
            }
        }).start();
    }

}
