/*
 * A Robolectric test restarts the seeded project i1 for a chosen department with a new deadline
 * hour, signing in before it runs. The steps run in order. The test waits until the loaded project
 * fills the hour field, then checks that save without a department is refused. It then picks the
 * second department in the department dialog and chooses an hour from the hour dialog. Finally it
 * checks that the stored row holds that department and deadline and that a "restart" request was
 * sent.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EduPmpItemRestartActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_pmp");
    }

    @Before
    public void signIn() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
    }

    /** A concluded project is restarted for a department with a new deadline; none chosen gets the code's message. */
    @Test
    public void restartForChosenDepartment() throws Exception {
        // uuid "i1" selects which seeded edupmp_item the screen loads and later updates.
        EduPmpItemRestartActivity screen = Robolectric.buildActivity(EduPmpItemRestartActivity.class,
                new Intent().putExtra("uuid", "i1")).setup().get();
        TextView hour = screen.findViewById(R.id.hourText);
        // hourText shows "17" only once the project has loaded. Pressing save earlier would test
        // an unloaded screen.
        AppTest.waitUntil(() -> "17".equals(hour.getText().toString()));
        ScreenViews.own(screen, R.id.saveBtn).performClick();
        // No department has been chosen yet, so save is refused before any request is sent.
        assertEquals("請新增承辦單位", ShadowToast.getTextOfLatestToast());

        ScreenViews.pause();
        screen.findViewById(R.id.deptBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView depts = dialog.findViewById(R.id.recyclerView);
        ((CheckBox) ScreenViews.row(depts, 1).findViewById(R.id.checkBox)).setChecked(true);
        // This is the dialog's own save button; it writes the choice back to deptText on the
        // screen.
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("學務處", ((TextView) screen.findViewById(R.id.deptText)).getText().toString());

        ScreenViews.pause();
        ScreenViews.own(screen, R.id.hourBtn).performClick();
        // clickOnItem(9) picks list entry 9 of the hour dialog, which becomes hour 09 in the
        // stored rply_time.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        ScreenViews.pause();
        ScreenViews.own(screen, R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("資料處理成功", ShadowToast.getTextOfLatestToast());
        // The row is found by uuid rather than by position, so its place in the seeded list does
        // not matter.
        JSONObject item = server.rows("edupmp_item").stream().filter(r -> "i1".equals(r.optString("uuid"))).findFirst().get();
        assertEquals("02", item.getString("schdeptarray"));
        assertEquals("202409300900", item.getString("rply_time"));
        assertTrue(server.requests().stream().anyMatch(r -> "restart".equals(r.para.optString("method"))));
    }
}
