/*
 * Shows, for one class and one date, which students' parents have signed the homework book, and
 * lets a logged-in school user remind parents who have not. onCreate runs initView, which reads
 * the class and date from the intent, builds the bars and views, fills a placeholder list from the
 * local student store, then requests the settings text. When that "getText" reply arrives, its
 * extra becomes the settings object and the per-date sign list is requested; the "getHmrply" reply
 * rebuilds the list through applySignStatus. A confirmed reminder posts a notification, and its
 * success triggers a second record call to the point service.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.AppMessageApi;
import app.api.EduPointService;
import app.api.HomeBookApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class HMBookSignListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

    /**
     * Simple class name used as the log tag.
     */
    private final String className;

    private AccountData userAccount;
    private SchoolApp schoolApp;
    private LayoutInflater inflater;
    private SignListAdapter adapter;

    private LinearLayout notifyAllLayout;
    private LinearLayout countLayout;
    private AlleTextView countText, classText, noDataText;
    private RecyclerView recyclerView;

    private BaseClassInfo classInfo;
    /**
     * Shared with the inner adapter, which reads this field on every count and bind;
     * applySignStatus swaps in a new list, so notifyDataSetChanged must follow any reassignment.
     */
    private ArrayList<JSONObject> signList = new ArrayList<>();

    /**
     * The initializer is only a default: readIntentExtras overwrites date from the intent, and
     * getStringExtra yields null when the extra is absent.
     */
    private String classId, date = DateTools.currentTimestamp(8);
    private boolean hasPermission = false;
    /**
     * Starts empty so every optBoolean flag lookup returns false until the "getText" reply
     * replaces it.
     */
    private JSONObject settings = new JSONObject();

    public HMBookSignListActivity() {
        // Keeps the text after the last dot, e.g. "a.b.HMBookSignListActivity" becomes
        // "HMBookSignListActivity"; with no dot, indexOf gives -1 and the whole name is kept.
        className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    }

    /**
     * Must run before setupDateBar and loadStudents, which both depend on date and classId.
     */
    private void readIntentExtras() {
        date = this.getIntent().getStringExtra("nowDate");
        classId = this.getIntent().getStringExtra("classid");
    }

    private void initView() {
        userAccount = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new SignListAdapter(this);

        // Order matters: bindViews has to run before loadStudents, which writes to classText,
        // countText and recyclerView, and requestSignData comes last so the settings reply finds
        // the views and adapter ready.
        readIntentExtras();
        setupTopBar("聯絡簿簽名");
        setupDateBar();
        bindViews();
        bindNotifyAllButton();
        loadStudents();
        requestSignData();
    }

    /**
     * Builds one reminder for every unsigned student in signList and shows it in a confirm dialog;
     * JSONException from reading a row propagates to the click handler, which only prints it.
     */
    private void showNotifyAllDialog() throws JSONException {
        LayoutInflater inflater = LayoutInflater.from(HMBookSignListActivity.this);
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(HMBookSignListActivity.this);
        AlertDialog dialog = builder.create();
        dialog.setView(view);

        AlleTextView title = view.findViewById(com.youth.banner.R.id.title);
        AlleTextView message = view.findViewById(R.id.message);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        String students = "",
                stdIds = "";
        int n = 0;

        // stdIds collects every row whose hmrply is empty, but the name list and count n only take
        // rows with a non-empty parrels array. Example: unsigned ids 5, 9 and 12 with only 9
        // having parrels give stdIds "5,9,12", n = 1 and one name.
        for (int ii = 0; ii < signList.size(); ii++) {
            JSONObject sign = signList.get(ii);
            JSONArray parrels = new JSONArray();

            if (sign.has("parrels"))
                parrels = sign.getJSONArray("parrels");

            String signResult = sign.optString("hmrply");
            int stdId = sign.optInt("stdid");

            if (signResult.isEmpty() || signResult.equals("")) {
                // The first id is written alone; later ids are appended after a comma, so stdIds
                // is a comma-separated list without a leading comma.
                stdIds = (stdIds.isEmpty()) ? String.valueOf(stdId) : String.format("%s,%d", stdIds, stdId);

                if (parrels.length() > 0) {
                    AppLog.log(className, "data = " + sign);
                    String stdName = (sign.has("stdname")) ? sign.getString("stdname") : "";
                    stdName += "家長";
                    students += (students.equals("") ? "" : ", ") + stdName;
                    n += 1;
                }
            }
        }

        String messageText = String.format("提醒對象（共%d位尚未簽名）：\n%s", n, students);
        title.setText("確定提醒家長簽名？");
        message.setText(messageText);

        // Final so the click listener can capture it; it is sent only when the confirm button is
        // pressed.
        final JSONObject params = new JSONObject();
        params.put("hmdate", date);
        params.put("stdids", stdIds);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotify(params);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Single-student form of the reminder dialog; getString throws JSONException when the row has
     * no "stdname", so the dialog is not shown for such a row.
     */
    private void showNotifyDialog(JSONObject data) throws JSONException {
        LayoutInflater inflater = LayoutInflater.from(HMBookSignListActivity.this);
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(HMBookSignListActivity.this);
        AlertDialog dialog = builder.create();
        dialog.setView(view);

        AlleTextView title = view.findViewById(com.youth.banner.R.id.title);
        AlleTextView message = view.findViewById(R.id.message);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        String messageText = String.format("提醒對象：%s家長", data.getString("stdname"));
        title.setText("確定提醒家長簽名？");
        message.setText(messageText);

        final JSONObject params = new JSONObject();
        params.put("hmdate", date);
        // optInt yields 0 when "stdid" is missing, so "0" would be sent as the id.
        params.put("stdids", String.valueOf(data.optInt("stdid")));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotify(params);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills signList with bare rows (id, name, seat number) so the list renders before any sign
     * data arrives.
     */
    private void loadStudents() {
        try {
            // Any exception here, including a null classInfo, is caught and printed, leaving
            // classText unchanged and hasPermission false.
            classInfo = CourseCache.getInstance(this).findByName(classId);
            classText.setText(classInfo.getClassName());
            if (CourseCache.getInstance(this).containsId(userAccount.getUserid(), classId))
                hasPermission = true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        List<StudentInfo> studentInfos =
                StudentStore.getInstance(this).listByNames(classId.substring(0, 1), classId.substring(1, 3));

        for(int ii = 0; ii < studentInfos.size(); ii++) {
            StudentInfo studentInfo = studentInfos.get(ii);

            JSONObject jo = new JSONObject();
            try {
                jo.put("stdid", studentInfo.getStdId());
                jo.put("stdname", studentInfo.getName());
                jo.put("stdno", studentInfo.getStdNo());
            } catch (Exception e) {
                e.printStackTrace();
            }
            signList.add(jo);
        }

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Placeholder count of zero signatures out of the class size; applySignStatus rewrites it
        // with the server's sign_count.
        String countStr = String.format("0/%d", studentInfos.size());

        countText.setText(countStr);
        if (signList.size() > 0)
            noDataText.setVisibility(View.GONE);
        else
            noDataText.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds signList from the "getHmrply" reply: the first element of parlibno_list is an
     * object keyed by student id, and sign_list carries the sign count; the settings flags for
     * this class decide which controls show.
     */
    private void applySignStatus(JSONArray parlibno_list, JSONObject sign_list) throws JSONException {
        String clm2_sign_disable_key = "clm2_sign_disable_".concat(classId);
        AppLog.log(className, "clm2_sign_disable_key = " + clm2_sign_disable_key);
        boolean clm2_sign_disable_value = settings.optBoolean(clm2_sign_disable_key);
        AppLog.log(className, "clm2_sign_disable_value = " + clm2_sign_disable_value);
        String clm2_message_enable_key = "clm2_message_enable_".concat(classId);
        boolean clm2_message_enable_value = settings.optBoolean(clm2_message_enable_key);

        // The notify-all button appears only for a school login when signing is not disabled for
        // this class.
        if(AccountRepository.getInstance(this).isLoggedInSchool(this) && !clm2_sign_disable_value)
            notifyAllLayout.setVisibility(View.VISIBLE);
        else
            notifyAllLayout.setVisibility(View.GONE);

        if(clm2_message_enable_value)
            countLayout.setVisibility(View.VISIBLE);
        else
            countLayout.setVisibility(View.GONE);

        // A fresh list replaces the placeholder rows from loadStudents; the adapter sees it
        // because it reads the field, not a copied reference.
        signList = new ArrayList<>();
        // Example: sign_count 12 for a class of 30 shows "12/30"; a missing key counts as 0.
        int sign_count = (sign_list.has("sign_count")) ? sign_list.getInt("sign_count") : 0;

        List<StudentInfo> studentInfos =
                StudentStore.getInstance(this).listByNames(classId.substring(0, 1), classId.substring(1, 3));

        String countStr = String.format("%d/%d", sign_count, studentInfos.size());

        countText.setText(countStr);

        // An empty parlibno_list yields an empty lookup, so every student gets a bare, unsigned
        // row.
        JSONObject statuses;
        if (parlibno_list.length() > 0)
            statuses = parlibno_list.getJSONObject(0);
        else
            statuses = new JSONObject();

        for(int ii = 0; ii < studentInfos.size(); ii++) {
            StudentInfo studentInfo = studentInfos.get(ii);

            // Ids are looked up as strings. Example: student 123 with a "123" entry gets that
            // server object, mutated in place with id, name and number added, so its hmrply and
            // other fields reach the adapter; students with no entry get a bare row with no
            // hmrply, which the adapter shows as unsigned.
            if (statuses.has(String.valueOf(studentInfo.getStdId()))) {
                JSONObject status = statuses.getJSONObject(String.valueOf(studentInfo.getStdId()));
                status.put("stdid", studentInfo.getStdId());
                status.put("stdname", studentInfo.getName());
                status.put("stdno", studentInfo.getStdNo());
                signList.add(status);
            } else {
                JSONObject status = new JSONObject();
                status.put("stdid", studentInfo.getStdId());
                status.put("stdname", studentInfo.getName());
                status.put("stdno", studentInfo.getStdNo());
                signList.add(status);
            }
        }

        if (signList.size() > 0)
            noDataText.setVisibility(View.GONE);
        else
            noDataText.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the date bar when its container is empty and replaces it otherwise, so repeated calls
     * leave one fragment showing the current date.
     */
    private void setupDateBar() {
        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        if(fragMgr.findFragmentById(R.id.modeldatebarLayout) == null){
            fragTrans.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragTrans.commit();
        }else {
            fragTrans.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragTrans.commit();
        }
    }

    private void bindViews() {
        classText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        countText = findViewById(R.id.countSignText);
        notifyAllLayout = findViewById(R.id.notifyAllBtn);
        countLayout = findViewById(R.id.countLayout);
    }

    /**
     * isRapidClick returning true drops the click, guarding against opening two dialogs from a
     * double tap.
     */
    private void bindNotifyAllButton() {
        notifyAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(schoolApp.isRapidClick())
                    return;

                try {
                    showNotifyAllDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same add-or-replace pattern as setupDateBar, for the toolbar container.
     */
    private void setupTopBar(String title) {
        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        if(fragMgr.findFragmentById(R.id.modeltopLayout) == null){
            fragTrans.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragTrans.commit();
        }else {
            fragTrans.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragTrans.commit();
        }
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        this.onCancel();
    }

    /**
     * Shows the text after the first colon of "message". Example: "E01:Bad date" shows "Bad date";
     * with no colon, indexOf gives -1, so the whole text is shown.
     */
    @Override
    public void onFailure(JSONObject responseObject, String apiName) {
        String error, errorType;
        try {
            if (responseObject.has("message"))
                errorType = responseObject.getString("message");
            else
                errorType = this.getString(R.string.unkoown_error);

            error = errorType.substring(errorType.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);

        setContentView(R.layout.models_hm_book_sign_list);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes the screen; repeated key events from a held button
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String date) {
        this.date = date;
        requestParsignList();
    }

    /**
     * Reply arrives in onSuccess as "getHmrply".
     */
    protected void requestParsignList() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("method", "getParsignList");
            jo.put("date", date);
            jo.put("clsno", classId);

            new HomeBookApi(this)
                    .getHmrply(schoolApp.getTargetUrlBase(), jo, schoolApp.getAccessToken());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty request body; the reply's extra object holds the per-class flags read through
     * optBoolean.
     */
    protected void requestSignData() {
        JSONObject jo = new JSONObject();
        try {
            new HomeBookApi(this)
                    .getText(schoolApp.getTargetUrlBase(), jo, schoolApp.getAccessToken());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void sendNotify(JSONObject data) {
        try {
            new AppMessageApi(this)
                    .insertNotification(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + result);

        switch (apiName) {
            case "getHmrply":
                applySignStatus(result, extra);
                break;
            case "insertNotification":
                // The reminder record is written only after the notification insert succeeds; a
                // failed insert goes to onFailure and no record is sent.
                sendRemindNotification();
                break;
            case "getText":
                settings = extra;
                requestParsignList();
                break;
            default:
                break;
        }
    }

    /**
     * Records the reminder for the current class and date under the "clm2_teause" operation with
     * type "remind_parsign".
     */
    protected void sendRemindNotification() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("op_code", "clm2_teause");
            JSONObject op_data = new JSONObject();
            op_data.put("clm2_type", "remind_parsign");
            op_data.put("date", date);
            op_data.put("clsno", classId);
            jo.put("op_data", op_data);
            new EduPointService(this).insertRecord(schoolApp.getTargetUrlBase(), jo, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each signList row to an item card; it reads signList, settings and classId from the
     * enclosing activity at bind time, so it always reflects the latest list and flags.
     */
    class SignListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public SignListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return signList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Missing fields fall back to 0 or empty strings, so a bare placeholder row binds as
            // an unsigned student with seat number "號".
            final JSONObject item = signList.get(position);
            final SignViewHolder itemViewHolder = (SignViewHolder)holder;

            try {
                String no, name, parlibno = "";
                int stdId = (item.has("stdid")) ? item.getInt("stdid") : 0;
                no = (item.has("stdno")) ? item.getString("stdno") : "";
                no = String.format("%s號", no);
                name = (item.has("stdname")) ? item.getString("stdname") : "";
                String signResult = item.optString("hmrply");
                String remindTime = (item.has("remind_time")) ? item.getString("remind_time") : "";

                String clm2_sign_disable_key = "clm2_sign_disable_".concat(classId);
                boolean clm2_sign_disable_value = settings.optBoolean(clm2_sign_disable_key);
                String clm2_message_enable_key = "clm2_message_enable_".concat(classId);
                boolean clm2_message_enable_value = settings.optBoolean(clm2_message_enable_key);

                tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader
                        .showStudentPhoto(itemViewHolder.photoView,
                                userAccount.getSchno(),
                                stdId);

                JSONArray messages = (item.has("messages")) ? item.getJSONArray("messages") : new JSONArray();

                // mark every message with libno "05"
                for(int ii = 0; ii < messages.length(); ii++) {
                    JSONObject jo = messages.getJSONObject(ii);
                    // This mutates the JSONObjects inside the row itself, so the change persists
                    // in signList across rebinds.
                    jo.put("libno", "05");
                }

                JSONArray parrels = new JSONArray();

                if (item.has("parrels"))
                    parrels = item.getJSONArray("parrels");

                boolean showMsg =  (item.has("showMsg")) ? item.getBoolean("showMsg") : false;

                itemViewHolder.numberText.setText(no);
                itemViewHolder.nameText.setText(name);

                // With signing disabled for the class, the status label is hidden but its text and
                // colour are still set below.
                if (clm2_sign_disable_value)
                    itemViewHolder.statusText.setVisibility(View.GONE);
                else
                    itemViewHolder.statusText.setVisibility(View.VISIBLE);

                // Empty hmrply means unsigned; a non-empty parrels array enables the per-row
                // notify button, while an empty one shows the unregistered label instead.
                if (signResult.equals("")) {
                    itemViewHolder.statusText.setText("尚未回簽");
                    itemViewHolder.statusText.setTextColor(Color.parseColor("#ff8181"));

                    if (parrels.length() > 0) {
                        if(AccountRepository.getInstance(context).isLoggedInSchool(context) && !clm2_sign_disable_value)
                            itemViewHolder.notifyLayout.setVisibility(View.VISIBLE);
                        else
                            itemViewHolder.notifyLayout.setVisibility(View.GONE);

                        itemViewHolder.unregisteredText.setVisibility(View.GONE);
                    } else {
                        itemViewHolder.notifyLayout.setVisibility(View.GONE);
                        itemViewHolder.unregisteredText.setVisibility(View.VISIBLE);
                    }

                    if (remindTime.isEmpty())
                        itemViewHolder.remindText.setVisibility(View.GONE);
                    else {
                        itemViewHolder.remindText.setVisibility(View.VISIBLE);
                        // The remind time is reformatted and suffixed with a reminded marker; rows
                        // without "remind_time" hide the label.
                        String timeStr = DateTools.formatWithPattern(remindTime, false, "4");
                        timeStr = String.format("%s已提醒", timeStr);
                        itemViewHolder.remindText.setText(timeStr);
                    }
                } else {
                    if (item.has("parlibno"))
                        parlibno = item.getString("parlibno");

                    String parlibnoStr;
                    // "1" and "2" pick specific parent labels; any other value, including the
                    // empty default when "parlibno" is absent, uses the generic parent label.
                    switch (parlibno) {
                        case "1":
                            parlibnoStr = "爸爸";
                            break;
                        case "2":
                            parlibnoStr = "媽媽";
                            break;
                        default:
                            parlibnoStr = "家長";
                    }

                    parlibnoStr = String.format("已由%s回簽", parlibnoStr);

                    itemViewHolder.statusText.setText(parlibnoStr);
                    itemViewHolder.statusText.setTextColor(Color.parseColor("#13b5bc"));
                    itemViewHolder.notifyLayout.setVisibility(View.GONE);
                    itemViewHolder.unregisteredText.setVisibility(View.GONE);
                }

                // Reset on every bind so a recycled holder captures the row currently shown; the
                // listener is attached even when the button is hidden.
                itemViewHolder.notifyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(schoolApp.isRapidClick())
                            return;

                        try {
                            showNotifyDialog(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hm_book_sign_list_group_item, parent, false);
            SignViewHolder holder = new SignViewHolder(itemView);
            return holder;
        }

        /**
         * Views are looked up inside the item layout, so its notifyAllBtn id refers to the row's
         * own button, not the activity's notify-all button.
         */
        class SignViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            AlleTextView nameText, numberText, statusText;
            AlleTextView unregisteredText, remindText;
            LinearLayout notifyLayout, hasNotifyLayout;
            CardView cardView;

            SignViewHolder(View itemView) {
                super(itemView);

                photoView = itemView.findViewById(R.id.picView);
                numberText = itemView.findViewById(R.id.noText);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
                statusText = itemView.findViewById(R.id.statusText);
                notifyLayout = itemView.findViewById(R.id.notifyAllBtn);
                hasNotifyLayout = itemView.findViewById(R.id.hasNotifyLayout);
                unregisteredText = itemView.findViewById(R.id.unRegText);
                remindText = itemView.findViewById(R.id.remindText);
            }
        }
    }
}
