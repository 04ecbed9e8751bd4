/*
 * Shows a staff member's personal record as read-only screens of text, images, certificates and
 * skills. Each resume sends two requests in order: the options call first, then the person call.
 * Both replies come back through onSuccess, which routes them by API name. The options reply fills
 * the county list that the person step needs for its address lookups, so the person request goes
 * out only after that list is stored. An empty person record opens the edit screen, and a failed
 * call or a missing options reply shows an alert whose confirm button closes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.LeaveAgentService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as its own ApiCallback for both requests and as the ActionListener whose onCancel closes
 * the screen and onConfirm opens the edit screen.
 */
public class EduHRPersonActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps the text after the last dot of the class name, so a name ending in
     * ".EduHRPersonActivity" logs as "EduHRPersonActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Created once in loadData during onCreate and dismissed when person data arrives or a call
     * fails; later resumes do not show it again.
     */
    private ProgressDialog progressDialog;
    private AlleTextView nameText, birthText, mobileText, idnoText, highestEduText, graduatedSchText, graduatedDepartText;
    private AlleTextView residenceAddrText, currentAddrText, telText, healthInsuranceText;
    private AlleTextView laborInsuranceText, typeText, bankCodeText, bankAccText;
    private ImageView photoImage, accountPhotoImage;
    private LinearLayout certLayout;
    private LinearLayout skillLayout;
    /**
     * Maps a bank key to its name; it is refilled on every options reply, and a repeated key keeps
     * the last value put.
     */
    private final HashMap<String, String> bankNames = new HashMap<>();
    /**
     * Rebuilt from the person record on each showPersonData call, then drawn by renderCerts.
     */
    private List<JSONObject> certList = new ArrayList<>();
    private List<JSONObject> skillList = new ArrayList<>();
    private AlleTextView emailText;

    /**
     * These stay null until handleInitData runs, so showPersonData can only work after the options
     * reply has been handled.
     */
    private JSONArray bankList, countyList, eduList;
    private String mobile;
    /**
     * Set the first time an empty person record opens the edit screen, so a second empty record
     * finishes the activity instead of opening the editor again.
     */
    private boolean editShown;

    /**
     * Only sets up the UI; the network calls start from onResume, which runs after onCreate, so
     * the views are already bound when replies arrive.
     */
    private void loadData() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // 顯示上 功能列 Fragment
        showTopFragment("基本資料", 12);

        // 來找每個View吧
        bindViews();

        // 来组织一些必要的监听器
        initListeners();
    }

    private void renderCerts() {

        // 顯示所有的證書
        certLayout.removeAllViews();
        for (int i = 0; i < certList.size(); i++) {

            JSONObject item = certList.get(i);

            // Inflates with no parent so the row can be added to certLayout below; the earlier
            // removeAllViews keeps repeated renders from stacking duplicate rows.
            View view = LayoutInflater.from(this).inflate(R.layout.models_eduhr_person_cert_item, null);
            TextView certDateText = (AlleTextView) view.findViewById(R.id.certDateText);
            TextView certDepartText = (AlleTextView) view.findViewById(R.id.certDepartText);
            TextView certNoText = (AlleTextView) view.findViewById(R.id.certNoText);
            LinearLayout verifyLayout = (LinearLayout) view.findViewById(R.id.verifyLayout);
            ImageView certPic = (ImageView) view.findViewById(R.id.certPic);

            // The verify area in the shared certificate row layout is hidden on this read-only
            // screen.
            verifyLayout.setVisibility(View.GONE);

            String cert_file1 = item.optString("cert_file1");
            // Image URIs are built by putting the server base URL directly in front of the relative
            // file path from the record.
            String uri = SchoolApp.getInstance().getTargetUrlBase().concat(cert_file1);

            Glide.with(this).load(uri).into(certPic);
            // The date goes through DateTools with the flag true and the pattern argument "71",
            // the same call used for the birth date.
            certDateText.setText(DateTools.formatWithPattern(item.optString("cert_get_date"), true, "71"));
            certDepartText.setText(item.optString("cert_subject_name"));
            certNoText.setText(item.optString("cert_no"));
            certLayout.addView(view);
        }
    }

    /**
     * Fills every view from the first element of the person reply; the extra object is accepted
     * but not read here.
     */
    private void showPersonData(JSONArray data, JSONObject extra) throws JSONException {

        // The dismiss is guarded because this method also runs on later resumes, after the dialog
        // has already been dismissed.
        try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }

        // An empty person record opens the edit screen once instead of showing data; if the
        // record is still empty on return, this activity is finished.
        if (data.length() < 1) {

            if (editShown) {
                finish();
                return;
            }
            editShown = true;
            onConfirm();
            return;
        };

        // Only the first record is used; any further elements in the reply are ignored.
        JSONObject item = data.getJSONObject(0);
        String picture = item.optString("picture");
        String uri = SchoolApp.getInstance().getTargetUrlBase().concat(picture);

        String outName = item.optString("out_name");
        String outSex = item.optString("out_sex");
        // Only the value "1" maps to 男; any other value, including a missing field read as "",
        // maps to 女.
        String sex = outSex.equals("1") ? "男" : "女";
        String name = String.format("%s(%s)",outName, sex);

        String birth = DateTools.formatWithPattern(item.optString("out_birth"), true, "71");
        String mobile = item.optString("out_ctel");
        String idno = item.optString("out_idno");
        String highestEdu = item.optString("out_dept");
        String graduatedSch = item.optString("out_grd");
        String graduatedDepart = item.optString("out_edu");

        String rcountry = item.optString("hpa");
        String rcity = item.optString("hpb");
        String raddress = item.optString("hpe");

        String ccountry = item.optString("cpa");
        String ccity = item.optString("cpb");
        String caddress = item.optString("cpe");

        String health_insurance = item.optString("health_insurance");
        String healthInsurance = health_insurance.equals("1") ? "參加健保" : "不參加健保";

        String pension_percent = item.optString("pension_percent");
        // The doubled percent sign prints a literal percent, so "6" becomes "自願提繳勞退金比率6%", while
        // "0" is replaced by "不參加" on the next line.
        String pensionPercent = String.format("自願提繳勞退金比率%s%%", pension_percent);
        if (pension_percent.equals("0")) pensionPercent = "不參加";

        String gov_or_retired = item.optString("gov_or_retired");
        String govOrRetired = gov_or_retired.equals("1") ? "本人為軍公教退休人員" : "本人不是軍公教退休人員";

        // 檢查證書 (out_certs)
        JSONArray out_certs = item.optJSONArray("out_certs");

        // 專長
        String expertise = item.optString("expertise");
        // A value "a,b" gives two skill rows; an empty expertise still splits into one empty
        // string, which gives one blank row.
        String[] skillArr = expertise.split(",");

        // 薪資帳戶:
        String account_name = item.optString("account_name");

        String bank_no = item.optString("bank_no");
        String temp = "" .concat(bankNames.containsKey(bank_no) ? bankNames.get(bank_no) : "");

        String branch_no = item.optString("branch_no");
        String branch_name = item.optString("branch_name");
        String account_no = item.optString("account_no");
        String account_photo = item.optString("account_photo");
        String stamp = SchoolApp.getInstance().getTargetUrlBase().concat(account_photo);

        String email = item.optString("mail");

        // 以下, 開始顯示資料: 大頭照
        Glide.with(this).load(uri).into(photoImage);

        // 姓名,性別
        nameText.setText(name);

        // 出生日期
        birthText.setText(birth);

        // 手機
        mobileText.setText(mobile);

        // 身份證
        idnoText.setText(idno);

        // 最高學歷
        highestEduText.setText(highestEdu);

        // 畢業學校
        graduatedSchText.setText(graduatedSch);

        // 畢業科系
        graduatedDepartText.setText(graduatedDepart);

        // 電子郵件
        emailText.setText(email);

        // Finds the county whose countryid equals hpa, then the city in its city_list whose
        // city_id equals hpb, and shows county name + city name + hpe; if either lookup misses,
        // the residence text is left unchanged.
        for (int i = 0; i < countyList.length(); i++) {

            // 縣市
            JSONObject citylist = countyList.getJSONObject(i);

            if (rcountry.equals(citylist.optString("countryid"))) {

                String countryName = citylist.optString("country");
                JSONArray cityArray = citylist.has("city_list") ? citylist.getJSONArray("city_list") : new JSONArray();

                for (int j = 0; j < cityArray.length(); j++) {

                    JSONObject item2 = cityArray.getJSONObject(j);
                    String cityName = item2.optString("city");

                    if (item2.optString("city_id").equals(rcity)) {

                        String address = String.format("%s%s%s",countryName,cityName,raddress);

                        // 戶籍地址
                        residenceAddrText.setText(address);
                        break;
                    }
                }

                // Stops after the first matching county even when no city in it matched.
                break;
            }
        }

        // Same lookup as the residence address, using cpa, cpb and cpe for the current address.
        for (int i = 0; i < countyList.length(); i++) {

            // 縣市
            JSONObject citylist = countyList.getJSONObject(i);

            if (ccountry.equals(citylist.optString("countryid"))) {

                String countryName = citylist.optString("country");
                JSONArray cityArray = citylist.has("city_list") ? citylist.getJSONArray("city_list") : new JSONArray();

                for (int j = 0; j < cityArray.length(); j++) {

                    JSONObject item2 = cityArray.getJSONObject(j);
                    String cityName = item2.optString("city");

                    if (item2.optString("city_id").equals(ccity)) {

                        String address = String.format("%s%s%s",countryName,cityName,caddress);

                        // 目前地址
                        currentAddrText.setText(address);
                        break;
                    }
                }

                break;
            }
        }

        // 健保
        healthInsuranceText.setText(healthInsurance);

        // 勞保
        laborInsuranceText.setText(pensionPercent);

        // 身分別
        typeText.setText(govOrRetired);

        // 證書
        certList = new ArrayList<>();

        // A record without out_certs leaves the list empty, so renderCerts only clears the layout.
        if (out_certs != null) {

            for (int i = 0; i < out_certs.length(); i++) {

                JSONObject cert = out_certs.getJSONObject(i);

                certList.add(cert);
            }
        }

        // 顯示所有的證書
        renderCerts();

        // 專長
        skillList = new ArrayList<>();

        // 來記錄使用者的專長吧
        for (int i = 0;i < skillArr.length; i++) {

            // Each skill is wrapped in a JSONObject under specialty_name so renderSkills reads it
            // the same way as a JSON item.
            JSONObject skill = new JSONObject();
            skill.put("specialty_name", skillArr[i]);

            skillList.add(skill);
        }

        // 顯示所有的專長
        renderSkills();

        // 薪資帳戶
        bankCodeText.setText(bank_no);
        bankAccText.setText(account_no);
        // The account photo URL is the server base URL plus the relative account_photo path, built
        // like the portrait and certificate URLs.
        Glide.with(this).load(stamp).into(accountPhotoImage);
    }

    /**
     * Must run after setContentView, since every findViewById here looks in the
     * models_eduhr_person layout.
     */
    private void bindViews() {
        // 姓名，性別
        nameText = (AlleTextView) findViewById(R.id.nameText);

        // 出生日期
        birthText = (AlleTextView) findViewById(R.id.birthText);

        // 手機
        mobileText = (AlleTextView) findViewById(R.id.mobileText);

        // 身份證
        idnoText = (AlleTextView) findViewById(R.id.idnoText);

        // 最高學歷
        highestEduText = (AlleTextView) findViewById(R.id.highestEduText);

        // 畢業學校
        graduatedSchText = (AlleTextView) findViewById(R.id.graduatedSchText);

        // 畢業科系
        graduatedDepartText = (AlleTextView) findViewById(R.id.graduatedDepartText);

        // 戶籍地址
        residenceAddrText = (AlleTextView) findViewById(R.id.residenceAddrText);

        // 目前地址
        currentAddrText = (AlleTextView) findViewById(R.id.currentAddrText);

        // 電話
        telText = (AlleTextView) findViewById(R.id.telText);

        // 健保, ex: 參加健保, 不參加健保
        healthInsuranceText = (AlleTextView) findViewById(R.id.healthInsuranceText);

        // 勞保, ex: 不參加
        laborInsuranceText = (AlleTextView) findViewById(R.id.laborInsuranceText);

        // 身份別, ex: 軍公教退休人員
        typeText = (AlleTextView) findViewById(R.id.typeText);

        // 銀行代碼
        bankCodeText = (AlleTextView) findViewById(R.id.bankCodeText);

        // 銀行帳號
        bankAccText = (AlleTextView) findViewById(R.id.bankAccText);

        // 証書
        certLayout = (LinearLayout) findViewById(R.id.teaCertLayout);

        // 專長
        skillLayout = (LinearLayout) findViewById(R.id.secondSkillLayout);

        // 大頭照, 帳戶封面照
        photoImage = (ImageView) findViewById(R.id.image);
        accountPhotoImage = (ImageView) findViewById(R.id.accPic);

        // 電子郵件
        emailText = (AlleTextView) findViewById(R.id.emailText);
    }

    private void initListeners() {

    }

    /**
     * Runs when the options call returns. It fills bankList, countyList, eduList and the bankNames
     * map from the first element, then requests person data; an empty array shows only the
     * alert.
     */
    private void handleInitData(JSONArray data) throws JSONException {

        if (data.length() > 0) {

            JSONObject item = data.getJSONObject(0);
            // Each list falls back to an empty array when its key is missing, so the loops in
            // showPersonData and below run zero times instead of failing.
            bankList = item.has("bank_list") ? item.getJSONArray("bank_list") : new JSONArray();

            countyList = item.has("county_list") ? item.getJSONArray("county_list") : new JSONArray();
            eduList = item.has("edu_list") ? item.getJSONArray("edu_list") : new JSONArray();
            mobile = item.optString("mobile");

            // 建立銀行的對應表
            for (int i = 0; i < bankList.length(); i++) {

                JSONObject temp = bankList.getJSONObject(i);
                String key = temp.optString("key");
                String value = temp.optString("value");

                // 記下對應起來的銀行名稱
                bankNames.put(key, value);
            }
        }
        else {

            // Not cancelable, so the user can only leave through confirm, which calls onCancel and
            // finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage("缺少初始化資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onCancel();
                        }
                    })
                    .show();
            // Returning here means requestPersonData is never sent without options data.
            return;
        }

        // 下面這裡, 去要資料
        requestPersonData();
    }

    /**
     * Clears and rebuilds the skill rows from skillList, one inflated item per entry.
     */
    private void renderSkills() {

        // 顯示所有的專長
        skillLayout.removeAllViews();
        for (int i = 0; i < skillList.size(); i++) {

            JSONObject item = skillList.get(i);

            View view = LayoutInflater.from(this).inflate(R.layout.models_eduhr_person_skill_item, null);
            TextView skillText = (AlleTextView) view.findViewById(R.id.skillText);

            skillText.setText(item.optString("specialty_name"));
            skillLayout.addView(view);
        }
    }

    private void showTopFragment(String title, int showBtn) {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Adds the toolbar the first time and replaces it afterwards; commitAllowingStateLoss lets
        // the commit go through even if the state was already saved.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, showBtn));
            transaction.commitAllowingStateLoss();
        }
        else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, showBtn));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {

        // Used by the back key and by both error alerts, so every exit path from this screen goes
        // through here.
        finish();
    }

    @Override
    public void onConfirm() {

        // Opens the edit screen on top of this one; returning triggers onResume, which reloads
        // both requests and shows the edited data.
        Intent intent = new Intent(this, EduHRPersonEditActivity.class);
        startActivity(intent);
    }

    @Override
    public void onReset2() {

    }

    /**
     * The reply arrives in onSuccess under the API name "getreqall" and is handed to
     * showPersonData.
     */
    protected void requestPersonData() {

        JSONObject req = new JSONObject();
        try {

            // The person request sends only this method marker; the user is identified by the
            // access token.
            req.put("method", "token");
            new LeaveAgentService(this).getReqall(SchoolApp.getInstance().getTargetUrlBase(), req, SchoolApp.getInstance().getAccessToken());
        }
        catch (Exception ex) {

            // A failure while building or sending the request is only printed, and no alert is
            // shown.
            ex.printStackTrace();
        }
    }

    protected void requestInitData() {

        JSONObject req = new JSONObject();
        try {

            // Sends an empty JSON body; the reply comes back to onSuccess as "gettemopnoption".
            new LeaveAgentService(this).getTempOpnOption(SchoolApp.getInstance().getTargetUrlBase(), req, SchoolApp.getInstance().getAccessToken());
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {

        try {

            progressDialog.dismiss();

            // Uses the server message when present and the string resource otherwise.
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Shows only the text after the first colon, so "E01:timeout" shows "timeout"; with no
            // colon, indexOf gives -1 and the whole message is kept.
            String action = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(action)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onCancel();
                        }
                    })
                    .show();
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_eduhr_person);

        loadData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press is handled, closing the screen through onCancel; auto-repeat
        // events from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // 先拿初始化資料, 之後再拿個人資料
        requestInitData();
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) throws JSONException {

        // Both the data and the extra object are logged under the class's simple name for each
        // reply.
        AppLog.debug(className, "ApiName = " + apiName + " para = " + data);
        AppLog.debug(className, "ApiName = " + apiName + " extra = " + extra);

        // Replies with any other API name fall through both cases and are ignored.
        switch (apiName) {
            case "gettemopnoption" -> handleInitData(data);
            case "getreqall" -> showPersonData(data, extra);
        }
    }
}
