/*
 * Serves as the home screen of a counseling module: a two-column grid of menu cards whose entries
 * depend on the user's staff record, plus a row of count views. initComponents adds the
 * case-management entry right away, then asks CounselingApi for the user's staff data and for the
 * counts; replies arrive in onSuccess keyed by apiName. The "getPeoData" reply stores the first
 * record in CounselingViews.userInfo, adds the work-record entries, adds the people-list entry
 * only when serv_desc contains "督導", and sets the greeting. The "getCslCount" reply rebuilds
 * linearLayout with one view per record. menuItems is the list the adapter sorts and shows, and
 * tapping a card opens the activity chosen by its name.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.counseling.CounselingViews;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.CounselingApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

public class CounselingActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Keeps only the text after the last dot of the class name, for example "CounselingActivity",
     * and uses it as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData userData;
    private ProgressDialog pd;
    private LinearLayout linearLayout;
    private AlleTextView nameText;
    private RecyclerView recyclerView;
    private MenuAdapter adapter;
    /**
     * Shared with MenuAdapter: after sortAndRefresh the adapter's items field points to this same
     * list, so sorting reorders menuItems itself.
     */
    private List<JSONObject> menuItems;

    /**
     * The adapter must be created before the first addMenuItem call, because addMenuItem calls
     * adapter.sortAndRefresh; menuItems must likewise exist before that call.
     */
    private void initComponents() {
        session = SchoolApp.getInstance();
        userData = AccountRepository.getInstance(this).getAccount();
        pd = new ProgressDialog(this);

        findViews();
        setupListeners();
        setupTopFragment();

        adapter = new MenuAdapter(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        try {
            menuItems = new ArrayList<>();
            // Sort value 1 keeps this entry first once the entries with sorts 2, 4 and 5 are added
            // from the staff-data reply.
            addMenuItem("個案管理", R.drawable.icon_paper_green, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both requests are sent one after the other, and each reply is handled on its own branch
        // in onSuccess by apiName.
        loadPeoData();
        loadCounselCount();
    }

    private void findViews() {
        nameText = (AlleTextView) findViewById(R.id.tv_name);
        linearLayout = (LinearLayout) findViewById(R.id.linear);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * Stores the name, icon resource id and sort key in a JSONObject, appends it, then re-sorts
     * and redraws the whole grid. It does not check for an existing entry with the same name, so
     * each call adds one more card.
     */
    private void addMenuItem(String menuName, int iconId, int sortNum) {
        try {
            JSONObject menuItem = new JSONObject();
            menuItem.put("name", menuName);
            menuItem.put("icon", iconId);
            menuItem.put("sort", sortNum);
            menuItems.add(menuItem);
            adapter.sortAndRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {

    }

    /**
     * A fragment already in the container, for example after recreation, is replaced rather than
     * added, so only one toolbar stays in the container. Exceptions are caught and printed so that
     * setup can continue.
     */
    private void setupTopFragment() {
        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

            if (fragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or by the back key. The only way out is
     * the confirm button, whose null listener just closes the dialog.
     */
    private void showDialog(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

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

    /**
     * Sends keyword, school number and identity; "getCslCount" is echoed back as apiName so
     * onSuccess can rebuild the count row.
     */
    protected void loadCounselCount() {
        JSONObject param = new JSONObject();
        try {
            param.put("keyword", "getCslCount");
            param.put("schno", userData.getSchno());
            param.put("idno", userData.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);
        api.selectCslMain("getCslCount", session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Sends only the keyword and the user's identity. The reply drives which menu entries appear
     * and sets the greeting.
     */
    protected void loadPeoData() {
        JSONObject param = new JSONObject();
        try {
            param.put("keyword", "getPeoData");
            param.put("idno", userData.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);
        api.selectCslPeo("getPeoData", session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Shows the text after the first colon of the "message" field, or of the unknown-error string
     * when that field is absent. "E1:Token expired" shows "Token expired". With no colon, indexOf
     * returns -1 and substring(0) keeps the whole text. Any exception, such as a null response, is
     * caught and printed.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            pd.dismiss();

            String msg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            String desc = msg.substring(msg.indexOf(":") + 1);
            showDialog(getString(R.string.error), desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling);

        SchoolApp.getInstance().registerActivity(this);

        initComponents();
    }

    @Override
    public void onSuccess(final JSONArray dataArray, final String apiName, final JSONObject extraInfo) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + dataArray +", extra = " + extraInfo);

        switch (apiName) {
            case "getCslCount":
                // An empty reply leaves the current count views as they are. A non-empty reply
                // clears them and adds one view per element, and an element that is not an object
                // becomes an empty JSONObject so that it still gets a view.
                if (dataArray.length() > 0) {
                    linearLayout.removeAllViews();

                    for (int i=0; i < dataArray.length(); i++) {
                        JSONObject dataObj = dataArray.optJSONObject(i);
                        if (dataObj == null) {
                            dataObj = new JSONObject();
                        }

                        linearLayout.addView(CounselingViews.createCountItemView(this, dataObj));
                    }
                }
                break;
            case "getPeoData":
                // Only the first element is read. If it is not an object, an empty one is used and
                // userInfo is left unchanged, so serv_desc is "" and the people-list entry is not
                // added. The two record entries are added whenever the array is non-empty, while
                // the greeting is set even for an empty reply.
                if (dataArray.length() > 0) {
                    JSONObject dataObj = dataArray.optJSONObject(0);
                    if (dataObj == null) {
                        dataObj = new JSONObject();
                    } else {
                        CounselingViews.userInfo = dataObj;
                    }

                    String servDesc = dataObj.optString("serv_desc");

                    addMenuItem("工作記錄", R.drawable.icon_paper_pen_green, 2);
                    addMenuItem("新增工作記錄", R.drawable.icon_plus, 5);

                    if (servDesc.contains("督導")) {
                        addMenuItem("人員列表", R.drawable.icon_people_blue, 4);
                    }
                }

                nameText.setText(CounselingViews.greeting(this));
                break;
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items = new ArrayList<>();

        private final LayoutInflater inflater;
        private final int margin;

        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        /**
         * Points items at menuItems and sorts it in place, ascending by "sort", with 0 used when
         * the key is missing. Adding sorts 1, 2, 5, 4 in that order gives the grid order 個案管理,
         * 工作記錄, 人員列表, 新增工作記錄.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void sortAndRefresh() {
            items = menuItems;

            // Sort
            Collections.sort(items, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    return o1.optInt("sort") - o2.optInt("sort");
                }
            });

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, @SuppressLint("RecyclerView") int position) {
            MenuViewHolder holder = (MenuViewHolder) genericHolder;
            JSONObject menuItem = items.get(position);

            String name = menuItem.optString("name");
            int iconId = menuItem.optInt("icon");

            holder.iconView.setImageResource(iconId);
            holder.nameText.setText(name);

            if ("新增工作記錄".equals(name)) {
                holder.cardView.setCardBackgroundColor(Color.parseColor("#44a095"));
                holder.nameText.setTextColor(Color.WHITE);
            } else {
                holder.cardView.setCardBackgroundColor(Color.WHITE);
                holder.nameText.setTextColor(Color.BLACK);
            }

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();

                    switch (name) {
                        case "個案管理":
                            intent.setClass(CounselingActivity.this, CounselingCaseListActivity.class);
                            break;
                        case "工作記錄":
                            intent.setClass(CounselingActivity.this,  CounselingRecordListActivity.class);
                            intent.putExtra("peo", CounselingViews.userInfo.toString());
                            break;
                        case "新增工作記錄":
                            intent.setClass(CounselingActivity.this, CounselingRecordActivity.class);
                            intent.putExtra("uuid", "");
                            break;
                        case "人員列表":
                            intent.setClass(CounselingActivity.this, CounselingPeoListActivity.class);
                            break;
                    }

                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_counseling10, parent, false);
            return new MenuViewHolder(v);
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView iconView;
            AlleTextView nameText;

            MenuViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.cardview);
                iconView = (ImageView) itemView.findViewById(R.id.img_icon);
                nameText = (AlleTextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
