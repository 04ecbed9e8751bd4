/*
 * Shows a two-tab list of point activities, current and history, for the signed-in account, and
 * opens a row's details when it is tapped. onCreate runs initData, which reads the account and
 * sets the shared IpointHelper flags and current user. It then builds the toolbar and tab
 * fragments, binds an empty adapter and requests lookup tables through getUtils. Each resume and
 * each tab choice requests getActivity with a history flag. Replies arrive in onSuccess or
 * onFailure, keyed by API name, and onSuccess fills the adapter and the static IpointHelper lists
 * and maps.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointNewActivity;

public class IpointListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Keeps only the text after the last dot of the class name for log output, so
     * "a.b.IpointListActivity" becomes "IpointListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData userInfo;
    /**
     * Starts at 0, so the first onResume loads current activities; later resumes reload whichever
     * tab was chosen last.
     */
    private int selectedTab;

    private RecyclerView recyclerView;
    private IpointListAdapter adapter;
    private AlleTextView noDataView;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ipoint_list);

        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate has built the adapter and views, and again on every return to this
        // screen, so the list is refetched for the selected tab each time it becomes visible.
        onTagSelected(selectedTab);
    }

    /**
     * Builds an id-to-name lookup from an array of objects. A null array gives an empty map, a
     * missing key becomes an empty string through optString, and a repeated id keeps the name from
     * the later entry.
     */
    private HashMap<String, String> toIdNameMap(JSONArray data) {
        HashMap<String, String> map = new HashMap<>();

        if (data == null)
            return map;

        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);

            map.put(item.optString("id"), item.optString("name"));
        }

        return map;
    }

    /**
     * The order matters: the views must be found before the adapter is attached, and userInfo must
     * be loaded before the toolbar and the role checks read it.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        // Points are enabled only when the school number is exactly six characters: two letters or
        // digits, three 9s, then one digit. For example "AB9995" matches, while "AB995" and
        // "AB99950" do not.
        IpointHelper.setPointsEnabled(Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]{1}$").matcher(userInfo.getSchno()).matches());
        // School mode follows the homeroom-teacher check, so it is false for every role except
        // "sch".
        IpointHelper.setSchoolMode(isHomeroomTeacher());

        findViews();
        initListeners();
        setupTopFragment();
        setupTabs();

        adapter = new IpointListAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Lookup tables are requested once per creation, without a progress dialog; the reply is
        // handled in the getUtils branch of onSuccess.
        loadUtils();
        // A parent account acts as its linked student: the student found by the parent's student
        // id becomes the current user with role "std". If no student is found, the notice's
        // confirm button calls onCancel and closes this screen.
        if (userInfo.getRole().equals("par")) {
            String idno = userInfo.getParStdid();
            StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(idno);

            if (stdInfo == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IpointListActivity.this.onCancel();
                            }
                        })
                        .show();
            } else {
                IpointHelper.setCurrentUser(stdInfo.getName(), stdInfo.getIdno(), "std");
            }
        } else {
            // Every other account acts as itself, with its own name, identity and role.
            IpointHelper.setCurrentUser(userInfo.getName(), userInfo.getIdentity(), userInfo.getRole());
        }
    }

    /**
     * True only for a "sch" account that has class info and whose position name contains either of
     * the two title words checked below.
     */
    private boolean isHomeroomTeacher() {
        if (!userInfo.getRole().equals("sch"))
            return false;

        if (AccountRepository.getInstance(this).getClassInfo(this) == null)
            return false;

        String posName = userInfo.getPosname();

        return posName.contains("導師") || posName.contains("級任");
    }

    private void findViews() {
        noDataView = (AlleTextView) findViewById(R.id.noData);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initListeners() {
    }

    /**
     * Builds the tab list as JSON objects with a "tagName" key and starts on index 0. The fragment
     * is added when the container is empty and replaced when one is already there, for example
     * after the activity is recreated.
     */
    private void setupTabs() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentTags = fm.findFragmentById(R.id.modeltabLayout);

        JSONArray arrayTags = new JSONArray();
        String[] tags = {"積點活動", "歷史紀錄"};

        for (int i = 0; i < tags.length; i++) {
            try {
                JSONObject tag = new JSONObject();

                tag.put("tagName", tags[i]);
                arrayTags.put(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (fragmentTags == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(arrayTags, 0));
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(arrayTags, 0));
            ft.commit();
        }
    }

    /**
     * The toolbar is created with flag 29 for "sch" accounts and 4 for every other role, under the
     * title "IPoint".
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentUnitList = fm.findFragmentById(R.id.modeltopLayout);
        int flag_model;

        if (userInfo.getRole().equals("sch"))
            flag_model = 29;
        else
            flag_model = 4;

        if (fragmentUnitList == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", flag_model));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", flag_model));
            ft.commit();
        }
    }

    /**
     * Holds the activity rows as raw JSON objects. setItems swaps the whole list reference and
     * redraws every row, so callers pass a fresh list rather than editing the old one.
     */
    public class IpointListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public IpointListAdapter(Context context, List<JSONObject> items) {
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
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            try {
                JSONObject item = items.get(position);
                IpointViewHolder ipointHolder = (IpointViewHolder) holder;
                String activityName = item.optString("activity_name");
                String awdBid = item.optString("awd_bid");
                String awdDegree = item.optString("awd_degree");
                String awdPrize = item.optString("awd_prize");
                String awdType = item.optString("awd_type");
                String classID = item.optString("classid");
                String creatorRole = item.optString("creator_role");
                String eDate = item.optString("edate");
                String giverClsTea = item.optString("giver_cls_tea");
                String giverPar = item.optString("giver_par");
                String giverStaff = item.optString("giver_staff");
                String giverStd = item.optString("giver_std");
                String giverSubTea = item.optString("giver_sub_tea");
                String grade = item.optString("grade");
                String manage = item.optString("manage");
                String memo = item.optString("memo");
                String permitPar = item.optString("permit_par");
                String permitStd = item.optString("permit_std");
                String permitTea = item.optString("permit_tea");
                String picture = item.optString("picture");
                String pointName = item.optString("point_name");
                String schno = item.optString("schno");
                String sDate = item.optString("sdate");
                String seyear = item.optString("seyear");
                String status = item.optString("status");
                String uuid = item.optString("uuid");
                boolean isAdmin = item.optBoolean("is_manage");
                boolean isGiver = item.optBoolean("is_giver");
                boolean isPermit = item.optBoolean("is_permit");

                String startDate = DateTools.formatPattern(sDate, true, "yyyy-MM-dd");
                String endDate = DateTools.formatPattern(eDate, true, "yyyy-MM-dd");
                if (!StringUtil.isBlank(picture)) {
                    // The picture path is appended directly to the server base URL to form the
                    // image address. The placeholder shows while loading and also whenever the path
                    // is blank.
                    String pictureUrl = schoolApp.getTargetUrlBase().concat(picture);
                    Glide.with(IpointListActivity.this).load(pictureUrl).placeholder(R.drawable.icon_picture).into(ipointHolder.picture);
                } else {
                    ipointHolder.picture.setImageResource(R.drawable.icon_picture);
                }
                ipointHolder.titleView.setText(activityName);
                ipointHolder.openDateView.setText(String.format("%s至%s", startDate, endDate));
                // A type label is shown only when its flag is exactly "1"; any other value,
                // including the empty string from a missing key, hides it. Both branches are
                // needed because recycled holders keep the visibility from their previous row.
                if (awdDegree.equals("1")) {
                    ipointHolder.typeDegreeView.setVisibility(View.VISIBLE);
                } else {
                    ipointHolder.typeDegreeView.setVisibility(View.GONE);
                }
                if (awdPrize.equals("1")) {
                    ipointHolder.typePrizeView.setVisibility(View.VISIBLE);
                } else {
                    ipointHolder.typePrizeView.setVisibility(View.GONE);
                }
                if (awdBid.equals("1")) {
                    ipointHolder.typeBidView.setVisibility(View.VISIBLE);
                } else {
                    ipointHolder.typeBidView.setVisibility(View.GONE);
                }

                // INVISIBLE keeps the card's space in the layout, so rows stay the same size.
                ipointHolder.givePointCard.setVisibility(View.INVISIBLE);
                //詳細內容
                ipointHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen gets the whole row serialized as a JSON string under
                        // the "data" extra.
                        Intent i = new Intent(IpointListActivity.this, IpointMainActivity.class);
                        i.putExtra("data", item.toString());
                        startActivity(i);
                    }
                });
                //給予積點
                ipointHolder.givePointCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_ipoint, parent, false);

            return new IpointViewHolder(itemView);
        }

        /**
         * Looks up the row's child views once per inflated item, so binding reuses them instead of
         * searching again.
         */
        class IpointViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picture;
            AlleTextView titleView;
            CardView givePointCard;
            AlleTextView openDateView, typeDegreeView, typePrizeView, typeBidView;

            IpointViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                picture = itemView.findViewById(R.id.img_pic);
                titleView = itemView.findViewById(R.id.tv_title);
                givePointCard = itemView.findViewById(R.id.card_give_point);
                openDateView = itemView.findViewById(R.id.tv_open_date);
                typeDegreeView = itemView.findViewById(R.id.tv_type_degree);
                typePrizeView = itemView.findViewById(R.id.tv_type_prize);
                typeBidView = itemView.findViewById(R.id.tv_type_bid);
            }
        }
    }

    /**
     * history selects the history list when true and current activities when false; tab 0 passes
     * false and tab 1 passes true.
     */
    private void loadActivities(boolean history) {
        // The dialog shown here is dismissed in the getActivity branch of onSuccess or in
        // onFailure.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();

            params.put("method", "getActivity");
            // idno and role come from the current user set in initData and fall back to the
            // account's own values when those keys are absent.
            params.put("idno", IpointHelper.currentUser.optString("idno", userInfo.getIdentity()));
            params.put("history", history);
            params.put("school_type", userInfo.getSchoolType());
            switch (IpointHelper.currentUser.optString("role", userInfo.getRole())) {
                // A school account whose number is two letters or digits followed by four 9s, such
                // as "AB9999", is sent as role "edu"; any other school number is sent as "sch".
                case "sch":
                    if (Pattern.compile("^[A-Za-z0-9]{2}[9]{4}$").matcher(userInfo.getSchno()).matches())
                        params.put("role", "edu");
                    else
                        params.put("role", "sch");
                    break;
                // Student and parent requests also send the account's class number. A role outside
                // these three cases sends no role key at all.
                case "std":
                    params.put("role", "std");
                    params.put("classid", userInfo.getClsno());
                    break;
                case "par":
                    params.put("role", "par");
                    params.put("classid", userInfo.getClsno());
                    break;
            }
            IpointApi api = new IpointApi(this);

            api.selectIpoint("getActivity", SchoolApp.getInstance().getTargetUrlBase(), params, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the method name and the access token are sent; the reply carries its tables in the
     * extra object.
     */
    private void loadUtils() {
        try {
            JSONObject params = new JSONObject();

            params.put("method", "getUtils");
            IpointApi api = new IpointApi(this);

            api.selectIpoint("getUtils", SchoolApp.getInstance().getTargetUrlBase(), params, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        Intent i = new Intent(this, IpointNewActivity.class);
        startActivity(i);
    }

    @Override
    public void onReset2() {
    }

    /**
     * Any index other than 0 or 1 is still stored but starts no request.
     */
    @Override
    public void onTagSelected(int index) {
        selectedTab = index;

        switch (selectedTab) {
            case 0:
                loadActivities(false);
                break;
            case 1:
                loadActivities(true);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            final String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            final int index = message.indexOf(":");
            final String filterMessage = message.substring(index + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(filterMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        switch (apiName) {
            case "getActivity":
                progressDialog.dismiss();
                // An empty result shows the no-data view and clears the adapter, so no rows from
                // the previous tab stay behind the message.
                if (para.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    List<JSONObject> items = new ArrayList<>();
                    for (int i = 0; i < para.length(); i++) {
                        items.add(para.optJSONObject(i));
                    }
                    adapter.setItems(items);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    adapter.setItems(new ArrayList<>());
                }
                // A missing list key falls back to an empty array, so the loops below run zero
                // times.
                JSONArray clsClassidList;
                JSONArray subClassidList;
                if (extra.has("cls_classid_list")) {
                    clsClassidList = extra.optJSONArray("cls_classid_list");
                } else {
                    clsClassidList = new JSONArray();
                }
                if (extra.has("sub_classid_list")) {
                    subClassidList = extra.optJSONArray("sub_classid_list");
                } else {
                    subClassidList = new JSONArray();
                }
                // The static lists are replaced with new ones on each reply, so class ids from an
                // earlier response never build up; each entry stores the object's "classid"
                // string.
                IpointHelper.clsClassidList = new ArrayList<>();
                IpointHelper.subClassidList = new ArrayList<>();
                for (int i = 0; i < clsClassidList.length(); i++) {
                    JSONObject object = clsClassidList.optJSONObject(i);
                    IpointHelper.clsClassidList.add(object.optString("classid"));
                }
                for (int i = 0; i < subClassidList.length(); i++) {
                    JSONObject object = subClassidList.optJSONObject(i);
                    IpointHelper.subClassidList.add(object.optString("classid"));
                }
                break;
            case "getUtils":
                // Only the extra object is read here. A missing key gives a null array, which
                // toIdNameMap turns into an empty map; each loader receives both the map and the
                // raw array.
                JSONArray arrayType = extra.optJSONArray("type");
                JSONArray arrayInterval = extra.optJSONArray("interval");
                JSONArray arrayPointType = extra.optJSONArray("point_type");
                JSONArray arrayAuto = extra.optJSONArray("auto");
                JSONArray arrayPointLimit = extra.optJSONArray("point_limit");

                IpointHelper.loadTypeData(toIdNameMap(arrayType), arrayType);
                IpointHelper.loadIntervalData(toIdNameMap(arrayInterval), arrayInterval);
                IpointHelper.loadPointTypeData(toIdNameMap(arrayPointType), arrayPointType);
                IpointHelper.loadAutoData(toIdNameMap(arrayAuto), arrayAuto);
                IpointHelper.loadPointLimitData(toIdNameMap(arrayPointLimit), arrayPointLimit);
                break;
        }
    }
}
