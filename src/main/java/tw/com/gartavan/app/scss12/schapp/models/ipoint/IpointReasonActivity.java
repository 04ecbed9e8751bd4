/*
 * Shows the point reasons of one activity, which arrives as JSON in the intent's "data" extra,
 * lets the user filter them by category cards, and lets managers add a new reason through a
 * dialog. Setup runs from onCreate through preparedInitData to loadData, and the server's answer
 * comes back to onSuccess. There the reasons are split into the all, positive, negative and system
 * lists, and doType hands one of them to ReasonAdapter. The dialog's tag choices and point count
 * live in fields that the confirm checks and saveData read. A successful save reloads the list.
 * While a request runs the progress dialog is shown, and clickListener ignores clicks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Passes itself to each IpointApi it creates, so the answers to both the load and the save arrive
 * in this class's onSuccess and onFailure. Of its ActionListener methods, only onCancel acts.
 */
public class IpointReasonActivity extends NetworkStatusActivity implements ApiCallback, ActionListener{

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog pDialog;// 提示框
    private LayoutInflater inflater;
    /**
     * Takes the simple class name after the last dot, so "a.b.IpointReasonActivity" gives
     * "IpointReasonActivity". Only AppLog uses it. Inside createTagAdapter a parameter of the same
     * name hides it.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private ReasonAdapter adapter;
    /**
     * The category lists hold the same JSONObject instances as list_all, so each reason in
     * positive, negative or system is also in list_all. onSuccess swaps in four new lists on each
     * non-empty load.
     */
    private List<JSONObject> list_all=new ArrayList<>();
    private List<JSONObject> list_positive=new ArrayList<>();
    private List<JSONObject> list_negative=new ArrayList<>();
    private List<JSONObject> list_system=new ArrayList<>();
    /**
     * Ids chosen in the new-reason dialog; an empty string means nothing is chosen. Confirm
     * rejects an empty value for each of them except auto_tag, which it only requires when
     * point_type is "02".
     */
    private String point_type = "";
    private String type_tag = "";
    private String interval_tag = "";
    private String limit_tag = "";
    private String auto_tag = "";

    private LinearLayout linear_activity,linear_addreason,linear_autoselect;
    /**
     * Read for "uuid", "activity_name", "is_manage" and "awd_type". It is an empty object when the
     * intent carries no usable "data" text.
     */
    private JSONObject json;
    private CardView card_all,card_positive,card_negative,card_system;
    private AlleTextView tv_all,tv_positive,tv_negative,tv_system,nodata;
    private RecyclerView recyclerView;

    /**
     * Point amount being edited in the dialog. saveData sends it as "point", and confirm refuses
     * zero.
     */
    private int plus=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_reason);
        session = SchoolApp.getInstance();
        // Registers the screen with the shared SchoolApp instance before any views or requests are
        // set up.
        session.registerActivity(this);
        preparedInitData();
    }

    /**
     * Both branches install the same toolbar fragment with the same title and argument. The
     * fragment is replaced when one already sits in modeltopLayout, so only one toolbar occupies
     * the container.
     */
    private void showTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-積點事由",

                            4));
            fragmentTransaction.commit();

        } else {
            fragmentTransaction.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-積點事由",

                            4));
            fragmentTransaction.commit();


        }
    }
    /**
     * Order matters here. readIntentData must set json before the share view and the is_manage
     * check read it. initView must find the views before clickListener attaches listeners and
     * before recyclerView gets the adapter. loadData runs last because its answer calls doType,
     * which needs the adapter and the cards.
     */
    private void preparedInitData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        pDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readIntentData();
        initView();
        clickListener();
        showTitleFragment();
        IpointHelper.addShareView(this, linear_activity,"reason",json.optString("activity_name"));
        adapter = new ReasonAdapter(this,new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Only activities flagged "is_manage" show the add-reason row. INVISIBLE keeps the row's
        // space in the layout.
        if(json.optBoolean("is_manage")){
            linear_addreason.setVisibility(View.VISIBLE);
        }else{
            linear_addreason.setVisibility(View.INVISIBLE);
        }
        loadData();
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();

    }


    @Override
    public void onCancel() {
        // Closes the screen; onConfirm and onReset2 below do nothing here.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        // The progress dialog is dismissed first so it doesn't sit over the error dialog. This
        // path serves both the load and the save requests.
        pDialog.dismiss();
        try {
            // 取得錯誤訊息
            String msg = jsonObject.has("message") ? jsonObject.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "code:text" shows "text". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);
            // 顯示錯誤訊息


            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extraData) throws JSONException {
        AppLog.log(tag,"ApiName = "+apiName+
                " para = "+response+
                " extra = "+extraData);
        // Dismissing the progress dialog here also lets clickListener accept taps again.
        pDialog.dismiss();
        switch (apiName){
            case "getReason":
                // An empty answer skips everything below. The previous lists, card counts and
                // chosen filter stay as they were.
                if(response.length()>0){
                    list_all=new ArrayList<>();
                    list_positive=new ArrayList<>();
                    list_negative=new ArrayList<>();
                    list_system=new ArrayList<>();
                    for (int i=0;i<response.length();i++){
                        JSONObject obj=response.optJSONObject(i);
                        String pointTypeId=obj.optString("point_type_id");
                        // Point is read as text with a default of "0". A "01" reason whose point
                        // is 0 or missing matches neither sign branch, so no list gets it. Any
                        // type id other than "01" or "02" is dropped too. For example,
                        // {"point_type_id":"01","point":"-3"} goes to list_all and list_negative
                        // with threeColors[1].
                        String point=obj.optString("point","0");
                        if(pointTypeId.equals("01")&&Integer.parseInt(point)>0){//+
                            // The color is written into the reason object itself; onBindViewHolder
                            // reads it back as "color".
                            obj.put("color",IpointHelper.threeColors[0]);
                            list_all.add(obj);
                            list_positive.add(obj);
                        }else if(pointTypeId.equals("01")&&Integer.parseInt(point)<0){//-
                            obj.put("color",IpointHelper.threeColors[1]);
                            list_all.add(obj);
                            list_negative.add(obj);
                        }else if(pointTypeId.equals("02")){//系統
                            obj.put("color",IpointHelper.threeColors[2]);
                            list_all.add(obj);
                            list_system.add(obj);
                        }
                    }
                    // Each card shows the size of its own list. The all-card count excludes the
                    // dropped reasons, so it can be smaller than the response length.
                    tv_all.setText(String.valueOf(list_all.size()));
                    tv_positive.setText(String.valueOf(list_positive.size()));
                    tv_negative.setText(String.valueOf(list_negative.size()));
                    tv_system.setText(String.valueOf(list_system.size()));
                    //預設所有
                    doType(0);
                }
                break;
            case "updateIpointReason":
                // Success is judged only by the "value" of the first element being above zero.
                JSONObject jsonObject = response.optJSONObject(0);
                int value=jsonObject.optInt("value");
                if(value>0){
                    Toast.makeText(this,"新增事由成功",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,"新增事由失敗",Toast.LENGTH_SHORT).show();
                }
                // Reloads whether the save worked or not, so the list and counts always come from
                // the server.
                loadData();
                break;
        }

    }
    /**
     * Starts from a blank state: the "no data" text shows, no card is highlighted and the adapter
     * is cleared. Then only the chosen card gets its tint and, if its list has items, its list. A
     * type outside 0 to 3 leaves the blank state in place.
     */
    private void doType(int type){//1:正向 2:負向 3:系統 0:所有

        nodata.setVisibility(View.VISIBLE);
        card_all.setCardBackgroundColor(Color.parseColor("#00000000"));
        card_positive.setCardBackgroundColor(Color.parseColor("#00000000"));
        card_negative.setCardBackgroundColor(Color.parseColor("#00000000"));
        card_system.setCardBackgroundColor(Color.parseColor("#00000000"));
        // Clearing first means an empty category never shows rows left over from the previous
        // filter.
        adapter.updateData(new ArrayList<>());
        switch (type){
            case 0:
                // When the chosen list is empty the adapter stays cleared under the visible
                // "no data" view. updateData is skipped.
                if(list_all.size()!=0){
                    adapter.updateData(list_all);
                    nodata.setVisibility(View.GONE);

                }
                // Each case tints only its own card, so exactly one card is highlighted after a
                // valid type.
                card_all.setCardBackgroundColor(Color.parseColor("#5a1152cc"));
                break;
            case 1:
                if(list_positive.size()!=0){
                    adapter.updateData(list_positive);
                    nodata.setVisibility(View.GONE);

                }
                card_positive.setCardBackgroundColor(Color.parseColor("#5a04ba58"));
                break;
            case 2:
                if(list_negative.size()!=0){
                    adapter.updateData(list_negative);
                    nodata.setVisibility(View.GONE);

                }
                card_negative.setCardBackgroundColor(Color.parseColor("#5af79800"));
                break;
            case 3:
                if(list_system.size()!=0){
                    adapter.updateData(list_system);
                    nodata.setVisibility(View.GONE);

                }
                card_system.setCardBackgroundColor(Color.parseColor("#5a049ee2"));
                break;
        }
    }

    /**
     * Builds a new dialog on each tap. Its tag rows and buttons write into the activity fields,
     * which confirm then checks and saveData sends.
     */
    private void showNewDialog() {//點開對話框
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_reason, null);


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        final TagFlowLayout pointTypeFlow = (TagFlowLayout) dialogView.findViewById(R.id.tagflow_point_type);
        final TagFlowLayout typeFlow = (TagFlowLayout) dialogView.findViewById(R.id.tagflow_type);
        final TagFlowLayout intervalFlow = (TagFlowLayout) dialogView.findViewById(R.id.tagflow_interval);
        final TagFlowLayout limitFlow = (TagFlowLayout) dialogView.findViewById(R.id.tagflow_limit);
        // linear_autoselect is a field, not a local, because the point_type tag adapter toggles it
        // from inside createTagAdapter. It must be assigned before pointTypeFlow's adapter can
        // fire a click.
        linear_autoselect = (LinearLayout) dialogView.findViewById(R.id.linear_auto);
        final TagFlowLayout autoFlow = (TagFlowLayout) dialogView.findViewById(R.id.tagflow_auto);
        final EditText reason = (EditText) dialogView.findViewById(R.id.edit_reason);
        ImageView lessButton = (ImageView) dialogView.findViewById(R.id.img_less);
        final AlleTextView tv_point = (AlleTextView) dialogView.findViewById(R.id.tv_point);
        ImageView plusButton = (ImageView) dialogView.findViewById(R.id.img_plus);
        AlleTextView cancel = (AlleTextView) dialogView.findViewById(R.id.cancelText);
        AlleTextView confirm = (AlleTextView) dialogView.findViewById(R.id.confirmText);


        // With "awd_type" "1" every point-type option is offered. Otherwise the second entry is
        // left out, taken by position, so which option disappears depends on the order of
        // IpointHelper.pointTypeItems.
        if(json.optString("awd_type").equals("1")){
            pointTypeFlow.setAdapter(createTagAdapter(IpointHelper.pointTypeItems,"point_type"));
        }else{
            // copy so the shared list keeps all its options
            List<JSONObject> g=new ArrayList<>(IpointHelper.pointTypeItems);
            if(g.size()>1){
                g.remove(1);
            }
            pointTypeFlow.setAdapter(createTagAdapter(g,"point_type"));
        }

        // New adapters are built on each open, and getView marks any option whose id equals the
        // value kept in the field.
        typeFlow.setAdapter(createTagAdapter(IpointHelper.typeItems,"type"));
        intervalFlow.setAdapter(createTagAdapter(IpointHelper.intervalItems,"interval"));
        limitFlow.setAdapter(createTagAdapter(IpointHelper.pointLimitItems,"limit"));
        autoFlow.setAdapter(createTagAdapter(IpointHelper.autoItems,"auto"));

        // The count starts from zero on each open, even when the tags kept from before are shown
        // as selected.
        plus=0;
        tv_point.setText(String.valueOf(plus));
        // plus is unbounded and may go negative, and the sign of the stored point decides whether
        // a reason counts as positive or negative once reloaded. The value is reset each time the
        // dialog opens, and tv_point shows it.
        lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plus--;
                tv_point.setText(String.valueOf(plus));
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plus++;
                tv_point.setText(String.valueOf(plus));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected tags are cleared only on Cancel; the count also resets on open. After a successful
                // save, or after dismissing the dialog by touching outside it, the old selections
                // stay, and the next dialog draws them as already selected.
                point_type="";
                type_tag="";
                interval_tag="";
                limit_tag="";
                auto_tag="";
                plus=0;
                dialog.dismiss();
            }
        });


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reasonText=reason.getText().toString();

                // The checks run in a fixed order. The first one that fails shows a notice, and
                // the dialog stays open so the user can correct it. The auto option is only
                // required when point_type is "02", and a zero count is refused.
                if(StringUtil.isBlank(type_tag)){
                    showMessageDialog(getString(R.string.notice),"請選擇事由類別");
                }else if(reasonText.equals("")){
                    showMessageDialog(getString(R.string.notice),"請輸入積點事由");
                }else if(StringUtil.isBlank(interval_tag)){
                    showMessageDialog(getString(R.string.notice),"請選擇積點間隔時間");
                }else if(StringUtil.isBlank(point_type)){
                    showMessageDialog(getString(R.string.notice),"請選擇積點方式");
                }else if(StringUtil.isBlank(auto_tag)&&point_type.equals("02")){
                    showMessageDialog(getString(R.string.notice),"請選擇系統選項");
                }else if(plus==0){
                    showMessageDialog(getString(R.string.notice),"點數設定不可為0");
                }else if(StringUtil.isBlank(limit_tag)){
                    showMessageDialog(getString(R.string.notice),"請選擇點數效期");
                }else{
                    // The dialog closes before the server answers. The tag fields are not cleared
                    // here, so the next dialog starts with the same choices.
                    saveData(reasonText);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

    }

    /**
     * Builds the save payload from the given text, the point count and the ids held in the tag
     * fields. The progress dialog stays up until onSuccess or onFailure dismisses it.
     */
    private void saveData(String reason) {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        try {
            JSONObject para=new JSONObject();
            para.put("method","updateIpointReason");
            para.put("activity_uuid",json.optString("uuid"));
            para.put("reason",reason);
            para.put("point",plus);
            para.put("type_id",type_tag);
            para.put("interval_id", interval_tag);
            para.put("point_type_id", point_type);
            // auto_id is sent whatever the point type, so it may be empty or hold an earlier
            // choice when point_type is "01".
            para.put("auto_id", auto_tag);
            para.put("point_limit_id", limit_tag);

            IpointApi api=new IpointApi(this);
            // Both requests pass the server base URL from the session and the access token from
            // the account loaded in preparedInitData, so accountData must be set before any
            // load or save.
            api.updateReason("updateIpointReason",session.getTargetUrlBase(),para,accountData.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the reasons of the activity named by json's "uuid". The progress dialog
     * shown here also blocks clicks in clickListener until the answer arrives.
     */
    private void loadData() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        try {
            JSONObject para=new JSONObject();
            para.put("method","getReason");
            para.put("activity_uuid",json.optString("uuid"));
            IpointApi api=new IpointApi(this);
            // The first argument matches the "getReason" case in onSuccess, where the response is
            // sorted.
            api.selectReason("getReason",session.getTargetUrlBase(),para,accountData.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        try {
            // A missing or blank extra gives an empty object, so the optString and optBoolean
            // reads later return their defaults.
            if(StringUtil.isBlank(data)){
                json=new JSONObject();
            }else{
                json = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inside this adapter, tag is the parameter naming the category, not the log-tag field. The
     * parameter decides which activity field a selection writes to and which field getView
     * compares against.
     */
    private TagAdapter<JSONObject> createTagAdapter(List<JSONObject> list,String tag){
        return new TagAdapter<JSONObject>((list)) {
            @Override
            public void onSelected(int position, final View view) {
                super.onSelected(position,view);
                switch (tag){
                    case "interval":
                        // Each category keeps one id, so a new selection replaces the previous one
                        // in the field.
                        interval_tag=list.get(position).optString("id");
                        break;
                    case "point_type":
                        point_type = list.get(position).optString("id");
                        // Mode "01" hides the auto-select row. Any other id shows it, and that is
                        // what makes auto_tag required for "02".
                        if(point_type.equals("01")){
                            linear_autoselect.setVisibility(View.GONE);
                        }else{
                            linear_autoselect.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "limit":
                        limit_tag=list.get(position).optString("id");
                        break;
                    case "type":
                        type_tag = list.get(position).optString("id");
                        break;
                    case "auto":
                        auto_tag=list.get(position).optString("id");
                        break;
                }
                // Re-renders every item in this row, so getView moves the highlight to the item
                // whose id now matches the field.
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject jsonObject) {
                String id;
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout=(LinearLayout)view.findViewById(R.id.layout);
                AlleTextView textView = (AlleTextView) view.findViewById(R.id.text);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                id = jsonObject.optString("id");
                textView.setText(jsonObject.optString("name"));
                // Only the category named by tag is compared, so the same id in another category's
                // field does not light this item.
                if((tag.equals("point_type")&&
                        point_type.equals(id))||
                        (tag.equals("type")&&
                                type_tag.equals(id))||
                        (tag.equals("interval")&&
                                interval_tag.equals(id))||
                        (tag.equals("limit")&&
                                limit_tag.equals(id))||
                        (tag.equals("auto")&&
                                auto_tag.equals(id))){

                    // The selected style uses white text, a green outline and a visible marker
                    // image. The else branch gives grey text, a grey outline and hides the marker.
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                }else{
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;

            }
        };
    }

    /**
     * Looks up the main layout's views that the click handling, doType and onSuccess use. It must
     * run before any of them.
     */
    private void initView() {
        linear_activity=(LinearLayout)findViewById(R.id.linear_activity);
        card_all=(CardView)findViewById(R.id.card_reason_all);
        tv_all=(AlleTextView)findViewById(R.id.tv_reason_all);
        card_positive=(CardView)findViewById(R.id.card_reason_positive);
        tv_positive=(AlleTextView)findViewById(R.id.tv_reason_positive);
        card_negative=(CardView)findViewById(R.id.card_reason_negative);
        tv_negative=(AlleTextView)findViewById(R.id.tv_reason_negative);
        card_system=(CardView)findViewById(R.id.card_reason_system);
        tv_system=(AlleTextView)findViewById(R.id.tv_reason_system);
        linear_addreason=(LinearLayout)findViewById(R.id.linear_new);
        nodata=(AlleTextView)findViewById(R.id.nodata);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
    }

    private void clickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a request is in flight, so a filter switch or a second
                // dialog can't race the loading answer.
                if (pDialog.isShowing()) {
                    return;
                }
                // One listener serves all five views and picks the action by the id of the tapped
                // view.
                switch (view.getId()) {
                    case R.id.linear_new:
                        showNewDialog();
                        break;
                    case R.id.card_reason_all:
                        doType(0);
                        break;
                    case R.id.card_reason_positive:
                        doType(1);
                        break;
                    case R.id.card_reason_negative:
                        doType(2);
                        break;
                    case R.id.card_reason_system:
                        doType(3);
                        break;

                }
            }
        };
        linear_addreason.setOnClickListener(listener);
        card_all.setOnClickListener(listener);
        card_positive.setOnClickListener(listener);
        card_negative.setOnClickListener(listener);
        card_system.setOnClickListener(listener);


    }


    /**
     * Shows whichever list doType passes in. The row color comes from the "color" that onSuccess
     * wrote, and the id fields are turned into names through IpointHelper's lookups.
     */
    public class ReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private  List<JSONObject> data;
        private final LayoutInflater mInflater;


        public ReasonAdapter(Context context, List<JSONObject> data){
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
        }
        /**
         * The list is kept by reference, not copied. The lists are only ever replaced, never
         * changed in place, so the rows stay in step with it.
         */
        public void updateData(List<JSONObject> newData) {
            data = newData;
            notifyDataSetChanged();
        }

        class ReasonViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layout;
            CardView card_type;
            AlleTextView tv_type;
            AlleTextView tv_reason;
            AlleTextView tv_point;

            ReasonViewHolder(View itemView) {
                super(itemView);
                layout=(LinearLayout)itemView.findViewById(R.id.layout);
                card_type=(CardView)itemView.findViewById(R.id.card_type);
                tv_type=(AlleTextView) itemView.findViewById(R.id.tv_type);
                tv_reason=(AlleTextView)itemView.findViewById(R.id.tv_reason);
                tv_point=(AlleTextView)itemView.findViewById(R.id.tv_point);
            }
        }



        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads every field with opt methods, so a missing key gives an empty string or 0
            // instead of throwing.
            JSONObject obj=data.get(position);
            ReasonViewHolder h =(ReasonViewHolder) holder;
            try {
                String mtype=obj.optString("type_id");
                String mreason=obj.optString("reason");
                String minterval_tag=obj.optString("interval_id");
                String mpoint_type=obj.optString("point_type_id");
                String mauto_tag=obj.optString("auto_id");
                int mplus=obj.optInt("point");
                String mlimit_tag=obj.optString("point_limit_id");
                // Reasons without a stored "color" get the light grey default.
                String mcolor=obj.optString("color","#e6e6e6");
                String typeName=IpointHelper.typeNames.get(mtype);
                String intervalName=IpointHelper.intervalNames.get(minterval_tag);
                String pointTypeName=IpointHelper.pointTypeNames.get(mpoint_type);
                String autoName=IpointHelper.autoNames.get(mauto_tag);
                String limitName=IpointHelper.pointLimitNames.get(mlimit_tag);
                h.card_type.setCardBackgroundColor(Color.parseColor(mcolor));
                h.tv_type.setText(typeName);
                // The first line shows the reason with its interval name in brackets, and the
                // second line shows the limit name.
                String con=mreason+"("+intervalName+")"+"\n"+limitName;
                h.tv_reason.setText(con);
                // Positive counts get a leading "+", so 5 shows "+5點". -3 shows "-3點" and 0 shows
                // "0點".
                String p=mplus>0?"+"+mplus:mplus+"";
                p+="點";
                h.tv_point.setText(p);
            }catch (Exception e){
                e.printStackTrace();
            }


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is only one row layout, so viewType is not used.
            View view = mInflater.inflate(R.layout.item_ipoint_reason, parent, false);
            return new ReasonViewHolder(view);
        }
    }



}
