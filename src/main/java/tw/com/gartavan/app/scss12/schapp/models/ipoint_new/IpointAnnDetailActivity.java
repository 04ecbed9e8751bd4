/*
 * Shows one announcement passed in as JSON intent extras and, for managers, lets it be edited or
 * deleted. onCreate calls populateViews, which reads the "data" and "object" extras into dataJson
 * and objectJson, binds the views, builds the toolbar, wires the buttons, marks the announcement
 * read and fills in the title, content, date range and optional picture. Edit hands both JSON
 * strings on to IpointAnnNewActivity. Delete asks for confirmation, then deleteAnnounce sends the
 * uuid through IpointApi with this activity as the callback. onSuccess closes the screen after a
 * "removeAnnounce" reply, and onFailure shows the server's message.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the ApiCallback for its own delete request, so the reply comes back to onSuccess or
 * onFailure here.
 */
public class IpointAnnDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private JSONObject dataJson;
    private JSONObject objectJson;
    private AlleTextView titleView, contentView, dateView;
    private ImageView picView;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Keeps only the part after the last dot of the class name, e.g. "IpointAnnDetailActivity",
     * for use as a log tag. With no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ImageView editButton, deleteButton;

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        // The progress dialog is shown before every request, so it is dismissed first, whatever
        // the error.
        progressDialog.dismiss();
        try {
            String errMessage = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon, e.g. "E01:Not found" becomes "Not found".
            // Without a colon, indexOf gives -1, so the text starts at 0 and is kept whole.
            errMessage = errMessage.substring(errMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_detail_new);
        SchoolApp.getInstance().registerActivity(this);
        populateViews();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) {

        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        progressDialog.dismiss();

        switch(apiName){
            // Only the delete reply is acted on; any other apiName just dismisses the progress
            // dialog.
            case "removeAnnounce"://刪除公告成功
                Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    private void readIntentData(){
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String objects = intent.getStringExtra("object");
        try {
            // A blank extra becomes an empty object, so the later opt lookups return "" or false
            // instead of throwing.
            dataJson = StringUtil.isBlank(data) ? new JSONObject() : new JSONObject(data);
            objectJson = StringUtil.isBlank(objects) ? new JSONObject() : new JSONObject(objects);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateViews(){
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        // The extras must be read before the toolbar title and button visibility use dataJson, and
        // bindViews must run before setupTopFragment and setButtonListeners touch the buttons.
        readIntentData();
        bindViews();
        setupTopFragment();
        setButtonListeners();

        // A missing uuid is passed as "", because optString returns an empty string.
        IpointHelper.markAsRead(this, objectJson.optString("uuid"));
        String sdate = DateTools.formatPattern(objectJson.optString("sdate"), true, "yyyy-MM-dd HH:mm");
        String edate = DateTools.formatPattern(objectJson.optString("edate"), true, "yyyy-MM-dd HH:mm");
        String pic = objectJson.optString("picture");
        titleView.setText(objectJson.optString("title"));
        contentView.setText(objectJson.optString("content"));
        dateView.setText(String.format("%s 至 %s", sdate, edate));

        // The picture view is only made visible and loaded when the picture value is non-blank.
        if(!StringUtil.isBlank(pic)){
            picView.setVisibility(View.VISIBLE);
            // The picture value is used as a suffix and appended to the school server's base URL to
            // build the image url.
            String url = schoolApp.getTargetUrlBase().concat(pic);
            Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.icon_picture)
                    .into(picView);
        }
    }

    private void bindViews(){
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        dateView = findViewById(R.id.tv_date);
        picView = findViewById(R.id.img_pic);
        editButton = findViewById(R.id.btn_edit);
        deleteButton = findViewById(R.id.btn_delete);
    }

    private void setButtonListeners(){
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IpointAnnDetailActivity.this, IpointAnnNewActivity.class);
                // objectJson.toString() is never blank (even an empty object gives "{}"), so the
                // form always opens in edit mode from here.
                intent.putExtra("data", dataJson.toString());
                intent.putExtra("object", objectJson.toString());
                startActivity(intent);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(IpointAnnDetailActivity.this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("確定刪除此則公告嗎？")
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete request is sent only after the user confirms; cancel
                                // just closes the dialog.
                                deleteAnnounce();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * 設置標題列
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A toolbar fragment is added on first creation and replaced if one already sits in the
        // container, so only one fragment occupies it.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(
                    dataJson.optString("activity_name"), 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(
                    dataJson.optString("activity_name"), 4));
            ft.commit();
        }

        // optBoolean gives false when "is_manage" is missing, so the edit and delete buttons stay
        // hidden unless the flag is true.
        if(dataJson.optBoolean("is_manage")){
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void deleteAnnounce(){
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog stays up until onSuccess or onFailure dismisses it.
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            // The server is sent only the announcement's uuid, or "" if it is missing.
            jsonObject.put("announce_uuid", objectJson.optString("uuid"));
            new IpointApi(this).deleteAnnounce("removeAnnounce",
                    schoolApp.getTargetUrlBase(), jsonObject, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Closes the screen when the listener reports a cancel; onConfirm and onReset2 do nothing.
        finish();
    }

    @Override
    public void onReset2() {

    }
}
