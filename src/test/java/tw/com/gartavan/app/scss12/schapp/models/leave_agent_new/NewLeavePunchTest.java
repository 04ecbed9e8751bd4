/*
 * Exercises online punching, starting from the home page hot key rather than from the module
 * dashboard. The punch screen shows today's sign-in time, the client IP, the earliest sign-out
 * time and today's overtime groups. The test punches in, then punches out, and finally signs in to
 * an overtime group. Each step waits for its toast and then checks what the server recorded.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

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
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class NewLeavePunchTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** The home page's punch button; punching in and out, and in for today's overtime. */
    @Test
    public void punchInAndOut() throws Exception {
        // The home page is opened as account t0001; the punch hot key appears only after the home
        // grid has loaded, hence the wait.
        HomePageNewActivity home = ModuleTestKit.home(server, "t0001");
        AppTest.waitUntil(() -> ScreenViews.hotKey(home, "線上打卡") != null);
        ScreenViews.hotKey(home, "線上打卡").performClick();
        // The activity launched by the hot key is rebuilt from the intent the home page recorded,
        // so the punch screen gets exactly the extras the real tap would pass.
        NewLeavePunch punch = Robolectric.buildActivity(NewLeavePunch.class,
                NewLeaveAgentActivityTest.next(home, NewLeavePunch.class)).setup().get();
        RecyclerView overtime = punch.findViewById(R.id.recyclerView);
        // Both the overtime list and the sign-in text come from server replies that can arrive in
        // either order, so the wait covers both before anything is read.
        AppTest.waitUntil(() -> overtime.getAdapter().getItemCount() == 1
                && NewLeaveAgentActivityTest.text(punch, R.id.inText).equals("今日簽到時間：07:45"));
        assertEquals("目前IP位置：127.0.0.1", NewLeaveAgentActivityTest.text(punch, R.id.ipText));
        assertEquals("最早可簽退時間為 16:30 以後", NewLeaveAgentActivityTest.text(punch, R.id.outLimitText));
        assertTrue(ModuleHome.texts(ScreenViews.bound(overtime, 0)).contains("事由：校慶籌備"));

        punch.findViewById(R.id.inSetText).performClick();
        AppTest.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("上班 刷卡成功"));
        punch.findViewById(R.id.outSetText).performClick();
        // An early sign-out raises a confirmation only when the clock is before the earliest
        // sign-out time. Confirming it only if it is showing lets the test pass at any time of
        // day.
        AlertDialog early = ShadowAlertDialog.getLatestAlertDialog();
        if (early != null && early.isShowing()) {
            early.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppTest.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("下班 刷卡成功"));
        // Two signlog/update calls are expected, one for the punch in and one for the punch out; a
        // retry or duplicate call would break this count.
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("oauth_data/signlog/update")).count());

        // cardview_in on the overtime row signs in to that overtime group, which is separate from
        // the day's ordinary punch.
        ScreenViews.bound(overtime, 0).findViewById(R.id.cardview_in).performClick();
        AppTest.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加班簽到成功"));
        // The first reqovertimegroup row holds the overtime sign-in, keyed by the group's uuid g1
        // from the test data.
        assertEquals("g1", server.rows("reqovertimegroup").get(0).getString("uuid"));
    }
}
