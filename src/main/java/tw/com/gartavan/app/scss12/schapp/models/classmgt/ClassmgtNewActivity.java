/*
 * Shows one day's classroom reservations in a list, with a banner for reservations waiting for
 * review, and lets the user filter, sort and cancel them. Startup and each resume send requests
 * through ClassMgtApi and ScoreMgtApi, and every reply comes back to onSuccess, which routes it by
 * API name into the fields classrooms, timeSlots and lessons. The classroom reply triggers the
 * request for the selected date. That day's rows are then filtered by the chosen classroom ids,
 * sorted, padded with one blank row and handed to the inner adapter. The date bar, the classroom
 * picker dialog, the sort icon and the cancel dialog all feed back into the same reload or
 * refreshList path.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.ClassMgtApi;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements three callback interfaces: ApiCallback receives every network reply, ActionListener
 * supplies onConfirm, onReset2 and onCancel, and KeyInputListener receives the date chosen in the
 * date bar.
 */
public class ClassmgtNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

    private LinearLayout reviewLayout;
    private LinearLayout addButton;
    private AlleTextView reviewText;
    private RelativeLayout chooseLayout;
    private AlleTextView chooseText;
    private ImageView cancelChooseImage;
    private RecyclerView recyclerView;
    private ImageView sortImage;
    private ImageView filterImage;
    private ClassmgtListAdapter adapter;
    private LayoutInflater inflater;
    private String selectedDate;
    /**
     * Keeps only the simple class name for log tags. For example, "a.b.ClassmgtNewActivity" has
     * its last dot before "ClassmgtNewActivity", so the substring after it is used.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private ProgressDialog progressDialog;
    /**
     * Holds the rows from the "classmgt_scadat" reply. refreshList filters and sorts these rows on
     * every rebuild, so they are never changed in place.
     */
    private JSONArray lessons = new JSONArray();
    /**
     * Filled from the "lesson" reply. The adapter matches each entry's stime against a row's start
     * time to add a slot name after the classroom.
     */
    private JSONArray timeSlots = new JSONArray(); /* 教室的堂別 */
    /**
     * Filled from the "lsnsub" reply and only replaced by a non-empty one. It supplies the picker
     * tags and the label text built on confirm.
     */
    private JSONArray classrooms = new JSONArray();
    /**
     * An empty list means no filter. Otherwise refreshList keeps only rows whose lsnsubid is in
     * the list. The entries are the "id" values of classrooms.
     */
    private List<String> selectedClassroomIds = new ArrayList<>();
    private AccountData accountData;
    private SchoolApp appSession;
    /**
     * true sorts rows by stime and false sorts them by preclassname. The sort icon toggles it.
     */
    private boolean sortByTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classmgt_new);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, so the review banner and classroom data
        // are refreshed after returning from the review or reservation screens.
        loadAllScadat();
        loadLsnsub();
    }

    private void initialize() {
        appSession=SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        // The dialog stays up until onSuccess or handleVerificationList dismisses it. Any
        // successful reply closes it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        bindViews();
        setupListeners();
        initTopFragment();
        initDateFragment();

        // Starts with an empty list. Rows appear only after the day's reply reaches refreshList.
        adapter = new ClassmgtListAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadLsnsub(); /* 取得教室 */
        loadLessons(); /* 取得課程 */

        // Starts the list on the current day, matching the initial value given to the date bar
        // fragment.
        selectedDate = DateTools.currentTimestamp(8);
    }

    private void bindViews() {
        reviewLayout = findViewById(R.id.review_layout);
        reviewText = findViewById(R.id.review_text);
        addButton = findViewById(R.id.add_btn);
        recyclerView = findViewById(R.id.RecyclerView);
        sortImage = findViewById(R.id.img_sort);
        filterImage = findViewById(R.id.img_filter);
        chooseLayout = findViewById(R.id.relative_choose);
        chooseText = findViewById(R.id.tv_choose);
        cancelChooseImage = findViewById(R.id.img_cancel_choose);
    }

    private void setupListeners() {

        reviewLayout.setOnClickListener(v -> startActivity(new Intent(ClassmgtNewActivity.this, Classmgt_verification.class)));
        addButton.setOnClickListener(v -> startActivity(new Intent(ClassmgtNewActivity.this, Classmgt_reservation.class)));
        // Each tap flips the sort key, swaps the icon to show the active mode and rebuilds the
        // list from the cached rows without a new request.
        sortImage.setOnClickListener(v -> {
            sortByTime = !sortByTime;
            if (sortByTime) {
                sortImage.setImageResource(R.drawable.icon_sort);
            } else {
                sortImage.setImageResource(R.drawable.icon_sort2);
            }
            refreshList();
        });
        filterImage.setOnClickListener(v -> showClassroomPicker());
        // Clears the classroom filter and hides the filter label, so refreshList shows every row
        // of the day again.
        cancelChooseImage.setOnClickListener(v -> {
            selectedClassroomIds = new ArrayList<>();
            chooseLayout.setVisibility(View.GONE);
            refreshList();
        });
    }

    /**
     * Adds the toolbar if the container is empty and replaces it otherwise, so re-running this
     * never stacks a second fragment in the same container.
     */
    private void initTopFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topfragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.classmgt_title_list);
        if(topfragment==null){
            ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "管理"));
            ft.commit();
        }else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "管理"));
            ft.commit();
        }
    }

    private void initDateFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment datefragment = fm.findFragmentById(R.id.modelDatePickerLayout);
        if (datefragment == null) {
            // The fragment receives this activity as its callback target and starts on the current
            // timestamp, so the list and the date bar begin on the same day.
            ft.add(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#edf3f7", "2", true, "yyyy-MM-dd(E)"));
            ft.commit();
        } else {
            ft.replace(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#edf3f7", "2", true, "yyyy-MM-dd(E)"));
            ft.commit();
        }
    }

    /**
     * Counts the reservations that wait for this user's review and shows or hides the banner.
     */
    private void handleVerificationList(JSONArray jsonArray) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String lastDate = "";
        int count = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);

            // Only rows with lsnsubchk "0" are considered. A row passes if the module auth for
            // "web-classmgt" is "4" or its chkteaid equals the account user id. A missing chkteaid
            // is read as 0 and compared as "0".
            if ("0".equals(jsonObj.getString("lsnsubchk"))) {
                if ("4".equals(ModuleAuthStore.getInstance(this).getAuth("web-classmgt")) || String.valueOf(jsonObj.has("chkteaid") ? jsonObj.getInt("chkteaid") : 0).equals(accountData.getUserid())) {

                    // Inserts a header object whenever scadat_date differs from the previous
                    // passing row, so runs of the same date share one header. For example, passing
                    // dates A, A, B give header, row, row, header, row.
                    if (!lastDate.equals(jsonObj.getString("scadat_date"))) {
                        lastDate = jsonObj.getString("scadat_date");
                        JSONObject headerObj = new JSONObject();

                        headerObj.put("isHeader", true);
                        headerObj.put("date", jsonObj.getString("scadat_date"));

                        list.add(headerObj);
                    }

                    list.add(jsonObj);
                    // Only data rows are counted and headers are not. In the example above the
                    // list holds 5 entries, count is 3 and the banner reads "您有3筆預約待審核".
                    count++;
                }
            }
        }
        // A header is only added together with a row, so an empty list means nothing passed and
        // the banner is hidden.
        if (list.size() < 1) {
            reviewLayout.setVisibility(View.GONE);
        } else {
            reviewLayout.setVisibility(View.VISIBLE);
            reviewText.setText(String.format("您有%d筆預約待審核", count));
        }
        progressDialog.dismiss();
    }

    /**
     * updateCheck takes an array of ids, so the single id is wrapped in a one-element array and
     * sent with status "3". The reply arrives in onSuccess.
     */
    private void cancelScadat(int id) throws JSONException {
        /* setup params */
        JSONObject params = new JSONObject();
        JSONArray jsonArray=new JSONArray();
        jsonArray.put(id);
        params.put("scadat_ids", jsonArray);
        params.put("status", "3");
        ClassMgtApi api = new ClassMgtApi(this);
        api.updateCheck(appSession.getTargetUrlBase(), params,appSession.getAccessToken());
    }

    private void loadScadatByDate() {
        try {
            /* setup params */
            JSONObject params = new JSONObject();
            params.put("dbschema", accountData.getSchno()); /* 學校代碼 */
            // The start and end are both the selected date, so the query covers exactly one day.
            params.put("scadat_date", selectedDate); /* 預約日期 */
            params.put("scadat_date_end", selectedDate); /* 預約日期(迄) */

            ClassMgtApi api = new ClassMgtApi(this);
            api.selectScadat(appSession.getTargetUrlBase(), params,appSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadAllScadat() {
        try {
            /* setup params */
            JSONObject params = new JSONObject();

            /* 現在時間 */
            String tdn = DateTools.currentTimestamp(8);
            // The very wide date range together with the lsnsubchk, chkstatus and is_unsigned
            // filters asks for matching reservations on any date, not just the selected one.
            params.put("scadat_date", "19110101");
            params.put("scadat_date_end", "29991231");

            params.put("lsnsubchk", "0");
            params.put("chkstatus", "1");
            params.put("is_unsigned", "1");
            ClassMgtApi api = new ClassMgtApi(this);
            api.selectScadatVerification(appSession.getTargetUrlBase(), params,appSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the rows built by refreshList. Its final entry is always the blank padding row that
     * refreshList appends.
     */
    public class ClassmgtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        class ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            LinearLayout itemLayout1, itemLayout2;
            AlleTextView startTimeText, endTimeText, titleText, preclassnameText, contentText, statusText;
            ImageView deleteBtn;

            ItemHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                itemLayout1 = view.findViewById(R.id.item_layout1);
                startTimeText = view.findViewById(R.id.start_time_text);
                endTimeText = view.findViewById(R.id.end_time_text);
                itemLayout2 = view.findViewById(R.id.item_layout2);
                titleText = view.findViewById(R.id.title_text);
                preclassnameText = view.findViewById(R.id.preclassname_text);
                contentText = view.findViewById(R.id.content_text);
                deleteBtn = view.findViewById(R.id.delete_btn);
                statusText = view.findViewById(R.id.status_text);
            }
        }

        public ClassmgtListAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference and redraws everything. The caller's list becomes the
         * adapter's backing list.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_classmgt, parent, false);
            return new ItemHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ItemHolder holder = (ItemHolder) viewHolder;

            try {
                // The last position holds the empty padding object from refreshList. Hiding it
                // keeps its space at the bottom of the list without showing content.
                if (position == getItemCount() - 1) {
                    /* last index，讓最後一個 item 看不見用來撐底 */
                    holder.layout.setVisibility(View.INVISIBLE);
                } else {
                    holder.layout.setVisibility(View.VISIBLE);
                }
                JSONObject item = items.get(position);
                String stime = "", etime = "", preclassname = "", creator = "", extn = "", con_time = "", title = "", statusstr="";
                String mode = item.optString("mode");
                String participants = getString(R.string.classmgt_none);
                String manage_teaname = getString(R.string.classmgt_no_setting);
                // Turns a value such as "0830" into "08:30". A value shorter than four characters
                // throws, and the outer catch skips the rest of this row's binding.
                if (item.has("stime")) stime = item.getString("stime").substring(0, 2).concat(":").concat(item.getString("stime").substring(2, 4)); /* 開始時間 */
                if (item.has("etime")) etime = item.getString("etime").substring(0, 2).concat(":").concat(item.getString("etime").substring(2, 4)); /* 結束時間 */
                if (item.has("preclassname")) preclassname = item.getString("preclassname"); /* 使用教室 */
                if (item.has("creator")) {
                    creator = item.getString("creator"); /* 預約者 */
                }
                if (item.has("schextn")) extn = item.getString("schextn"); /* 我的分機 */
                if (item.has("con_time")) con_time = DateTools.formatWithPattern(item.getString("con_time"), false, "8"); /* 申請預約時間 */
                if (item.has("title")) title = item.getString("title"); /* 活動名稱 */
                if (item.has("con_module")) item.getString("con_module");

                // Wraps a non-empty extension with the label, so "123" becomes "【" + label +
                // "123】". An empty extension leaves extra spaces in the formatted line below.
                if (extn.length() > 0) extn = "【" + getString(R.string.classmgt_ext_phone) + extn + "】";

                String creatorAndPhone = String.format("%s %s %s", creator, extn, con_time);

                if (item.has("participants")) {
                    JSONArray participantsArr = item.getJSONArray("participants"); /* 參與人員 */
                    if (participantsArr.length() > 0) {
                        for (int i = 0; i < participantsArr.length(); i++) {
                            JSONObject participantsOBJ = participantsArr.getJSONObject(i);
                            if (participantsOBJ.has("schs")) {
                                JSONArray schsArray = participantsOBJ.getJSONArray("schs");
                                for (int j = 0; j < schsArray.length(); j++) {
                                    JSONObject schsOBJ = schsArray.getJSONObject(j);
                                    if (schsOBJ.has("name")) {
                                        participants = getString(R.string.classmgt_none).equals(participants) ? schsOBJ.getString("name") : participants.concat("、").concat(schsOBJ.getString("name"));
                                    }
                                }
                            }
                        }
                    }
                }
                if (item.has("manage_teaname")) manage_teaname = item.getString("manage_teaname"); /* 場地負責人 */
                // Maps the status code to a label and color. Codes other than "0" to "3" leave the
                // label empty and keep whatever color the recycled holder had.
                if (item.has("lsnsubchk")) {
                    switch (item.getString("lsnsubchk")) {
                        case "0":
                            holder.statusText.setTextColor(Color.parseColor("#5097de"));
                            statusstr = "待審核";
                            break;
                        case "1":
                            holder.statusText.setTextColor(Color.parseColor("#1fb28b"));
                            statusstr = "已核准";
                            break;
                        case "2":
                            holder.statusText.setTextColor(Color.parseColor("#ff6868"));
                            statusstr = "已退回";
                            break;
                        case "3":
                            holder.statusText.setTextColor(Color.parseColor("#ff6868"));
                            statusstr = "已註銷";
                            break;
                    }
                }

                String bookingCreator = "", lsnm_name = "";

                String power = ModuleAuthStore.getInstance(ClassmgtNewActivity.this).getAuth("web-classmgt");

                if (item.has("creator")) bookingCreator = item.getString("creator");
                // Only modes "1" and "2" get a slot name. Each time slot's stime is formatted the
                // same way as the row's, and a match appends " " plus the slot name. For example,
                // "0830" matching a row at "08:30" gives preclassname followed by the slot name.
                // If several slots match, the last one wins.
                if (mode.equals("1") || mode.equals("2")) {
                    for (int i = 0; i < timeSlots.length(); i++) {
                        String timeSlot = timeSlots.getJSONObject(i).getString("stime");
                        String formattedTime = timeSlot.substring(0, 2) + ":" + timeSlot.substring(2, 4);
                        if (formattedTime.equals(stime)) {
                            lsnm_name = " " + timeSlots.getJSONObject(i).getString("name");
                        }
                    }
                }
                holder.startTimeText.setText(stime);
                holder.endTimeText.setText(etime);
                holder.preclassnameText.setText(preclassname.concat(lsnm_name));

                holder.contentText.setText(creatorAndPhone);
                holder.titleText.setText(title);
                holder.statusText.setText(statusstr);

                // The delete icon is shown when the signed-in user's name equals the row's
                // creator, or when module auth is "4". INVISIBLE keeps the icon's space so rows
                // stay aligned.
                if (accountData.getName().equals(bookingCreator) || "4".equals(power)) {
                    holder.deleteBtn.setVisibility(View.VISIBLE);
                    holder.deleteBtn.setOnClickListener(v -> {
                        showDeleteConfirm(item);
                    });
                } else {
                    holder.deleteBtn.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private void showClassroomPicker() {
        LayoutInflater li = LayoutInflater.from(this);
        final View v = li.inflate(R.layout.dialog_classmgt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        // A copy of the selection when the dialog opens. Taps change selectedClassroomIds
        // directly, and cancel puts this copy back.
        final List<String> previousIds = new ArrayList<>(selectedClassroomIds);
        alertDialog.setView(v);

        TagFlowLayout tagFlowLayout12 = v.findViewById(R.id.tagflow_12);
        TagFlowLayout tagFlowLayout34 = v.findViewById(R.id.tagflow_34);
        CardView cancelCard = v.findViewById(R.id.card_cancel);
        CardView confirmCard = v.findViewById(R.id.card_confirm);

        List<JSONObject> filterList12 = new ArrayList<>();
        List<JSONObject> filterList34 = new ArrayList<>();

        /* 將教室篩選成 mode=1,2一組;且filter3,4一組 */
        for (int i = 0; i < classrooms.length(); i++) {
            JSONObject object = classrooms.optJSONObject(i);
            String mode = object.optString("mode");
            if ("1".equals(mode) || "2".equals(mode)) {
                filterList12.add(object);
            } else if ("3".equals(mode) || "4".equals(mode)) {
                filterList34.add(object);
            }
        }

        TagAdapter<JSONObject> tagAdapter12 = new TagAdapter<JSONObject>(filterList12) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Tapping a tag toggles its id in the shared selection. The selection is kept
                // across dialogs and applied only when confirm calls refreshList. Cancel closes
                // the dialog and restores the selection held when it opened.
                String id = filterList12.get(position).optString("id");
                if (selectedClassroomIds.contains(id)) {
                    selectedClassroomIds.remove(id);
                } else {
                    selectedClassroomIds.add(id);
                }
                // Redraws all tags so getView recolors them from the updated selection.
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject object) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.img);
                AlleTextView textView = view.findViewById(R.id.text);
                imageView.setVisibility(View.GONE);

                String classroom_id = object.optString("id");
                String classroom = object.optString("classroom");
                String mode = object.optString("mode");
                textView.setText(classroom);

                // A selected tag is white on green. An unselected tag is green for mode "1" and
                // red otherwise, which in this group means mode "2".
                if (selectedClassroomIds.contains(classroom_id)) {
                    textView.setTextColor(Color.WHITE);
                    layout.setBackgroundResource(R.drawable.pub_green_stroke4);
                } else {
                    if (mode.equals("1")) {
                        textView.setTextColor(Color.parseColor("#2fa041"));
                        layout.setBackgroundResource(R.drawable.pub_green_stroke5);
                    } else {
                        textView.setTextColor(Color.parseColor("#de8375"));
                        layout.setBackgroundResource(R.drawable.pub_red_stroke3);
                    }
                }
                return view;
            }
        };
        TagAdapter<JSONObject> tagAdapter34 = new TagAdapter<JSONObject>(filterList34) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Same toggle as the first group, on the same shared selection list, so picks from
                // both groups combine into one filter.
                String id = filterList34.get(position).optString("id");
                if (selectedClassroomIds.contains(id)) {
                    selectedClassroomIds.remove(id);
                } else {
                    selectedClassroomIds.add(id);
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject object) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.img);
                AlleTextView textView = view.findViewById(R.id.text);
                imageView.setVisibility(View.GONE);

                String classroom_id = object.optString("id");
                String classroom = object.optString("classroom");
                String mode = object.optString("mode");
                textView.setText(classroom);

                if (selectedClassroomIds.contains(classroom_id)) {
                    textView.setTextColor(Color.WHITE);
                    layout.setBackgroundResource(R.drawable.pub_green_stroke4);
                } else {
                    // In this group, unselected mode "3" tags are green and mode "4" tags are red.
                    if (mode.equals("3")) {
                        textView.setTextColor(Color.parseColor("#2fa041"));
                        layout.setBackgroundResource(R.drawable.pub_green_stroke5);
                    } else {
                        textView.setTextColor(Color.parseColor("#de8375"));
                        layout.setBackgroundResource(R.drawable.pub_red_stroke3);
                    }
                }
                return view;
            }
        };
        tagFlowLayout12.setAdapter(tagAdapter12);
        tagFlowLayout34.setAdapter(tagAdapter34);

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the snapshot, so taps made in this dialog are dropped. The list was
                // never refreshed, so nothing else needs undoing.
                selectedClassroomIds = previousIds;
                alertDialog.dismiss();
            }
        });

        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chooseStr = "";
                // Builds the label in classroom order, not tap order, and ignores selected ids
                // that are not in classrooms. Each name gets a leading "、", so "A" and "B" give
                // "、A、B", and substring(1) turns that into "A、B".
                for (int i = 0; i < classrooms.length(); i++) {
                    JSONObject object = classrooms.optJSONObject(i);
                    String classroom = object.optString("classroom");
                    String classroom_id = object.optString("id");
                    if (selectedClassroomIds.contains(classroom_id)) {
                        chooseStr = chooseStr.concat(String.format("、%s", classroom));
                    }
                }
                // An empty label means nothing is selected, so the label bar is hidden.
                // refreshList then shows every row.
                if (chooseStr.length() > 0) {
                    chooseLayout.setVisibility(View.VISIBLE);
                    chooseText.setText(chooseStr.substring(1));
                } else chooseLayout.setVisibility(View.GONE);
                refreshList();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Rebuilds the visible list from the cached rows, the classroom selection and the sort mode.
     * It never sends a request, so sorting and filtering are instant.
     */
    private void refreshList() {
        List<JSONObject> groups = new ArrayList<>();

        for (int i = 0; i < lessons.length(); i++) {
            JSONObject jsonObject = lessons.optJSONObject(i);
            String lsnsubid = jsonObject.optString("lsnsubid");
            // An empty selection keeps every row. Otherwise a row is kept only if its lsnsubid is
            // among the selected ids.
            if (selectedClassroomIds.size() == 0 || selectedClassroomIds.contains(lsnsubid)) {
                groups.add(jsonObject);
            }
        }

        Collections.sort(groups, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject g1, JSONObject g2) {

                // Both keys are compared as plain strings. For stime this matches time order only
                // when the values have the same zero-padded width, such as "0830" before "1300".
                if (sortByTime) {
                    String s1 = g1.optString("stime");
                    String s2 = g2.optString("stime");
                    return s1.compareTo(s2);
                } else {
                    String s1 = g1.optString("preclassname");
                    String s2 = g2.optString("preclassname");
                    return s1.compareTo(s2);
                }
            }
        });

        // Added after sorting so the blank padding row is always last, which is the position
        // onBindViewHolder hides.
        groups.add(new JSONObject()); /* 預留用來撐底 */
        adapter.updateItems(groups);
    }

    @Override
    public void onConfirm() {
        // With the "ibeacon_punchin" permission key present, the user picks between two settings
        // screens. Without it, the management screen opens directly.
        if (appSession.getPermissions().containsKey("ibeacon_punchin")) {
            showPickMgtDialog();
        } else {
            startActivity(new Intent(ClassmgtNewActivity.this, ClassmgtActivity.class));
        }
    }

    @Override
    public void onReset2() {

    }

    public void showPickMgtDialog() {
        /* 顯示選擇畫面 */
        View pickView = inflater.inflate(R.layout.dialog_classmgt_pickmgt, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ClassmgtNewActivity.this).setView(pickView);

        AlleTextView btn_toMgt, btn_toIbeacon; /* 教師/IBeacon打卡設定 */
        btn_toMgt = pickView.findViewById(R.id.btn_toMgt);
        btn_toIbeacon = pickView.findViewById(R.id.btn_toIbeacon);

        AlertDialog pickMgtDialog = dialogBuilder.create();
        // One listener serves both buttons and switches on the clicked view's id. Each branch
        // opens its screen and then closes the dialog.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btn_toMgt:
                    startActivity(new Intent(ClassmgtNewActivity.this, ClassmgtActivity.class));
                    pickMgtDialog.dismiss();
                    break;
                case R.id.btn_toIbeacon:
                    startActivity(new Intent(ClassmgtNewActivity.this, ClassmgtIBeaconSetting.class));
                    pickMgtDialog.dismiss();
                    break;
            }
        };
        btn_toMgt.setOnClickListener(listener);
        btn_toIbeacon.setOnClickListener(listener);
        pickMgtDialog.show();
    }

    protected void loadLessons() {
        try {
            JSONObject params = new JSONObject();
            // Sends the account's school year, semester and school code.
            params.put("seyear", this.accountData.getSeyear());
            params.put("sesem", this.accountData.getSesem());
            params.put("dbschema", this.accountData.getSchno());

            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getLesson(this.appSession.getTargetUrlBase(), params, appSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void loadLsnsub() {
        // Sends an empty parameter object. The request still goes out without any filter values.
        JSONObject params = new JSONObject();
        try {
            ClassMgtApi api = new ClassMgtApi(this);
            api.selectLsnsub(appSession.getTargetUrlBase(), params,appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + ApiName + " " + "para = " + para + " " + "extra = " + extra);
        try {

            // Dismissed before routing, so any successful reply closes the loading dialog.
            progressDialog.dismiss();
            switch (ApiName) {
                case "lesson":
                    // Only stores the slots. Rows already shown get slot names the next time they
                    // are bound.
                    timeSlots = para;
                    break;
                case "classmgt_scadat_verification":
                    handleVerificationList(para);
                    break;
                case "classmgt_scadat":
                    lessons = para;
                    refreshList();
                    break;
                case "classmgt_scadat_by_check":
                    // Re-runs both the pending review query and the selected day's query, so the
                    // banner count and the list reflect the change.
                    loadAllScadat();
                    loadScadatByDate();
                    break;
                case "lsnsub":
                    // An empty reply keeps the earlier classrooms and skips the day's query. With
                    // no classrooms yet, the list stays empty until a date is picked.
                    if (para.length() != 0) {
                        classrooms = para;
                        loadScadatByDate();
                    }

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onKeyInput(String date) {
        // Stores the new date and reloads that day. The current filter and sort still apply,
        // because refreshList runs again when the rows arrive.
        this.selectedDate = date;
        loadScadatByDate();
    }

    /* 顯示刪除預約的dialog */
    private void showDeleteConfirm(JSONObject object) {
        long classroomtime = 0;
        try {
            // Joins showdate and stime into one number to compare with the current timestamp. If
            // either key is missing, the value stays 0, so the past-time message is always shown.
            classroomtime = Long.parseLong(object.getString("showdate").concat(object.getString("stime")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        // The comparison is numeric, so it orders correctly only when both values use the same
        // digit layout. Past times get an OK-only notice, and future times get a confirm that
        // cancels by the row's "id".
        if (Long.parseLong(DateTools.currentTimestamp(12)) > classroomtime) {
            builder.setMessage("超過時間無法註銷");
            builder.setPositiveButton(R.string.confirm, null);
        } else {
            builder.setMessage(R.string.classmgt_delete_check);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        cancelScadat(object.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }
}
