/*
 * Shows library borrowing statistics for the account's school: today's and this month's borrower
 * and volume totals, plus class and student rankings. initData sends two requests to the same
 * l_work select path with the account's schno, differing in method and tag, and onSuccess
 * dispatches on that tag. The statistic response fills three text views from its first element.
 * The rank response's first element carries both ranking arrays, which showRanks turns into at
 * most ten rows each. Each handler writes only its own views, so the two responses don't depend on
 * each other's order.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LibStatisticActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Log tag made of the simple class name, the text after the last dot of the full name.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;

    private AlleTextView todayTotalText, monthTotalText, updateTimeText;
    private LinearLayout clsRankLayout, stdRankLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_statistic);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }


    /**
     * Views and the toolbar are set up before either request is sent, because the response
     * handlers write straight into those views.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        findViews();
        setTopTitle();

        loadWorkStatistic();
        loadWorkRank();
    }



    private void findViews() {
        todayTotalText = findViewById(R.id.tv_total_today);
        monthTotalText = findViewById(R.id.tv_total_month);
        updateTimeText = findViewById(R.id.tv_update_time);

        clsRankLayout = findViewById(R.id.linear_rank_cls);
        stdRankLayout = findViewById(R.id.linear_rank_std);
    }


    /**
     * Fixed title 借閱統計 with the value 4 passed to newInstance. An existing fragment is replaced,
     * and commitAllowingStateLoss avoids an exception if state is already saved.
     */
    private void setTopTitle() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            if (fragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱統計", 4));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱統計", 4));
                fragmentTransaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing array becomes empty, so its loop adds nothing. Old rows are cleared first so a
     * repeated response doesn't stack duplicates. The cap matches the e_row of 10 requested: 14
     * class entries give 10 rows, and 3 give 3.
     */
    private void showRanks(JSONObject obj) {
        JSONArray clsArr = obj.optJSONArray("cls_rank");
        JSONArray stdArr = obj.optJSONArray("std_rank");
        clsArr = clsArr == null ? new JSONArray() : clsArr;
        stdArr = stdArr == null ? new JSONArray() : stdArr;

        clsRankLayout.removeAllViews();
        stdRankLayout.removeAllViews();

        // Show at most the top 10 entries of each ranking
        for (int i = 0; i < Math.min(clsArr.length(), 10); i++)
            clsRankLayout.addView(createRankItem(i, "cls", clsArr.optJSONObject(i)));

        for (int i = 0; i < Math.min(stdArr.length(), 10); i++)
            stdRankLayout.addView(createRankItem(i, "std", stdArr.optJSONObject(i)));
    }


    /**
     * Each row is a freshly inflated item_student with the photo and icon hidden and the numbered
     * badge shown. Only indexes 0, 1 and 2 get a badge colour; later rows keep the layout's own
     * colour. Type cls shows the unit name and its count field. Type std shows name_read with the
     * unit name and uses bktime as the count. The badge shows index + 1, so index 0 reads 1.
     */
    private View createRankItem(int index, String type, JSONObject item) {
        View layout = inflater.inflate(R.layout.item_student, null);
        RoundedImageView picImg = layout.findViewById(R.id.img_pic);
        CardView indexCardView = layout.findViewById(R.id.cardview_index);
        AlleTextView indexText = layout.findViewById(R.id.tv_index);
        AlleTextView titleText = layout.findViewById(R.id.tv_name);
        AlleTextView contentText = layout.findViewById(R.id.tv_content);
        ImageView img = layout.findViewById(R.id.img_icon);

        picImg.setVisibility(View.GONE);
        indexCardView.setVisibility(View.VISIBLE);
        img.setVisibility(View.GONE);
        titleText.setTextColor(Color.parseColor("#444d64"));
        contentText.setTextColor(Color.parseColor("#2d89ab"));

        // Gold, silver and bronze badges for the first three places
        if (index == 0) {
            indexCardView.setCardBackgroundColor(Color.parseColor("#ffb128"));
        } else if (index == 1) {
            indexCardView.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
        } else if (index == 2) {
            indexCardView.setCardBackgroundColor(Color.parseColor("#b7781b"));
        }

        if ("cls".equals(type)) {
            titleText.setText(item.optString("bk_unit_name"));
            contentText.setText(String.format("%s本", item.optInt("count")));
        } else if ("std".equals(type)) {
            titleText.setText(String.format("%s %s", item.optString("name_read"), item.optString("bk_unit_name")));
            contentText.setText(String.format("%s本", item.optInt("bktime")));
        }
        indexText.setText(String.valueOf(index + 1));

        return layout;
    }


    private void showAlert(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The cancel callback from ActionListener closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }


    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }


    /**
     * Asks for rows 0 to 10 of the ranking. The tag getWorkRank is what onSuccess matches, and a
     * JSONException while building inputs is only logged.
     */
    protected void loadWorkRank() {
        JSONObject inputs = new JSONObject();

        try {
            inputs.put("path", "web-cms_portal/service/oauth_data/l_work/select");
            inputs.put("method", "getWorkRank");
            inputs.put("schno", userInfo.getSchno());
            inputs.put("s_row", 0);
            inputs.put("e_row", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LibraryApi(this).queryOrUpdateAppPath("getWorkRank", session.getTargetUrlBase(), inputs, session.getAccessToken());
    }


    /**
     * Same path as loadWorkRank but with method getWorkStatistic and no row range; the tag
     * getWorkStatistic routes the reply in onSuccess.
     */
    protected void loadWorkStatistic() {
        JSONObject inputs = new JSONObject();

        try {
            inputs.put("path", "web-cms_portal/service/oauth_data/l_work/select");
            inputs.put("method", "getWorkStatistic");
            inputs.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LibraryApi(this).queryOrUpdateAppPath("getWorkStatistic", session.getTargetUrlBase(), inputs, session.getAccessToken());
    }



    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + ApiName + ", para = " + para + ", extra = " + extra);

        // Both cases use only the first array element, and an empty array leaves the views as they
        // were.
        switch (ApiName) {
            case "getWorkStatistic":
                if (para.length() > 0) {
                    JSONObject obj = para.optJSONObject(0);
                    String updateTime = obj.optString("data_update");
                    // Missing counts read as 0, and a missing data_update reads as an empty
                    // string. With today_work_peo 12 and today_work 30, the today line reads 12人 /
                    // 30冊.
                    int monthPeople = obj.optInt("month_work_peo");
                    int todayPeople = obj.optInt("today_work_peo");
                    int monthCount = obj.optInt("month_work");
                    int todayCount = obj.optInt("today_work");

                    todayTotalText.setText(String.format("%s人 / %s冊", todayPeople, todayCount));
                    monthTotalText.setText(String.format("%s人 / %s冊", monthPeople, monthCount));
                    updateTimeText.setText("最後更新 ".concat(updateTime));
                }
                break;
            case "getWorkRank":
                if (para.length() > 0)
                    showRanks(para.optJSONObject(0));
                break;
        }
    }


    @Override
    public void onFailure(JSONObject response, String ApiName) {
        try {
            progressDialog.dismiss();
            // Without a message key the unknown-error string is used. A message with no colon is
            // kept whole, since indexOf gives -1 and the cut starts at 0; E01:Timeout becomes
            // Timeout.
            String errorMessage = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keep only the part after the first colon of the server message
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            showAlert(getString(R.string.error), errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
