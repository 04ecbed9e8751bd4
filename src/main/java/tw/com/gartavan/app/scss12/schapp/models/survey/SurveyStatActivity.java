/*
 * Shows the answer statistics of one survey. onCreate installs the toolbar and fills the header
 * from the session profile through showSurvey, then calls loadStat. loadStat shows the progress
 * dialog and sends the intent's "param" JSON through SurveyApi. The reply comes back through this
 * activity as ApiCallback: onSuccess for "getResult" rebuilds the rows in statLayout through
 * showStat, and onFailure shows an alert. The back key and onCancel close the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.NumberFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Answer statistics of a survey: the survey comes from SchoolApp's profile slot, where
 * SurveyDetailActivity left it, and the query ("param": method "stat" and the survey uuid) from
 * the intent. The answer counts head the page; each question follows with its options and how
 * many chose them (or the number of answers, for a free-text question).
 */
public class SurveyStatActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * NumberFormat for the default locale, so counts get grouping separators; for example 1234
     * becomes "1,234" in a locale that groups with commas.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance();
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private LinearLayout statLayout;
    private AlleTextView noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_stat);
        session = SchoolApp.getInstance();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The toolbar fragment is added the first time and replaced when the container already
        // holds one, as after a recreate, so only one toolbar is ever present.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("填答統計", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("填答統計", 4));
        }
        // Allowing state loss lets the commit go through even after the state has been saved; the
        // transaction may then be lost if the activity is restored.
        ft.commitAllowingStateLoss();

        statLayout = findViewById(R.id.statLayout);
        noDataText = findViewById(R.id.nodata);
        // The profile object must be set at this point, because showSurvey calls methods on it
        // directly.
        showSurvey(session.getUserProfile());

        // The dialog has to exist before loadStat, which shows it at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        loadStat();
    }

    private void showSurvey(JSONObject survey) {
        AlleTextView titleText = findViewById(R.id.titleText);
        AlleTextView countText = findViewById(R.id.countText);
        titleText.setText(survey.optString("name"));
        JSONObject calc = survey.optJSONObject("calc");
        // If there is no "calc" object, the count line keeps its layout text; any missing field
        // inside "calc" prints as 0.
        if (calc != null) {
            countText.setText(String.format("全部%s人，已填寫%s人，未填寫%s人",
                    numberFormat.format(calc.optInt("total")),
                    numberFormat.format(calc.optInt("finished")),
                    numberFormat.format(calc.optInt("unfinished"))));
        }
    }

    protected void loadStat() {
        progressDialog.show();
        try {
            String param = getIntent().getStringExtra("param");
            // A missing extra sends an empty JSON object. Text that is not valid JSON throws; the
            // catch closes the dialog and sends no request, leaving only the header on the page.
            JSONObject para = param == null ? new JSONObject() : new JSONObject(param);
            // The call returns at once; the result arrives later in onSuccess or onFailure.
            new SurveyApi(this).getSurveyResult(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * padding is the left inset in px, 16 for question rows and 48 for option rows; the other
     * sides are fixed.
     */
    private void addText(String text, int padding) {
        AlleTextView row = new AlleTextView(this);
        row.setPadding(padding, 8, 16, 8);
        row.setText(text);
        statLayout.addView(row);
    }

    /**
     * A question names its options either as an array of {name|option|title, count} or as an
     * object of option → count.
     */
    private void showStat(JSONArray data) {
        // Removing the old rows makes a repeated result replace the list instead of adding to it.
        statLayout.removeAllViews();
        noDataText.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < data.length(); i++) {
            JSONObject question = data.optJSONObject(i);
            if (question == null) continue;
            // Takes the first of "title", "question" and "name" that is present; for
            // {"question":"Q","name":"N"} the title is "Q".
            String title = question.optString("title", question.optString("question", question.optString("name")));
            // Numbering uses the array index, so an entry that is not an object still uses up its
            // number.
            addText(String.format("%d. %s", i + 1, title), 16);
            // "options" is used whenever that key exists, even if its value is neither an array
            // nor an object; in that case the count branch below is tried.
            Object options = question.has("options") ? question.opt("options") : question.opt("list");
            if (options instanceof JSONArray) {
                JSONArray list = (JSONArray) options;
                for (int j = 0; j < list.length(); j++) {
                    JSONObject option = list.optJSONObject(j);
                    if (option == null) {
                        // An entry that is a plain value, not an object, is shown as text with no
                        // count.
                        addText(list.optString(j), 48);
                        continue;
                    }
                    String name = option.optString("name", option.optString("option", option.optString("title")));
                    // For {"option":"A","count":3} this shows A, the separator and 3 with the
                    // unit; a missing count shows 0.
                    addText(String.format("%s：%s人", name, numberFormat.format(option.optInt("count"))), 48);
                }
            } else if (options instanceof JSONObject) {
                JSONObject map = (JSONObject) options;
                for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                    String name = it.next();
                    addText(String.format("%s：%s人", name, numberFormat.format(map.optInt(name))), 48);
                }
            } else if (question.has("count")) {
                addText(String.format("作答%s人", numberFormat.format(question.optInt("count"))), 48);
            }
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        progressDialog.dismiss();
        // Results under any other api name only close the dialog.
        if (apiName.equals("getResult")) {
            showStat(para);
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        // Only the text after the first ":" is shown, so "E1:Timeout" shows as "Timeout"; with no
        // colon, indexOf gives -1 and the whole message is kept.
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, not the auto-repeats of a held key, and it leaves
        // through onCancel like the toolbar does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
