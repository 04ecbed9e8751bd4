/*
 * Manages the list of suggestion categories and a single time limit stored in minutes. Startup
 * adds the toolbar, binds the views, fills the options for the hour picker and requests
 * "getSuggestType". Every reply comes back through onSuccess under the method name it was sent
 * with. A type list replaces the rows and sets the hour label. Insert, update and delete replies
 * dismiss the progress dialog and reload the list. Picking a time sends "updateOvertime". The
 * toolbar's confirm action opens the add dialog, and cancel or the back key closes the screen.
 * Writes go through postInsert or postUpdate, which show a progress dialog and send the session's
 * URL base and access token.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.SuggestApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccountData;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SuggestLibEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.SuggestLibEditActivity" becomes
     * "SuggestLibEditActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp userSession;
    private AccountData accountData;

    private AutoDismissProgressDialog progressDialog;
    private LayoutInflater inflater;
    private SuggestTypeAdapter typeAdapter;
    private RecyclerView recyclerView;

    private LinearLayout hourLayout;
    private AlleTextView hourText;
    /**
     * Holds the category rows from the last "getSuggestType" reply, and the adapter reads it
     * directly. It starts empty so getItemCount works before the first reply, and handleTypes
     * replaces it with a new list on each load.
     */
    private ArrayList<JSONObject> overtimes = new ArrayList<>();
    /**
     * 23 hour labels followed by 7 day labels, 30 in all. The picker's index selects from this
     * list, so the order must match what the dialog displays.
     */
    private final ArrayList<String> hourOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.userSession = SchoolApp.getInstance();
        userSession.registerActivity(this);

        setContentView(R.layout.models_suggest_lib_edit);

        initViews();
    }

    private void initViews() {
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);
        // The adapter is created before bindViews because bindViews attaches it to the
        // RecyclerView.
        this.typeAdapter = new SuggestTypeAdapter(this);

        showHeaderFragment("意見受理", 163);

        bindViews();
        setupHourPicker();
        // Appends to hourOptions, so a second call would duplicate every entry in the picker.
        fillHourOptions();
        loadSuggestTypes();
    }


    private void fillHourOptions() {
        // Hours 1 to 23; a full day is offered as "1天" instead.
        for (int i = 1; i < 24; i++) {
            this.hourOptions.add(String.valueOf(i).concat("小時"));
        }
        for (int i = 1; i < 8; i++) {
            this.hourOptions.add(String.valueOf(i).concat("天"));
        }
    }

    private void bindViews() {
        this.hourLayout = findViewById(R.id.hourBtn);
        this.hourText = findViewById(R.id.hourText);
        this.recyclerView = findViewById(R.id.qaRecycle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.typeAdapter);
    }

    private void setupHourPicker() {
        this.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every tap from the current hourOptions.
                new AlertDialog.Builder(SuggestLibEditActivity.this)
                        .setTitle("請選擇")
                        .setItems(hourOptions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String selectedText = hourOptions.get(which);

                                // 動態更新文字
                                hourText.setText(selectedText);

                                // Keeps only the digits and converts them to minutes by the unit
                                // suffix. For example, "12小時" gives 12 × 60 = 720, and "3天" gives
                                // 3 × 1440 = 4320.
                                String numberStr = selectedText.replaceAll("[^0-9]", ""); // 只保留數字
                                AppLog.log(tag, "number = " + numberStr);

                                // 換算成分鐘
                                int num = Integer.parseInt(numberStr) * (selectedText.endsWith("小時") ? 60 : 1440);
                                AppLog.log(tag, "num = " + num);

                                // The minutes are sent as a string. The reply arrives in onSuccess
                                // under "updateOvertime".
                                JSONObject request = new JSONObject();
                                try {
                                    request.put("method", "updateOvertime");
                                    request.put("overtime", String.valueOf(num));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                postUpdate(request);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * Adds the toolbar on the first call and replaces the existing one otherwise.
     * commitAllowingStateLoss avoids an exception when the state is already saved.
     */
    private void showHeaderFragment(String title, int leftIcon) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        ToolbarFragment tb = ToolbarFragment.newInstance(title, leftIcon);

        // new instance
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, tb);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, tb);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Takes the time limit only from the first row's "overtime" minutes. With an empty array,
     * overTime stays "" and parseInt throws. That exception is caught, so the label keeps its old
     * text, but the list is still refreshed.
     */
    private void handleTypes(JSONArray jsonArray, JSONObject extras) throws JSONException {
        this.overtimes = new ArrayList<>();
        String overTime = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            this.overtimes.add(jsonObject);
            if (i == 0) {
                overTime = jsonObject.optString("overtime");
            }
        }
        try {
            // Integer division drops the remainder: 720 gives 12 hours, and 90 gives 1 hour.
            int timeHour = Integer.parseInt(overTime) / 60;

            String htext;
            htext = timeHour + "小時";
            // From 24 hours on, whole days are shown: 4320 minutes → 72 hours → "3天", and 1500
            // minutes → 25 hours → "1天".
            if (timeHour > 23) {
                int timeDay = timeHour / 24;
                htext = timeDay + "天";
            }

            this.hourText.setText(htext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after the try block, so the rows refresh even when the label could not be
        // parsed.
        this.typeAdapter.notifyDataSetChanged();
    }

    class SuggestTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String smallSize = "";
        private String largeSize = "";
        private final LayoutInflater inflater;
        private final Context context;

        public SuggestTypeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.smallSize = DateTools.currentTimestamp(8);
            this.largeSize = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            // Reads the outer field on each call, so the list that handleTypes assigns is picked
            // up after notifyDataSetChanged.
            return overtimes.size();
        }

        class SuggestTypeViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleView;
            RelativeLayout itemLayout;
            ImageView deleteBtn, editBtn;

            SuggestTypeViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.titleText);
                itemLayout = itemView.findViewById(R.id.layout);
                deleteBtn = itemView.findViewById(R.id.delBtn);
                editBtn = itemView.findViewById(R.id.editBtn);

                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the row is no longer bound to an item, so the
                        // tap is ignored instead of indexing with -1.
                        if (getAdapterPosition() < 0) return;
                        showEditDialog(false, overtimes.get(getAdapterPosition()));
                    }
                });

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        // The row's JSON is captured now, so the confirm callback deletes the row
                        // that was tapped even if the list changes meanwhile.
                        JSONObject extras = overtimes.get(getAdapterPosition());
                        new AlertDialog.Builder(SuggestLibEditActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否要刪除-" + extras.optString("name") + "?")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        JSONObject request = new JSONObject();
                                        try {
                                            request.put("method", "deleteType");
                                            // optInt yields 0 when the row has no "id".
                                            request.put("id", extras.optInt("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // 刪除型別
                                        postUpdate(request);
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            JSONObject extras = overtimes.get(position);
            SuggestTypeViewHolder vh = (SuggestTypeViewHolder) holder;
            String name = extras.optString("name");
            String isDefault = extras.optString("default");

            vh.titleView.setText(name);

            // INVISIBLE keeps the buttons' space so titles stay aligned. The else branch restores
            // visibility on recycled rows that had shown a default row before.
            if (isDefault.equals("1")) {
                // 預設資料不能刪除與編輯
                vh.deleteBtn.setVisibility(View.INVISIBLE);
                vh.editBtn.setVisibility(View.INVISIBLE);
            } else {
                vh.deleteBtn.setVisibility(View.VISIBLE);
                vh.editBtn.setVisibility(View.VISIBLE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.models_suggest_lib_edit_list_item, viewGroup, false);
            return new SuggestTypeViewHolder(view);
        }
    }

    @Override
    public void onConfirm() {
        // Confirm on the toolbar opens the dialog in add mode, with an empty object because no id
        // or name exists yet.
        showEditDialog(true, new JSONObject());
    }

    @Override
    public void onCancel() {
        // Both the toolbar's cancel action and the back key end here.
        finish();
    }

    @Override
    public void onReset2() {
    }

    /**
     * Shows the server message after its first colon, e.g. "code:text" shows "text". Without a
     * colon, indexOf returns -1, so the whole message is shown. The same applies to the fallback
     * string when the reply has no "message".
     */
    @Override
    public void onFailure(JSONObject extras, String apiName) {
        try {
            String response;
            if (extras.has("message")) {
                response = extras.getString("message");
            } else {
                response = getString(R.string.unkoown_error);
            }
            String msg = response.substring(
                    response.indexOf(":") + 1
            );
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extras) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);
        AppLog.log(tag, "ApiName = " + apiName + " extra = " + extras);
        switch (apiName) {
            case "getSuggestType":
                handleTypes(jsonArray, extras);
                break;
            case "insertType":
            case "updateType":
            case "deleteType":
                // progressDialog is set by postInsert or postUpdate, and these replies only follow
                // those calls.
                progressDialog.dismiss();
                loadSuggestTypes();
                break;
            case "updateOvertime":
                // Reads "value" from the first reply row, and the toast shows only when it is
                // above 0. A reply without a first object throws here.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Serves both adding (isNew true, empty json) and editing, where json supplies the current
     * name and the id sent with "updateType".
     */
    private void showEditDialog(boolean isNew, JSONObject json) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_suggest_lib_edit, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);

        if (isNew) {
            titleText.setText("新增類別");
        } else {
            titleText.setText("編輯類別");
            memoEdit.setText(json.optString("name"));
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when the session reports a repeated tap, so one click sends one
                // request.
                if (userSession.isRapidClick()) return;

                JSONObject request = new JSONObject();
                try {
                    // The name is sent as typed, including an empty string.
                    request.put("name", memoEdit.getText().toString());
                    if (isNew) {
                        request.put("method", "insertType");
                    } else {
                        request.put("method", "updateType");
                        request.put("id", json.optInt("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isNew) {
                    // 新增
                    postInsert(request);
                } else {
                    // 更新
                    postUpdate(request);
                }

                // The dialog closes right after sending. The list reloads only when onSuccess
                // receives the insert or update reply.
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here, and it closes the screen through
        // onCancel; repeat events go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends no progress dialog, so a type-list reply has nothing to dismiss. The reply is handled
     * in onSuccess as "getSuggestType".
     */
    protected void loadSuggestTypes() {
        try {
            JSONObject request = new JSONObject();
            request.put("method", "getSuggestType");

            SuggestApi api = new SuggestApi(this);
            api.selectSuggestSetting("getSuggestType", this.userSession.getTargetUrlBase(), request, this.userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void postInsert(JSONObject para) {
        try {
            // A new dialog replaces the field on each request, so onSuccess dismisses the one from
            // the latest call.
            this.progressDialog = new AutoDismissProgressDialog(this, 300);
            this.progressDialog.setMessage(getString(R.string.loading));
            this.progressDialog.show();

            SuggestApi api = new SuggestApi(this);
            // The request's "method" doubles as the api name, so onSuccess receives "insertType"
            // and can match it.
            api.insertSuggestSetting(para.optString("method"), this.userSession.getTargetUrlBase(), para, this.userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void postUpdate(JSONObject para) {
        try {
            this.progressDialog = new AutoDismissProgressDialog(this, 300);
            this.progressDialog.setMessage(getString(R.string.loading));
            this.progressDialog.show();

            SuggestApi api = new SuggestApi(this);
            // Used for "updateType", "deleteType" and "updateOvertime"; each reply reaches
            // onSuccess under the name taken from "method".
            api.updateSuggestSetting(para.optString("method"), this.userSession.getTargetUrlBase(), para, this.userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
