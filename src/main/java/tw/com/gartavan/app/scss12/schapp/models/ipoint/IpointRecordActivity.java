/*
 * Shows one person's point history for a single activity, plus what they have redeemed. The
 * activity JSON comes from the intent, and two server requests start at once: one for point
 * records and one for the exchange list. Their responses return through onSuccess by API name,
 * which fills the record lists, writes the totals on the cards and tags each record with a colour.
 * applyFilter then hands one list to RecordAdapter, whose filter code picks between a redemption
 * row layout and a point row layout. Tapping a point row opens the detail screen with the activity
 * and that record.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class IpointRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name, taken after the last dot (for example "a.b.IpointRecordActivity" gives
     * "IpointRecordActivity"), and used as the log tag in onSuccess.
     */
    private final String  className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);                   // 類別名稱
    private SchoolApp                           session;                // 保存全域資料類別
    private AccountData                         userInfo;               // 帳號資料
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;

    private JSONObject activityData;                // 活動資料
    /**
     * allRecords holds every gained and deducted record in response order, and plusRecords and
     * lessRecords hold subsets of it. The lists share the same JSONObject instances, so the
     * "color" key added in onSuccess appears in whichever list is shown.
     */
    private List<JSONObject> allRecords=new ArrayList();
    private List<JSONObject> plusRecords=new ArrayList();
    private List<JSONObject> lessRecords=new ArrayList();
    private List<JSONObject> transRecords=new ArrayList();
    /**
     * Filled only from the getPersonalList response and shown under filter code 4.
     */
    private List<JSONObject> usedRecords=new ArrayList();

    private LinearLayout linearActivity;
    /**
     * The five text views show the card totals; noData is the text shown when the chosen list is
     * empty.
     */
    private AlleTextView tvRecordAll,tvRecordPlus,tvRecordLess,tvRecordTrans, tvRecordUsed,noData;
    private CardView cardRecordAll,cardRecordPlus, cardRecordLess,cardRecordTrans,cardRecordUsed;
    private RecordAdapter adapter;
    private RecyclerView recyclerView;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //初始化                                                                                            //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    //----------------
    // 開始初始化動作
    //----------------
    // 設定相關元件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    //----------------
    // 初始化
    //----------------
    // 進行變數初始化
    private void initialize(){
        session=SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();                  // 帳號資料
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // readExtras must run first, because the share view and both requests read activityData.
        readExtras();
        bindViews();
        // Listeners are attached to the card views that bindViews has just looked up, so this call
        // has to come after it.
        setClickListeners();
        showTopFragment();

        IpointHelper.addShareView(this,linearActivity,"record",activityData.optString("activity_name"));

        // The adapter starts empty; applyFilter later swaps in one of the record lists.
        adapter= new RecordAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Uses the "idno" of IpointHelper.currentUser, or the signed-in account's identity when
        // that key is missing; loadPersonalList sends the same id.
        loadRecord(IpointHelper.currentUser.optString("idno",userInfo.getIdentity()));
        // Both requests go out without waiting for each other and share one loading dialog, so the
        // first response to arrive dismisses it.
        loadPersonalList();
    }

    // 讀取傳入的活動資料
    private void readExtras() {
        String extra = getIntent().getStringExtra("data");
        try{
            // A null or blank extra gives an empty object, so later optString lookups on it return
            // empty strings.
            if(StringUtil.isBlank(extra)) activityData = new JSONObject();
            else activityData = new JSONObject(extra);
        }catch (JSONException e){  e.printStackTrace(); }
    }

    // 取得元件物件
    private void bindViews() {
        linearActivity=(LinearLayout)this.findViewById(R.id.linear_activity);
        cardRecordAll=(CardView)this.findViewById(R.id.card_record_all);
        tvRecordAll=(AlleTextView)this.findViewById(R.id.tv_record_all);
        cardRecordPlus=(CardView)this.findViewById(R.id.card_record_plus);
        tvRecordPlus=(AlleTextView)this.findViewById(R.id.tv_record_plus);
        cardRecordLess=(CardView)this.findViewById(R.id.card_record_less);
        tvRecordLess=(AlleTextView)this.findViewById(R.id.tv_record_less);
        cardRecordTrans=(CardView)this.findViewById(R.id.card_record_trans);
        tvRecordTrans=(AlleTextView)this.findViewById(R.id.tv_record_trans);
        cardRecordUsed=(CardView)this.findViewById(R.id.card_record_used);
        tvRecordUsed=(AlleTextView)this.findViewById(R.id.tv_record_used);
        noData=(AlleTextView)this.findViewById(R.id.nodata);

        recyclerView=(RecyclerView)this.findViewById(R.id.recyclerView);

    }

    // 建立監聽函數
    private void setClickListeners() {
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the loading dialog is showing, so no list is shown while
                // a request is still pending.
                if(loadingDialog.isShowing()) return;

                // Maps each card to the filter code used by applyFilter and the adapter.
                switch(view.getId()) {
                    case R.id.card_record_all:
                        applyFilter(0);
                        break;

                    case R.id.card_record_plus:
                        applyFilter(1);
                        break;

                    case R.id.card_record_less:
                        applyFilter(2);
                        break;

                    case R.id.card_record_trans:
                        applyFilter(3);
                        break;

                    case R.id.card_record_used:
                        applyFilter(4);
                        break;

                    default:
                        break;
                }
            }
        };

        cardRecordAll.setOnClickListener(onClickListener);
        cardRecordPlus.setOnClickListener(onClickListener);
        cardRecordLess.setOnClickListener(onClickListener);
        cardRecordTrans.setOnClickListener(onClickListener);
        cardRecordUsed.setOnClickListener(onClickListener);
    }

    private void showTopFragment() {
        //toolbar換成自己設置的fragment
        FragmentManager fragmentManager =getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        // Adds the toolbar fragment when the container is empty and replaces it otherwise, so a
        // second copy is never stacked in the same container.
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null){
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-積點歷程",4));
            transaction.commit();
        }else{
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-積點歷程",4));
            transaction.commit();
        }
    }

    // 切換所點選之按鈕
    // 0:所有;1:加點;2:扣點;3:轉出;4:核發
    private void applyFilter(final int select) {
        // The no-data text starts out visible and is hidden only when the chosen list has items.
        // The adapter is emptied first, so an empty list shows no earlier rows under the text.
        noData.setVisibility(View.VISIBLE);
        // The adapter gets the filter code even while empty, so its filterType already matches the
        // chosen card.
        adapter.updateData(select,new ArrayList<JSONObject>());

        // Every card is reset to fully transparent, and only the chosen card is tinted below. The
        // tints are ARGB strings sharing the alpha byte 5a.
        cardRecordAll.setCardBackgroundColor(Color.parseColor("#00000000"));
        cardRecordPlus.setCardBackgroundColor(Color.parseColor("#00000000"));
        cardRecordLess.setCardBackgroundColor(Color.parseColor("#00000000"));
        cardRecordTrans.setCardBackgroundColor(Color.parseColor("#00000000"));
        cardRecordUsed.setCardBackgroundColor(Color.parseColor("#00000000"));

        // A code outside 0 to 4 leaves the list empty, the no-data text visible and every card
        // transparent.
        switch(select){
            case 0:
                if(allRecords.size() != 0){
                    // The adapter gets this list itself, not a copy.
                    adapter.updateData(select,allRecords);
                    noData.setVisibility(View.GONE);
                }
                cardRecordAll.setCardBackgroundColor(Color.parseColor("#5a049ee2"));
                break;
            case 1:
                if(plusRecords.size() != 0){
                    adapter.updateData(select,plusRecords);
                    noData.setVisibility(View.GONE);
                }
                cardRecordPlus.setCardBackgroundColor(Color.parseColor("#5af79800"));
                break;
            case 2:
                if(lessRecords.size() != 0){
                    adapter.updateData(select,lessRecords);
                    noData.setVisibility(View.GONE);
                }
                cardRecordLess.setCardBackgroundColor(Color.parseColor("#5aef2846"));
                break;
            case 3:
                if(transRecords.size() != 0){
                    adapter.updateData(select,transRecords);
                    noData.setVisibility(View.GONE);
                }
                cardRecordTrans.setCardBackgroundColor(Color.parseColor("#5a039a0f"));
                break;
            case 4:
                if(usedRecords.size() != 0){
                    adapter.updateData(select,usedRecords);
                    noData.setVisibility(View.GONE);
                }
                cardRecordUsed.setCardBackgroundColor(Color.parseColor("#5aa247fd"));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //網路連線                                                                                          //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    //----------------
    // 連線功能
    //----------------
    // 取得兌換紀錄資料
    private void loadPersonalList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try{
            JSONObject param=new JSONObject();
            param.put("method","getPersonalList");
            // Both requests identify the activity by its "uuid"; an empty activity object sends an
            // empty string.
            param.put("activity_uuid", activityData.optString("uuid"));

            param.put("exchange_idno",IpointHelper.currentUser.optString("idno",userInfo.getIdentity()));

            IpointApi api=new IpointApi(this);
            // The switch in onSuccess matches this API name when the exchange list comes back.
            api.selectExch("getPersonalList", session.getTargetUrlBase(), param,userInfo.getAccessToken());
        }catch (Exception e){  e.printStackTrace(); }
    }

    // 取得積點紀錄資料
    private void loadRecord(String idno) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try{
            JSONObject param=new JSONObject();
            param.put("method","getRecord");
            param.put("activity_uuid", activityData.optString("uuid"));
            param.put("permit_idno",idno);

            IpointApi api=new IpointApi(this);
            // The reply is handled under the "getRecord" case in onSuccess.
            api.selectRecord("getRecord", session.getTargetUrlBase(), param,userInfo.getAccessToken());
        }catch (Exception e){  e.printStackTrace(); }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //網路連線回報                                                                                      //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    //----------------
    // 連線狀態
    //----------------
    // 處理連線成功
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName+" para = "+response+" extra = "+extra);
        // Any success hides the shared dialog, including one for the other request.
        loadingDialog.dismiss();
        switch (apiName) {
            case "getRecord":
                // An empty response keeps the earlier lists and totals and does not call
                // applyFilter.
                if(response.length() > 0){
                    allRecords = new ArrayList();
                    plusRecords = new ArrayList();
                    lessRecords = new ArrayList();
                    transRecords = new ArrayList();

                    // allTotal is the net sum. For points 5, -2 and 3, plusTotal is 8, minusTotal
                    // is -2 and allTotal is 6. A record whose point is 0 or missing (optInt gives
                    // 0) goes into no list and no total.
                    int allTotal=0,plusTotal=0,minusTotal=0;

                    for (int i = 0; i < response.length(); i++) {
                        final JSONObject data = response.optJSONObject(i);

                        int point=data.optInt("point");
                        //獲得點數
                        if(point > 0){
                            // The colour is stored in the record so onBindViewHolder can tint the
                            // point badge: index 0 for gains, index 1 for deductions.
                            data.put("color", IpointHelper.fourColors[0]);

                            plusTotal+=point;
                            allTotal+=point;
                            allRecords.add(data);
                            plusRecords.add(data);
                        }else if(point < 0){
                            data.put("color", IpointHelper.fourColors[1]);

                            minusTotal+=point;
                            allTotal+=point;
                            allRecords.add(data);
                            lessRecords.add(data);
                        }
                    }
                    tvRecordAll.setText(String.valueOf(allTotal));
                    tvRecordPlus.setText(String.valueOf(plusTotal));
                    tvRecordLess.setText(String.valueOf(minusTotal));

                    // Shows the full list and highlights the first card once the lists are
                    // rebuilt.
                    applyFilter(0);
                }
                break;
            case "getPersonalList":
                if(response.length() > 0){
                    // The list is replaced but not shown here; it appears when the user picks card
                    // 4.
                    usedRecords = new ArrayList();
                    int usedTotal=0;

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject data = response.optJSONObject(i);

                        int quantity=data.optInt("exchange_quantity");
                        int exchPoint=data.optInt("exchange_point");

                        // The used total sums quantity times unit points; for example 2 × 50 plus
                        // 1 × 30 gives 130.
                        usedTotal+=quantity*exchPoint;
                        // Every redemption row gets colour index 3.
                        data.put("color", IpointHelper.fourColors[3]);
                        usedRecords.add(data);
                    }
                    tvRecordUsed.setText(String.valueOf(usedTotal));
                }
                break;
        }
    }

    // 處理連線失敗
    @Override
    public void onFailure(JSONObject response, String apiName) {
        loadingDialog.dismiss();
        try{
            String message = response.has("message") ?
                    response.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "E01:Timeout" becomes "Timeout". With
            // no colon, indexOf gives -1, the start is 0 and the whole message is kept.
            message = message.substring(message.indexOf(":")+1);
            // 顯示錯誤訊息
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * ActionListener callback with no action on this screen.
     */
    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }

    /**
     * ActionListener callback that closes this screen.
     */
    @Override
    public void onCancel() {
       this.finish();
    }

    /**
     * Binds both row kinds from the single item_ipoint_record layout. filterType decides the kind,
     * and every list change goes through updateData.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * 4 selects the redemption layout; any other value selects the point layout.
         */
        private int filterType;
        private List<JSONObject> records;
        private final LayoutInflater inflater;

        class RecordViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutRoot;
            CardView cardPoint;
            AlleTextView tvPoint;
            CardView cardType;
            AlleTextView tvType,tvSubtype;
            AlleTextView tvPermit,tvReason,tvDate;
            ImageView imgEnter;

            RecordViewHolder(View itemView) {
                super(itemView);
                layoutRoot = (LinearLayout) itemView.findViewById(R.id.layout);
                cardPoint = (CardView) itemView.findViewById(R.id.card_point);
                tvPoint = (AlleTextView) itemView.findViewById(R.id.tv_point);
                cardType = (CardView) itemView.findViewById(R.id.card_type);
                tvType = (AlleTextView) itemView.findViewById(R.id.tv_type);
                tvSubtype = (AlleTextView) itemView.findViewById(R.id.tv_subtype);
                tvPermit = (AlleTextView) itemView.findViewById(R.id.tv_permit);
                tvReason = (AlleTextView) itemView.findViewById(R.id.tv_reason);
                tvDate = (AlleTextView) itemView.findViewById(R.id.tv_date);
                imgEnter = (ImageView) itemView.findViewById(R.id.img_enter);

            }
        }

        public RecordAdapter(Context context, List<JSONObject> mdata) {
            inflater= LayoutInflater.from(context);
            this.records=mdata;
        }

        /**
         * Replaces the list reference and redraws every row, so later changes to the passed list
         * show on the next redraw.
         */
        public void updateData(int filterType,List<JSONObject> mdata)
        {
            this.filterType=filterType;
            this.records=mdata;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final JSONObject record = records.get(position);

            RecordViewHolder holder=(RecordViewHolder)viewHolder;
            try {
                // Visibility is reset on each bind because a recycled row may come from the other
                // layout, with these views hidden.
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvPermit.setVisibility(View.VISIBLE);
                holder.imgEnter.setVisibility(View.VISIBLE);

                //已核發資料樣式
                if(filterType == 4){
                    // The subtype shows the quantity, and the point badge shows the unit cost.
                    int quantity=record.optInt("exchange_quantity");
                    // The subtype shows the quantity, and the badge shows the points for one unit.
                    int point=record.optInt("exchange_point");

                    String fullName =record.optString("name");
                    String reason2 =record.optString("memo");
                    String typeId=record.optString("type_id");
                    String color=record.optString("color");
                    String completeDate=record.optString("complete_date");
                    String postname=record.optString("approve_posname");
                    String name=record.optString("approve_name");

                    // Type "03" shows 競標; any other value, including a missing one, shows 兌換.
                    if(typeId.equals("03")) typeId="競標";
                    else typeId = "兌換";

                    // Color.parseColor throws on a missing or unreadable colour. The catch at the
                    // end swallows it, and the rest of this row stays unbound.
                    holder.cardPoint.setCardBackgroundColor(Color.parseColor(color));
                    holder.tvPoint.setText(String.valueOf(point));
                    holder.tvType.setText(typeId);

                    holder.tvReason.setVisibility(View.VISIBLE);
                    // Issuer title and name come from approve_posname and approve_name; a missing
                    // key gives an empty part.
                    holder.tvReason.setText(String.format("由%s %s核發",postname,name));
                    // An item named "Pen" with quantity 3 shows as "Pen(3入)".
                    holder.tvSubtype.setText(String.format("%s(%s入)",fullName,quantity));

                    // The completion date is shown in the yyyy-MM-dd pattern.
                    holder.tvDate.setText(DateTools.formatPattern(completeDate,true,"yyyy-MM-dd"));

                    holder.imgEnter.setVisibility(View.GONE);
                    // The listener is cleared so a recycled row that once showed a point record
                    // does not open the detail screen.
                    holder.layoutRoot.setOnClickListener(null);
                }else{
                    String dateStr=record.optString("date");
                    final String reasonTypeId=record.optString("reason_type_id");
                    int point=record.optInt("point");

                    String name=record.optString("give_name");
                    String role=record.optString("give_role");
                    String reason=record.optString("reason");

                    String typeId=record.optString("point_type_id");
                    String color=record.optString("color");
                    String postname="";

                    holder.cardPoint.setCardBackgroundColor(Color.parseColor(color));
                    // 5 shows as "+5", -3 as "-3" and 0 as "0".
                    holder.tvPoint.setText(String.valueOf(point > 0 ? "+"+point : point));
                    // A reason type not found in typeNames sets null text.
                    holder.tvType.setText(IpointHelper.typeNames.get(reasonTypeId));

                    holder.tvReason.setText(reason);
                    holder.tvPermit.setVisibility(View.GONE);
                    // Type "01" names the giver with a role title; any other type shows a system
                    // gain or deduction label chosen by the sign of the points.
                    if(typeId.equals("01")) {
                        // 依給點者身分顯示稱謂
                        if(role.equals("sch"))      postname="老師";
                        else if(role.equals("par")) postname="家長";
                        else if(role.equals("std")) postname="學生";
                        // For giver "Lin", role "par" and point 2, this shows "Lin家長 給點". An
                        // unknown role leaves the title empty.
                        holder.tvSubtype.setText(String.format("%s%s %s",name,postname,(point > 0?"給點":"扣點")));
                    }
                    else                                                holder.tvSubtype.setText((point > 0?"系統入點":"系統扣點"));

                    holder.tvDate.setText(DateTools.formatPattern(dateStr,true,"yyyy-MM-dd"));

                    // A new listener on each bind captures this row's record, so a recycled row
                    // opens the record it now shows.
                    holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //開啟積點歷程詳情頁
                            Intent intent = new Intent(IpointRecordActivity.this, IpointRecordDetailActivity.class);
                            // The detail screen receives the activity JSON as "data" and the
                            // record as "object", including the "color" key added in onSuccess.
                            intent.putExtra("data", activityData.toString());
                            intent.putExtra("object", record.toString());
                            startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view= inflater.inflate(R.layout.item_ipoint_record,parent,false);
            return new RecordViewHolder(view);
        }
    }
}
