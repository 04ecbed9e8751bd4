/*
 * Shows a list of survey rows, one per date, that the server returns for a date window. The user
 * picks a stop status and enters counts for each row, then submits that row back through
 * AbsentApi. onCreate runs initAll, which loads the mode and class number, builds the list, date
 * window and toolbar, then requests rows. onSuccess sends "get_stop_lsn" results to bindStopList
 * and reloads after "insert_stop_lsn". Edits write straight into the shared JSONObjects in items,
 * and submitStopRecord reads them from there. The mode string chooses school-wide fields
 * (sch_stop, cls_count) when it is "4" and class fields (cls_stop, clsno, absent_count) otherwise.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StopLsnActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps only the text after the last dot of the class name, so "a.b.StopLsnActivity" gives
     * "StopLsnActivity"; onSuccess uses it as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private StopLsnAdapter adapter;
    private RecyclerView recyclerView;
    private AccountData userProfile;
    private SchoolApp session;
    private ToolbarFragment topFragment;
    /**
     * Stays "000" when mode is "4". Otherwise loadModeSettings replaces it. bindStopList splits it
     * into its first character and the rest ("000" gives "0" and "00"), and submitStopRecord uses
     * it when a row has no clsno.
     */
    private String classNo = "000";
    /**
     * Backing list for the adapter. bindStopList replaces it as a whole. The edit handlers change
     * its JSONObjects in place, so a submit sends whatever has been typed or picked into them.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * The initial "3" is replaced by loadModeSettings before anything reads it.
     */
    private String mode = "3";
    /**
     * Query window for get_stop_lsn. initDateRange sets both ends; the more button moves only
     * startDate back.
     */
    private String startDate,endDate;
    private CardView moreCard;


    private void initPlaceholder() {
    }

    /**
     * The order matters. The adapter must exist before initRecycler attaches it. The mode must be
     * loaded before any view holder is created, because the holder constructor reads it. moreCard
     * is looked up in initRecycler before setupMoreClick uses it. topFragment and the date range
     * must be set before loadStopLsn, whose result reaches bindStopList.
     */
    private void initAll() {
        session = SchoolApp.getInstance();
        userProfile = AccountRepository.getInstance(this).getAccount();

        adapter = new StopLsnAdapter(this);

        loadModeSettings();
        initRecycler();
        initPlaceholder();
        initDateRange();
        initFragment();
        setupMoreClick();
        loadStopLsn();
    }
    /**
     * Only when the auth value is not "4" does it look up a class: first the account's
     * getProClassid, then the class id from getClassInfo if that is empty. If getClassInfo returns
     * null, classNo stays empty.
     */
    private void loadModeSettings(){
        mode = ModuleAuthStore.getInstance(this).getAuth("web-absent");
        if(!mode.equals("4")){
            classNo = AccountRepository.getInstance(this).getAccount().getProClassid();
            if(classNo.isEmpty()){
                BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
                if(classInfo != null){
                    classNo = classInfo.getClassId();
                }
            }
        }
    }
    /**
     * endDate is ten days after startDate, as DateTools.addDays computes it from the current
     * timestamp string.
     */
    private void initDateRange(){
        startDate = DateTools.currentTimestamp(8);
        endDate = DateTools.addDays(startDate, 10);
    }


    /**
     * Finds the list and the "more" card in the content view, so setContentView must have run
     * before this.
     */
    private void initRecycler() {
        // RecycleViewer setup
        recyclerView = findViewById(R.id.listRecycle);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // RecycleViewer Adapter start
        recyclerView.setAdapter(adapter);

        moreCard = findViewById(R.id.moreCard);

    }
    /**
     * Rebuilds items from the response and fills in default counts a row lacks; values the server
     * sent are never overwritten. The course count comes from CourseCache. The student count is
     * all students in mode "4", otherwise the students that listByNames finds for classNo split
     * into its first character and the rest. Example: mode "3", classNo "301", and
     * listByNames("3","01") returns 28 students. A row with no std_count then gets std_count 28
     * and absent_count 0.
     */
    private void bindStopList(final JSONArray response) throws JSONException {
        items = new ArrayList<>();
        int course_count = CourseCache.getInstance(this).getAll().size();
        int std_count;
        if(mode.equals("4")){
            std_count = StudentStore.getInstance(this).getStudents().size();
        }else{
            std_count = StudentStore.getInstance(this).listByNames(classNo.substring(0,1), classNo.substring(1)).size();
        }

        for(int i=0; i< response.length() ; i ++){
            JSONObject item = response.getJSONObject(i);
            // A row that has a uuid starts locked (stopEdit true), so it shows the edit button
            // instead of editable inputs.
            if(item.has("uuid")){
                item.put("stopEdit", true);
            }

            if(mode.equals("4")){
                if(!item.has("cls_count")){
                    item.put("cls_count", course_count);
                }
                if(!item.has("std_count")){
                    item.put("std_count", std_count);
                }
            }else{
                if(!item.has("std_count")){
                    item.put("std_count", std_count);
                }
                if(!item.has("absent_count")){
                    item.put("absent_count", 0);
                }
            }
            items.add(item);
        }
        // A full refresh is needed because the whole list object was replaced.
        adapter.notifyDataSetChanged();
        // Only in mode "4" does the toolbar get its extra icon and the "統計" text; this runs after
        // every successful load.
        if(mode.equals("4")){
            topFragment.applyShowIcon(28);
            topFragment.setDoText("統計");
        }
    }

    /**
     * Each tap moves startDate back ten days and reloads while endDate stays fixed, so the window
     * grows. The first load covers start to start+10; after one tap it covers start-10 to
     * start+10. The reload replaces items, so edits not yet submitted are lost.
     */
    private void setupMoreClick(){
        moreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDate = DateTools.addDays(startDate, -10);
                loadStopLsn();
            }
        });
    }

    /**
     * Inner adapter that reads the activity's items and mode directly.
     */
    class StopLsnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public StopLsnAdapter(Context c) {
            inflater = LayoutInflater.from(c);
            context = c;
        }

        /**
         * The layout is fixed by mode when the holder is built. Mode "4" hides option 2, relabels
         * options 0 and 1 and shows the school layout; any other mode shows option 2 and the class
         * layout.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateView, weekView, btnText;
            CardView btnCard, cardOption0,cardOption2,attendCard2,cardOption1,attendCard1;
            RadioButton radioOption0, radioOption2,radioOption1;
            EditText absentCountEdit, stdCountEdit, clsCountEdit,stdEdit;
            LinearLayout schLayout, clsLayout;
            /**
             * The watchers are kept here so the next bind can detach them before reusing the
             * holder.
             */
            TextWatcher stdWatcher, stdCountWatcher, absentWatcher, clsWatcher;

            ItemViewHolder(final View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.dateText);
                weekView = itemView.findViewById(R.id.weekText);
                btnText = itemView.findViewById(R.id.btnText);
                btnCard = itemView.findViewById(R.id.btnCard);
                cardOption0 = itemView.findViewById(R.id.card0);
                cardOption2 = itemView.findViewById(R.id.card2);
                attendCard2 = itemView.findViewById(R.id.attendcard2);
                cardOption1 = itemView.findViewById(R.id.card1);
                attendCard1 = itemView.findViewById(R.id.attendcard1);
                radioOption0 = itemView.findViewById(R.id.radioButton0);
                radioOption2 = itemView.findViewById(R.id.radioButton2);
                radioOption1 = itemView.findViewById(R.id.radioButton1);
                absentCountEdit = itemView.findViewById(R.id.edit2);
                stdCountEdit = itemView.findViewById(R.id.edit1);
                clsCountEdit = itemView.findViewById(R.id.clsEdit);
                stdEdit = itemView.findViewById(R.id.stdEdit);
                schLayout = itemView.findViewById(R.id.schLayout);
                clsLayout = itemView.findViewById(R.id.clsLayout);

                if(mode.equals("4")){
                    cardOption2.setVisibility(View.GONE);
                    radioOption0.setText("全校正常上課或僅部分班級暫停實體課程");
                    radioOption1.setText("全校暫停實體課");
                    schLayout.setVisibility(View.VISIBLE);
                    clsLayout.setVisibility(View.GONE);
                }else{
                    cardOption2.setVisibility(View.VISIBLE);
                    schLayout.setVisibility(View.GONE);
                    clsLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            JSONObject item = items.get(position);
            viewHolder.stdEdit.removeTextChangedListener(viewHolder.stdWatcher);
            viewHolder.stdCountEdit.removeTextChangedListener(viewHolder.stdCountWatcher);
            viewHolder.absentCountEdit.removeTextChangedListener(viewHolder.absentWatcher);
            viewHolder.clsCountEdit.removeTextChangedListener(viewHolder.clsWatcher);
            viewHolder.stdWatcher = null;
            viewHolder.stdCountWatcher = null;
            viewHolder.absentWatcher = null;
            viewHolder.clsWatcher = null;

            final String date = item.optString("date");
            boolean stopEdit = item.optBoolean("stopEdit");
            // Defaults to "0" when the status key is absent. Any value other than "1" or "2" also
            // ends up in the option 0 branch at the end.
            String optionID = "0";
            if(mode.equals("4")){
                if (item.has("sch_stop")) {
                    optionID = item.optString("sch_stop");
                }
            }else{
                if (item.has("cls_stop")) {
                    optionID = item.optString("cls_stop");
                }
            }
            // optInt gives 0 when a key is missing or not numeric, so unset counts display as "0".
            int cls_count = item.optInt("cls_count");
            int std_count = item.optInt("std_count");
            int absent_count = item.optInt("absent_count");

            viewHolder.absentCountEdit.setText(String.valueOf(absent_count));
            viewHolder.clsCountEdit.setText(String.valueOf(cls_count));
            viewHolder.stdCountEdit.setText(String.valueOf(std_count));
            // stdEdit and stdCountEdit both show std_count, and both of their watchers write back
            // to std_count.
            viewHolder.stdEdit.setText(String.valueOf(std_count));
            // Clears every radio, colour and attend card so that only the option chosen below
            // stays highlighted.
            viewHolder.radioOption0.setChecked(false);
            viewHolder.radioOption1.setChecked(false);
            viewHolder.radioOption2.setChecked(false);
            viewHolder.radioOption0.setTextColor(Color.parseColor("#383838"));
            viewHolder.radioOption1.setTextColor(Color.parseColor("#383838"));
            viewHolder.radioOption2.setTextColor(Color.parseColor("#383838"));
            viewHolder.cardOption0.setCardBackgroundColor(Color.WHITE);
            viewHolder.cardOption1.setCardBackgroundColor(Color.WHITE);
            viewHolder.cardOption2.setCardBackgroundColor(Color.WHITE);
            viewHolder.attendCard1.setVisibility(View.GONE);
            viewHolder.attendCard2.setVisibility(View.GONE);

            viewHolder.radioOption0.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6f6f6f")));
            viewHolder.radioOption1.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6f6f6f")));
            viewHolder.radioOption2.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6f6f6f")));

            // The date is formatted through DateTools with pattern "71", and the weekday is
            // prefixed with "星期".
            viewHolder.dateView.setText(DateTools.formatWithPattern(date, false, "71"));
            viewHolder.weekView.setText(DateTools.wrapWeekday(date, "星期", ""));

            // A locked row disables every input. Its button reads "編輯" and calls cancelEdit. No
            // watchers or radio listeners are attached in this branch.
            if(stopEdit){
                viewHolder.radioOption0.setEnabled(false);
                viewHolder.radioOption1.setEnabled(false);
                viewHolder.radioOption2.setEnabled(false);
                viewHolder.stdCountEdit.setEnabled(false);
                viewHolder.absentCountEdit.setEnabled(false);
                viewHolder.clsCountEdit.setEnabled(false);
                viewHolder.stdEdit.setEnabled(false);
                viewHolder.btnCard.setCardBackgroundColor(Color.parseColor("#909090"));
                viewHolder.btnText.setText("編輯");
                // cancelEdit clears the lock and rebinds the row, which then takes the editable
                // branch.
                viewHolder.btnCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelEdit(position);
                    }
                });

            }else{
                // An editable row enables the inputs and shows the "提交" button.
                viewHolder.radioOption0.setEnabled(true);
                viewHolder.radioOption1.setEnabled(true);
                viewHolder.radioOption2.setEnabled(true);
                viewHolder.stdCountEdit.setEnabled(true);
                viewHolder.absentCountEdit.setEnabled(true);
                viewHolder.clsCountEdit.setEnabled(true);
                viewHolder.stdEdit.setEnabled(true);
                viewHolder.btnCard.setCardBackgroundColor(Color.parseColor("#ff7f00"));
                viewHolder.btnText.setText("提交");

                // The listener holds this row's JSONObject itself, so confirming sends the edits
                // already written into it.
                viewHolder.btnCard.setOnClickListener(new SubmitClickListener(this, date, item));

                // A radio click stores the status and rebinds the row to repaint the highlight;
                // that rebind also detaches and reattaches the watchers.
                viewHolder.radioOption0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateStatus(position, "0");
                    }
                });

                viewHolder.radioOption2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateStatus(position, "2");
                    }
                });

                viewHolder.radioOption1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateStatus(position, "1");
                    }
                });

                // The watchers of the previous bind are removed at the start of each bind. Each
                // watcher writes to the position captured at the bind that added it. The setText
                // calls above run before these watchers are attached in this bind.
                viewHolder.stdEdit.addTextChangedListener(viewHolder.stdWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Runs on each keystroke and stores the parsed number; an empty field
                        // becomes 0.
                        updateCount(position, "std_count", s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                viewHolder.stdCountEdit.addTextChangedListener(viewHolder.stdCountWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateCount(position, "std_count",s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                viewHolder.absentCountEdit.addTextChangedListener(viewHolder.absentWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateCount(position, "absent_count",s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                viewHolder.clsCountEdit.addTextChangedListener(viewHolder.clsWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateCount(position, "cls_count", s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // Highlights the chosen option, using a grey card on locked rows and a coloured card
            // on editable ones. The attend card appears only for options 1 and 2.
            if (optionID.equals("2")) {
                viewHolder.radioOption2.setChecked(true);
                viewHolder.radioOption2.setTextColor(Color.WHITE);
                if(stopEdit){
                    viewHolder.cardOption2.setCardBackgroundColor(Color.parseColor("#a8a8a8"));
                }else{
                    viewHolder.cardOption2.setCardBackgroundColor(Color.parseColor("#009688"));
                }
                viewHolder.attendCard2.setVisibility(View.VISIBLE);
                viewHolder.radioOption2.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
            } else if (optionID.equals("1")) {
                viewHolder.radioOption1.setChecked(true);
                viewHolder.radioOption1.setTextColor(Color.WHITE);
                if(stopEdit){
                    viewHolder.cardOption1.setCardBackgroundColor(Color.parseColor("#a8a8a8"));
                }else{
                    viewHolder.cardOption1.setCardBackgroundColor(Color.parseColor("#009688"));
                }
                viewHolder.attendCard1.setVisibility(View.VISIBLE);
                viewHolder.radioOption1.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
            } else{
                viewHolder.radioOption0.setChecked(true);
                viewHolder.radioOption0.setTextColor(Color.WHITE);
                if(stopEdit){
                    viewHolder.cardOption0.setCardBackgroundColor(Color.parseColor("#a8a8a8"));
                }else{
                    viewHolder.cardOption0.setCardBackgroundColor(Color.parseColor("#009688"));
                }
                viewHolder.radioOption0.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the row layout without attaching it; RecyclerView adds it to the parent.
            View view = inflater.inflate(R.layout.models_stop_lsn_list_item, parent, false);
            return new ItemViewHolder(view);
        }
    }
    /**
     * Parses the text and stores it under key, with an empty string stored as 0. Example: "12"
     * stores 12 and "" stores 0. "1a" throws, and the exception is caught and printed, so the
     * previous value stays. It does not notify the adapter, so the new value shows only on the
     * next rebind.
     */
    private void updateCount(final int position, final String key, final String count){
        JSONObject item = items.get(position);
        try {
            int c = count.isEmpty()?0:Integer.parseInt(count);
            item.put(key, c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlocks only the local row; nothing reaches the server until the row is submitted.
     */
    private void cancelEdit(final int position){
        JSONObject item = items.get(position);
        try {
            item.put("stopEdit", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyItemChanged(position);
    }
    /**
     * Writes the status to sch_stop in mode "4" and to cls_stop otherwise, the same key
     * onBindViewHolder reads, then rebinds the row so the new choice is drawn.
     */
    private void updateStatus(final int position, final String statusID){
        JSONObject item = items.get(position);
        try {

            if(mode.equals("4")){
                item.put("sch_stop", statusID);
            }else{
                item.put("cls_stop", statusID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * Holds the row's date for the dialog text and the row object for submission.
     */
    private class SubmitClickListener implements View.OnClickListener{
        final String date;
        final StopLsnAdapter adapter;
        final JSONObject item;

        public SubmitClickListener(StopLsnAdapter adapter, String date, JSONObject item) {
            this.adapter = adapter;
            this.date = date;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Formats the date the same way as the row label, so the dialog names the date the
            // user sees.
            String message = String.format("確定提交%s的問卷調查？", DateTools.formatWithPattern(this.date, false, "71"));
            // dialog
            new AlertDialog.Builder(StopLsnActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new ConfirmClickListener(this))
                    .setNeutralButton(R.string.cancel, null).show();
        }

    }
    /**
     * Runs only on the positive button; the cancel button has a null listener and just dismisses
     * the dialog.
     */
    private class ConfirmClickListener implements  DialogInterface.OnClickListener {
        final SubmitClickListener submitClickListener;

        public ConfirmClickListener(SubmitClickListener todoClickListener) {
            this.submitClickListener = todoClickListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Submits the row object captured when the row was bound.
            submitStopRecord(submitClickListener.item);
        }
    }


    /**
     * Both branches create a new toolbar with the same title and argument. It is added if the
     * container is empty and replaces the fragment already there otherwise, so topFragment always
     * points to the new instance.
     */
    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();


        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {

            topFragment = ToolbarFragment.newInstance("暫停實體課問卷調查", 4);
            transaction.add(R.id.modeltopLayout, topFragment);
            transaction.commit();

        } else {

            topFragment = ToolbarFragment.newInstance("暫停實體課問卷調查", 4);
            transaction.replace(R.id.modeltopLayout, topFragment);
            transaction.commit();
        }


    }

    /**
     * Closing the screen is shared by the back key and onReset2.
     */
    @Override
    public void onCancel() {
        finish();
    }
    @Override
    public void onReset2() {
        onCancel();
    }
    /**
     * Opens StopLsnStatisticActivity.
     */
    @Override
    public void onConfirm() {
        Intent intent = new Intent(this, StopLsnStatisticActivity.class);
        startActivity(intent);
    }


    /**
     * Shows the server's "message", or a generic string if there is none, with everything up to
     * the first colon removed. "E01: bad date" shows " bad date"; with no colon, indexOf gives -1
     * and the whole text is kept. Errors while building the dialog are printed, not rethrown.
     */
    @Override
    public void onFailure(JSONObject rep, String apiName) {
        //error alert
        try {
            String errorMsg = rep.has("message") ? rep.getString("message") :
                    getString(R.string.unkoown_error);
            String message = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * setContentView must come before initAll, which looks up views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        //setting layout
        setContentView(R.layout.models_stop_lsn);
        initAll();
    }

    /**
     * Only the first press of back (repeat count 0) finishes the screen; repeated events go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * "insert_stop_lsn" triggers a fresh load, "get_stop_lsn" rebuilds the list, and any other API
     * name is ignored.
     */
    @Override
    public void onSuccess(JSONArray rep, String apiName, JSONObject para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + rep);
        switch (apiName) {
            case "insert_stop_lsn":
                //reload
                loadStopLsn();
                break;
            case "get_stop_lsn":
                bindStopList(rep);
                break;
        }
    }
    /**
     * Builds the request from the row. uuid is sent only when the row has one. A missing status
     * becomes "0", and a missing clsno becomes classNo. Mode "4" sends sch_stop, plus both counts
     * only when it is "1". Otherwise it sends cls_stop and clsno, plus absent_count for "2" or
     * std_count for "1". Example: mode "3" with cls_stop "2", absent_count 5 and no clsno gives
     * stop_date, cls_stop "2", clsno equal to classNo, and absent_count 5.
     */
    private void submitStopRecord(final JSONObject item){
        DensityUtil.hideKeyboard(this,getWindow().getDecorView()); // hiding soft keyboard
        try {
            String uuid = item.optString("uuid");
            String date = item.optString("date");
            String sch_stop = item.optString("sch_stop");
            String cls_stop = item.optString("cls_stop");
            int cls_count = item.optInt("cls_count");
            int std_count = item.optInt("std_count");
            int absent_count = item.optInt("absent_count");
            String clsno = item.optString("clsno");

            sch_stop = sch_stop.isEmpty()?"0":sch_stop;
            cls_stop = cls_stop.isEmpty()?"0":cls_stop;
            clsno = clsno.isEmpty()?classNo:clsno;

            JSONObject para = new JSONObject();
            if(!uuid.isEmpty()){
                para.put("uuid", uuid);
            }
            para.put("stop_date", date);
            if(mode.equals("4")){
                para.put("sch_stop", sch_stop);

                if(sch_stop.equals("1")){
                    para.put("cls_count", cls_count);
                    para.put("std_count", std_count);
                }
            }else{
                para.put("cls_stop", cls_stop);
                para.put("clsno", clsno);

                if(cls_stop.equals("2")){
                    para.put("absent_count", absent_count);
                }else if(cls_stop.equals("1")){
                    para.put("std_count", std_count);
                }
            }
            insertStopLsn(para);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current window as sdate and edate with the app's base URL and access token. The
     * reply arrives through onSuccess as "get_stop_lsn", or through onFailure.
     */
    protected void loadStopLsn() {

        JSONObject params = new JSONObject();
        try {
            params.put("sdate", startDate);
            params.put("edate", endDate);
            new AbsentApi(this).getStopLsn(SchoolApp.getInstance().getTargetUrlBase(), params, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * On success onSuccess reloads the list, so the rows come back from the server, and rows with
     * a uuid are locked again.
     */
    protected void insertStopLsn(final JSONObject para) {
        try {
            new AbsentApi(this).insertStopLsn(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
