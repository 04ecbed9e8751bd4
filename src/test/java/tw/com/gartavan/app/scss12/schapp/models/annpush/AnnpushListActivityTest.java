/*
 * Robolectric tests that open the announcement screens for a signed-in user and check what the
 * screens show and which requests reach the SchoolServer returned by start(). openList opens the
 * list for a user name and waits for its rows. openSent builds on openList: it switches to the
 * outbox and opens the sent parents' day announcement. answer clicks a button on the newest alert
 * dialog. Each test taps views by text or id, waits for the server's request log or stored rows to
 * change, and only then asserts on request parameters, table rows, toasts and dialog messages,
 * because the screens load and save through the server while the test runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class AnnpushListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // Supplies the server ModuleHome builds for "annpush"; every test reads it through the
        // inherited server field.
        return ModuleHome.server("annpush");
    }

    private AnnpushListActivity openList(String username) {
        // Opens the list through the module entry web-annpush as the given user. It returns only
        // after the recycler holds more than one item, so callers can tap rows without racing the
        // first load.
        AnnpushListActivity list = ModuleHome.open(server, username, "web-annpush", AnnpushListActivity.class);
        RecyclerView rows = list.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() > 1);
        return list;
    }

    /** The teacher's sent announcement of the parents' day, opened from the out box. */
    private AnnpushDetailActivity openSent() {
        AnnpushListActivity list = openList("t0001");
        // Switches to the outbox by tapping its tab label. The wait below checks the text of row 1
        // rather than the item count, because the count already exceeded one while the inbox was
        // showing.
        ModuleHome.tap(list.getWindow().getDecorView(), "寄件匣");
        RecyclerView rows = list.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> ModuleHome.texts(ScreenViews.bound(rows, 1)).contains("家長日"));
        // The row is found by its full content text, so the outbox rows must be on screen first;
        // ScreenViews.next returns the detail activity this tap started.
        ModuleHome.tap(list.getWindow().getDecorView(), "本週五家長日，請導師協助通知。");
        return ScreenViews.next(list, AnnpushDetailActivity.class);
    }

    private int requestCount(String path) {
        // Counts logged requests whose path ends with the suffix. Tests take a count before an
        // action and wait for it to grow, which tells a new request apart from earlier ones with
        // the same path.
        return (int) server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }

    private static void answer(int button) {
        // Clicks the given button, for example DialogInterface.BUTTON_POSITIVE, on the newest
        // alert dialog. It then calls waitUntil with a condition that is always true, so the call
        // is used for its settling pass and not to wait for a state.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppTest.waitUntil(() -> true);
    }

    /** A class teacher's inbox with its unread count, then the outbox. */
    @Test
    public void listsInboxThenOutbox() {
        AnnpushListActivity list = openList("t0001");
        RecyclerView rows = list.findViewById(R.id.listRecycle);
        View root = list.getWindow().getDecorView();
        // The inbox load yields three items, review_layout stays GONE for this user, and row 1
        // holds a received announcement.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.review_layout).getVisibility());
        assertTrue(ModuleHome.texts(ScreenViews.bound(rows, 1)).contains("明天下午停課"));

        ModuleHome.tap(root, "寄件匣");
        // The outbox tab must send a request whose type parameter is "send". Waiting for it before
        // checking row 1 keeps the check from reading the inbox rows that are still shown.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "send".equals(r.para.optString("type"))));
        AppTest.waitUntil(() -> ModuleHome.texts(ScreenViews.bound(rows, 1)).contains("家長日"));
        // findFirst takes the earliest hmbook/select in the log, which is the inbox load, and
        // checks the teaid it carried. get() throws if no such request was logged.
        assertEquals(101, server.requests().stream().filter(r -> r.path.endsWith("hmbook/select")).findFirst().get().para.optInt("teaid"));
    }

    /** The toolbar at a phone's size (the default screen, 320x470dp): a touch at 新增 opens the editor, one at 返回 closes the list (and opens nothing). */
    @Test
    public void toolbarTouchesReachTheButtonUnderThem() {
        AnnpushListActivity list = openList("t0001");
        // touchAt delivers a touch at the button's position instead of calling its listener. A
        // view lying over the button at this screen size would receive the touch and fail the
        // test.
        ScreenViews.touchAt(list, ModuleHome.toolbar(list, R.id.newBtn));
        ScreenViews.next(list, AnnpushEditActivity.class);
        // Opening the editor must leave the list running; only 返回 finishes it.
        assertFalse(list.isFinishing());

        ScreenViews.touchAt(list, ModuleHome.toolbar(list, R.id.doBack));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(list.isFinishing());
    }

    /** Opening a received announcement marks it read; the sign button signs it. */
    @Test
    public void readingMarksReadAndSigning() {
        AnnpushListActivity list = openList("t0001");
        ModuleHome.tap(list.getWindow().getDecorView(), "明天下午停課，請各班準時放學。");
        // The detail started by tapping the row by its content must carry the announcement id 5 in
        // its intent.
        AnnpushDetailActivity detail = ScreenViews.next(list, AnnpushDetailActivity.class);
        assertEquals(5, detail.getIntent().getIntExtra("id", 0));
        // Opening the detail alone must store an hmrply row with parread "1", so the test waits on
        // the server table and not on the screen.
        AppTest.waitUntil(() -> server.rows("hmrply").stream().anyMatch(r -> "1".equals(r.optString("parread"))));
        assertEquals("明天下午停課，請各班準時放學。", ((android.widget.TextView) detail.findViewById(R.id.contentText)).getText().toString());
        assertEquals("全校教師", ((android.widget.TextView) detail.findViewById(R.id.revText)).getText().toString());

        // Count taken before signing. The sign is taken as done once a further hmrply/select is
        // logged, and only then is the stored row read.
        int signLists = requestCount("hmrply/select");
        ModuleHome.click(detail.findViewById(R.id.scrollView).findViewById(R.id.readBtn));
        AppTest.waitUntil(() -> requestCount("hmrply/select") > signLists);
        // The row with parsign "1" must point at announcement 5 and carry parid 101; get() throws
        // if no row was signed.
        JSONObject signed = server.rows("hmrply").stream().filter(r -> "1".equals(r.optString("parsign"))).findFirst().get();
        assertEquals(5, signed.optInt("hmbook_id"));
        assertEquals(101, signed.optInt("parid"));
    }

    /** A new announcement needs content and an audience, then is sent. */
    @Test
    public void newAnnouncementNeedsContentAndAudience() {
        AnnpushListActivity list = openList("t0001");
        ModuleHome.click(ModuleHome.toolbar(list, R.id.newBtn));
        AnnpushEditActivity edit = ScreenViews.next(list, AnnpushEditActivity.class);
        View root = edit.getWindow().getDecorView();

        // Each send is confirmed through the latest dialog before the missing field is reported by
        // toast, so validation runs after the confirmation. Empty content is reported first, then
        // a missing audience.
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.sendBtn));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("請輸入公告內容", ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.contentEdit)).setText("下週一補課，請準時到校。");
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.sendBtn));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("請勾選公告對象", ShadowToast.getTextOfLatestToast());

        // The audience is ticked by tapping its label. With content and audience set, the send
        // dialog's message is checked before it is answered.
        ModuleHome.tap(root, "一年一班家長");
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.sendBtn));
        assertEquals("確定發送推播？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Success shows as the message of a newer dialog, so the wait reads the latest dialog each
        // time; String.valueOf turns a null message into "null" instead of throwing.
        AppTest.waitUntil(() -> "發送成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The new announcement is posted to hmbook/update; the asserts pin the audience code, the
        // typed text and msglib.
        SchoolServer.Request sent = server.requests().stream().filter(r -> r.path.endsWith("hmbook/update")).findFirst().get();
        assertEquals("cls101", sent.para.optString("sendto"));
        assertEquals("下週一補課，請準時到校。", sent.para.optString("content"));
        assertEquals("01", sent.para.optString("msglib"));
    }

    /** The sender edits a sent announcement, resends its notice and withdraws it. */
    @Test
    public void senderEditsResendsAndWithdraws() {
        AnnpushDetailActivity detail = openSent();
        // The test waits for delBtn to become visible before acting on the sender's detail.
        AppTest.waitUntil(() -> detail.findViewById(R.id.scrollView).findViewById(R.id.delBtn).getVisibility() == View.VISIBLE);

        ModuleHome.click(ModuleHome.toolbar(detail, R.id.editBtn));
        AnnpushEditActivity edit = ScreenViews.next(detail, AnnpushEditActivity.class);
        EditText content = edit.findViewById(R.id.contentEdit);
        assertEquals("本週五家長日，請導師協助通知。", content.getText().toString());
        content.setText("家長日改為下週五。");
        // Saving asks for confirmation. After the answer, the wait checks the stored hmbook
        // content rather than the screen.
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.saveBtn3));
        assertEquals("確定儲存推播？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> server.rows("hmbook").stream().anyMatch(r -> "家長日改為下週五。".equals(r.optString("content"))));

        // The resend button is in the detail, which is still open under the editor.
        ModuleHome.click(detail.findViewById(R.id.scrollView).findViewById(R.id.sendBtn));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "發送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Resending is posted to hmbook/insert with method resendNotify and sendTag "0"; findFirst
        // relies on no earlier insert being logged in this test.
        SchoolServer.Request resend = server.requests().stream().filter(r -> r.path.endsWith("hmbook/insert")).findFirst().get();
        assertEquals("resendNotify", resend.para.optString("method"));
        assertEquals("0", resend.para.optString("sendTag"));

        // Withdrawing must finish the detail and remove row 7 from hmbook; both are checked after
        // the 下架成功 toast.
        ModuleHome.click(detail.findViewById(R.id.scrollView).findViewById(R.id.delBtn));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "下架成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(detail.isFinishing());
        assertFalse(server.rows("hmbook").stream().anyMatch(r -> r.optInt("id") == 7));
    }

    /** The approval buttons are the reviewer's: the sender's own announcement does not show them. */
    @Test
    public void senderSeesNoApprovalButtons() {
        AnnpushDetailActivity detail = openSent();
        View body = detail.findViewById(R.id.scrollView);
        AppTest.waitUntil(() -> body.findViewById(R.id.delBtn).getVisibility() == View.VISIBLE);
        // isShown is false when the view or any ancestor is not visible, so this holds whether the
        // buttons or their container are hidden.
        assertFalse(body.findViewById(R.id.rejectBtn).isShown());
        assertFalse(body.findViewById(R.id.approveBtn).isShown());
    }

    /** A director sees the pending count and approves a club announcement. */
    @Test
    public void directorApprovesClubAnnouncement() {
        AnnpushListActivity list = openList("t0002");
        View root = list.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(root, "您有1筆預約待審核") != null);
        // t0002 sees the pending-review banner and the unread count in the inbox label; the
        // screen's texts are the failure message.
        assertTrue(ModuleHome.texts(root), ModuleHome.find(root, "收件匣(1未讀)") != null);
        ModuleHome.tap(root, "您有1筆預約待審核");
        AnnpushApproveListActivity approveList = ScreenViews.next(list, AnnpushApproveListActivity.class);
        View approveRoot = approveList.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(approveRoot, "籃球社成果展邀請家長參加。") != null);
        ModuleHome.tap(approveRoot, "籃球社成果展邀請家長參加。");
        AnnpushDetailActivity detail = ScreenViews.next(approveList, AnnpushDetailActivity.class);
        // The approve list starts the detail with type "approve"; the test waits for
        // controllerLayout to be visible before clicking approve.
        assertEquals("approve", detail.getIntent().getStringExtra("type"));
        AppTest.waitUntil(() -> detail.findViewById(R.id.scrollView).findViewById(R.id.controllerLayout).getVisibility() == View.VISIBLE);

        ModuleHome.click(detail.findViewById(R.id.scrollView).findViewById(R.id.approveBtn));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "審核成功".equals(ShadowToast.getTextOfLatestToast()));
        // Approval must store approve_result "1" on hmbook row 9; get() throws if that row is
        // missing.
        JSONObject approved = server.rows("hmbook").stream().filter(r -> r.optInt("id") == 9).findFirst().get();
        assertEquals("1", approved.optString("approve_result"));
    }

    /** Read and sign figures of a sent announcement by class, then by person. */
    @Test
    public void statisticsByClassAndPerson() {
        AnnpushDetailActivity detail = openSent();
        AppTest.waitUntil(() -> detail.findViewById(R.id.scrollView).findViewById(R.id.statBtn).getVisibility() == View.VISIBLE);

        ModuleHome.click(detail.findViewById(R.id.scrollView).findViewById(R.id.statBtn));
        AnnpushStatMainActivity stat = ScreenViews.next(detail, AnnpushStatMainActivity.class);
        RecyclerView classes = stat.findViewById(R.id.recyclerView);
        // The class list must hold exactly one row. Its texts read, in order: the class, then the
        // figures 2人, 1人 and 0人.
        AppTest.waitUntil(() -> classes.getAdapter().getItemCount() == 1);
        View row = ScreenViews.bound(classes, 0);
        assertEquals("一年一班 | 2人 | 1人 | 0人", ModuleHome.texts(row));

        ModuleHome.tap(classes, "一年一班");
        AnnpushStatDetailActivity people = ScreenViews.next(stat, AnnpushStatDetailActivity.class);
        RecyclerView persons = people.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> persons.getAdapter().getItemCount() == 2);
        // Rows 0 and 1 are put in one list so a failed check prints both. Row 0 must be seat 1號
        // marked 已讀, row 1 seat 2號 marked 未讀.
        List<String> shown = java.util.Arrays.asList(ModuleHome.texts(ScreenViews.bound(persons, 0)), ModuleHome.texts(ScreenViews.bound(persons, 1)));
        assertTrue(shown.toString(), shown.get(0).contains("1號 林小華家長") && shown.get(0).contains("已讀"));
        assertTrue(shown.toString(), shown.get(1).contains("2號 張志明家長") && shown.get(1).contains("未讀"));
    }
}
