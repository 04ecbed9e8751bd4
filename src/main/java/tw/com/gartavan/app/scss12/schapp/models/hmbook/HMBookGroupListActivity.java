/*
 * Shows a school-wide list of contact-book groups for one date, or hands off to the per-class list
 * when the user's clm2 mode is not "4". onCreate runs initData, which reads the date from the
 * intent, builds the date bar and views, then routes by mode; in mode "4" it requests the group
 * list and the settings. onSuccess flattens each response entry's cls array into one group list
 * with a sign/total count, and the getText settings show or hide menu items and choose the
 * toolbar. A new date from onKeyInput, or a return from the settings screen, triggers the requests
 * again.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import app.callback.ApiCallback;

import app.api.HomeBookApi;

import app.data.AccountRepository;
import app.data.ModuleAuthStore;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class HMBookGroupListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener,KeyInputListener {

    /**
     * Used as the log tag and keeps only the text after the last dot, so
     * "a.b.HMBookGroupListActivity" becomes "HMBookGroupListActivity".
     */
    private final String className = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AccountData accountData;
    private LayoutInflater layoutInflater;

    private SchoolApp schoolApp;
    private ToolbarFragment topFragment;

    private LinearLayout clsLayout;
    private AlleTextView clsText;
    private AlleTextView countText;
    private AlleTextView tempText;

    private RecyclerView listRecycle;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * This default is replaced in initData by the intent's "nowDate" extra before anything reads
     * it.
     */
    private String nowDate = DateTools.currentTimestamp(8);
    private final String nowYear = "";

    private boolean teacherPublic;

    /**
     * Only "4" keeps this screen open; any other value makes routeByMode redirect and finish.
     */
    private String clm2Mode = "1";

    private AlleTextView noDataText;
    private AlleTextView medText;
    /**
     * Set only by a getText response and read when choosing the toolbar index.
     */
    boolean downloadAreaEnable;

    private AlleTextView statText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_hm_book_group_list);
        initData();
    }

    /**
     * This must run before setupDateBar so the date bar and the first request use the caller's
     * date.
     */
    private void readNowDateFromIntent() {
        Intent previousIntent = getIntent();
        nowDate = previousIntent.getStringExtra("nowDate");
    }

    /**
     * The response handlers write to the views bound here, so bindViews must come before
     * routeByMode.
     */
    private void initData() {
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.log(className, "accountData = " + accountData);

        layoutInflater = LayoutInflater.from(this);
        readNowDateFromIntent();

        setupDateBar();
        bindViews();
        setMenuClickListeners();

        routeByMode();

        // Both branches give the same result when isKindergartenHead() is true; they differ only when it is
        // false, where the disabled branch shows toolbar 24 and the enabled branch shows none.
        if (downloadAreaEnable) {
            if (AccountRepository.getInstance(this).isKindergartenHead()) {
                if (accountData.isPurePreschool()) {
                    showTopFragment("全校電子聯絡簿", 413);
                } else {
                    showTopFragment("全校電子聯絡簿", 41);
                }

            }
        } else {
            if (AccountRepository.getInstance(this).isKindergartenHead()) {
                if (accountData.isPurePreschool()) {
                    showTopFragment("全校電子聯絡簿", 413);
                } else {
                    showTopFragment("全校電子聯絡簿", 41);
                }
            } else {
                showTopFragment("全校電子聯絡簿", 24);
            }
        }
    }

    /**
     * The app-clm2 entry in the program filter map takes priority over the head or IT staff check.
     * For example, with no such entry and a user who is not head or IT staff, the mode stays "1"
     * and the user is redirected.
     */
    private void routeByMode() {
        if(schoolApp.getProgramFilterMap().containsKey("app-clm2")){
            clm2Mode = ModuleAuthStore.getInstance(this).getAuth("app-clm2");
        }else if(AccountRepository.getInstance(this).isHeadOrItStaff()){
            clm2Mode = "4";
        }

        if (!clm2Mode.equals("4")) {
            final Intent resultIntent = new Intent(this, HMBookListActivity.class);

            resultIntent.putExtra("clm2_teacher_public", teacherPublic);

            // finish() removes this screen, so Back from the per-class list does not return here.
            startActivity(resultIntent);
            finish();
        } else {
            requestGroupList();
            requestSettings();
        }
    }

    /**
     * Totals are summed over all groups, and a missing signcount or stdcount counts as 0. For
     * example, groups with 3/20 and 5/25 give "8/45". A non-integer count makes getInt throw, and
     * the exception reaches onSuccess's caller.
     */
    private void showGroupList(JSONArray data) throws JSONException {
        final ArrayList<JSONObject> datas = new ArrayList<>();
        int rs_signcount = 0;
        int rs_totalcount = 0;

        for (int i = 0; i < data.length(); i++) {
            final JSONObject jsonObj = data.getJSONObject(i);

            int signcount = 0;
            int stdcount = 0;
            if (jsonObj.has("signcount")) {
                signcount = jsonObj.getInt("signcount");
            }

            if (jsonObj.has("stdcount")) {
                stdcount = jsonObj.getInt("stdcount");
            }

            rs_signcount += signcount;
            rs_totalcount += stdcount;

            datas.add(jsonObj);
        }

        countText.setText(rs_signcount + "/" + rs_totalcount);

        if (datas.size()<1){
            noDataText.setVisibility(View.VISIBLE);
        }else{
            noDataText.setVisibility(View.GONE);
        }

        // A new adapter is built on every load, which replaces the previous list completely.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new GroupListAdapter(this, datas);
        listRecycle.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * The fragment is added the first time and replaced afterwards, so the container holds one
     * date bar fragment.
     */
    private void setupDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(HMBookGroupListActivity.this, nowDate));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment(HMBookGroupListActivity.this, nowDate));
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        countText = findViewById(R.id.countText);
        medText = findViewById(R.id.medText);
        statText = findViewById(R.id.statText);

        tempText = findViewById(R.id.tempText);

        final LinearLayoutManager layManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(layManager);
    }

    private void setMenuClickListeners() {

        medText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent resultIntent = new Intent(HMBookGroupListActivity.this, MedicineListActivity.class);
                resultIntent.putExtra("nowDate", nowDate);

                startActivity(resultIntent);
            }
        });

        statText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent resultIntent = new Intent(HMBookGroupListActivity.this, HMBookStatMainActivity.class);
                resultIntent.putExtra("nowDate", nowDate);
                resultIntent.putExtra("type", "year");
                // nowYear is a final empty string, so the stat screen always receives "" for it.
                resultIntent.putExtra("nowYear", nowYear);

                startActivity(resultIntent);
            }
        });

        tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent resultIntent = new Intent(HMBookGroupListActivity.this, TempGroupListActivity.class);
                resultIntent.putExtra("nowDate", nowDate);

                startActivity(resultIntent);
            }
        });
    }

    /**
     * Uses the same add-or-replace pattern as the date bar and keeps topFragment pointing at the
     * newest toolbar.
     */
    private void showTopFragment(String title, int index) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, topFragment = ToolbarFragment.newInstance(title, index));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, topFragment = ToolbarFragment.newInstance(title, index));
            fragmentTransaction.commit();
        }
    }


    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The result code 1002 is matched in onActivityResult to reload the data after the settings
     * screen closes.
     */
    @Override
    public void onConfirm() {
        final Intent resultIntent = new Intent(HMBookGroupListActivity.this, HMBookSettingActivity.class);
        startActivityForResult(resultIntent, 1002);
    }

    /**
     * The caller's prog_name_en extra is forwarded under the key program_name.
     */
    @Override
    public void onReset2() {
        final Intent prevIntent = getIntent();
        String progNameEn = prevIntent.getStringExtra("prog_name_en");

        final Intent resultIntent = new Intent(HMBookGroupListActivity.this, DownloadListActivity.class);
        resultIntent.putExtra("program_name", progNameEn);

        startActivity(resultIntent);
    }

    /**
     * The server looks up groups for the current nowDate; the reply arrives in onSuccess or
     * onFailure as "getHomeBook".
     */
    protected void requestGroupList() {
        JSONObject para = new JSONObject();

        try {
            para.put("method", "getGroupList");
            para.put("date", nowDate);

            new HomeBookApi(this).getHomeBook(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(final JSONObject result, final String apiName) {
        try {
            String message = getString(R.string.unkoown_error);
            if (result.has("message")) {
                message = result.getString("message");
            }
            // Keeps only the text after the first colon; with no colon, indexOf returns -1 and the
            // whole message stays. For example, "E01:Timeout" becomes "Timeout".
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a failed group list closes the screen on confirm; other
                            // failures just dismiss the dialog.
                            if (apiName.equals("getHomeBook")) {
                                onCancel();
                            }
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestSettings() {
        JSONObject para = new JSONObject();

        try {

            // An empty parameter object is sent, and the settings come back in onSuccess as
            // "getText".
            new HomeBookApi(this).getText(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code, including a cancelled settings screen.
        if (requestCode == 1002) {
            requestGroupList();
            requestSettings();
        }
    }


    class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<JSONObject> items;

        public GroupListAdapter(Context ctx, ArrayList<JSONObject> items) {
            this.inflater = LayoutInflater.from(ctx);
            this.context = ctx;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);

            // The cast holds because onCreateViewHolder only ever creates GroupViewHolder.
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

            String type = item.optString("type");
            // optInt returns 0 for a missing count, so such rows show "0人".
            int signcount = item.optInt("signcount");
            int stdcount = item.optInt("stdcount");

            String className = item.optString("classname");
            String teanameText = item.optString("teaname");

            boolean hasPhoto = item.optBoolean("has_photo");
            boolean hasAttachment = item.optBoolean("has_attachment");
            String hmbookText = item.optString("hmbook");

            groupViewHolder.titleText.setText(className);
            groupViewHolder.teacherNameText.setText(teanameText);

            if (hasPhoto) {
                groupViewHolder.photoPic.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.photoPic.setVisibility(View.GONE);
            }

            if (hasAttachment) {
                groupViewHolder.filePic.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.filePic.setVisibility(View.GONE);
            }

            groupViewHolder.contentText.setVisibility(View.VISIBLE);
            groupViewHolder.contentText.setText(hmbookText);

            groupViewHolder.signCountText.setText(signcount + "人");
            groupViewHolder.totalCountText.setText(stdcount + "人");

            groupViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent prevIntent = getIntent();
                    String progNameEn = prevIntent.getStringExtra("prog_name_en");

                    final Intent resultIntent = new Intent(HMBookGroupListActivity.this, HMBookListActivity.class);
                    resultIntent.putExtra("nowDate", nowDate);
                    // The whole group object is passed as a JSON string so the list screen can
                    // read the class it was opened for.
                    resultIntent.putExtra("data", item.toString());
                    resultIntent.putExtra("clm2_teacher_public", teacherPublic);

                    resultIntent.putExtra("prog_name_en", progNameEn);

                    startActivity(resultIntent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = this.inflater.inflate(R.layout.models_hm_book_group_list_item, parent, false);

            return new GroupViewHolder(view);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;
            AlleTextView teacherNameText;
            AlleTextView signCountText;
            AlleTextView totalCountText;

            CardView cardView;

            AlleTextView contentText;

            ImageView filePic;
            ImageView photoPic;

            GroupViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.titleText);
                teacherNameText = v.findViewById(R.id.teanameText);
                signCountText = v.findViewById(R.id.signcountText);
                totalCountText = v.findViewById(R.id.totalText);

                cardView = v.findViewById(R.id.cardview);

                contentText = v.findViewById(R.id.contentText);
                filePic = v.findViewById(R.id.filePic);
                photoPic = v.findViewById(R.id.photoPic);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first Back event closes the screen; repeated key events go to the
                // default handling.
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The new date is stored before the reload, so the request and any screens opened later use
     * it. Only the group list is fetched again; the settings are not.
     */
    @Override
    public void onKeyInput(String nowDate) {
        this.nowDate = nowDate;
        requestGroupList();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case "getHomeBook":
                // Each response entry holds a "cls" array, and all of these are merged into one
                // list. For example, entries with 2 and 3 classes give 5 groups.
                JSONArray allData = new JSONArray();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject data = response.getJSONObject(i);
                    JSONArray clsArray = data.getJSONArray("cls");

                    for (int clsIndex = 0; clsIndex < clsArray.length(); clsIndex++) {
                        JSONObject clsObj = clsArray.getJSONObject(clsIndex);
                        allData.put(clsObj);
                    }
                }
                clsText.setText("全校");
                showGroupList(allData);
                break;
            case "getText":
                // Settings come from the extra object, not the response array.
                downloadAreaEnable = extra.optBoolean("clm2_download_area_enable");
                teacherPublic = extra.optBoolean("clm2_teacher_public");

                String medicine_enable_grade = extra.optString("medicine_enable_grade");
                // An empty or missing medicine_enable_grade hides the medicine menu.
                if (medicine_enable_grade.length() > 0) {
                    medText.setVisibility(View.VISIBLE);
                } else {
                    medText.setVisibility(View.GONE);
                }
                boolean clm2_temp_tea_enable = extra.optBoolean("clm2_temp_tea_enable");

                // The temperature menu needs both the clm2_temperature permission and
                // clm2_temp_tea_enable; otherwise it is hidden.
                if(SchoolApp.getInstance().getPermissions().containsKey("clm2_temperature")){
                    if (clm2_temp_tea_enable) {
                        tempText.setVisibility(View.VISIBLE);

                    } else {
                        tempText.setVisibility(View.GONE);
                    }
                }else{
                    tempText.setVisibility(View.GONE);
                }

                // The toolbar is chosen again here because downloadAreaEnable now holds the value
                // from the server.
                if(downloadAreaEnable){
                    if(AccountRepository.getInstance(this).isKindergartenHead()){
                        if(accountData.isPurePreschool()){
                            showTopFragment("全校電子聯絡簿",413);
                        }else{
                            showTopFragment("全校電子聯絡簿",41);
                        }

                    }
                }else{
                    if(AccountRepository.getInstance(this).isKindergartenHead()){
                        if(accountData.isPurePreschool()){
                            showTopFragment("全校電子聯絡簿",413);
                        }else{
                            showTopFragment("全校電子聯絡簿",41);
                        }
                    }else{
                        showTopFragment("全校電子聯絡簿",24);
                    }
                }
                break;
        }
    }
}
