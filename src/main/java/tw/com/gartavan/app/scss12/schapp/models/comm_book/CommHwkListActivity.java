/*
 * Lists homework grouped under date headers, with toolbar tabs that choose which set is fetched.
 * The tab set depends on the user type: "sch" users get indexes 0 and 1 and can open the add
 * screen, while others get 2 to 4. onTabSelected sends the request that matches the tab. onSuccess
 * stores the returned array in hwkData, and rebuildList turns it into rows with a header before
 * each new assign_date. The adapter shows header rows as date text and other rows as homework
 * cards, and only the first load scrolls to a chosen row.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CommHwkListActivity extends NetworkStatusActivity implements ApiCallback, TabCallback
{

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Log tag made of the class name after its last dot, which here gives CommHwkListActivity.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private ToolbarFragment toolbarFragment;
    private CardView addCard;
    private RecyclerView recyclerView;
    private CommHwkAdapter adapter;
    /**
     * Last array received from any homework request. A new reply replaces it whole before
     * rebuildList reads it, so switching tabs never mixes two sets.
     */
    private JSONArray hwkData = new JSONArray();
    /**
     * Homework id from the "id" extra. When it is 0, rebuildList aims the first scroll at today's
     * header instead of an entry.
     */
    private int selectedId = 0;
    private boolean firstLoad = true;

    private void readIntentId()
    {
        selectedId = getIntent().getIntExtra("id",0);
    }

    /**
     * Each tab holds a display name and an index. The index values match the cases in
     * onTabSelected, and the default selection in setupToolbarFragment is the first index of each
     * set. A failed put is logged, and whatever tabs were built so far are returned.
     */
    private List<JSONObject> buildStatusTabs()
    {
        List<JSONObject> tabs = new ArrayList<>();

        try
        {
            if (WeldaLorCards.getUserType(this).equals("sch"))
            {
                JSONObject reviewObj = new JSONObject();
                reviewObj.put("name", "待批閱");
                reviewObj.put("index", 0);
                tabs.add(reviewObj);

                JSONObject allObj = new JSONObject();
                allObj.put("name", "全部");
                allObj.put("index", 1);
                tabs.add(allObj);
            }
            else
            {
                JSONObject unfinishedObj = new JSONObject();
                unfinishedObj.put("name", "未完成");
                unfinishedObj.put("index", 2);
                tabs.add(unfinishedObj);

                JSONObject finishedObj = new JSONObject();
                finishedObj.put("name", "已完成");
                finishedObj.put("index", 3);
                tabs.add(finishedObj);

                JSONObject lateObj = new JSONObject();
                lateObj.put("name", "逾期");
                lateObj.put("index", 4);
                tabs.add(lateObj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return tabs;
    }
    private void setupViews()
    {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readIntentId();
        bindViews();
        setupAddButton();
        setupToolbarFragment();
        // Only the "sch" type sees the add card, matching its extra tab set.
        if(WeldaLorCards.getUserType(this).equals("sch"))
        {
            addCard.setVisibility(View.VISIBLE);
        }
        else
        {
            addCard.setVisibility(View.GONE);
        }

        adapter = new CommHwkAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    // Inserts a header row before each new assign date and picks the row to scroll to
    private void rebuildList()
    {
        JSONArray list = new JSONArray();
        String prev = "";
        int targetPos = 0;
        // Headers come from comparing each entry with the one before it only, so entries must
        // arrive ordered by date for each date to get one header. For example, dates A, A, B
        // become [header A, A1, A2, header B, B1], and a selectedId equal to A2's id gives
        // targetPos 2. Dates A, B, A would instead give three headers.
        for(int i =0; i< hwkData.length(); i++)
        {
            // date starts as prev so that, if the entry fails before assign_date is read, the
            // catch sets prev back to its own value and grouping carries on unchanged.
            String date = prev;
            try
            {
                JSONObject obj = hwkData.optJSONObject(i);
                int id = obj.optInt("id");
                date = obj.optString("assign_date");
                if(!date.equals(prev))
                {
                    JSONObject newObj = new JSONObject();
                    newObj.put("header", true);
                    newObj.put("assign_date",date);
                    list.put(newObj);
                    // With no selected id, the header whose date equals
                    // DateTools.currentTimestamp(8) becomes the scroll target.
                    if(selectedId == 0 && date.equals(DateTools.currentTimestamp(8)))
                    {
                        targetPos = list.length() -1;
                    }
                    prev = date;
                }

                list.put(obj);
                // A matching id overrides any earlier target and points at the entry row itself,
                // not at its header.
                if(selectedId == id)
                    targetPos = list.length() -1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                prev = date;
            }

        }
        adapter.setData(list);

        // The length check keeps the scroll inside the list. On an empty reply, 0 is not below
        // length 0, so firstLoad stays true and the next non-empty reply still scrolls.
        if(firstLoad && list.length() > targetPos)
        {
            recyclerView.scrollToPosition(targetPos);
            firstLoad = false;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_list);

        SchoolApp.getInstance().registerActivity(this);
        setupViews();

    }

    private void bindViews()
    {
        addCard = findViewById(R.id.card_add);
        recyclerView = findViewById(R.id.recyclerView);
    }


    private void setupAddButton()
    {
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CommHwkListActivity.this, CommHwkAddActivity.class);
                startActivity(intent);

            }
        });
    }

    private void setupToolbarFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            toolbarFragment = new ToolbarFragment(this);
            if (fragment == null)
            {
                transaction.add(R.id.modeltopLayout, toolbarFragment);
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, toolbarFragment);
                transaction.commitAllowingStateLoss();
            }

            // The default selection is 0 for "sch" users and 2 for everyone else, the first index
            // of each set built by buildStatusTabs.
            toolbarFragment
                    .setIcon(R.drawable.icon_chevron_left)
                    .setTitle("作業")
                    .setTabs(buildStatusTabs(), WeldaLorCards.getUserType(this).equals("sch") ? 0 : 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends method and type. Tabs 2 to 4 pass null, and JSONObject.put with null removes the key,
     * so those bodies carry no type. "par" users also send std_idno. Any failure is logged and the
     * request goes out anyway.
     */
    private void requestHomework(String method,String extra)
    {
        JSONObject postObj = new JSONObject();
        try
        {
            postObj.put("method", method);
            postObj.put("type", extra);
            if(WeldaLorCards.getUserType(this).equals("par"))
            {
                postObj.put("std_idno",WeldaLorCards.getStudentIdno(this,Integer.parseInt(WeldaLorCards.getUserSeq(this))));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        new ClassBookApi(this).selectClassHomework(method, session.getTargetUrlBase(),postObj, session.getAccessToken());
    }

    @Override
    public void onRequestStart()
    {

    }

    @Override
    public void onSuccess(final JSONArray datas, String ApiName, JSONObject obj)
    {
        AppLog.debug(simpleName , "ApiName = " + ApiName + ", para = " + datas +", extra = " + obj);
        progressDialog.dismiss();
        switch (ApiName)
        {

            // All four homework methods share one path, whichever tab asked for them.
            case "getOutDateHomework":
            case "getClsHomework":
            case "getUnfinishedHomework":
            case "getFinishedHomework":

                hwkData = datas;
                rebuildList();
                break;
        }

    }

    @Override
    public void onFailure(JSONObject obj, String ApiName)
    {
        try
        {
            progressDialog.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(String name, int position)
    {
        // Positions 0 and 1 both call getClsHomework, with type "assign" and "all". Any position
        // outside 0 to 4 sends nothing.
        switch (position)
        {
            case 0:
                requestHomework("getClsHomework","assign");
                break;
            case 1:
                requestHomework("getClsHomework","all");
                break;
            case 2:
                requestHomework("getUnfinishedHomework",null);
                break;
            case 3:
                requestHomework("getFinishedHomework",null);
                break;
            case 4:
                requestHomework("getOutDateHomework",null);
                break;
        }
    }

    @Override
    public void onClose()
    {
        // The toolbar's close action ends this activity.
        finish();
    }

    /**
     * Uses a single view type. Every row is inflated from item_header, and onBindViewHolder
     * decides from the "header" flag whether it shows date text or a card.
     */
    public class CommHwkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private JSONArray items = new JSONArray();
        private final LayoutInflater inflater;
        public CommHwkAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public void setData(JSONArray list)
        {
            this.items = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = inflater.inflate(R.layout.item_header, parent, false);
            return new HwkHeaderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            HwkHeaderViewHolder headerHolder = (HwkHeaderViewHolder) holder;
            try
            {
                // Header rows show only their assign_date; homework rows get a card.
                JSONObject obj = items.optJSONObject(position);
                String assignDate = obj.optString("assign_date");

                // Cleared before either branch, so a recycled holder that last held a card shows
                // no card when it is reused as a header.
                headerHolder.contentLayout.removeAllViews();
                if(obj.optBoolean("header"))
                {
                    headerHolder.headerText.setText(assignDate);
                    headerHolder.headerText.setVisibility(View.VISIBLE);
                    return;
                }
                // Hidden again because a holder last used as a header would otherwise keep showing
                // its date above the card.
                headerHolder.headerText.setVisibility(View.GONE);
                View itemView = inflater.inflate(R.layout.item_hwk2, headerHolder.contentLayout, false);
                View cardView = WeldaLorCards.bindHwkActionCard(CommHwkListActivity.this,itemView,obj);
                headerHolder.contentLayout.addView(cardView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            return items.length();
        }

        class HwkHeaderViewHolder extends RecyclerView.ViewHolder
        {

            LinearLayout layoutRoot;
            LinearLayout contentLayout;
            AlleTextView headerText;

            HwkHeaderViewHolder(@NonNull View view)
            {
                super(view);

                layoutRoot = view.findViewById(R.id.layout);
                contentLayout = view.findViewById(R.id.linear_content);
                headerText = view.findViewById(R.id.tv_header);
            }
        }
    }

}
