/*
 * Tests the project home screen of the edu_pmp module. Before each test it opens the screen as a
 * signed-in user and waits until the counts and the rights-dependent assign button have loaded.
 * The tests then check the count texts and the work batches. Taps on counts, batches, search and
 * "new" are read back as the intents they start.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class EduPmpHomepageActivityTest extends StandInTest {
    /**
     * Opened afresh before each test, so every test sees the same first load.
     */
    private EduPmpHomepageActivity home;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_pmp");
    }

    @Before
    public void open() throws Exception {
        home = ScreenViews.open(server, "t0001", "edu_pmp", EduPmpHomepageActivity.class);
        // Waiting on both the total text and the assign button means the counts and the rights are
        // loaded before any test reads the screen.
        AppTest.waitUntil(() -> "1件".equals(((TextView) home.findViewById(R.id.totalText)).getText().toString())
                && home.findViewById(R.id.assignBtn).getVisibility() == View.VISIBLE);
    }

    /** The counts, the work batches and my rights; a count or a batch opens its list. */
    @Test
    public void countsAndBatchesOpenTheirLists() throws Exception {
        assertEquals("承辦的案件 1件", ((TextView) home.findViewById(R.id.handleText)).getText().toString());
        assertEquals("我所關注的案件 0件", ((TextView) home.findViewById(R.id.followText)).getText().toString());
        RecyclerView batches = home.findViewById(R.id.recyclerView);
        // The bound row's text starts with "layout | ", which is removed so only the batch name
        // and its count are compared.
        assertEquals("113學年度第1梯次 | 1件", ModuleHome.texts(ScreenViews.bound(batches, 0)).replace("layout | ", ""));

        home.findViewById(R.id.inprogressBtn).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(EduPmpItemListActivity.class.getName(), list.getComponent().getClassName());
        // The count button opens the item list with value "inprogress" and the signed-in person as
        // JSON, whose teaid is 101.
        assertEquals("inprogress", list.getStringExtra("value"));
        assertEquals(101, new JSONObject(list.getStringExtra("person")).getInt("teaid"));

        ScreenViews.pause();
        // The batch row opens the same list, keyed by lib_uuid, with the batch id as the value.
        ScreenViews.row(batches, 0).findViewById(R.id.layout).performClick();
        list = shadowOf(home).getNextStartedActivity();
        assertEquals("lib_uuid", list.getStringExtra("key"));
        assertEquals("lib1", list.getStringExtra("value"));
    }

    /** The search dialog opens the found list; "new" opens a new project. */
    @Test
    public void searchAndNewProject() {
        ScreenViews.toolbar(home, R.id.searchBtn).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.keywordEdit)).setText("安全");
        ScreenViews.pause();
        // The dialog's own search button starts the search and passes key "search" with the typed
        // keyword.
        search.findViewById(R.id.searchBtn).performClick();
        Intent found = shadowOf(home).getNextStartedActivity();
        assertEquals("search", found.getStringExtra("key"));
        assertEquals("安全", found.getStringExtra("keyword"));

        ScreenViews.toolbar(home, R.id.newBtn).performClick();
        assertEquals(EduPmpItemNewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Some request to edupmp_person/select must carry schdept "01".
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("edupmp_person/select") && "01".equals(r.para.optString("schdept"))));
    }
}
