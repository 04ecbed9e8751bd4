/*
 * Drives the award screens under Robolectric against a SchoolServer loaded with the awrd data.
 * Each test opens AwrdActivity as one user through ModuleTestKit, clicks through the widgets, and
 * then checks both what the screen shows and the rows or requests the server recorded. Teacher
 * tests cover the weekly list, the detail page, withdrawing a student, the insert form in
 * AwrdInsertActivity and adding students by card. The parent test checks which request the app
 * sent. One test stops and restarts the server to see which week a retried pull asks for. Server
 * replies arrive off the main thread, so after each click the tests wait on AppTest.waitUntil for
 * the effect before asserting.
 */
package tw.com.gartavan.app.scss12.schapp.models.awrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class AwrdActivityTest extends StandInTest {
    /**
     * Chooses the awrd data set; the tests reach that server through the inherited server field,
     * which failedPullAsksForTheSameWeekAgain replaces with a fresh one.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("awrd");
    }

    /**
     * setup() carries the activity through create, start and resume, so its first list request has
     * already been sent when this returns.
     */
    private AwrdActivity open(String username) {
        Intent intent = ModuleTestKit.open(server, username, "web-awrd");
        return Robolectric.buildActivity(AwrdActivity.class, intent).setup().get();
    }

    /**
     * Casts without checking, so an id whose view is not a TextView throws ClassCastException
     * instead of failing an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A teacher sees this week's award, opens it and withdraws one student's. */
    @Test
    public void teacherSeesAwardAndWithdrawsOneStudent() {
        AwrdActivity awrd = open("t0001");
        ListView list = ((PullToRefreshListView) awrd.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // the library's header row, the date row, the award (two students in one group)
        AppTest.waitUntil(() -> list.getAdapter().getCount() == 3);
        // Position 2 skips the two rows named above; getView with a null convertView inflates a
        // new row from the adapter's current data.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("熱心助人", text(row, R.id.awrdSelect_reason));
        assertEquals("2", text(row, R.id.awrdSelect_num));

        // The click opens a detail page inside the same activity rather than starting another one,
        // which is why its views are looked up on awrd.
        list.performItemClick(row, 2, 0);
        assertEquals(View.VISIBLE, awrd.findViewById(R.id.awrd_detail_page).getVisibility());
        assertEquals("協助同學", text(awrd.getWindow().getDecorView(), R.id.awrd_detail_memo));
        ListView students = awrd.findViewById(R.id.awrd_detail_studentList);
        assertEquals(2, students.getAdapter().getCount());

        View first = students.getAdapter().getView(0, null, students);
        first.findViewById(R.id.button_awrd_delete).performClick();
        // Confirming the dialog sends the withdrawal; the server records it by setting that row's
        // status to "1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the server row, not the list, because the request completes asynchronously.
        AppTest.waitUntil(() -> server.rows("awrdappunit").stream().anyMatch(r -> "1".equals(r.optString("status"))));
        assertEquals(1, students.getAdapter().getCount());
        // Which student is first depends on the adapter's order, so the test sums the ids of the
        // withdrawn rows: 11 or 12 means exactly one of the group's rows was withdrawn, and 23
        // would mean both were.
        int withdrawn = server.rows("awrdappunit").stream().filter(r -> "1".equals(r.optString("status"))).mapToInt(r -> r.optInt("id")).sum();
        assertTrue(withdrawn == 11 || withdrawn == 12);
    }

    /**
     * Spinner selection reaches its listener through a posted message, so the main looper is idled
     * to run it before the next step reads the form.
     */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click only records the intent on the shadow; the test builds AwrdInsertActivity from
     * that intent itself, after granting the NFC permission.
     */
    private AwrdInsertActivity openInsert(AwrdActivity awrd) {
        awrd.findViewById(R.id.add_award).performClick();
        Intent intent = shadowOf(awrd).getNextStartedActivity();
        assertEquals(AwrdInsertActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        AwrdInsertActivity insert = Robolectric.buildActivity(AwrdInsertActivity.class, intent).setup().get();
        // The form sends three web-awrd/awrd_ requests when it opens; the count must reach exactly
        // 3, so a different number leaves this wait to time out.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.contains("web-awrd/awrd_")).count() == 3);
        // Lets the replies to those requests reach the spinners before any test selects from them.
        ModuleTestKit.settle();
        return insert;
    }

    /** The teacher records an award for two pupils picked from the class list; parents are notified. */
    @Test
    public void teacherRecordsAwardForClassPupils() {
        AwrdActivity awrd = open("t0001");
        AwrdInsertActivity insert = openInsert(awrd);
        // Picking the kind at spinner position 3 fills the score box with its default, which is
        // checked as "2" below.
        choose(insert.findViewById(R.id.spinner), 3);
        choose(insert.findViewById(R.id.spinner2), 1);
        choose(insert.findViewById(R.id.spinner3), 1);
        EditText score = insert.findViewById(R.id.award_editScore);
        assertEquals("2", score.getText().toString());
        // The typed score of 3 replaces that default and must be what the server stores.
        score.setText("3");
        ((EditText) insert.findViewById(R.id.award_editMemo)).setText("主動幫忙");
        // Moving to the next step copies the chosen kind and reason into the summary fields
        // checked below.
        insert.findViewById(R.id.next_step).performClick();
        assertEquals("嘉獎", ((TextView) insert.findViewById(R.id.awrd_type)).getText().toString());
        assertEquals("熱心助人", ((TextView) insert.findViewById(R.id.awrd_action)).getText().toString());

        insert.findViewById(R.id.add_student).performClick();
        insert.findViewById(R.id.select_class).performClick();
        // The first class in the picker holds two pupils; both are ticked one by one and then
        // copied into the chosen list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ListView pupils = insert.findViewById(R.id.add_student_pre);
        assertEquals(2, pupils.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            pupils.performItemClick(pupils.getAdapter().getView(i, null, pupils), i, 0);
        }
        insert.findViewById(R.id.get_student).performClick();
        ListView chosen = insert.findViewById(R.id.choosed_student_list);
        assertEquals(2, chosen.getAdapter().getCount());

        insert.findViewById(R.id.awrd_insert).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(insert::isFinishing);
        assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
        // 101 is the result code AwrdInsertActivity finishes with after a successful upload.
        assertEquals(101, shadowOf(insert).getResultCode());
        // Index 2 is the row after the two the data set already holds, so it is the award just
        // created.
        JSONObject stored = server.rows("awrdappunit").get(2);
        assertEquals("熱心助人", stored.optString("rsn"));
        assertEquals(3, stored.optInt("score"));
        // Both pupils go into one row, with their ids stored as JSON array text.
        assertEquals("[1001,1002]", stored.optString("stdid"));
        // The app writes two notification rows, and the first one's detail must carry the memo
        // typed above.
        AppTest.waitUntil(() -> server.rows("smsoutapp").size() == 2);
        assertTrue(server.rows("smsoutapp").get(0).optString("detail").contains("主動幫忙"));
    }

    /** Parent side: a parent sees the awards of the child the server relates to them. */
    @Test
    public void parentSeesChildsAwards() {
        // Signs in as the parent, whose screen uses a plain ListView with id listview instead of
        // the pull-to-refresh list.
        AwrdActivity awrd = open("p0001");
        ListView list = awrd.findViewById(R.id.listview);
        AppTest.waitUntil(() -> list.getAdapter().getCount() == 1);
        // The app must have asked for awards by student id 1001, the child the server links to
        // this parent.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("awrdappunit/select")
                && "getByStdid".equals(r.para.optString("method")) && r.para.optInt("stdid") == 1001));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        View page = awrd.getWindow().getDecorView();
        assertEquals("熱心助人", text(page, R.id.awrd_detail_action));
        // A parent's detail page hides the student list that the teacher's page shows.
        assertEquals(View.GONE, page.findViewById(R.id.awrd_detail_studentList).getVisibility());
    }

    /** The rules of the form: no award kind chosen yet; students added by NFC card, known or not. */
    @Test
    public void insertNeedsAwardKindAndKnownCard() {
        AwrdActivity awrd = open("t0001");
        // Lets the award list request go out before the form opens; that path is not counted by
        // openInsert's web-awrd/awrd_ filter.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("awrdappunit/select")));
        AwrdInsertActivity insert = openInsert(awrd);
        // Pressing next with no kind chosen shows an alert instead of advancing.
        insert.findViewById(R.id.next_step).performClick();
        assertEquals("尚未選擇獎懲", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // onBarcodeScanned is called directly with the card id; an id the server does not know
        // adds nobody and only shows a toast.
        insert.onBarcodeScanned("FFFFFFFF");
        AppTest.waitUntil(() -> "查無此學生".equals(ShadowToast.getTextOfLatestToast()));
        insert.onBarcodeScanned("04A1B2C3");
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView chosen = insert.findViewById(R.id.choosed_student_list);
        assertEquals(1, chosen.getAdapter().getCount());
        assertEquals("陳小美", text(chosen.getAdapter().getView(0, null, chosen), R.id.awrdStudent_name));
    }

    /** Drags the list, whose end shows, up and lets go, as a finger does. */
    private static void pullUp(PullToRefreshListView pull) {
        long now = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y - 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** An older week pulled in while the server is away is asked for again by the next pull. */
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    public void failedPullAsksForTheSameWeekAgain() throws Exception {
        AwrdActivity awrd = open("t0001");
        PullToRefreshListView pull = awrd.findViewById(R.id.pull_refresh_list);
        AppTest.waitUntil(() -> pull.getRefreshableView().getAdapter().getCount() == 3);
        // With the server stopped, the pull for the older week fails and an error dialog appears.
        server.stop();
        // The dialog shown before the pull is kept so the wait below can detect a new one.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pullUp(pull);
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

        // Restarting on the default port keeps the app's server address valid; the new server has
        // its own sign-in, so a fresh token is stored.
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, new File("src/test/resources/data/awrd"));
        SchoolApp.getInstance().setAccessToken(server.signIn("t0001").optString("access_token"));
        pullUp(pull);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("awrdappunit/select")));
        // Takes the first select the new server received, which comes from the second pull.
        JSONArray asked = server.requests().stream().filter(r -> r.path.endsWith("awrdappunit/select")).findFirst().get().para.getJSONArray("date");
        DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE;
        // The retried request must cover the same week the failed pull asked for, starting 14 days
        // back and ending 7 days back in yyyyMMdd form; a window moved on by the failed pull would
        // not match these bounds.
        assertEquals(LocalDate.now().minusDays(14).format(day), asked.getString(0));
        assertEquals(LocalDate.now().minusDays(7).format(day), asked.getString(1));
    }

    /** A pupil added by card shows ticked in the class picker and stays chosen once the class is confirmed. */
    @Test
    public void cardPupilStaysChosenThroughTheClassPicker() {
        AwrdActivity awrd = open("t0001");
        AwrdInsertActivity insert = openInsert(awrd);
        insert.onBarcodeScanned("04A1B2C3");
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));

        insert.findViewById(R.id.add_student).performClick();
        insert.findViewById(R.id.select_class).performClick();
        // The second class holds only the pupil already added by card, so its one row must show
        // ticked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ListView pupils = insert.findViewById(R.id.add_student_pre);
        assertEquals(1, pupils.getAdapter().getCount());
        assertTrue(pupils.isItemChecked(0));
        insert.findViewById(R.id.get_student).performClick();
        ListView chosen = insert.findViewById(R.id.choosed_student_list);
        // Confirming the class keeps that pupil chosen once, not twice.
        assertEquals(1, chosen.getAdapter().getCount());
        assertEquals("陳小美", text(chosen.getAdapter().getView(0, null, chosen), R.id.awrdStudent_name));
    }
}
