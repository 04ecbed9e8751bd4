/*
 * Robolectric tests for the school nurse's health-room screens against the "stdhealth" test
 * server, signed in as t0002. A fresh server starts before each test and stops after it; if
 * openRoom ran, the room is paused first. openRoom forwards from the passport entry to the room
 * and waits for its counts. The tests then act through clicks, direct onConfirm calls and dialogs,
 * and check the rows stored in health_acc or the requests the server received. They borrow next
 * and text from HealthActivityTest.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthActivityTest.next;
import static tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthActivityTest.text;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagFlowLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRegisterActivity;

/** The health room as the school nurse runs it: today's visits, rest, registration, replies, statistics. */
@RunWith(RobolectricTestRunner.class)
public class StdHealthActivityTest {
    private SchoolServer server;
    /**
     * Set by openRoom, so teardown can pause the room; it stays null if a test never opens it.
     */
    private StdHealthActivity room;

    @Before
    public void startServer() throws Exception {
        server = AppTest.server("stdhealth");
    }

    @After
    public void stopServer() {
        // The null check keeps teardown working for a test that never reached openRoom.
        if (room != null) {
            ModuleTestKit.pause(room);
        }
        server.stop();
    }

    /** The nurse's way in: the health passport's tile leads to the health room's visit list. */
    private StdHealthActivity openRoom() {
        // User t0002 enters through the same entrance tile as the teacher but is sent to the
        // health room.
        Intent intent = ModuleTestKit.open(server, "t0002", "health_custom_entrance_new");
        HealthActivity entry = ModuleTestKit.start(HealthActivity.class, intent);
        Intent roomIntent = next(entry, StdHealthActivity.class);
        assertTrue(entry.isFinishing());
        // The room learns that the user is the nurse from this boolean extra.
        assertTrue(roomIntent.getBooleanExtra("has_web-health_auth_is_nurse", false));
        room = ModuleTestKit.start(StdHealthActivity.class, roomIntent);
        RecyclerView visits = room.findViewById(R.id.recyclerView);
        // tv_today counts two visits, while the default waiting tab lists only one, so both are
        // awaited.
        AppTest.waitUntil(() -> "2".equals(text(room, R.id.tv_today)) && visits.getAdapter().getItemCount() == 1);
        return room;
    }

    /**
     * Returns the first row of whichever tab the room currently shows.
     */
    private static View firstVisit(StdHealthActivity room) {
        return ModuleTestKit.row(room.findViewById(R.id.recyclerView), 0);
    }

    /** The visits waiting, all of today and those resting; one pupil's rest ended. */
    @Test
    public void nurseEndsPupilsRest() {
        openRoom();
        assertEquals("1", text(room, R.id.tv_wait));
        assertEquals("一年一班 2號 張志明", text(firstVisit(room), R.id.tv_name));
        // Switching to the rest tab refills the same RecyclerView, so firstVisit now returns a
        // resting pupil.
        room.findViewById(R.id.linear_rest).performClick();
        View resting = firstVisit(room);
        assertEquals("一年一班 1號 林小華", text(resting, R.id.tv_name));
        assertEquals("傷科處理、休息觀察20分鐘", text(resting, R.id.tv_msymptom));
        // Ending a rest first asks for confirmation in a dialog that names the pupil.
        resting.findViewById(R.id.tv_no_rest).performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(leave.getWindow().getDecorView(), R.id.tv_content).contains("林小華"));
        leave.findViewById(R.id.confirmBtn).performClick();
        // The confirm updates health_acc row 0 on the server: rest_status becomes "2" and a
        // leave_time is written.
        AppTest.waitUntil(() -> "2".equals(server.rows("health_acc").get(0).optString("rest_status")));
        assertEquals("202412101000", server.rows("health_acc").get(0).optString("leave_time"));
    }

    /** After a rest is ended the loading dialog closes, so the tabs switch again. */
    @Test
    public void tabsSwitchAfterRestEnded() {
        openRoom();
        room.findViewById(R.id.linear_rest).performClick();
        firstVisit(room).findViewById(R.id.tv_no_rest).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        // getProgressDialog exposes the room's loading dialog; only after it closes do tab clicks
        // take effect again.
        AppTest.waitUntil(() -> !StdHealthActivity.getProgressDialog(room).isShowing());
        room.findViewById(R.id.linear_wait).performClick();
        // The waiting tab shows its own pupil again, proving the switch worked.
        assertEquals("一年一班 2號 張志明", text(firstVisit(room), R.id.tv_name));
    }

    /**
     * Each child of the TagFlowLayout is one tag, and a click on it toggles that tag.
     */
    private static void tapTag(StdRegisterActivity form, int flowId, int position) {
        ((TagFlowLayout) form.findViewById(flowId)).getChildAt(position).performClick();
    }

    /**
     * Clicking the field opens a list dialog, and clickOnItem picks the entry at the given index.
     */
    private static void choose(StdRegisterActivity form, int fieldId, int item) {
        form.findViewById(fieldId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The nurse registers a pupil's visit; the form asks for a pupil and, for a wound, its place on the body. */
    @Test
    public void nurseRegistersVisit() {
        openRoom();
        room.findViewById(R.id.linear_new).performClick();
        StdRegisterActivity form = ModuleTestKit.start(StdRegisterActivity.class, next(room, StdRegisterActivity.class));
        // Confirming with no pupil chosen shows an alert and keeps the form open.
        form.onConfirm();
        assertEquals("請選擇學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Class index 0, then student index 1, fills the name field with that pupil.
        choose(form, R.id.tv_class, 0);
        choose(form, R.id.tv_student, 1);
        assertEquals("張志明", text(form, R.id.tv_name));
        tapTag(form, R.id.tagflow_outer, 0);
        form.onConfirm();
        // With only the outer tag 0, the form still asks for the place of the wound.
        assertEquals("請選擇受傷部位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapTag(form, R.id.tagflow_outer, 0);
        tapTag(form, R.id.tagflow_inner, 3);
        // After inner tag 3 is chosen the form is accepted, stored and finished.
        form.onConfirm();
        AppTest.waitUntil(form::isFinishing);
        // The new visit is stored as health_acc row 3, after the rows loaded with the data set.
        JSONObject stored = server.rows("health_acc").get(3);
        assertEquals("C100000003", stored.optString("pid"));
        // hsymptom is compared as the exact encoded string the form builds from the chosen tags.
        assertEquals("00010000000000", stored.optString("hsymptom"));
        assertEquals("2", stored.optString("reg_type"));
    }

    /** The nurse replies to a visit and informs the parents; a fever needs a temperature. */
    @Test
    public void nurseRepliesToVisit() {
        openRoom();
        // The first waiting visit has a fever, so its reply is refused with a toast until a
        // temperature is chosen.
        firstVisit(room).findViewById(R.id.layout).performClick();
        StdReplyActivity fever = ModuleTestKit.start(StdReplyActivity.class, next(room, StdReplyActivity.class));
        fever.onConfirm();
        assertEquals("學生有填寫發燒，請選擇體溫。", ShadowToast.getTextOfLatestToast());

        // The today tab's first row is the visit with id 301, passed as the int extra "id".
        room.findViewById(R.id.linear_today).performClick();
        firstVisit(room).findViewById(R.id.layout).performClick();
        Intent replyIntent = next(room, StdReplyActivity.class);
        assertEquals(301, replyIntent.getIntExtra("id", 0));
        StdReplyActivity reply = ModuleTestKit.start(StdReplyActivity.class, replyIntent);
        // replyText14 shows the visit's symptom from the server.
        assertEquals("擦傷", text(reply, R.id.replyText14));
        ((EditText) reply.findViewById(R.id.replyEdit1)).setText("傷口已消毒，請家長留意");
        ((CheckBox) reply.findViewById(R.id.replyCheckBox2)).setChecked(true);
        // Saving finishes the screen with a toast and writes the memo to health_acc row 0, with
        // parent "1" from the ticked checkbox and heat "36.5".
        reply.onConfirm();
        AppTest.waitUntil(reply::isFinishing);
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.rows("health_acc").get(0);
        assertEquals("傷口已消毒，請家長留意", stored.optString("memos"));
        assertEquals("1", stored.optString("parent"));
        assertEquals("36.5", stored.optString("heat"));
    }

    /** The visit statistics of the school by grade, then one grade's. */
    @Test
    public void nurseReadsStatistics() {
        openRoom();
        // onConfirm on the room opens the statistics.
        room.onConfirm();
        StdHealthStatActivity stats = ModuleTestKit.start(StdHealthStatActivity.class, next(room, StdHealthStatActivity.class));
        RecyclerView grades = stats.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> grades.getAdapter() != null && grades.getAdapter().getItemCount() == 2);
        // Index 1 of the two grade rows holds the first grade.
        View first = ModuleTestKit.row(grades, 1);
        assertEquals("一年級", text(first, R.id.tv_grade));
        assertEquals("內科1人", text(first, R.id.tv_in));
        first.findViewById(R.id.layout).performClick();
        Intent sub = next(stats, StdHealthStatSubActivity.class);
        // The grade row passes its grade number as a string extra.
        assertEquals("1", sub.getStringExtra("grade"));
        StdHealthStatSubActivity grade = ModuleTestKit.start(StdHealthStatSubActivity.class, sub);
        RecyclerView classes = grade.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() > 0);
        String shown = ModuleTestKit.rowsText(classes);
        // shown is passed as the message, so a failure prints every row's text.
        assertTrue(shown, shown.contains("內科1人"));
        // The grade screen asks the server through statistic/select with grade "1" and type
        // "inout".
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("statistic/select")
                && "1".equals(r.para.optString("grade")) && "inout".equals(r.para.optString("type"))));
    }

    /** The statistics closed before they come: their loading dialog goes with the screen. */
    @Test
    public void statisticsClosedWhileLoading() {
        openRoom().onConfirm();
        // The statistics screen is only created, with the Intent the room started, so its loading
        // dialog is still up.
        ActivityController<StdHealthStatActivity> stats = Robolectric.buildActivity(StdHealthStatActivity.class, next(room, StdHealthStatActivity.class)).create();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppTest.shownBy(loading, stats.get()) && loading.isShowing());
        // Destroying the statistics screen must also close its dialog.
        stats.destroy();
        assertFalse(loading.isShowing());
    }
}
