/*
 * Checks the supervisor's staff list for the month: the staff rows, the statistic line and the
 * request carrying the staff ID numbers. It then narrows the list through a clickable word in that
 * line and opens one person's record list, passing the person as JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class CounselingPeoListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    /** The supervised staff with the month's submitted counts; "已交" narrows the list; a person opens. */
    @Test
    public void staffWithMonthlySubmissions() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
        CounselingPeoListActivity screen = Robolectric.buildActivity(CounselingPeoListActivity.class, new Intent()).setup().get();
        RecyclerView staff = screen.findViewById(R.id.recyclerView);
        TextView stat = screen.findViewById(R.id.tv_stat);
        // The test treats a non-empty statistic line as the sign that loading has finished, and
        // both adapter rows are expected by then.
        AppTest.waitUntil(() -> stat.getText().length() > 0);
        assertEquals(2, staff.getAdapter().getItemCount());
        assertEquals("113/09 1人已交/1人未交/共2人", stat.getText().toString());
        // The staff ID numbers are sent as one comma-joined string in idnos, in this order.
        assertTrue(server.requests().stream().anyMatch(r -> "A100000001,D200000004".equals(r.para.optString("idnos"))));

        // The statistic text is a Spanned whose first ClickableSpan is taken to be the "已交" word.
        // Calling its onClick directly acts as a tap on that word without needing touch
        // coordinates.
        Spanned text = (Spanned) stat.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(stat);
        // The count drops from 2 to 1 with no wait in between, so the narrowing happens on the
        // device without waiting on a server reply.
        assertEquals(1, staff.getAdapter().getItemCount());
        ScreenViews.bound(staff, 0).findViewById(R.id.cardview).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CounselingRecordListActivity.class.getName(), next.getComponent().getClassName());
        // The chosen person travels as a JSON string in the peo extra, the same form
        // CounselingRecordListActivityTest passes in.
        assertEquals("陳美玲", new JSONObject(next.getStringExtra("peo")).getString("teaname"));
    }
}
