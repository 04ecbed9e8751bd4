/*
 * Lets a user pick a school in two steps before registering. On creation it requests the area
 * list, keeps the entry whose country is 新北市, and shows that entry's cities in a grid. Tapping a
 * city requests that city's schools and swaps the grid for a list. Both server replies come back
 * through onSuccess, which dispatches on the API name, and failures show the server message in a
 * dialog. The mode field and the selected city and school indexes are shared by the buttons,
 * adapters and callbacks. Tapping a school opens the registration screen, and an account returned
 * from there is passed back to this activity's caller.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.callback.ApiCallback;

import java.util.ArrayList;

import app.api.AppServiceApi;
import app.api.AppServerApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

public class AccountServerNewActivity extends NetworkStatusActivity implements ApiCallback {

    private final String tag = "AccountServerNewActivity";

    private AutoDismissProgressDialog progressDialog;
    /**
     * Starts as an empty object and is replaced by the matching area entry. showCityGrid reads its
     * "city_list", so if no entry matched, the grid shows no cities.
     */
    private JSONObject countryJson = new JSONObject();
    /**
     * The city chosen in selectCity; its "city" name is also used in the no-school message in
     * showSchoolList.
     */
    private JSONObject cityJson = new JSONObject();
    /**
     * Null until a school row is tapped, and set back to null on every school-list load, so a
     * school from an earlier city cannot be sent.
     */
    private JSONObject schoolJson = null;

    // 狀態：1 = 顯示城市網格，2 = 顯示學校列表
    private int mode = 1;
    /**
     * -1 means no city chosen yet. CityAdapter uses it to highlight a cell, and the right button
     * reuses it to reload the same city.
     */
    private int selectedCityIndex = -1;
    private int selectedSchoolIndex = -1;

    private AlleTextView areaText, hintText;
    private LinearLayout rightBtn, leftBtn;
    private GridView gridView;
    private ListView listView;
    private SchoolAdapter schoolAdapter;
    /**
     * The adapters read these fields on every call instead of keeping their own copies, so
     * replacing a list and setting a new adapter is what refreshes the screen.
     */
    private ArrayList<JSONObject> cityList = new ArrayList<>();
    private ArrayList<JSONObject> schoolList = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Reuses the Intent that started this activity, so the caller's extras also reach the
     * registration screen along with the school JSON under "schObj". Request code 100 must match
     * the check in onActivityResult.
     */
    private void openRegisterActivity(){
        if (schoolJson == null) {
            Toast.makeText(this, "請選擇學校", Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = getIntent();
        intent.setClass(this, AccountParRegisterNewActivity.class);
        intent.putExtra("schObj", schoolJson.toString());
        startActivityForResult(intent, 100);
    }

    private void setButtonListeners() {
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In list mode, "next" retries registration with the current school, or shows a
                // toast if none is chosen. In grid mode it reselects the last tapped city, which
                // does nothing while selectedCityIndex is still -1.
                if (mode==2){
                    openRegisterActivity();
                } else {
                    selectCity(selectedCityIndex);
                }
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes from the school list to the city grid, or closes the activity when the
                // grid is already showing.
                if (mode==2){
                    showCityGrid();
                }else{
                    finish();
                }
            }
        });
    }

    private void setupPlaceholder() {
    }

    /**
     * 現有學校資料
     */
    private void showSchoolList(JSONArray array) throws JSONException {
        // With an empty reply, the dialog names the city but the method keeps going, so an empty
        // list shows behind the dialog until OK returns to the grid.
        if(array.length()< 1){
            String error = cityJson.getString("city") + getString(R.string.account_server_no_school_data);
            new AlertDialog.Builder(this).setMessage(error).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //If server is 0 data, go to city list page
                    showCityGrid();
                }
            }).show();
        }

        // Clears the previous city's schools and selection before the new rows are added.
        schoolList = new ArrayList<>();
        schoolJson = null;
        selectedSchoolIndex = -1;

        for (int j = 0; j < array.length(); j++) {

            JSONObject item = (JSONObject) array.get(j);

            // 僅處理有server_ip的學校
            if (item.isNull("server_ip")) {
                continue;
            }

            // Each kept row is copied into a new object holding the area's country id plus the
            // school's own fields. getString throws JSONException if a key is missing, which ends
            // the loop and propagates out through onSuccess.
            JSONObject schobj = new JSONObject();
            schobj.put("country_id", countryJson.optString("countryid"));
            schobj.put("city_id", item.getString("im_city_id"));
            schobj.put("url", item.getString("server_ip"));
            // Prefers sname and falls back to name only when sname is the empty string. For
            // example, sname "" with name "X" gives "X".
            schobj.put("name", item.getString("sname").equals("") ? item.getString("name") : item.getString("sname"));
            schobj.put("schno", item.getString("schno"));
            schobj.put("country", item.getString("country"));
            schobj.put("city", item.getString("city"));
            schobj.put("id", item.getString("id"));
            schoolList.add(schobj);
            AppLog.log(tag, "schobj = " + schobj);
        }
       schoolAdapter = new SchoolAdapter(this);
       listView.setAdapter(schoolAdapter);
       // 加listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps that SchoolApp reports as rapid are ignored, so one burst of taps opens the
                // registration screen only once.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                schoolJson = schoolList.get(position);
                selectedSchoolIndex = position;
                // Redraws the rows so the tapped one shows the selected style before the next
                // screen opens.
                schoolAdapter.notifyDataSetChanged();
                openRegisterActivity();
            }
        });
       gridView.setVisibility(View.GONE);
       listView.setVisibility(View.VISIBLE);
    }

    /**
     * 依據選定的地區，取得學校列表
     */
    private void loadSchools(JSONObject para) {
        // Uses the same fixed base URL as loadCountries. The reply arrives later through
        // onSuccess, whose getSchoolList case renders it.
        new AppServiceApi(this).getSchoolList(SchoolApp.getInstance().getFixedTargetUrlBase(), para);
    }

    // 城市網格 用
    public class CityAdapter extends BaseAdapter{

        private final LayoutInflater inflater;

        public CityAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns no item and id 0. The click handlers index cityList by position directly
            // instead of using these.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // 假如 convertView == null 就重新產生it's view
            if (view == null) {
                viewHolder = new ViewHolder();
                // Rows are inflated only when there is no recycled view to reuse; a recycled view
                // carries its ViewHolder in its tag.
                view = inflater.inflate(R.layout.models_account_server_city_item, viewGroup, false);
                viewHolder.label = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                viewHolder.container = (LinearLayout)view.findViewById(R.id.layout);
                view.setTag(viewHolder);
            } else {  // 直接把 it's view 帶到 viewHolder
                viewHolder = (ViewHolder) view.getTag();
            }
            // switch到相對應 position;
            JSONObject object = cityList.get(i);
            String city;
            try {
                city = object.has("city") ? object.getString("city") : "";

                viewHolder.label.setText(city);
                // The background is set in both branches because a recycled cell keeps the
                // background from its last position.
                if (selectedCityIndex == i) {
                    viewHolder.container.setBackgroundResource(R.drawable.pub_btn_orange_press1);
                } else {
                    viewHolder.container.setBackgroundResource(R.drawable.pub_btn_green_press22);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return view;
        }

        class ViewHolder {
            LinearLayout container;
            AlleTextView label;
        }
    }

    public class SchoolAdapter extends BaseAdapter{

        private final LayoutInflater inflater;

        public SchoolAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return schoolList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns no item and id 0, just as CityAdapter does; the list click handler reads
            // schoolList by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // 假如 convertView == null 就重新產生it's view
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.models_account_server_new_sch_item, viewGroup, false);
                viewHolder.label = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                viewHolder.container = (LinearLayout)view.findViewById(R.id.layout);
                view.setTag(viewHolder);
            } else {  // 直接把 it's view 帶到 viewHolder
                viewHolder = (ViewHolder) view.getTag();
            }
            // switch到相對應 position;
            JSONObject object = schoolList.get(i);
            String schoolName;
            try {
                schoolName = object.has("name") ? object.getString("name") : "";
                // Text color and background are set in both branches because recycled rows keep
                // the previous row's styling. The selected row gets orange with white text, and
                // the others get grey with dark text.
                viewHolder.container.setSelected(true);
                viewHolder.label.setText(schoolName);
                if (selectedSchoolIndex == i) {
                    viewHolder.container.setBackgroundResource(R.drawable.pub_btn_orange_press1);
                    viewHolder.label.setTextColor(Color.WHITE);
                } else {
                    viewHolder.label.setTextColor(Color.parseColor("#4e4e53"));
                    viewHolder.container.setBackgroundResource(R.drawable.pub_btn_grey_press9);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder {
            LinearLayout container;
            AlleTextView label;
        }
    }

    // 使用選定縣市繼續進行
    private void selectCity(int position){
        try {
            // The index is stored before the bounds checks, so even a rejected value becomes the
            // one the right button later retries.
            selectedCityIndex = position;
            // The mode switches to 2 only after the bounds checks pass, so an out-of-range or -1
            // index leaves the screen in city-grid mode.

            if (position >= cityList.size()) return;  // 避免越界
            if (position < 0 ) return;    // 再防 -1;
            mode = 2;

            // 取得選定城市的json
            cityJson = cityList.get(position);
            // 切換title, 用選定的縣市
            String city = cityJson.getString("city");
            areaText.setText(city);
            hintText.setText("內的哪間學校呢？");

            // 查詢該縣市的學校
            final JSONObject para = new JSONObject();
            // The request carries only the chosen city's id and the app_type string resource.
            para.put("city_id", cityJson.getString("city_id"));
            para.put("app_type", getString(R.string.app_type));
            loadSchools(para);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCityGrid() {
        try {
            // Rebuilds the grid from countryJson every time, both after the area list loads and
            // when back is pressed in list mode.
            mode = 1;
            areaText.setText("");
            hintText.setText("歡迎使用！請選擇子女學校所在地區");

            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            JSONArray cityLists;
            if (countryJson.has("city_list")) {
                cityLists = countryJson.getJSONArray("city_list");
            } else {
                // A missing "city_list" gives an empty grid rather than an exception.
                cityLists = new JSONArray();
            }

            cityList = new ArrayList<>();
            JSONObject city;
            String cityname;
            // Starting with 新北市 keeps the measured name at least three characters long. For
            // example, names of lengths 3 and 4 measure the 4-character name, while a list of only
            // 2-character names still measures 新北市.
            String longestCityName = "新北市";
            for (int j = 0; j < cityLists.length(); j++) {
                city = cityLists.getJSONObject(j);
                if (city.has("city")) {
                   cityname = city.getString("city");
                } else {
                    cityname = "";
                }
                if (longestCityName.length() < cityname.length()) {
                    longestCityName = cityname;
                }
                cityList.add(city);
            }
            // 僅用來計算gridItem width 所設定 gridWidth
            View forWidthCal = inflater.inflate(R.layout.models_account_server_country_item, null, false);
            ((AlleTextView)forWidthCal.findViewById(com.youth.banner.R.id.text)).setText(longestCityName);
            // The measured width of that text-filled view becomes the column width, so the longest
            // city name fits in one cell.
            int gridWidth = DensityUtil.getViewWidth(this, forWidthCal);
            gridView.setColumnWidth(gridWidth);

            // set grid 顯示內容
            CityAdapter cityAdapter = new CityAdapter(this);
            gridView.setAdapter(cityAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a cell goes straight to selectCity, which makes that position the
                    // selected city.
                    selectCity(position);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleCountryList(JSONArray array) throws JSONException {
        // 只找新北市
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String country = item.has("country") ? item.getString("country") : "";

            if (country.equals("新北市")) {
                countryJson = item;
                break;
            }
        }

        //找不到指定的單位
        if (countryJson == null) {
            Toast.makeText(this, "教學區資料異常", Toast.LENGTH_LONG).show();
            return;
        }
        showCityGrid();
    }

    //連線失敗會進入此函數
    @Override
    public void onFailure(JSONObject response, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + response);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String msg;
            if (response.has("message")) {
                msg = response.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon. "Error:Timeout" becomes "Timeout", and a
            // message with no colon gives indexOf -1 plus 1 = 0, which keeps the whole string.
            msg = msg.substring(msg.indexOf(":") + 1);
            AlertDialog.Builder alertMessage = new AlertDialog.Builder(this);
            alertMessage.setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //連線語法返回成功則會進來這函數
    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + array);
        // Replies from any other API name are ignored. A JSONException thrown by either handler is
        // passed on to the caller.
        switch (apiName) {
            case "getAddrGencity":
                handleCountryList(array);
                break;

            case "getSchoolList":
                showSchoolList(array);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the registration request, with data, forwards the account and
        // closes this screen. Any other result leaves the school list showing.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String newAccount = data.getStringExtra("account");
            Intent result = new Intent();
            result.putExtra("account", newAccount);
            // 設定回傳值狀態為 (RESULT_OK)
            setResult(RESULT_OK, result);
            // 關閉這個 Activity
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server_new);
        SchoolApp.getInstance().registerActivity(this);
        inflater = LayoutInflater.from(this);

        // The views must be bound before the listeners that use them are set, and the request is
        // sent last because its callbacks draw into those views.
        bindViews();
        setButtonListeners();
        setupPlaceholder();
        loadCountries();
    }

    protected void loadCountries() {
        try {
            final JSONObject para = new JSONObject();
            AppServerApi api = new AppServerApi(this);
            // Sends an empty parameter object to the fixed base URL. The reply is handled by
            // onSuccess under "getAddrGencity".
            api.fetchAddrGencity(SchoolApp.getInstance().getFixedTargetUrlBase(), para);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bindViews(){
        // Every later method uses these fields, so this lookup must run first in onCreate.
        areaText = (AlleTextView)findViewById(R.id.areaText);
        hintText = (AlleTextView)findViewById(R.id.hintText);
        leftBtn = (LinearLayout)findViewById(R.id.leftBtn);
        rightBtn = (LinearLayout)findViewById(R.id.rightBtn);
        gridView = (GridView)findViewById(R.id.gridView);
        listView = (ListView)findViewById(R.id.listView);

    }


}
