/*
 * Lists the prize exchange records of one activity and lets the user approve or reject them,
 * either one at a time or all at once. onCreate runs setUp, which reads the activity JSON from the
 * "data" extra, builds the toolbar and adapter, and then asks IpointApi for the record list.
 * Replies arrive through the ApiCallback methods, keyed by API name. A list reply fills
 * exchangeList and the adapter. Each verify request, whether from a row button or from onConfirm,
 * sends a JSON array of records plus the approver's account fields, and its reply triggers a fresh
 * list request. The one ProgressDialog is shown by each request and dismissed by whichever
 * callback answers.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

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
import app.util.DateTools;

import app.model.AccountData;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class IpointAwdPrizeVerifyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    // Variable
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the base URL passed with every request.
     */
    private SchoolApp sessionManager;
    /**
     * Signed-in account: its access token goes with each request, its fields fill the approve_*
     * parameters, and rows compare its school number with each record's.
     */
    private AccountData userInfo;
    /**
     * Shared by every request: shown when a request starts and dismissed in onSuccess or
     * onFailure.
     */
    private ProgressDialog progressDialog;

    // UI
    private RecyclerView recyclerView;
    private PrizeAdapter adapter;

    // Data
    private JSONObject activityData;
    /**
     * Records from the latest list reply; the adapter holds this same list object and onConfirm
     * reads it, and it is null until the first reply.
     */
    private List<JSONObject> exchangeList;

    /**
     * A missing or blank "data" extra gives an empty object, so later optString reads of
     * "activity_name" and "uuid" return empty strings; malformed JSON only prints the stack trace
     * and leaves activityData as it was.
     */
    private void readExtras() {
        String activityDataStr = getIntent().getStringExtra("data");

        try {
            if (StringUtil.isBlank(activityDataStr)) {
                this.activityData = new JSONObject();
            } else {
                this.activityData = new JSONObject(activityDataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_prize_verify);
        SchoolApp.getInstance().registerActivity(this);

        this.setUp();
    }

    /**
     * readExtras must run before setupToolbar and requestRecordList because both read
     * activityData, and the adapter is attached before the request so the list reply has an
     * adapter to fill.
     */
    private void setUp() {
        // 初始化
        this.sessionManager = SchoolApp.getInstance();
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.progressDialog = new ProgressDialog(this);

        // 讀取資訊
        this.readExtras();

        // View
        this.bindViews();
        this.setupToolbar();

        // RecyclerView
        this.adapter = new PrizeAdapter(this, new ArrayList<>());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);
        // Request
        this.requestRecordList();
    }

    private void bindViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment into modeltopLayout, or replaces one already there, so only one
     * sits in that container; its title is the activity name and it carries a custom menu text.
     */
    private void setupToolbar() {
        // Toolbar
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment frg = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbarFragment = null;
        if (frg == null) {
            // B. If Fragment doesn't exist, add a fragment
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(this.activityData.optString("activity_name"), 0, "全部通過");
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        } else {
            // B. If Fragment exists, replace the fragment
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(this.activityData.optString("activity_name"), 0, "全部通過");
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Asks for the exchange records of this activity's uuid; the answer comes back to onSuccess or
     * onFailure under the name "getExchRecordList", and the dialog shown here stays up until then.
     */
    private void requestRecordList() {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "getExchRecordList");
            para.put("activity_uuid", this.activityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch("getExchRecordList", this.sessionManager.getTargetUrlBase(), para, this.userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the given records with the approver's school number, ID, name, position and role taken
     * from userInfo; type is "1" from the approve button and onConfirm, and "2" from the reject
     * button.
     */
    private void requestVerify(JSONArray exchangeList, String type) {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "verifyExchangeRecord");
            para.put("activity_uuid", this.activityData.optString("uuid"));
            para.put("exchange_list", exchangeList);
            para.put("approve_schno", this.userInfo.getSchno());
            para.put("approve_idno", this.userInfo.getIdentity());
            para.put("approve_name", this.userInfo.getName());
            para.put("approve_posid", this.userInfo.getPosid());
            para.put("approve_posname", this.userInfo.getPosname());
            para.put("approve_role", this.userInfo.getRole());
            para.put("type", type);


            IpointApi api = new IpointApi(this);
            api.updateExch("verifyExchangeRecord", this.sessionManager.getTargetUrlBase(), para, this.userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        // Any other API name falls through with only the dialog dismissed.
        switch (apiName) {
            case "getExchRecordList":
                // A new list is built on each reply and handed to the adapter, so the adapter and
                // onConfirm share the latest records.
                this.exchangeList = new ArrayList<>();
                for(int i = 0; i < para.length(); i++){
                    this.exchangeList.add(para.optJSONObject(i));
                }
                adapter.setItems(this.exchangeList);
                break;
            case "verifyExchangeRecord":
                // Success is read from the "value" field of the first array element being
                // positive; otherwise the "msg" in extra is shown, with a fixed text as fallback.
                // Either way the list is reloaded so handled records refresh.
                if(para.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, extra.optString("msg", "審核失敗"), Toast.LENGTH_SHORT).show();
                }
                this.requestRecordList();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        progressDialog.dismiss();
        try {
            String text = response.has("message") ? response.getString("message"): getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "Error: token expired" becomes " token
            // expired", and a message with no colon stays whole because indexOf gives -1 and
            // substring(0) returns everything.
            text = text.substring(text.indexOf(":") + 1);

            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.error)
                    .setMessage(text)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Approves every loaded record in one request. exchangeList is null until the first list
     * response, so pressing the menu item before then does nothing.
     */
    @Override
    public void onConfirm() {
        if (this.exchangeList == null) {
            return;
        }
        JSONArray exchangeArray = new JSONArray();

        // Each loaded record becomes one entry with idno, exchange_point, exch_record_uuid and
        // exchange_quantity; here the point goes as a string and the quantity as an int.
        for(JSONObject exchange: this.exchangeList){
            try {
                String student_idno = exchange.optString("exchange_idno");
                String exchange_point = exchange.optString("commodity_exchange_point");
                String exch_record_uuid = exchange.optString("uuid");
                int exchange_quantity = exchange.optInt("exchange_quantity");

                JSONObject data = new JSONObject();
                data.put("idno", student_idno);
                data.put("exchange_point", exchange_point);
                data.put("exch_record_uuid", exch_record_uuid);
                data.put("exchange_quantity", exchange_quantity);

                exchangeArray.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.requestVerify(exchangeArray, "1");
    }

    @Override
    public void onReset2() {

    }

    /**
     * Inner class, so bound rows can call requestVerify and read userInfo on the enclosing
     * activity; setItems swaps in the whole list and redraws every row.
     */
    public class PrizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public PrizeAdapter(Context context, List<JSONObject> items){
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            PrizeViewHolder prizeViewHolder = (PrizeViewHolder) holder;
            try {
                String name, className, classSeat, displayName;
                String exch_record_uuid = item.optString("uuid");
                String commodity_name = item.optString("commodity_name");
                String student_idno = item.optString("exchange_idno");
                int exchange_point = item.optInt("commodity_exchange_point");
                String schoolName = item.optString("sch_sname");
                String exchange_schName = item.optString("sch_name");
                String exchange_schno = item.optString("exchange_schno");
                int exchange_stdid = item.optInt("exchange_stdid");
                String exchange_name = item.optString("exchange_name");
                String exchange_date = item.optString("exchange_date");
                String exchange_quantity = item.optString("exchange_quantity");

                // Looks up the exchanging student locally by card ID. Class, seat and name are
                // shown only when the record's school number equals the user's and the student is
                // found; otherwise the row shows the school short name and the exchanger's name
                // from the record.
                StudentInfo studentInfo = StudentStore.getInstance(IpointAwdPrizeVerifyActivity.this).findByCardId(student_idno);
                if(exchange_schno.equals(getUserInfo(IpointAwdPrizeVerifyActivity.this).getSchno()) && studentInfo != null){
                    // The class key is grade followed by class number, e.g. grade "7" and class
                    // "01" give "701".
                    className = CourseCache.getInstance(IpointAwdPrizeVerifyActivity.this).getClassName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
                    classSeat = studentInfo.getSeatNo();
                    name = studentInfo.getName();
                    // Gives class name, seat number followed by 號, then the student's name,
                    // separated by spaces.
                    displayName = String.format("%s %s號 %s", className, classSeat, name);
                    exchange_schno = getUserInfo(IpointAwdPrizeVerifyActivity.this).getSchno();
                } else {
                    displayName = String.format("%s %s", schoolName, exchange_name);
                }

                // The photo is looked up by school number and the student number carried in the
                // record.
                PersonalPhotoLoader.showStudentPhoto(prizeViewHolder.picture, exchange_schno, exchange_stdid );
                // For example, commodity "Pen" with quantity "2" shows "●Penx2".
                prizeViewHolder.titleView.setText(String.format("●%sx%s", commodity_name, exchange_quantity));
                prizeViewHolder.contentView.setText(displayName);
                prizeViewHolder.dateView.setText(DateTools.formatPattern(exchange_date, true, "yyyy/MM/dd HH:mm"));

                // Listeners are set on every bind, replacing those of a recycled holder, and
                // capture this row's values, so each button acts only on its own record through a
                // one-element array. Unlike onConfirm, the point goes as an int and the quantity
                // as a string.
                prizeViewHolder.approveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONArray exchangeArray = new JSONArray();
                            JSONObject data = new JSONObject();
                            data.put("idno", student_idno);
                            data.put("exchange_point", exchange_point);
                            // The record's "uuid" is sent as exch_record_uuid, the same field
                            // onConfirm uses.
                            data.put("exch_record_uuid", exch_record_uuid);
                            data.put("exchange_quantity", exchange_quantity);

                            exchangeArray.put(data);
                            requestVerify(exchangeArray, "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Same fields as the approve button, but with type "2".
                prizeViewHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONArray exchangeArray = new JSONArray();
                            JSONObject data = new JSONObject();
                            data.put("idno", student_idno);
                            data.put("exchange_point", exchange_point);
                            data.put("exch_record_uuid", exch_record_uuid);
                            data.put("exchange_quantity", exchange_quantity);

                            exchangeArray.put(data);
                            requestVerify(exchangeArray, "2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // An exception anywhere in binding is printed, and the row keeps whatever was set
                // before it.
                e.printStackTrace();
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_prize_new, parent, false);
            return new PrizeViewHolder(view);
        }

        /**
         * Holds the views of item_ipoint_prize_new; the approve and reject layouts receive the
         * click listeners.
         */
        class PrizeViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layout, rejectLayout, approveLayout;
            RoundedImageView picture;
            AlleTextView titleView, dateView, contentView;

            PrizeViewHolder(@NonNull View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.rejectLayout = itemView.findViewById(R.id.linear_reject);
                this.approveLayout = itemView.findViewById(R.id.linear_approve);
                this.picture = itemView.findViewById(R.id.img_pic);
                this.titleView = itemView.findViewById(R.id.tv_title);
                this.dateView = itemView.findViewById(R.id.tv_date);
                this.contentView = itemView.findViewById(R.id.tv_content);
            }
        }
    }

    /**
     * Lets adapter rows read the activity's account to compare school numbers.
     */
    static AccountData getUserInfo(IpointAwdPrizeVerifyActivity activity){
        return activity.userInfo;
    }

    /**
     * Forwards to the private requestVerify with the same array and type.
     */
    static void sendVerify(IpointAwdPrizeVerifyActivity activity, JSONArray exchangeArray, String type){
        activity.requestVerify(exchangeArray, type);
    }
}
