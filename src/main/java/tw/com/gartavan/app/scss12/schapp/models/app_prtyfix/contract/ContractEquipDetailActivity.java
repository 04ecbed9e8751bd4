/*
 * Shows the equipment entries of one contract in a list and lets the user edit, add or delete
 * them. Contract identifiers come from the launching Intent, and reloadMine asks PrtyFixApi for
 * the equipment, which arrives in onSuccess. There the rows are stored under "list" in eqipData
 * and handed to showEquip, which fills mineList for EquipGroupAdapter. eqipData is the shared
 * state: the delete prompt reads it, and the edit and add screens receive it as a JSON string.
 * When either screen returns RESULT_OK, the list is fetched again.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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

public class ContractEquipDetailActivity extends AppCompatActivity implements ActionListener, ApiCallback {
    private SchoolApp session;
    private AccountData accountData;
    private LayoutInflater inflater;
    /**
     * group_params and item_params are only assigned here; child_params gives each assignment row
     * from buildChildView its margins.
     */
    private LinearLayout.LayoutParams group_params, item_params, child_params;

    /* Mine Widget */
    private ImageView delBtn, editBtn;
    private RecyclerView recyclerView;
    private ArrayList<JSONObject> mineList = new ArrayList<>();

    /* argument */
    private String cntName, cntNo, mlibno, status, cnt_uuid, carrier_uid;
    /**
     * Starts empty, so the edit and add screens opened before the first load succeeds receive
     * "{}".
     */
    private JSONObject eqipData = new JSONObject();
    private TextView contNameText;

    /*
        function of UIClass
     */

    private void readIntent() {
        cntName = getIntent().getStringExtra("cnt_name");
        cntNo = getIntent().getStringExtra("cnt_no");
        mlibno = getIntent().getStringExtra("mlibno");
        status = getIntent().getStringExtra("cnt_status");
        cnt_uuid = getIntent().getStringExtra("contract_uuid");
        carrier_uid = getIntent().getStringExtra("mobile");

    }

    /*
        function of contractlib new
     */
    private void gotoContractLibNew() {
        Intent intent = new Intent(this, ContractConlibNewActivity.class);
        intent.putExtra("cnt_no", cntNo);
        intent.putExtra("isUpdate", true);
        intent.putExtra("eqipData", eqipData.toString());
        startActivityForResult(intent, 1);
    }

    /*
        function of contractequip new
     */
    private void gotoContractEquipNew() {
        Intent intent = new Intent(this, ContractEquipNewActivity.class);
        intent.putExtra("conlibData", eqipData.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * The dp values are converted to pixels for the current screen density, so a 4 dp margin
     * becomes 8 px on a 2.0 density screen.
     */
    private void initialView() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        int px4 = (int) DensityUtil.dpToPx(4.0F, this);
        int px8 = (int) DensityUtil.dpToPx(8.0F, this);
        DensityUtil.dpToPx(16.0F, this);
        group_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group_params.setMargins(0, px8, 0, 0);
        item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        item_params.setMargins(px8, px4, 0, 0);
        child_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        child_params.setMargins(px8, px4, 0, px4);

        // Order matters: showTitle reads cntName and cntNo, so readIntent must run first;
        // findViews must come before showTitle and initialEvent, which use the views it finds.
        // reloadMine runs last because it needs session and cnt_uuid.
        readIntent();
        findViews();
        showTitle();
        initialEvent();
        reloadMine();
    }

    private void showTitle() {
        // For example, a name "Lab" with number "A12" shows as "Lab【A12】".
        contNameText.setText(String.format("%s【%s】", cntName, cntNo));
    }

    private void findViews() {
        delBtn = findViewById(R.id.delBtn);
        editBtn = findViewById(R.id.editBtn);

        contNameText = findViewById(R.id.contNameText);

        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initialEvent() {
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoContractLibNew();
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The delete prompt names only the first entry of eqipData's "list". With no
                    // "list", or an empty one, no dialog appears and nothing is sent. eqipData's
                    // "list" holds the rows of the last equipment load.
                    JSONArray list_arr = eqipData.has("list") ? eqipData.getJSONArray("list") : new JSONArray();
                    if (list_arr.length() > 0) {
                        JSONObject list_obj = list_arr.getJSONObject(0);
                        String mlibname = list_obj.optString("mlibname");

                        String msg = String.format("是否刪除 %s 品項", mlibname);
                        new AlertDialog.Builder(ContractEquipDetailActivity.this)
                                .setTitle(R.string.notice).setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The delete request sends the mlibno taken from the
                                        // Intent, not a value from the list entry named in the
                                        // prompt.
                                        reqDeleteEqip();
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Called with each getContractEqips result, so it rebuilds mineList from scratch rather than
     * appending.
     */
    private void showEquip(JSONArray ary) {
        // An empty result shows a dialog that cannot be dismissed by back or outside taps; its
        // confirm button closes this screen. The early return leaves the previous adapter, if any,
        // in place.
        if (ary.length() < 1) {
            new AlertDialog.Builder(ContractEquipDetailActivity.this)
                    .setTitle(R.string.error).setMessage("找不到專案品項資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContractEquipDetailActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();

            return;
        }



        mineList = new ArrayList<>();
        for (int i = 0 ; i < ary.length() ; i++) {
            // An element that is not a JSON object is logged and skipped, so mineList can be
            // shorter than ary.
            try {
                JSONObject obj = ary.getJSONObject(i);
                mineList.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println("mineList = " + mineList);

        /* 配置至畫面 */
        EquipGroupAdapter adapter = new EquipGroupAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Has a single view type: each row of mineList becomes one group card, and the card's
     * "assigns" array becomes child rows inside it.
     */
    public class EquipGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0"};

        public EquipGroupAdapter(Context context) {
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            getItemViewType(position);

            JSONObject itemObj = mineList.get(position);

            GroupViewHolder group_holder = (GroupViewHolder) holder;
            try {
                String eqipname = itemObj.has("eqipname") ? itemObj.getString("eqipname") : "";
                String eqipspec = itemObj.has("eqipspec") ? itemObj.getString("eqipspec") : "";
                String sdate = itemObj.has("sdate") ? itemObj.getString("sdate") : "";
                String edate = itemObj.has("edate") ? itemObj.getString("edate") : "";
                // Both dates go through DateTools.formatWithPattern with the same arguments and
                // are joined into one "start 至 end" string.
                String duration = String.format("%s 至 %s", DateTools.formatWithPattern(sdate, true, "72"), DateTools.formatWithPattern(edate, true, "72"));

                String amount = itemObj.has("amount") ? itemObj.getString("amount") : "";
                String unit = itemObj.has("unit") ? itemObj.getString("unit") : "";

                String sFixType = itemObj.has("fixtype") ? itemObj.getString("fixtype") : "";
                // optInt yields 0 when "fixday" is absent or not numeric.
                int fixday = itemObj.optInt("fixday");
                String fixtypeStr = "";
                // Only fixtype "1" or "2" produces text. For example, fixtype "2" with fixday 5
                // gives "5個日曆天", while any other fixtype leaves the field empty.
                if (sFixType.equals("1")) {
                    fixtypeStr = String.format("%d個工作天", fixday);
                } else if (sFixType.equals("2")) {
                    fixtypeStr = String.format("%d個日曆天", fixday);
                }

                group_holder.libNameText.setText(String.format("%s【%s】", eqipname, eqipspec));
                // Amount and unit are joined with no space, unlike the child rows, which put a
                // space between count and unit.
                group_holder.amountText.setText(amount + unit);
                group_holder.durDateText.setText(duration);
                group_holder.fixTypeText.setText(fixtypeStr);

                JSONArray list_array = itemObj.has("assigns") ? itemObj.getJSONArray("assigns") : new JSONArray();
                // recycled holders still carry the rows of their previous item
                group_holder.equipLayout.removeAllViews();
                for (int i = 0; i < list_array.length(); i++) {
                    JSONObject child_obj = list_array.getJSONObject(i);

                    // The parent's unit is passed down so every child count uses the same unit as
                    // its group.
                    View child_view = buildChildView(child_obj, unit);
                    group_holder.equipLayout.addView(child_view);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every position inflates the same group layout; viewType is not used.
            View view = null;

            view = inflater.inflate(R.layout.activity_contract_equip_detail_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mineList.size();
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView libNameText, durDateText, amountText, fixTypeText;
            LinearLayout equipLayout, containerLayout;
            LinearLayout equipNewButton;

            GroupViewHolder(@NonNull View itemView) {
                super(itemView);
                libNameText = itemView.findViewById(R.id.libNameText);
                durDateText = itemView.findViewById(R.id.durDateText);
                amountText = itemView.findViewById(R.id.amountText);
                fixTypeText = itemView.findViewById(R.id.fixTypeText);
                equipLayout = itemView.findViewById(R.id.equipLayout);
                containerLayout = itemView.findViewById(R.id.layout);
                equipNewButton = itemView.findViewById(R.id.equipNewBtn);

                // The add button on every card opens the same add screen with the whole eqipData,
                // not data for that card.
                equipNewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoContractEquipNew();
                    }
                });
            }
        }
    }

    /**
     * Builds one assignment row: the school name in titleText and the assigned count with the
     * group's unit in countText.
     */
    private View buildChildView(JSONObject obj, String unit) {
        // Inflating without a parent gives the view no layout params, which is why child_params
        // must be set explicitly before it is added to equipLayout.
        View child_item = inflater.inflate(R.layout.activity_contract_detail_child_item_sch, null);
        child_item.setLayoutParams(child_params);
        TextView titleText = child_item.findViewById(R.id.titleText);
        TextView countText = child_item.findViewById(R.id.countText);
        try {
            String getschname = obj.has("getschname") ? obj.getString("getschname") : "";

            // A missing amount shows as 0. A non-numeric amount throws before either setText runs,
            // so both texts keep their layout defaults.
            int amount = obj.has("amount") ? obj.getInt("amount") : 0;
            titleText.setText(getschname);
            countText.setText(String.format("%d %s", amount, unit));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return child_item;
    }

    /*
        function of Internet
     */
    private void reloadMine() {
        JSONObject param = new JSONObject();
        // org.json drops a key when its value is null, so a missing extra leaves that field out of
        // the request.
        try {
            param.put("contract_uuid", cnt_uuid);
            param.put("mobile", carrier_uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result comes back asynchronously through onSuccess or onFailure, since this activity
        // is the callback.
        new PrtyFixApi(this).getContractEqips(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    private void reqDeleteEqip() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "remove");
            param.put("mlibno", mlibno);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the conlib update call with method "remove". A response reported as "updateconlib"
        // ends in the success toast, RESULT_OK and finish.
        new PrtyFixApi(this).updateConlib(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    @Override
    public void onCancel() {
        // Cancelling from the ActionListener closes this screen; onConfirm and onReset2 do nothing
        // here.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        Log.e("ContractEquipDetailActivity", "ApiName = " + apiName + " para = " + response);
        try {
            // Falls back to the app's unknown-error string when the response carries no "message".
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Only the text after the first colon is shown: "E01:No data" becomes "No data". With
            // no colon, indexOf gives -1, so substring(0) keeps the whole message.
            int st = message.indexOf(":");
            message = message.substring(st + 1);
            System.out.println("message = " + message);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            reloadMine();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because attachTopFragment and initialView both look
        // up views in it.
        setContentView(R.layout.activity_contract_equip_detail);
        SchoolApp.getInstance().registerActivity(this);
        attachTopFragment();

        initialView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes; repeats from a held key go to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private ToolbarFragment topFragment;
    /**
     * The local topFragment, found in the container, is separate from the field holding the new
     * toolbar. If a fragment is already there, for example one restored after recreation, it is
     * replaced and the change is put on the back stack. Otherwise the toolbar is simply added.
     */
    public void attachTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment topFragment = manager.findFragmentById(R.id.modeltopLayout);
        this.topFragment = ToolbarFragment.newInstance("專案類別詳情", 1);
        if (topFragment == null) {
            transaction.add(R.id.modeltopLayout, this.topFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, this.topFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }


    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject response) throws JSONException {
        Log.i("ContractEquipDetailActivity", "ApiName = " + apiName + " para = " + result);
        // Dispatches on the API name; any name not listed is logged and ignored.
        switch (apiName) {
            case "getContractEqips": {
                Log.d("ContractEquipDetailActivity", "here_para = " + result);
                Log.d("ContractEquipDetailActivity", "here_extra = " + response);
                // The rows are stored before showEquip, so even an empty result replaces the
                // earlier "list", and the delete prompt then finds nothing.
                eqipData.put("list", result);
                showEquip(result);
                break;
            }case "updateconlib": {
                // Shows a "saved" toast, then returns RESULT_OK to the screen that opened this one
                // and closes.
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
                break;
            }
            case "deleteeqip": {
                // Reloads through reloadMine, so the list is rebuilt from a fresh server copy
                // instead of being edited locally.
                reloadMine();
                break;
            }
        }
    }

}
