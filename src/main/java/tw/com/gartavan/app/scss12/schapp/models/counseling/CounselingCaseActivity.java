/*
 * Shows one counseling case: its detail card, a list of form groups, each group's sub-forms, and a
 * swipeable banner of those sub-forms' signing pages where a pending step can be approved or
 * rejected. The mode field drives navigation: 0 is the group list, 1 the sub-form list, 2 the
 * banner, and 3 the sign bar with both lists hidden. Every server call passes a name string, and
 * onSuccess switches on that same name. For the banner, one getForm request is sent per sub-form,
 * and the responses are counted and sorted by index before the banner is filled. Because of that
 * sort, position i in signDataList, the banner and formAdapter.formArray all refer to the same
 * sub-form.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.CounselingApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.SignDialogHelper;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;
import app.counseling.CounselingViews;
import app.base.NetworkStatusActivity;

public class CounselingCaseActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Class name after the last dot, used as the log tag; "a.b.CounselingCaseActivity" gives
     * "CounselingCaseActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp apiSession;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    /**
     * Screen state read by switchMode, onCancel and FormAdapter.onBindViewHolder: 0 is groups, 1
     * is sub-forms, 2 is the banner, 3 is the sign bar only.
     */
    private int mode = 0;
    /**
     * Case id taken from the "uuid" intent extra and sent as main_uuid by loadDetail and
     * loadFormList.
     */
    private String mainUuid;
    /**
     * One getForm result per sub-form, tagged with its request index and sorted by it. A sub-form
     * tap replaces this list with a new one before the next batch is requested.
     */
    private List<JSONObject> signDataList = new ArrayList<>();
    private LinearLayout peopleDataLayout;
    private ImageView leftArrow, rightArrow;
    private AlleTextView formNameView;
    private RecyclerView formRecyclerView;
    private FormAdapter formAdapter;
    private AlleTextView titleView;
    private LinearLayout approveRecordLayout, functionLayout, notApproveLayout, approveLayout;
    AlleTextView approveStatusView;
    private Banner bannerView;
    private SignFlowBannerAdapter signFlowAdapter;
    /**
     * Number of getForm responses received for the current batch; when it equals the sub-form
     * count, the banner is filled.
     */
    private int loadedCount = 0;
    /**
     * Position of the tapped sub-form; the banner opens on this page once the batch finishes.
     */
    private int startPosition = 0;
    private AlleTextView approveNowView;
    /**
     * Form code of the tapped sub-form. Code "A" with stdinfo rec_status "2" makes
     * updateApproveState show the "submitted to" prompt.
     */
    private String formCode = "";

    /**
     * 更新簽核狀態
     */
    private void updateApproveState(JSONObject statusData) {
        // For code "A" forms at rec_status "2", shows the prompt naming the first sign_flow
        // entry's pos_name and hides the history link. Any other form shows the link instead.
        // onSuccess gives empty responses an empty stdinfo, so the stdinfo lookup finds an object.
        JSONArray signFlowArray = statusData.optJSONArray("sign_flow");

        if ("A".equals(formCode) && "2".equals(statusData.optJSONObject("stdinfo").optString("rec_status"))) {
            approveNowView.setVisibility(View.VISIBLE);
            if (signFlowArray.length() > 0) {
                String prompt = String.format("已提交至%s", signFlowArray.optJSONObject(0).optString("pos_name"));
                approveNowView.setText(prompt);
            }
            approveRecordLayout.setVisibility(View.INVISIBLE);
        } else {
            approveNowView.setVisibility(View.INVISIBLE);
            approveRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: bindViews fills the view fields before the listeners, adapters and banner use
     * them. loadDetail and switchMode both send requests, so they need apiSession to be set first.
     */
    private void setupComponents() {
        apiSession = SchoolApp.getInstance();
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        userInfo = accountRepository.getAccount();

        progressDialog = new ProgressDialog(this);
        bindViews();

        setListeners();
        initToolbarFragment();

        formAdapter = new FormAdapter(this);
        formRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        formRecyclerView.setAdapter(formAdapter);

        signFlowAdapter = new SignFlowBannerAdapter(this);
        // The second setAdapter argument turns off the banner's infinite loop, so banner positions
        // match signDataList indexes directly. Auto-loop and gallery spacing are off, and the
        // indicator is removed again after being set.
        bannerView.setAdapter(signFlowAdapter, false).addBannerLifecycleObserver(this).setIndicator(new CircleIndicator(this)).isAutoLoop(false).setBannerGalleryEffect(0, 0).removeIndicator();

        mainUuid = getIntent().getStringExtra("uuid");

        loadDetail(mainUuid);

        // The "approve" extra opens straight into mode 3, with the sign bar shown and both lists
        // hidden. Otherwise mode 0 loads the group list.
        boolean isSign = getIntent().getBooleanExtra("approve", false);

        if(isSign){
            switchMode(3);
        }else{
            switchMode(0);
        }
    }

    /**
     * 駁回
     */
    private void showRejectDialog() {
        // Builds a reject dialog for the current banner page. It sends sign_tag "0" with the typed
        // reason and the step number of the first pending sign_flow entry.
        View dialogView = LayoutInflater.from(CounselingCaseActivity.this).inflate(R.layout.dialog_counseling, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView cancelView = dialogView.findViewById(R.id.img_cancel);
        LinearLayout linear = dialogView.findViewById(R.id.linear);
        CardView cardviewCancel = dialogView.findViewById(R.id.cardview_cancel);
        AlleTextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        CardView cardviewConfirm = dialogView.findViewById(R.id.cardview_confirm);
        AlleTextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);

        titleText.setText("退回原因");
        tvCancel.setText("取消");
        tvConfirm.setText("確定退回");

        // Stops before the dialog is shown if the banner points past the loaded sign data, for
        // example while a batch is still loading.
        if (bannerView.getCurrentItem() >= signDataList.size()) {
            Toast.makeText(this, "資料異常", Toast.LENGTH_SHORT).show();

            return;
        }

        // The form is taken at the banner index; this relies on signDataList being sorted to match
        // formArray.
        JSONObject form = formAdapter.formArray.optJSONObject(bannerView.getCurrentItem());
        JSONArray signFlowArray = signDataList.get(bannerView.getCurrentItem()).optJSONArray("sign_flow");

        if (signFlowArray == null) {
            signFlowArray = new JSONArray();
        }

        JSONObject signFlow = new JSONObject();

        // A step is pending when its sign_status is empty. If no step is pending, signFlow stays
        // an empty object and the check below aborts.
        for (int i = 0; i < signFlowArray.length(); i++) {
            JSONObject signFlowObject = signFlowArray.optJSONObject(i);

            if (signFlowObject != null && "".equals(signFlowObject.optString("sign_status"))) {
                signFlow = signFlowObject;

                break;
            }
        }

        // Both the form and a pending step must be non-empty, or a toast is shown and nothing is
        // sent.
        if (form.length() == 0 || signFlow.length() == 0) {
            Toast.makeText(this, "資料異常", Toast.LENGTH_SHORT).show();

            return;
        }

        int dimension = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(dimension, dimension, dimension, dimension);

        EditText editText = new EditText(this);
        editText.setHint("輸入退回原因...");
        editText.setTextSize(12f);
        editText.setLines(10);
        editText.setGravity(Gravity.TOP);
        // The rejection reason is capped at 60 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        editText.setLayoutParams(layoutParams);
        editText.setBackgroundResource(R.drawable.pub_btn_grey_stroke9);

        linear.addView(editText);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cardviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Copied to an effectively final local so the anonymous click listener can capture it;
        // signFlow itself is reassigned above.
        JSONObject finalSignFlow = signFlow;

        cardviewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onSuccess handles the reply under "setCslmainflow_0".
                submitSign(form.optString("form_sub_uuid"), form.optString("form_json"), "0", editText.getText().toString(), finalSignFlow.optInt("step"));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 查看簽核紀錄
     */
    private void showSignFlowList(JSONArray signFlowArray) {
        // Lists every sign_flow step in order. The first step with an empty sign_status is passed
        // true, all others false. For statuses "1","1","","" only index 2 gets true; index 3 gets
        // false because isFirst is already cleared.
        View dialogView = LayoutInflater.from(CounselingCaseActivity.this).inflate(R.layout.dialog_counseling, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView cancelView = dialogView.findViewById(R.id.img_cancel);
        LinearLayout linear = dialogView.findViewById(R.id.linear);
        CardView cardviewCancel = dialogView.findViewById(R.id.cardview_cancel);
        AlleTextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        CardView cardviewConfirm = dialogView.findViewById(R.id.cardview_confirm);
        AlleTextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);

        titleText.setText("簽核歷程");
        tvCancel.setText("關閉");
        // A read-only list, so only the close button is kept.
        cardviewConfirm.setVisibility(View.GONE);

        // A null array leaves the dialog with only its title and close button.
        if (signFlowArray != null) {
            boolean isFirst = true;

            for (int i = 0; i < signFlowArray.length(); i++) {
                if (!signFlowArray.optJSONObject(i).optString("sign_status").isEmpty() || !isFirst) {
                    linear.addView(CounselingViews.createSignItemView(this, signFlowArray.optJSONObject(i), i, false));
                } else {
                    linear.addView(CounselingViews.createSignItemView(this, signFlowArray.optJSONObject(i), i, true));

                    isFirst = false;
                }
            }
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cardviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void bindViews() {
        // Must run after setContentView in onCreate, or every lookup returns null.
        peopleDataLayout = findViewById(R.id.linear_peo_data);
        formNameView = findViewById(R.id.tv_form_name);
        formRecyclerView = findViewById(R.id.recyclerView);
        leftArrow = findViewById(R.id.img_left);
        rightArrow = findViewById(R.id.img_right);
        titleView = findViewById(R.id.tv_title);
        approveRecordLayout = findViewById(R.id.linear_approve_record);
        approveStatusView = findViewById(R.id.tv_approve);
        functionLayout = findViewById(R.id.linear_function);
        notApproveLayout = findViewById(R.id.linear_not_approve);
        approveLayout = findViewById(R.id.linear_approve);
        bannerView = findViewById(R.id.banner);
        approveNowView = findViewById(R.id.tv_approve_now);
    }

    private void setListeners() {
        // One listener serves all five clickable views and dispatches on the view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.img_left:
                        // Moves one page, then refreshes the prompt and history link for the new
                        // page. The header and sign bar are refreshed separately by
                        // onPageSelected.
                        bannerView.setCurrentItem(bannerView.getCurrentItem() - 1);
                        updateApproveState(signDataList.get(bannerView.getCurrentItem()));
                        break;
                    case R.id.img_right:
                        bannerView.setCurrentItem(bannerView.getCurrentItem() + 1);
                        updateApproveState(signDataList.get(bannerView.getCurrentItem()));
                        break;
                    case R.id.linear_approve:
                        // Approval is confirmed first, then uses the same pending-step lookup as
                        // rejection but sends sign_tag "1" with an empty reason.
                        new AlertDialog.Builder(CounselingCaseActivity.this).setTitle(R.string.notice).setMessage("確定通過?").setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Same bounds guard as showRejectDialog; a confirmation left open
                                // while data changes is rejected here.
                                if (bannerView.getCurrentItem() >= signDataList.size()) {
                                    Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                JSONObject form = formAdapter.formArray.optJSONObject(bannerView.getCurrentItem());
                                JSONArray signFlowArray = signDataList.get(bannerView.getCurrentItem()).optJSONArray("sign_flow");

                                if (signFlowArray == null) {
                                    signFlowArray = new JSONArray();
                                }

                                JSONObject signFlow = new JSONObject();

                                for (int i = 0; i < signFlowArray.length(); i++) {
                                    JSONObject signFlowObject = signFlowArray.optJSONObject(i);

                                    if (signFlowObject != null && "".equals(signFlowObject.optString("sign_status"))) {
                                        signFlow = signFlowObject;

                                        break;
                                    }
                                }

                                if (form.length() > 0 && signFlow.length() > 0) {
                                    submitSign(form.optString("form_sub_uuid"), form.optString("form_json"), "1", "", signFlow.optInt("step"));
                                } else {
                                    Toast.makeText(CounselingCaseActivity.this, "資料異常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                        break;
                    case R.id.linear_approve_record:
                        try {
                            // The catch covers an empty signDataList, where get throws
                            // IndexOutOfBoundsException, so tapping history before loading
                            // finishes does nothing.
                            JSONObject statusData = signDataList.get(bannerView.getCurrentItem());

                            showSignFlowList(statusData.optJSONArray("sign_flow"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.linear_not_approve:
                        showRejectDialog();
                        break;
                }
            }
        };

        leftArrow.setOnClickListener(onClickListener);
        rightArrow.setOnClickListener(onClickListener);
        approveRecordLayout.setOnClickListener(onClickListener);
        notApproveLayout.setOnClickListener(onClickListener);
        approveLayout.setOnClickListener(onClickListener);
        bannerView.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping, arrow taps and the jump after loading all reach here, so the header and
                // sign bar follow the visible page.
                signFlowAdapter.showSignStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initToolbarFragment() {
        // Adds the toolbar when the container is empty, otherwise replaces it, so a recreated
        // activity does not stack two toolbars. Failures are only printed.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes which views are visible; only mode 0 loads data. Going back from 2 to 1 works
     * without a reload because mode 2 leaves formAdapter holding the sub-form list.
     */
    private void switchMode(int mode) {
        this.mode = mode;

        switch (this.mode) {
            case 0:
                // Clears the old rows so they are not drawn with mode 0 binding until the reply
                // arrives in onSuccess under "formList".
                formAdapter.setFormArray(new JSONArray());

                formNameView.setVisibility(View.GONE);
                formRecyclerView.setVisibility(View.VISIBLE);

                loadFormList(mainUuid);

                break;
            case 1:
                // Leaves the adapter data alone; the caller either has just set the sub-form list
                // or still holds it from before mode 2.
                formNameView.setVisibility(View.VISIBLE);
                formRecyclerView.setVisibility(View.VISIBLE);

                break;
            case 2:
                // Empties the banner while the new getForm batch loads. The sign bar is hidden
                // until showSignStatus shows it for forms with sign_wait.
                signFlowAdapter.setSignData(new ArrayList<>());

                formNameView.setVisibility(View.GONE);
                formRecyclerView.setVisibility(View.GONE);
                functionLayout.setVisibility(View.GONE);

                break;
            case 3:
                formNameView.setVisibility(View.GONE);
                formRecyclerView.setVisibility(View.GONE);
                functionLayout.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void showMessageDialog(String title, String message) {
        // Not cancelable, so it closes only through the confirm button.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    protected void loadFormList(String mainUuid) {
        // Requests the group list for the case; the reply reaches onSuccess as "formList". A
        // JSONException here is only printed and the request is still sent.
        JSONObject para = new JSONObject();

        try {
            para.put("keyword", "formList");
            para.put("main_uuid", mainUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);

        api.selectCslMain("formList", apiSession.getTargetUrlBase(), para, apiSession.getAccessToken());
    }

    protected void loadDetail(String mainUuid) {
        // Requests the case detail; the reply reaches onSuccess as "getDetail" and is drawn into
        // peopleDataLayout.
        JSONObject para = new JSONObject();

        try {
            para.put("keyword", "getDetail");
            para.put("main_uuid", mainUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);

        api.selectCslMain("getDetail", apiSession.getTargetUrlBase(), para, apiSession.getAccessToken());
    }

    protected void loadForm(int index, String formJson, String cslMainUuid, String cslUuid) {
        // The index is added to the request name so onSuccess can restore the order. form_code is
        // taken from a substring search of formJson: B2 is checked first, so text holding both
        // gives "B2", and text holding neither sends no form_code.
        JSONObject para = new JSONObject();

        try {
            para.put("keyword", "getForm");
            para.put("form_json", formJson);
            para.put("cslMainUuid", cslMainUuid);
            para.put("cslUuid", cslUuid);

            if (formJson.contains("B2")) {
                para.put("form_code", "B2");
            } else if (formJson.contains("C2")) {
                para.put("form_code", "C2");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);

        api.selectFormJsonView("getForm_" + index, apiSession.getTargetUrlBase(), para, apiSession.getAccessToken());
    }

    protected void submitSign(String cslUuid, String cslForm, String signTag, String retinp, int step) {
        // signTag is "1" to approve or "0" to reject. The step goes inside a nested signObj. The
        // tag is also added to the request name, so onSuccess can show the right result message.
        JSONObject para = new JSONObject();

        try {
            para.put("keyword", "updateSign");
            para.put("csl_uuid", cslUuid);
            para.put("csl_form", cslForm);
            para.put("sign_tag", signTag);
            para.put("retinp", retinp);

            JSONObject signObject = new JSONObject();

            signObject.put("step", step);
            para.put("signObj", signObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CounselingApi api = new CounselingApi(this);

        api.updateCslMainFlow("setCslmainflow_" + signTag, apiSession.getTargetUrlBase(), para, apiSession.getAccessToken());
    }

    @Override
    public void onCancel() {
        // Back navigation: modes 0 and 3 close the screen, mode 1 returns to groups and reloads
        // them, and mode 2 returns to the sub-form list.
        switch (mode) {
            case 0:
            case 3:
                finish();

                break;
            case 1:
                switchMode(0);

                break;
            case 2:
                switchMode(1);

                break;
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject jsonObject, String api) {
        // Shows the text after the first colon: "E01:timeout" becomes "timeout". With no colon,
        // indexOf gives -1, so the substring starts at 0 and keeps the whole message.
        try {
            progressDialog.dismiss();

            String message;

            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            message = message.substring(message.indexOf(":") + 1);

            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before setupComponents because bindViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling_case);
        SchoolApp.getInstance().registerActivity(this);

        setupComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, so holding the key steps back once; other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String api, JSONObject jsonObject) throws JSONException {
        // Each reply is matched to its request by the name string passed to CounselingApi.
        AppLog.log(simpleName, "ApiName = " + api + ", para = " + jsonArray + ", extra = " + jsonObject);

        switch (api) {
            case "getDetail":
                if (jsonArray.length() > 0) {
                    // Only the first row is used. The card is appended, so a second getDetail
                    // reply would add a second card.
                    peopleDataLayout.addView(CounselingViews.createCaseItemView(this, jsonArray.optJSONObject(0)));
                }

                break;
            case "formList":
                // Bound with the current mode, so in mode 0 these rows are drawn as groups.
                formAdapter.setFormArray(jsonArray);

                break;
            case "setCslmainflow_0":
                // A positive "value" in the first row means success, and the screen returns to
                // mode 0 with a fresh group list. Otherwise the "msg" from the extra object is
                // shown, or a default text.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "退回成功", Toast.LENGTH_SHORT).show();

                    switchMode(0);
                } else {
                    String errorMessage;

                    if (jsonObject.has("msg")) {
                        errorMessage = jsonObject.optString("msg");
                    } else {
                        errorMessage = "退回失敗";
                    }

                    showMessageDialog(getString(R.string.notice), errorMessage);
                }

                break;
            case "setCslmainflow_1":
                // Same handling as rejection, for the approve reply.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();

                    switchMode(0);
                } else {
                    String errorMessage;

                    if (jsonObject.has("msg")) {
                        errorMessage = jsonObject.optString("msg");
                    } else {
                        errorMessage = "審核失敗";
                    }

                    showMessageDialog(getString(R.string.notice), errorMessage);
                }

                break;
            default:
                if (api.startsWith("getForm")) {
                    // Counts every getForm response, including empty ones, so the completion check
                    // below still fires when a form returns no rows; an empty response adds an
                    // empty entry to signDataList, so it stays as long as formArray.
                    loadedCount++;

                    JSONObject object = new JSONObject();

                    // The first row holds the form's signing data. An empty reply gets an empty
                    // stdinfo so later lookups of stdinfo find an object.
                    if (jsonArray.length() > 0) {
                        object = jsonArray.optJSONObject(0);
                    } else {
                        object.put("stdinfo", new JSONObject());
                    }

                    {

                        // Restores the request index from the name: "getForm_3" splits into
                        // "getForm" and "3", giving 3.
                        object.put("index", Integer.parseInt(api.split("_")[1]));

                        signDataList.add(object);
                    }

                    // Replies can arrive in any order, so the list is sorted by index once all
                    // have arrived. Arrivals 2, 0, 1 become 0, 1, 2, matching formArray positions
                    // before the banner is filled.
                    if (loadedCount == formAdapter.formArray.length()) {
                        Collections.sort(signDataList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject s1, JSONObject s2) {
                                return s1.optInt("index") - s2.optInt("index");
                            }
                        });

                        signFlowAdapter.setSignData(signDataList);
                        updateApproveState(signDataList.get(startPosition));

                        // Jumps to the tapped sub-form without animation; showSignStatus is then
                        // called directly so the header matches.
                        bannerView.setCurrentItem(startPosition, false);

                        signFlowAdapter.showSignStatus(startPosition);
                    }
                }

                break;
        }
    }

    /**
     * Draws the same row layout in two ways depending on mode: group rows in mode 0 and sub-form
     * rows in mode 1. Taps move between modes.
     */
    public class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final int itemPadding;
        /**
         * Read directly by the activity to match banner positions with forms, so it must hold the
         * sub-form list while the banner is in use.
         */
        private JSONArray formArray = new JSONArray();

        public FormAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            itemPadding = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @Override
        public int getItemCount() {
            return formArray.length();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setFormArray(JSONArray formArray) {
            this.formArray = formArray;

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            FormViewHolder viewHolder = (FormViewHolder) holder;
            JSONObject object = formArray.optJSONObject(position);
            String formName = object.optString("form_name");
            boolean signWait = object.optBoolean("sign_wait");

            if (mode == 0) {
                // A group row shows its sublist size as the count, 0 when sublist is missing, and
                // turns orange with a pen icon when sign_wait is true.
                JSONArray subList = object.optJSONArray("sublist");

                viewHolder.iconView.setImageResource(R.drawable.icon_paper_white2);
                if (signWait) {
                    viewHolder.penView.setVisibility(View.VISIBLE);
                    viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#fc8f3d"));
                } else {
                    viewHolder.penView.setVisibility(View.GONE);
                    viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#007ba0"));
                }
                viewHolder.titleView.setText(formName);
                viewHolder.contentView.setText("");
                viewHolder.countCard.setVisibility(View.VISIBLE);

                if (subList == null) {
                    viewHolder.countView.setText("0");
                } else {
                    viewHolder.countView.setText(String.valueOf(subList.length()));
                }

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Groups with no sub-forms ignore taps, so mode 1 is never entered with an
                        // empty list.
                        if (subList != null && subList.length() > 0) {
                            switchMode(1);

                            formNameView.setText(formName);

                            setFormArray(subList);
                        }
                    }
                });
            } else if (mode == 1) {
                // A sub-form row: the title gets the fill date when there is one. The colours
                // follow rec_status "1" to "4", with code "A" at status "2" sharing status 3's
                // colours. Other statuses keep whatever colours the recycled view had.
                String fillDate = object.optString("fill_date");
                String recStatus = object.optString("rec_status");
                String recStatusDesc = object.optString("rec_status_desc");
                String formJson = object.optString("form_json");
                String caseUuid = object.optString("csl_main_uuid");
                String formUuid = object.optString("form_sub_uuid");
                String formCode = object.optString("form_code");

                viewHolder.iconView.setImageResource(R.drawable.icon_paper_white4);
                if (fillDate.isEmpty()) {
                    viewHolder.titleView.setText(formName);
                } else {
                    viewHolder.titleView.setText(String.format("%s %s", formName, DateTools.formatPattern(fillDate, true, "yyyy-MM-dd")));
                }
                if (signWait) {
                    viewHolder.penView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.penView.setVisibility(View.GONE);
                }

                switch (recStatus) {
                    case "1":
                        viewHolder.contentView.setTextColor(Color.parseColor("#626262"));
                        viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#9b9b9b"));

                        break;
                    case "2":
                        if ("A".equals(formCode)) {
                            viewHolder.contentView.setTextColor(Color.parseColor("#3fb293"));
                            viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));
                        } else {
                            viewHolder.contentView.setTextColor(Color.parseColor("#fc6b00"));
                            viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#f4a265"));
                        }

                        break;
                    case "3":
                        viewHolder.contentView.setTextColor(Color.parseColor("#3fb293"));
                        viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));

                        break;
                    case "4":
                        viewHolder.contentView.setTextColor(Color.parseColor("#e64b63"));
                        viewHolder.iconLayout.setBackgroundColor(Color.parseColor("#0e7ba0"));

                        break;
                }

                viewHolder.contentView.setText(recStatusDesc);
                viewHolder.countCard.setVisibility(View.GONE);

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping any sub-form requests signing data for every sub-form in the
                        // list, not just the tapped one, so the banner can page through them all.
                        // The batch counters are reset before any reply can arrive.
                        switchMode(2);

                        signDataList = new ArrayList<>();
                        loadedCount = 0;
                        startPosition = position;
                        CounselingCaseActivity.this.formCode = formCode;

                        for (int i = 0; i < formArray.length(); i++) {
                            JSONObject object = formArray.optJSONObject(i);

                            loadForm(i, object.optString("form_json"), object.optString("csl_main_uuid"), object.optString("form_sub_uuid"));
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row in both modes uses one layout; only the binding differs.
            View rowView = inflater.inflate(R.layout.item_counseling6, parent, false);
            RecyclerView.ViewHolder viewHolder = new FormViewHolder(rowView);

            return viewHolder;
        }

        /**
         * Caches the row's child views so binding does not repeat findViewById.
         */
        class FormViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            LinearLayout iconLayout;
            ImageView iconView;
            ImageView penView;
            AlleTextView titleView, contentView;
            CardView countCard;
            AlleTextView countView;

            FormViewHolder(View v) {
                super(v);
                cardView = v.findViewById(R.id.cardview);
                iconLayout = v.findViewById(R.id.linear_icon);
                iconView = v.findViewById(R.id.img_icon);
                penView = v.findViewById(R.id.img_pen);
                titleView = v.findViewById(R.id.tv_title);
                contentView = v.findViewById(R.id.tv_content);
                countCard = v.findViewById(R.id.cardview_count);
                countView = v.findViewById(R.id.tv_count);
            }
        }
    }

    /**
     * Banner pages built from each sign data object's json_view. showSignStatus fills the header
     * and sign bar outside the pages for a given position.
     */
    public class SignFlowBannerAdapter extends BannerAdapter<JSONObject, SignFlowBannerAdapter.BannerViewHolder> {
        private final LayoutInflater inflater;

        public SignFlowBannerAdapter(Context context) {
            // Starts empty; data arrives through setSignData once a getForm batch completes.
            super(new ArrayList<>());
            inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setSignData(List<JSONObject> datas) {
            // Hands the list to the banner and redraws every page.
            this.setDatas(datas);

            notifyDataSetChanged();
        }

        @Override
        public void onBindView(BannerViewHolder holder, JSONObject data, int position, int size) {
            try {
                // If json_view is not valid JSON, the parse throws, the catch prints it, and the
                // page stays blank because its old views were already removed.
                String jsonView = data.optString("json_view");

                // Holders are reused, so the previous page's views are cleared before adding new
                // ones.
                holder.layout.removeAllViews();

                SignDialogHelper signDialogHelper = new SignDialogHelper(CounselingCaseActivity.this);

                holder.layout.addView(signDialogHelper.buildView(new JSONObject(jsonView)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new CounselingCaseActivity.SignFlowBannerAdapter.BannerViewHolder(inflater.inflate(R.layout.item_counseling9, parent, false));
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;

            public BannerViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
            }
        }

        public void showSignStatus(int position) {
            // The title comes from formArray and the sign steps from signDataList at the same
            // position, which relies on the sorted order.
            JSONObject formObject = formAdapter.formArray.optJSONObject(position);
            String formName = formObject.optString("form_name");
            String fillDate = formObject.optString("fill_date");
            boolean signWait = formObject.optBoolean("sign_wait");
            JSONObject statusData = signDataList.get(position);
            JSONArray signFlowArray = statusData.optJSONArray("sign_flow");

            if (signFlowArray == null) {
                signFlowArray = new JSONArray();
            }

            if (fillDate.isEmpty()) {
                titleView.setText(formName);
            } else {
                titleView.setText(String.format("%s %s", formName, DateTools.formatPattern(fillDate, true, "yyyy-MM-dd")));
            }

            JSONObject signFlow = new JSONObject();

            // Picks the first pending step, one with an empty sign_status. If none is pending but
            // steps exist, the last step is used, so a fully signed form shows its final step.
            for (int i = 0; i < signFlowArray.length(); i++) {
                JSONObject signFlowObject = signFlowArray.optJSONObject(i);

                if (signFlowObject != null && "".equals(signFlowObject.optString("sign_status"))) {
                    signFlow = signFlowObject;

                    break;
                }
            }

            if (signFlow.length() == 0 && signFlowArray.length() > 0) {
                signFlow = signFlowArray.optJSONObject(signFlowArray.length() - 1);
            }

            if (signFlow.length() > 0) {
                String signPosName = signFlow.optString("sign_posname");
                String signTeaName = signFlow.optString("sign_teaname");
                String signStatus = signFlow.optString("sign_status");
                String text = String.format("%s%s ", signPosName, signTeaName);

                // "" means in progress, "0" returned and "1" signed. Any other value shows just
                // the position and name with no suffix.
                switch (signStatus) {
                    case "":
                        text = text.concat("簽核中  ");

                        break;
                    case "0":
                        text = text.concat("已退回  ");

                        break;
                    case "1":
                        text = text.concat("已簽核  ");

                        break;
                }

                SpannableString spannableString = new SpannableString(text);

                // The whole status line is coloured orange before the optional pen icon is added.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fc6b00")), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                if ("".equals(signStatus) && signWait) {
                    Bitmap signBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pen_orange2);
                    Bitmap scaledBitmap = ImageTools.scaleBitmap(signBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));

                    // The pen image replaces the last character, one of the two trailing spaces,
                    // so it appears after the status text.
                    spannableString.setSpan(new ImageSpan(CounselingCaseActivity.this, scaledBitmap, ImageSpan.ALIGN_BASELINE), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                approveStatusView.setText(spannableString);
            } else {
                // With no sign steps at all, the form's own rec_status_desc is shown instead.
                JSONObject selectItem = formAdapter.formArray.optJSONObject(position);

                if (selectItem == null) {
                    selectItem = new JSONObject();
                }

                approveStatusView.setText(selectItem.optString("rec_status_desc"));
            }

            // The approve and reject bar is shown only for forms marked sign_wait, independent of
            // which step is pending.
            if (signWait) {
                functionLayout.setVisibility(View.VISIBLE);
            } else {
                functionLayout.setVisibility(View.GONE);
            }
        }
    }
}
