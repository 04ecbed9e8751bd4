/*
 * Shows the user's saved recipient groups in a list that can be filtered by name, and lets the
 * user add, edit or delete a group. loadGroups asks AnnPushApi for the groups. The reply comes
 * back through onSuccess, which keeps the raw array in groupArray and calls applyGroupArray to
 * rebuild filteredGroups, the list the inner GroupAdapter reads. The search dialog only changes
 * searchKeyword and re-filters the stored array, so a search sends no new request. A delete, or a
 * return from the editor with RESULT_OK, triggers a fresh loadGroups.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AnnPushApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Passes itself as the ApiCallback to each AnnPushApi it creates, so replies from fetchGroup and
 * deleteGroup arrive in onSuccess or onFailure on this instance.
 */
public class AppChannelGroupListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

    /**
     * Log tag made of the text after the last dot of the full class name, e.g.
     * a.b.AppChannelGroupListActivity gives AppChannelGroupListActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // View //
    private RecyclerView recyclerView;
    private CardView addButton;
    /**
     * Created once in initViews before setupRecyclerView attaches it. It holds no list of its own
     * and reads filteredGroups from this activity.
     */
    private GroupAdapter adapter;

    // Service //
    private AccountData accountData;

    // Parameter //
    private JSONArray groupArray;
    /**
     * Replaced, not cleared, on every filter pass in applyGroupArray. It starts empty, so the
     * adapter reports zero rows until the first getGroup reply.
     */
    private ArrayList<JSONObject> filteredGroups = new ArrayList<>();
    /**
     * An empty keyword means no filter. The keyword is kept across dialogs, so the dialog opens
     * prefilled and later getGroup replies are filtered by the last keyword entered.
     */
    private String searchKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        // The layout must be set before initViews, because setupRecyclerView looks up recyclerView
        // and addBtn in it.
        setContentView(R.layout.models_survey_group_list);

        this.initViews();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The add button and a row tap both start the editor with request code 1, and the code is
        // not checked. Only RESULT_OK reloads, so a cancelled edit leaves the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            loadGroups();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the screen through onCancel; repeated events from a
        // held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //region View
    private void initViews() {

        this.accountData = AccountRepository.getInstance(this).getAccount();

        this.adapter = new GroupAdapter(this);

        // Order matters. The adapter must exist before setupRecyclerView attaches it, and
        // setupRecyclerView also finds addButton, which setupAddButton then wires; the list is
        // loaded last.
        this.setupRecyclerView();
        this.setupTopTitle();
        this.setupAddButton();
        this.loadGroups();

    }

    private void setupRecyclerView() {
        // RecyclerView
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        this.addButton = findViewById(R.id.addBtn);
    }

    private void setupTopTitle() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the toolbar on first creation and replaces an existing one otherwise, so
        // modeltopLayout holds a single toolbar fragment. commitAllowingStateLoss lets the commit
        // go through even after the activity state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment topFragment = ToolbarFragment.newInstance("常用群組", 115);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
        else {
            ToolbarFragment topFragment = ToolbarFragment.newInstance("常用群組", 115);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void setupAddButton() {
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppChannelGroupListActivity.this, AppChannelGroupEditActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int pos) {

    }

    @Override
    public void onReset2() {
        // The ActionListener callback onReset2 is used here to open the keyword search dialog.
        this.showSearchDialog();
    }
    //endregion

    //region Search
    private void showSearchDialog() {

        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_survey_group_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);

        EditText keywordEdit = inflate.findViewById(R.id.keywordEdit);
        CardView searchBtn = inflate.findViewById(R.id.searchBtn);
        CardView cancelBtn = inflate.findViewById(R.id.cancelBtn);

        // Prefilled with the keyword in use, so reopening the dialog shows the current filter.
        keywordEdit.setText(this.searchKeyword);

        AlertDialog alertDialog = builder.create();
        // Replaces the default dialog window background with a transparent one, so only the
        // inflated layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a tap that isRapidClick reports as coming too soon after the previous one.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                try{
                    AppChannelGroupListActivity.this.searchKeyword = keywordEdit.getText().toString();
                    // If no getGroup reply has arrived yet, the keyword is only stored. It is
                    // applied when the reply comes through onSuccess.
                    if (AppChannelGroupListActivity.this.groupArray != null) {
                        AppChannelGroupListActivity.this.applyGroupArray(AppChannelGroupListActivity.this.groupArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog is dismissed even when filtering throws.
                alertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Pressing Done on the keyboard runs the search button's path, including the
                // rapid-click check. Returning false leaves the default editor action handling in
                // place.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    searchBtn.performClick();
                }

                return false;
            }
        });

        alertDialog.show();
    }
    //endregion

    //region Group Api Call
    public void deleteGroup(String uuid) {

        try {
            JSONObject postbody = new JSONObject();
            // The group is identified by its uuid alone. The reply arrives in onSuccess as
            // deleteGroup, which reloads the whole list instead of removing the row locally.
            postbody.put("uuid", uuid);

            AnnPushApi api = new AnnPushApi(this);
            api.deleteGroup(SchoolApp.getInstance().getTargetUrlBase(), postbody, SchoolApp.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadGroups() {

        try {
            AnnPushApi api = new AnnPushApi(this);
            // An empty body is sent, and any filtering is done on the device in applyGroupArray.
            api.fetchGroup(SchoolApp.getInstance().getTargetUrlBase(), new JSONObject(), SchoolApp.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    //region Api Callback
    @Override
    public void onFailure(JSONObject response, String apiname) {
        try {
            final String msg;

            if (response.has("message")) {
                msg = response.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, e.g. E01:Token expired becomes Token expired.
            // With no colon, indexOf gives -1, so the start is 0 and the whole message is shown.
            String message = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiname, JSONObject para_org) throws JSONException {
        AppLog.log(className, "ApiName = " + apiname + " para = " + response);

        // Replies with any other api name are ignored.
        switch (apiname) {
            case "getGroup":
                // Keeping the unfiltered array lets the search dialog re-filter later without
                // another request.
                this.groupArray = response;
                this.applyGroupArray(this.groupArray);
                break;

            case "deleteGroup":
                loadGroups();
                break;
        }

    }
    //endregion

    private void applyGroupArray(JSONArray sourceArray) throws JSONException {

        ArrayList<JSONObject> targetArray = new ArrayList<>();
        // The new list is published before it is filled. The adapter sees the rows added below
        // once notifyDataSetChanged runs.
        this.filteredGroups = targetArray;

        for (int i = 0; i < sourceArray.length(); i++) {

            JSONObject tmp = sourceArray.getJSONObject(i);

            String name = tmp.optString("group_name");
            boolean isAppend = true;

            // Keeps a row when no keyword is set or when group_name contains the keyword as a
            // case-sensitive substring. For example, keyword math keeps math club but drops Math
            // club. A missing group_name reads as an empty string, so that row is kept only when
            // the keyword is empty.
            if (this.searchKeyword.isEmpty() || name.contains(this.searchKeyword) ) {
            }
            else {
                isAppend = false;
            }

            if (isAppend) {
                targetArray.add(tmp);
            }

        }

        // Rebinds every row, since the whole list was replaced.
        this.adapter.notifyDataSetChanged();
    }

    //region Adapter
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

        private final LayoutInflater inflater;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Reads the activity's current filteredGroups each time, so the count follows the
            // latest filter pass.
            return filteredGroups.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The cast holds because onCreateViewHolder only ever creates GroupViewHolder.
            GroupViewHolder holder_ = (GroupViewHolder) holder;

            JSONObject obj = filteredGroups.get(position);

            String name = obj.optString("group_name");
            JSONArray sendtoArray = obj.optJSONArray("sendto_name");
            String sendTo = "";

            // Joins the sendto_name entries in order with 、, e.g. [A, B, C] becomes A、B、C. A
            // missing array leaves the text empty, and an entry that cannot be read as a string is
            // skipped.
            for (int i = 0; sendtoArray != null && i < sendtoArray.length(); i++) {
                try {
                    String userName = sendtoArray.getString(i);

                    if (sendTo.equals("")) {
                        sendTo = userName;
                    }
                    else {
                        sendTo = String.format("%s、%s", sendTo, userName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            holder_.titleText.setText(name);
            holder_.groupText.setText(sendTo);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_survey_group_list_item, parent, false);
            return new GroupViewHolder(itemView);
        }

        //region Holder
        class GroupViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView titleText;
            AlleTextView groupText;
            ImageView deleteButton;

            GroupViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                groupText = itemView.findViewById(R.id.groupText);
                deleteButton = itemView.findViewById(R.id.delBtn);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row has no adapter position,
                        // such as during a data change. In that case the tap is dropped instead of
                        // indexing filteredGroups.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = filteredGroups.get(getAdapterPosition());
                        // The selected group reaches the editor through SchoolApp.setUserProfile;
                        // only the isedit flag travels in the intent extras.
                        SchoolApp.getInstance().setUserProfile(obj);

                        Intent intent = new Intent(AppChannelGroupListActivity.this, AppChannelGroupEditActivity.class);
                        intent.putExtra("isedit", true);
                        startActivityForResult(intent, 1);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = filteredGroups.get(getAdapterPosition());
                        String name = String.format("是否刪除?", obj.optString(""));

                        // Nothing is deleted until the user confirms. The object captured at tap
                        // time supplies the uuid, so a list change while the dialog is open does
                        // not change which group is deleted.
                        new AlertDialog.Builder(AppChannelGroupListActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(name)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppChannelGroupListActivity.this.deleteGroup(obj.optString("uuid"));
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                    }
                });

            }
        }
        //endregion

    }
    //endregion
}
