/*
 * Walks the student-information module, starting from its class list as ModuleTestKit opens it for
 * t0001 against the "stdbasicmgt" data set. open() waits until the class adapter has rows, so
 * every test starts from a loaded list. Each test then follows one branch: class to pupils to a
 * pupil's card, keyword search and the followed list, birthdays, app-install statistics, or
 * cadre-function settings. Intents are taken from the current screen's shadow and started through
 * ModuleTestKit, and server requests are checked for the parameters each action must send. The
 * text helper is also used by the other stdbasicmgt tests.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class StdBasicListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("stdbasicmgt");
    }

    /**
     * Casts to TextView without checking, so the id must name a TextView inside root. A missing
     * view or a view of another type makes the call throw.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The same RecyclerView id holds the classes at first and the search results later, so the
     * search test reads its results through this id.
     */
    private StdBasicListActivity open() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-stdbasicmgt");
        StdBasicListActivity list = ModuleTestKit.start(StdBasicListActivity.class, intent);
        RecyclerView classes = list.findViewById(R.id.std_basicRecyclerView1);
        // A null adapter and an empty one both mean the class list has not loaded yet.
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The classes of the school, one class's pupils, one pupil's card. */
    @Test
    public void teacherBrowsesClassToPupilCard() {
        StdBasicListActivity list = open();
        // The header text includes the number of parents registered in the app, which is 1 in this
        // data set.
        assertEquals("家長已註冊APP1人", text(list.getWindow().getDecorView(), R.id.std_basicAppText1));
        RecyclerView classes = list.findViewById(R.id.std_basicRecyclerView1);
        View first = ModuleTestKit.row(classes, 0);
        assertEquals("一年一班", text(first, R.id.nameText));
        // Clicking the class name opens the class list and passes class id 101 as a string extra.
        first.findViewById(R.id.nameText).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(stdClassListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("classid"));

        stdClassListActivity cls = ModuleTestKit.start(stdClassListActivity.class, next);
        RecyclerView pupils = cls.findViewById(R.id.std_basicRecyclerView1);
        AppTest.waitUntil(() -> pupils.getAdapter().getItemCount() == 2);
        View pupil = ModuleTestKit.row(pupils, 0);
        // The row text has a space at each end, and the assertion keeps that padding.
        assertEquals(" 一年一班 1號 林小華 ", text(pupil, R.id.search_itemText1));
        pupil.findViewById(R.id.search_itemLayout1).performClick();
        Intent info = shadowOf(cls).getNextStartedActivity();
        assertEquals(StdInfoActivity.class.getName(), info.getComponent().getClassName());

        StdInfoActivity card = ModuleTestKit.start(StdInfoActivity.class, info);
        ViewGroup basic = card.findViewById(R.id.basicLayout);
        ViewGroup parents = card.findViewById(R.id.parentLayout);
        // Both layouts get their child views only after the card loads, so the wait needs at least
        // one child in each before reading.
        AppTest.waitUntil(() -> basic.getChildCount() > 0 && parents.getChildCount() > 0);
        assertEquals("學號：113001", ((TextView) basic.getChildAt(0)).getText().toString());
        assertEquals("林媽媽", ((TextView) parents.getChildAt(0)).getText().toString());
    }

    /** A keyword search, a pupil marked as followed, the followed list. */
    @Test
    public void searchAndFollowPupil() {
        StdBasicListActivity list = open();
        ((EditText) list.findViewById(R.id.std_basicEdit1)).setText("張志明");
        list.findViewById(R.id.std_basicImgBtn1).performClick();
        RecyclerView found = list.findViewById(R.id.std_basicRecyclerView1);
        // The first wait confirms that the search request carried the keyword. The second guards
        // against row 0, or its text view, not being available yet.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "張志明".equals(r.para.optString("keyword"))));
        AppTest.waitUntil(() -> ModuleTestKit.row(found, 0) != null && ModuleTestKit.row(found, 0).findViewById(R.id.search_itemText1) != null);
        assertEquals(1, found.getAdapter().getItemCount());
        View row = ModuleTestKit.row(found, 0);
        assertEquals(" 一年一班 2號 張志明 ", text(row, R.id.search_itemText1));
        // he has no app: no app badge, here nor in the followed list
        assertEquals(View.GONE, row.findViewById(R.id.search_itemImg3).getVisibility());
        // Img2 marks the pupil as followed, and the followed count in std_basicText1 shows 1
        // straight away.
        row.findViewById(R.id.search_itemImg2).performClick();
        assertEquals("1", text(list.getWindow().getDecorView(), R.id.std_basicText1));

        // The count text is also the way into the followed list.
        list.findViewById(R.id.std_basicText1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(stdFavoriteActivity.class.getName(), next.getComponent().getClassName());
        stdFavoriteActivity followed = ModuleTestKit.start(stdFavoriteActivity.class, next);
        RecyclerView rows = followed.findViewById(R.id.std_basicRecyclerView1);
        // The followed list is read without waiting, so the test expects it to be filled when the
        // screen starts.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(" 一年一班 2號 張志明 ", text(ModuleTestKit.row(rows, 0), R.id.search_itemText1));
        assertEquals(View.GONE, ModuleTestKit.row(rows, 0).findViewById(R.id.search_itemImg3).getVisibility());
        ModuleTestKit.row(rows, 0).findViewById(R.id.search_itemLayout1).performClick();
        // Opening a followed pupil passes the ID number as the idno extra instead of a numeric id.
        assertEquals("C100000003", shadowOf(followed).getNextStartedActivity().getStringExtra("idno"));
    }

    /** The birthdays from this month to the year's end. */
    @Test
    public void birthdaysToYearEnd() {
        StdBasicListActivity list = open();
        // Layout3 opens the birthdays. The rows' text is joined and searched, so the assertion
        // does not depend on row order, and on failure the message shows the whole text.
        list.findViewById(R.id.std_basicLayout3).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(StdBirActivity.class.getName(), next.getComponent().getClassName());
        StdBirActivity birthdays = ModuleTestKit.start(StdBirActivity.class, next);
        String shown = ModuleTestKit.rowsText(birthdays.findViewById(R.id.std_birRecyclerView1));
        assertTrue(shown, shown.contains("陳小美") && shown.contains("12月01日") && shown.contains("張志明"));
    }

    /** The app-install statistics by class, then the pupils of one class. */
    @Test
    public void installStatisticsByClass() {
        StdBasicListActivity list = open();
        list.findViewById(R.id.std_basicLayout2).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        StdInstallActivity install = ModuleTestKit.start(StdInstallActivity.class, next);
        RecyclerView classes = install.findViewById(R.id.std_appRecyclerView1);
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() == 2);
        // The summary counts unregistered pupils across the classes, which here is 2.
        assertEquals("未註冊2人", text(install.getWindow().getDecorView(), R.id.std_appText2));
        View second = ModuleTestKit.row(classes, 1);
        assertEquals("二年一班", text(second, R.id.app_itemText1));
        // Tapping the second class passes class id 201 to the per-class list.
        second.findViewById(R.id.app_itemLayout1).performClick();
        Intent pupilsIntent = shadowOf(install).getNextStartedActivity();
        assertEquals("201", pupilsIntent.getStringExtra("classid"));
        StdInstall2Activity pupils = ModuleTestKit.start(StdInstall2Activity.class, pupilsIntent);
        RecyclerView rows = pupils.findViewById(R.id.std_app2RecyclerView1);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        String shown = ModuleTestKit.rowsText(rows);
        // Each row joins class, seat, name, gender and binding state, with bars between the last
        // three.
        assertTrue(shown, shown.contains("二年一班 1號 陳小美 |女|尚未綁定"));
    }

    /** School side: the cadre functions of the school, one switched off. */
    @Test
    public void schoolSwitchesCadreFunctionOff() {
        StdBasicListActivity list = open();
        // The cadre entry must be visible for this teacher before it can be tapped.
        assertEquals(View.VISIBLE, list.findViewById(R.id.std_basicLayout4).getVisibility());
        list.findViewById(R.id.std_basicLayout4).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        StdExecutiveSettingActivity setting = ModuleTestKit.start(StdExecutiveSettingActivity.class, next);
        RecyclerView rows = setting.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        assertEquals("衛生股長( +1分 )", text(ModuleTestKit.row(rows, 1), R.id.tv_exe_name));

        // onTagSelected(1) switches the screen from positions to functions, and the list drops to
        // one row.
        setting.onTagSelected(1);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        View function = ModuleTestKit.row(rows, 0);
        assertEquals("班級點名", text(function, R.id.tv_auth_name));
        Switch onOff = function.findViewById(R.id.auth_status);
        assertTrue(onOff.isChecked());
        // Turning off the checked switch must send an update for function F1 with status 2.
        onOff.performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("std_auth/update")
                && "F1".equals(r.para.optString("func_id")) && "2".equals(r.para.optString("status"))));
    }
}
