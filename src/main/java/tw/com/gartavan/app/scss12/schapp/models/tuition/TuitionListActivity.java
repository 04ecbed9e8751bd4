/*
 * Lists tuition payment entries in a RecyclerView and opens TuitionDetailActivity for a tapped
 * row. onCreate registers with SchoolApp and calls init, which loads the account, installs the
 * toolbar, finds the views, shows the school name and then builds the list. The items field is
 * shared with the inner ItemAdapter, which reads it for the row count, for binding and for clicks.
 * For that reason it must be filled before the adapter is attached. Back, onCancel and onReset2
 * finish the activity, API failures show an alert, and successes are only logged.
 */
package tw.com.gartavan.app.scss12.schapp.models.tuition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.data.AccountRepository;
import app.base.NetworkStatusActivity;

public class TuitionListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Log tag: the class name after its last dot, for example TuitionListActivity.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;

    private AlleTextView schoolNameText;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;

    /**
     * Row data shared with ItemAdapter. It stays null until setupList runs, and the adapter's
     * getItemCount would fail on null.
     */
    private List<JSONObject> items;

    @Override
    public void onSuccess(JSONArray datas, String apiName, JSONObject para) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + datas);

        switch (apiName) {
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + result);
        try {
            String msg;
            if (result.has("message")) {
                msg = result.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // With no colon, indexOf gives -1 and the full message is kept. "E1:Timeout" is shown
            // as "Timeout".
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_tuition_list);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events from a held back key (repeat count above 0) skip this branch and go to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        accountData = AccountRepository.getInstance(this).getAccount();
        setToolbarTitle("線上學雜費繳費");

        findViews();
        // Runs after findViews, because schoolNameText is only assigned there.
        bindSchoolName();

        // setupList declares JSONException, so it is caught here and printed rather than stopping
        // onCreate.
        try {
            JSONArray sampleContent = new JSONArray();
            setupList(sampleContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void openDetail(int position) {
        // position is the adapter position at click time, which matches an index into items
        // because the adapter draws its rows straight from that list.
        JSONObject data = items.get(position);
        Intent acintent = new Intent(TuitionListActivity.this, TuitionDetailActivity.class);
        // The row is sent as its JSON string because an Intent extra cannot carry a JSONObject
        // directly.
        acintent.putExtra("data", data.toString());
        startActivity(acintent);
    }

    private void bindSchoolName() {
        schoolNameText.setText(accountData.getSchname());
    }

    private void findViews() {
        noDataText = findViewById(R.id.noData);
        schoolNameText = findViewById(R.id.schnameText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupList(JSONArray items) throws JSONException {
        // The given array is ignored; the list is filled with ten empty entries
        this.items = new ArrayList();
        for (int i = 0; i < 10; i++) this.items.add(new JSONObject());

        DividerItemDecoration drawDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // Each call adds one more decoration, so dividers come from the drawable set here rather
        // than the default.
        drawDecor.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(drawDecor);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.Adapter itemAdapter = new ItemAdapter(this);
        recyclerView.setAdapter(itemAdapter);
        // The ten entries above give size 10, so the no-data text is hidden. It would show only
        // for an empty list.
        if (this.items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }

    private void setToolbarTitle(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // The container is empty on first use, so the toolbar is added; later calls replace it
            // with a fresh title.
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        // A reset closes the screen the same way cancel does.
        onCancel();
    }

    /**
     * A non-static inner class, so it reads the outer items field and calls openDetail directly
     * instead of holding its own copy.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The row count comes straight from the shared list, so it reflects whatever setupList
            // stored.
            return items.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            int viewType = getItemViewType(pos);
            final JSONObject item = items.get(pos);
            // The cast is sound because onCreateViewHolder only ever builds ItemViewHolder.
            ItemViewHolder holder = (ItemViewHolder) h;

            // Every row gets the same fixed title text.
            holder.titleText.setText("107學年度第二學期代收代辦費");
            // Only the third row (pos 2) gets the first status text and its colour, and rows 0, 1
            // and 3–9 get the other pair. Both branches set the colour because recycled holders
            // keep the previous row's colour.
            if (pos == 2) {
                holder.statusText.setText("尚未繳費");
                holder.statusText.setTextColor(Color.parseColor("#f15a25"));
            } else {
                holder.statusText.setTextColor(Color.parseColor("#474b90"));
                holder.statusText.setText("已繳費");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the view itself. The parent is
            // still passed so the layout params from the item XML apply.
            View drawLayout = inflater.inflate(R.layout.models_tuition_list_item, parent, false);
            return new ItemViewHolder(drawLayout);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView titleText;
            AlleTextView statusText;

            ItemViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                statusText = itemView.findViewById(R.id.statusText);

                // The listener is set once per holder. It reads getAdapterPosition on each click,
                // so a recycled holder opens the row it currently shows, not the row it was
                // created for.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDetail(getAdapterPosition());
                    }
                });
            }
        }
    }
}
