/*
 * Robolectric tests that drive the health passport screens against a test school server loaded
 * with the "stdhealth" data set. Each screen is started from the Intent its previous screen
 * started, which the helper next picks out of that screen's queue of started activities.
 * openOwnClass chains the entry screen to the class screen as user t0001 and waits for the class
 * list to fill. The tests then check views by id, the extras of started Intents, and the rows or
 * requests the server recorded. They poll with AppTest.waitUntil wherever a screen fills itself
 * from a server reply.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.qualatro.QualaTroRouter;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** The health passport as homeroom teachers and parents use it: class checks, one pupil's records. */
@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest extends StandInTest {
    /**
     * Gives each test its server; the fixed class, pupil ids and values asserted below come from
     * the "stdhealth" data set it loads.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("stdhealth");
    }

    static String text(View root, int id) {
        // The cast means the id must belong to a TextView, or a ClassCastException ends the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searching from the decor view finds ids anywhere in the screen's window.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The next started screen of the given class (other screens started meanwhile are passed over). */
    static Intent next(Activity from, Class<?> screen) {
        // Each getNextStartedActivity call takes one Intent off the shadow's queue, so the Intents
        // passed over here are gone for later calls.
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    private HealthClassActivity openOwnClass() {
        // Enters the module through the entrance tile as user t0001, whose own class is the one
        // checked below.
        Intent intent = ModuleTestKit.open(server, "t0001", "health_custom_entrance_new");
        HealthActivity entry = ModuleTestKit.start(HealthActivity.class, intent);
        Intent cls = next(entry, HealthClassActivity.class);
        // The entry screen only forwards: it starts the class screen and finishes itself.
        assertTrue(entry.isFinishing());
        assertEquals("101", cls.getStringExtra("classid"));
        assertTrue(cls.getBooleanExtra("showBar", false));
        HealthClassActivity screen = ModuleTestKit.start(HealthClassActivity.class, cls);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The rows arrive from the server after start, so the helper waits for both pupils before
        // any test reads a row.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        return screen;
    }

    /** A homeroom teacher is led to the class; the pupils' abnormal checks; one pupil's records. */
    @Test
    public void homeroomTeacherSeesClassChecks() {
        HealthClassActivity screen = openOwnClass();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The pupil count in tv_number is awaited on its own, since it can be set after the rows
        // appear.
        AppTest.waitUntil(() -> "2".equals(text(screen, R.id.tv_number)));
        View first = ModuleTestKit.row(list, 0);
        assertEquals("林小華", text(first, R.id.tv_std_name));
        // The eye check mark is shown for the first pupil only, so the same view is GONE in the
        // second row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_check_eye).getVisibility());
        assertEquals(View.GONE, ModuleTestKit.row(list, 1).findViewById(R.id.tv_check_eye).getVisibility());

        // A click on the row's layout starts the play screen with the pupil's pid.
        first.findViewById(R.id.layout).performClick();
        Intent play = next(screen, HealthPlayActivity.class);
        assertEquals("B200000002", play.getStringExtra("pid"));
        HealthPlayActivity player = ModuleTestKit.start(HealthPlayActivity.class, play);
        // The play screen in turn starts the record screen, and the pid must pass through
        // unchanged.
        Intent record = next(player, HealthRecordActivity.class);
        assertEquals("B200000002", record.getStringExtra("pid"));
    }

    /** An underweight pupil (bmi_state -1) is marked low, not high. */
    @Test
    public void underweightPupilMarkedLow() {
        // Row 1 is the second pupil, the one with the negative bmi_state.
        View second = ModuleTestKit.row(openOwnClass().findViewById(R.id.recyclerView), 1);
        // Low and high are separate image views, so both are checked to prove only the low one
        // shows.
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_bmi_low).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.img_bmi_high).getVisibility());
    }

    /** From a pupil's records, 健康量測 opens its page with the tabs 身高體重 (chosen) and 視力檢查; a touch at 視力檢查 shows its rows. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void measurementsOpenWithTheirTabs() {
        HealthClassActivity screen = openOwnClass();
        ModuleTestKit.row(screen.findViewById(R.id.recyclerView), 0).findViewById(R.id.layout).performClick();
        HealthPlayActivity player = ModuleTestKit.start(HealthPlayActivity.class, next(screen, HealthPlayActivity.class));
        HealthRecordActivity record = ModuleTestKit.start(HealthRecordActivity.class, next(player, HealthRecordActivity.class));
        // The height value comes from the server, so the test waits for it before touching the
        // screen.
        AppTest.waitUntil(() -> text(record, R.id.tv_height_data).contains("120.5"));

        // touchAt is used here instead of performClick; the fixed screen qualifiers on this test
        // give the layout definite sizes.
        ScreenViews.touchAt(record, record.findViewById(R.id.linear_check));
        HealthRecordInfoActivity info = ModuleTestKit.start(HealthRecordInfoActivity.class, next(record, HealthRecordInfoActivity.class));
        assertEquals("健康量測", text(info, R.id.tv_type));
        ViewGroup tabs = info.findViewById(R.id.linear_tab);
        // Exactly two tabs are built into linear_tab for the health measurement type.
        assertEquals(2, tabs.getChildCount());
        CardView chosen = tabs.getChildAt(0).findViewById(R.id.cardview);
        assertEquals("身高體重", text(chosen, R.id.tv));
        // The chosen tab shows as a #5e6abe card with white text, and this is how the test tells
        // which tab is selected.
        assertEquals(Color.parseColor("#5e6abe"), chosen.getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.WHITE, ((TextView) chosen.findViewById(R.id.tv)).getCurrentTextColor());
        assertEquals("視力檢查", text(tabs.getChildAt(1).findViewById(R.id.cardview), R.id.tv));

        // Touching the second tab replaces the list rows with that tab's data.
        ScreenViews.touchAt(info, tabs.getChildAt(1).findViewById(R.id.cardview));
        // The expected text lists each label followed by its value in row order.
        assertTrue(ModuleTestKit.rowsText(info.findViewById(R.id.recyclerView)).contains("裸視左|0.8|裸視右|1.0"));
    }

    /** The class's health-room visits (read by the teacher), the class list, one pupil's visits. */
    @Test
    public void homeroomTeacherReadsPupilVisits() {
        HealthClassActivity screen = openOwnClass();
        // linear_switch leads from the class checks to the class's health-room visits.
        screen.findViewById(R.id.linear_switch).performClick();
        StdHealthClassActivity visits = ModuleTestKit.start(StdHealthClassActivity.class, next(screen, StdHealthClassActivity.class));
        RecyclerView rows = visits.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Opening the visits makes the server record a teacher_read type on health_acc row 1,
        // which the test awaits.
        AppTest.waitUntil(() -> "teacher_read".equals(server.rows("health_acc").get(1).optString("type")));

        // onReset2 is called directly and starts the pupil list screen.
        visits.onReset2();
        StdListActivity pupils = ModuleTestKit.start(StdListActivity.class, next(visits, StdListActivity.class));
        RecyclerView names = pupils.findViewById(R.id.recyclerView);
        // No wait is needed here: the list count is checked at once after start.
        assertEquals(2, names.getAdapter().getItemCount());
        ModuleTestKit.row(names, 0).findViewById(R.id.layout).performClick();
        Intent recordIntent = next(pupils, StdRecordActivity.class);
        assertEquals("B200000002", recordIntent.getStringExtra("pid"));
        StdRecordActivity record = ModuleTestKit.start(StdRecordActivity.class, recordIntent);
        RecyclerView visitsOfPupil = record.findViewById(R.id.recyclerView);
        // The visit count and the history text both come from the server, so the test waits for
        // them together.
        AppTest.waitUntil(() -> visitsOfPupil.getAdapter() != null && visitsOfPupil.getAdapter().getItemCount() == 1
                && "氣喘".equals(text(record, R.id.tv_history)));
    }

    /** From a push message: a parent opens the child's health records and one kind of record. */
    @Test
    public void parentOpensChildsRecordsFromPush() throws Exception {
        // Signs in as parent p0001 through the home screen before the push message is routed.
        HomePageNewActivity home = ModuleTestKit.home(server, "p0001");
        Intent intent = new Intent();
        // The message JSON (module stdhealth, action detail, stdid 1001) is resolved into the
        // Intent, which gets its target component.
        QualaTroRouter.resolveMessageIntent(home, intent,
                new JSONObject().put("module", "stdhealth").put("action", "detail").put("stdid", 1001));
        assertEquals(StdRecordActivity.class.getName(), intent.getComponent().getClassName());
        StdRecordActivity visits = ModuleTestKit.start(StdRecordActivity.class, intent);
        // The visit list screen starts the play screen by itself, and that screen starts the
        // record screen.
        HealthPlayActivity play = ModuleTestKit.start(HealthPlayActivity.class, next(visits, HealthPlayActivity.class));
        Intent recordIntent = next(play, HealthRecordActivity.class);
        assertEquals("B200000002", recordIntent.getStringExtra("pid"));
        HealthRecordActivity record = ModuleTestKit.start(HealthRecordActivity.class, recordIntent);
        // Waits for both today's visit count and the height, as they arrive separately.
        AppTest.waitUntil(() -> "1".equals(text(record, R.id.tv_stdhealth_today_data))
                && text(record, R.id.tv_height_data).contains("120.5"));
        assertEquals("林小華", text(record, R.id.tv_name));
        assertEquals("低於平均", text(record, R.id.tv_height_status));

        record.findViewById(R.id.linear_stdhealth).performClick();
        Intent infoIntent = next(record, HealthRecordInfoActivity.class);
        // The tapped block's type travels as the "stdhealth" extra and sets the info screen's
        // title.
        assertEquals("stdhealth", infoIntent.getStringExtra("type"));
        HealthRecordInfoActivity info = ModuleTestKit.start(HealthRecordInfoActivity.class, infoIntent);
        assertEquals("健康照護", text(info, R.id.tv_type));
        // As a parent, opening the info screen sends a health_acc/update request whose type is
        // parent_read.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("health_acc/update")
                && "parent_read".equals(r.para.optString("type"))));
    }

    /** From the records, the health tips (a link to the health-promoting schools' site) and the announcements. */
    @Test
    public void healthTipsAndAnnouncements() {
        // Signs in as t0001 first; the record screen is then started directly with a pid.
        ModuleTestKit.home(server, "t0001");
        HealthRecordActivity record = ModuleTestKit.start(HealthRecordActivity.class, new Intent().putExtra("pid", "B200000002"));
        // onConfirm on the record screen opens the tips, and onConfirm on the tips opens the
        // announcements.
        record.onConfirm();
        HealthQAActivity tips = ModuleTestKit.start(HealthQAActivity.class, next(record, HealthQAActivity.class));
        assertEquals("臺灣健康促進學校網站", text(tips, R.id.tv_link));
        tips.onConfirm();
        HealthAnnActivity news = ModuleTestKit.start(HealthAnnActivity.class, next(tips, HealthAnnActivity.class));
        RecyclerView list = news.findViewById(R.id.recyclerView);
        // The announcement list fills from the server, so the test waits for its single row.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("近視防治：每天戶外活動兩小時", text(ModuleTestKit.row(list, 0), R.id.tv_content));
    }

    /** Announcements closed before they come: their loading dialog goes with the screen. */
    @Test
    public void announcementsClosedWhileLoading() {
        ModuleTestKit.home(server, "t0001");
        // Only create runs, so the loading dialog is up while the data has not yet come.
        ActivityController<HealthAnnActivity> news = Robolectric.buildActivity(HealthAnnActivity.class).create();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // shownBy ties the dialog to this activity, so the check below concerns this screen's own
        // dialog.
        assertTrue(AppTest.shownBy(loading, news.get()) && loading.isShowing());
        // Destroying the screen must dismiss its dialog, or it would still be showing.
        news.destroy();
        assertFalse(loading.isShowing());
    }
}
