/*
 * Robolectric tests drive the project list screen against a school server seeded from the
 * "edu_pmp" data folder, with a sign-in before each test. Both tests build the screen through
 * open. open adds the auth, person and sublist extras that every launch carries, then waits until
 * the list holds its single matching row. The first test follows a count ("type"/"total"): it
 * checks the title, the request sent, the row text, the star stored in PmpLikeStore and the detail
 * intent. The second test follows a keyword search and checks its summary line.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.PmpLikeStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class EduPmpItemListActivityTest extends StandInTest {
    /**
     * Person JSON sent as the "person" extra on every launch; each of its three *_auth fields is
     * "1".
     */
    static final String PERSON = "{\"teaid\":101,\"name\":\"王大明\",\"idno\":\"A100000001\",\"create_auth\":\"1\",\"schdept_receive_auth\":\"1\",\"schdept_review_auth\":\"1\"}";

    @Override
    protected SchoolServer start() throws Exception {
        // The data folder chosen here decides which seeded rows the tests find, so the single-row
        // waits and the expected texts depend on it.
        return AppTest.server("edu_pmp");
    }

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every screen below opens with the session already set.
        AppTest.signIn(server, "t0001", "074601");
    }

    /** The projects of a count; a star follows one; a project opens its detail. */
    @Test
    public void projectsFollowedAndOpened() {
        EduPmpItemListActivity screen = open(new Intent().putExtra("key", "type").putExtra("value", "total"));
        RecyclerView items = screen.findViewById(R.id.recyclerView);
        assertEquals("全部案件", ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
        // The key/value extras become the request's "type" parameter; any recorded request
        // carrying "total" passes.
        assertTrue(server.requests().stream().anyMatch(r -> "total".equals(r.para.optString("type"))));
        // bound makes sure row 0 is laid out and bound before its text is read. "#113學年度第1梯次"
        // matches the libname that open puts in the sublist extra.
        String row = ModuleHome.texts(ScreenViews.bound(items, 0));
        assertTrue(row, row.contains("校園安全檢查") && row.contains("已填 1") && row.contains("#113學年度第1梯次"));

        // The star click must persist the row's uuid i1. The next line reads it back through
        // PmpLikeStore with the same screen as context.
        ScreenViews.row(items, 0).findViewById(R.id.followBtn).performClick();
        assertTrue(PmpLikeStore.getInstance(screen).isLiked("i1"));
        ScreenViews.row(items, 0).findViewById(R.id.layout).performClick();
        // Robolectric records the intent that the row click started instead of launching it, so
        // its target class and uuid extra can be checked directly.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduPmpItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("i1", detail.getStringExtra("uuid"));
    }

    /** A keyword search lists what it found. */
    @Test
    public void searchResults() {
        EduPmpItemListActivity screen = open(new Intent().putExtra("key", "search").putExtra("keyword", "安全"));
        // The summary reports one result because the wait in open has already required exactly one
        // row.
        assertEquals("搜尋 安全 共有1筆結果", ((TextView) screen.findViewById(R.id.resultText)).getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> "search".equals(r.para.optString("method"))));
    }

    /**
     * Shared launch extras are added to the caller's intent, so each test sets only its own key
     * and query. The sublist is a one-entry JSON array with uuid lib1.
     */
    private EduPmpItemListActivity open(Intent intent) {
        intent.putExtra("auth", "1").putExtra("person", PERSON).putExtra("sublist", "[{\"uuid\":\"lib1\",\"libname\":\"113學年度第1梯次\"}]");
        EduPmpItemListActivity screen = Robolectric.buildActivity(EduPmpItemListActivity.class, intent).setup().get();
        RecyclerView items = screen.findViewById(R.id.recyclerView);
        // Polls until the adapter holds exactly one row. Asserting earlier could read an adapter
        // that has not yet received the server's answer.
        AppTest.waitUntil(() -> items.getAdapter().getItemCount() == 1);
        return screen;
    }
}
