/*
 * Shows one school's details from a school-search service and lets a qualifying account edit the
 * staff rows. onCreate calls initData, which reads the "schno" intent extra and decides whether
 * editing is allowed. It then binds the views, adds the toolbar fragment, wires the favorite heart
 * and sends a getSchDetail request. Answers arrive through the ApiCallback methods: onSuccess
 * routes by API name either to showSchoolDetail or to a result toast for webapi_updateStaff, and
 * onFailure shows an alert. Staff edits run from the row click through showEditDialog and
 * requestUpdateStaff, and their result comes back in onSuccess.
 */
package tw.com.gartavan.app.scss12.schapp.models.school_search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SchoolFavoriteStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SchoolSearchDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the class name, so
     * "tw.com.gartavan.app.scss12.schapp.models.school_search.SchoolSearchDetailActivity" becomes
     * "SchoolSearchDetailActivity"; onSuccess uses it as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private SchoolApp session;
    private AccountData user;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private AlleTextView nameText;
    private AlleTextView buildDateText;
    private AlleTextView heartText;
    private ImageView heartImage;
    private LinearLayout linearWebLink;
    private LinearLayout linearMapLink;
    private LinearLayout linearPhoneLink;

    private LinearLayout linearAreaName;
    private AlleTextView areaText;
    private LinearLayout linearCityName;
    private AlleTextView cityText;
    private LinearLayout linearAddress;
    private AlleTextView addressText;
    private LinearLayout linearSchPhone;
    private AlleTextView phoneText;
    private LinearLayout linearExtn;
    private AlleTextView extnText;
    private LinearLayout linearFax;
    private AlleTextView faxText;
    private LinearLayout linearEmail;
    private AlleTextView emailText;
    private LinearLayout linearHomepage;
    private AlleTextView homepageText;
    private LinearLayout linearMod;
    private AlleTextView modText;
    private LinearLayout linearTotalNum;
    private AlleTextView totalNumText;
    private LinearLayout linearStdTotalNum;
    private AlleTextView stdTotalNumText;
    private LinearLayout linearBasclsNum;
    private AlleTextView basclsNumText;

    private LinearLayout linearStaff;

    /**
     * Set once in initData and read later by showSchoolDetail, which uses it to decide whether
     * staff rows get edit icons and click handlers.
     */
    private boolean editable = false;

    /**
     * Filled from the response's "schno" in showSchoolDetail, not from the intent; the heart click
     * uses it as the favorite key, so taps before the details arrive use this initial value.
     */
    private String schNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_search_detail);

        SchoolApp.getInstance().registerActivity(this);

        initData();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        // Can be null when no account is stored; the editability check guards against that.
        user = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // Null when the intent carries no "schno" extra; the equals check below then returns
        // false.
        String schNoExtra = getIntent().getStringExtra("schno");
        // Editing staff rows is allowed only when the school opened is the account's own school
        // and isPrincipalOrDirector() returns true. user is null when no account is stored, and then
        // editing stays off.
        if (user != null && user.getSchno().equals(schNoExtra) && AccountRepository.getInstance(this).isPrincipalOrDirector())
            editable = true;

        // bindViews must run first, because setupHeartClick and the later showSchoolDetail call
        // both use the view fields it fills.
        bindViews();
        showTitleFragment();
        setupHeartClick();

        requestSchoolDetail(schNoExtra);
    }

    /**
     * The type argument picks the dialog title: 1 for the name, 2 for the extension and 3 for the
     * mobile; any other value keeps the layout's title. The name argument is the JSON column key
     * sent with the update, and originValue pre-fills the input.
     */
    private void showEditDialog(int type, final int teaId, final String name, String originValue) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_school_search_edit_staff, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        final AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        final EditText editText = dialogView.findViewById(R.id.edittext);
        final AlleTextView cancelText = dialogView.findViewById(R.id.tv_cancel);
        final AlleTextView confirmText = dialogView.findViewById(R.id.tv_confirm);

        switch (type) {
            case 1:
                titleText.setText("修改行政人員姓名");
                break;
            case 2:
                titleText.setText("修改行政人員分機");
                break;
            case 3:
                titleText.setText("修改行政人員手機");
                break;
        }

        editText.setText(originValue);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever text is in the box, even if it is unchanged or empty, under the
                // column key. The dialog closes at once without waiting for the server, and the
                // outcome is reported later by a toast in onSuccess.
                requestUpdateStaff(teaId, name, editText.getText().toString());

                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills the screen from the first object of the getSchDetail response. optString yields an
     * empty string for missing keys, which is what the hide-if-empty checks below test. The click
     * listeners capture the final locals, so each tap uses the values from this response.
     */
    private void showSchoolDetail(JSONObject param) {
        if (param == null) return;

        // Overwrites the favorite key with the school number the server returned.
        schNo = param.optString("schno");
        final String areaName = param.optString("area_name");
        final String cityName = param.optString("city_name");
        final String linkCount = param.optString("link_count");
        final String basclsNum = param.optString("sch_bascls_num");
        final String stdTotalNum = param.optString("sch_std_total_num");
        final String totalNum = param.optString("sch_total_num");
        final String address = param.optString("schaddress");
        String buildDate = param.optString("schbuilddate");
        final String email = param.optString("schemail");
        final String extn = param.optString("schextn");
        final String fax = param.optString("schfax");
        final String homePage = param.optString("schhomepage");
        final String mod = param.optString("schmod");
        final String modName = param.optString("schmod_name");
        final String name = param.optString("schname");
        final String phone = param.optString("schphone");
        final String postal = param.optString("schpostal");
        final JSONArray staffList = param.optJSONArray("stafflist");

        nameText.setText(name);
        // The date is shown only when present and is passed to DateTools.formatPattern with a
        // pattern that ends in 設立; otherwise the build-date view keeps its layout text.
        if (!buildDate.equals(""))
            buildDateText.setText(DateTools.formatPattern(buildDate, true, "民國yyyy年MM月dd日 設立"));

        // A non-negative index from findId is treated as "already a favorite" for this identity.
        // setupHeartClick repeats the same check after each toggle.
        if (SchoolFavoriteStore.getInstance(this).findId(user.getIdentity(), schNo) >= 0)
            heartImage.setImageResource(R.drawable.icon_heart2);
        else
            heartImage.setImageResource(R.drawable.icon_heart);

        linearWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from parsing the homepage or starting the activity is swallowed,
                // for example when no app handles ACTION_VIEW, so the tap then does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(homePage));
                    startActivity(browserIntent);
                } catch (Exception ignored) {
                }
            }
        });

        linearMapLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a maps directions URL that uses the school address as both start and
                // destination, concatenated into the query as it is. Unlike the web link, this
                // start is not wrapped in a try block.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + address + "&daddr=" + address + "&hl=tw");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        linearPhoneLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });

        // Each block below hides the whole row when its value is empty. A non-empty value only
        // sets the text, so the row keeps the visibility the layout gave it.
        if (areaName.equals("")) {
            linearAreaName.setVisibility(View.GONE);
        } else {
            areaText.setText(areaName);
        }

        if (cityName.equals("")) {
            linearCityName.setVisibility(View.GONE);
        } else {
            cityText.setText(cityName);
        }

        if (address.equals("")) {
            linearAddress.setVisibility(View.GONE);
        } else {
            addressText.setText(address);
        }

        if (phone.equals("")) {
            linearSchPhone.setVisibility(View.GONE);
        } else {
            phoneText.setText(phone);
        }

        if (extn.equals("")) {
            linearExtn.setVisibility(View.GONE);
        } else {
            extnText.setText(extn);
        }

        if (fax.equals("")) {
            linearFax.setVisibility(View.GONE);
        } else {
            faxText.setText(fax);
        }

        if (email.equals("")) {
            linearEmail.setVisibility(View.GONE);
        } else {
            emailText.setText(email);
        }

        if (homePage.equals("")) {
            linearHomepage.setVisibility(View.GONE);
        } else {
            homepageText.setText(homePage);
        }

        if (modName.equals("")) {
            linearMod.setVisibility(View.GONE);
        } else {
            modText.setText(modName);
        }

        if (totalNum.equals("")) {
            linearTotalNum.setVisibility(View.GONE);
        } else {
            totalNumText.setText(totalNum);
        }

        if (stdTotalNum.equals("")) {
            linearStdTotalNum.setVisibility(View.GONE);
        } else {
            stdTotalNumText.setText(stdTotalNum);
        }

        if (basclsNum.equals("")) {
            linearBasclsNum.setVisibility(View.GONE);
        } else {
            basclsNumText.setText(basclsNum);
        }

        // staffList is null when "stafflist" is absent or not an array, and then no staff rows
        // are added.
        for (int i = 0; staffList != null && i < staffList.length(); i++) {
            // optInt gives 0 when "teaid" is missing or not numeric, and that 0 would then be the
            // id sent on an edit.
            JSONObject staff = staffList.optJSONObject(i);
            final int teaId = staff.optInt("teaid");
            final String posName = staff.optString("posname");
            final String teaName = staff.optString("teaname");
            final String teaMobile = staff.optString("teamobil");
            final String schExtn = staff.optString("schextn");

            // A new row is inflated for each staff entry and later appended to the container.
            // Nothing here clears the container, so every call adds rows after the existing ones.
            LinearLayout linearStaff = (LinearLayout) inflater.inflate(R.layout.item_school_search_staff, null);

            AlleTextView posNameText = linearStaff.findViewById(R.id.tv_posname);
            AlleTextView teaNameText = linearStaff.findViewById(R.id.tv_teaname);
            AlleTextView scheamText = linearStaff.findViewById(R.id.tv_schphone);
            AlleTextView teaMobilText = linearStaff.findViewById(R.id.tv_teamobile);
            LinearLayout linearMobilePhone = linearStaff.findViewById(R.id.linear_teamobile);

            ImageView teaNameImage = linearStaff.findViewById(R.id.img_teaname);
            ImageView scheamImage = linearStaff.findViewById(R.id.img_schphone);
            ImageView teaMobilImage = linearStaff.findViewById(R.id.img_teamobile);

            posNameText.setText(posName);
            teaNameText.setText(teaName);
            // Shows the school phone joined to the staff extension, for example phone "04-1234567"
            // and schextn "201" give "04-1234567#201"; an empty extension gives "04-1234567#".
            scheamText.setText(String.format("%s#%s", phone, schExtn));

            // The mobile row is only ever made visible here, so when the number is empty it keeps
            // the layout's default visibility.
            if (!teaMobile.equals("")) {
                linearMobilePhone.setVisibility(View.VISIBLE);
                teaMobilText.setText(teaMobile);
            }

            // Each handler passes a column key equal to the JSON field read above ("teaname",
            // "schextn", "teamobil"), so an update writes the same field the row displays.
            if (editable) {
                teaNameImage.setVisibility(View.VISIBLE);
                scheamImage.setVisibility(View.VISIBLE);
                teaMobilImage.setVisibility(View.VISIBLE);

                teaNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEditDialog(1, teaId, "teaname", teaName);
                    }
                });

                scheamText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is pre-filled with the bare extension, not the combined
                        // phone#extension text shown in the row.
                        showEditDialog(2, teaId, "schextn", schExtn);
                    }
                });

                teaMobilText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEditDialog(3, teaId, "teamobil", teaMobile);
                    }
                });
            }

            // this.linearStaff is the container field; the local variable of the same name is the
            // row just built.
            this.linearStaff.addView(linearStaff);
        }
    }

    /**
     * Looks up every view that the detail and heart code need; it must run after setContentView so
     * that findViewById finds them.
     */
    private void bindViews() {
        nameText = findViewById(R.id.tv_schname);
        buildDateText = findViewById(R.id.tv_schbuilddate);
        heartImage = findViewById(R.id.img_heart);
        heartText = findViewById(R.id.tv_heart);
        linearWebLink = findViewById(R.id.linear_link_web);
        linearMapLink = findViewById(R.id.linear_link_map);
        linearPhoneLink = findViewById(R.id.linear_link_phone);

        linearAreaName = (LinearLayout) findViewById(R.id.linear_area_name);
        areaText = findViewById(R.id.tv_area_name);
        linearCityName = (LinearLayout) findViewById(R.id.linear_city_name);
        cityText = findViewById(R.id.tv_city_name);
        linearAddress = (LinearLayout) findViewById(R.id.linear_schaddress);
        addressText = findViewById(R.id.tv_schaddress);
        linearSchPhone = (LinearLayout) findViewById(R.id.linear_schphone);
        phoneText = findViewById(R.id.tv_schphone);
        linearExtn = (LinearLayout) findViewById(R.id.linear_schextn);
        extnText = findViewById(R.id.tv_schextn);
        linearFax = (LinearLayout) findViewById(R.id.linear_schfax);
        faxText = findViewById(R.id.tv_schfax);
        linearEmail = (LinearLayout) findViewById(R.id.linear_schemail);
        emailText = findViewById(R.id.tv_schemail);
        linearHomepage = (LinearLayout) findViewById(R.id.linear_schhomepage);
        homepageText = findViewById(R.id.tv_schhomepage);
        linearMod = (LinearLayout) findViewById(R.id.linear_schmod);
        modText = findViewById(R.id.tv_schmod);
        linearTotalNum = (LinearLayout) findViewById(R.id.linear_sch_total_num);
        totalNumText = findViewById(R.id.tv_sch_total_num);
        linearStdTotalNum = (LinearLayout) findViewById(R.id.linear_sch_std_total_num);
        stdTotalNumText = findViewById(R.id.tv_sch_std_total_num);
        linearBasclsNum = (LinearLayout) findViewById(R.id.linear_sch_bascls_num);
        basclsNumText = findViewById(R.id.tv_sch_bascls_num);

        linearStaff = (LinearLayout) findViewById(R.id.linear_staff);
    }

    /**
     * After toggling, the store is queried again instead of flipping the icon locally, so the icon
     * always matches the stored state.
     */
    private void setupHeartClick() {
        heartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SchoolFavoriteStore.getInstance(SchoolSearchDetailActivity.this).toggle(user.getIdentity(), schNo);

                if (SchoolFavoriteStore.getInstance(SchoolSearchDetailActivity.this).findId(user.getIdentity(), schNo) >= 0)
                    heartImage.setImageResource(R.drawable.icon_heart2);
                else
                    heartImage.setImageResource(R.drawable.icon_heart);
            }
        });
    }


    /**
     * Adds a toolbar fragment when the container is empty; otherwise, for example when the
     * fragment manager restored one after recreation, it replaces the existing fragment with a
     * fresh one.
     */
    private void showTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            topFragment = ToolbarFragment.newInstance("學校資料", 4);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學校資料", 4));
            ft.commit();
        }
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Closes the screen when the cancel callback from ActionListener fires.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Sends method, schno, seyear and sesem. Both branches tag the call "getSchDetail", so either
     * answer is routed to showSchoolDetail by onSuccess.
     */
    protected void requestSchoolDetail(String schNoExtra) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("method", "getSchDetail");
            extra.put("schno", schNoExtra);
            extra.put("seyear", user.getSeyear());
            extra.put("sesem", user.getSesem());

            StdBasicApi api = new StdBasicApi(this);

            // Without a stored account, query the web-schsearch REST service directly
            if (AccountRepository.getInstance(this).getAccount() == null)
                api.sendRestRequest("getSchDetail", SchoolApp.getInstance().getTargetUrlBase(), "web-schsearch/rest/service/getSchDetail", extra);
            else
                api.fetchSchsearch("getSchDetail", session.getTargetUrlBase(), extra, session.getAccessToken());
        } catch (Exception e) {
            // A failure while building or sending the request is only printed; the screen shows no
            // message.
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's "message" if present, otherwise the unknown-error string, inside a simple
     * alert.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {

        try {
            progressDialog.dismiss();

            String message;
            if (error.has("message"))
                message = error.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon: "Error: timeout" becomes "
            // timeout". With no colon, indexOf returns -1 and substring(0) keeps the whole text.
            message = message.substring(message.indexOf(":") + 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            // Any exception while building the alert is only printed, so no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Uses the account's own school number rather than the displayed schNo; editing is only
     * enabled when the two match, so both refer to the same school. The colName argument becomes
     * the JSON key, for example "teamobil", and the reply comes back to onSuccess as
     * "webapi_updateStaff".
     */
    protected void requestUpdateStaff(int teaId, String colName, String value) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("schno", user.getSchno());
            extra.put("teaid", teaId);
            extra.put(colName, value);
            extra.put("seyear", user.getSeyear());
            extra.put("sesem", user.getSesem());

            StdBasicApi api = new StdBasicApi(this);

            api.updateSchsearch("webapi_updateStaff", session.getTargetUrlBase(), extra, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the reply, dismisses the progress dialog and dispatches on the API name; names not
     * listed are ignored after logging.
     */
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + data + " extra = " + extra);

        progressDialog.dismiss();
        switch (apiName) {
            case "getSchDetail":
                // Only the first array element is used. An empty array gives null, and
                // showSchoolDetail then returns without changing the screen.
                showSchoolDetail(data.optJSONObject(0));
                break;

            case "webapi_updateStaff":
                // A positive "value" in the first element counts as success. The staff row text is
                // not updated locally either way, so the new value appears only after the details
                // are loaded again.
                if (data.optJSONObject(0).optInt("value") > 0)
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
