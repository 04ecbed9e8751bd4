/*
 * Covers the old health passport on the "stdhealth_old" data set, which the app opens from the key
 * "health_custom_entrance". Through that key, StdHealthActivity opens directly as the nurse's room
 * for t0002. For teacher t0001 the same activity finishes and forwards to the class screen.
 * @Before starts a fresh server for each test, and @After pauses any opened room and then stops
 * the server. The file keeps its own private copies of text and next, which behave like those in
 * HealthActivityTest.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;

/** The old health passport, which schools without the new version open from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class StdHealthActivityTest {
    private SchoolServer server;
    /**
     * Set only by openRoom; stopServer pauses it when it is not null.
     */
    private StdHealthActivity room;

    @Before
    public void startServer() throws Exception {
        server = AppTest.server("stdhealth_old");
    }

    @After
    public void stopServer() {
        if (room != null) {
            ModuleTestKit.pause(room);
        }
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Each call consumes intents from the shadow's queue until one of the wanted class appears,
     * and returns null when none does.
     */
    private static Intent next(Activity from, Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    private StdHealthActivity openRoom() {
        Intent intent = ModuleTestKit.open(server, "t0002", "health_custom_entrance");
        // Unlike the new passport, the old entrance is expected to route straight to the room, so
        // no forward has to be followed.
        assertEquals(StdHealthActivity.class.getName(), intent.getComponent().getClassName());
        room = ModuleTestKit.start(StdHealthActivity.class, intent);
        // The old room's list has the id recyclerView1, not recyclerView.
        RecyclerView visits = room.findViewById(R.id.recyclerView1);
        // Two visits today but one row shown, because the room opens on a tab that lists only part
        // of today's visits.
        AppTest.waitUntil(() -> "2".equals(text(room, R.id.tv_today)) && visits.getAdapter().getItemCount() == 1);
        return room;
    }

    /** The nurse's visit board; a pupil's rest ended; the way to register a visit. */
    @Test
    public void nurseEndsRestAndOpensRegistration() {
        openRoom();
        RecyclerView visits = room.findViewById(R.id.recyclerView1);
        room.findViewById(R.id.linear_rest).performClick();
        View resting = ModuleTestKit.row(visits, 0);
        assertEquals("一年一班 1號 林小華", text(resting, R.id.tv_name));
        resting.findViewById(R.id.tv_no_rest).performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        leave.findViewById(R.id.confirmBtn).performClick();
        // Confirming the end of rest is expected to write rest_status "2" into the first
        // health_acc row; the write is asynchronous, so it is polled.
        AppTest.waitUntil(() -> "2".equals(server.rows("health_acc").get(0).optString("rest_status")));

        room.findViewById(R.id.linear_new).performClick();
        Intent register = next(room, StdRegisterActivity.class);
        // The registration screen takes its title from an extra instead of fixing it itself.
        assertEquals("學生健康登錄", register.getStringExtra("title"));
    }

    /** The nurse replies to a visit. */
    @Test
    public void nurseRepliesToVisit() {
        openRoom();
        RecyclerView visits = room.findViewById(R.id.recyclerView1);
        room.findViewById(R.id.linear_today).performClick();
        ModuleTestKit.row(visits, 0).findViewById(R.id.layout).performClick();
        Intent replyIntent = next(room, StdReplyActivity.class);
        assertEquals(301, replyIntent.getIntExtra("id", 0));
        StdReplyActivity reply = ModuleTestKit.start(StdReplyActivity.class, replyIntent);
        ((EditText) reply.findViewById(R.id.replyEdit1)).setText("已冰敷，觀察後回班");
        ((CheckBox) reply.findViewById(R.id.replyCheckBox3)).setChecked(true);
        reply.onConfirm();
        AppTest.waitUntil(reply::isFinishing);
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.rows("health_acc").get(0);
        assertEquals("已冰敷，觀察後回班", stored.optString("memos"));
        assertEquals("1", stored.optString("teacher"));
    }

    /** A homeroom teacher is led to the class: the day's visits, then the health checks, then one pupil. */
    @Test
    public void homeroomTeacherSeesClassHealth() {
        Intent intent = ModuleTestKit.open(server, "t0001", "health_custom_entrance");
        // The same activity class that serves the nurse forwards a homeroom teacher to class 101
        // and finishes itself.
        StdHealthActivity entry = ModuleTestKit.start(StdHealthActivity.class, intent);
        Intent classIntent = next(entry, StdHealthClassActivity.class);
        assertTrue(entry.isFinishing());
        assertEquals("101", classIntent.getStringExtra("classid"));
        StdHealthClassActivity cls = ModuleTestKit.start(StdHealthClassActivity.class, classIntent);
        RecyclerView rows = cls.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2
                && "2".equals(text(cls, R.id.tv_total_count)));
        assertEquals("一年一班", text(cls, R.id.tv_std_classname));

        // onTagSelected(1) is called directly to switch to the checks, which sends
        // sshischecks/select. Both tabs hold two rows, so a count alone cannot show the switch.
        // The wait therefore also needs row 0 to contain tv_std_name, which only the checks rows
        // are assumed to have.
        cls.onTagSelected(1);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("sshischecks/select")));
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2 && ModuleTestKit.row(rows, 0).findViewById(R.id.tv_std_name) != null);
        View pupil = ModuleTestKit.row(rows, 0);
        assertEquals("林小華", text(pupil, R.id.tv_std_name));
        pupil.findViewById(R.id.layout).performClick();
        Intent record = next(cls, StdRecordActivity.class);
        assertEquals("B200000002", record.getStringExtra("pid"));
        // The record screen takes its title from an extra.
        assertEquals("健康量測紀錄", record.getStringExtra("title"));
    }
}
