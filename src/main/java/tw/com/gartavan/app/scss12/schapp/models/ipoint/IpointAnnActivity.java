/*
 * Lists the announcements of one activity, identified by the "uuid" in the "data" intent extra,
 * and lets the user add a new one. onCreate builds the views, shows a toolbar that gets a plus
 * icon only when "is_manage" is true, and requests the list. The reply arrives in onSuccess as
 * "getAnnounce" and replaces the adapter's items. The ActionListener onConfirm callback opens a
 * dialog that collects a title, content, two dates and an optional picture into the shared
 * announce object. With a picture, the file is uploaded first and the announcement is sent from
 * the upload reply; without one it is sent at once, and a positive "newAnnounce" reply reloads the
 * list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.UploadService;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import files.FilePicker;

/**
 * 類別: IPoint 積點公告列表，可新增公告
 */
public class IpointAnnActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so "...ipoint.IpointAnnActivity"
     * becomes "IpointAnnActivity" for log lines.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * data is the parsed activity from the intent and is read for "uuid" and "is_manage". announce
     * is created anew each time the add dialog opens. The dialog fills its text and date fields
     * first, and submitAnnounce later adds activity_uuid and picture.
     */
    private JSONObject data, announce;
    private RecyclerView recyclerView;
    /**
     * Belongs to the add dialog's view and is assigned only in showNewAnnounceDialog, so a preview
     * can only be shown after that dialog has been opened at least once.
     */
    private ImageView picImage;
    private AnnounceAdapter adapter;
    private ImageTools imagePicker;
    private FilePicker filePicker;
    /**
     * Set when the camera source is chosen, then read when the camera result with code 9981 comes
     * back.
     */
    private File photoFile = null;
    /**
     * The chosen image path for the current dialog. It is reset to null whenever the dialog opens,
     * and a blank value means the announcement is sent without a picture.
     */
    private String picturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann);
        SchoolApp.getInstance().registerActivity(this);
        setupView();
    }

    /**
     * A blank or missing extra gives an empty object, so later optString and optBoolean reads
     * return their defaults. A parse error is only printed.
     */
    private void parseIntentData() {
        String content = getIntent().getStringExtra("data");
        try {
            data = (StringUtil.isBlank(content)) ? new JSONObject() : new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * parseIntentData must run before showTopFragment, which reads "is_manage", and before
     * loadAnnounces, which reads "uuid". The adapter is attached before the request so the reply
     * has a list to fill.
     */
    private void setupView() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);

        parseIntentData();
        findViews();
        setupExtras();
        showTopFragment();

        adapter = new AnnounceAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadAnnounces();
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setupExtras() {

    }

    /**
     * Puts the toolbar into modeltopLayout. It is added when the container is empty and replaced
     * when a fragment is already there. commitAllowingStateLoss lets the commit go through even
     * after the activity state has been saved.
     */
    private void showTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelTitle = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // The plus icon is passed only for managers, and 0 is passed otherwise.
        int imgId = (data.optBoolean("is_manage")) ? R.drawable.icon_plus : 0;
        if (modelTitle == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("IPoint-積點公告", 0, imgId));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("IPoint-積點公告", 0, imgId));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // Each call builds a new dialog with fresh announce and picturePath state.
        showNewAnnounceDialog();
    }

    @Override
    public void onReset2() {

    }

    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void showPicture(String picFullPath) {
        picImage.setVisibility(View.VISIBLE);
        // The preview is capped at one fifth of the screen size reported by SchoolApp. The image
        // is loaded only if the file still exists.
        picImage.setMaxWidth(schoolApp.getScreenWidth() / 5);
        picImage.setMaxHeight(schoolApp.getScreenHeight() / 5);
        // This local variable shadows the photoFile field, so the camera file kept for
        // onActivityResult is not changed here.
        File photoFile = new File(picFullPath);
        if(photoFile.exists()) {
            Glide.with(this).load(photoFile.getAbsolutePath()).into(picImage);
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "newAnnounce":
                // The first element's "value" decides the outcome. For example, value 1 shows the
                // success toast and reloads the list, while 0 or a missing value shows the failure
                // toast.
                if (response.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增公告成功", Toast.LENGTH_SHORT).show();
                    loadAnnounces();
                } else {
                    // The fallback text is used unless the reply extra carries a "msg".
                    Toast.makeText(this, extra.optString("msg", "新增公告失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
            case "getAnnounce":
                // Copies each element in order. An element that is not an object becomes null
                // through optJSONObject.
                List<JSONObject> objects = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                        objects.add(response.optJSONObject(i));
                }
                adapter.setItems(objects);
                break;
            default:
                // Upload replies are matched by the text before the first underscore, so a name
                // such as "uploadData_x" falls into this branch.
                if (apiName.split("_")[0].equals("uploadData")) {
                    // Walks response[0].file_list[0].filefullpath. If any level is missing or
                    // empty the branch ends without submitting, and the add dialog has already
                    // been dismissed by then.
                    if (response.length() > 0) {
                        JSONObject object = response.getJSONObject(0);
                        if (!object.isNull("file_list")) {
                            JSONArray array = object.getJSONArray("file_list");
                            if (array.length() > 0) {
                                JSONObject fileObj = array.getJSONObject(0);
                                if (!fileObj.isNull("filefullpath")) {
                                    String picFullPath = fileObj.getString("filefullpath");
                                    // Only the part of the returned path from "/central" onward is
                                    // stored. IpointAnnDetailActivity later puts the base URL
                                    // in front of it to build the image address. The announcement
                                    // is submitted only after the upload succeeds.
                                    submitAnnounce(picFullPath.substring(picFullPath.indexOf("/central")));
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // The progress dialog is dismissed first so the error alert is not hidden behind it.
        progressDialog.dismiss();
        try {
            String message =  (response.has("message")) ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "Error:timeout" becomes "timeout". A
            // message without a colon gives indexOf -1 and is kept whole. Any exception while
            // building the alert is only printed.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 圖片庫選取結果
            case 9973:
                // The gallery branch checks only that an Intent came back, not the result code.
                // The path comes from FilePicker.getPath and is kept only if that file exists.
                if (data != null) {
                    String picturePath = FilePicker.getPath(this, data.getData());
                    File photoFile = new File(picturePath);
                    if (photoFile.exists()) {
                        this.picturePath = picturePath;
                        showPicture(this.picturePath);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            // 相機拍照結果
            case 9981:
                // The camera branch needs RESULT_OK and the file recorded when the camera was
                // chosen. The orientation is fixed before the path is stored and previewed.
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.debug(logTag, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());

                        imagePicker.fixOrientation(photoFile);
                        picturePath = photoFile.getAbsolutePath();
                        showPicture(photoFile.getAbsolutePath());
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * api:newAnnounce
     * 新增公告
     *
     * @param picFullPath 圖片路徑
     */
    private void submitAnnounce(String picFullPath) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // Requires announce to hold the dialog fields already. The picture is "" when no image
            // was chosen, or the "/central" path from the upload reply. The reply is handled in
            // onSuccess as "newAnnounce".
            announce.put("activity_uuid", data.optString("uuid"));
            announce.put("picture", picFullPath);
            new IpointApi(this).updateAnnounce("newAnnounce", schoolApp.getTargetUrlBase(), announce, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * api:getAnnounce
     * 查詢公告列表
     */
    private void loadAnnounces() {
        progressDialog.setMessage(getString(R.string.loading));
        // The reply to this request, success or failure, dismisses this progress dialog in
        // onSuccess or onFailure.
        progressDialog.show();
        try {
            JSONObject requestData = new JSONObject();
            // Only the activity uuid is sent, so the list is limited to that activity. With a
            // blank extra an empty uuid is sent.
            requestData.put("activity_uuid", data.optString("uuid"));
            new IpointApi(this).selectAnnounce("getAnnounce", schoolApp.getTargetUrlBase(), requestData, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示新增公告的 AlertDialog
     */
    private void showNewAnnounceDialog() {
        final View myView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_announce, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(myView);
        final AlertDialog dialog = builder.create();

        final EditText inputTitle = (EditText) myView.findViewById(R.id.edit_name);
        final EditText inputContent = (EditText) myView.findViewById(R.id.edit_memo);
        // Rebinds the field to this dialog's image view, so previews from showPicture go into the
        // dialog that is currently open.
        picImage = (ImageView) myView.findViewById(R.id.img_pic);
        final AlleTextView startDate = (AlleTextView) myView.findViewById(R.id.tv_sdate);
        final AlleTextView endDate = (AlleTextView) myView.findViewById(R.id.tv_edate);
        final CardView cardView = (CardView) myView.findViewById(R.id.card_pic_select);
        final AlleTextView cancelText = (AlleTextView) myView.findViewById(R.id.cancelText);
        final AlleTextView confirmText = (AlleTextView) myView.findViewById(R.id.confirmText);


        // Clears the previous dialog's fields and picture so they are not sent again with the new
        // announcement.
        announce = new JSONObject();
        picturePath = null;
        // Taken once when the dialog opens and passed to both pickers, which differ only in their
        // last argument.
        final String now = DateTools.currentTimestamp(12);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTools.showDatePicker(IpointAnnActivity.this, startDate, "yyyy/MM/dd HH:mm", now, true, "0800");
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTools.showDatePicker(IpointAnnActivity.this, endDate, "yyyy/MM/dd HH:mm", now, true, "1800");
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureSourceDialog();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = inputTitle.getText().toString();
                String content = inputContent.getText().toString();
                // Removes slashes, colons and spaces from the picked text. For example, "113/05/01
                // 08:00" becomes "11305010800".
                String sdate = startDate.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
                String edate = endDate.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");

                // 驗證輸入資料是否完整
                if (StringUtil.isBlank(title)) {
                    showAlert(getString(R.string.notice), "請輸入公告標題");
                    return;
                }

                if (StringUtil.isBlank(content)) {
                    showAlert(getString(R.string.notice), "請輸入公告內容");
                    return;
                }

                if (StringUtil.isBlank(sdate)) {
                    showAlert(getString(R.string.notice), "請輸入公告起始時間");
                    return;
                }

                if (StringUtil.isBlank(edate)) {
                    showAlert(getString(R.string.notice), "請輸入公告結束時間");
                    return;
                }

                try {
                    announce.put("title", title);
                    announce.put("content", content);
                    // Treats the first three digits as the year and adds 1911 to it. For example,
                    // "11305010800" gives 113 + 1911 = 2024 and is stored as "202405010800".
                    announce.put("sdate", String.format("%s%s", (Integer.parseInt(sdate.substring(0, 3)) + 1911), sdate.substring(3)));
                    announce.put("edate", String.format("%s%s", (Integer.parseInt(edate.substring(0, 3)) + 1911), edate.substring(3)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a picture the announcement is sent at once. With one, sending waits for
                // the upload reply in onSuccess.
                if (StringUtil.isBlank(picturePath)) {
                    submitAnnounce("");
                } else {
                    uploadFile(picturePath, 0);
                }
                // Only reached after all checks pass, so the dialog closes once the request or
                // upload has started.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 顯示照片來源的 AlertDialog
     */
    private void showPictureSourceDialog() {
        // Index 0 starts the camera and keeps the returned file in photoFile. Index 1 opens the
        // image picker, whose result comes back as code 9973.
        final String[] sources = new String[]{"相機", "圖片庫"};

        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(sources, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                photoFile = imagePicker.captureImage();
                                break;
                            case 1:
                                filePicker.pickFile("image/*");
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * 上傳檔案
     *
     * @param picturePath 檔案路徑
     * @param type        上傳檔案的類別
     */
    protected void uploadFile(String picturePath, int type) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // Offline, only a toast is shown and nothing is uploaded. Online, the reply handled in
            // onSuccess is the one whose name begins with "uploadData".
            if (schoolApp.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(this);
                // This local data shadows the activity's data field, so the field is not changed
                // here.
                JSONObject data = new JSONObject();
                data.put("file", picturePath);
                // The token here comes from SchoolApp, while the announce requests use the token
                // from accountData.
                uploader.upload(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken(), picturePath, type);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 公告列表 Adapter
     */
    public class AnnounceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public AnnounceAdapter(Context context, List<JSONObject> objects) {
            inflater = LayoutInflater.from(context);
            items = objects;
        }

        public void setItems(List<JSONObject> objects) {
            items = objects;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);
            final AnnounceViewHolder myHolder = (AnnounceViewHolder) holder;
            try {
                final String title = item.optString("title");
                final String content = item.optString("content");
                final String sdate = item.optString("sdate");

                // 將資料顯示到畫面上
                myHolder.titleView.setText(title);
                myHolder.contentView.setText(content);
                // The list row shows only the start date, formatted as yyyy-MM-dd. The end date
                // appears only on the detail screen.
                myHolder.dateView.setText(DateTools.formatPattern(sdate, true, "yyyy-MM-dd"));
                myHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointAnnActivity.this, IpointAnnDetailActivity.class);
                        // The detail screen gets the whole activity and this row's JSON as
                        // strings, and parses both again.
                        intent.putExtra("data", data.toString());
                        intent.putExtra("object", item.toString());
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_announce, parent, false);
            return new AnnounceViewHolder(view);
        }

        /**
         * Looks up the row's views once per inflated row, so onBindViewHolder can reuse them.
         */
        class AnnounceViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleView, dateView;
            AlleTextView contentView;

            AnnounceViewHolder(View view) {
                super(view);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                titleView = (AlleTextView) view.findViewById(R.id.tv_title);
                dateView = (AlleTextView) view.findViewById(R.id.tv_sdate);
                contentView = (AlleTextView) view.findViewById(R.id.tv_content);
            }
        }
    }
}
