/*
 * Lists inventory times from InventoryStore with their record counts behind a header row and a
 * total label, and lets the user delete all records of a time or open the detail screen for it.
 * onCreate only builds the adapter, toolbar and views; data is loaded in onResume, so it is also
 * refreshed when the user returns from the detail screen. The inner adapter reads items through
 * the static getItems helper, and each row's JSON, including its "time", is passed as the "data"
 * extra that the detail screen parses.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.base.NetworkStatusActivity;
import app.data.InventoryStore;
import app.util.DateTools;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class National_libErrorRecordListActivity extends NetworkStatusActivity implements ActionListener {
    // init UI
    private RecyclerView recyclerView;
    /**
     * Created in init before bindViews attaches it; it reads items on every bind and count, so it
     * needs no data of its own.
     */
    private RecordAdapter adapter;
    // event
    private SchoolApp session;
    // data
    private ArrayList<JSONObject> items = new ArrayList<>();

    // UI
    private AlleTextView countText;
    /**
     * Loads no data; the first loadItems call comes from onResume, which runs after onCreate.
     */
    private void init() {
        adapter = new RecordAdapter(this); // 先創好 只是沒資料

        replaceTopFragment("圖書清點異常紀錄");

        bindViews();
    }

    /**
     * Rebuilds items from getInvTimeCounts: the header first, then each returned object tagged
     * with type "1". The total adds each row's "count", with optInt giving 0 when it is missing or
     * unusable as an int, so rows of 3 and 5 show "共8筆" while items holds 3 entries.
     */
    private void loadItems() {
        items = new ArrayList<>();

        List<JSONObject> list = InventoryStore.getInstance(this).getInvTimeCounts();

        JSONObject title_obj = new JSONObject();
        try {
            title_obj.put("type", "0");
            title_obj.put("timetitle", "時間");
            title_obj.put("counttitle", "筆數");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.add(0, title_obj);
        int total_count = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject row = list.get(i);
            total_count += row.optInt("count");
            try {
                // This put changes the returned object itself, and that same object is later
                // serialized as the detail screen's extra, so the extra carries the type field
                // too.
                row.put("type", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.add(row);
        }

        String count_txt = String.format("共%d筆", total_count);
        countText.setText(count_txt);
        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        countText = findViewById(R.id.countText);
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * A toolbar already in modeltopLayout is replaced rather than stacked; otherwise one is added.
     */
    private void replaceTopFragment(String titleString) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        if (f == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(titleString, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(titleString, 4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Reports RESULT_OK to the caller before closing; the back key and onReset2 both route here.
     */
    @Override
    public void onCancel() {
        // close and back
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_national_lib_error_record_list);

        init();
    }

    /**
     * Reloading here, not in init, keeps the counts current after the detail screen deletes
     * records and the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the live list the adapter reads; its raw type is why callers cast elements to
     * JSONObject.
     */
    static ArrayList getItems(National_libErrorRecordListActivity ctx) {
        return ctx.items;
    }

    static void reload(National_libErrorRecordListActivity ctx) {
        ctx.loadItems();
    }

    class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public RecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View recordView = inflater.inflate(R.layout.models_national_lib_error_record_list_item, parent, false);
            return new RecordViewHolder(recordView);
        }

        /**
         * Each branch resets button visibility and background because holders are recycled between
         * header and data rows; a data row without "count" shows 0 through optInt.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder h = (RecordViewHolder) holder;
            JSONObject item = (JSONObject) getItems(National_libErrorRecordListActivity.this).get(position);
            String type = item.optString("type");
            switch (type) {
                case "0":
                    h.timeText.setText(item.optString("timetitle"));
                    h.countText.setText(item.optString("counttitle"));
                    h.recoverBtn.setVisibility(View.INVISIBLE);
                    h.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    break;
                case "1":
                    String time = item.optString("time");
                    String timeText = DateTools.formatWithPattern(time, false, "0");
                    String countText = String.format("%d筆", item.optInt("count"));
                    h.timeText.setText(timeText);
                    h.countText.setText(countText);
                    h.recoverBtn.setVisibility(View.VISIBLE);
                    h.layout.setBackgroundColor(Color.WHITE);
                    break;
            }

        }

        @Override
        public int getItemCount() {
            return getItems(National_libErrorRecordListActivity.this).size();
        }

        /**
         * Wires both click handlers once per holder; each looks up its row through
         * getAdapterPosition at click time and returns early on a negative position, meaning the
         * holder is not bound to a position.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText;
            AlleTextView countText;
            AlleTextView recoverBtn;
            LinearLayout layout;

            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                countText = itemView.findViewById(R.id.countText);
                recoverBtn = itemView.findViewById(R.id.recoverBtn);
                layout = itemView.findViewById(R.id.layout);

                recoverBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // The time is captured before the dialog opens, so the confirm handler
                        // deletes by that time even if the list is rebuilt meanwhile.
                        String time = ((JSONObject) getItems(National_libErrorRecordListActivity.this).get(getAdapterPosition())).optString("time");
                        String msg = String.format("確定復原 %s 的清點紀錄？", DateTools.formatWithPattern(time, false, "0"));
                        new AlertDialog.Builder(National_libErrorRecordListActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // 復原
                                        InventoryStore.getInstance(National_libErrorRecordListActivity.this).deleteByInvTime(time);
                                        // The reload recounts and rebuilds the list so the deleted
                                        // time drops out of it.
                                        reload(National_libErrorRecordListActivity.this);
                                    }
                                }).setNeutralButton(R.string.cancel, null).show();
                    }
                });

                // Tapping a row's layout opens the detail screen with that row's JSON, using
                // request code 1.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject obj = (JSONObject) getItems(National_libErrorRecordListActivity.this).get(getAdapterPosition());
                        Intent intent = new Intent(National_libErrorRecordListActivity.this, National_libErrorRecordDetailActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }
    }
}
