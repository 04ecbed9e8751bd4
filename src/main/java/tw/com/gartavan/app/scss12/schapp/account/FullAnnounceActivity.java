/*
 * Shows announcements from a JSON string extra one at a time, with title, content and date.
 * onCreate reads the extras, binds views, shows the first entry and wires the confirm button. Each
 * confirm tap advances currentIndex until the last entry, after which closeAnnouncement passes the
 * array to AnnounceStore and finishes. When the "blocked" extra is true, closing only shows a
 * maintenance toast, and back must be pressed twice within two seconds to exit.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import app.data.AnnounceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.util.DateTools;

import app.base.NetworkStatusActivity;

public class FullAnnounceActivity extends NetworkStatusActivity
{
    private AlleTextView titleView;
    private AlleTextView dateView;
    private AlleTextView contentView;
    private AlleTextView confirmView;

    private JSONArray showData;
    /**
     * Index into showData of the entry on screen, from 0 to totalCount - 1 once loading succeeds.
     */
    private int currentIndex = 0;
    private int totalCount = 0;
    private boolean blocked = false;

    /**
     * Set by the first back press in blocked mode and cleared by the timer task two seconds later.
     */
    private boolean backPressPending = false;
    private final Timer timer = new Timer();

    static void setBackPressPending(FullAnnounceActivity activity, boolean value)
    {
        activity.backPressPending = value;
    }

    static void onConfirmClick(FullAnnounceActivity activity)
    {
        activity.showNext();
    }

    private void showNext()
    {
        // With three entries, taps move the index from 0 to 1 to 2, and a tap at index 2 meets 2
        // >= 2 and closes. If loading failed, totalCount is 0, so any tap closes.
        if (currentIndex >= totalCount - 1)
        {
            closeAnnouncement();
            return;
        }

        currentIndex += 1;

        try
        {
            showCurrentAnnouncement();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void readIntentExtras()
    {
        String showDataStr = getIntent().getStringExtra("showData");
        blocked = getIntent().getBooleanExtra("blocked", false);

        try
        {
            // A missing or malformed extra leaves showData null, which loadAnnouncements treats as
            // nothing to show.
            showData = new JSONArray(showDataStr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadAnnouncements() throws JSONException
    {
        if (showData == null)
        {
            closeAnnouncement();
            return;
        }

        if (showData.length() < 1)
        {
            closeAnnouncement();
            return;
        }

        // totalCount is set only here, so it stays 0 when the list is null or empty.
        totalCount = showData.length();
        showCurrentAnnouncement();
    }

    private void setupListeners()
    {
        confirmView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onConfirmClick(FullAnnounceActivity.this);
            }
        });
    }

    private void bindViews()
    {
        titleView = (AlleTextView) findViewById(R.id.titleText);
        dateView = (AlleTextView) findViewById(R.id.dateText);
        contentView = (AlleTextView) findViewById(R.id.contentText);
        confirmView = (AlleTextView) findViewById(R.id.confirmBtn);
    }

    private void showCurrentAnnouncement() throws JSONException
    {
        AppLog.log("FullAnnounceActivity", "setAnnView " + currentIndex);

        JSONObject ann = showData.getJSONObject(currentIndex);

        titleView.setText(ann.optString("title"));
        contentView.setText(ann.optString("content"));
        dateView.setText(DateTools.formatWithPattern(ann.optString("sdate"), false, "7"));
    }

    public void closeAnnouncement()
    {
        // In blocked mode the activity stays open on the current entry.
        if (!blocked)
        {
            AnnounceStore.getInstance(this).saveAnnouncements(showData);
            this.finish();
        }
        else
        {
            Toast.makeText(this, "主機目前維護中", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Outside blocked mode, back acts like the final confirm tap.
        if (blocked)
        {
            if (backPressPending == false)
            {
                backPressPending = true;
                Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();

                //計時器
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        setBackPressPending(FullAnnounceActivity.this, false);
                    }
                };
                // Once the flag resets, the next press starts the confirmation again instead of
                // exiting.
                timer.schedule(task, 2000L); //延遲時間設為2秒
            }
            else
            {
                finish();
                // finishAffinity also closes the activities below this one in the task, so the app
                // exits instead of returning to an earlier screen.
                finishAffinity();
            }
        }
        else
        {
            closeAnnouncement();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_announce);

        try
        {
            // The extras are read first because loadAnnouncements relies on showData and
            // closeAnnouncement relies on blocked.
            readIntentExtras();
            bindViews();
            loadAnnouncements();
            setupListeners();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
