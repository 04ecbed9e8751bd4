/*
 * Loads a list of announcement entries from the server and shows them as a numbered list under a
 * toolbar. onCreate calls initData, which caches the app session and account, binds the list view,
 * installs the toolbar fragment and sends one asynchronous request. The reply comes back through
 * the ApiCallback methods implemented here: onSuccess turns the returned JSON array into a list
 * and hands it to the inner AnnAdapter, and onFailure shows the server message in a dialog. The
 * loading dialog is the state shared between the request and its callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.api.AppProgramApi;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.health.HealthCommon;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 公告
 */

public class HealthAnnActivity extends NetworkStatusActivity implements ActionListener, ApiCallback
{
    /**
     * Simple class name used as the log tag. It is everything after the last dot of the full name,
     * so "a.b.HealthAnnActivity" becomes "HealthAnnActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_ann);
        SchoolApp.getInstance().registerActivity(this);
        // initData runs after setContentView because bindViews looks up views in that layout.
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // onDestroy relies on initData having created the dialog in onCreate. The dialog is
        // dismissed before super.onDestroy so it is not left showing on a window that is going
        // away.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void initData()
    {
        this.session = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.loadingDialog = new ProgressDialog(this);

        // The list view is bound before the request is sent, because onSuccess fills it.
        bindViews();
        setupTopFragment();
        requestAnnouncements();
    }

    private void bindViews()
    {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * ──────────────────────────────────────────────────────────────
     * UI helpers
     * ──────────────────────────────────────────────────────────────
     */
    private void setupTopFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            String title = HealthCommon.getInstance().getHealthTitle(this, false);

            // If the container already holds a fragment, for example after the activity is
            // recreated, it is replaced rather than added, so one toolbar sits there. Any
            // exception is printed and ignored.
            if (fragment == null)
            {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commit();
            }
            else
            {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String message)
    {
        // The dialog cannot be cancelled, so the user must press confirm to close it; the null
        // listener just closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }


    /**
     * ──────────────────────────────────────────────────────────────
     * 網路相關
     * ──────────────────────────────────────────────────────────────
     */
    private void requestAnnouncements()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject reqStdInfo = new JSONObject();
        try
        {
            // The request body holds a single keyword field. If put throws, the exception is
            // printed and the request still goes out without that field.
            reqStdInfo.put("keyword", "health_ntpc_announce");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The call is asynchronous, so the loading dialog stays up until onSuccess, onFailure or
        // onDestroy dismisses it.
        new AppProgramApi(this).fetchLink(this.session.getAlleUrlBase(), reqStdInfo, this.session.getAccessToken());
    }

    @Override
    public void onCancel()
    {
        // A cancel action closes the screen; onConfirm and onReset2 do nothing here.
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

    @Override
    public void onFailure(JSONObject reason, String apiName)
    {
        try
        {
            loadingDialog.dismiss();

            String errorMessage;
            if (reason.has("message"))
            {
                errorMessage = reason.getString("message");
            }
            else
            {
                errorMessage = this.getString(R.string.unkoown_error);
            }
            // Only the text after the first colon is kept. With no colon, indexOf gives -1, so the
            // start index is 0 and the whole message is kept. For example, "E01: timeout" becomes
            // " timeout".
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            showAlert(getString(R.string.error), errorMessage);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonAry, String apiName, JSONObject extra)
    {
        AppLog.d(className, "ApiName = " + apiName + " para = " + jsonAry);
        loadingDialog.dismiss();

        // Only the "getLink" reply builds the list; a reply under any other name just closes the
        // dialog.
        switch (apiName)
        {
            case "getLink":
                // Each array entry becomes one row; optJSONObject yields null for an entry that is
                // not an object. A new adapter and layout manager are set on every reply,
                // replacing any earlier list.
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < jsonAry.length(); i++)
                {
                    list.add(jsonAry.optJSONObject(i));
                }
                AnnAdapter adapter = new AnnAdapter(this, list);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
                break;
        }
    }


    /**
     * ──────────────────────────────────────────────────────────────
     * Adapter
     * ──────────────────────────────────────────────────────────────
     */

    public class AnnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public AnnAdapter(Context context, List<JSONObject> items)
        {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            AnnViewHolder hd = (AnnViewHolder) holder;
            try
            {
                // Data  source
                JSONObject jsonObj = items.get(position);
                String path = jsonObj.optString("path");

                // Rows are numbered from 1, so position 0 shows "1". The text is the entry's
                // "path" string, or empty if it is missing. A binding exception is printed and the
                // row keeps its earlier text.
                hd.indexView.setText(String.valueOf(position + 1));
                hd.contentView.setText(path);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.item_health_ann, parent, false);
            return new AnnViewHolder(view);
        }

        class AnnViewHolder extends RecyclerView.ViewHolder
        {
            AlleTextView indexView;
            AlleTextView contentView;

            AnnViewHolder(View view)
            {
                super(view);
                indexView = (AlleTextView) view.findViewById(R.id.tv_index);
                contentView = (AlleTextView) view.findViewById(R.id.tv_content);
            }
        }
    }
}
