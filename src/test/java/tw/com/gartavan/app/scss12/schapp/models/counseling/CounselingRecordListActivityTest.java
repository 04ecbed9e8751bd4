/*
 * Checks the record list for a person passed as JSON in the peo extra. open() builds the screen
 * and waits for the single month row that both tests start from. The signed-in user's own list
 * allows adding and offers a print link, while another person's list is read-only. Tapping a month
 * row swaps the same RecyclerView to that month's records.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class CounselingRecordListActivityTest extends StandInTest {
    /**
     * The signed-in user's own person record. Its enc_idno is the last segment of the print
     * address checked below.
     */
    private static final String ME = "{\"idno\":\"A100000001\",\"teaname\":\"王大明\",\"serv_desc\":\"督導\",\"enc_idno\":\"e101\"}";

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    @Before
    public void signIn() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
    }

    /** My records by month; a month lists its records, with the print link; a record opens. */
    @Test
    public void myRecordsByMonth() {
        CounselingRecordListActivity screen = open(ME);
        RecyclerView records = screen.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_add).getVisibility());
        assertTrue(server.requests().stream().anyMatch(r -> "A100000001".equals(r.para.optString("teaidno"))));
        // The first row groups records by month and shows the month with its record count of 2.
        assertEquals("113年09月 | 2", ModuleHome.texts(ScreenViews.bound(records, 0)));

        ScreenViews.bound(records, 0).findViewById(R.id.cardview).performClick();
        // After the month tap the title sums up the month, the person, the role and the record
        // count.
        assertEquals("113年09月 王大明督導 工作記錄表 共2筆", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        screen.findViewById(R.id.tv_month).performClick();
        String print = shadowOf(screen).getNextStartedActivity().getDataString();
        // The print link opens as a data URI. The regex strips one segment, the month segment and
        // the enc_idno from the end, so the rest can be compared exactly.
        assertEquals(server.getBaseUrl() + "074601/module/counseling/module/counseling/a4/workRecPrint/", print.replaceAll("[^/]+/202409/e101$", ""));

        // After the month tap the list holds that month's records, so row 0 is now record r1, and
        // its type travels as worklib_desc.
        ScreenViews.bound(records, 0).findViewById(R.id.cardview).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CounselingRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra("uuid"));
        assertEquals("個別諮商", next.getStringExtra("worklib_desc"));
    }

    /** Another person's records (from the staff list) can be read but not added to. */
    @Test
    public void othersRecordsOnlyRead() {
        // Another person with no enc_idno. For them the add button is hidden.
        CounselingRecordListActivity screen = open("{\"idno\":\"D200000004\",\"teaname\":\"陳美玲\",\"serv_desc\":\"專輔\"}");
        assertEquals(View.GONE, screen.findViewById(R.id.tv_add).getVisibility());
        RecyclerView records = screen.findViewById(R.id.recyclerView);
        ScreenViews.bound(records, 0).findViewById(R.id.cardview).performClick();
        assertEquals("家長諮詢", ((TextView) ScreenViews.bound(records, 0).findViewById(R.id.tv_title)).getText().toString());
    }

    private CounselingRecordListActivity open(String peo) {
        CounselingRecordListActivity screen = Robolectric.buildActivity(CounselingRecordListActivity.class,
                new Intent().putExtra("peo", peo)).setup().get();
        RecyclerView records = screen.findViewById(R.id.recyclerView);
        // Both tests start from one month row, so the wait ends once that grouping is bound.
        AppTest.waitUntil(() -> records.getAdapter().getItemCount() == 1);
        return screen;
    }
}
