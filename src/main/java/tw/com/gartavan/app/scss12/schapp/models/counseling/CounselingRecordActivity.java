/*
 * Activity for one counseling work record: it loads a form definition from the server, renders it
 * through formHelper, and lets the user save, submit or delete the record, or view its sign flow.
 * onCreate calls initialize, which binds views, sets listeners, adds the toolbar, reads the "uuid"
 * and "worklib_desc" intent extras and starts loadForm. Each server reply comes back to onSuccess
 * under the keyword that started it. The getForm reply builds the form, stores signFlow and picks
 * which buttons appear. The save, submit and delete replies close the screen with RESULT_OK on
 * success and show a dialog on failure.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.CounselingApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.SignDialogHelper;
import app.core.ToolbarFragment;
import app.counseling.CounselingViews;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CounselingRecordActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Log tag made of the class name after its last dot, so "a.b.CounselingRecordActivity" becomes
     * "CounselingRecordActivity"; a name with no dot stays whole because lastIndexOf returns -1.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private SchoolApp session;

    private LinearLayout jsonViewLayout;
    private LinearLayout approveLayout;
    private CardView saveCard, submitCard, deleteCard;
    private SignDialogHelper formHelper;
    private AlleTextView hintText;
    private AlleTextView tagText;
    private CardView tagCard;

    /**
     * Starts as an empty array so the approval dialog has something to read before getForm
     * answers. The getForm reply may replace it with null when "sign_flow" is absent, which
     * showApproveFlow checks for.
     */
    private JSONArray signFlow = new JSONArray();

    /**
     * Set from the "uuid" intent extra. If it is blank, the delete button never appears, and the
     * value is still sent as recUuid in every request.
     */
    private String recordUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling_record);
        SchoolApp.getInstance().registerActivity(this);

        initialize();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * A null or malformed reply throws inside the try and is only printed, so the user then sees
     * no dialog.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();
            String message;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon: "E01:timeout" becomes "timeout". Without
            // a colon indexOf gives -1, so substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the keyword each request was sent with, as set in loadForm, saveRecord and
     * deleteRecord; any other apiName is ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + jsonArray + ", extra = " + extra);
        String message;
        switch (apiName) {
            case "getForm":
                // The worklib choices are registered with formHelper before buildView runs below,
                // so the view is built with those options already in place.
                if (extra.has("worklib_list")) {
                    JSONArray worklibList = extra.optJSONArray("worklib_list");
                    setupWorklib(worklibList);
                }

                // Only the first element is used. If "json_view" is missing, optString gives ""
                // and new JSONObject("") throws a JSONException, which propagates out of this
                // method.
                if (jsonArray.length() > 0) {
                    signFlow = jsonArray.optJSONObject(0).optJSONArray("sign_flow");
                    String json_view = jsonArray.optJSONObject(0).optString("json_view");
                    JSONObject json = new JSONObject(json_view);
                    jsonViewLayout.addView(formHelper.buildView(json));
                }

                // view_type selects the mode. "viewCase" shows the approval entry. "modifyCase"
                // shows save and submit, plus delete when a record uuid exists. Any other value
                // leaves the buttons as the layout defines them.
                String view_type = extra.optString("view_type");
                if ("viewCase".equals(view_type)) {
                    approveLayout.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                }

                if ("modifyCase".equals(view_type)) {
                    saveCard.setVisibility(View.VISIBLE);
                    submitCard.setVisibility(View.VISIBLE);
                    if (!StringUtil.isBlank(recordUuid)) {
                        hintText.setVisibility(View.GONE);
                        deleteCard.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "setWorkrec_save":
                // optInt returns 0 when "value" is missing, so a reply without it counts as a
                // failure. A server "msg" in extra replaces the default failure text.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
                    // The result is set before finishing so the calling screen receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    onCancel();
                } else {
                    message = "儲存失敗";
                    if (extra.has("msg")) {
                        message = extra.optString("msg");
                    }
                    showMessageDialog(getString(R.string.notice), message);
                }
                break;
            case "setWorkrec_submit":
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    onCancel();
                } else {
                    message = "提交失敗";
                    if (extra.has("msg")) {
                        message = extra.optString("msg");
                    }
                    showMessageDialog(getString(R.string.notice), message);
                }
                break;
            case "delWorkrec":
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    onCancel();
                } else {
                    message = "刪除失敗";
                    if (extra.has("msg")) {
                        message = extra.optString("msg");
                    }
                    showMessageDialog(getString(R.string.notice), message);
                }
                break;
        }
    }

    @Override
    public void onReset2() {
    }

    /**
     * session and formHelper must exist before loadForm and the click handlers use them.
     * recordUuid is read before loadForm so the request carries it.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        formHelper = new SignDialogHelper(this);

        bindViews();
        setListeners();
        showFormFragment();

        recordUuid = getIntent().getStringExtra("uuid");
        String worklibDesc = getIntent().getStringExtra("worklib_desc");
        // A blank description hides the tag card. Otherwise the card shows the text as given.
        if (StringUtil.isBlank(worklibDesc)) {
            tagCard.setVisibility(View.GONE);
        } else {
            tagCard.setVisibility(View.VISIBLE);
            tagText.setText(worklibDesc);
        }
        loadForm(recordUuid);
    }

    /**
     * Builds the "worklib" option list from each entry's "code" and skips entries whose need_title
     * is "1". For example, [{code:"A"},{code:"B",need_title:"1"}] gives worklib → ["A"]. The field
     * pair "worklib" and "work_title" is passed to linkFields before the options are set.
     */
    private void setupWorklib(JSONArray worklibList) {
        HashMap<String, List<String>> worklibItems = new HashMap<>();
        List<String> worklibCodes = new ArrayList<>();
        for (int i = 0; i < worklibList.length(); i++) {
            JSONObject item = worklibList.optJSONObject(i);
            if (item.has("need_title") &&
                    "1".equals(item.optString("need_title"))) {
                continue;
            }
            worklibCodes.add(item.optString("code"));
        }
        worklibItems.put("worklib", worklibCodes);

        formHelper.linkFields("worklib", "work_title");
        formHelper.setFieldOptions(worklibItems);
    }

    private void bindViews() {
        tagCard = findViewById(R.id.cardview_tag);
        tagText = findViewById(R.id.tv_tag);
        jsonViewLayout = findViewById(R.id.linear_jsonview);
        saveCard = findViewById(R.id.cardview_save);
        submitCard = findViewById(R.id.cardview_submit);
        deleteCard = findViewById(R.id.cardview_delete);
        approveLayout = findViewById(R.id.linear_approve_record);
        hintText = findViewById(R.id.tv_hint);
    }

    /**
     * Save and submit validate and collect the form before asking for confirmation. A null model
     * means a required field was blank and a notice is already shown, so no dialog opens. The
     * captured model holds the values from the moment of the click.
     */
    private void setListeners() {
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject model = collectFormModel();
                if (model == null) {
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(CounselingRecordActivity.this);
                dialog.setTitle(R.string.notice)
                        .setMessage("確定儲存？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Status "1" means save; saveRecord maps it to the setWorkrec_save
                                // request.
                                saveRecord("1", model);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject model = collectFormModel();
                if (model == null) {
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(CounselingRecordActivity.this);
                dialog.setTitle(R.string.notice)
                        .setMessage("確定提交？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Status "2" means submit, which saveRecord maps to
                                // setWorkrec_submit.
                                saveRecord("2", model);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
        deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(CounselingRecordActivity.this);
                dialog.setTitle(R.string.notice)
                        .setMessage("確定刪除？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads recordUuid when the user confirms, not when the listener
                                // was created.
                                deleteRecord(recordUuid);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show flow
                showApproveFlow(signFlow);
            }
        });
    }

    /**
     * Adds the toolbar fragment to the top container, or replaces one already there, such as a
     * fragment restored by the fragment manager. Any exception is printed and the screen continues
     * without a new toolbar.
     */
    private void showFormFragment() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
            if (fragment == null) {
                ToolbarFragment toolbarFragment =
                        ToolbarFragment.newInstance("學生輔導工作", 4);
                transaction.add(R.id.modeltopLayout, toolbarFragment);
                transaction.commit();
            } else {
                ToolbarFragment toolbarFragment =
                        ToolbarFragment.newInstance("學生輔導工作", 4);
                transaction.replace(R.id.modeltopLayout, toolbarFragment);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog can't be dismissed by tapping outside or pressing back; only its confirm button
     * closes it.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(CounselingRecordActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * The confirm card is hidden, so the dialog only displays entries and is closed by the close
     * icon, the cancel card or by cancelling.
     */
    private void showApproveFlow(JSONArray signFlow) {
        View dialogView =
                LayoutInflater.from(this).inflate(R.layout.dialog_counseling, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true).setView(dialogView);
        final AlertDialog dialog = builder.create();

        AlleTextView tvTitle = dialogView.findViewById(R.id.tv_title);
        ImageView imageView = dialogView.findViewById(R.id.img_cancel);
        LinearLayout layout = dialogView.findViewById(R.id.linear);
        CardView cvCancel = dialogView.findViewById(R.id.cardview_cancel);
        AlleTextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        CardView cvConfirm = dialogView.findViewById(R.id.cardview_confirm);
        AlleTextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);

        tvTitle.setText("簽核歷程");
        tvCancel.setText("關閉");

        cvConfirm.setVisibility(View.GONE);

        // Only the first step with an empty sign_status is flagged true; later empty steps are
        // flagged false because isUser is cleared. For statuses ["Y","",""] the flags are false,
        // true, false. A null signFlow gives an empty list.
        if (signFlow != null) {
            boolean isUser = true;
            for (int i = 0; i < signFlow.length(); i++) {
                if (signFlow.optJSONObject(i).optString("sign_status").isEmpty() && isUser) {
                    layout.addView(CounselingViews.createSignItemView(this, signFlow.optJSONObject(i), i, true));
                    isUser = false;
                } else {
                    layout.addView(CounselingViews.createSignItemView(this, signFlow.optJSONObject(i), i, false));
                }
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * refreshValues runs first so getValue reads the user's current input. The method returns null
     * at the first required field that is blank, after showing a notice naming its label.
     * Otherwise it returns every key read.
     */
    private JSONObject collectFormModel() {
        formHelper.refreshValues();
        // "work_session" and "work_session," are different keys: the plain one is read as a single
        // value, and only the comma form enters the checkbox branch.
        String[] keys = new String[]{
                "fill_date", "worklib", "target", "work_title", "work_date", "work_session",
                "work_peo1", "work_peo0", "work_hours", "work_place", "work_content", "work_role",
                "work_session,"
        };
        JSONObject model = new JSONObject();
        for (String key : keys) {
            try {
                // Checks the ten keys "work_session,0" to "work_session,9" and adds only the
                // ticked ones, each as boolean true. Unticked boxes are left out of the model, not
                // sent as false.
                if (key.startsWith("work_session,")) {
                    for (int i = 0; i < 10; i++) {
                        boolean isSelected = formHelper.getValue(key + i).equals("true");
                        if (isSelected) {
                            model.put(key + i, isSelected);
                        }
                    }
                } else {
                    String value = formHelper.getValue(key);
                    if (formHelper.isRequired(key) && StringUtil.isBlank(value)) {
                        showMessageDialog(getString(R.string.notice),
                                String.format("%s 尚未填寫", formHelper.getLabel(key)));
                        return null;
                    }
                    model.put(key, value);
                    // A filled work_date also adds "work_week", taken from DateTools.weekdayIndex
                    // on the date string.
                    if ("work_date".equals(key) && !StringUtil.isBlank(value)) {
                        int index = DateTools.weekdayIndex(value);
                        model.put("work_week", index);
                    }
                    // Role "5" carries an extra free-text value under "work_role,5.other", which
                    // is sent alongside the role.
                    if ("work_role".equals(key) && "5".equals(value)) {
                        model.put("work_role,5.other", formHelper.getValue("work_role,5.other"));
                    }
                }
            } catch (Exception e) {
                // A failure on one key is printed and that key is skipped, so the other keys are
                // still collected and sent.
                e.printStackTrace();
            }
        }
        AppLog.log(simpleName, "model = " + model);
        return model;
    }

    /**
     * The form file name tells the server which form definition to return. A null rec_uuid makes
     * put drop the "recUuid" key, so the request then carries no record id.
     */
    protected void loadForm(String rec_uuid) {
        JSONObject para = new JSONObject();
        try {
            para
                    .put("keyword", "getForm")
                    .put("form_json", "WORKREC.json")
                    .put("recUuid", rec_uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every request uses the same server base URL and access token from the shared SchoolApp
        // session.
        new CounselingApi(this).selectFormJsonView("getForm", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Status "1" maps to setWorkrec_save and "2" to setWorkrec_submit. Each keyword matches a case
     * in onSuccess, which handles the reply.
     */
    protected void saveRecord(String status, JSONObject model) {
        JSONObject para = new JSONObject();
        try {
            para.put("recStatus", status)
                    .put("recUuid", recordUuid)
                    .put("models", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String keyword = "";
        if ("1".equals(status)) {
            keyword = "setWorkrec_save";
        } else if ("2".equals(status)) {
            keyword = "setWorkrec_submit";
        }
        new CounselingApi(this).updateWorkrec(keyword, session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Sends only the record id. The reply is handled under the "delWorkrec" case in onSuccess.
     */
    protected void deleteRecord(String rec_uuid) {
        JSONObject para = new JSONObject();
        try {
            para.put("recUuid", rec_uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CounselingApi(this).deleteWorkrec("delWorkrec", session.getTargetUrlBase(), para, session.getAccessToken());
    }
}
