/*
 * Shows one homework entry as a summary card and asks the server for the students' status on it.
 * onCreate sets the layout and calls initData. initData parses the JSON passed in the "obj" extra,
 * finds the container, installs the toolbar, builds the card, and last sends getHwkStdStatus with
 * the "hwk_uuid" extra. The card is built from the parsed extra alone, so it is on screen before
 * any reply arrives. Replies are logged and close the progress dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassBookApi;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CommHwkClsActivity extends AppCompatActivity implements ApiCallback , TabCallback
{

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Homework shown on the card, parsed from the "obj" string extra. It stays null when the extra
     * is missing or is not valid JSON, since the parse error is only logged.
     */
    private JSONObject clsHomework;

    private void readHomeworkExtra()
    {
        if (getIntent().hasExtra("obj"))
        {
            try
            {
                clsHomework = new JSONObject(getIntent().getStringExtra("obj"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after setContentView because bindContainer looks up R.id.linear, and container must
     * be set before buildHomeworkCard adds to it.
     */
    private void initData()
    {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readHomeworkExtra();
        bindContainer();
        setupToolbarFragment();
        buildHomeworkCard();
        requestHwkStatus();
    }

    /**
     * Inflates item_hwk2 against the container for its layout params without attaching it, and
     * lets WeldaLorCards fill it from clsHomework. It then hides the time row and the correct and
     * more buttons, and sets black text on the six title and count views.
     */
    private void buildHomeworkCard()
    {
        View itemView = inflater.inflate(R.layout.item_hwk2, container, false);
        View cardView = WeldaLorCards.bindHwkActionCard(this, itemView, clsHomework);
        CardView card = cardView.findViewById(R.id.cardview);
        AlleTextView tvTitleAll = cardView.findViewById(R.id.tv_title_all);
        AlleTextView tvTitleDone = cardView.findViewById(R.id.tv_title_done);
        AlleTextView tvTitleUndone = cardView.findViewById(R.id.tv_title_undone);
        AlleTextView tvCountAll = cardView.findViewById(R.id.tv_count_all);
        AlleTextView tvCoundDone = cardView.findViewById(R.id.tv_count_done);
        AlleTextView tvCountUndone = cardView.findViewById(R.id.tv_count_undone);
        View time = cardView.findViewById(R.id.linear_time);
        time.setVisibility(View.GONE);
        View correct = cardView.findViewById(R.id.card_correct);
        correct.setVisibility(View.GONE);
        View more = cardView.findViewById(R.id.card_more);
        more.setVisibility(View.GONE);

        // Applied after bindHwkActionCard, so this background and these text colors win over any
        // it set.
        card.setCardBackgroundColor(Color.parseColor("#e0e7fe"));
        tvTitleAll.setTextColor(Color.BLACK);
        tvTitleDone.setTextColor(Color.BLACK);
        tvTitleUndone.setTextColor(Color.BLACK);
        tvCountAll.setTextColor(Color.BLACK);
        tvCoundDone.setTextColor(Color.BLACK);
        tvCountUndone.setTextColor(Color.BLACK);

        container.addView(cardView);
    }

    private void bindContainer()
    {
        container = findViewById(R.id.linear);
    }

    private void setupToolbarFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            ToolbarFragment toolbarFragment = new ToolbarFragment(this);
            if (fragment == null)
            {
                transaction.add(R.id.modeltopLayout, toolbarFragment);
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, toolbarFragment);
                transaction.commitAllowingStateLoss();
            }

            toolbarFragment
                    .setIcon(R.drawable.icon_record_w2)
                    .setTitle("班級生活圈");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the method and the "hwk_uuid" extra. If the extra is absent, getStringExtra gives
     * null, and JSONObject.put with a null value removes the key, so the body has no hwk_uuid.
     */
    private void requestHwkStatus()
    {
        JSONObject postObj = new JSONObject();
        try
        {
            postObj.put("method", "getHwkStdStatus");
            postObj.put("hwk_uuid", getIntent().getStringExtra("hwk_uuid"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        new ClassBookApi(this).selectClassHomeworkProc("getHwkStdStatus", session.getTargetUrlBase(),postObj, session.getAccessToken());
    }

    @Override
    public void onRequestStart()
    {

    }

    @Override
    public void onSuccess(JSONArray datas, String ApiName, JSONObject obj)
    {
        AppLog.debug(simpleName , "ApiName = " + ApiName + ", para = " + datas +", extra = " + obj);
        // Dismissed for every reply, whatever the API name.
        progressDialog.dismiss();
        switch (ApiName)
        {
            case "getHwkStdStatus":

                break;
        }
    }

    @Override
    public void onFailure(JSONObject obj, String ApiName)
    {
        try
        {
            progressDialog.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(String name, int position)
    {

    }

    @Override
    public void onClose()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_cls);

        SchoolApp.getInstance().registerActivity(this);
        initData();

    }
}
