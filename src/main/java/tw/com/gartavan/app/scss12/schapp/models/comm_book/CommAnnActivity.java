/*
 * Shows a scrollable list of class announcements fetched from the server, and lets "sch" users
 * open a screen to add one. onCreate calls initViews, which reads the target id from the intent,
 * binds the views, installs the toolbar, sends the getAnnList request and attaches the adapter.
 * The reply arrives in onSuccess, which passes the array to showAnnouncements. On the first load
 * only, the list then scrolls to the entry whose id matches the intent id. When a download
 * finishes, onDownloadComplete opens the saved file, as a URI on Android 10 and later and as a
 * file path before that.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;

import files.DownloadCallback;
import files.FilePicker;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CommAnnActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, DownloadCallback
{

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Log tag made of the class name after its last dot, so a full package name ending in
     * CommAnnActivity yields just CommAnnActivity.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private CardView addCard;
    private RecyclerView recyclerView;
    private CommAnnAdapter adapter;
    /**
     * Announcement id from the intent's "id" extra, or 0 when the extra is absent. An entry with
     * no id also reads as 0 through optInt, so it would match that default.
     */
    private int selectedId = 0;
    /**
     * Cleared after the first scroll, so later replies keep the user's position instead of jumping
     * back.
     */
    private boolean firstLoad = true;

    private void readIntentId()
    {
        selectedId = getIntent().getIntExtra("id",0);
    }

    /**
     * Order matters here: bindViews must run before setupAddButton and the visibility switch,
     * because both use addCard, and selectedId must be read before any reply reaches
     * showAnnouncements.
     */
    private void initViews()
    {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readIntentId();
        bindViews();
        setupAddButton();
        setupToolbarFragment();

        // Only the "sch" user type sees the add card. Any other type gets GONE, so the card takes
        // no layout space.
        if(WeldaLorCards.getUserType(this).equals("sch"))
        {
            addCard.setVisibility(View.VISIBLE);
        }
        else
        {
            addCard.setVisibility(View.GONE);
        }

        // Sends type "all" and passes the user token as the search argument, which
        // requestAnnouncements puts under "clsno".
        requestAnnouncements("all", WeldaLorCards.getUserToken(this));

        adapter = new CommAnnAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Scans the whole array and keeps the last index whose id equals selectedId, or 0 if none
     * does. For example, ids [5, 9, 12] with selectedId 9 give position 1. The scroll happens only
     * while firstLoad is still true.
     */
    private void showAnnouncements(JSONArray list)
    {
        int targetPos = 0;
        for (int i=0; i<list.length(); i++)
        {
            JSONObject item = list.optJSONObject(i);
            if (item.optInt("id") == selectedId)
                targetPos = i;
        }
        adapter.setData(list);
        if(firstLoad)
        {
            recyclerView.scrollToPosition(targetPos);
            firstLoad = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_ann);

        // Registered with the shared SchoolApp instance before any setup runs.
        SchoolApp.getInstance().registerActivity(this);
        initViews();

    }

    private void bindViews()
    {
        addCard = findViewById(R.id.card_add);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupAddButton()
    {
        // Opens CommAnnAddActivity. This class sends its list request only from initViews, so
        // coming back from the add screen does not refetch the list.
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CommAnnActivity.this,CommAnnAddActivity.class);
                startActivity(intent);

            }
        });
    }

    private void setupToolbarFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            // The add-or-replace choice depends on whether modeltopLayout already holds a fragment.
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            // A new toolbar is made on every call. Its icon and title are set after the commit is
            // queued, on the same instance that was committed.
            ToolbarFragment toolbarFragment = new ToolbarFragment(this);
            if (fragment == null)
            {
                transaction.add(R.id.modeltopLayout, toolbarFragment);
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state has been saved, at the cost of the change being lost on restore.
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, toolbarFragment);
                transaction.commitAllowingStateLoss();
            }

            toolbarFragment
                    .setIcon(R.drawable.icon_chevron_left)
                    .setTitle("老師的話");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the getAnnList body with type from para and clsno from search. For "par" users it
     * also adds std_idno, looked up by the user seq parsed as an int. A put or parse failure is
     * only logged, and the request is still sent with whatever fields were already set.
     */
    private void requestAnnouncements(String para, String search)
    {
        JSONObject postObj = new JSONObject();
        try
        {
            postObj.put("method", "getAnnList");
            postObj.put("type", para);
            postObj.put("clsno", search);
            if(WeldaLorCards.getUserType(this).equals("par"))
            {
                postObj.put("std_idno",WeldaLorCards.getStudentIdno(this, Integer.parseInt(WeldaLorCards.getUserSeq(this))));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        new ClassBookApi(this).selectClassAnnounce("getAnnList", session.getTargetUrlBase(),postObj, session.getAccessToken());
    }

    @Override
    public void onRequestStart()
    {

    }

    @Override
    public void onSuccess(JSONArray datas, String ApiName, JSONObject obj)
    {
        AppLog.debug(simpleName , "ApiName = " + ApiName + ", para = " + datas +", extra = " + obj);

            progressDialog.dismiss();
            switch (ApiName)
            {
                case "getAnnList":
                    // An empty reply clears the list, so no deleted announcement stays on screen.
                    if (datas.length() > 0)
                    {
                        showAnnouncements(datas);
                        adapter.setData(datas);
                    }
                    else
                    {
                        adapter.setData(datas);
                    }
                    break;
            }

    }

    /**
     * Only dismisses the dialog, leaving the current list as it was. An exception from the dismiss
     * is logged.
     */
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

    }

    @Override
    public void onClose()
    {
        finish();
    }

    /**
     * Posted to the UI thread so the toast and the viewer launch run there, whichever thread calls
     * back.
     */
    @Override
    public void onDownloadComplete(JSONObject obj, final String path)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(CommAnnActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(simpleName,"path = " + path);
                // From API level Q (Android 10), path is parsed as a URI and opened directly.
                // Older versions resolve it to a File first, and an IOException there is only
                // logged, so nothing opens.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(CommAnnActivity.this, uri);
                }
                else
                {
                    try
                    {
                        File file = FilePicker.getFile(path);
                        FilePicker.openFile(CommAnnActivity.this, file);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Shows one row per entry of the array given to setData. Each row is inflated from item_header
     * with its header text hidden and holds one item_comm_ann2 card, filled by
     * WeldaLorCards.bindResourceCard.
     */
    public class CommAnnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private JSONArray items = new JSONArray();
        private final LayoutInflater inflater;
        public CommAnnAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public void setData(JSONArray list)
        {
            // Keeps the given array reference and redraws every row, so later edits to that array
            // show only after another notify.
            this.items = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = inflater.inflate(R.layout.item_header, parent, false);
            return new AnnHeaderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            AnnHeaderViewHolder headerHolder = (AnnHeaderViewHolder) holder;
            try
            {
                JSONObject obj = items.optJSONObject(position);

                // Holders are recycled, so the previous card is removed first. Without this, a
                // reused row would stack two cards.
                headerHolder.contentLayout.removeAllViews();
                // Announcement rows never use the header text, so it is hidden on every bind.
                headerHolder.headerText.setVisibility(View.GONE);
                View itemView = inflater.inflate(R.layout.item_comm_ann2, headerHolder.contentLayout, false);
                View cardView = WeldaLorCards.bindResourceCard(CommAnnActivity.this,itemView,obj);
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

        class AnnHeaderViewHolder extends RecyclerView.ViewHolder
        {

            LinearLayout layoutRoot;
            LinearLayout contentLayout;
            AlleTextView headerText;

            AnnHeaderViewHolder(@NonNull View view)
            {
                super(view);

                layoutRoot = view.findViewById(R.id.layout);
                contentLayout = view.findViewById(R.id.linear_content);
                headerText = view.findViewById(R.id.tv_header);
            }
        }
    }

}
