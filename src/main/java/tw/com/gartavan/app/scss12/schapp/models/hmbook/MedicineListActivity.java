/*
 * Shows the medicine requests of one day as a list, and lets a school-role user answer the ones
 * still pending. onCreate reads the extras, sets the title and the date header, installs the
 * adapter and calls reloadData. HomeBookApi answers through onSuccess: under "getMedicine" it
 * fills the adapter; after "updateMedicine" it sets RESULT_OK and loads the list again. Every
 * request shows the one shared progressDialog, and onSuccess or onFailure dismisses it. Tapping a
 * row opens showReplyDialog, whose confirm button calls sendReply.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Medicine-feeding requests of one day ("nowDate", yyyyMMdd): of one class ("classid" with
 * "isCls") or of the whole school. A teacher answers a pending request with a note, which marks it
 * done (status "1"); the screen then reports RESULT_OK so the contact book reloads.
 */
public class MedicineListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Used as the AppLog tag in onSuccess.
     */
    private final String logTag = getClass().getSimpleName();
    private SchoolApp schoolApp;
    private AccountData account;
    private ProgressDialog progressDialog;
    private AlleTextView dateText, noDataText;
    private MedicineAdapter adapter;
    /**
     * Holds the day that is both sent as the "date" parameter and shown, formatted, in the header.
     */
    private String date;
    private String classId;
    /**
     * Decides both the title and whether reloadData adds "clsno".
     */
    private boolean isClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_medicine_list);
        account = AccountRepository.getInstance(this).getAccount();

        date = getIntent().getStringExtra("nowDate");
        // A missing extra, or one shorter than eight characters, is replaced by an eight-digit
        // current timestamp, so the request always carries a full-length date.
        if (date == null || date.length() < 8) {
            date = DateTools.currentTimestamp(8);
        }
        classId = getIntent().getStringExtra("classid");
        // This is true only when "isCls" is set and "classid" is present. An "isCls" intent
        // without a class id therefore opens the whole-school view, and a null classId never
        // reaches getClassName or the request.
        isClass = getIntent().getBooleanExtra("isCls", false) && classId != null;

        String title = isClass ? String.format("%s 用藥", CourseCache.getInstance(this).getClassName(classId)) : "全校用藥";
        showTopFragment(title);

        dateText = findViewById(R.id.dateText);
        noDataText = findViewById(R.id.noDataText);
        dateText.setText(DateTools.formatPattern(date, true, "yyyy/MM/dd"));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MedicineAdapter(this);
        recyclerView.setAdapter(adapter);

        // The dialog is created before reloadData, because reloadData shows it straight away.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        reloadData();
    }

    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // On first creation no toolbar fragment exists, so one is added. When the activity is
        // recreated, the restored fragment is replaced, which keeps exactly one toolbar in the
        // container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called once from onCreate and again after each successful update. The result comes back
     * asynchronously as "getMedicine" in onSuccess.
     */
    protected void reloadData() {
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("date", date);
            if (isClass) {
                params.put("clsno", classId);
            }
            // This activity is passed as the ApiCallback, so both the result and any failure come
            // back to it.
            new HomeBookApi(this).getMedicine(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A teacher's answer closes the request: the note, the teacher and the time are stored with it.
     */
    private void showReplyDialog(final JSONObject item) {
        final EditText replyEdit = new EditText(this);
        replyEdit.setHint("回覆內容");
        new AlertDialog.Builder(this)
                .setTitle("用藥回覆")
                .setView(replyEdit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when confirm is pressed. An empty field is still sent,
                        // so a reply can have an empty note.
                        sendReply(item, replyEdit.getText().toString());
                    }
                })
                .show();
    }

    /**
     * Builds the update for one row: the row's id, status "1", the note, the replying account's
     * id, name and position, and a 14-digit current timestamp. The result arrives in onSuccess as
     * "updateMedicine". optInt gives 0 for an item without an "id".
     */
    protected void sendReply(JSONObject item, String content) {
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("id", item.optInt("id"));
            params.put("status", "1");
            params.put("reply_content", content);
            params.put("reply_teaid", account.getUserid());
            params.put("reply_teaname", account.getName());
            params.put("reply_posname", account.getPosname());
            params.put("reply_time", DateTools.currentTimestamp(14));
            new HomeBookApi(this).updateMedicine(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + para);
        // The dialog is dismissed before the response is parsed, so a JSONException thrown below
        // does not leave it on screen.
        progressDialog.dismiss();
        switch (apiName) {
            case "getMedicine":
                // Copies the array into a list. An empty array gives an empty list, which clears
                // the rows and shows noDataText.
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < para.length(); i++) {
                    items.add(para.getJSONObject(i));
                }
                adapter.setItems(items);
                noDataText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            case "updateMedicine":
                // The result is set before reloading, so the caller sees RESULT_OK even if the
                // user leaves before the reload finishes.
                setResult(RESULT_OK);
                reloadData();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        // Only the text after the first colon is shown. For example, "E01:Not found" shows "Not
        // found". A message without a colon gives indexOf -1, so substring(0) shows all of it.
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCancel() {
        // The back key and the toolbar both end here. Any RESULT_OK set earlier by an update stays
        // with the finished activity.
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event goes to onCancel. Repeats of a held key fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the rows of the last "getMedicine" response. setItems swaps in the new list as a
     * whole.
     */
    private class MedicineAdapter extends RecyclerView.Adapter<MedicineAdapter.ItemHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        MedicineAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<JSONObject> items) {
            // The list passed in is kept as is, with no copy, and then every row is redrawn.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(inflater.inflate(R.layout.models_medicine_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final JSONObject item = items.get(position);
            // The row's "stdid" is looked up among the stored students. If found, the name and the
            // class-and-seat label come from the student record. If not, the raw "stdname" and
            // "clsno" of the request are shown.
            StudentInfo student = StudentStore.getInstance(MedicineListActivity.this).findById(item.optInt("stdid"));
            if (student != null) {
                // Grade and class number are joined to form the class key. For example, grade "3"
                // and class "05" give "305", which is passed to getClassName.
                String classNo = student.getGrade().concat(student.getClassNo());
                holder.nameText.setText(student.getName());
                holder.clsText.setText(String.format("%s %s號", CourseCache.getInstance(MedicineListActivity.this).getClassName(classNo), student.getSeatNo()));
            } else {
                holder.nameText.setText(item.optString("stdname"));
                holder.clsText.setText(item.optString("clsno"));
            }
            String time = item.optString("time");
            // Exactly four digits, such as "0830", are formatted by DateTools.formatTime. Any
            // other value, including an empty one, is shown unchanged.
            holder.timeText.setText(time.matches("[0-9]{4}") ? DateTools.formatTime(time) : time);
            // Only "0" reads as before the meal. Any other value, including a missing one, reads
            // as after the meal.
            holder.libText.setText(item.optString("meal").equals("0") ? "飯前" : "飯後");
            holder.memoText.setText(item.optString("memo"));

            // This is final because the click listener below captures it.
            final boolean done = item.optString("status").equals("1");
            if (done) {
                // trim removes the trailing space left when "reply_content" is empty.
                holder.statusText.setText(String.format("已完成 %s", item.optString("reply_content")).trim());
                holder.statusText.setTextColor(Color.parseColor("#13b5bc"));
            } else if (item.optBoolean("isOverdue")) {
                holder.statusText.setText("已逾期");
                holder.statusText.setTextColor(Color.parseColor("#fd6363"));
            } else {
                holder.statusText.setText("待處理");
                holder.statusText.setTextColor(Color.parseColor("#818181"));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come too quickly after another are ignored.
                    if (schoolApp.isRapidClick()) return;
                    // Only a pending row opens the reply dialog, and only for the "sch" role. Done
                    // rows, and other roles, do nothing on tap.
                    if (!done && account.getRole().equals("sch")) {
                        showReplyDialog(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, clsText, timeText, libText, memoText, statusText;

            ItemHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
                clsText = itemView.findViewById(R.id.clsText);
                timeText = itemView.findViewById(R.id.timeText);
                libText = itemView.findViewById(R.id.libText);
                memoText = itemView.findViewById(R.id.memoText);
                statusText = itemView.findViewById(R.id.statusText);
            }
        }
    }
}
