/*
 * Shows a scrollable list of school announcements from the server. Each row has an importance
 * label, a publication period, folded or full content, two optional reference links and attachment
 * downloads. Loading takes two requests: initData calls requestAnnounceList, whose reply under
 * "getImpType" fills impTypeMap, and onSuccess then calls requestImpTypes, whose reply under
 * "getAnnounceList" goes to showAnnounceList. The importance labels must therefore be in place
 * before any row binds. Tapping an attachment builds a server URL and hands it to FileDownloader,
 * and onDownloadComplete opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.models.announce;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.AnnounceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

/**
 * Acts as the listener for three sources at once: API replies arrive through onSuccess and
 * onFailure, toolbar actions through onConfirm, onCancel and onReset2, and finished downloads
 * through onDownloadComplete.
 */
public class NewAnnounceActivity extends NetworkStatusActivity implements ApiCallback , ActionListener , DownloadCallback {
    /**
     * Keeps only the text after the last dot of the full class name, so "a.b.NewAnnounceActivity"
     * becomes "NewAnnounceActivity"; it is used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    // 各控制項
    private AlleTextView noDataView;
    /**
     * Maps an importance id, stored as a string such as "3", to its display name; rows look up
     * their opn_impt value here, and an id with no entry gives a null label.
     */
    private final HashMap<String, String> impTypeMap = new HashMap();

    /**
     * Views must be found before the request goes out, because the reply handlers write to
     * noDataView and recyclerView.
     */
    private void initData(){
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        findViews();
        setupTopFragment();
        initListeners();
        // Starts the chain by sending the importance-type request; the announcement list is asked
        // for only after that reply arrives.
        requestAnnounceList();

        // The dialog is shown after the request is sent. It closes in onSuccess or onFailure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    public void onConfirm(){

    }

    @Override
    public void onCancel(){
        // Cancelling from the toolbar simply closes the screen.
        finish();
    }


    @Override
    public void onReset2(){

    }


    /**
     * Sends the announcement-list request with an empty parameter object; it is called from
     * onSuccess once the importance types are stored.
     */
    protected void requestImpTypes(){
        JSONObject para = new JSONObject();
        AnnounceApi api=new AnnounceApi(this);
        api.fetchAnnounceList(session.getTargetUrlBase() , para , session.getToken());
    }

    /**
     * Sends the importance-type request with type "1"; a failure while building the parameters is
     * only printed, which leaves the loading dialog open.
     */
    protected void requestAnnounceList(){
        try {
            JSONObject para=new JSONObject();
            para.put("type" , "1");
            AnnounceApi api=new AnnounceApi(this);
            api.fetchImpType(session.getTargetUrlBase() , para , session.getToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registered with the app session before the layout is set and loading starts.
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_new_announce);

        initData();

    }


    /** Web請求完成後會呼叫此函式 */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra)  throws JSONException{
        AppLog.log(className , "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // The dialog is dismissed on every reply, so it also closes after the first of the two
        // requests and is not reopened for the second.
        progressDialog.dismiss();
        switch (apiName){
            case "getAnnounceList":
                // 沒有內容
                if(para.length() > 0){
                    // noDataView is only ever hidden here; an empty list leaves it at whatever
                    // visibility the layout gives it.
                    noDataView.setVisibility(View.GONE);
                }
                this.showAnnounceList(para);

                break;
            case "getImpType":
                // Each element must carry an integer "id" and a string "name"; a missing field
                // throws JSONException out of this method before the list request is sent.
                for(int i = 0; i < para.length(); i++) {
                    JSONObject data = para.getJSONObject(i);

                    int id = data.getInt("id");
                    String name = data.getString("name");

                    impTypeMap.put(String.valueOf(id) , name);
                }
                // The list is requested only now, so every row can find its importance name in
                // impTypeMap.
                this.requestImpTypes();
                break;
            default:break;
        }
    }

    /**
     * Marks each announcement with a "fold" flag and installs a fresh adapter, replacing any
     * previous one.
     */
    private void showAnnounceList(JSONArray dataList) throws  JSONException{
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject obj = dataList.optJSONObject(i);

            String opn_content = "";
            // Items without opn_content are measured as empty text and are never folded.
            if (obj.has("opn_content")) {
                opn_content = obj.optString("opn_content");
            }

            // Length is measured after HTML is turned into plain text, so tags do not count; 150
            // visible characters gives fold true, exactly 100 gives false.
            boolean fold = String.valueOf(Html.fromHtml(opn_content)).length() > 100;  // 100字後會被限制
            obj.put("fold" , fold);
            list.add(obj);
        }
        AppLog.log(this.className , "data = " + list);

        AnnounceAdapter adapter = new AnnounceAdapter(this, list);
        // A new layout manager and adapter are set on every call rather than updating an existing
        // adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    /** 透過findViewById或相關函式取得相關控制項
     * ex: int = (int)findViewById(R.id.some_id_in_xml)
     */
    private void findViews(){
        noDataView = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }


    private void initListeners(){

    }


    /** 設置上方工具列 */
    private void setupTopFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the toolbar the first time and replaces it if one is already in the container, so
        // the container holds a single toolbar; committing with state loss avoids an exception if
        // state was already saved.
        if(fm.findFragmentById(R.id.modeltopLayout)==null){
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("公告管理", 4));
            ft.commitAllowingStateLoss();
        } else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("公告管理", 4));
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Binds each announcement JSONObject to a row; the list is shared with click handlers, which
     * change the objects in place and then redraw.
     */
    public class AnnounceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public AnnounceAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        class AnnounceViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView periodText;
            AlleTextView importanceText;
            AlleTextView contentText;
            AlleTextView manText;
            AlleTextView timeText;
            AlleTextView isReadText;
            ImageView importanceImg;
            LinearLayout fileLayout;
            AlleTextView refLink1Text;
            AlleTextView refLink2Text;

            AnnounceViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.ann_title);
                periodText = itemView.findViewById(R.id.ann_period);
                importanceText = itemView.findViewById(R.id.ann_importance);
                contentText = itemView.findViewById(R.id.ann_content);
                manText = itemView.findViewById(R.id.ann_man);
                timeText = itemView.findViewById(R.id.mod_time);
                isReadText = itemView.findViewById(R.id.ann_isRead);
                importanceImg = itemView.findViewById(R.id.ann_importanceImg);
                fileLayout = itemView.findViewById(R.id.fileLinear);
                refLink1Text = itemView.findViewById(R.id.urlText1);
                refLink2Text = itemView.findViewById(R.id.urlText2);
            }
        }

        /**
         * Redraws every row, used after a row's fold flag is cleared.
         */
        public void refreshList() {
            AppLog.log(className , "list = " + items);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Holders are reused, so every view below is set or hidden on each bind to clear
            // values left by an earlier row.
            JSONObject item = items.get(position);
            AnnounceViewHolder viewHolder = (AnnounceViewHolder) holder;

            // 處存比對用
            int id = item.optInt("id");
            JSONArray attach = item.has("attach") ? item.optJSONArray("attach") : new JSONArray();
            JSONArray oldattach = item.has("oldattach") ? item.optJSONArray("oldattach") : new JSONArray();

            // 抓取對應欄位資料
            String title = item.has("opn_title") ? item.optString("opn_title") : "";
            String sdate = item.has("opn_sdate") ? item.optString("opn_sdate") : "";
            String edate = item.has("opn_edate") ? item.optString("opn_edate") : "";
            String impt = item.has("opn_impt") ? item.optString("opn_impt") : "";
            String content = item.has("opn_content") ? item.optString("opn_content") : "";

            String man = item.has("con_croom") ? item.optString("con_croom") : "";
            String num = item.has("con_cpos") ? item.optString("con_cpos") : "";

            String days = item.has("days") ? item.optString("days") : "";
            String date = item.has("con_time") ? item.optString("con_time") : "";
            String cid = item.has("opn_uuid") ? item.optString("opn_uuid") : "";
            String link1 = item.has("opn_urla") ? item.optString("opn_urla") : "";
            String link2 = item.has("opn_urlb") ? item.optString("opn_urlb") : "";
            // optBoolean gives false when "fold" is absent, so such items show full text.
            Boolean fold = item.optBoolean("fold");

            // 設置值
            viewHolder.titleText.setText(title);
            // Both dates are reformatted as "yyyy-MM-dd" and joined with the period wording.
            viewHolder.periodText.setText(String.format("%s 公告至 %s", DateTools.formatPattern(sdate, false, "yyyy-MM-dd"), DateTools.formatPattern(edate, false, "yyyy-MM-dd")));
            viewHolder.importanceText.setText(impTypeMap.get(impt));
            viewHolder.manText.setText(String.format("%s %s ", man, num));
            viewHolder.timeText.setText(DateTools.timeAgo(date).concat("發布"));

            // 判斷是否為顯示全文
            String new_content = String.valueOf(Html.fromHtml(content));
            // Because fold is true only when the plain text is over 100 characters, substring(0,
            // 100) cannot run past the end; 150 characters shows the first 100 followed by the
            // "more" marker.
            if (fold) {
                viewHolder.contentText.setText(String.format("%s...(更多)", new_content.substring(0 , 100)));

                viewHolder.contentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Clearing the flag on the shared object makes the next bind take the
                            // full-text branch.
                            items.get(position).put("fold" , false);
                            refreshList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // When the text is not folded, tapping it has no effect set here, though a
                // listener left by an earlier folded bind of this holder stays attached.
                viewHolder.contentText.setText(Html.fromHtml(content));
            }

            // 文字加底線
            SpannableString link1Label = new SpannableString("參考連結一");
            link1Label.setSpan(new UnderlineSpan(), 0, link1Label.length(), 0);
            viewHolder.refLink1Text.setText(link1Label);

            SpannableString link2Label = new SpannableString("參考連結二");
            link2Label.setSpan(new UnderlineSpan(), 0, link2Label.length(), 0);
            viewHolder.refLink2Text.setText(link2Label);

            // 判斷參考連結值
            if (link1.equals("")) {
                viewHolder.refLink1Text.setVisibility(View.GONE);
            } else {
                viewHolder.refLink1Text.setVisibility(View.VISIBLE);
                viewHolder.refLink1Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri webPage = Uri.parse(link1);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                        startActivity(intent);
                    }
                });
            }

            if (link2.equals("")) {
                viewHolder.refLink2Text.setVisibility(View.GONE);
            } else {
                viewHolder.refLink2Text.setVisibility(View.VISIBLE);
                viewHolder.refLink2Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri webPage = Uri.parse(link2);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                        startActivity(intent);
                    }
                });
            }

            // 判斷是否有參考資料
            JSONArray my_attach = attach.length() > 0 ? attach : (oldattach.length() > 0 ? oldattach : new JSONArray());
            int type = attach.length() > 0 ? 1 : (oldattach.length() > 0 ? 2 : 0);

            // The attachment area is shown when either array has entries and hidden otherwise.
            if (attach.length() > 0) {
                viewHolder.fileLayout.setVisibility(View.VISIBLE);
            } else {
                if (oldattach.length() > 0) {
                    viewHolder.fileLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.fileLayout.setVisibility(View.GONE);
                }
            }

            /* 多個檔案情況 */
            AppLog.log(className , "my_attach = " + my_attach);

            // With type 0 no file rows are built, so rows from an earlier bind stay in the hidden
            // area.
            if(type != 0){
                LayoutInflater inflater = LayoutInflater.from(NewAnnounceActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Clears file rows left by the previous item this holder showed before adding the
                // current ones.
                viewHolder.fileLayout.removeAllViews();

                for (int i = 0; i < my_attach.length(); i++) {
                    LinearLayout inflatedLayout = (LinearLayout) inflater.inflate(R.layout.activity_new_announce_item, null);

                    // The id used to find the label comes from a library's R class rather than
                    // this app's.
                    AlleTextView textView = inflatedLayout.findViewById(com.youth.banner.R.id.text);
                    JSONObject data = my_attach.optJSONObject(i);

                    String filename = data.has("filename") ? data.optString("filename") : "";
                    String path = data.optString("path");

                    // 添加底線
                    SpannableString content_string = new SpannableString(filename);
                    content_string.setSpan(new UnderlineSpan(), 0, content_string.length(), 0);
                    textView.setText(content_string);

                    // 點擊事件
                    int work_type = type;
                    int old_id = id;
                    String old_filename = filename;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For type 1 the URL is built from the announcement id and file name,
                            // such as base + "/central/" + school number +
                            // "/photoes/announce/42/a.pdf" for id 42 and "a.pdf"; for type 2 it is
                            // base + "/central/" + school number + "/photoes" + the attachment's
                            // path.
                            String pos_url = work_type == 1 ? session.getTargetUrlBase() + "/central/" + accountData.getSchno() + "/photoes/announce/" + old_id + "/" + old_filename :
                                    session.getTargetUrlBase() + "/central/" + accountData.getSchno() + "/photoes" + path;

                            downloadFile(pos_url , old_filename);
                        }
                    });

                    inflatedLayout.setLayoutParams(layoutParams);
                    viewHolder.fileLayout.addView(inflatedLayout);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout, so viewType is ignored.
            View view = inflater.inflate(R.layout.models_announce_index_list_item_new, parent, false);
            return new AnnounceViewHolder(view);
        }
    }

    /* 下載檔案 */
    private void downloadFile(String fileUrl , final String fileName){
        AppLog.log(className , "file url = " + fileUrl);

        // The download result comes back through onDownloadComplete on this activity.
        FileDownloader.download(NewAnnounceActivity.this, fileUrl, fileName);
    }

    /* Callback */
    @Override
    public void onDownloadComplete(JSONObject responseJson, final String path) {
        // The work is posted to the UI thread because it shows a Toast and starts another screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewAnnounceActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(className, "path = " + path);

                // From Android 10 the path is treated as a content Uri; on older versions it is
                // resolved to a File, and a failure there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(NewAnnounceActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.getFile(path);
                        FilePicker.openFile(NewAnnounceActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {

        try {
            // Runs inside the try, so any failure while building the message is only printed.
            progressDialog.dismiss();

            String message = "";
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, so "Error: timeout" becomes " timeout"; with
            // no colon indexOf gives -1 and the whole message is kept.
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

}
