/*
 * Shows a scrollable list of class lessons grouped under date headers, fetched again from the
 * class-book API every time the screen resumes. onResume calls loadLsnList, and the reply arrives
 * in onSuccess under "getLsn", which stores the array in lsnArray and has buildLsnList flatten it
 * into header and lesson entries for the nested adapter. Users of type "sch" see an add card; when
 * the reply marks them on duty, the toolbar's onSubmit toggles between all lessons and only their
 * own. On the first build the list scrolls to the lesson whose id came in the intent, or else to
 * today's header.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.weldalor.ui.WeldaLorCards;
import app.util.DateTools;

import files.DownloadCallback;
import files.FilePicker;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

public class CommLsnListActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, DownloadCallback {
    private CommLsnListActivity.LsnAdapter adapter;
    private RecyclerView lsnRecyclerView;
    private CardView addCard;
    /**
     * Raw lesson array from the latest "getLsn" reply; buildLsnList rebuilds the display list from
     * it, so toggling the filter needs no new request.
     */
    private JSONArray lsnArray = new JSONArray();
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private AccountData accountData;
    /**
     * Lesson id from the launching intent; 0 means none was given, and the first scroll then
     * targets today's date header instead.
     */
    private int lsnId = 0;
    /**
     * Limits the automatic scroll to the first non-empty build, so later reloads on resume keep
     * the user's position.
     */
    private boolean firstLoad = true;
    private boolean onDuty = false;
    /**
     * Starts true, so the on-duty filter stays off until the user toggles it in onSubmit.
     */
    private boolean showAllLsn = true;
    /**
     * Simple class name, taken as the text after the last dot; for example
     * "a.b.CommLsnListActivity" gives "CommLsnListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ToolbarFragment toolbarFragment;

    private void readIntentId() {
        Intent intent = getIntent();
        lsnId = intent.getIntExtra("id", 0);
    }

    /**
     * findViews must run before bindAddClick and the visibility check, since both use addCard, and
     * the adapter exists before onResume triggers the first buildLsnList.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readIntentId();
        findViews();
        bindAddClick();
        setupToolbarFragment();

        if (WeldaLorCards.getUserType(this).equals("sch")) {
            addCard.setVisibility(View.VISIBLE);
        } else {
            addCard.setVisibility(View.GONE);
        }
        adapter = new CommLsnListActivity.LsnAdapter(this);
        lsnRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lsnRecyclerView.setAdapter(adapter);
    }

    // 依日期插入標題列，再放入該日課程
    // 值班老師切換為只看自己時，略過非本人授課的課程
    private void buildLsnList() {
        JSONArray lsnListData = new JSONArray();
        // Teacher id fields are matched against WeldaLorCards.sha256Hex of the current user id, so
        // a lesson counts as the user's only if the server sends those fields in that same form.
        String me = WeldaLorCards.sha256Hex(WeldaLorCards.getUserId(this));
        JSONObject headerObj, lsnObj;
        // An empty response clears the adapter, so no previously shown lesson stays on screen.
        if (lsnArray.length() > 0) {
            // Holds the date of the previous lesson added; a header is inserted only when the date
            // changes, so lessons A, A, B give header A, lesson, lesson, header B, lesson. Lessons
            // of one date must be adjacent or that date gets more than one header.
            String pDate = "";
            String lsnDate = "";
            // Defaults to 0, the top of the list, when neither the requested lesson nor today's
            // date is found.
            int lsnIndex = 0;
            for (int i = 0; i < lsnArray.length(); i++) {
                try {
                    lsnObj = lsnArray.optJSONObject(i);
                    int id = lsnObj.optInt("id");
                    lsnDate = lsnObj.optString("lsn_date");
                    String clsno = lsnObj.optString("clsno");

                    String tea1Idno = lsnObj.optString("tea1_idno");
                    String tea2Idno = lsnObj.optString("tea2_idno");
                    String tatea1Idno = lsnObj.optString("tatea1_idno");
                    String tatea2Idno = lsnObj.optString("tatea2_idno");
                    // 值班老師
                    if (onDuty && !showAllLsn) {
                        // A lesson is kept if the user appears in any of the four teacher fields;
                        // skipped lessons do not update pDate, so a date whose lessons are all
                        // filtered out gets no header.
                        if (!tea1Idno.equals(me) && !tea2Idno.equals(me) && !tatea1Idno.equals(me)
                                && !tatea2Idno.equals(me)) {
                            continue;
                        }
                    }

                    if (!lsnDate.equals(pDate)) {
                        // 日期項目
                        headerObj = new JSONObject();
                        headerObj.put("header", true);
                        headerObj.put("lsn_date", lsnDate);
                        lsnListData.put(headerObj);
                        // Today's header is the scroll target only when no lesson id was
                        // requested.
                        if (lsnId == 0 && lsnDate.equals(DateTools.currentTimestamp(8)))
                            lsnIndex = lsnListData.length() - 1;
                    }

                    // 課程項目
                    lsnListData.put(lsnObj);
                    // A matching lesson id sets the index to that lesson's own row, which sits
                    // after its date header.
                    if (lsnId == id)
                        lsnIndex = lsnListData.length() - 1;
                    pDate = lsnDate;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            adapter.setData(lsnListData);
            if (firstLoad) {
                lsnRecyclerView.scrollToPosition(lsnIndex);
                firstLoad = !firstLoad;
            }
        } else {
            // An empty reply still resets the adapter, and firstLoad stays true, so the first
            // non-empty reply will still scroll.
            adapter.setData(lsnListData);
        }
    }

    private void findViews() {
        lsnRecyclerView = findViewById(R.id.recyclerView);
        addCard = findViewById(R.id.card_add);
    }

    private void bindAddClick() {
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CommLsnListActivity.this, CommLsnAddActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Uses replace when a fragment already occupies the toolbar container, so the container holds
     * one toolbar; the field is set here so onSubmit and onSuccess can change its right icon.
     */
    private void setupToolbarFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment toolbarFragment = new ToolbarFragment(this);
            this.toolbarFragment = toolbarFragment;
            if (topFragment == null) {
                transaction.add(R.id.modeltopLayout, toolbarFragment);
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, toolbarFragment);
                transaction.commit();
            }
            toolbarFragment.setLeftIcon(R.drawable.icon_chevron_left).setTitleText("課程總覽");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The request body carries only the method name; the result comes back through onSuccess or
     * onFailure with the api name "getLsn".
     */
    private void loadLsnList() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getLsn");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClassBookApi api = new ClassBookApi(this);
        api.selectClassLesson("getLsn", session.getTargetUrlBase(), obj, session.getAccessToken());
    }

    /**
     * Static accessor for the private tag, used from the anonymous Runnable in onDownloadComplete.
     */
    static String tagOf(CommLsnListActivity activity){
         return activity.tag;
    }

    /**
     * Has a single view type: every row uses the item_header layout, and onBindViewHolder decides
     * per entry whether it shows the header text or a lesson card.
     */
    public class LsnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private JSONArray items = new JSONArray();

        public LsnAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(JSONArray newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates HeaderHolder.
            CommLsnListActivity.LsnAdapter.HeaderHolder headerHolder = (CommLsnListActivity.LsnAdapter.HeaderHolder) holder;
            try {
                JSONObject entry = items.optJSONObject(position);
                String lsnDate = entry.optString("lsn_date");
                // Rows are recycled, so the old lesson card must be removed first or cards from
                // earlier positions would stack up in the same row.
                headerHolder.contentLayout.removeAllViews();
                if (entry.optBoolean("header")) {
                    headerHolder.headerText.setVisibility(View.VISIBLE);
                    // Today's header reads as "today's lessons"; other dates are formatted as
                    // month, day and weekday.
                    if (lsnDate.equals(DateTools.currentTimestamp(8))) {
                        headerHolder.headerText.setText("今日課程");
                    } else {
                        headerHolder.headerText
                                .setText(DateTools.formatPattern(lsnDate, true, "MM月dd日 星期E"));
                    }
                } else {
                    headerHolder.headerText.setVisibility(View.GONE);
                    View itemView = inflater.inflate(R.layout.item_lsn, headerHolder.contentLayout,
                            false);
                    // The card is built and filled by WeldaLorCards from the lesson entry. The
                    // inflated view is not attached to the parent until it is added here.
                    headerHolder.contentLayout.addView(WeldaLorCards.bindLessonCard(
                            CommLsnListActivity.this, itemView, entry, 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_header, parent, false);
            return new CommLsnListActivity.LsnAdapter.HeaderHolder(view);
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, contentLayout;
            AlleTextView headerText;

            HeaderHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                contentLayout = itemView.findViewById(R.id.linear_content);
                headerText = itemView.findViewById(R.id.tv_header);
            }
        }
    }

    @Override
    public void onDownloadComplete(JSONObject obj, String path) {
        // Posting to the UI thread lets the toast and the file-opening calls run whichever thread
        // delivers the download callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommLsnListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tagOf(CommLsnListActivity.this),"path = " + path);
                // From Android Q the path is handled as a Uri string; on older versions it is
                // turned into a File, and an IOException there only skips opening it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(CommLsnListActivity.this, uri);
                } else {
                    File file = null;
                    try {
                        file = FilePicker.toFile(path);
                        FilePicker.openFile(CommLsnListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    public void onFailure(JSONObject obj, String apiName) {
        // On failure the dialog is closed and the list keeps whatever it last showed.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_lsn_list);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLsnList();
    }

    @Override
    public void onSubmit() {
        if (WeldaLorCards.getUserType(this).equals("sch")) {
            if (onDuty) {
                showAllLsn = !showAllLsn;
                if (showAllLsn) {
                    toolbarFragment.setRightIcon(R.drawable.icon_lsn_switch1);
                } else {
                    toolbarFragment.setRightIcon(R.drawable.icon_lsn_switch2);
                }
                buildLsnList();
            }
        }
    }

    @Override
    public void onTabSelected(String tabName, int position) {
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        JSONObject obj;
        progressDialog.dismiss();
        switch (apiName) {
            case "getLsn":
                lsnArray = para;
                buildLsnList();
                // onDuty is read after buildLsnList has run, so a change in duty status shows in
                // the filter from the next rebuild.
                onDuty = extra.optBoolean("is_on_duty");
                if (onDuty)
                    toolbarFragment.setRightIcon(R.drawable.icon_lsn_switch1);
                break;
            case "deleteLsn":
                // A delete counts as successful only when the first result object has a "value"
                // greater than 0, and the screen then closes.
                obj = para.optJSONObject(0);
                if (obj != null && obj.optInt("value") > 0) {
                    Toast.makeText(this, "刪除課程成功", Toast.LENGTH_SHORT).show();
                    onClose();
                } else {
                    showAlert(getString(R.string.error), "刪除課程失敗");
                }
                break;
        }
    }

    @Override
    public void onClose() {
        finish();
    }
}
