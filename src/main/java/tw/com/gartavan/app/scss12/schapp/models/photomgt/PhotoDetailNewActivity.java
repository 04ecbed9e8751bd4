/*
 * Shows a swipeable pager of photo records, one page per id passed in the starting intent, and
 * lets the user view each photo full screen, open an editor or report it. The page list starts as
 * stubs holding only an id. Binding a stub page sends a detail request, and the success callback
 * swaps the server record into the same slot and refreshes the adapter. A report submission or a
 * return from the editor triggers a fresh detail request, so the shown page follows server state.
 * The photoList and photoId fields are shared by the adapter, the dialogs and the network
 * callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zhy.view.flowlayout.TagFlowLayout;

import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;

import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ApiCallback for each PhotoMgtApi request it makes, routing responses by the api name
 * string passed with the request. It is also the ActionListener whose cancel and reset actions
 * close the screen.
 */
public class PhotoDetailNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the simple class name for log tags: for a name like a.b.C, lastIndexOf(".") finds
     * the last dot and the substring after it gives C; with no dot, -1 + 1 starts at 0 and the
     * whole name is used.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private FilePicker fileHelper;
    private ImageTools imageHelper;
    private AccountData userInfo;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private PhotoAdapter photoAdapter;
    private SchoolApp session;
    private ViewPager2 viewPager;
    /**
     * Id of the photo to reload after a report or an editor result; it is set from the intent's
     * "id" extra at start and overwritten by each report dialog with the reported id.
     */
    private int photoId;
    /**
     * Tag chips for the page being bound; replaced with a fresh list on every bind, so it holds
     * only the last bound page's tags.
     */
    private ArrayList<JSONObject> tagItems = new ArrayList<>();
    /**
     * One JSON object per pager page, in intent order; each begins as a stub with only "id" and is
     * replaced by the full server record once its detail response arrives.
     */
    private final ArrayList<JSONObject> photoList = new ArrayList<>();


    /**
     * Builds the stub list from the intent and moves the pager to the page of the requested photo.
     * Example: idarray {5, 9, 12} with id 9 gives three stubs and page 1; if the id is absent the
     * pager goes to page 0, and if it occurs twice the later index wins. Needs photoAdapter and
     * viewPager set up first, since it notifies the one and moves the other.
     */
    private void loadIntentIds() {
        photoId = getIntent().getIntExtra("id", 0);
        int[] ids = getIntent().getIntArrayExtra("idarray");
        int currentPos = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == photoId) {
                currentPos = i;
            }
            JSONObject newPicData = new JSONObject();
            try {
                newPicData.put("id", ids[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            photoList.add(newPicData);
        }
        // The adapter is told of the new pages before the pager moves, so that currentPos lies
        // within its item count.
        photoAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPos);
    }


    /**
     * Order matters: the adapter is created before the pager so the pager can take it, and the
     * pager is set up before loadIntentIds, which notifies the adapter and moves the pager. The
     * final loadPhotos requests the opened photo's full record; other pages request theirs as they
     * are bound.
     */
    private void initData() {
        fileHelper = new FilePicker(this);
        imageHelper = new ImageTools(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        photoAdapter = new PhotoAdapter(this);
        initViewPager();
        loadIntentIds();
        showTitleFragment("照片管理");
        initPlaceholder();
        loadPhotos(photoId);
    }

    private void initViewPager() {
        viewPager = (ViewPager2) findViewById(R.id.container);
        viewPager.setAdapter(photoAdapter);
    }

    /**
     * Applies a detail response. An empty array shows an error dialog whose confirm button closes
     * the screen through onCancel. Otherwise the first record replaces the first photoList entry
     * with the same id, keeping its position; if no entry matches, the list is unchanged but the
     * adapter is still refreshed.
     */
    private void updatePhotoItem(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到照片資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    }).show();
            return;
        }
        JSONObject newData = jsonArray.getJSONObject(0);
        int itemId = newData.optInt("id");
        for (int i = 0; i < photoList.size(); i++) {
            int oldItemId = photoList.get(i).optInt("id");
            if (itemId == oldItemId) {
                photoList.remove(i);
                photoList.add(i, newData);
                break;
            }
        }
        // When the new record carries ori_file_path, rebinding finds it and shows the image
        // instead of sending another detail request.
        photoAdapter.notifyDataSetChanged();
    }

    private void initPlaceholder() {

    }

    /**
     * Puts a ToolbarFragment with the given title into the top container, adding it when the
     * container is empty and replacing the existing fragment otherwise. commitAllowingStateLoss
     * lets the commit go through even after the activity's state has been saved, at the cost of
     * that change possibly being lost on restore.
     */
    private void showTitleFragment(String title) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the report form for the photo with reportId and records that id in photoId, so the
     * reload after a successful report fetches the reported photo. The reporter line depends on
     * role: for "par" it is the account name followed by a suffix, otherwise the position name, a
     * space and the account name. The report time is shown in the form but is not put into the
     * request.
     */
    private void showReportDialog(final int reportId) {
        this.photoId = reportId;
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog = inflater.inflate(R.layout.dialog_photomgt_report, null);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(dialog);

        final EditText memoEdit = dialog.findViewById(R.id.memoEdit);
        AlleTextView nameText = dialog.findViewById(R.id.nameText);
        AlleTextView timeText = dialog.findViewById(R.id.timeText);
        AlleTextView confirmBtn = dialog.findViewById(R.id.confirmBtn);
        AlleTextView cancelBtn = dialog.findViewById(R.id.cancelBtn);

        final String reportName;
        final String reportTime;
        if (userInfo.getRole().equals("par")) {
            reportName = userInfo.getName().concat("的家長");
        } else {
            reportName = userInfo.getPosname().concat(" ").concat(userInfo.getName());
        }
        reportTime = DateTools.formatWithPattern(DateTools.currentTimestamp(14), false, "8");

        nameText.setText("檢舉人 " + reportName);
        timeText.setText("檢舉時間 " + reportTime);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A quick repeat tap, as judged by session.isRapidClick, returns before another
                // report is built.
                if (session.isRapidClick()) {
                    return;
                }
                // Request body: method "report", the photo id, the memo text as typed and the
                // reporter name. submitReport sends it with api name "report", which onSuccess
                // uses to route the reply.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("method", "report");
                    jsonObject.put("id", reportId);
                    jsonObject.put("re_memo", memoEdit.getText().toString());
                    jsonObject.put("re_user_name", reportName);
                    submitReport(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes after the send attempt whether or not building the request
                // threw.
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Confirms that a report went through; its only button closes the dialog.
     */
    private void showReportResultDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog = inflater.inflate(R.layout.dialog_photomgt_report_result, null);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(dialog);

        AlleTextView confirmBtn = dialog.findViewById(R.id.confirmBtn);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The back key, onReset2 and the empty-result error dialog all close the screen through here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Shows the server's error text without the prefix up to the first colon, or a stock error
     * string when the response has no "message". Example: "E1:No such photo" gives "No such
     * photo"; a message with no colon keeps all of it, since indexOf gives -1 and the substring
     * starts at 0. Any exception while building the dialog is only printed.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        progressDialog.dismiss();
        try {
            String errorMessage = "";
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            final String errorString = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for any returning activity regardless of request or result code: it reloads the photo
     * in photoId and sets RESULT_OK as this screen's own result for whoever started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadPhotos(photoId);
        setResult(Activity.RESULT_OK);
    }

    /**
     * session must be assigned before initData, because the detail request sent from initData and
     * the view holders built later read the base URL, token and screen size from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_detail_new);
        initData();
    }

    /**
     * Only the first back key event closes the screen; auto-repeated back events (repeat count
     * above zero) and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Asks the server for one photo's full record. The body's method is "getPicDetail", but the
     * api name passed is "getPicList", and that name is what onSuccess switches on to call
     * updatePhotoItem. Failures to build or send are only printed.
     */
    protected void loadPhotos(int photoId) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("method", "getPicDetail");
            jsonRequest.put("id", photoId);
            new PhotoMgtApi(this)
                    .getPhoto(
                            "getPicList",
                            session.getTargetUrlBase(),
                            jsonRequest,
                            session.getAccessToken()
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown before sending so it covers the request until onSuccess or
     * onFailure dismisses it.
     */
    protected void submitReport(JSONObject jsonObject) {
        try {
            progressDialog.show();
            new PhotoMgtApi(this)
                    .updatePhoto(
                            "report",
                            session.getTargetUrlBase(),
                            jsonObject,
                            session.getAccessToken()
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Responses are dispatched by the api name given when the request was sent; names other than
     * the two handled here are logged and ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "getPicList":
                updatePhotoItem(jsonArray);
                break;
            // The progress dialog shown in submitReport is dismissed here on success. A failed
            // report goes through onFailure, which dismisses it there.
            case "report":
                progressDialog.dismiss();
                setResult(Activity.RESULT_OK);
                showReportResultDialog();
                // Reloads photoId, which showReportDialog set to the reported photo, so that page
                // picks up the new report state.
                loadPhotos(photoId);
                break;
        }
    }

    /**
     * Pages are built straight from photoList, so any change to that list must be followed by a
     * notify call to keep the pager in step.
     */
    class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        /**
         * Holds one page's views; the photo height cap is applied once when the holder is created,
         * not on each bind.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            TagFlowLayout tagLayout;
            AlleTextView memoText;
            AlleTextView dateText;
            ImageView permissionIcon;
            AlleTextView permissionText;
            ImageView editBtn;
            LinearLayout reportBtn;
            LinearLayout reportLayout;
            AlleTextView reportText;
            ImageView leftBtn;
            ImageView rightBtn;

            PhotoViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.photoView);
                tagLayout = itemView.findViewById(R.id.libflowLayout);
                memoText = itemView.findViewById(R.id.memoText);
                dateText = itemView.findViewById(R.id.dateText);
                permissionIcon = itemView.findViewById(R.id.permissionPic);
                permissionText = itemView.findViewById(R.id.permissionText);
                editBtn = itemView.findViewById(R.id.editBtn);
                reportBtn = itemView.findViewById(R.id.reportBtn);
                reportLayout = itemView.findViewById(R.id.reportLayout);
                reportText = itemView.findViewById(R.id.reportText);
                leftBtn = itemView.findViewById(R.id.leftBtn);
                rightBtn = itemView.findViewById(R.id.rightBtn);
                // Caps the photo height at three quarters of the screen height value. For
                // example, 96 gives 72.
                photoView.setMaxHeight(session.getScreenHeight() * 3 / 4);
            }
        }

        private PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return photoList.size();
        }

        /**
         * Inflates each page with the activity's inflater, using parent only for layout parameters
         * and leaving attachment to the pager's RecyclerView.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = PhotoDetailNewActivity.this.inflater.inflate(R.layout.models_photo_detail_new_item, parent, false);
            return new PhotoViewHolder(view);
        }

        /**
         * A page whose ori_file_path is missing or null shows a camera placeholder and sends a
         * detail request; a full record fills every view. The listeners capture pos and id at bind
         * time, so they act on the page this holder shows now.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            final JSONObject data = photoList.get(pos);
            AppLog.debug(logTag, "data = " + data);
            final int id = data.optInt("id");
            if (data.isNull("ori_file_path")) {
                loadPhotos(id);
                viewHolder.photoView.setImageResource(R.drawable.icon_camera_white);
            } else {
                final String urlString = data.optString("ori_file_path");
                // The image URL is the server base URL followed by the record's relative
                // path.
                final String url = session.getTargetUrlBase().concat(urlString);
                final String report = data.optString("report");
                // Report value "1" or "2" shows one of two banners and hides the report button;
                // any other value, including a missing one, hides the banner and offers the
                // button.
                if (report.equals("1") || report.equals("2")) {
                    final String reportString = report.equals("1") ? "該照片已被檢舉" : "該照片已被管理員下架";
                    viewHolder.reportText.setText(reportString);
                    viewHolder.reportLayout.setVisibility(View.VISIBLE);
                    viewHolder.reportBtn.setVisibility(View.GONE);
                } else {
                    viewHolder.reportLayout.setVisibility(View.GONE);
                    viewHolder.reportBtn.setVisibility(View.VISIBLE);
                }
                // Glide is asked to size the image to the screen width and height rather than to
                // the view's measured size.
                Glide.with(PhotoDetailNewActivity.this)
                        .load(url)
                        .apply(new RequestOptions()
                                .override(session.getScreenWidth(), session.getScreenHeight()))
                        .into(viewHolder.photoView);
                viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FullScreenPicDialog(PhotoDetailNewActivity.this, url).show();
                    }
                });
                // An empty or missing memo is shown as grey placeholder text instead.
                String memo = data.optString("memo");
                if (memo.equals("")) {
                    viewHolder.memoText.setTextColor(Color.parseColor("#c7c7c7"));
                    memo = "為這張照片增添一點記事吧";
                }
                viewHolder.memoText.setText(memo);
                final String tagEvent = data.optString("tag_event");
                final String tagPerson = data.optString("tag_person");
                final JSONArray eventsArray = data.optJSONArray("tagpersondesclist");
                final JSONArray clsArray = data.optJSONArray("tagclsnamelist");
                final String tagCls = data.optString("tag_cls");
                // Chips are built in a fixed order: events split from the comma list tag_event,
                // then names from tagpersondesclist, then class names from tagclsnamelist.
                // tag_person itself produces no chips; it is only used to find whether the current
                // user is among the tagged people and to count viewers.
                tagItems = new ArrayList<>();
                // Splitting "a,b" gives two event chips; a trailing comma adds none because
                // String.split drops trailing empty strings.
                if (!tagEvent.equals("")) {
                    String[] events = tagEvent.split(",");
                    for (String event : events) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "event");
                            jsonObject.put("title", event);
                            tagItems.add(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (eventsArray != null) {
                    for (int eventIndex = 0; eventIndex < eventsArray.length(); eventIndex++) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            final String title = eventsArray.getString(eventIndex);
                            jsonObject.put("type", "person");
                            jsonObject.put("title", title);
                            tagItems.add(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // isAuthor ends true when any comma-separated entry of tag_person equals the
                // account identity.
                boolean isAuthor = false;
                if (!tagPerson.equals("")) {
                    String[] persons = tagPerson.split(",");
                    for (String person : persons) {
                        if (person.equals(userInfo.getIdentity())) {
                            isAuthor = true;
                        }
                    }
                }
                if (clsArray != null) {
                    for (int clsIndex = 0; clsIndex < clsArray.length(); clsIndex++) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            final String title = clsArray.getString(clsIndex);
                            jsonObject.put("type", "cls");
                            jsonObject.put("title", title);
                            tagItems.add(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Each chip shows its title with a "#" prefix and the event background for events,
                // or an "@" prefix with the person or class background for the other two types;
                // the delete icon is always hidden here.
                viewHolder.tagLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(tagItems) {
                    @Override
                    public View getView(FlowLayout parent, int position, JSONObject t) {
                        View newView = PhotoDetailNewActivity.this.inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);
                        LinearLayout tagLayout = newView.findViewById(R.id.layout);
                        AlleTextView tagText = newView.findViewById(R.id.tagText);
                        AlleTextView titleText = newView.findViewById(R.id.titleText);
                        ImageView delBtn = newView.findViewById(R.id.delBtn);

                        delBtn.setVisibility(View.GONE);
                        JSONObject ti = tagItems.get(position);
                        final String type = ti.optString("type");
                        final String title = ti.optString("title");
                        titleText.setText(title);
                        switch (type) {
                            case "event":
                                tagText.setText("#");
                                tagLayout.setBackgroundResource(R.drawable.pub_bg_blue5);
                                break;
                            case "person":
                            case "cls":
                                tagText.setText("@");
                                tagLayout.setBackgroundResource(type.equals("person") ? R.drawable.pub_bg_pink3 : R.drawable.pub_bg_green3);
                                break;
                        }
                        return newView;
                    }
                });


                final String mDate = DateTools.formatWithPattern(data.optString("tag_time"), false, "71");
                viewHolder.dateText.setText(mDate);
                // Permission "1" marks the photo public; any other value is shown as restricted to
                // the user plus the other tagged people. Example: tag_person "a,b,c" gives 2
                // others when the user's identity is one of the three and 3 otherwise; an empty
                // tag_person names only the user.
                if (data.optString("permission").equals("1")) {
                    viewHolder.permissionIcon.setImageResource(R.drawable.icon_lock_open);
                    viewHolder.permissionText.setText("公開");
                } else {
                    viewHolder.permissionIcon.setImageResource(R.drawable.icon_lock);
                    final String name = userInfo.getName();
                    String perString = name.concat("可瀏覽");
                    if (!tagPerson.equals("")) {
                        perString = String.format("%s和其他%d人可瀏覽", userInfo.getName(), isAuthor ? tagPerson.split(",").length - 1 : tagPerson.split(",").length);
                    }
                    viewHolder.permissionText.setText(perString);
                }

                // The edit button shows only for role "sch", and then only when
                // PhotoListActivity.authCode is "4", the user uploaded the photo, or one of the
                // photo's class tags yields a class id that CourseCache lists for this user; every
                // other role never sees it.
                if (userInfo.getRole().equals("sch")) {
                    boolean isClsTea = false;
                    if (!tagCls.equals("")) {
                        String[] clss = tagCls.split(",");
                        for (String tempCls : clss) {
                            // A class tag shorter than seven characters makes substring throw; the
                            // outer catch skips that tag and the loop goes on to the next.
                            try {
                                // the class id sits at characters 4 to 6 of each class tag
                                String clsid = tempCls.substring(4, 7);
                                AppLog.debug(logTag, "classid = " + clsid);
                                try {
                                    if (CourseCache.getInstance(PhotoDetailNewActivity.this)
                                            .containsId(userInfo.getUserid(), clsid)) {
                                        isClsTea = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    AppLog.debug(logTag, "PhotoListActivity.auth = " + PhotoListActivity.authCode);
                    AppLog.debug(logTag, "data.optString(\"uploader\") = " + data.optString("uploader"));
                    AppLog.debug(logTag, "isClsTea = " + isClsTea);
                    if (!(PhotoListActivity.authCode.equals("4") || data.optString("uploader").equals(userInfo.getIdentity()) || isClsTea)) {
                        viewHolder.editBtn.setVisibility(View.GONE);
                    } else {
                        viewHolder.editBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.editBtn.setVisibility(View.GONE);
                }
                // The editor opens with request code 100 and the photo id; its return lands in
                // onActivityResult, which reloads and sets the result.
                viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (session.isRapidClick()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("id", id);
                        intent.setClass(PhotoDetailNewActivity.this, PhotoEditActivity.class);
                        startActivityForResult(intent, 100);
                    }
                });
                viewHolder.reportBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (session.isRapidClick()) {
                            return;
                        }
                        showReportDialog(id);
                    }
                });
                // The left and right arrows move one page and do nothing at the ends; with three
                // pages, right on page 2 and left on page 0 are ignored.
                viewHolder.leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pos > 0) {
                            viewPager.setCurrentItem(pos - 1);
                        }
                    }
                });
                viewHolder.rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pos < photoList.size() - 1) {
                            viewPager.setCurrentItem(pos + 1);
                        }
                    }
                });
            }
        }
    }
}
