/*
 * Shows a fixed menu of two suggestion settings entries and opens the matching screen when a row
 * is tapped. initialize creates the adapter, sets the toolbar and binds the list. It then fills
 * typeItems with two JSON entries, each holding a display title and a type key. The inner adapter
 * reads the outer typeItems field directly. A row click looks up the type by adapter position and
 * hands it to openTypePage, which starts the library edit screen for "lib" or the
 * question-and-answer list for "qa".
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SuggestSettingListActivity extends NetworkStatusActivity implements ActionListener {
    private SchoolApp session;
    private AccountData userInfo;
    private LayoutInflater inflater;

    private TypeAdapter typeAdapter;

    private RecyclerView recyclerView;

    /**
     * Reassigned in loadTypeItems. The adapter reads this field on every call rather than keeping
     * its own copy, so it sees the new list.
     */
    private ArrayList<JSONObject> typeItems = new ArrayList<>();

    private void openTypePage(String type) {
        // Returns early when the session reports a rapid click, so that tap opens nothing.
        if (session.isRapidClick()) {
            return;
        }
        // Any type other than "lib" or "qa" falls through and does nothing.
        switch (type) {
            case "lib":
                startActivity(new Intent(this, SuggestLibEditActivity.class));
                break;
            case "qa":
                startActivity(new Intent(this, SuggestQAListActivity.class));
                break;
        }
    }

    /**
     * The adapter must exist before bindViews attaches it. loadTypeItems runs last so its change
     * notice reaches an adapter that is already attached.
     */
    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        typeAdapter = new TypeAdapter(this);
        showTopFragment("意見受理", 1);
        bindViews();
        loadTypeItems();
    }

    private void loadTypeItems() {
        typeItems = new ArrayList<>();
        // Each entry is an anonymous JSONObject filled in an instance initializer. Because put
        // declares JSONException, it has to be caught inside the initializer.
        typeItems.add(new JSONObject() {
            {
                try {
                    put("title", "訊息逾期時間 ＆ 提問類型");
                    put("type", "lib");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        typeItems.add(new JSONObject() {
            {
                try {
                    put("title", "Q & A");
                    put("type", "qa");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Needed because the list was replaced after the adapter was attached to the RecyclerView.
        typeAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(typeAdapter);
    }

    private void showTopFragment(String title, int icon) {
        FragmentManager fmg = this.getSupportFragmentManager();
        FragmentTransaction transaction = fmg.beginTransaction();
        Fragment frament = fmg.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbar = ToolbarFragment.newInstance(title, icon);
        if (frament == null) {
            transaction.add(R.id.modeltopLayout, toolbar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbar);
            transaction.commitAllowingStateLoss();
        }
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
     * Init
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_suggest_setting_list);
        initialize();
    }

    class TypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private String paddingSmall = "";
        private String paddingLarge = "";

        public TypeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            paddingSmall = DateTools.currentTimestamp(8);
            paddingLarge = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            return typeItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = typeItems.get(position);
            // The cast holds because onCreateViewHolder only ever creates TypeViewHolder and there
            // is a single view type.
            TypeViewHolder viewHolder = (TypeViewHolder) holder;
            final String title = item.optString("title");
            viewHolder.titleText.setText(title);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = inflater.inflate(R.layout.models_suggest_setting_list_item, parent, false);
            TypeViewHolder holder = new TypeViewHolder(item);
            return holder;
        }

        class TypeViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rowLayout;
            AlleTextView titleText;

            TypeViewHolder(View itemView) {
                super(itemView);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                rowLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative when the row is no longer bound to a
                        // position. The check keeps typeItems.get from being called with a
                        // negative index.
                        if (getAdapterPosition() < 0) return;
                        JSONObject item = typeItems.get(getAdapterPosition());
                        String type = item.optString("type");
                        openTypePage(type);
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without a key repeat finishes the screen through onCancel. Repeated events fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
