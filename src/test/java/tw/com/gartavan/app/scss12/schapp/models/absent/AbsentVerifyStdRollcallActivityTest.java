/*
 * Starts from the class teacher's roll-call page, follows the pending-approval notice into
 * AbsentVerifyStdRollcallActivity, confirms the cadre's lesson roll call, and checks the update
 * the server receives.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/** The teacher approves a roll call that a student cadre took (課堂點名核可). */
@RunWith(RobolectricTestRunner.class)
public class AbsentVerifyStdRollcallActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    @Test
    public void teacherApprovesCadreRollcall() throws Exception {
        Intent intent = Screen.openFromHome(server, "t0001", "web-absent");
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        // The notice shows one cadre roll call waiting for approval, and clicking its layout
        // starts the verify screen.
        Screen.awaitText(() -> Screen.root(main), "您有 1 筆 課堂點名待核可");
        Screen.click(Screen.own(main, R.id.stdRollcallLayout));
        Intent verifyIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AbsentVerifyStdRollcallActivity.class.getName(), verifyIntent.getComponent().getClassName());

        AbsentVerifyStdRollcallActivity verify = Robolectric.buildActivity(AbsentVerifyStdRollcallActivity.class, verifyIntent).setup().get();
        Screen.awaitText(() -> Screen.root(verify), "(林小華");
        View root = Screen.root(verify);
        assertTrue(Screen.allTexts(root), Screen.shows(root, "第三節 一年一班 數學"));
        assertTrue(Screen.shows(root, "缺曠 1人"));

        // The row is found by the cadre's shown name, and its confirmBtn sends the approval.
        Screen.tapId(Screen.row((ViewGroup) Screen.own(verify, R.id.recyclerView), "(林小華"), R.id.confirmBtn);
        SchoolServer.Request sent = Screen.awaitCall(server, "stabsentlsn/update");
        assertEquals("101", sent.para.getString("classid"));
        // The update names class 101, year "1" and lesson order 3 of the day.
        assertEquals("1", sent.para.getString("year"));
        assertEquals(3, sent.para.getInt("absorder"));
        assertEquals("20241007", sent.para.getString("date"));
        // A third cadre_rollcall/select shows the list was fetched again after the approval.
        AppTest.waitUntil(() -> Screen.count(server, "cadre_rollcall/select") == 3);
    }
}
