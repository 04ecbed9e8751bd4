/*
 * Shows a lesson dashboard: counts per category, the user's lesson hours and up to three saved
 * preferences ("likes"), and lets the user open a category list or edit the likes. onCreate loads
 * the account, binds views, shows the locally stored follow count, sends the hour and course
 * requests and adds the toolbar fragment. Each onResume sends four count requests and the area and
 * city lookups, then re-reads the follow count. Every server reply comes back through onSuccess,
 * keyed by apiName, which updates the views and copies the values into the shared SchoolApp
 * session. Failures close the loading dialog and show an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppServiceApi;
import app.api.LessonApi;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache2;
import app.data.FollowLessonStore;
import app.data.ModuleAuthStore;

import app.model.AccountData;

import app.base.NetworkStatusActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class C_lessonMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag, taken from the text after the last dot; for example
     * "a.b.C_lessonMainActivity" gives "C_lessonMainActivity".
     */
    private final String className = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);;
    private ErrorDialogHelper errorDialogHelper;
    private ProgressDialog loadingDialog;
    private SchoolApp session;
    private AlleTextView signCountView, handleCountView, likeCountView, followCountView, allCountView, myHourView,likeTextView;
    private RelativeLayout handleLayout, signLayout, followLayout, likeLayout, allLayout;
    private AccountData user;
    /**
     * Last hour total received; it stays null until a non-empty hour reply arrives.
     */
    private Double hours;
    private ImageView setLikeImage;

    /**
     * The three likes from the most recent count record that had a likecount; they stay empty
     * until then and are used to prefill the edit dialog.
     */
    private String firstLike = "" ;
    private String secondLike = "";
    private String thirdLike = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_c_lesson_index);
        SchoolApp.getInstance().addActivity(this);
        session = SchoolApp.getInstance();
        errorDialogHelper =  new ErrorDialogHelper(this);
        loadingDialog = new ProgressDialog(this);

        // The account must load before initData, because refreshCount reads user.getIdentity(); if
        // anything here throws, the rest of initData is skipped and the views stay unbound.
        try {
            user = AccountRepository.getInstance(this).getAccount();

            initData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 handles only the first press, so holding
        // Back calls onCancel once instead of once per auto-repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Runs after onCreate and again each time the user returns, for example from the
            // category list, so counts and the local follow count are refreshed; if requestCounts
            // throws, the two later calls are skipped.
            requestCounts();
            requestCountryData();
            refreshCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the three likes with the user's identity as one update; the outcome returns through
     * onSuccess or onFailure, since this activity is passed in as the callback.
     */
    protected void saveLikes(String like1,String like2,String like3){
        try {

            JSONObject para  = new JSONObject();
            para.put("like1", like1);
            para.put("like2", like2);
            para.put("like3", like3);
            para.put("idno", user.getIdentity());

            LessonApi api = new LessonApi(this);
            api.updateLesson(session.getApiUrl(), para, session.getApiToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(){
        finish();
    }
    @Override
    public void onConfirm(){
    }

    /**
     * A reset is treated as a cancel, closing the screen.
     */
    @Override
    public void onReset2(){
        onCancel();
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Dismisses the loading dialog whichever API failed, even if it is not showing.
        loadingDialog.dismiss();
        this.errorDialogHelper.showErrorDialog(error);
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra){

        AppLog.d(className, "ApiName = "+ apiName + " para = " + data);

        try {


            // API names that match no case are ignored; an exception inside a case ends that case
            // but is only logged.
            switch(apiName) {
                case "getLessonhour":

                    // This closes the dialog that requestHourSummary opened.
                    loadingDialog.dismiss();
                    if (data.length() > 0) {
                        // Only the first record is read; a value of 12.0 is shown as "12.0". An
                        // empty reply shows "0" but leaves hours and session.lessonHours
                        // unchanged.
                        hours = data.getJSONObject(0).getDouble("hours");
                        session.lessonHours = hours;
                        myHourView.setText(String.valueOf(hours));
                    } else {
                        myHourView.setText("0");
                    }

                    break;

                case "getLessoncount": // 取得數量

                    JSONObject jo;
                    String signcount, likecount, handlecount, allcount;

                    // Fields that are missing or null are skipped, so a record carrying only one
                    // count leaves the other views and session values as they were.
                    for (int i = 0; i < data.length(); i++) {

                        jo = data.getJSONObject(i);
                        signcount = jo.isNull("signcount") ? null : jo.getString("signcount");
                        likecount = jo.isNull("likecount") ? null : jo.getString("likecount");
                        handlecount = jo.isNull("handlecount") ? null : jo.getString("handlecount");
                        allcount = jo.isNull("allcount") ? null : jo.getString("allcount");

                        // 三個志願
                        if(!jo.isNull("likecount")){
                            firstLike = jo.optString("like1");
                            secondLike = jo.optString("like2");
                            thirdLike = jo.optString("like3");
                            // Joins the likes with "、", dropping blank second or third entries;
                            // for example "A", "", "C" becomes "A、C".
                            likeTextView.setText(String.format("%s%s%s",
                                    firstLike,
                                    StringUtil.isBlank(secondLike) ? "" : "、" + secondLike,
                                    StringUtil.isBlank(thirdLike) ? "" : "、" + thirdLike));
                        }

                        if (signcount != null) {
                            signCountView.setText(signcount);
                            // Integer.valueOf throws on a non-numeric string; the outer catch then
                            // stops the loop, and later records are not applied.
                            session.setSignCount(Integer.valueOf(signcount));
                        }

                        if (likecount != null) {
                            likeCountView.setText(likecount);
                            session.setLikeCount(Integer.valueOf(likecount));
                        }

                        if (handlecount != null) {
                            handleCountView.setText(handlecount);
                            session.setHandleCount(Integer.valueOf(handlecount));
                        }

                        if (allcount != null) {
                            allCountView.setText(allcount);
                            session.setAllCount(Integer.valueOf(allcount));
                        }
                    }

                    break;

                case "getNew_taipei_area":
                    session.setNewTaipeiAreas(data);
                    break;

                case "addr_city":
                    // Stores each entry whose id equals the user's city and whose area is not
                    // null; if several match, the last one is kept.
                    for (int k = 0; k < data.length(); k++) {
                        JSONObject json = data.getJSONObject(k);
                        if (!json.isNull("id") && json.getString("id").equals(this.user.getCity())
                                && !json.isNull("area")
                                && !json.isNull("area")) {
                            session.setUserCity(json);
                        }
                    }
                    break;

                case "getCourse":

                    // The cache is cleared first so it holds only the courses in this reply.
                    CourseCache2.getInstance(this).clear();
                    CourseCache2.getInstance(this).loadCourses(data);
                    break;

                case "setLesson":

                    // A positive value triggers a fresh count request, which also reloads the
                    // likes; an empty array throws here, and then no message is shown.
                    if(data.getJSONObject(0).getInt("value") > 0)
                        requestCounts();
                    // The notice dialog is shown whether or not the value was positive.
                    String msg = extra.optString("msg");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two requests; the user's country is sent as a one-element array under "country", and
     * the city lookup is sent without the API token.
     */
    private void requestCountryData() throws JSONException {

        AppServiceApi api = new AppServiceApi(this);
        api.getNewTaipeiArea(session.getApiUrl(), new JSONObject(), session.getApiToken());

        api = new AppServiceApi(this);
        JSONObject para = new JSONObject();
        JSONArray ja = new JSONArray();
        ja.put(user.getCountry());
        para.put("country", ja);

        api.getAddrCity(session.getApiUrl(), para);
    }

    /**
     * Sends a course request with an empty body.
     */
    private void requestLikeInfo(){

        LessonApi api = new LessonApi(this);
        api.selectCourse(session.getApiUrl(), new JSONObject(), session.getApiToken());
    }

    /**
     * Sends four separate count requests of the types handle, signbas, lesson_user and all_list,
     * each with its own LessonApi and parameters; each reply reaches onSuccess on its own.
     */
    private void requestCounts() throws JSONException {

        LessonApi api = new LessonApi(this);
        JSONObject para = new JSONObject();
        para.put("keyword", "count");
        para.put("type", "handle");
        api.selectLessonCount(session.getApiUrl(), para, session.getApiToken());

        api = new LessonApi(this);
        para = new JSONObject();
        para.put("keyword", "count");
        para.put("type", "signbas");
        api.selectLessonCount(session.getApiUrl(), para, session.getApiToken());

        api = new LessonApi(this);
        para = new JSONObject();
        para.put("keyword", "count");
        para.put("type", "lesson_user");
        api.selectLessonCount(session.getApiUrl(), para, session.getApiToken());

        api = new LessonApi(this);
        para = new JSONObject();
        para.put("keyword", "count");
        para.put("type", "all_list");
        api.selectLessonCount(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * The request is sent before the dialog is shown; the dialog is closed in onSuccess or
     * onFailure.
     */
    private void requestHourSummary(){

        LessonApi hourApi = new LessonApi(this);
        hourApi.selectLessonHour(session.getApiUrl(),new JSONObject(), session.getApiToken());

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

    }

    /**
     * bindViews must run first, because refreshCount and bindClickListeners use the views it looks
     * up.
     */
    private void initData(){

        bindViews();

        refreshCount();
        requestHourSummary();
        requestLikeInfo();

        showTitleFragment();

        bindClickListeners();

    }

    /**
     * Adds the toolbar if the container is empty and otherwise replaces it, so a second call does
     * not stack fragments; commitAllowingStateLoss lets the commit proceed even after state has
     * been saved.
     */
    private void showTitleFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment tf = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.c_lesson_title);

        if(tf == null){

            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            transaction.commitAllowingStateLoss();

        } else {

            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The count views are cast to AlleTextView, so the layout must declare these ids with that
     * type.
     */
    private void bindViews(){

        signCountView  = (AlleTextView) findViewById(R.id.signCount);
        handleCountView = (AlleTextView) findViewById(R.id.handleCount);
        likeCountView  = (AlleTextView) findViewById(R.id.likeCount);
        followCountView  = (AlleTextView) findViewById(R.id.followCount);
        allCountView  = (AlleTextView) findViewById(R.id.allCount);


        handleLayout  = findViewById(R.id.handleLayout);
        signLayout  = findViewById(R.id.signLayout);
        followLayout  = findViewById(R.id.followLayout);
        likeLayout  = findViewById(R.id.likeLayout);
        allLayout  = findViewById(R.id.allLayout);

        myHourView  = findViewById(R.id.myhour);
        likeTextView  = findViewById(R.id.tv_like);
        setLikeImage = findViewById(R.id.img_set_like);

        // The handle category is shown only when the c_lesson module's auth value is "4"; any
        // exception, such as a missing module record, hides it.
        try {
            // 加開權限才有
            if (ModuleAuthStore.getInstance(this).findByModule("c_lesson").getAuth().equals("4"))
                handleLayout.setVisibility(View.VISIBLE);
            else
                handleLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            handleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The follow count comes from the local store for this identity, not from the server, and is
     * copied into the session.
     */
    private void refreshCount(){

        int count = FollowLessonStore.getInstance(this).countByIdno(user.getIdentity());
        AppLog.d(className, "count = " + count);
        followCountView.setText(String.valueOf(count));
        session.setFollowCount(count);

    }

    /**
     * Each category opens the same list screen with its own index: handle 0, sign 1, follow 2,
     * like 3, all 4.
     */
    private void bindClickListeners(){
        handleLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openLessonList(0);
            }
        });

        signLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openLessonList(1);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openLessonList(2);
            }
        });

        likeLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openLessonList(3);
            }
        });

        allLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openLessonList(4);
            }
        });

        setLikeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showLikeDialog();
            }
        });
    }

    /**
     * The list screen reads the category index from the "types" extra.
     */
    private void openLessonList(int num){
        Intent intent = new Intent(C_lessonMainActivity.this, C_lesson_AllActivity.class);
        Bundle b = new Bundle();
        b.putInt("types", num);
        intent.putExtras(b);
        startActivity(intent);
    }

    // 志願
    private void showLikeDialog(){

        // The view is inflated without a parent because the dialog supplies its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_c_lesson, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        EditText likeEdit1 = view.findViewById(R.id.edit_like1);
        EditText likeEdit2 = view.findViewById(R.id.edit_like2);
        EditText likeEdit3 = view.findViewById(R.id.edit_like3);
        CardView closeCard = view.findViewById(R.id.card_cancel);
        CardView okCard = view.findViewById(R.id.card_confirm);

        AlertDialog alert = builder.create();
        // The fields are prefilled with the last likes received from the server, not with unsaved
        // edits from a previous dialog.
        likeEdit1.setText(firstLike);
        likeEdit2.setText(secondLike);
        likeEdit3.setText(thirdLike);

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        okCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed values are sent as they are; the stored likes and the summary text
                // change only after the next count reply.
                saveLikes(likeEdit1.getText().toString(), likeEdit2.getText().toString(), likeEdit3.getText().toString());
                alert.dismiss();
            }
        });

        alert.show();
    }

}
