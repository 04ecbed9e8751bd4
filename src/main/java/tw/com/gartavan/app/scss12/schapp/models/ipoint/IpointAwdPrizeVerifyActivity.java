/*
 * Shows the prize exchange records of one IPoint activity and lets the user approve or reject
 * them, one at a time or all at once. onCreate calls initData, which reads the activity JSON from
 * the "data" intent extra, installs the toolbar fragment, attaches an empty adapter and requests
 * the record list. This activity is the ApiCallback for IpointApi, so the list comes back in
 * onSuccess under "getExchRecordList" and replaces the adapter's items. The row buttons and
 * onConfirm all build an exchange_list and send it through verifyExchangeRecords, and each verify
 * response triggers a fresh list load. Each request shows the shared progressDialog, and each
 * callback dismisses it.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.IpointApi;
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
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class IpointAwdPrizeVerifyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the part of the class name after the last dot, so
     * "a.b.IpointAwdPrizeVerifyActivity" becomes "IpointAwdPrizeVerifyActivity"; onSuccess uses it
     * as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Parsed from the "data" intent extra; its "uuid" is sent as activity_uuid in both the list
     * request and the verify request. It stays null if the extra is not valid JSON.
     */
    private JSONObject extraData;
    /**
     * Null until the first successful list load, then replaced by a new list on every load; the
     * adapter holds this same list instance.
     */
    private List<JSONObject> exchangeRecords;

    private RecyclerView recyclerView;

    private ProgressDialog progressDialog;
    private SchoolApp session;

    private IpointAwdPrizeAdapter adapter;
    private AccountData userInfo;

    /**
     * The order matters: parseExtraData must run before loadExchangeRecords reads the uuid,
     * bindViews before the RecyclerView is configured, and the progressDialog must exist before
     * loadExchangeRecords shows it.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        parseExtraData();
        bindViews();
        initTopFragment();

        adapter = new IpointAwdPrizeAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadExchangeRecords();
    }

    private void parseExtraData() {
        String dataJson = getIntent().getStringExtra("data");
        try {
            // A missing or blank extra gives an empty object, so later uuid lookups find no key
            // instead of failing on null.
            if( StringUtil.isBlank(dataJson)){
                extraData = new JSONObject();
            }else {
                extraData = new JSONObject(dataJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initTopFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar when the container is empty and replaces it when a fragment is already
        // there, for example one restored after recreation, so two toolbars never stack.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText("IPoint-獎品兌換", 0, "全部通過"));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText("IPoint-獎品兌換", 0, "全部通過"));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The result arrives later through onSuccess or onFailure with apiName "getExchRecordList";
     * those callbacks are what dismiss the dialog shown here.
     */
    private void loadExchangeRecords() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getExchRecordList");
            postData.put("activity_uuid", extraData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch("getExchRecordList",
                    session.getTargetUrlBase(),
                    postData,
                    userInfo.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen records together with the approver's school, identity, name, position and
     * role from the logged-in account. The server's answer comes back in onSuccess as
     * "verifyExchangeRecord".
     */
    private void verifyExchangeRecords(JSONArray exchangeList, String type) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "verifyExchangeRecord");
            postData.put("activity_uuid", extraData.optString("uuid"));
            postData.put("exchange_list", exchangeList);
            postData.put("approve_schno", userInfo.getSchno());
            postData.put("approve_idno", userInfo.getIdentity());
            postData.put("approve_name", userInfo.getName());
            postData.put("approve_posid", userInfo.getPosid());
            postData.put("approve_posname", userInfo.getPosname());
            postData.put("approve_role", userInfo.getRole());
            postData.put("type", type); // "1"為同意,"2"為不同意

            IpointApi api = new IpointApi(this);
            api.updateExch("verifyExchangeRecord",
                    session.getTargetUrlBase(),
                    postData,
                    userInfo.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling closes the screen without sending anything.
        finish();
    }

    @Override
    public void onConfirm() {
        JSONArray exchangeList = new JSONArray();
        // Until getExchRecordList has succeeded once, exchangeRecords is still null, so confirming
        // that early does nothing. An empty list still sends a verify call with an empty
        // exchange_list.
        if (exchangeRecords == null) {
            return;
        }
        // Maps each loaded record to the idno, exchange_point and exch_record_uuid shape that the
        // row buttons also send. A record whose put fails is skipped, and the rest are still sent.
        for (JSONObject item : exchangeRecords) {
            try {
                String exchangeIdno = item.optString("exchange_idno");
                String commodityExchangePoint = item.optString("commodity_exchange_point");
                String exchangeUuid = item.optString("uuid");
                JSONObject object = new JSONObject();
                object.put("idno", exchangeIdno);
                object.put("exchange_point", commodityExchangePoint);
                object.put("exch_record_uuid", exchangeUuid);
                exchangeList.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Approves every loaded record in a single request, using type "1".
        verifyExchangeRecords(exchangeList, "1");
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        progressDialog.dismiss();
        try {
            String error;
            if (result.has("message")) {
                error = result.getString("message");
            } else {
                error = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon, so "E01: Bad token" becomes "
            // Bad token". With no colon, indexOf returns -1, the start index becomes 0, and the
            // whole text is kept.
            error = error.substring(error.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_prize_verify);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject extra) {
        AppLog.log(simpleName,"ApiName = " + apiName + " para = " + array + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "verifyExchangeRecord":
                // This reads only the first element's "value". A positive value counts as success,
                // and anything else shows the extra's "msg", or a fallback text when that is
                // absent. An empty array makes optJSONObject(0) return null, so this line would
                // throw.
                if (array.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, extra.optString("msg", "審核失敗"), Toast.LENGTH_SHORT).show();
                }

                // Reloads after every verify response, whether it succeeded or not, so the list
                // reflects the records the server still holds.
                loadExchangeRecords();
                break;
            case "getExchRecordList":
                // Builds a new list each time, so a reload replaces the old rows instead of
                // appending to them.
                exchangeRecords = new ArrayList<>();
                for(int i=0;i<array.length();i++){
                    exchangeRecords.add(array.optJSONObject(i));
                }

                // Hands over the same list reference that onConfirm later iterates, then redraws
                // every row.
                adapter.setItems(exchangeRecords);
                break;
        }
    }

    /**
     * Inner rather than static, so that row buttons can call the outer verifyExchangeRecords and
     * binding can read userInfo.
     */
    public class IpointAwdPrizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public IpointAwdPrizeAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Zero before the first load, because the constructor is given an empty list.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = items.get(position);

            // The cast holds because onCreateViewHolder only ever creates PrizeViewHolder.
            PrizeViewHolder prizeViewHolder = (PrizeViewHolder) holder;

            try {
                String uuid = data.optString("uuid");
                String title = data.optString("commodity_name");
                String content;

                String idno = data.optString("exchange_idno");
                int point = data.optInt("commodity_exchange_point");

                String sch_sname = data.optString("sch_sname");// 學校簡稱
                String sch_name = data.optString("sch_name");// 學校全名
                String exchange_schno = data.optString("exchange_schno");// 學校代碼
                int exchange_stdid = data.optInt("exchange_stdid");// 學生 ID
                String exchange_name = data.optString("exchange_name");// 學生姓名

                String date = data.optString("exchange_date");// 兌換時間
                // If the exchanger is from the user's own school and is found in the local
                // StudentStore, the row shows class name, seat number and name from local data,
                // and the photo uses the user's school number. Otherwise it shows the school short
                // name and exchange_name from the record, and the photo uses exchange_schno.
                boolean isCurrentSchool = exchange_schno.equals(userInfo.getSchno());
                StudentInfo currentStudent = StudentStore.getInstance(IpointAwdPrizeVerifyActivity.this).findById(exchange_stdid);
                if(isCurrentSchool && currentStudent != null){
                    // The class key is grade followed by class number as plain string
                    // concatenation, so grade "3" and class "05" give "305".
                    String className = CourseCache.getInstance(IpointAwdPrizeVerifyActivity.this).getClassName(currentStudent.getGrade().concat(currentStudent.getClassNo()));
                    PersonalPhotoLoader.showStudentPhoto(prizeViewHolder.pictureView,userInfo.getSchno(), exchange_stdid);
                    content = String.format("%s %s號 %s", className, currentStudent.getSeatNo(), currentStudent.getName());
                } else {
                    PersonalPhotoLoader.showStudentPhoto(prizeViewHolder.pictureView,exchange_schno, exchange_stdid);
                    content = String.format("%s %s",sch_sname,exchange_name);
                }

                prizeViewHolder.titleView.setText(title);
                prizeViewHolder.contentView.setText(content);
                prizeViewHolder.dateView.setText(DateTools.formatPattern(date,true,"yyyy/MM/dd HH:mm"));

                // The listener captures this record's idno, point and uuid. It is set again on
                // every bind, so a recycled holder always acts on the record it currently shows.
                prizeViewHolder.approveLayout.setOnClickListener(v -> {
                    try {
                        JSONArray exchangeList = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("idno",idno);
                        object.put("exchange_point",point);
                        object.put("exch_record_uuid",uuid);
                        exchangeList.put(object);
                        verifyExchangeRecords(exchangeList, "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                // Sends the same single-record payload as approve, but with type "2".
                prizeViewHolder.rejectLayout.setOnClickListener(v -> {
                    try {
                        JSONArray exchangeList = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("idno",idno);
                        object.put("exchange_point",point);
                        object.put("exch_record_uuid",uuid);
                        exchangeList.put(object);
                        verifyExchangeRecords(exchangeList, "2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = inflater.inflate(R.layout.item_ipoint_prize, parent, false);
            return new PrizeViewHolder(view);
        }

        /**
         * Looks each view up once when the holder is created, so binding does not repeat
         * findViewById for every row.
         */
        class PrizeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout rejectLayout;
            LinearLayout approveLayout;
            RoundedImageView pictureView;
            AlleTextView titleView;
            AlleTextView dateView;
            AlleTextView contentView;
            PrizeViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                rejectLayout = itemView.findViewById(R.id.linear_reject);
                approveLayout = itemView.findViewById(R.id.linear_approve);
                pictureView = itemView.findViewById(R.id.img_pic);
                titleView = itemView.findViewById(R.id.tv_title);
                dateView = itemView.findViewById(R.id.tv_date);
                contentView = itemView.findViewById(R.id.tv_content);
            }
        }

    }
}
