/*
 * Lists the user's saved survey groups from the server, narrows them by a name keyword, and lets
 * the user add, edit or delete one. onCreate sets the layout and calls initComponents, which wires
 * the views and toolbar and then fires loadGroups. The asynchronous SurveyApi reply arrives in
 * onSuccess, which keeps the raw array in groupArray and rebuilds filteredGroups, the list
 * GroupAdapter reads. Searching, deleting and returning from the edit screen with RESULT_OK all
 * lead back into that same reload-then-filter path. Toolbar actions arrive through ActionListener:
 * onReset2 opens the search dialog and onCancel closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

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
import android.view.Window;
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

import app.api.SurveyApi;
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

public class SurveyGroupListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

    private AccountData accountData;
    private GroupAdapter groupAdapter;

    private RecyclerView recyclerView;

    private CardView addButton;

    /**
     * Simple class name used as the log tag, taken after the last dot, e.g.
     * "x.y.SurveyGroupListActivity" becomes "SurveyGroupListActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Unfiltered array from the last "getGroup" success; it stays null until the first reply
     * arrives, which the search dialog checks before filtering.
     */
    private JSONArray groupArray;

    /**
     * Rows the adapter displays; filterGroups replaces it with a new list rather than clearing it,
     * and the adapter reads the field on every call, so it sees the replacement.
     */
    private ArrayList<JSONObject> filteredGroups = new ArrayList<>();

    /**
     * Current search text, where empty means no filtering; it survives reloads, so a refreshed
     * list is still filtered by the last search.
     */
    private String keyword = "";

    /**
     * Order matters: the adapter must exist before initViews attaches it, and the views must exist
     * before the click listener is set and before the reload's reply can fill them.
     */
    private void initComponents() {
        accountData = AccountRepository.getInstance(this).getAccount();
        groupAdapter = new GroupAdapter(this);
        initViews();
        setupTitle();
        setAddClickListener();
        loadGroups();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(groupAdapter);

        addButton = findViewById(R.id.addBtn);
    }

    /**
     * Keeps each group whose "group_name" contains the keyword (case-sensitive), then redraws the
     * whole list. Example: keyword "A" over the names "Class A" and "Club B" keeps only "Class A".
     * A missing name reads as "" and is kept only when the keyword is empty. A malformed element
     * throws before the adapter is notified.
     */
    private void filterGroups(JSONArray groups) throws JSONException{
        filteredGroups = new ArrayList<>();
        for(int i = 0; i < groups.length(); i++) {
            JSONObject object = groups.getJSONObject(i);
            String groupName = object.optString("group_name");
            boolean isAccept = true;
            if(!keyword.isEmpty() && !groupName.contains(keyword)) isAccept = false;
            if(isAccept) {
                filteredGroups.add(object);
            }
        }
        groupAdapter.notifyDataSetChanged();
    }

    private void setAddClickListener() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SurveyGroupListActivity.this, SurveyGroupEditActivity.class);
                // Request code 1 is not checked on return; any RESULT_OK from the edit screen
                // reloads the list.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a
     * fragment already restored into the container is not stacked under a second one.
     */
    private void setupTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("常用群組", 115));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("常用群組", 115));
            transaction.commit();
        }
    }

    /**
     * Builds the keyword dialog from a custom layout, pre-filled with the current keyword so the
     * user can refine or clear it; applying it re-filters groupArray locally without a new
     * request.
     */
    private void showSearchDialog() {

        View promptView = LayoutInflater.from(SurveyGroupListActivity.this).inflate(R.layout.dialog_survey_group_search, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(SurveyGroupListActivity.this);
        builder.setView(promptView);

        EditText  keywordEdit    = promptView.findViewById(R.id.keywordEdit);
        CardView  searchButton   = promptView.findViewById(R.id.searchBtn);
        CardView  cancelButton   = promptView.findViewById(R.id.cancelBtn);

        keywordEdit.setText(keyword);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        // Transparent window background, so only the inflated layout's own background is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps that SchoolApp reports as too rapid, so one press does not filter
                // and dismiss twice.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                try {
                    // The keyword is saved even when no groups have loaded yet; the next
                    // "getGroup" reply is then filtered by it.
                    keyword = keywordEdit.getText().toString();
                    if (groupArray != null) filterGroups(groupArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action reuses the search button's handler; returning false
                // leaves the editor's default handling in place.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    searchButton.performClick();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Reached from the toolbar's cancel action and from the back key.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int tabIndex) {

    }

    /**
     * The toolbar's reset2 action opens the keyword search.
     */
    @Override
    public void onReset2() {
        showSearchDialog();
    }

    /**
     * Sends the group's uuid in a delete request; the list is refreshed only when the
     * "deleteGroup" success arrives, and errors while building the request are only printed.
     */
    public void deleteGroup(String uuid) {

        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("uuid", uuid);
            new SurveyApi(this).deleteSurveyGroup(SchoolApp.getInstance().getTargetUrlBase(), requestObj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the server's "message", or a generic text, with everything up to and including the
     * first colon removed, e.g. "E01:Expired" becomes "Expired". A message with no colon stays
     * whole, because indexOf returns -1 and the cut starts at 0.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {


        try {

            String detailMsg;
            if (error.has("message")) {
                detailMsg   = error.getString("message");
            } else {
                detailMsg   = this.getString(R.string.unkoown_error);
            }

            detailMsg = detailMsg.substring(detailMsg.indexOf(":") + 1);

            new AlertDialog.Builder(SurveyGroupListActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(detailMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the full group list with an empty body; nothing is redrawn until the reply reaches
     * onSuccess.
     */
    public void loadGroups() {

        try {
            new SurveyApi(this).getSurveyGroup(SchoolApp.getInstance().getTargetUrlBase(), new JSONObject(), SchoolApp.getInstance().getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted; a cancelled edit (no RESULT_OK) leaves the current list
        // untouched.
        if(resultCode == RESULT_OK) {
            loadGroups();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.models_survey_group_list);
        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back-key event closes the screen; repeats from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on the API name: a group list is stored and filtered, a delete triggers a full
     * reload, and any other name is only logged.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject para) throws JSONException {

        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "getGroup":
                groupArray = jsonArray;
                filterGroups(jsonArray);
                break;
            case "deleteGroup":
                loadGroups();
                break;
        }
    }

    /**
     * Draws filteredGroups from the enclosing activity, so it must be notified whenever that field
     * is replaced.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public GroupAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Size of the filtered list, so an empty reply or an unmatched keyword shows an empty
            // list.
            return filteredGroups.size();
        }

        /**
         * Joins the "sendto_name" entries in order with the separator in the format string, e.g.
         * ["X","Y"] becomes "X、Y"; an entry getString cannot read is printed and skipped.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            JSONObject object = filteredGroups.get(position);

            String headTxt      = object.optString("group_name");
            JSONArray sendToNames = object.optJSONArray("sendto_name");
            String groupTxt = "";
            for(int i = 0; i < sendToNames.length(); i++) {
                String to = "";
                try {
                    to = sendToNames.getString(i);
                    if(groupTxt.equals("")) groupTxt = to;
                    else groupTxt = String.format("%s、%s", groupTxt, to);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            viewHolder.titleText.setText(headTxt);
            viewHolder.groupText.setText(groupTxt);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_survey_group_list_item, parent, false);
            return new GroupViewHolder(itemView);
        }

        /**
         * Holds one row's views and sets its click handlers once per holder; each handler looks up
         * the row by its current adapter position at tap time.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            AlleTextView titleText;
            AlleTextView groupText;
            ImageView    deleteButton;

            GroupViewHolder(View v) {
                super(v);

                itemLayout      = v.findViewById(R.id.layout);
                titleText       = v.findViewById(R.id.titleText);
                groupText   = v.findViewById(R.id.groupText);
                deleteButton    = v.findViewById(R.id.delBtn);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row is being removed or
                        // rebound, so taps in that window are ignored.
                        if (getAdapterPosition() < 0) return;
                        final JSONObject object = filteredGroups.get(getAdapterPosition());

                        // The chosen group is handed over through SchoolApp's setUserProfile
                        // rather than the Intent, and "isedit" is passed as true, whereas the add
                        // button passes no extra.
                        SchoolApp.getInstance().setUserProfile(object);
                        Intent intent = new Intent(SurveyGroupListActivity.this, SurveyGroupEditActivity.class);
                        intent.putExtra("isedit", true);
                        startActivityForResult(intent, 1);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (getAdapterPosition() < 0) return;
                        // The row object is captured before the dialog opens, so confirming
                        // deletes this group even if the list changes in the meantime.
                        final JSONObject object = filteredGroups.get(getAdapterPosition());

                        final String message =  String.format("是否刪除?", object.optString(""));
                        new AlertDialog.Builder(SurveyGroupListActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // A missing "uuid" is sent as an empty string.
                                        deleteGroup(object.optString("uuid"));

                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();

                    }
                });

            }
        }
    }

}
