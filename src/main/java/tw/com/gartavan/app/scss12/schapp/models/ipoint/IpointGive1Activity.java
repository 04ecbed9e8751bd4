/*
 * Shows the reasons a user can pick from when giving points for one activity, grouped under tags
 * in a flow layout. The activity id comes from the JSON string in the intent's "data" extra, and
 * the reason list is fetched through IpointApi under the name "getReason". When the reasons
 * arrive, the tag adapter is told that position 0 is selected. Each tag selection colours the
 * reasons and passes a filtered list to ReasonAdapter. Tapping a reason opens IpointGive2Activity
 * with request code 100, and an OK result from it closes this screen as well.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointGive1Activity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the simple class name, so "a.b.IpointGive1Activity" becomes
     * "IpointGive1Activity"; it is used as the log tag in onSuccess.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp sessionManager;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams itemLayoutParams;

    private JSONObject intentData;
    private TagFlowLayout tagFlowLayout;
    private RecyclerView recyclerView;
    /**
     * Starts empty, so no tag is drawn as highlighted until onSelected sets it.
     */
    private String selectedTypeId = "";
    /**
     * Starts as an empty array, so a tag selection made before the reasons load yields an empty
     * list.
     */
    private JSONArray reasonArray = new JSONArray();
    private ReasonAdapter reasonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_give1);

        SchoolApp.getInstance().registerActivity(this);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 matches the startActivityForResult call in ReasonAdapter, so a finished give
        // flow also closes this selection screen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Closes the screen when ActionListener reports a cancel.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject errorResult, String apiName) {
        // The loading dialog shown by requestReasons is dismissed before the message is parsed.
        progressDialog.dismiss();
        String errorMessage = "";

        try {
            if (errorResult.has("message"))
                errorMessage = errorResult.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon, so "code:text" becomes "text".
            // When there is no colon, indexOf returns -1 and substring(0) keeps the whole message.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null);
            aBuilder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        // The log line holds the full result JSON along with the api name and extra.
        AppLog.log(className, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        progressDialog.dismiss();
        // Only "getReason" is handled; any other api name just logs and dismisses the dialog.
        switch (apiName) {
            case "getReason":
                reasonArray = result;
                // Simulates a tap on the first tag, with no view, so the new reasons are filtered
                // and shown at once. This depends on the tag adapter already being set by
                // initView.
                tagFlowLayout.getAdapter().onSelected(0, null);
                break;
        }
    }

    private void initView() {

        sessionManager = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // One shared params object with a half margin on all four sides is applied to every tag
        // view in getView.
        itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int margin_half = getResources().getDimensionPixelSize(R.dimen.margin_half);
        itemLayoutParams.setMargins(margin_half, margin_half, margin_half, margin_half);

        // Must run before requestReasons, which reads the "uuid" from intentData.
        readIntentData();

        bindViews();
        setupEmpty();
        setupFragment();

        // The list starts empty and is filled only through tag selection.
        reasonAdapter = new ReasonAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(reasonAdapter);

        // The adapter is attached after the request is issued; onSuccess later reaches it through
        // tagFlowLayout.getAdapter().
        requestReasons();
        tagFlowLayout.setAdapter(createTagAdapter());

    }

    /**
     * A blank or missing extra gives an empty object, so optString("uuid") then sends an empty
     * string.
     */
    private void readIntentData() {
        String dataString = getIntent().getStringExtra("data");
        try {
            if (StringUtil.isBlank(dataString))
                intentData = new JSONObject();
            else
                intentData = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private TagAdapter<JSONObject> createTagAdapter() {
        // The tags are the entries of IpointHelper.typeItems; each entry's "id" is compared with
        // each reason's "type_id".
        return new TagAdapter<JSONObject>(IpointHelper.typeItems) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                selectedTypeId = IpointHelper.typeItems.get(position).optString("id");
                // Redraws every tag so getView can move the highlight to the new selectedTypeId.
                notifyDataChanged();

                // Color each reason and keep only type "01" reasons of the selected tag
                List<JSONObject> updateList = new ArrayList<>();
                for (int i = 0; i < reasonArray.length(); i++) {
                    JSONObject jsonObject = reasonArray.optJSONObject(i);

                    String point_type_id = jsonObject.optString("point_type_id");
                    String typeId = jsonObject.optString("type_id");
                    // A missing point defaults to "0". For example, "5" with type "01" gets
                    // threeColors[0] and "-3" gets threeColors[1]. A "0" gets no colour here, so
                    // the adapter falls back to #e6e6e6.
                    String point = jsonObject.optString("point", "0");

                    try {
                        if (point_type_id.equals("01") && Integer.parseInt(point) > 0) {
                            // put changes the objects inside reasonArray itself, so the colour
                            // stays on them across later selections.
                            jsonObject.put("color", IpointHelper.threeColors[0]);
                        } else if (point_type_id.equals("01") && Integer.parseInt(point) < 0) {
                            jsonObject.put("color", IpointHelper.threeColors[1]);
                        } else if (point_type_id.equals("02")) {
                            jsonObject.put("color", IpointHelper.threeColors[2]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reason is listed only if it belongs to the selected tag and its
                    // point_type_id is "01".
                    if (selectedTypeId.equals(typeId) && point_type_id.equals("01")) {
                        updateList.add(jsonObject);
                    }
                }

                // Replaces the adapter's list and refreshes the RecyclerView.
                reasonAdapter.updateItems(updateList);

            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject obj) {
                View root = inflater.inflate(R.layout.item_type2, parent, false);
                LinearLayout layout = root.findViewById(R.id.layout);
                ImageView image = root.findViewById(R.id.img);
                AlleTextView text = root.findViewById(com.youth.banner.R.id.text);

                layout.setLayoutParams(itemLayoutParams);
                // Tags show only their name; the icon in item_type2 is hidden.
                image.setVisibility(View.GONE);

                String id = obj.optString("id");
                String name = obj.optString("name");
                text.setText(name);

                // The selected tag gets white text on the green stroke background, and all others
                // get grey text on the grey stroke background.
                if (selectedTypeId.equals(id)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return root;
            }
        };
    }

    private void bindViews() {
        tagFlowLayout = findViewById(R.id.tagflow_reason);
        recyclerView = findViewById(R.id.recyclerView);

    }

    private void setupEmpty() {

    }

    /**
     * Both branches put a new ToolbarFragment with the same arguments into modeltopLayout. If a
     * fragment is already there, for example one restored by the fragment manager, it is replaced
     * rather than a second one being added.
     */
    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (toolbarFragment == null) {
            toolbarFragment = ToolbarFragment.newInstance("IPoint", 4);
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commit();
        } else {
            Fragment newFragment = ToolbarFragment.newInstance("IPoint", 4);
            ft.replace(R.id.modeltopLayout, newFragment);
            ft.commit();
        }
    }

    /**
     * Shows the loading dialog, which onSuccess or onFailure dismisses. The result comes back
     * through this activity's ApiCallback methods under the name "getReason".
     */
    private void requestReasons() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getReason");
            para.put("activity_uuid", intentData.optString("uuid"));
            new IpointApi(this).selectReason("getReason", sessionManager.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists the filtered reasons. Each row shows a coloured type label, the reason text and the
     * signed point value.
     */
    public class ReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ReasonAdapter(Context context, List<JSONObject> newItems) {
            this.inflater = LayoutInflater.from(context);
            items = newItems;
        }

        /**
         * Keeps the given list reference as is and redraws all rows.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final JSONObject item = items.get(position);
            final ReasonHolder vh = (ReasonHolder) holder;
            try {
                String typeId = item.optString("type_id");
                String uuid = item.optString("uuid");
                String reason = item.optString("reason");
                String intervalId = item.optString("interval_id");
                String point_type_id = item.optString("point_type_id");
                String autoId = item.optString("auto_id");
                // optInt gives 0 when "point" is missing or not numeric.
                int point = item.optInt("point");
                String point_limit_id = item.optString("point_limit_id");
                // Uses the colour that onSelected stored, or light grey when none was set.
                String color = item.optString("color", "#e6e6e6");

                // The label comes from the IpointHelper.typeNames lookup for the reason's type_id.
                String typeText = IpointHelper.typeNames.get(typeId);
                String intervalText = IpointHelper.intervalNames.get(intervalId);
                String pointTypeText = IpointHelper.pointTypeNames.get(point_type_id);
                String autoText = IpointHelper.autoNames.get(autoId);
                String pointLimitText = IpointHelper.pointLimitNames.get(point_limit_id);

                vh.typeCard.setCardBackgroundColor(Color.parseColor(color));
                vh.typeText.setText(typeText);
                vh.reasonText.setText(String.format("%s", reason));
                // Positive values get an explicit plus sign: 5 shows "+5點", -3 shows "-3點" and 0
                // shows "0點".
                vh.pointText.setText(String.format("%s點", point > 0 ? "+" + point : point));

                // The listener is set again on every bind, so a recycled row always opens the
                // reason it currently shows.
                vh.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointGive1Activity.this, IpointGive2Activity.class);
                        // Passes the original activity data through unchanged, plus the chosen
                        // reason, which includes any colour added by onSelected.
                        intent.putExtra("data", intentData.toString());
                        intent.putExtra("reason", item.toString());
                        startActivityForResult(intent, 100);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.item_ipoint_reason, parent, false);
            return new ReasonHolder(root);
        }

        /**
         * Holds the row views found in item_ipoint_reason.
         */
        class ReasonHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            CardView typeCard, giveCard;
            AlleTextView typeText, reasonText, pointText;

            ReasonHolder(View v) {
                super(v);

                layout = v.findViewById(R.id.layout);
                typeCard = v.findViewById(R.id.card_type);
                typeText = v.findViewById(R.id.tv_type);
                reasonText = v.findViewById(R.id.tv_reason);
                pointText = v.findViewById(R.id.tv_point);
                giveCard = v.findViewById(R.id.cardview_give);
                // The give card is made visible on every row when its holder is created.
                giveCard.setVisibility(View.VISIBLE);

            }

        }

    }


}
