/*
 * Loads one photo's detail from the photo API by id and fills an image, a note field, a tag field
 * and a public switch. When onConfirm is called it sends the edited values back. Both requests
 * share the progress dialog and return through onSuccess or onFailure, keyed by the api name
 * passed in. A successful save sets RESULT_OK and closes the screen. Cancel and the back key close
 * without a result, so a caller sees RESULT_OK only after a saved change.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Edits one photo ("id"): its note, its event tags (comma separated, as "tag_event" holds them)
 * and whether it is public. The detail screens reload the photo when this screen closes.
 */
public class PhotoEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String logTag = getClass().getSimpleName();
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private ImageView photoView;
    private EditText memoEdit, tagEdit;
    private Switch publicSwitch;
    private int photoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_edit);
        // Without an "id" extra the id is 0, and the detail request is still sent with that value.
        photoId = getIntent().getIntExtra("id", 0);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When a toolbar fragment already sits in the container, as after recreation, it is
        // replaced rather than a second one being added.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("編輯照片", 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("編輯照片", 6));
        }
        // commitAllowingStateLoss lets the commit run even after state was saved, but the
        // transaction is not kept if that state is restored.
        ft.commitAllowingStateLoss();

        photoView = findViewById(R.id.photoView);
        memoEdit = findViewById(R.id.memoEdit);
        tagEdit = findViewById(R.id.tagEdit);
        publicSwitch = findViewById(R.id.publicSwitch);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        loadPhoto();
    }

    protected void loadPhoto() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPicDetail");
            para.put("id", photoId);
            new PhotoMgtApi(this).getPhoto("getPicDetail", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPhoto(JSONObject photo) {
        // Prefers the original file path and falls back to the thumbnail only when ori_file_path
        // is absent. A present but empty original path wins, yields "", and loads no image.
        String path = photo.optString("ori_file_path", photo.optString("thumbnail_file_path"));
        if (!path.isEmpty()) {
            Glide.with(this).load(session.getTargetUrlBase().concat(path)).into(photoView);
        }
        memoEdit.setText(photo.optString("memo"));
        tagEdit.setText(photo.optString("tag_event"));
        // The photo is public only when permission is exactly "1"; a missing key gives "" and
        // leaves the switch off.
        publicSwitch.setChecked(photo.optString("permission").equals("1"));
    }

    protected void savePhoto() {
        progressDialog.show();
        try {
            // Tags are joined by plain commas, each trimmed; empty ones are dropped.
            StringBuilder tags = new StringBuilder();
            // Full-width commas are changed to ASCII commas first, so " a，b ,, c" is sent as
            // "a,b,c".
            for (String tag : tagEdit.getText().toString().replace("，", ",").split(",")) {
                if (tag.trim().isEmpty()) continue;
                if (tags.length() > 0) tags.append(",");
                tags.append(tag.trim());
            }
            JSONObject para = new JSONObject();
            para.put("id", photoId);
            para.put("memo", memoEdit.getText().toString());
            para.put("tag_event", tags.toString());
            // Sent back as the text "1" or "0", the same form showPhoto reads.
            para.put("permission", publicSwitch.isChecked() ? "1" : "0");
            new PhotoMgtApi(this).updatePhoto("updatePhoto", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para);
        // Dismissed before the switch, so every reply clears the spinner, including one with an
        // api name not handled below.
        progressDialog.dismiss();
        switch (apiName) {
            case "getPicDetail":
                // An empty detail array shows an error toast and closes the screen without setting
                // a result.
                if (para.length() < 1) {
                    Toast.makeText(this, "資料異常", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    showPhoto(para.getJSONObject(0));
                }
                break;
            case "updatePhoto":
                Toast.makeText(this, "儲存完成", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        // Only the text after the first colon is shown. With no colon, indexOf gives -1 and
        // substring(0) keeps the whole message.
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {
        savePhoto();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onCancel, so it closes the screen the same way. Repeated key events
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
