/*
 * Exercises the rew_pun module against a server loaded with "rew_pun" data. A teacher's class list
 * expands in place into pupils, and tapping a pupil launches the main screen with that pupil's
 * stdid. The main screen lists records per term and per kind, and a parent account lands on the
 * main screen directly. Launch intents come from ModuleTestKit.open, so a test first asserts which
 * activity the module home chose for that account before building it.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class RewPunClassListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("rew_pun");
    }

    /**
     * Reads the current text of the view with this id under root. The id must name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView.Adapter<?> adapter(RecyclerView list) {
        return list.getAdapter();
    }

    /** A teacher with the module's management right picks a class, then a pupil. */
    @Test
    public void teacherPicksClassThenPupil() {
        Intent intent = ModuleTestKit.open(server, "t0001", "rew_pun");
        // For t0001 the module home routes to the class list, not straight to a pupil.
        assertEquals(RewPunClassListActivity.class.getName(), intent.getComponent().getClassName());
        RewPunClassListActivity classes = Robolectric.buildActivity(RewPunClassListActivity.class, intent).setup().get();
        RecyclerView list = classes.findViewById(R.id.listRecycle);
        assertEquals(2, adapter(list).getItemCount());
        View firstClass = ModuleTestKit.row(list, 0);
        assertEquals("一年一班", text(firstClass, R.id.nameText));

        // Tapping a class replaces the same list's contents. The count stays 2, but row 1 is now a
        // pupil entry.
        firstClass.findViewById(R.id.textLayout).performClick();
        assertEquals(2, adapter(list).getItemCount());
        View pupil = ModuleTestKit.row(list, 1);
        assertEquals("一年一班 2號 張志明", text(pupil, R.id.search_itemText1));
        pupil.findViewById(R.id.search_itemLayout1).performClick();
        // The tap starts a new activity, and Robolectric records its intent instead of running it.
        Intent main = shadowOf(classes).getNextStartedActivity();
        assertEquals(RewPunMainActivity.class.getName(), main.getComponent().getClassName());
        // The default 0 would mean the extra was missing; 1002 is the tapped pupil's id.
        assertEquals(1002, main.getIntExtra("stdid", 0));
    }

    /** The records of one pupil by term, as the teacher opens them; another term; one kind only. */
    @Test
    public void pupilRecordsByTermAndKind() {
        ModuleTestKit.home(server, "t0001");
        // The main screen is built directly with stdid 1001 after home() has prepared the
        // signed-in state.
        RewPunMainActivity main = Robolectric.buildActivity(RewPunMainActivity.class,
                new Intent().putExtra("stdid", 1001)).setup().get();
        RecyclerView list = main.findViewById(R.id.listRecycle);
        // Records arrive asynchronously, and the test waits for all three rows before reading any
        // of them.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("林小華", text(main.getWindow().getDecorView(), R.id.nameText));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.mgtCountText));
        assertEquals("擔任班級幹部認真負責", text(ModuleTestKit.row(list, 1), R.id.titleText));
        // The expected text keeps its leading space, because the assertion compares the whole
        // string.
        assertEquals(" 1 警告(已銷過)", text(ModuleTestKit.row(list, 2), R.id.countText));
        // The first load asks for the current school year, seyear "113", for pupil 1001.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("semester_std_detail/select")
                && r.para.optInt("stdid") == 1001 && "113".equals(r.para.optString("seyear"))));

        // Tapping this layout narrows the list to one kind, so it drops from 3 rows to 2 and row 1
        // changes.
        main.findViewById(R.id.sbtLayout).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("上課遲到", text(ModuleTestKit.row(list, 1), R.id.titleText));

        // Pending work is settled first, so the term dialog opened next is the latest one.
        ModuleTestKit.settle();
        main.findViewById(R.id.absSemBtn).performClick();
        // Item 1 is the second term choice, which the label then shows as 112學年 第2學期. The list
        // reloads for it asynchronously.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("112學年 第2學期", text(main.getWindow().getDecorView(), R.id.absSemText));
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2
                && "參加校外比賽獲獎".equals(text(ModuleTestKit.row(list, 1), R.id.titleText)));
    }

    /** Parent side: the home grid opens the child's records straight away. */
    @Test
    public void parentOpensChildsRecords() {
        // For the parent account, the module home goes straight to the main screen for the child.
        Intent intent = ModuleTestKit.open(server, "p0001", "rew_pun");
        assertEquals(RewPunMainActivity.class.getName(), intent.getComponent().getClassName());
        RewPunMainActivity main = Robolectric.buildActivity(RewPunMainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("林小華", text(main.getWindow().getDecorView(), R.id.nameText));
        // The term list is requested for stdid 1001, the parent's child.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("stdsem/select") && r.para.optInt("stdid") == 1001));
    }
}
