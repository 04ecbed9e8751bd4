/*
 * Lists the people of one point activity with the points each has given and holds, and lets a
 * manager select some of them and grant them all the same number of points in one batch. onCreate
 * calls initialize, which reads the activity JSON from the intent and either opens the personal
 * record screen or fills the list. Each request goes through IpointApi and its reply returns to
 * onSuccess or onFailure under the same api name. The chosen school, the department lists and
 * selectedList are shared by the adapter, the choosers, sortList and the batch dialog. sortList is
 * the one path that reorders rows, and it hands the result to the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointPointMgtActivity extends NetworkStatusActivity implements ApiCallback, ActionListener
{
    /**
     * Keeps the text after the last dot of the runtime class name, so "a.b.IpointPointMgtActivity"
     * gives "IpointPointMgtActivity". It is used only as the log tag in onSuccess.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * sortList sets these two flags, and the header tap handlers read them to pick the next order.
     * Their start values match the first load, which sorts by held points ascending.
     */
    private boolean orderBy1Asc = false;
    private boolean orderBy2Asc = true;
    private LinearLayout activityLayout;
    private LinearLayout sendLayout;
    private LinearLayout orderBy1Layout;
    private LinearLayout orderBy2Layout;
    private AlleTextView count1Text;
    private AlleTextView count2Text;
    private AlleTextView verifyText;
    private AlleTextView schoolText;
    private AlleTextView deptText;
    private AlleTextView listTitleText;
    private ImageView orderBy1Icon;
    private ImageView orderBy2Icon;
    private CheckBox checkAllBox;
    private RecyclerView recyclerView;
    private PointAdapter adapter;
    private SchoolApp schoolApp;
    private AccountData userInfo;
    private ProgressDialog loadingDialog;
    /**
     * requestPointList sets this before it sends. Photo URLs, row and verify intents, batch
     * payloads and the reload after a grant all read it.
     */
    private String schoolNo;
    private JSONObject activityData;
    private JSONArray verifyList;
    /**
     * Holds the people ticked for a batch grant. Loading a new school or department replaces it
     * with a fresh list, so a grant only covers people picked from the list on screen. Sorting
     * keeps it, because sorting reorders the same objects.
     */
    private List<JSONObject> selectedList = new ArrayList<>();
    /**
     * Filled by the getMatchSchool reply, one object per school with "sname" and "schno".
     */
    private JSONArray schoolList = new JSONArray();
    /**
     * Filled by the getPointmgtList reply. Each entry has "dept_name" and a "list" array of
     * people.
     */
    private JSONArray deptList = new JSONArray();
    /**
     * parseIntentData must run first because every later step reads activityData. findViews must
     * run before setClickListeners, which attaches to the views it finds.
     */
    private void initialize()
    {
        schoolApp = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(IpointPointMgtActivity.this);
        parseIntentData();
        findViews();
        setClickListeners();
        setupToolbar();

        // A user who may give points but not manage them goes straight to the record screen for
        // their own idno. This branch creates no adapter and sends no list request. This screen is
        // not finished.
        if (!activityData.optBoolean("is_manage") && activityData.optBoolean("is_giver"))
        {
            Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointRecordActivity.class);
            intent.putExtra("data", activityData.toString());
            intent.putExtra("idno", userInfo.getIdentity());
            intent.putExtra("schno", schoolNo);
            startActivity(intent);
        }
        else
        {
            // The adapter starts empty. Rows appear only when a getPointmgtList reply or a
            // department choice passes through sortList.
            adapter = new PointAdapter(IpointPointMgtActivity.this, new ArrayList<>());
            recyclerView.setLayoutManager(new LinearLayoutManager(IpointPointMgtActivity.this));
            recyclerView.setAdapter(adapter);

            IpointHelper.addShareView(this, activityLayout, "record", activityData.optString("activity_name"));

            // With points enabled, the school list is fetched first and its first school is loaded
            // from onSuccess. Otherwise the user's own school is loaded at once, and the school
            // chooser is hidden because there is nothing to choose.
            if (IpointHelper.isPointsEnabled())
                requestMatchSchool();
            else
            {
                requestPointList(userInfo.getSchno());
                schoolText.setVisibility(View.GONE);
            }

            // These stay hidden until there is data. The verify link shows only for a non-empty
            // verify list, and the check-all box shows when setList receives at least one row.
            verifyText.setVisibility(View.GONE);
            checkAllBox.setVisibility(View.GONE);
        }
    }
    /**
     * getList returns the list object the adapter is bound to, not a copy. The header tap handlers
     * sort that list in place through sortList and pass it back with setList.
     */
    public class PointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;
        private List<JSONObject> items;
        private int itemWidth;

        public PointAdapter(Context context, List<JSONObject> data)
        {
            inflater = LayoutInflater.from(context);
            items = data;
        }
        public List<JSONObject> getList()
        {
            return items;
        }
        public void refresh()
        {
            notifyDataSetChanged();
        }
        /**
         * The hold column is given the width of its header so the numbers line up under it.
         * getWidth is 0 if the header has not been laid out yet.
         */
        public void setList(List<JSONObject> list)
        {
            items = list;
            notifyDataSetChanged();

            if (list.size() > 0)
                checkAllBox.setVisibility(View.VISIBLE);

            itemWidth = orderBy2Layout.getWidth();
        }
        @Override
        public int getItemCount()
        {
            return items.size();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = inflater.inflate(R.layout.item_ipoint_point_mgt, parent, false);
            return new PersonViewHolder(itemView);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Missing fields fall back to the opt defaults, an empty string or 0. A row with no
            // sums shows "0" in both columns.
            JSONObject item = items.get(position);
            PersonViewHolder h = (PersonViewHolder) holder;

            try
            {
                String teaname = item.optString("teaname");
                String idno = item.optString("idno");
                int teaid = item.optInt("teaid");
                String posid = item.optString("pos_id");
                String posname = item.optString("pos_name");
                int usedSum = item.optInt("already_give_sum");
                int holdSum = item.optInt("hold_sum");

                // The photo path is built from the server base URL, the active school number and
                // the person's idno.
                String url = String.format("%s/central/%s/photoes/people/%s.jpg", schoolApp.getTargetUrlBase(), schoolNo, idno);
                Glide.with(IpointPointMgtActivity.this)
                        .load(url)
                        .error(R.drawable.icon_account_default)
                        .into(h.photo);

                h.holdText.setWidth(itemWidth);
                h.nameText.setText(String.format("%s %s", posname, teaname));
                h.usedText.setText(String.valueOf(usedSum));
                h.holdText.setText(String.valueOf(holdSum));
                // The tick state comes from selectedList on every bind, so a recycled row view
                // never keeps the tick of the row it last showed.
                h.checkBox.setChecked(selectedList.contains(item));
                h.checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap toggles membership. Ticking a ticked row removes it, and ticking
                        // an unticked row adds it.
                        if (selectedList.contains(item))
                            selectedList.remove(item);
                        else
                            selectedList.add(item);

                        // The header box follows the row ticks. With 3 rows, ticking the third
                        // makes the count 3 of 3, so it becomes checked. Unticking any row makes
                        // it unchecked.
                        checkAllBox.setChecked(selectedList.size() == items.size());

                        // Every row is rebound, not just this one.
                        notifyDataSetChanged();
                    }
                });
                // Tapping the row itself, apart from its checkbox, opens the record screen for
                // this person at the current school.
                h.layout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointRecordActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("idno", idno);
                        intent.putExtra("schno", schoolNo);
                        startActivity(intent);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        class PersonViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout layout;
            CheckBox checkBox;
            RoundedImageView photo;
            AlleTextView nameText;
            AlleTextView usedText;
            AlleTextView holdText;
            PersonViewHolder(View view)
            {
                super(view);
                layout = view.findViewById(R.id.layout);
                checkBox = view.findViewById(R.id.checkBox);
                photo = view.findViewById(R.id.img_pic);
                nameText = view.findViewById(R.id.tv_name);
                usedText = view.findViewById(R.id.tv_point_used);
                holdText = view.findViewById(R.id.tv_point_hold);
            }
        }
    }
    /**
     * The point count starts at 1. The plus and minus buttons step it by one, and minus stops at
     * 1. If the field holds text that is not a whole number, both buttons do nothing.
     */
    private void showNewPointDialog()
    {
        View layout = LayoutInflater.from(IpointPointMgtActivity.this).inflate(R.layout.dialog_ipoint_new_point, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(IpointPointMgtActivity.this);
        builder.setCancelable(true);
        builder.setView(layout);
        AlertDialog dialog = builder.create();

        CardView minusCard = layout.findViewById(R.id.cardview_less);
        CardView plusCard = layout.findViewById(R.id.cardview_plus);
        EditText pointEdit = layout.findViewById(R.id.edit_point);

        CardView cancelCard = layout.findViewById(R.id.cardview_cancel);
        CardView confirmCard = layout.findViewById(R.id.cardview_confirm);

        pointEdit.setText("1");

        minusCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int quantity = 0;
                try
                {
                    quantity = Integer.parseInt(pointEdit.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                
                // Keeps the stepped value at 1 or more: 2 becomes 1, and 1 stays 1.
                if (quantity > 1)
                    pointEdit.setText(String.valueOf(quantity - 1));
            }
        });
        plusCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int quantity = 0;
                try
                {
                    quantity = Integer.parseInt(pointEdit.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                pointEdit.setText(String.valueOf(quantity + 1));
            }
        });
        cancelCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // If the field does not parse, confirm returns early and the dialog stays open. Otherwise
        // the typed number is sent as entered.
        confirmCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int point = 0;

                try
                {
                    point = Integer.parseInt(pointEdit.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                // Builds one hold entry per selected person, with role "sch" and the current
                // school number. An entry that fails to build is skipped, and the rest are still
                // sent. If nothing is selected, an empty array is sent.
                JSONArray array = new JSONArray();
                for (JSONObject item : selectedList)
                {
                    JSONObject object = null;
                    try
                    {
                        object = new JSONObject();
                        object.put("hold_schno", schoolNo);
                        object.put("hold_role", "sch");
                        object.put("hold_posid", item.optString("pos_id"));
                        object.put("hold_posname", item.optString("pos_name"));
                        object.put("hold_idno", item.optString("idno"));
                        object.put("hold_name", item.optString("teaname"));
                        array.put(object);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The dialog closes right after the request is sent. The outcome is reported later
                // by the newPoint case in onSuccess.
                sendNewPoint(point, array);

                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Binds the views from activity_ipoint_point_mgt, which onCreate sets as the content view
     * before initialize runs.
     */
    private void findViews()
    {
        activityLayout = findViewById(R.id.linear_activity);
        count1Text = findViewById(R.id.tv_count1);
        count2Text = findViewById(R.id.tv_count2);
        verifyText = findViewById(R.id.tv_verify);
        schoolText = findViewById(R.id.tv_select_school);
        deptText = findViewById(R.id.tv_select_dept);
        checkAllBox = findViewById(R.id.checkBox_all);
        sendLayout = findViewById(R.id.linear_send);
        listTitleText = findViewById(R.id.tv_list_title);
        orderBy1Layout = findViewById(R.id.linear_orderby1);
        orderBy1Icon = findViewById(R.id.img_orderby1);
        orderBy2Layout = findViewById(R.id.linear_orderby2);
        orderBy2Icon = findViewById(R.id.img_orderby2);
        recyclerView = findViewById(R.id.recyclerView);
    }
    private void setClickListeners()
    {
        // One listener serves every header control and switches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onClick(View view)
            {
                // Taps are ignored while a request's loading dialog is up, so a second request
                // cannot start over a pending one.
                if (loadingDialog.isShowing())
                    return;

                switch (view.getId())
                {
                    case R.id.tv_verify:
                        Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointVerifyActivity.class);
                        intent.putExtra("data", activityData.toString());
                        // verifyList comes from the getVerifyList reply. This link only shows once
                        // that reply is non-empty.
                        intent.putExtra("verifyList", verifyList.toString());
                        intent.putExtra("schno", schoolNo);
                        startActivity(intent);
                        break;
                    case R.id.tv_select_school:
                        String[] schoolNameArray = new String[schoolList.length()];
                        for (int i = 0; i < schoolList.length(); i++)
                        {
                            schoolNameArray[i] = schoolList.optJSONObject(i).optString("sname");
                        }
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNameArray, -1, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                JSONObject object = schoolList.optJSONObject(i);
                                schoolText.setText(object.optString("sname").concat("    ▼"));
                                requestPointList(object.optString("schno"));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                        break;
                    case R.id.tv_select_dept:
                        String[] deptNameArray = new String[deptList.length()];
                        for (int i = 0; i < deptList.length(); i++)
                        {
                            deptNameArray[i] = deptList.optJSONObject(i).optString("dept_name");
                        }
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                        .setTitle("請選擇處室")
                        .setSingleChoiceItems(deptNameArray, -1, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                // A department without a "list" key gives an empty row list. The
                                // selection is cleared, and the rows are sorted by held points
                                // ascending, the same as a fresh load.
                                JSONObject object = deptList.optJSONObject(i);
                                JSONArray array;
                                if (object.has("list"))
                                    array = object.optJSONArray("list");
                                else
                                    array = new JSONArray();
                                List<JSONObject> list = new ArrayList<>();
                                for (int n = 0; n < array.length(); n++)
                                {
                                    list.add(array.optJSONObject(n));
                                }

                                selectedList = new ArrayList<>();
                                deptText.setText(object.optString("dept_name").concat("    ▼"));
                                sortList(list, 3);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                        break;
                    case R.id.linear_send:
                        showNewPointDialog();
                        break;
                    // A hidden icon means this column is not the current sort, so the first tap
                    // sorts by given points descending. Later taps switch between descending and
                    // ascending.
                    case R.id.linear_orderby1:
                        if (adapter == null)
                            break;
                        if (orderBy1Icon.getVisibility() == View.INVISIBLE)
                        {
                            List<JSONObject> list = adapter.getList();
                            sortList(list, 2);
                        }
                        else
                        {
                            if (orderBy1Asc)
                            {
                                List<JSONObject> list = adapter.getList();
                                sortList(list, 2);
                            }
                            else
                            {
                                List<JSONObject> list = adapter.getList();
                                sortList(list, 1);
                            }
                        }
                        break;
                    // The held column works the same way but opens ascending. The order is
                    // ascending, then descending, then ascending.
                    case R.id.linear_orderby2:
                        if (adapter == null)
                            break;
                        if (orderBy2Icon.getVisibility() == View.INVISIBLE)
                        {
                            List<JSONObject> list = adapter.getList();
                            sortList(list, 3);
                        }
                        else
                        {
                            if (orderBy2Asc)
                            {
                                List<JSONObject> list = adapter.getList();
                                sortList(list, 4);
                            }
                            else
                            {
                                List<JSONObject> list = adapter.getList();
                                sortList(list, 3);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        verifyText.setOnClickListener(clickListener);
        schoolText.setOnClickListener(clickListener);
        deptText.setOnClickListener(clickListener);
        sendLayout.setOnClickListener(clickListener);
        orderBy1Layout.setOnClickListener(clickListener);
        orderBy2Layout.setOnClickListener(clickListener);
        // Applies to every row of the current list. Checking adds only rows that are not already
        // selected, so none is added twice. Unchecking removes them all. It is reachable only
        // after setList has shown the box, so adapter is set by then.
        checkAllBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<JSONObject> list = adapter.getList();
                boolean checked = checkAllBox.isChecked();
                for (JSONObject object : list)
                {
                    if (checked)
                    {
                        if (!selectedList.contains(object))
                            selectedList.add(object);
                    }
                    else
                    {
                        selectedList.remove(object);
                    }
                }

                adapter.refresh();
            }
        });
    }
    /**
     * Adds the toolbar on the first run and replaces an existing one otherwise.
     * commitAllowingStateLoss lets the commit go through even after the activity's state has been
     * saved, without throwing.
     */
    private void setupToolbar()
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null)
        {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-點數管理",4));
            transaction.commitAllowingStateLoss();
        }
        else
        {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-點數管理",4));
            transaction.commitAllowingStateLoss();
        }
    }
    /**
     * Sorts the given list in place and then binds it to the adapter. The icon and flag changes
     * are made inside compare, so they take effect only when the sort compares at least one pair.
     * Collections.sort is stable, so rows that compare equal keep their order.
     */
    private void sortList(List<JSONObject> list, int sortType)
    {
        Collections.sort(list, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject o1, JSONObject o2)
            {
                // The o1 values go into the "1" variables and o2 into the "2" variables, so "a1 -
                // a2" sorts ascending and "a2 - a1" sorts descending on that field; swapping the
                // names without swapping the subtractions reverses every order.
                int usedSum1 = o1.optInt("already_give_sum");
                int usedSum2 = o2.optInt("already_give_sum");
                int holdSum1 = o1.optInt("hold_sum");
                int holdSum2 = o2.optInt("hold_sum");

                switch (sortType)
                {
                    // Given points ascending, with held points ascending as the tie-break.
                    case 1:
                        orderBy1Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setVisibility(View.INVISIBLE);
                        orderBy1Icon.setImageResource(R.drawable.icon_order_asc);
                        orderBy1Asc = true;
                        if (usedSum1 == usedSum2)
                            return holdSum1 - holdSum2;
                        else
                            return usedSum1 - usedSum2;

                    // Given points descending, with held points ascending as the tie-break. For
                    // rows A (given 5, held 2), B (5, 1) and C (3, 9), the result is B, A, C.
                    case 2:
                        orderBy1Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setVisibility(View.INVISIBLE);
                        orderBy1Icon.setImageResource(R.drawable.icon_order_desc);
                        orderBy1Asc = false;
                        if (usedSum1 == usedSum2)
                            return holdSum1 - holdSum2;
                        else
                            return usedSum2 - usedSum1;

                    // Held points ascending, with given points descending as the tie-break. This
                    // is the order used for every fresh load.
                    case 3:
                        orderBy1Icon.setVisibility(View.INVISIBLE);
                        orderBy2Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setImageResource(R.drawable.icon_order_asc);
                        orderBy2Asc = true;
                        if (holdSum1 == holdSum2)
                            return usedSum2 - usedSum1;
                        else
                            return holdSum1 - holdSum2;

                    // Held points descending, with given points descending as the tie-break.
                    case 4:
                        orderBy1Icon.setVisibility(View.INVISIBLE);
                        orderBy2Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setImageResource(R.drawable.icon_order_desc);
                        orderBy2Asc = false;
                        if (holdSum1 == holdSum2)
                            return usedSum2 - usedSum1;
                        else
                            return holdSum2 - holdSum1;

                    default:
                        return 0;
                }
            }
        });

        adapter.setList(list);
    }
    /**
     * The reply comes back as "getMatchSchool". Only the activity uuid is sent. The school list
     * comes from the server, not from the user's account.
     */
    private void requestMatchSchool()
    {
        // 讀取訊息
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            JSONObject object = new JSONObject();
            object.put("method", "getMatchSchool");
            object.put("activity_uuid", activityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getMatchSchool", schoolApp.getTargetUrlBase(), object, userInfo.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The reply comes back as "getPointByType", which fills the two count texts.
     */
    private void requestPointByType()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            JSONObject object = new JSONObject();
            object.put("method", "getPointByType");
            object.put("activity_uuid", activityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getPointByType", schoolApp.getTargetUrlBase(), object, userInfo.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * schoolNo is assigned before the request, so later photo URLs and payloads use the new school
     * even while the reply is still on its way.
     */
    private void requestPointList(String schno)
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            schoolNo = schno;

            JSONObject object = new JSONObject();
            object.put("method", "getPointmgtList");
            object.put("activity_uuid", activityData.optString("uuid"));
            object.put("schno", schno);

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getPointmgtList", schoolApp.getTargetUrlBase(), object, userInfo.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The reply comes back as "getVerifyList". It sets verifyList and decides whether the
     * pending-approval link is shown.
     */
    private void requestVerifyList()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            JSONObject object = new JSONObject();
            object.put("method", "getVerifyList");
            object.put("activity_uuid", activityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getVerifyList", schoolApp.getTargetUrlBase(), object, userInfo.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The only write call here goes through insertPointmgt. The same point value is sent for every
     * entry in holdArray.
     */
    private void sendNewPoint(int point, JSONArray holdArray)
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            JSONObject object = new JSONObject();
            object.put("method", "newPoint");
            object.put("activity_uuid", activityData.optString("uuid"));
            object.put("point", point);
            object.put("hold_array", holdArray);

            IpointApi api = new IpointApi(this);
            api.insertPointmgt("newPoint", schoolApp.getTargetUrlBase(), object, userInfo.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * A missing or blank extra becomes an empty object. Then is_manage and is_giver both read
     * false, and initialize takes the full list branch.
     */
    private void parseIntentData()
    {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");

        try
        {
            if (StringUtil.isBlank(data))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The toolbar's cancel action closes this screen.
     */
    @Override
    public void onCancel()
    {
        finish();
    }
    @Override
    public void onConfirm()
    {

    }
    @Override
    public void onReset2()
    {

    }
    /**
     * Shows only the text after the first colon. "Error: timeout" becomes " timeout". With no
     * colon, indexOf gives -1, so the whole message is kept.
     */
    @Override
    public void onFailure(JSONObject error, String apiName)
    {
        loadingDialog.dismiss();
        try
        {
            String message = error.has("message") ?
                    error.getString("message") :
                    getString(R.string.unkoown_error);

            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder(IpointPointMgtActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Every reply closes the one shared loading dialog. onResume sends two requests at once, so
     * the first reply to arrive closes it.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra)
    {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName)
        {
            // The first school is chosen by default, and its people are requested. An empty list
            // leaves the label and rows unchanged.
            case "getMatchSchool":
                schoolList = para;

                if (schoolList.length() > 0)
                {
                    JSONObject object = schoolList.optJSONObject(0);
                    schoolText.setText(object.optString("sname").concat("    ▼"));
                    requestPointList(object.optString("schno"));
                }
                break;
            case "getPointByType":
                // Only the first element is read. An empty reply leaves the counts as they were.
                if (para.length() > 0)
                {
                    JSONObject object = para.optJSONObject(0);
                    int type1 = object.optInt("type1_sum");
                    int type2 = object.optInt("type2_sum");
                    count1Text.setText(String.valueOf(type1));
                    count2Text.setText(String.valueOf(type2));
                }
                break;
            // The first department is shown and sorted by held points ascending. An empty reply
            // clears both the rows and the selection, but deptList still becomes that empty array.
            case "getPointmgtList":
                deptList = para;

                if (para.length() > 0)
                {
                    JSONObject object = deptList.optJSONObject(0);
                    JSONArray array = object.optJSONArray("list") != null ? object.optJSONArray("list") : new JSONArray();
                    List<JSONObject> list = new ArrayList<>();
                    for (int n = 0; n < array.length(); n++)
                    {
                        list.add(array.optJSONObject(n));
                    }

                    selectedList = new ArrayList<>();
                    deptText.setText(object.optString("dept_name").concat("    ▼"));
                    sortList(list, 3);
                }
                else
                {
                    selectedList = new ArrayList<>();
                    adapter.setList(new ArrayList<>());
                }
                break;
            case "getVerifyList":
                verifyList = para;
                if (para.length() > 0)
                {
                    // Shows the number of pending applications. With 3 entries, the count in the
                    // text is 3.
                    verifyText.setText(String.format("共%s筆申請待審核 >", para.length()));
                    verifyText.setVisibility(View.VISIBLE);
                }
                else
                {
                    verifyText.setVisibility(View.GONE);
                }
                break;
            case "newPoint":
                // A value above zero counts as success and reloads the list for the same school;
                // otherwise (an empty result too) the server's msg is shown if present.
                JSONObject jsonObject = para.optJSONObject(0);
                int value = jsonObject != null ? jsonObject.optInt("value") : 0;
                if (value > 0)
                {
                    Toast.makeText(IpointPointMgtActivity.this, "批次給點成功", Toast.LENGTH_SHORT).show();
                    requestPointList(schoolNo);
                }
                else
                {
                    Toast.makeText(IpointPointMgtActivity.this, extra.optString("msg", "批次給點失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * The layout is set before initialize so findViews can find its views. The activity is
     * registered with SchoolApp first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_mgt);
        SchoolApp.getInstance().registerActivity(this);

        initialize();
    }
    /**
     * Runs on the first start and on every return to this screen, so the type totals and the
     * pending-approval count are fetched again after a child screen closes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        requestPointByType();
        requestVerifyList();
    }
}
