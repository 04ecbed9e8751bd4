/*
 * Tests the message module reached from the home grid as a teacher, against the "homepage" server.
 * openList() taps the grid's message tile, checks the program name the intent carries, and builds
 * QualaTroActivity from that intent. One test opens a message into QualaTroDetailActivity and
 * marks all messages read, expecting the list to reload. The other test goes from the list's
 * confirm action to QualaTroSendActivity. There it picks a department as recipients, fills the
 * title and content, and sends, with the sent message read back from the server's "smsout" rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;

/**
 * Runs on a 411dp by 2400dp screen, giving the screens a tall window to lay out their rows in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class QualaTroActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // Uses the server built for the home page, since these screens are reached from the home
        // grid.
        return AppTest.server("homepage");
    }

    /** The message list as the home grid opens it (program map entry web-msg_hub). */
    private QualaTroActivity openList() {
        // Opens the home screen through Screen with null as its second argument and taps the
        // "訊息通知" tile.
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.apps(home), "訊息通知");
        Intent open = Screen.started(QualaTroActivity.class);
        assertEquals("web-msg_hub", open.getStringExtra("prog_name_en"));
        return Robolectric.buildActivity(QualaTroActivity.class, open).setup().get();
    }

    /** The teacher reads the message list, opens a message and marks all read. */
    @Test
    public void readsMessagesAndMarksAllRead() {
        QualaTroActivity list = openList();
        View rows = list.findViewById(R.id.listView);
        AppTest.waitUntil(() -> Screen.texts(rows).contains("明天校外教學請準時集合"));
        Screen.tap(rows, "明天校外教學請準時集合");
        // The list opens a message for a result, so the intent is read from
        // getNextStartedActivityForResult. Its messageid is "31".
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("31", open.intent.getStringExtra("messageid"));
        QualaTroDetailActivity detail = Robolectric.buildActivity(QualaTroDetailActivity.class, open.intent).setup().get();
        AppTest.waitUntil(() -> Screen.texts(detail.getWindow().getDecorView()).contains("請於七點半到校。"));
        assertTrue(Screen.texts(detail.getWindow().getDecorView()).contains("前往報修"));

        // Counts the page loads before marking all read, so the last wait can tell a new load from
        // earlier ones.
        long loads = server.requests().stream().filter(r -> r.path.endsWith("appmessage/select") && r.para.has("get_page")).count();
        // onReset2 is called directly and first asks for confirmation. Its positive button sends
        // setMessageAllReaded.
        list.onReset2();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "setMessageAllReaded".equals(r.para.optString("method"))));
        // once marked, the list is loaded again
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("appmessage/select") && r.para.has("get_page")).count() > loads);
    }

    /** A teacher sends a message to a department's staff; nothing goes out without recipients. */
    @Test
    public void teacherSendsMessageToDepartment() throws Exception {
        QualaTroActivity list = openList();
        // On the list, onConfirm starts the send screen. On the send screen, onConfirm acts on the
        // step shown: it refuses with no recipients, confirms the picked recipients, then asks
        // before sending.
        list.onConfirm();
        Intent toSend = Screen.started(QualaTroSendActivity.class);
        QualaTroSendActivity send = Robolectric.buildActivity(QualaTroSendActivity.class, toSend).setup().get();
        send.onConfirm();
        assertEquals("請選擇發送對象", ShadowToast.getTextOfLatestToast());

        // actionBtn opens the recipient picker, which is waited for until the department entry
        // with two people appears.
        send.findViewById(R.id.actionBtn).performClick();
        View picker = send.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> Screen.texts(picker).contains("教務處 (2)"));
        View allButton = Screen.find(picker, "教務處 (2)");
        // Climbs from the matched text view through its parents until it reaches a view containing
        // allBtn, which selects the whole department.
        while (allButton.findViewById(R.id.allBtn) == null) {
            allButton = (View) allButton.getParent();
        }
        allButton.findViewById(R.id.allBtn).performClick();
        send.onConfirm();
        // After the picked recipients are confirmed, the title shows their count, 2.
        assertEquals("對象 (2)", ((android.widget.TextView) send.findViewById(R.id.recvTitleText)).getText().toString());
        ((EditText) send.findViewById(R.id.titleEdit)).setText("段考監考");
        ((EditText) send.findViewById(R.id.contentEdit)).setText("請於週三前回覆監考時段。");
        send.onConfirm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "訊息已發送".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send finishes the screen. The first "smsout" row holds the title and both
        // recipients, and a checkRegist request was also sent.
        assertTrue(send.isFinishing());
        JSONObject sent = server.rows("smsout").get(0);
        assertEquals("段考監考", sent.getString("title"));
        assertEquals(2, sent.getJSONArray("send_list").length());
        assertTrue(server.requests().stream().anyMatch(r -> "checkRegist".equals(r.para.optString("method"))));
    }
}
