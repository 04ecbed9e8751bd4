/*
 * Shows overdue library book counts at two levels: the whole school grouped by year (mode 0), then
 * the classes of one chosen year (mode 1). Tapping a year row reloads the list for that year, and
 * tapping a class row opens the class activity. Row checkboxes record selections in the parallel
 * arrays targets and targetTexts, indexed by adapter position. The send button joins the
 * selections, confirms them in a dialog and posts a year or class notification according to mode.
 * API results come back through onSuccess, keyed by apiName, and cancel or back steps from mode 1
 * to mode 0 before closing.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class National_libOverdueActivity extends NetworkStatusActivity implements ApiCallback , ActionListener {
    /**
     * Keeps only the simple class name, for example "a.b.Foo" becomes "Foo", so log lines stay
     * short.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private SchoolApp session;
    private AccountData userData;
    private AlleTextView classText , bookCountText , sendButton;
    private RecyclerView recyclerView;
    /**
     * Parallel per-row selection arrays sized to the current list, where an empty string means the
     * row is unchecked. targets holds the ids that are sent, and targetTexts holds the names shown
     * in the confirm dialog.
     */
    private String[] targets , targetTexts;
    // 0 = whole school listed by year, 1 = classes of the chosen year
    private int mode;
    /**
     * Order matters: views must be bound before loadOverdueList runs, because it writes to
     * classText, and before setupSendButton attaches its listener.
     */
    private void initData() {
        this.session = SchoolApp.getInstance();
        this.userData = AccountRepository.getInstance(this).getAccount();
        AppLog.log(logTag , "userdata = " + userData);
        this.showTitleFragment();
        this.bindViews();
        this.loadOverdueList("" , "");
        this.setupSendButton();
    }

    /**
     * Rebuilds the selection arrays each time a list arrives, so anything checked at the previous
     * level is cleared. The arrays must be filled before the adapter is set, because binding reads
     * targets[position].
     */
    private void showOverdueList(JSONArray param) {
        if(param == null)
            return;
        List<JSONObject> data = new ArrayList<>();
        // A JSON element that fails to parse is skipped in data, so data can end up shorter than
        // these arrays.
        targets = new String[param.length()];
        targetTexts = new String[param.length()];
        for (int i = 0; i < param.length(); i++) {
            try {
                data.add(param.getJSONObject(i));
                targets[i] = "";
                targetTexts[i] = "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.log(logTag , "data = " + data);
        OverdueAdapter adapter = new OverdueAdapter(this,data);
        recyclerView.setLayoutManager(new GridLayoutManager(this , 1));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        classText = findViewById(R.id.overdue_class);
        bookCountText = findViewById(R.id.overdue_bookcount);
        sendButton = findViewById(R.id.overdue_send);
        recyclerView = findViewById(R.id.overdue_recyclerView);
    }

    /**
     * The click handler reads the selection arrays at click time, not at setup, so it always sees
     * the latest list and checks.
     */
    private void setupSendButton() {
        try {
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String target = "";
                    String target_text = "";
                    // Stays null until the first getOverdue response arrives, so an early tap does
                    // nothing.
                    if(targets == null)
                        return;
                    // Joins the non-empty slots with commas, for example targets ["", "7", "",
                    // "8"] gives target "7,8". A leading comma is avoided by appending directly
                    // while target is still empty.
                    for(int i=0;i<targets.length;i++) {
                        if(!targets[i].equals("")) {
                            if(!target.equals("")) {
                                target = target.concat("," + targets[i]);
                                target_text = target_text.concat("," + targetTexts[i]);
                            }else {
                                target = target.concat(targets[i]);
                                target_text = target_text.concat(targetTexts[i]);
                            }
                        }
                    }
                    AppLog.log(logTag,String.format("target = %s, target_text = %s",target,target_text));
                    AlertDialog.Builder dialog = new AlertDialog.Builder(National_libOverdueActivity.this);
                    dialog.setMessage(String.format("確定推播「圖書逾期通知」給%s的班導師？",target_text));
                    // Copies the joined ids into an effectively final local so the dialog's inner
                    // listener can capture it.
                    String ids = target;
                    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendNotification(ids);
                        }
                    });
                    dialog.setNegativeButton("取消",null);
                    dialog.create().show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the toolbar fragment if the container is empty and replaces it otherwise, so a repeat
     * call does not stack toolbars. The title is the library title plus a fixed suffix.
     */
    private void showTitleFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = String.format("%s-逾期通知",getString(R.string.national_lib_title_main));
        if(fragment == null) {
            transaction.add(R.id.modeltopLayout , ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout , ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        }
    }

    /**
     * Acts as a one-level back: from the class list it reloads the whole-school list, and from the
     * whole-school list it closes the activity.
     */
    @Override
    public void onCancel() {
        if(mode == 1) {
            mode = 0;
            loadOverdueList("" , "");
        }else {
            finish();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        this.onCancel();
    }

    /**
     * Empty strings mean "not filtered", so the whole-school request sends an empty JSON object.
     * Mode is set here, before the response arrives, so rows bound later use the new mode.
     */
    protected void loadOverdueList(String year , String clsno) {
        JSONObject param = new JSONObject();
        try {
            if(!year.equals("")) {
                param.put("year",year);
            }
            if(!clsno.equals("")) {
                param.put("clsno",clsno);
            }
            // Only these two combinations change mode, and a call with clsno set leaves mode as it
            // was. Only the whole-school case resets the header here, while the year header is set
            // by the row click.
            if(year.equals("") && clsno.equals("")) {
                mode = 0;
                classText.setText("全校借閱情形");
            }else if(!year.equals("") && clsno.equals(""))
                mode = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        api.getOverdue(this.session.getTargetUrlBase() , param , this.session.getAccessToken());
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {

    }

    /**
     * The type follows the current mode: year ids are sent from mode 0, class numbers from any
     * other mode. The target is the comma-joined id list built by the send button.
     */
    protected void sendNotification(String target) {
        JSONObject param = new JSONObject();
        try {
            if(mode == 0)
                param.put("type","year");
            else
                param.put("type","class");
            param.put("target",target);
            param.put("method","notification");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        api.insertOverdueNotification(this.session.getTargetUrlBase() , param , this.session.getAccessToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the app singleton before the layout is set and initData
        // runs.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_national_lib_overdue);
        this.initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is routed to onCancel and consumed by returning true.
        // Auto-repeat events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(logTag,"ApiName = " + apiName + " para = " + data + " extra = " + extra);
        switch (apiName) {
            case "getOverdue":
                // Defaults to "0" when the response extra has no total_overdue, so the header
                // always shows a number.
                String count = "0";
                if(extra.has("total_overdue"))
                    count = extra.getString("total_overdue");
                bookCountText.setText(String.format("共%s本逾期",count));
                showOverdueList(data);
                break;
            case "notification":
                // Reads an optional value from the first element before the toast is shown.
                String value = "";
                if(data.getJSONObject(0).has("value"))
                    value = data.getJSONObject(0).getString("value");
                Toast.makeText(this,"發送成功",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Renders one row per overdue entry, and reads the outer mode and targets arrays at bind and
     * click time rather than copying them.
     */
    public class OverdueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public OverdueAdapter(Context context , List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            try {
                JSONObject data = items.get(position);
                // Any key missing from the row's JSON stays an empty string, so a row with no
                // count shows the count text with an empty number.
                String countText = "" , yearId = "" , yearText = "" , clsNo = "" , clsText = "";
                if(data.has("count"))
                    countText = data.getString("count");
                if(data.has("year"))
                    yearId = data.getString("year");
                if(data.has("yearname"))
                    yearText = data.getString("yearname");
                if(data.has("clsno"))
                    clsNo = data.getString("clsno");
                if(data.has("clsname"))
                    clsText = data.getString("clsname");
                // Mode 0 shows the image and the year name, and mode 1 shows the detail view and
                // the class name. Any other mode leaves the recycled views unchanged.
                if(mode == 0) {
                    itemViewHolder.image.setVisibility(View.VISIBLE);
                    itemViewHolder.detail.setVisibility(View.GONE);
                    itemViewHolder.classText.setText(yearText);
                }else if(mode == 1) {
                    itemViewHolder.image.setVisibility(View.GONE);
                    itemViewHolder.detail.setVisibility(View.VISIBLE);
                    itemViewHolder.classText.setText(clsText);
                }
                itemViewHolder.countText.setText(String.format("逾期%s本",countText));
                // Final copies so the click listeners below can capture this row's values.
                final String year = yearId;
                final String yearname = yearText;
                final String clsname = clsText;
                final String clsno = clsNo;
                // Restores the check state from the shared array, because a recycled checkbox may
                // still carry another row's state.
                itemViewHolder.checkBox.setChecked(!targets[position].equals(""));
                itemViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the year id and name in mode 0, or the class number and name
                        // otherwise. Unchecking clears both slots to the empty-string "unselected"
                        // marker.
                        if(itemViewHolder.checkBox.isChecked()) {
                            if(mode == 0) {
                                targets[position] = year;
                                targetTexts[position] = yearname;
                            }else {
                                targets[position] = clsno;
                                targetTexts[position] = clsname;
                            }
                        }else {
                            targets[position] = "";
                            targetTexts[position] = "";
                        }
                    }
                });
                itemViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In mode 0 this drills into the tapped year and sets the header to that
                        // year's name. In mode 1 it opens the class activity, passing clsno and
                        // clsname as extras.
                        if(mode == 0) {
                            loadOverdueList(year , "");
                            classText.setText(String.format("%s借閱情形",yearname));
                        }else if(mode == 1) {
                            Intent intent = new Intent(National_libOverdueActivity.this , National_libOverdueClassActivity.class);
                            intent.putExtra("clsno" , clsno);
                            intent.putExtra("clsname" , clsname);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_national_lib_overdue_item, parent,false);
            return new OverdueAdapter.ItemViewHolder(itemView);
        }

        /**
         * Caches the row's child views once per inflated layout, so binding does not look them up
         * again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView detail , classText , countText;
            CheckBox checkBox;
            ConstraintLayout itemLayout;
            ImageView image;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.item_layout);
                checkBox = itemView.findViewById(R.id.item_checkbox);
                image = itemView.findViewById(R.id.item_img);
                classText = itemView.findViewById(R.id.item_classText);
                countText = itemView.findViewById(R.id.item_countText);
                detail = itemView.findViewById(R.id.item_detail);
            }
        }
    }
}
