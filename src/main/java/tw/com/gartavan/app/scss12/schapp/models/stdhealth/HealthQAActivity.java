/*
 * Shows a health question-and-answer screen with a header toolbar fragment, a tag list fragment,
 * an underlined link text and a vertical list of collapsible question rows. onCreate caches the
 * app, account, inflater and a shared row layout, then initialize binds views, installs both
 * fragments and selects tag 0 so the first list is drawn. Selecting a tag records it in
 * currentIndex, sets the link text and refills the list from HealthCommon question data. The
 * link's click handler reads currentIndex to decide which external flyer page to open. The
 * ActionListener callbacks start HealthAnnActivity on confirm and close the screen on cancel.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.model.AccountData;

import app.health.HealthCommon;

import app.data.AccountRepository;

import app.base.NetworkStatusActivity;

public class HealthQAActivity extends NetworkStatusActivity implements ActionListener, TagSelectListener {

    private SchoolApp schoolApp;
    private AccountData accountData;
    private LayoutInflater inflater;
    private LinearLayout listContainer;
    private AlleTextView linkText;
    /**
     * One LayoutParams instance (wrap_content in both directions, weight 1) is reused for every
     * inflated question row.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Starts at 0. onTagSelected writes it and the link click handler reads it, so the link always
     * follows the last selected tag.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_health_q_a);
        SchoolApp.getInstance().registerActivity(this);

        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        itemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);

        initialize();
    }

    /**
     * The order matters: onTagSelected writes to linkText and listContainer, so bindViews must run
     * first or the initial selection would dereference null fields.
     */
    private void initialize() {
        bindViews();
        setupHeader();
        setupTabs();
        onTagSelected(0);
    }

    private void bindViews() {
        listContainer = findViewById(R.id.linearLayout);

        linkText = findViewById(R.id.tv_link);
        // Sets the text paint's flags to the underline flag so the link draws underlined.
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the flyer list matching the currently selected tab
                switch (currentIndex) {
                    // Tag 0 opens one of two topic pages depending on isNtpcApp. Indexes other
                    // than 0, 1 and 2 match no case, so the click does nothing.
                    case 0:
                        Intent baby;
                        if(HealthCommon.isNtpcApp(HealthQAActivity.this)) {
                            baby = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/eye/hygiene/flyer/list"));
                        } else{
                            baby = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list"));
                        }
                        startActivity(baby);
                        break;

                    case 1:
                        Intent oral = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list"));
                        startActivity(oral);
                        break;

                    case 2:
                        Intent move = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list"));
                        startActivity(move);
                        break;
                }
            }
        });
    }

    /**
     * Builds a JSONArray of objects, each holding one label under the "tagName" key. isNtpcApp
     * yields three labels and otherwise one, so the tag count decides which onTagSelected indexes
     * can occur.
     */
    private void setupTabs() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment tabs = manager.findFragmentById(R.id.modeltabLayout);
        JSONArray mArray = new JSONArray();
        String[] strings;
        if(HealthCommon.isNtpcApp(this)) {
            strings = new String[]{"\u8996\u529b\u4fdd\u5065\u5c0f\u63d0\u9192", "\u53e3\u8154\u4fdd\u5065\u5c0f\u63d0\u9192", "\u5065\u5eb7\u9ad4\u4f4d\u5c0f\u63d0\u9192"};
        } else{
            strings = new String[]{"\u4fdd\u5065\u5c0f\u63d0\u9192"};
        }
        for (int i = 0; i < strings.length; i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tagName", strings[i]);
                mArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If the container already holds a fragment it is replaced rather than added, so running
        // setup again does not stack a second tag list on top.
        if (tabs == null) {
            transaction.add(R.id.modeltabLayout, TagListFragment.newInstance(mArray, 0));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltabLayout, TagListFragment.newInstance(mArray, 0));
            transaction.commit();
        }
    }

    private void setupHeader() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment header = manager.findFragmentById(R.id.modeltopLayout);
            String title = HealthCommon.getInstance().getHealthTitle(this, false);

            // The icon id stays 0 unless isNtpcApp is true, so other builds pass 0 to the toolbar.
            int imgId = 0;
            if(HealthCommon.isNtpcApp(this)) {
                imgId = R.drawable.icon_ann_white2;
            }

            // Uses the same add-or-replace rule as setupTabs, so the container never holds two
            // toolbars.
            if (header == null) {
                transaction.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstance(title, 0, imgId));
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstance(title, 0, imgId));
                transaction.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the container first, so each call shows only the given list. An empty list leaves the
     * container empty.
     */
    private void showItems(List<JSONObject> qa) {
        listContainer.removeAllViews();
        for (final JSONObject object : qa) {
            // Inflating with a null parent ignores the row root's XML layout attributes, which is
            // why itemLayoutParams is applied to the row before it is added.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.item_health_qa, null);

            LinearLayout innerBtn = item.findViewById(R.id.linear_question);
            final AlleTextView indexText = item.findViewById(R.id.tv_index);
            final AlleTextView titleText = item.findViewById(R.id.tv_title);
            final ImageView iconView = item.findViewById(R.id.img_icon);
            final CardView answerCard = item.findViewById(R.id.cardview_answer);
            final AlleTextView answerText = item.findViewById(R.id.tv_answer);

            // optInt and optString fall back to 0 and an empty string when a key is missing, so a
            // malformed entry still produces a row.
            int id = object.optInt("id");
            String q = object.optString("question");
            String a = object.optString("answer");

            // For example, an id of 7 yields the label "Q7.", and a missing id yields "Q0.".
            indexText.setText(String.format("Q%s.", id));
            titleText.setText(q);

            answerText.setText(a);

            // Toggles the answer card open or closed
            innerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row keeps its open or closed state only in the answer card's
                    // visibility. Closed shows a right chevron and dark title text, and open shows
                    // a down chevron and accent-colored title text.
                    if (answerCard.getVisibility() == View.VISIBLE) {
                        answerCard.setVisibility(View.GONE);
                        iconView.setImageResource(R.drawable.icon_chevron_right);
                        titleText.setTextColor(Color.parseColor("#464646"));
                    } else {
                        answerCard.setVisibility(View.VISIBLE);
                        iconView.setImageResource(R.drawable.icon_chevron_down);
                        titleText.setTextColor(Color.parseColor("#007b9f"));
                    }
                }
            });

            item.setLayoutParams(itemLayoutParams);
            listContainer.addView(item);
        }
    }

    @Override
    public void onConfirm() {
        // Starts HealthAnnActivity without finishing this one, so back navigation returns here.
        startActivity(new Intent(this, HealthAnnActivity.class));
    }

    @Override
    public void onCancel() {
        // Cancel closes this screen.
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onTagSelected(int index) {
        // currentIndex is stored before the switch, so the link target follows the selected tag
        // even when the list is not redrawn.
        currentIndex = index;
        String buttonStr;
        List<JSONObject> answer;

        switch (index) {
            case 0:
                buttonStr = "\u81fa\u7063\u5065\u5eb7\u4fc3\u9032\u5b78\u6821\u7db2\u7ad9";
                linkText.setText(buttonStr);
                // For tag 0, the list is reloaded only under isNtpcApp and otherwise keeps its
                // current rows.
                if(HealthCommon.isNtpcApp(this)) {
                    answer = HealthCommon.getInstance().getQuestions("sight");
                    showItems(answer);
                }
                break;

            case 1:
                buttonStr = "\u81fa\u7063\u5065\u5eb7\u4fc3\u9032\u5b78\u6821\u7db2\u7ad9";
                // Tags 1 and 2 always reload the list from the "tooth" and "health" question sets.
                answer = HealthCommon.getInstance().getQuestions("tooth");
                linkText.setText(buttonStr);
                showItems(answer);
                break;

            case 2:
                buttonStr = "\u81fa\u7063\u5065\u5eb7\u4fc3\u9032\u5b78\u6821\u7db2\u7ad9";
                answer = HealthCommon.getInstance().getQuestions("health");
                linkText.setText(buttonStr);
                showItems(answer);
                break;
        }
    }
}
