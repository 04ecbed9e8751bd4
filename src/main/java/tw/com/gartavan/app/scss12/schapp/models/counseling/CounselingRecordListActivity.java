/*
 * Shows one person's counseling work records. The person arrives as JSON in the intent's "peo"
 * extra. On create the activity reads that person, sets up the toolbar and the list, and asks
 * CounselingApi for the work list. The reply comes back through onSuccess as an array of month
 * groups, each holding its own "sublist" of records. The adapter shows either the month groups or
 * one month's records, and tapping a month switches to its records. Back returns to the months or
 * closes the screen, and an OK result from CounselingRecordActivity triggers a fresh load.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.CounselingApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CounselingRecordListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback{

    /**
     * Simple class name, taken as the text after the last dot of the full name, and used as the
     * log tag in onSuccess.
     */
    private final String className = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    /**
     * Starts as an empty object, so optString lookups return "" when the extra is missing or
     * unparsable.
     */
    private JSONObject person = new JSONObject();
    /**
     * Last month-group list from getWorkList, kept so onCancel can show the months again without a
     * new request.
     */
    private JSONArray records = new JSONArray();
    //View
    private AlleTextView titleView, addView,monthView,hintView;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;

    private SchoolApp session;
    private AccountData user;

    /**
     * With no "peo" extra, parsing "" throws JSONException, which is only printed, so person stays
     * an empty object.
     */
    private void readPeoExtra() {
        String extra = "";
        if(getIntent().hasExtra("peo"))
            extra = getIntent().getStringExtra("peo");
        try {
            person = new JSONObject(extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the person must be read and the views bound before the visibility check,
     * and the adapter must exist before loadRecords, because onSuccess calls adapter.setItems.
     */
    private void init(){
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        readPeoExtra();
        //UI
        bindViews();
        setClickListeners();
        showTopFragment();

        //判斷是否查看自己
        if(user.getIdentity().equals(person.optString("idno"))) {
            addView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
        }
        else{
            addView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
        }
        monthView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        //RecyclerView
        adapter = new RecordAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        //Load Data
        loadRecords(person.optString("idno"));
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        addView = findViewById(R.id.tv_add);
        monthView = findViewById(R.id.tv_month);
        recyclerView = findViewById(R.id.recyclerView);
        hintView = findViewById(R.id.tv_hint);
    }

    private void setClickListeners() {
        // An empty uuid opens CounselingRecordActivity for a new record; onActivityResult reloads
        // on RESULT_OK whatever the request code.
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CounselingRecordListActivity.this, CounselingRecordActivity.class);
                intent.putExtra("uuid","");
                startActivityForResult(intent, 100);
            }
        });
        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is built from the server base URL, access token, the month picked in the
                // adapter and the person's enc_idno, then opened in an outside viewer. It is only
                // reachable while a month's records are shown, which is when selectedYear is set.
                String url = String.format("%smodule/counseling/module/counseling/a4/workRecPrint/%s/%s/%s",
                        getSession(CounselingRecordListActivity.this).getTargetUrlBase(),
                        getSession(CounselingRecordListActivity.this).getAccessToken(),
                        getAdapter(CounselingRecordListActivity.this).selectedYear,
                        getPerson(CounselingRecordListActivity.this).optString("enc_idno"));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Adds the toolbar fragment if the container is empty, otherwise replaces it.
     * commitAllowingStateLoss lets the commit run even after state is saved, and any exception is
     * only printed.
     */
    private void showTopFragment(){
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if(fragmentManager.findFragmentById(R.id.modeltopLayout ) == null){
                fragmentTransaction.add(R.id.modeltopLayout ,ToolbarFragment.newInstance("學生輔導工作",4));
                fragmentTransaction.commitAllowingStateLoss();
            }else{
                fragmentTransaction.replace(R.id.modeltopLayout ,ToolbarFragment.newInstance("學生輔導工作",4));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by the confirm button, which
     * has no listener.
     */
    private void showAlert(String title,String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * These static accessors read the live fields, so getAdapter returns null until init assigns
     * the adapter.
     */
    static SchoolApp getSession(CounselingRecordListActivity activity) {
        return activity.session;
    }

    static JSONObject getPerson(CounselingRecordListActivity activity) {
        return activity.person;
    }

    static RecordAdapter getAdapter(CounselingRecordListActivity activity) {
        return activity.adapter;
    }

    static AlleTextView getAddView(CounselingRecordListActivity activity) {
        return activity.addView;
    }

    static AlleTextView getMonthView(CounselingRecordListActivity activity) {
        return activity.monthView;
    }

    static AlleTextView getTitleView(CounselingRecordListActivity activity) {
        return activity.titleView;
    }

    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These values double as RecyclerView view types; every row in the list shares one type at
         * a time.
         */
        public final int typeYear = 2, typeRecord = 3;
        private final LayoutInflater inflater;
        /**
         * Pixel size of R.dimen.margin, cut to an int.
         */
        private final int margin;

        /**
         * Month key of the group being shown. It is set by a month card tap and cleared to "" when
         * the month list returns, and it feeds the title and the print link.
         */
        public  String selectedYear;
        private JSONArray items = new JSONArray();
        private int viewType;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) getResources().getDimension(R.dimen.margin);
        }

        int getViewType() {
            return viewType;
        }

        /**
         * Swaps the whole list and mode, then refreshes the header. In record mode the title joins
         * the formatted month, teaname, serv_desc and the count, so three records end with "共3筆".
         * The month link shows only when there is at least one record.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setItems(JSONArray items, int viewType) {
            this.items = items;
            this.viewType = viewType;
            notifyDataSetChanged();
            if(viewType ==typeYear){
                getTitleView(CounselingRecordListActivity.this).setText("工作記錄表");
                selectedYear = "";
                getMonthView(CounselingRecordListActivity.this).setVisibility(View.GONE);
            }
            else {
                getTitleView(CounselingRecordListActivity.this)
                        .setText(String.format("%s %s%s 工作記錄表 共%s筆",
                                DateTools.formatPattern(selectedYear + "01", true, "yyyy年MM月"),
                                getPerson(CounselingRecordListActivity.this).optString("teaname"),
                                getPerson(CounselingRecordListActivity.this).optString("serv_desc"),
                        items.length()));
                if(items.length()>0)getMonthView(CounselingRecordListActivity.this).setVisibility(View.VISIBLE);
                else getMonthView(CounselingRecordListActivity.this).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.optJSONObject(position);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The last card gets extra bottom space of pic_size_35 only while the add button is
            // visible. For example, with margin 16 and pic_size_35 at 35 pixels, it gets a bottom
            // of 51, while other cards get 8 above and below.
            if (position == items.length() - 1 && getAddView(CounselingRecordListActivity.this).getVisibility()==View.VISIBLE)
                layoutParams.setMargins(margin,
                        margin / 2,
                        margin,
                        margin + (int) CounselingRecordListActivity.this.getResources().getDimension(R.dimen.pic_size_35));
            else
                layoutParams.setMargins(margin, margin / 2, margin, margin / 2);

            switch (getItemViewType(position)) {
                case typeYear:
                    YearViewHolder mHolderYear = (YearViewHolder) holder;
                    mHolderYear.card.setLayoutParams(layoutParams);

                    String year = item.optString("year");
                    // A missing sublist becomes an empty array, so the card shows 0. Tapping it
                    // gives an empty record list with the month link hidden.
                    JSONArray subList = item.optJSONArray("sublist") == null ? new JSONArray() : item.optJSONArray("sublist");

                    mHolderYear.titleView.setText(DateTools.formatPattern(year + "01", true, "yyyy年MM月"));
                    mHolderYear.countView.setText(String.valueOf(subList.length()));

                    mHolderYear.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedYear must be set before setItems, because setItems reads it
                            // to build the record-mode title.
                            selectedYear = year;
                            setItems(subList, typeRecord);
                        }
                    });
                    break;
                case typeRecord:

                    RecordViewHolder mHolderRecord = (RecordViewHolder) holder;
                    mHolderRecord.card.setLayoutParams(layoutParams);

                    String date = item.optString("work_date");
                    String title = item.optString("work_title");
                    String recStatus = item.optString("rec_status");
                    String status = item.optString("rec_status_desc");
                    String uuid = item.optString("uuid");
                    String tag = item.optString("worklib_desc");

                    mHolderRecord.dateView.setText(DateTools.formatPattern(date,true, "yyyy-MM-dd"));
                    mHolderRecord.titleView.setText(title);
                    mHolderRecord.statusView.setText(status);
                    // Blank includes whitespace-only text, and in that case the tag card is
                    // hidden.
                    if(StringUtil.isBlank(tag))mHolderRecord.tagCard.setVisibility(View.GONE);
                    else{
                        mHolderRecord.tagCard.setVisibility(View.VISIBLE);
                        mHolderRecord.tagView.setText(tag);
                    }
                    // Only rec_status "2" is shown in orange; "1", missing or any other value
                    // falls to gray.
                    switch (recStatus){
                        case "1":
                        default:
                            mHolderRecord.statusView.setTextColor(Color.parseColor("#626262"));
                            break;
                        case "2":
                            mHolderRecord.statusView.setTextColor(Color.parseColor("#fc6b00"));
                            break;
                    }
                    // Opens the existing record by uuid and passes its tag along; a RESULT_OK
                    // return reloads the list.
                    mHolderRecord.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CounselingRecordListActivity.this, CounselingRecordActivity.class);
                            intent.putExtra("uuid",uuid);
                            intent.putExtra("worklib_desc",tag);
                            startActivityForResult(intent, 100);
                        }
                    });
                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            // Any unknown view type falls back to the record layout.
            switch (i) {
                case typeYear:
                    return new YearViewHolder(inflater.inflate(R.layout.item_counseling6, parent, false));
                case typeRecord:
                    return new RecordViewHolder(inflater.inflate(R.layout.item_counseling2, parent, false));
            }
            return new RecordViewHolder(inflater.inflate(R.layout.item_counseling2, parent, false));
        }

        /**
         * Holds a month card's views; onBindViewHolder sets only the title, the count and the
         * card's click listener.
         */
        class YearViewHolder extends RecyclerView.ViewHolder {
            CardView card,countCard;
            LinearLayout iconLayout;
            ImageView icon;
            AlleTextView titleView,contentView,countView;
            YearViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.cardview);
                iconLayout = itemView.findViewById(R.id.linear_icon);
                icon = itemView.findViewById(R.id.img_icon);
                titleView = itemView.findViewById(R.id.tv_title);
                contentView = itemView.findViewById(R.id.tv_content);
                countCard = itemView.findViewById(R.id.cardview_count);
                countView = itemView.findViewById(R.id.tv_count);
            }
        }

        /**
         * Holds a record card's views, including the tag card that onBindViewHolder hides or
         * shows.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            CardView card,tagCard;
            AlleTextView dateView,tagView,titleView,statusView;
            RecordViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.cardview);
                dateView = itemView.findViewById(R.id.tv_date);
                tagCard = itemView.findViewById(R.id.cardview_tag);
                tagView = itemView.findViewById(R.id.tv_tag);
                titleView = itemView.findViewById(R.id.tv_title);
                statusView = itemView.findViewById(R.id.tv_status);
            }
        }
    }

    /**
     * The activity registers with SchoolApp before init, once the layout is set so that the views
     * can be found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling_record_list);
        SchoolApp.getInstance().registerActivity(this);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, and repeats while held fall through. The first
        // press goes to onCancel, so back steps out of a month's records before it closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray ja, String ApiName, JSONObject extraData) {
        // Logs the API name, the returned array and the extra data under the class-name tag.
        AppLog.log(className, "ApiName = " + ApiName + ", para = " + ja + ", extra = " + extraData);
        switch (ApiName){
            // Only getWorkList is handled. Showing its result in year mode also clears
            // selectedYear, so a reload made from a month's records lands back on the month list.
            case "getWorkList":
                records = ja;
                adapter.setItems(ja,adapter.typeYear);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jo, String apiname) {
        try {
            progressDialog.dismiss();
            String msg = "";
            if(jo.has("message"))
                msg = jo.getString("message");
            else
                msg = getString(R.string.unkoown_error);
            // Only the text after the first colon is shown, so "Error: token expired" displays "
            // token expired". With no colon, indexOf gives -1 and the whole message is kept.
            showAlert(getString(R.string.error),msg.substring(msg.indexOf(":")+1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request carries the keyword, yearPick from DateTools.currentTimestamp(4) and the
     * person's idno as teaidno. A JSONException is only printed and the request is still sent.
     * This activity is the ApiCallback, so results return to onSuccess or onFailure.
     */
    protected void loadRecords(String idno){
        JSONObject param = new JSONObject();
        try {
            param.put("keyword","getWorkList");
            param.put("yearPick",DateTools.currentTimestamp(4));
            param.put("teaidno",idno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CounselingApi(CounselingRecordListActivity.this).selectWorkrec("getWorkList",
                session.getTargetUrlBase(), param, session.getAccessToken());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; a RESULT_OK return alone causes a full reload.
        if (resultCode == RESULT_OK) {
            loadRecords(person.optString("idno"));
        }
    }

    @Override
    public void onCancel() {
        // From a month's records this restores the saved month groups; from the month list it
        // closes the activity.
        if(adapter.getViewType() == adapter.typeRecord)
            adapter.setItems(records,adapter.typeYear);
        else
            finish();
    }

    /**
     * No action is taken on confirm.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * No action is taken on reset.
     */
    @Override
    public void onReset2() {

    }
}
