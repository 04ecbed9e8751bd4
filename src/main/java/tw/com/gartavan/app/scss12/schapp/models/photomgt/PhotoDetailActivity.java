/*
 * Shows the full detail of one photo from the school's photo management: the image, memo, tags,
 * tag date, viewing permission and report status, plus actions to edit or report it. onCreate
 * stores the app session, inflates the layout and calls initialize, which binds views, reads the
 * photo id from the launching intent and requests the detail from PhotoMgtApi. Both requests
 * answer through the ApiCallback methods, and onSuccess routes on the apiName label given when the
 * call was made: "getPicList" renders the photo, "report" closes the progress dialog and confirms
 * the report. Returning from the edit screen reloads the detail so edits appear.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.zhy.view.flowlayout.FlowLayout;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import files.FilePicker;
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
 * Acts as its own ApiCallback for every PhotoMgtApi call and as the ActionListener for toolbar
 * actions, so results and toolbar presses come back into the methods below.
 */
public class PhotoDetailActivity extends NetworkStatusActivity implements ApiCallback,ActionListener {
    //getName() 是取得這個=Context封包下的類別名稱,lastIndexOf(".")是返回指定“子字串”在此字串中最後一次出現處的索引,
    //從右邊開始搜尋的,再來+1的目的是不顯示"."
    private final String className = this.getClass().getName().
            substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;
    private AccountData user;                          //登入後的資訊
    private LayoutInflater inflater;
    private FilePicker filePicker;
    private ImageTools imageHelper;

    private NewTagFlowLayout tagLayout;
    ImageView photoView;
    AlleTextView memoText;
    AlleTextView dateText;
    ImageView permissionPic;
    AlleTextView permissionText;
    private ImageView editBtn;
    private LinearLayout reportBtn;
    private LinearLayout reportLayout;
    private AlleTextView reportText;

    private ProgressDialog progressDialog;



    /**
     * Id of the shown photo, set from the "id" extra (0 when absent) and sent as "id" in both the
     * detail request and the report request.
     */
    private int photoId;

    /**
     * Also reads the "idarray" extra but only logs each id; the loop assumes the array extra is
     * present.
     */
    private void loadIntentExtras(){
        photoId = getIntent().getIntExtra("id", 0);
        int[] photoIds = getIntent().getIntArrayExtra("idarray");

        for(int i:photoIds){
            AppLog.log(className,"i = "+i);
        }

    }

    /**
     * Order matters: bindViews runs before loadIntentExtras and loadPhotoDetail so the views exist
     * when the async response arrives, and photoId must be read before loadPhotoDetail sends it.
     */
    private void initialize(){
        filePicker = new FilePicker(this);
        imageHelper = new ImageTools(this);
        user = AccountRepository.getInstance(this).getAccount(); //抓user
        inflater = LayoutInflater.from(this);       //inflater轉成view
        //創建一個對話框進度小天地
        progressDialog = new ProgressDialog(this);
        bindViews();
        loadIntentExtras();


        setToolbarTitle("照片管理");
        bindClickListeners();
        loadPhotoDetail();
    }

    /**
     * Needs appSession to be set already, which onCreate does before initialize, because the photo
     * height cap below reads the screen height from it.
     */
    private void bindViews(){
        tagLayout = (NewTagFlowLayout) findViewById(R.id.libflowLayout);
        photoView = (ImageView) findViewById(R.id.photoView);
        memoText = (AlleTextView) findViewById(R.id.memoText);
        dateText = (AlleTextView) findViewById(R.id.dateText);
        permissionPic = (ImageView) findViewById(R.id.permissionPic);
        permissionText = (AlleTextView) findViewById(R.id.permissionText);
        editBtn = (ImageView) findViewById(R.id.editBtn);
        reportBtn = (LinearLayout) findViewById(R.id.reportBtn);
        reportLayout = (LinearLayout) findViewById(R.id.reportLayout);
        reportText = (AlleTextView) findViewById(R.id.reportText);

        // Caps the photo at three quarters of the screen height; with a height of 96 px the limit
        // is 72 px.
        photoView.setMaxHeight(appSession.getScreenHeight()*3/4);


    }

    /**
     * Renders the first element of the detail response; an empty array shows an error dialog whose
     * confirm button closes this screen through onCancel.
     */
    private void showPhotoDetail(org.json.JSONArray para) throws JSONException {
        if(para.length()<1){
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

        final JSONObject item = para.getJSONObject(0);

        String pic = item.optString("ori_file_path");
        //設置原始圖片路徑到 picUrl變數裡面
        final String picUrl = appSession.getTargetUrlBase().concat(pic);

        // Report status "1" means the photo has been reported and "2" that an administrator took
        // it down; any other value hides the notice.
        String report = item.optString("report");
        if(report.equals("1") || report.equals("2")){
            String reportMessage = (report.equals("1"))?"該照片已被檢舉":"該照片已被管理員下架";
            reportText.setText(reportMessage);
            reportLayout.setVisibility(View.VISIBLE);
        }else{
            reportLayout.setVisibility(View.GONE);
        }

        // Glide loads the original-size file but resizes the decoded image to the screen width and
        // height to limit memory use.
        Glide.with(this)
                .load(picUrl)
                .apply(new RequestOptions()
                        .override(appSession.getScreenWidth(), appSession.getScreenHeight()))
                .into(photoView);

        // Tapping the photo opens it full screen from the same URL.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullScreenPicDialog picDialog = new FullScreenPicDialog(PhotoDetailActivity.this, picUrl);
                picDialog.show();
            }
        });

        // An empty memo is replaced by a grey prompt text inviting the user to add a note.
        String memo = item.optString("memo");
        if (memo.equals("")) {
            memoText.setTextColor(Color.parseColor("#c7c7c7"));
            memo = "為這張照片增添一點記事吧";
        }
        memoText.setText(memo);

        //tag_event
        String event = item.optString("tag_event");
        //tag_person
        String person_id = item.optString("tag_person");
        org.json.JSONArray person = item.optJSONArray("tagpersondesclist");     //專門記錄人的集合
        String cls = item.optString("tag_cls");
        // Rebuilt on every load so a reload after editing doesn't keep old tags; each entry holds
        // a "type" (event, person or cls) and a "title", and they are added in that order.
        tagItems = new ArrayList<>();

        //for的觀念，冒號前面i,tag,就是自己取的變數
        if(!event.equals("")) {
            for(String tag:event.split(",")) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "event");
                    obj.put("title",tag);
                    tagItems.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Person tags take their display names from the "tagpersondesclist" array, while the comma
        // separated "tag_person" ids are used only for the viewer check and the permission count
        // below.
        if(person != null){
            for(int i=0;i<person.length();i++){
                try {
                    JSONObject obj = new JSONObject();
                    String giveName = person.getString(i);
                    obj.put("type", "person");
                    obj.put("title",giveName);
                    tagItems.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        //登入者本人是否在被標記的人之中
        boolean star = false;
        // star becomes true if any tagged id equals the logged-in user's id; for "a,b,c" and user
        // "b" it is true.
        if(!person_id.equals("")){
            for(String tag:person_id.split(",")) {
                star |= tag.equals(user.getUserid());
            }

        }


        // Class tags are split on commas like event tags, so "c1,c2" yields two cls tags.
        if(!cls.equals("")) {
            for(String tag:cls.split(",")) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "cls");
                    obj.put("title",tag);
                    tagItems.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The adapter is created anew with the rebuilt list, so the flow layout redraws all tags
        // on each load.
        tagLayout.setAdapter(new SelectableListAdapter<JSONObject>(tagItems) {

                                 @Override
                                 public View createView(FlowLayout parent, final int index, JSONObject item) {
                                     View baseView = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);
                                     LinearLayout layout = (LinearLayout) baseView.findViewById(R.id.layout);
                                     TextView tagText = (AlleTextView) baseView.findViewById(R.id.tagText);
                                     TextView titleText = (AlleTextView) baseView.findViewById(R.id.titleText);
                                     ImageView delBtn = (ImageView) baseView.findViewById(R.id.delBtn);

                                     // Tags here are read-only, so the delete button from the
                                     // shared item layout is hidden.
                                     delBtn.setVisibility(View.GONE);
                                     // Reads the entry from the tagItems field by index rather
                                     // than the item argument; its type picks the prefix and
                                     // background colour, with "#" for events and "@" for people
                                     // and classes.
                                     JSONObject obj = tagItems.get(index);
                                     String type = obj.optString("type");
                                     titleText.setText(obj.optString("title"));

                                     switch(type) {
                                         case "event":
                                             tagText.setText("#");
                                             layout.setBackgroundResource(R.drawable.pub_bg_blue5);
                                             break;
                                         case "person":
                                             tagText.setText("@");
                                             layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                                             break;
                                         case "cls":
                                             tagText.setText("@");
                                             layout.setBackgroundResource(R.drawable.pub_bg_green3);
                                             break;
                                    }
                                     return baseView;
                                 }

                             }
        );

        //時間DateTools.java
        String tagTime = DateTools.formatWithPattern(item.optString("tag_time"), false,"71");
        dateText.setText(tagTime);

        // Permission "1" means restricted viewing; any other value is shown as public.
        String permission = item.optString("permission");
        //1代表要鎖
        if(permission.equals("1")){
            permissionPic.setImageResource(R.drawable.icon_lock);
            String permissionName = user.getName().concat("可瀏覽");

            if(!person_id.equals("")){
                // Counts tagged people other than the viewer: ids "a,b,c" with the viewer as "b"
                // give 3 - 1 = 2, shown as the viewer's name followed by "and 2 others can view".
                int personCount = person_id.split(",").length;
                if(star){
                    personCount -=1;
                }

                permissionName = String.format("%s和其他%d人可瀏覽", user.getName(), personCount);
            }
            permissionText.setText(permissionName);
        }else{
            permissionPic.setImageResource(R.drawable.icon_lock_open);
            permissionText.setText("公開");
        }
    }

    /**
     * Both buttons ignore taps that the session reports as rapid clicks, to avoid opening two
     * screens or dialogs.
     */
    private void bindClickListeners(){
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(appSession.isRapidClick()) return;

                // Reuses the launching intent with its extras, so the edit screen receives the
                // same "id" and "idarray"; request code 100 is not checked on return.
                Intent intent = getIntent();
                //getIntent抓原始的，所以打開要是PhotoEditActivity
                intent.setClass(PhotoDetailActivity.this, PhotoEditActivity.class);

                startActivityForResult(intent,100);
            }
        });

        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appSession.isRapidClick()) return;
                showReportInputDialog();
            }
        });
    }

    /**
     * Adds the toolbar fragment the first time and replaces it afterwards; commitAllowingStateLoss
     * lets the commit go through even after the state has been saved.
     */
    private void setToolbarTitle(String name){
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout) == null){
            ft.add(R.id.modeltopLayout,ToolbarFragment.newInstance(name,4));
            ft.commitAllowingStateLoss();
        }else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
            ft.commitAllowingStateLoss();
        }
    }

    private void showReportInputDialog(){
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_report, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(v);

        EditText int_memo = (EditText) v.findViewById(R.id.memoEdit);
        AlleTextView tv_nameText = (AlleTextView) v.findViewById(R.id.nameText);
        AlleTextView tv_timeText = (AlleTextView) v.findViewById(R.id.timeText);
        AlleTextView tv_confirm = (AlleTextView) v.findViewById(R.id.confirmBtn);
        AlleTextView tv_cancel = (AlleTextView) v.findViewById(R.id.cancelBtn);

        // Parents ("par" role) are shown as their name plus "的家長"; other roles as their class
        // name, a space and their name, and this same text is sent as the reporter name.
        String name = (user.getRole().equals("par"))?user.getName().concat("的家長"):user.getProClassname().concat(" ").concat(user.getName());
        String time = DateTools.formatWithPattern(DateTools.currentTimestamp(14), false, "8");

        tv_nameText.setText("檢舉人 "+name);
        tv_timeText.setText("檢舉時間 "+time);

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appSession.isRapidClick()) return;
                // Builds the "report" request with the photo id, the typed reason and the reporter
                // name; the dialog closes whether or not building the request succeeded.
                JSONObject para = new JSONObject();
                try {
                    para.put("method","report");
                    para.put("id",photoId);
                    para.put("re_memo", int_memo.getText().toString());
                    para.put("re_user_name",name);

                    submitReport(para);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown once the server has accepted a report; it only offers a button that closes it.
     */
    private void showReportResultDialog(){
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_report_result, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(v);

        AlleTextView tv_confirm = (AlleTextView) v.findViewById(R.id.confirmBtn);

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Initialised here so the field is never null before the first response; showPhotoDetail
     * replaces it on each load.
     */
    private ArrayList<JSONObject> tagItems = new ArrayList<>();

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Toolbar reset action also just closes the screen.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Closes the progress dialog for either request and shows the server message, or a generic
     * error when the response has no "message".
     */
    @Override
    public void onFailure(JSONObject resp, String apiName) {
        progressDialog.dismiss();
        try {

            String message = resp.has("message")?
                    resp.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "Error:bad id" becomes "bad id", and a
            // message without a colon stays whole because indexOf gives -1 and the substring
            // starts at 0.
            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The label "getPicList" passed to the API must match the case in onSuccess, otherwise the
     * response is ignored; no progress dialog is shown for this request.
     */
    protected void loadPhotoDetail(){
        try {
            JSONObject para = new JSONObject();
            para.put("method","getPicDetail");
            para.put("id",photoId);

            PhotoMgtApi api = new PhotoMgtApi(this);
            //在callback裡面走到onSuccess,根據传来的api里面apiName值来判断到底走哪个业务逻辑
            api.getPhoto("getPicList",appSession.getTargetUrlBase(),para,appSession.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads after any returning activity, whatever the request or result code, so the edited
     * memo, tags or permission show up.
     */
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        loadPhotoDetail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appSession is assigned before setContentView and initialize, which both depend on it
        // through bindViews and the API calls.
        super.onCreate(savedInstanceState);
        (appSession = SchoolApp.getInstance()).registerActivity(this);
        setContentView(R.layout.models_photo_detail);
        initialize();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the screen; repeated key events from holding the
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the progress dialog before sending so it covers the whole request; an exception while
     * sending is only printed.
     */
    protected void submitReport(JSONObject para){
        try {
            // The progress dialog stays up until the "report" response reaches onSuccess or
            // onFailure.
            progressDialog.show();

            PhotoMgtApi api = new PhotoMgtApi(this);
            api.updatePhoto("report", appSession.getTargetUrlBase(),
                    para, appSession.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every response, then dispatches on the label given when the request was made; unknown
     * labels do nothing.
     */
    @Override
    public void onSuccess(org.json.JSONArray para, String apiName, JSONObject resp) throws JSONException {
        AppLog.log(className,"ApiName = "+apiName+" para = "+para);
        switch(apiName){
            case "getPicList":
                showPhotoDetail(para);
                break;
            case "report":
                progressDialog.dismiss();
                showReportResultDialog();
                break;
        }
    }

}
