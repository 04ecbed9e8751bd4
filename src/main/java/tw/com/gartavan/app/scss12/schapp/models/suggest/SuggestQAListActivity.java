/*
 * Shows question-and-answer entries grouped by suggestion type, with tags to pick a type and item
 * actions that change entries on the server. On creation it asks SuggestApi for both the entry
 * list and the type list. Each response comes back through onSuccess, which sends it by API name
 * into qaItems or typeItems. Both paths then rebuild filteredItems from qaItems and
 * selectedTypeId. Tapping a type tag only changes selectedTypeId and filters again locally. Edit,
 * delete and pin actions send updateQA requests, and a successful update or an edit screen
 * returning RESULT_OK fetches the entry list again.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SuggestQAListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, ItemActionListener {
    /**
     * Log tag is the text after the last dot of the full class name, giving
     * "SuggestQAListActivity" here.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private LayoutInflater inflater;
    TagFlowLayout tagLayout;

    private QaListAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * typeItems backs the tag layout and qaItems holds the full server list; filteredItems is what
     * the adapter shows, so positions from item actions index into it.
     */
    private final ArrayList<JSONObject> typeItems = new ArrayList<>();
    private final ArrayList<JSONObject> qaItems = new ArrayList<>();
    private final ArrayList<JSONObject> filteredItems = new ArrayList<>();

    /**
     * Stays 0 until the type list arrives, so an earlier entry list shows only items whose
     * suggest_type_id reads as 0 through optInt, including items lacking that key.
     */
    private int selectedTypeId = 0;

    private void initPresenter() {

    }

    /**
     * Order matters: the adapter must exist before bindViews attaches it, and tagLayout must be
     * found before setupTagFlow sets its adapter. Requests go out last, so callbacks find the
     * views ready.
     */
    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new QaListAdapter(this);
        // Only principal or director accounts get setTopVisible(true) on the list adapter.
        if (AccountRepository.getInstance(this).isPrincipalOrDirector()) {
            adapter.setTopVisible(true);
        }
        initPresenter();
        bindViews();
        setupListeners();
        setupTagFlow();
        loadData();
    }

    /**
     * The two requests are independent and may answer in either order. Both handlers end in
     * filterQaByType, so the shown list is right once both have arrived.
     */
    private void loadData() {
        fetchQaList();
        fetchSuggestTypes();
    }

    /**
     * Rebuilds the same filteredItems instance on every call with a linear scan of qaItems. For
     * example, with selectedTypeId 3, only entries whose suggest_type_id is 3 are kept.
     */
    private void filterQaByType() {
        filteredItems.clear();
        for (int i = 0; i < qaItems.size(); i++) {
            JSONObject item = qaItems.get(i);
            if (item.optInt("suggest_type_id") == selectedTypeId) {
                filteredItems.add(item);
            }
        }
        adapter.setItems(filteredItems);
    }

    private void bindViews() {
        tagLayout = findViewById(R.id.flowLayout);
        recyclerView = findViewById(R.id.qaRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
    }

    /**
     * Replaces the whole cached list with the response, then applies the current type filter.
     */
    private void onQaListLoaded(JSONArray jsonArray, JSONObject jsonObject) throws JSONException {
        qaItems.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            qaItems.add(item);
        }
        filterQaByType();
    }

    /**
     * The first type in the response is marked selected and becomes the filter. On an empty array,
     * typeItems ends up empty and selectedTypeId keeps its old value.
     */
    private void onSuggestTypesLoaded(JSONArray jsonArray, JSONObject jsonObject) throws JSONException {
        typeItems.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (i == 0) {
                item.put("selected", true);
                selectedTypeId = item.optInt("id");
            }
            typeItems.add(item);
        }
        // The tag adapter was built over this same list, so refilling it in place and calling
        // onChanged redraws the tags.
        tagLayout.onChanged();
        filterQaByType();
    }


    /**
     * Adds the toolbar fragment when the container is empty and replaces the current one
     * otherwise. commitAllowingStateLoss lets the commit go ahead even after state has been saved.
     */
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

    private void setupTagFlow() {
        // Title is the same for both roles; only the icon argument passed to ToolbarFragment
        // differs by role.
        if (AccountRepository.getInstance(this).isPrincipalOrDirector()) {
            showTopFragment("意見受理", 163);
        } else {
            showTopFragment("意見受理", 1);
        }
        tagLayout.setAdapter(new TagAdapter<JSONObject>(typeItems) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject item = typeItems.get(position);
                try {
                    // Every flag is cleared first, so the check below reads false and the tapped
                    // tag always ends up selected. Exactly one tag is then marked, and
                    // selectedTypeId follows it.
                    for (int i = 0; i < typeItems.size(); i++) {
                        JSONObject tmp = typeItems.get(i);
                        tmp.put("selected", false);
                    }
                    boolean selected = item.has("selected") && item.getBoolean("selected");
                    item.put("selected", !selected);
                    // Redraws the tags through getView so the highlight moves to the tapped tag.
                    notifyDataChanged();
                    selectedTypeId = item.optInt("id");
                    filterQaByType();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject item) {
                // Builds a fresh view for each tag. The selected flag picks the green background,
                // a visible icon and green text; otherwise the tag gets the plain background,
                // hidden icon and grey text.
                View view = inflater.inflate(R.layout.models_suggest_qa_list_type_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView icon = view.findViewById(com.youth.banner.R.id.icon);
                AlleTextView title = view.findViewById(R.id.titleText);

                item = typeItems.get(position);
                String nameString = item.optString("name");
                boolean isSelect = item.optBoolean("selected");
                title.setText(nameString);
                if (isSelect) {
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
                    icon.setVisibility(View.VISIBLE);
                    title.setTextColor(Color.parseColor("#19ad80"));
                    title.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_white);
                    icon.setVisibility(View.GONE);
                    title.setTextColor(Color.parseColor("#868686"));
                    title.setInputType(InputType.TYPE_NULL);
                }
                return view;
            }
        });
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onItemAction(int position, String action) {
        JSONObject item = filteredItems.get(position);
        switch (action) {
            case "edit":
                Intent intent = new Intent(this, SuggestQAEditActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("data", item.toString());
                startActivityForResult(intent, 101);
                break;
            case "del":
                String msg = String.format("確定要刪除QA - %s", item.optString("question"));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletion is sent as an updateQA request carrying the entry id
                                // and status "2", not as a separate API method.
                                JSONObject para = new JSONObject();
                                try {
                                    para.put("method", "updateQA");
                                    para.put("id", item.opt("id"));
                                    para.put("status", "2");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendApiRequest(para);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
            case "top":
                JSONObject para = new JSONObject();
                try {
                    para.put("method", "updateQA");
                    para.put("id", item.opt("id"));
                    // Toggles the pin: a current top of "1" sends "0", and any other value,
                    // including a missing key, sends "1".
                    String newTop = item.optString("top").equals("1") ? "0" : "1";
                    para.put("top", newTop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendApiRequest(para);
                break;
        }
    }

    @Override
    public void onConfirm() {
        // Opens the edit screen without extras under request code 100. onActivityResult ignores
        // the code, so both add and edit refresh on RESULT_OK.
        startActivityForResult(new Intent(this, SuggestQAEditActivity.class), 100);
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray);
        AppLog.debug(tag, "ApiName = " + apiName + " extra = " + jsonObject);
        switch (apiName) {
            case "getSuggestType":
                onSuggestTypesLoaded(jsonArray, jsonObject);
                break;
            case "getQA":
                onQaListLoaded(jsonArray, jsonObject);
                break;
            case "updateQA":
                fetchQaList();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("儲存完成")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        // Shows only the text after the first colon. For example, "E01:Not found" displays "Not
        // found", and a message without a colon gives indexOf -1 and shows in full. A null
        // jsonObject throws inside the try and only prints a stack trace, so no dialog appears.
        try {
            String message = getString(R.string.unkoown_error);
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            int index = message.indexOf(":");
            String displayMessage = message.substring(index + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(displayMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code returning RESULT_OK reloads the entries. Other results leave the list
        // unchanged.
        if (resultCode == RESULT_OK) {
            fetchQaList();
        }
    }

    /**
     * Init
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_suggest_qa_list);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes the screen. Repeats from a held key fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends "getQA" both as the API name and as the method field. That name matches the case in
     * onSuccess that fills qaItems.
     */
    protected void fetchQaList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getQA");
            SuggestApi api = new SuggestApi(this);
            api.selectSuggestSetting("getQA", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as fetchQaList, but with "getSuggestType", which onSuccess routes to
     * onSuggestTypesLoaded.
     */
    protected void fetchSuggestTypes() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getSuggestType");
            SuggestApi api = new SuggestApi(this);
            api.selectSuggestSetting("getSuggestType", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the API name from the request's own method field, so updateQA requests reach the
     * updateQA case of onSuccess. Any exception while sending is only printed.
     */
    protected void sendApiRequest(JSONObject para) {
        try {
            SuggestApi api = new SuggestApi(this);
            api.updateSuggestSetting(para.optString("method"), session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
