/*
 * Shows the inventory records that share one inventory time, passed in as a JSON string extra
 * named "data", and lets the user delete them all at once or one at a time. onCreate calls init,
 * which builds the adapter, binds views, parses the extra into data, and turns the matching
 * LInventory rows from InventoryStore into JSONObject rows behind a header row. The inner adapter
 * reads the activity's items list through the static getItems helper, so items is the one shared
 * source for both the rows and the count label. Each confirmed delete calls reload, which rebuilds
 * items from the store and refreshes the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import app.base.NetworkStatusActivity;
import app.data.InventoryStore;
import app.model.LInventory;
import app.util.DateTools;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ToolbarFragment;

public class National_libErrorRecordDetailActivity extends NetworkStatusActivity implements ActionListener {
    // init UI
    private RecyclerView recyclerView;
    /**
     * Created in init before bindViews, because bindViews attaches it to the RecyclerView; it
     * holds no data of its own and reads items on every bind and count.
     */
    private DetailAdapter adapter;
    // event
    private SchoolApp session;
    // data
    private JSONObject data;
    /**
     * After loadItems, index 0 is the header row with type "0" and each later entry is one
     * inventory row with type "1". loadItems swaps in a new list instead of clearing this one, and
     * the adapter sees the new list because it reads the field each time.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    // UI
    private AlleTextView countText;
    private AlleTextView recoverBtn;
    private AlleTextView titleText;

    /**
     * Parses the "data" extra into the data field and titles the screen with its formatted time.
     * loadItems and the whole-record delete both read data, so this must run before them; if
     * parsing fails, the exception is only printed and data stays unset.
     */
    private void showTitle() {
        String s_data = getIntent().getStringExtra("data");
        try {
            data = new JSONObject(s_data);
            String title = DateTools.formatWithPattern(data.optString("time"), false, "0").concat("的異常紀錄");
            titleText.setText(title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: bindViews needs adapter, showTitle needs titleText from bindViews, and
     * loadItems needs data from showTitle and countText from bindViews.
     */
    private void init() {
        adapter = new DetailAdapter(this); // 先創好 只是沒資料

        bindViews();

        showTitle();

        replaceTopFragment("圖書清點異常紀錄");

        // 撈DB資料
        loadItems();

        // 復原
        setupRecoverListener();
    }

    /**
     * Rebuilds items from the store entries whose inventory time matches data's "time": the header
     * first, then one row per LInventory in the order the store returns them. The count label
     * counts only store rows, so 3 matches give items of size 4 and a label of "3筆".
     */
    private void loadItems() {
        // 撈資料
        items = new ArrayList<>();

        List<LInventory> list = InventoryStore.getInstance(this).getByInvTime(data.optString("time"));

        JSONObject title_obj = new JSONObject();
        try {
            title_obj.put("type", "0");
            title_obj.put("nametitle", "書名");
            title_obj.put("notitle", "登錄號");
            title_obj.put("timetitle", "時間");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.add(0, title_obj);
        for (int i = 0; i < list.size(); i++) {
            LInventory inventory = list.get(i);
            // Each row keeps the id needed for the single-row delete plus the fields the view
            // holder shows; a JSONException on put is only printed, and the partly filled row is
            // still added.
            JSONObject row = new JSONObject();
            try {
                row.put("id", inventory.getId());
                row.put("no", inventory.getNoBook());
                row.put("name", inventory.getBkName());
                row.put("time", inventory.getInvTime());
                row.put("type", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.add(row);
        }

        String count_txt = String.format("%d筆", list.size());
        countText.setText(count_txt);
        // A full refresh is needed because the list object itself was replaced and the row count
        // can change in either direction.
        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        titleText = findViewById(R.id.titleText);
        recoverBtn = findViewById(R.id.recoverBtn);
        countText = findViewById(R.id.countText);
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * After confirmation, deletes every record with this screen's inventory time and then reloads;
     * the reload queries the same time, so the list then shows whatever the store still holds for
     * it.
     */
    private void setupRecoverListener() {
        recoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = getData(National_libErrorRecordDetailActivity.this).optString("time");
                String msg = String.format("確定復原 %s 的清點紀錄？", DateTools.formatWithPattern(time, false, "0"));
                new AlertDialog.Builder(National_libErrorRecordDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 復原
                                InventoryStore.getInstance(National_libErrorRecordDetailActivity.this).deleteByInvTime(time);
                                reload(National_libErrorRecordDetailActivity.this);

                            }
                        }).setNeutralButton(R.string.cancel, null).show();
            }
        });
    }

    /**
     * Adds the toolbar fragment into modeltopLayout on first use and replaces it otherwise, so a
     * second call swaps the title instead of stacking fragments. commitAllowingStateLoss lets the
     * commit run even after the activity state is saved, at the cost of the change being lost on
     * restore.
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

    @Override
    public void onCancel() {
        // close and back
        finish();
    }

    /**
     * Routed to onCancel, so this callback also closes the screen.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_national_lib_error_record_detail);

        init();
    }

    /**
     * Only the first back-key event, with repeat count 0, closes the screen; repeats from a held
     * key and all other keys go to the default handling.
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
     * Static accessors that the inner classes use to reach the activity's current fields; getItems
     * returns the live list, and its raw type is why callers cast each element to JSONObject.
     */
    static JSONObject getData(National_libErrorRecordDetailActivity ctx) {
        return ctx.data;
    }

    static ArrayList getItems(National_libErrorRecordDetailActivity ctx) {
        return ctx.items;
    }

    static void reload(National_libErrorRecordDetailActivity ctx) {
        ctx.loadItems();
    }

    /**
     * Renders items with one layout for both row kinds, switching on the "type" field inside
     * onBindViewHolder instead of using separate view types.
     */
    class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public DetailAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View recordView = inflater.inflate(R.layout.models_national_lib_error_record_detail_item, parent, false);
            return new DetailViewHolder(recordView);
        }

        /**
         * Every branch sets visibility, background and index text, because holders are recycled
         * and a header holder can be reused for a data row or the other way round. A type other
         * than "0" or "1" leaves the holder showing whatever it last displayed.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DetailViewHolder h = (DetailViewHolder) holder;
            JSONObject item = (JSONObject) getItems(National_libErrorRecordDetailActivity.this).get(position);
            String type = item.optString("type");
            switch (type) {
                case "0":
                    h.timeText.setText(item.optString("timetitle"));
                    h.nameText.setText(item.optString("nametitle"));
                    h.noText.setText(item.optString("notitle"));
                    h.recoverBtn.setVisibility(View.INVISIBLE);
                    h.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    h.indexText.setText("");
                    break;
                case "1":
                    String time = item.optString("time");
                    String time_txt = DateTools.formatWithPattern(time, false, "0");
                    // The position serves as the row number because the header takes position 0,
                    // so the first data row shows "1. ".
                    h.indexText.setText(String.format("%d. ", position));
                    h.timeText.setText(time_txt);
                    h.nameText.setText(item.optString("name"));
                    h.noText.setText(item.optString("no"));
                    h.recoverBtn.setVisibility(View.VISIBLE);
                    h.layout.setBackgroundColor(Color.WHITE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return getItems(National_libErrorRecordDetailActivity.this).size();
        }

        /**
         * Holds the row views and wires the per-row delete button once, at creation; the clicked
         * row is looked up at click time through getAdapterPosition, not captured at bind time.
         */
        class DetailViewHolder extends RecyclerView.ViewHolder {
            AlleTextView indexText;
            AlleTextView timeText;
            AlleTextView nameText;
            AlleTextView noText;
            AlleTextView recoverBtn;
            LinearLayout layout;

            DetailViewHolder(@NonNull View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                nameText = itemView.findViewById(R.id.nameText);
                noText = itemView.findViewById(R.id.noText);
                recoverBtn = itemView.findViewById(R.id.recoverBtn);
                layout = itemView.findViewById(R.id.layout);
                indexText = itemView.findViewById(R.id.indexText);

                recoverBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative when the holder is not tied to an adapter
                        // position, for example while a refresh is pending, so the click is
                        // ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // The row is read at click time; its name and registration number fill the
                        // confirmation text, and its id is what the confirm handler passes to
                        // deleteById.
                        JSONObject obj = (JSONObject) getItems(National_libErrorRecordDetailActivity.this).get(getAdapterPosition());
                        String msg = String.format("確定復原 %s(%s) 的清點紀錄？", obj.optString("name"), obj.optString("no"));
                        new AlertDialog.Builder(National_libErrorRecordDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // 復原
                                        InventoryStore.getInstance(National_libErrorRecordDetailActivity.this).deleteById(obj.optLong("id"));
                                        // The reload rebuilds items and the count label so the
                                        // deleted row disappears; the header row cannot start this
                                        // because its button is invisible and gets no clicks.
                                        reload(National_libErrorRecordDetailActivity.this);
                                    }
                                }).setNeutralButton(R.string.cancel, null).show();
                    }
                });
            }
        }
    }
}
