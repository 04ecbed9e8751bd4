/*
 * Lists roll-call records fetched from the server and lets the user confirm one or open it in the
 * class roll-call screen to view or edit it. onCreate runs init, which sends the request;
 * onSuccess hands the returned array to showItems, which fills the items list that the inner
 * adapter reads. A confirm tap sends an update, and its success reply triggers a fresh load.
 * Returning from the class screen reloads as well. Row JSON objects are shared between the list,
 * the click handlers (which edit them in place) and SchoolApp's user profile.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentVerifyStdRollcallActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Log tag: the text after the last dot of the fully qualified class name, e.g.
     * "AbsentVerifyStdRollcallActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    private RecyclerView recyclerView;
    /**
     * The adapter reads the outer items field on every call, so when showItems swaps in a new
     * list, notifyDataSetChanged picks it up without handing the adapter anything.
     */
    RollCallAdapter rollCallAdapter;

    private AccountData accountData;
    /**
     * One JSON object per roll call. showItems replaces the whole list, and the row click handlers
     * edit the objects themselves in place.
     */
    ArrayList<JSONObject> items = new ArrayList<>();
    private AlleTextView noDataText;

    /**
     * Order matters: the adapter must exist before initViews attaches it, and the load comes last
     * so noDataText is already looked up when the reply arrives. setContentView must have run
     * first, because every step finds views.
     */
    private void init(){

        accountData = AccountRepository.getInstance(this).getAccount();
        rollCallAdapter = new RollCallAdapter(this);

        initViews();
        initToolbar();
        initListeners();
        loadRollCallData();
    }

    private void initViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(rollCallAdapter);


        this.noDataText = findViewById(R.id.nodata);
    }

    /**
     * Copies the array into a new list. getJSONObject throws JSONException if an element isn't an
     * object, and that exception propagates out of onSuccess. An empty array leaves items empty
     * and shows the no-data text.
     */
    private void showItems(JSONArray dataAry) throws JSONException {
        items = new ArrayList<>();
        for (int j = 0; j < dataAry.length(); j++) {
            JSONObject lsnObj = dataAry.getJSONObject(j);
            items.add(lsnObj);
        }

        if (items.size() < 1) {
            this.noDataText.setVisibility(View.VISIBLE);
        } else {
            this.noDataText.setVisibility(View.GONE);
        }

        // A full refresh is used because the whole list was replaced, not edited.
        rollCallAdapter.notifyDataSetChanged();
    }

    private void initListeners() {
    }

    /**
     * Adds the toolbar fragment on first creation and replaces any fragment already in the
     * container, so recreation never stacks two. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved.
     */
    private void initToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("\u8ab2\u5802\u9ede\u540d\u6838\u53ef", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("\u8ab2\u5802\u9ede\u540d\u6838\u53ef", 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The back key and onReset2 both end up here.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * The request is asynchronous. The reply comes back through onSuccess under apiName
     * "getSignRollCallDatas", and errors come back through onFailure. Exceptions thrown while
     * building the request are only printed.
     */
    protected void loadRollCallData(){
        try {

            JSONObject para = new JSONObject();
            para.put("method", "getSignRollCallDatas");
            new AbsentApi(this).getCadreRollcall("getSignRollCallDatas", SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirms one roll call, sending an empty jary array. year is the first character of clsno,
     * so "301" gives "3". An empty clsno makes substring throw; the exception is caught and no
     * request is sent.
     */
    protected void confirmRollCall(JSONObject lsnObj){
        try {
            JSONObject para = new JSONObject();
            para.put("date", lsnObj.optString("rollcall_date"));
            para.put("absorder", lsnObj.optInt("absorder"));
            para.put("jary", new JSONArray());
            para.put("year", lsnObj.optString("clsno").substring(0, 1));
            para.put("classid", lsnObj.optString("clsno"));
            new AbsentApi(this).updateStAbsentLsn(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the unknown-error string resource when the reply has no "message" key.
     */
    @Override
    public void onFailure(JSONObject data, String apiName) {
            try {
                String message = "";
                if(data.has("message")) {
                    message = data.getString("message");
                }else{
                    message = getString(R.string.unkoown_error);
                }
                // Keeps the text after the first colon, so "E1: busy" becomes " busy". Without a
                // colon, indexOf returns -1, the start index becomes 0, and the whole message is
                // kept.
                message = message.substring(message.indexOf(":") + 1);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, null)
                        .show();

            }catch (Exception e){
                e.printStackTrace();
            }
    }


    /**
     * Reloads after any return, whatever the request or result code, so changes made in the class
     * screen show up here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadRollCallData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_absent_verify_std_rollcall);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeated events (repeatCount > 0) and all other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }else {
            return (super.onKeyDown(keyCode, event));
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject data) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response);
        // Replies under any other apiName are ignored.
        switch (apiName){
            case "getSignRollCallDatas":
                showItems(response);
                break;
            // After a confirmation reply, the list is fetched again so the row reflects the
            // server's state.
            case "updateStabsentlsn":
                loadRollCallData();
                break;
        }
    }

    /**
     * The adapter is an inner class so it can read the activity's items and className and start
     * activities.
     */
    class RollCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public RollCallAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listeners set below capture this item. Each bind replaces them, so a recycled
            // holder never acts on the row it showed before.
            JSONObject item = items.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;

            // Every visibility is set on each bind because holders are recycled and may still
            // carry another row's state.
            viewHolder.lsnTime2Text.setVisibility(View.GONE);
            viewHolder.absentText.setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);

            AppLog.log(className, "object = " + item);

            String sName = item.optString("name");
            viewHolder.lsnText.setText(sName);

            String lsnName = item.optString("lsnname");
            String stime = item.optString("stime");
            String etime = item.optString("etime");
            String lsnTime = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

            String teaName = item.optString("lsnteaname");
            JSONObject jNabsDate = item.has("set_nabsdate") ? item.optJSONObject("set_nabsdate") : new JSONObject();

            String forDate = item.optString("rollcall_date");
            String lcName = item.optString("lsnlcname");
            String clsName = item.optString("clsname");

            String lsnStr = String.format("%s\n%s %s %s", DateTools.formatWithPattern(forDate, false, "93"), lsnName, clsName, lcName);

            JSONObject jAcrr = item.optJSONObject("acrr");

            int absNum = 0;
            // Defaults to 0 when std_num is missing, so the all-present message would then show 0.
            int totalNum = item.optInt("std_num");

            boolean isMissing = false;

            // Works out absNum and isMissing. It first removes key "0" from the stored object, in
            // place. If "c" is present, absNum is its value and isMissing is true only if other
            // keys remain. Without "c", any remaining key means missing. For example,
            // {"0":1,"c":2} leaves ["c"], so absNum is 2 and isMissing is false. {"c":0,"5":1}
            // gives absNum 0 and isMissing true. A null acrr leaves 0 and false.
            if(jAcrr != null){
                if(jAcrr.has("0")){
                    jAcrr.remove("0");
                }

                // Keys are collected after the removal, so "0" is never counted.
                Iterator<String> iterator = jAcrr.keys();
                List<String> keyList = new ArrayList<>();
                while (iterator.hasNext()){
                    keyList.add(iterator.next());
                }

                if(jAcrr.has("c")) {
                    absNum = jAcrr.optInt("c");

                    if(keyList.size() > 1){
                        isMissing = true;
                    }else{
                        isMissing = false;
                    }
                }else if(keyList.size() > 0){
                    isMissing = true;
                }
            }

            // 點名橫幅顏色
            int color = Color.parseColor("#38b7c7");
            // Every row gets the same fixed bar color.
            viewHolder.colorBar.setBackgroundColor(color);

            viewHolder.spanLayout.setVisibility(View.GONE);
            viewHolder.lsnInfoLayout.setVisibility(View.VISIBLE);
            viewHolder.statLayout.setVisibility(View.INVISIBLE);

            viewHolder.rollCallLayout.setVisibility(View.VISIBLE);
            viewHolder.recyclerView.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.spanBtn.setVisibility(View.INVISIBLE);
            viewHolder.lsnText.setText(lsnStr);
            viewHolder.teaNameText.setText(teaName);
            viewHolder.lsnTimeText.setText(lsnTime);
            viewHolder.lsnTimeText.setVisibility(View.GONE);
            viewHolder.statusLayout.setVisibility(View.GONE);
            viewHolder.newStatusText.setVisibility(View.VISIBLE);
            viewHolder.rollCallBtn.setVisibility(View.GONE);
            viewHolder.confirmBtn.setVisibility(View.VISIBLE);
            viewHolder.editBtn.setVisibility(View.VISIBLE);

            // Built from the row's stdname and rollcall_time.
            String newStatusTxt = String.format("(%s %s完成點名)", item.optString("stdname"), DateTools.formatWithPattern(item.optString("rollcall_time"), false, "6"));
            viewHolder.newStatusText.setText(newStatusTxt);
            viewHolder.newStatusText.setTextColor(Color.parseColor("#315a7e"));


            // A positive count wins over the missing flag. A missing row shows empty green text.
            // Otherwise std_num is used, so absNum 0, isMissing false and std_num 30 show the
            // all-present message with 30.
            if(absNum > 0){
                // 有缺曠
                String msg = String.format("缺曠 %d人", absNum);
                viewHolder.absentText.setText(msg);
                viewHolder.absentText.setVisibility(View.VISIBLE);
                viewHolder.absentText.setTextColor(Color.parseColor("#ff4141"));
            }else if(isMissing){
                viewHolder.absentText.setText("");
                viewHolder.absentText.setVisibility(View.VISIBLE);
                viewHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            }else{
                // 全到
                String msg = String.format("%d人全到", totalNum);
                viewHolder.absentText.setText(msg);
                viewHolder.absentText.setVisibility(View.VISIBLE);
                viewHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            }

            // Copies lsnname, lsnlcname, lsnteaname and clsname into name, lcname_new, teaname_new
            // and classname_new on the shared row object. It then stores the whole object through
            // setUserProfile. A failed put is only printed, and the launch still goes ahead.
            viewHolder.rollCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 點名
                    try {
                        item.put("name", item.optString("lsnname"));
                        item.put("lcname_new", item.optString("lsnlcname"));
                        item.put("teaname_new", item.optString("lsnteaname"));
                        item.put("classname_new", item.optString("clsname"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    SchoolApp.getInstance().setUserProfile(item);
                    Intent intent = new Intent(AbsentVerifyStdRollcallActivity.this, MorningAbsentClassActivity.class);
                    intent.putExtra("nowDate", item.optString("rollcall_date"));
                    intent.putExtra("classid", item.optString("clsno"));
                    intent.putExtra("auth", "1");
                    intent.putExtra("rollcall_type", "2");
                    intent.putExtra("absorder", item.optInt("absorder"));
                    // Started for a result so that onActivityResult reloads the list when the
                    // class screen closes.
                    startActivityForResult(intent, 11022);
                }
            });

            // A tap on the row reuses the roll-call button's listener through performClick. That
            // listener runs even though bind sets the button GONE.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.rollCallBtn.performClick();
                }
            });

            // The confirmation is sent at once with no prompt. The list refreshes when the update
            // reply arrives.
            viewHolder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmRollCall(item);
                }
            });

            // Same launch as the roll-call button, except that it adds isedit=true.
            viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 點名
                    try {
                        item.put("name", item.optString("lsnname"));
                        item.put("lcname_new", item.optString("lsnlcname"));
                        item.put("teaname_new", item.optString("lsnteaname"));
                        item.put("classname_new", item.optString("clsname"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    SchoolApp.getInstance().setUserProfile(item);
                    Intent intent = new Intent(AbsentVerifyStdRollcallActivity.this, MorningAbsentClassActivity.class);
                    intent.putExtra("nowDate", item.optString("rollcall_date"));
                    intent.putExtra("classid", item.optString("clsno"));
                    intent.putExtra("auth", "1");
                    intent.putExtra("rollcall_type", "2");
                    intent.putExtra("isedit",true);
                    intent.putExtra("absorder", item.optInt("absorder"));
                    startActivityForResult(intent, 11022);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the current outer list on each call, so the count follows whatever showItems
            // stored last.
            return items.size();
        }

        /**
         * Looks up all views once per inflated row. Only spanBtn gets its listener here, because
         * that listener finds its row by position at click time instead of capturing an item.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;

            View colorBar;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView lsnTime2Text;
            AlleTextView doneText;
            AlleTextView yetDivider;
            AlleTextView yetText;

            LinearLayout statLayout;
            ImageView icon;

            AlleTextView teaNameText;
            AlleTextView statusText;

            LinearLayout statusLayout;

            CardView rollCallBtn;
            CardView spanBtn;
            AlleTextView spanText;
            AlleTextView divider;
            RecyclerView recyclerView;

            LinearLayout lsnInfoLayout;
            LinearLayout rollCallLayout;

            ImageView spanIcon;
            RelativeLayout spanLayout;

            AlleTextView absentText;
            AlleTextView border;

            AlleTextView newStatusText;

            CardView confirmBtn;
            CardView editBtn;

            ViewHolder(View v) {
                super(v);
                this.layout = v.findViewById(R.id.layout);

                this.colorBar = v.findViewById(R.id.colorbar);
                this.lsnText = v.findViewById(R.id.lsnText);
                this.lsnTimeText = v.findViewById(R.id.lsnTimeText);
                this.lsnTime2Text = v.findViewById(R.id.lsnTime2Text);

                this.doneText = v.findViewById(R.id.doneText);
                this.yetDivider = v.findViewById(R.id.yetDivider);
                this.yetText = v.findViewById(R.id.yetText);

                this.statLayout = v.findViewById(R.id.statLayout);
                this.icon = v.findViewById(com.youth.banner.R.id.icon);

                this.teaNameText = v.findViewById(R.id.teanameText);
                this.statusText = v.findViewById(R.id.statusText);

                this.statusLayout = v.findViewById(R.id.statusLayout);

                this.rollCallBtn = v.findViewById(R.id.rollcallBtn);
                this.spanBtn = v.findViewById(R.id.spanBtn);
                this.spanText = v.findViewById(R.id.spanText);
                this.divider = v.findViewById(R.id.divider);
                this.recyclerView = v.findViewById(R.id.recyclerView);
                // The nested list gets its vertical layout manager once here, although each bind
                // hides it.
                this.recyclerView.setLayoutManager(new LinearLayoutManager(AbsentVerifyStdRollcallActivity.this, LinearLayoutManager.VERTICAL, false));

                this.lsnInfoLayout = v.findViewById(R.id.lsnInfoLayout);
                this.rollCallLayout = v.findViewById(R.id.rollcallLayout);

                this.spanIcon = v.findViewById(R.id.spanIcon);
                this.spanLayout = v.findViewById(R.id.spanLayout);

                this.absentText = v.findViewById(R.id.absentText);

                this.border = v.findViewById(R.id.border);

                this.newStatusText = v.findViewById(R.id.newStatusText);

                this.confirmBtn = v.findViewById(R.id.confirmBtn);
                this.editBtn = v.findViewById(R.id.editBtn);

                this.spanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 when the holder is not bound to a
                        // position, for example while its row is being removed. This guard keeps
                        // items.get from being called with -1.
                        if(getAdapterPosition() < 0)    return;
                        try{
                            // Flips is_span on the row object. A missing key reads as false, so
                            // the first tap sets it to true. Only this row is then rebound.
                            items.get(getAdapterPosition()).put("is_span", !items.get(getAdapterPosition()).optBoolean("is_span"));
                            notifyItemChanged(getAdapterPosition());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
