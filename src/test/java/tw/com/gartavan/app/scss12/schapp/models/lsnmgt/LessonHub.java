/*
 * Drives the app from sign-in to a lesson's hub screen the way a user reaches it, then picks
 * entries from the hub's menu. open signs in through SignedInHome and starts the timetable from
 * the home tile's intent. It clicks the lesson row and checks that the intent names the expected
 * subject. It then builds the hub and blocks until the hub has sent both selects that its loading
 * starts with. tool waits for a named menu row, clicks it and returns the intent it started, which
 * the caller builds into the next activity. item is the row lookup that tool uses.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/** A teacher's own lesson opened as the app opens it: home grid, timetable, the lesson's hub. */
public final class LessonHub {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private LessonHub() {
    }

    /** Signs USERNAME in, opens 教學課表 and taps the teacher's one lesson (named SUBJECT). */
    public static LsnmgtDetailActivity open(SchoolServer server, String username, String subject) throws Exception {
        HomePageNewActivity home = SignedInHome.open(server, username, "web-lsnmgt");
        LsnmgtListNewActivity timetable = Robolectric.buildActivity(LsnmgtListNewActivity.class,
                SignedInHome.tap(home, "web-lsnmgt")).setup().get();
        // Clicks and adapter counts go to the inner ListView from getRefreshableView, since the
        // pull-to-refresh wrapper itself is not the list.
        ListView list = ((PullToRefreshListView) timetable.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // the loading header, the day's header and the teacher's own lesson
        AppTest.waitUntil(() -> list.getAdapter().getCount() == 3);
        // Position 2 skips the two header rows counted above and lands on the lesson row.
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(timetable).getNextStartedActivity();
        // The lesson travels as a JSON string in the "data" extra; checking its subname confirms
        // the click hit the intended lesson before the hub is built.
        assertEquals(subject, new JSONObject(open.getStringExtra("data")).getString("subname"));
        LsnmgtDetailActivity detail = Robolectric.buildActivity(LsnmgtDetailActivity.class, open).setup().get();
        // Path suffixes are matched, so the check ignores the server's URL prefix; tool still
        // waits separately for the menu rows themselves.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("niesetallot/select"))
                && server.requests().stream().anyMatch(r -> r.path.endsWith("web-stdchk/rollcall/select")));
        return detail;
    }

    /** Taps TITLE in the hub's menu (once the replies that build the menu have put it there) and returns the intent it sends. */
    public static Intent tool(LsnmgtDetailActivity detail, String title) {
        // The menu fills in after server replies, so item can return null at first; without this
        // wait the click below would dereference null.
        AppTest.waitUntil(() -> item(detail, title) != null);
        item(detail, title).findViewById(R.id.layout).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap's intent
        // can be taken only once.
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Walks every adapter position through Rows.view, so rows that are not laid out are found too;
     * returns null when no title matches, which the wait in tool polls on.
     */
    private static View item(LsnmgtDetailActivity detail, String title) {
        RecyclerView menu = detail.findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View item = Rows.view(menu, i);
            // Titles are compared exactly, so any difference in the menu text makes the lookup
            // return null.
            if (title.equals(((TextView) item.findViewById(R.id.titleText)).getText().toString())) {
                return item;
            }
        }
        return null;
    }
}
