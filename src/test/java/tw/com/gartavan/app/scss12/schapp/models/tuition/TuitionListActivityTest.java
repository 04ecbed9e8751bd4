/*
 * One Robolectric test opens the tuition list through the intent HomeGrid.open builds for user
 * t0001 from the home grid. It then checks an unpaid row and follows that row into its detail.
 */
package tw.com.gartavan.app.scss12.schapp.models.tuition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;

@RunWith(RobolectricTestRunner.class)
public class TuitionListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("tuition");
    }

    /** The (sample) tuition list from the home grid, and a row's detail. */
    @Test
    public void listOpensDetail() {
        Intent open = HomeGrid.open(server, "t0001", "tuition");
        TuitionListActivity list = Robolectric.buildActivity(TuitionListActivity.class, open).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // All ten rows are counted right after setup, with no wait, so the list must be filled as
        // the activity starts.
        assertEquals(10, rows.getAdapter().getItemCount());
        View unpaid = HomeGrid.row(rows, 2);
        assertEquals("尚未繳費", ((TextView) unpaid.findViewById(R.id.statusText)).getText().toString());
        // The click goes to the row's layout view. The detail activity is built by hand from the
        // intent the list started, because Robolectric only records started activities.
        unpaid.findViewById(R.id.layout).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        TuitionDetailActivity screen = Robolectric.buildActivity(TuitionDetailActivity.class, detail).setup().get();
        assertEquals("彰化縣立青山國民小學", ((TextView) screen.findViewById(R.id.schnameText)).getText().toString());
    }
}
