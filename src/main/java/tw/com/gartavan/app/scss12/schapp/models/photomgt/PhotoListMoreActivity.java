/*
 * Shows one group of photos. For an album, it requests the album's photos filtered by the passed
 * tag. Otherwise it requests a list for a date and keeps only groups whose date starts with that
 * date. The album and tag extras arrive as JSON text and shape both the toolbar title and the
 * request. Tapping a photo opens the detail screen with the ids of every photo shown, in display
 * order. A RESULT_OK from that screen reloads the list and passes RESULT_OK on to this screen's
 * caller.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.adapter.GroupAdapter;
import app.adapter.PhotoActionListener;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Every photo of one group: a day of a photo list tab ("date", "type", "end" photos), or one tag
 * or class of an album ("type" "album", "album", "tag"). A photo opens PhotoDetailNewActivity,
 * which pages through all the photos shown here.
 */
public class PhotoListMoreActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, PhotoActionListener {
    private final String logTag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private GroupAdapter adapter;
    private AlleTextView noDataText;
    private final List<JSONObject> groups = new ArrayList<>();
    private String type = "";
    private JSONObject album;
    private JSONObject tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_list_more);
        userInfo = AccountRepository.getInstance(this).getAccount();
        // A missing type becomes "", so the equals checks below never meet null.
        type = getIntent().getStringExtra("type") == null ? "" : getIntent().getStringExtra("type");
        try {
            // Both parses share one try, so a parse error in album also skips reading tag; any
            // object not parsed stays null. An album screen with a null album keeps the default
            // title and requests album id 0.
            if (getIntent().hasExtra("album")) album = new JSONObject(getIntent().getStringExtra("album"));
            if (getIntent().hasExtra("tag")) tag = new JSONObject(getIntent().getStringExtra("tag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String title = "照片";
        if (type.equals("album") && album != null) {
            title = album.optString("title");
            // The tag title is appended after a space only when it is not blank, so album "T" with
            // tag "U" gives "T U".
            if (tag != null && !StringUtil.isBlank(tag.optString("title"))) title = title.concat(" ").concat(tag.optString("title"));
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        ft.commitAllowingStateLoss();

        noDataText = findViewById(R.id.nodata);
        RecyclerView recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupAdapter(this);
        adapter.setShowMore(false);
        adapter.setViewMode("1");
        recyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        loadPhotos();
    }

    private String viewerIdno() {
        String idno = userInfo.getIdentity();
        if (userInfo.getRole().equals("par")) {
            StudentInfo student = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
            if (student != null) idno = student.getIdno();
        }
        return idno;
    }

    protected void loadPhotos() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPicList");
            para.put("type", type);
            para.put("start", 1);
            if (type.equals("album")) {
                para.put("album_id", album == null ? 0 : album.optInt("id"));
                if (tag != null) {
                    para.put("event_type", tag.optString("event_type"));
                    para.put("tag", tag.optString("value"));
                    // classid and seyear are copied only when the tag has them, so a tag without
                    // them sends neither key.
                    if (tag.has("classid")) para.put("classid", tag.optString("classid"));
                    if (tag.has("seyear")) para.put("seyear", tag.optString("seyear"));
                }
                // The end sent is the tag's photo count, with a minimum of 1; a count of 0, or no
                // tag at all, still asks for 1 entry.
                para.put("end", Math.max(tag == null ? 0 : tag.optInt("count"), 1));
            } else {
                para.put("date", getIntent().getStringExtra("date"));
                // Without an "end" extra the request asks for 9 entries.
                para.put("end", getIntent().getIntExtra("end", 9));
            }
            para.put("idno", viewerIdno());
            para.put("need_count_photo_tag", "1");
            new PhotoMgtApi(this).getPhoto("getPicList", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para);
        progressDialog.dismiss();
        if (apiName.equals("getPicList")) {
            groups.clear();
            String date = getIntent().getStringExtra("date");
            for (int i = 0; i < para.length(); i++) {
                JSONObject group = para.getJSONObject(i);
                // A day of the list shows only that day's group.
                if (!type.equals("album") && date != null && group.has("date") && !group.optString("date").startsWith(date)) continue;
                // Groups without a "date" key are kept, and album results are never filtered.
                groups.add(group);
            }
            adapter.setItems(groups);
            // The no-data text also shows when every group was filtered out.
            noDataText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onItemAction(String action, JSONObject item) {
        if (!action.equals("detail")) return;
        // Ids are gathered across all groups in display order. A null photo entry adds 0, so each
        // index still lines up with the photo shown at that place.
        List<Integer> ids = new ArrayList<>();
        for (JSONObject group : groups) {
            JSONArray photos = group.optJSONArray("array");
            for (int i = 0; photos != null && i < photos.length(); i++) {
                ids.add(photos.optJSONObject(i) == null ? 0 : photos.optJSONObject(i).optInt("id"));
            }
        }
        int[] idArray = new int[ids.size()];
        // Copied by hand into an int array because the extra is sent as int[], not as a List of
        // Integer.
        for (int i = 0; i < idArray.length; i++) idArray[i] = ids.get(i);
        Intent intent = new Intent(this, PhotoDetailNewActivity.class);
        intent.putExtra("id", item.optInt("id"));
        intent.putExtra("idarray", idArray);
        // Started for a result so that a change made in the detail screen can lead to a reload
        // here.
        startActivityForResult(intent, 103);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edited photo may have left this group; the group is read again and the caller told.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            loadPhotos();
        }
    }

    @Override
    public void onSelectionChanged(int selection) {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onCancel and closes the screen. The caller gets a result only if
        // setResult was already called after an edit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
