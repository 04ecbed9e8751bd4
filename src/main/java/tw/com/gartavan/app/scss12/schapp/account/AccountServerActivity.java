/*
 * Runs a three-stage picker: the user chooses a region, then a district, then a school, and then a
 * login screen opens for that school's server. onCreate binds the views and either loads the
 * announcements and region list here or jumps straight to a login activity chosen by package name;
 * it also sends the "par_reg" and "login_openid" program requests. Server replies come back
 * through onSuccess and onFailure, keyed by api name, and feed showCountries, showSchools and the
 * session maps. The string field stage ("1", "2", "3") records which list is showing. The back
 * key, the left button and CountryAdapter all read it. When the app id is "110", the district
 * stage is skipped and schools load straight from the chosen region.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.api.AnnounceApi;
import app.api.AppProgramApi;
import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.AnnounceStore;
import app.util.DensityUtil;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.changhua.AccountLoginChangHuaActivity;
import tw.com.gartavan.app.scss12.schapp.account.hualien.AccountLoginHuaLienActivity;
import tw.com.gartavan.app.scss12.schapp.account.kinmen.AccountLoginKinMenActivity;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountLoginNewActivity;
import tw.com.gartavan.app.scss12.schapp.account.yunlin.AccountLoginYunlinActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own callback: onConfirm, onCancel and onReset2 come from ActionListener, and the API
 * replies are handled by onSuccess and onFailure, which switch on the api name string.
 */
public class AccountServerActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Cuts the fully qualified class name after its last dot, so "a.b.AccountServerActivity"
     * becomes "AccountServerActivity"; it is used as the log tag.
     */
    private final String tagName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout backgroundLayout;
    private GridView countryGrid;
    private ListView schoolList;
    private LayoutInflater inflater;
    private AlleTextView areaText;
    private AlleTextView hintText;
    private AlleTextView noticeText;
    /**
     * Raw region array from the last getAddrGencity reply, kept so the back paths can rebuild
     * stage 1 through showCountries.
     */
    private JSONArray countryArray;
    /**
     * These three lists back the adapters and are replaced with new lists each time a level is
     * shown, so every adapter keeps the list it was built with.
     */
    private ArrayList<JSONObject> countryList = new ArrayList<>();
    private ArrayList<JSONObject> cityList = new ArrayList<>();
    private ArrayList<JSONObject> schoolItems = new ArrayList<>();
    private JSONObject selectedCountry;
    private JSONObject selectedCity;
    private JSONObject selectedSchool;
    private ImageView leftButton;
    private AlleTextView leftText;
    private SchoolAdapter schoolAdapter;
    private final int unusedIndex = 0;
    /**
     * Row highlighted by SchoolAdapter; -1 means no row, and it is reset before each new school
     * list is requested.
     */
    private int selectedIndex = -1;
    /**
     * "1" shows the region grid, "2" the district grid and "3" the school list.
     */
    private String stage = "1";
    private SchoolApp session;
    /**
     * Set on a school tap and cleared when the login screen returns with request code 100 or when
     * the school has no url; while set, further taps are ignored.
     */
    private boolean requestBusy;
    /**
     * True for two seconds after the first back press at stage 1; a second press inside that
     * window closes the app.
     */
    private Boolean exitPending = false;
    /**
     * One shared Timer; its reset tasks run on the timer's own thread, not the UI thread.
     */
    private final Timer exitTimer = new Timer();
    /**
     * Makes the par_reg failure retry in onFailure happen only once.
     */
    private boolean firstRun = true;
    private DialogHelper dialogHelper;

    private void initServices() {
        dialogHelper = new DialogHelper(this);
        session = SchoolApp.getInstance();
    }

    /**
     * The left text only forwards its click to the left button. The button steps back one level
     * and does nothing at stage 1, where showCountries makes it invisible.
     */
    private void setupListeners() {
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButton.performClick();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With app id "110" there is no stage 2, so from the school list the button
                    // goes straight back to the regions.
                    if ("110".equals(session.getAppId())) {
                        if (stage.equals("3")) {
                            showCountries(countryArray);
                        }
                    } else {
                        if (stage.equals("2")) showCountries(countryArray);
                        else if (stage.equals("3"))
                            showCityList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run after initServices, because it reads the app id from session.
     */
    private void bindViews() {
        backgroundLayout = findViewById(R.id.background);
        countryGrid = findViewById(R.id.gridView);
        schoolList = findViewById(R.id.listView);
        areaText = findViewById(R.id.areaText);
        hintText = findViewById(R.id.hintText);
        noticeText = findViewById(R.id.noticeText);
        leftButton = findViewById(R.id.leftBtn);
        leftText = findViewById(R.id.leftText);

        // The notice text is kept only when the app id is "150".
        if (!"150".equals(session.getAppId()))
            noticeText.setVisibility(View.GONE);

        // 新北版顯示版本文字
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            AlleTextView text = findViewById(R.id.versionText);
            text.setText(String.format("%s 版", SchoolApp.getInstance().getVersionName()));
        }
    }

    /**
     * Posts the given parameters as getSchoolList to the fixed target base. The reply arrives in
     * onSuccess under "getSchoolList" and is rendered by showSchools.
     */
    private void requestCityServers(JSONObject parameters) {
        new AppServiceApi(this).getSchoolList(session.getFixedTargetUrlBase(), parameters);
    }

    /**
     * Builds the pubann request with ostype "1", the app id, the version name and the
     * maintain_version_id resource. The reply is handled by the "getServerAnnounce" case, and any
     * exception is only printed, so no announcement is shown then.
     */
    private void requestAnnouncements() {
        try {
            final JSONObject parameters = new JSONObject();
            parameters.put("method", "pubann");
            parameters.put("ostype", "1");
            parameters.put("appid", SchoolApp.getInstance().getAppId());
            parameters.put("version_name", session.getVersionName());
            parameters.put("version_id", getString(R.string.maintain_version_id));

            new AnnounceApi(this).fetchServerAnnounce(session.getScssBaseUrl(), parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFirstLogin() {
        AppLog.log(tagName, "===== 第一次登入 =====");
        routeToLoginScreen();
    }

    /**
     * Precondition: selectedSchool has been set by a school-list tap. The school is passed as a
     * JSON string under "schObj", and request code 100 must match the check in onActivityResult
     * that clears requestBusy.
     */
    private void openLoginScreen() {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("schObj", selectedSchool.toString());
        intent.putExtra("fromServer", true);
        startActivityForResult(intent, 100);
    }

    /**
     * For region "X" and district "Y", the area text becomes "X / Y / ". stage and selectedIndex
     * are set before the request so that the adapter built in showSchools starts at stage 3 with
     * no highlighted row.
     */
    private void selectCity(int cityIndex) {
        try {
            selectedCity = cityList.get(cityIndex);
            // 選取縣市
            String city = selectedCity.getString("city");
            // 設置文字
            String text = String.format("%s / %s / ", selectedCountry.getString("country"), city);
            areaText.setText(text);
            hintText.setText("請選擇學校");
            leftText.setText("重選鄉鎮區");
            stage = "3";
            selectedIndex = -1;
            JSONObject parameters = new JSONObject();
            parameters.put("city_id", selectedCity.getString("city_id"));
            parameters.put("app_type", getString(R.string.app_type));

            requestCityServers(parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires selectedCountry to be set; its "city_list" array supplies the districts. stage is
     * set to "2" before the adapter is built, so CountryAdapter shows the "city" field.
     */
    private void showCityList() {
        try {
            String country = selectedCountry.getString("country");
            JSONArray cityRows = selectedCountry.getJSONArray("city_list");
            String text = String.format("%s / ", country);
            areaText.setText(text);
            hintText.setText("請選擇鄉鎮區");
            leftText.setText("重選縣市");
            leftButton.setVisibility(View.VISIBLE);
            leftText.setVisibility(View.VISIBLE);
            stage = "2";
            countryGrid.setVisibility(View.VISIBLE);
            schoolList.setVisibility(View.GONE);

            // 取出城市列表，並計算長度
            cityList = new ArrayList<>();
            // Tracks the longest district name. The fixed three-character seed keeps the column at
            // least that wide, and only strictly longer names replace it, so on a tie the earlier
            // name stays.
            String maxText = "新北市";
            for (int x = 0; x < cityRows.length(); x++) {
                String name;
                JSONObject cityItem = cityRows.getJSONObject(x);
                // 名稱
                if (cityItem.has("city")) {
                    name = cityItem.getString("city");
                } else {
                    name = "";
                }
                // 判斷文字，只要較長的就替換掉
                if (maxText.length() < name.length()) {
                    maxText = name;
                }
                cityList.add(cityItem);
            }

            // A throwaway cell holding the longest name is measured, and its width becomes the
            // column width. Every cell then fits the widest label; for example, with a
            // five-character longest name, all columns are as wide as that cell.
            View cell = inflater.inflate(R.layout.models_account_server_country_item, null, false);
            AlleTextView nameText = cell.findViewById(com.youth.banner.R.id.text);
            nameText.setText(maxText);
            // 取得最大cell的寬
            int cellWidth = DensityUtil.measureWidth(AccountServerActivity.this, cell);

            countryGrid.setColumnWidth(cellWidth);

            CountryAdapter adapter = new CountryAdapter(AccountServerActivity.this, cityList);
            countryGrid.setAdapter(adapter);
            // position indexes cityList, which holds every row in city_list order.
            countryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCity(position);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen to stage 1 and stores rows for later back navigation. A JSONException from
     * a row without "country" propagates to the caller.
     */
    private void showCountries(JSONArray rows) throws JSONException {
        // 清空學校本次選的
        areaText.setText("");
        hintText.setText("歡迎使用，請選擇學校所在縣市");
        leftText.setText("回快速登入");
        leftButton.setVisibility(View.INVISIBLE);
        leftText.setVisibility(View.INVISIBLE);
        stage = "1";
        countryGrid.setVisibility(View.VISIBLE);
        schoolList.setVisibility(View.GONE);
        this.countryArray = rows;

        countryList = new ArrayList<>();
        // App id "150" drops four regions, compared by name against string resources. App id "100"
        // drops three, one by a literal name. Any other app id keeps every row.
        if ("150".equals(session.getAppId())) {
            for (int x = 0; x < rows.length(); x++) {
                JSONObject item = rows.getJSONObject(x);
                String countryName = item.getString("country");
                if (!countryName.equals(getString(R.string.account_server_keelung_city)) && // 基隆市
                        !countryName.equals(getString(R.string.account_server_new_taiper_city)) && // 新北市
                        !countryName.equals(getString(R.string.account_server_yilan_country)) &&
                        !countryName.equals(getString(R.string.account_server_hualien_country)) // 花蓮
                ) {
                    countryList.add(item);
                }
            }
        } else if ("100".equals(session.getAppId())) {
            for (int x = 0; x < rows.length(); x++) {
                JSONObject item = rows.getJSONObject(x);
                String countryName = item.getString("country");
                if (!countryName.equals(getString(R.string.account_server_new_taiper_city)) && // 新北市
                        !countryName.equals("金門縣") &&//金門
                        !countryName.equals(getString(R.string.account_server_hualien_country)) // 花蓮
                ) {
                    countryList.add(item);
                }
            }
        } else {
            for (int x = 0; x < rows.length(); x++) {
                countryList.add(rows.getJSONObject(x));
            }
        }

        // Unlike showCityList, the column width is measured from a fixed sample name rather than
        // the longest region name.
        View cell = inflater.inflate(R.layout.models_account_server_country_item, null, false);
        AlleTextView nameText = cell.findViewById(com.youth.banner.R.id.text);
        nameText.setText("新北市");
        // 取得最大cell的寬
        int cellWidth = DensityUtil.measureWidth(AccountServerActivity.this, cell);

        countryGrid.setColumnWidth(cellWidth);
        CountryAdapter adapter = new CountryAdapter(AccountServerActivity.this, countryList);

        countryGrid.setAdapter(adapter);
        countryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered countryList, not the raw rows, so the filtering
                // above and the clicks stay aligned.
                selectedCountry = countryList.get(position);
                // 110 版本直接讀取學校，不需讓使用者選鄉鎮區
                if ("110".equals(session.getAppId()))
                    showCitiesOfNewCountry();
                else
                    showCityList();
            }
        });

        // The background layout is hidden here, so it stays visible until the first region list
        // has been shown.
        backgroundLayout.setVisibility(View.GONE);
    }

    /**
     * Sends an empty getAddrGencity request; the reply is routed to showCountries, which builds
     * stage 1.
     */
    protected void requestLoginInfo() {
        try {
            JSONObject parameters = new JSONObject();

            AppServerApi api = new AppServerApi(this);
            api.fetchAddrGencity(session.getFixedTargetUrlBase(), parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The program name is both the first argument and program_name_en. onSuccess and onFailure
     * have cases for the two names sent from onCreate.
     */
    protected void requestProgram(String program) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("program_name_en", program);

            AppProgramApi api = new AppProgramApi(this);
            api.fetchAuth(program, session.getAlleUrlBase(), parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The agency flags in the default SharedPreferences are cleared before either branch runs.
     */
    private void routeToLoginScreen() {
        // 紀錄代理相關
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_agency", false);
        editor.putString("agency_time", "");
        editor.apply();

        // If a school is to be chosen here, the activity stays and loads announcements and
        // regions. Otherwise it starts the login activity picked by package name, with
        // AccountLoginActivity when none match, and calls finish so back does not return here.
        if (session.isSelectSchool()) {
            requestAnnouncements();
            requestLoginInfo();
        } else {
            Intent intent = new Intent(this, AccountLoginActivity.class);
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                // 新北
                intent.setClass(this, AccountLoginNewActivity.class);
            } else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                // 雲林
                intent.setClass(this, AccountLoginYunlinActivity.class);
            } else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                // 彰化
                intent.setClass(this, AccountLoginChangHuaActivity.class);
            } else if (getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp")) {
                // 金門
                intent.setClass(this, AccountLoginKinMenActivity.class);
            } else if (getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
                // 花蓮
                intent.setClass(this, AccountLoginHuaLienActivity.class);
            }

            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Throws JSONException when a kept row lacks one of the read keys.
     */
    private void showSchools(JSONArray rows) throws JSONException {
        // The method does not return after this dialog, so the empty list still replaces the grid
        // until confirm goes back one level. For region "A" and district "B", the message is "AB"
        // followed by the no-data string.
        if (rows.length() < 1) {
            // 110 版本沒有鄉鎮區層級
            String message = "110".equals(session.getAppId()) ?
                    selectedCountry.getString("country") + getString(R.string.account_server_no_school_data) :
                    selectedCountry.getString("country") + selectedCity.getString("city") + getString(R.string.account_server_no_school_data);

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if ("110".equals(session.getAppId())) {
                                try {
                                    showCountries(countryArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else
                                showCityList();
                        }
                    })
                    .show();


        }

        schoolItems = new ArrayList<>();
        for (int x = 0; x < rows.length(); x++) {
            JSONObject row = (JSONObject) rows.get(x);
            // server_ip 可能為空值，需判斷
            if (!row.isNull("server_ip")) {
                JSONObject item = new JSONObject();
                // optString gives an empty string when the selected region has no "countryid".
                item.put("country_id", selectedCountry.optString("countryid"));
                item.put("city_id", row.getString("im_city_id"));
                item.put("url", row.getString("server_ip"));
                // The display name is sname, unless sname is empty, in which case the row's name
                // field is used.
                item.put("name", row.getString("sname").equals("") ? row.getString("name") : row.getString("sname"));
                item.put("schno", row.getString("schno"));
                item.put("country", row.getString("country"));
                item.put("city", row.getString("city"));
                item.put("id", row.getString("id"));

                schoolItems.add(item);
                AppLog.log(tagName, "schobj = " + item);
            }
        }

        schoolAdapter = new SchoolAdapter(this, schoolItems);
        schoolList.setAdapter(schoolAdapter);
        schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rapid taps and taps made while a login screen is pending are dropped;
                // requestBusy is claimed before the url check, which releases it again on an empty
                // url.
                if (session.isRapidClick()) return; // 防連點
                if (requestBusy) return;
                requestBusy = true;
                selectedSchool = schoolItems.get(i);

                String url = selectedSchool.optString("url");
                if (url.isEmpty()) {
                    // new school url is empty
                    requestBusy = false;
                    new AlertDialog.Builder(AccountServerActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage("連線資訊異常，請重新選擇學校")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                // Adds a trailing slash, so "abc" becomes "abc/", while "abc/" is kept unchanged.
                if (!url.endsWith("/")) {
                    url += "/";
                }

                // The school's url is stored in the session before the login screen opens.
                session.setTargetUrlBase(url);
                AppLog.log(tagName, "url = " + url);

                // notifyDataSetChanged rebinds the rows so only the tapped row is highlighted.
                selectedIndex = i;
                schoolAdapter.notifyDataSetChanged();

                openLoginScreen();
            }
        });

        countryGrid.setVisibility(View.GONE);
        schoolList.setVisibility(View.VISIBLE);
    }

    /**
     * Used only on the "110" path: it skips the district stage and requests schools by the
     * region's "countryid_new". stage jumps straight from "1" to "3", and the area text shows only
     * "X / ".
     */
    private void showCitiesOfNewCountry() {
        try {
            String country = selectedCountry.getString("country");
            String text = String.format("%s / ", country);
            areaText.setText(text);
            hintText.setText("請選擇學校");
            leftText.setText("重選縣市");
            stage = "3";
            selectedIndex = -1;

            JSONObject parameters = new JSONObject();
            parameters.put("country_id", selectedCountry.getString("countryid_new"));
            parameters.put("app_type", getString(R.string.app_type));
            requestCityServers(parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() { /* Unused */ }

    /**
     * Back handling. At stage 1 the first press shows a toast and starts a 2000 ms window; a
     * second press within it finishes this activity and the rest of its task. Stages 2 and 3 step
     * back one level, mirroring the left button.
     */
    @Override
    public void onCancel() {
        try {

            if (stage.equals("1")) {
                if (!exitPending) {
                    exitPending = true;
                    Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            // Runs on the timer thread once 2000 ms have passed, and reopens the
                            // two-press requirement.
                            exitPending = false;
                        }
                    };
                    exitTimer.schedule(task, 2000);
                } else {
                    finish();
                    finishAffinity();
                }
            } else if (stage.equals("2")) {
                showCountries(countryArray);
            } else if (stage.equals("3")) {
                if ("110".equals(session.getAppId())) {
                    showCountries(countryArray);
                } else {
                    showCityList();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() { /* Unused */ }

    /**
     * Only the first event of a back press, with repeat count 0, is handled, so holding the key
     * down does not count as a second press; the event is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tagName, "ApiName = " + apiName + " para = " + response + " extra = " + para);

        switch (apiName) {
            case "getAddrGencity": // 取得縣市
                // 開啟選單
                showCountries(response);
                break;
            case "getSchoolList": {  // 取得選單上的學校
                // 獲取學校資料
                showSchools(response);
                break;
            }
            // The section map is replaced with an empty one first, so the schools from a previous
            // reply do not linger. release_switch is stored in the session, and only "0" fills the
            // map, using each schno as both key and value, so duplicates collapse. A missing
            // switch reads as an empty string.
            case "par_reg": {
                session.setSectionMap(new HashMap<String, String>());

                String releaseSwitch = para.optString("release_switch");
                session.setUnreadCount(releaseSwitch);
                if (releaseSwitch.equals("0")) {
                    AccountRepository.getInstance(this).getAccount();
                    HashMap<String, String> sectionMap = session.getSectionMap();
                    for (int x = 0; x < response.length(); x++) {
                        String schno = response.getJSONObject(x).optString("schno");
                        sectionMap.put(schno, schno);
                    }

                    session.setSectionMap(sectionMap);
                }

                break;
            }
            // Unlike par_reg, the session map is not cleared first, so schno entries add to
            // whatever the session already holds.
            case "login_openid": {
                String releaseSwitch = para.optString("release_switch");
                session.setPendingCount(releaseSwitch);
                if (releaseSwitch.equals("0")) {
                    HashMap<String, String> sessionMap = session.getSessionMap();
                    for (int x = 0; x < response.length(); x++) {
                        String schno = response.getJSONObject(x).optString("schno");
                        sessionMap.put(schno, schno);
                    }

                    session.setSessionMap(sessionMap);
                }
                break;
            }
            // An empty reply exits early. Announcements whose id AnnounceStore already has are
            // skipped, and a missing id reads as 0. FullAnnounceActivity opens only when at least
            // one unseen item remains.
            case "getServerAnnounce": {
                if (response.length() < 1) return;

                JSONArray data = new JSONArray();
                for (int x = 0; x < response.length(); x++) {
                    JSONObject item = response.getJSONObject(x);
                    int id = item.optInt("id");

                    if (AnnounceStore.getInstance(this).exists(id)) continue;

                    data.put(item);
                }

                if (data.length() > 0) {
                    Intent intent = new Intent(AccountServerActivity.this, FullAnnounceActivity.class);
                    intent.putExtra("showData", data.toString());
                    startActivity(intent);
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code clears requestBusy, so school taps work again even if the login screen
        // was cancelled.
        if (requestCode == 100) {
            requestBusy = false;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(tagName, "ApiName = " + apiName + " para = " + para);

        switch (apiName) {
            // The first par_reg failure points the alle base at the fixed target base and resends
            // both program requests. Because firstRun is cleared, a second failure stops without a
            // dialog. A login_openid failure falls through to the error dialog.
            case "par_reg": {
                // 只有第一次才跑
                if (firstRun) {
                    firstRun = false;
                    SchoolApp.getInstance().setAlleUrlBase(SchoolApp.getInstance().getFixedTargetUrlBase());
                    requestProgram("par_reg");
                    requestProgram("login_openid");
                }
                break;
            }

            default: {
                try {
                    // Without a "message", a fallback string resource is shown. The text after the
                    // first colon is kept, so "E01:timeout" becomes "timeout", and a message
                    // without a colon is shown whole.
                    String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);

                    // 解讀錯誤訊息
                    int index = message.indexOf(":");
                    if (index >= 0) {
                        message = message.substring(index + 1);
                    }

                    new AlertDialog.Builder(AccountServerActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Order matters: inflater must exist before showCountries measures cells, and initServices
     * must run before bindViews reads the app id. The program requests are still sent after
     * startFirstLogin, even when it has called finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server);

        SchoolApp.getInstance().registerActivity(this);

        inflater = LayoutInflater.from(this);
        initServices();
        bindViews();
        setupListeners();

        startFirstLogin();
        requestProgram("par_reg");
        requestProgram("login_openid");
    }

    // Adapter
    public class CountryAdapter extends BaseAdapter {
        /**
         * Refers to the caller's list directly; showCountries and showCityList build a fresh list
         * before they create each adapter.
         */
        private ArrayList<JSONObject> countryItems = new ArrayList<>();

        private final LayoutInflater inflater;

        public CountryAdapter(Context context, ArrayList<JSONObject> listObj) {
            inflater = LayoutInflater.from(context);
            this.countryItems = listObj;
        }

        @Override
        public int getCount() {
            return countryItems.size();
        }

        /**
         * getItem returns null and getItemId returns 0; clicks are resolved by position against
         * the activity's own lists instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through the holder in the tag. The activity's stage is read at bind
         * time: at stage "2" the row shows "city" with one background, and otherwise it shows
         * "country" with the other.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryHolder holder;
            if (convertView == null) {
                holder = new CountryHolder();
                convertView = inflater.inflate(R.layout.models_account_server_country_item, parent, false);

                holder.nameText = convertView.findViewById(com.youth.banner.R.id.text);
                holder.itemLayout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (CountryHolder) convertView.getTag();
            }

            JSONObject item = countryItems.get(position);
            try {
                String name = item.has("country") ? item.getString("country") : "";

                if (stage.equals("2")) {
                    name = item.has("city") ? item.getString("city") : "";
                    holder.itemLayout.setBackgroundResource(R.drawable.pub_btn_green_press10);
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.pub_btn_green_press9);
                }

                holder.nameText.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Caches the row's label and layout so findViewById runs only when a row is first
         * inflated.
         */
        class CountryHolder {
            AlleTextView nameText;
            LinearLayout itemLayout;
        }
    }

    public class SchoolAdapter extends BaseAdapter {

        /**
         * Refers to the list passed in, which is the same schoolItems list that the activity's
         * click handler indexes by position.
         */
        private ArrayList<JSONObject> schoolItems = new ArrayList<>();
        private final LayoutInflater inflater;

        public SchoolAdapter(Context context, ArrayList<JSONObject> listObj) {
            inflater = LayoutInflater.from(context);
            this.schoolItems = listObj;
        }

        @Override
        public int getCount() {
            return schoolItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row at selectedIndex gets white text on the orange background; every other row gets
         * grey #616161 text on the grey background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SchoolHolder holder;
            if (convertView == null) {
                holder = new SchoolHolder();
                convertView = inflater.inflate(R.layout.models_account_server_sch_item, parent, false);

                holder.nameText = convertView.findViewById(com.youth.banner.R.id.text);
                holder.itemLayout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (SchoolHolder) convertView.getTag();
            }

            JSONObject item = schoolItems.get(position);
            try {
                String name = item.has("name") ? item.getString("name") : "";

                holder.nameText.setText(name);
                if (selectedIndex == position) {
                    holder.nameText.setTextColor(Color.WHITE);
                    holder.itemLayout.setBackgroundResource(R.drawable.pub_btn_orange_6);
                } else {
                    holder.nameText.setTextColor(Color.parseColor("#616161"));
                    holder.itemLayout.setBackgroundResource(R.drawable.pub_btn_grey_press3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class SchoolHolder {
            AlleTextView nameText;
            LinearLayout itemLayout;
        }
    }
}
