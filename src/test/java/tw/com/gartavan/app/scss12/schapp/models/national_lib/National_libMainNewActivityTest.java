/*
 * Tests cover the library home, National_libMainNewActivity, and the screens it opens, all against
 * national_lib data. openMain returns only once the reading level and record count are shown,
 * which marks the home's data as loaded. next takes the next intent the given screen started,
 * checks its target class and builds that screen. With it, tests walk home to loans to book info,
 * or home to overdue grades to a class's pupils. The overdue test also accepts the send
 * confirmation and checks the notification target the server stored.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class National_libMainNewActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("national_lib");
    }

    @Before
    public void setUp() throws Exception {
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Both the libmain_degree and libmain_record texts are awaited, since either can arrive on its
     * own.
     */
    private National_libMainNewActivity openMain() {
        Intent intent = ModuleTestKit.open(server, "t0001", "national_lib");
        National_libMainNewActivity main = Robolectric.buildActivity(National_libMainNewActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> "銀質獎".equals(text(main.getWindow().getDecorView(), R.id.libmain_degree))
                && text(main.getWindow().getDecorView(), R.id.libmain_record).equals("1本"));
        return main;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so next can be called only once
     * per started screen.
     */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The library home shows the teacher's card, loans, overdue count and reading level, and the entries the school allows. */
    @Test
    public void libraryHomeShowsLoansAndEntries() {
        National_libMainNewActivity main = openMain();
        View page = main.getWindow().getDecorView();
        assertEquals("王大明", text(page, R.id.libmain_name));
        assertEquals("導師", text(page, R.id.libmain_jobname));
        assertEquals("2本", text(page, R.id.libmain_borrow));
        assertEquals("逾期1本", text(page, R.id.libmain_timeout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.model_inventory).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.model_overdue).getVisibility());
        // The teacher's rights come from an app_path/select request whose body names the
        // lauth_check path and the teacher's idno; the assertion checks both.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("app_path/select")
                && "oauth_data/service/web-library/lauth_check/select".equals(r.para.optString("path"))
                && "A100000001".equals(r.para.optString("idno"))));
    }

    /** My loans (overdue, on loan, returned) and a book's summary. */
    @Test
    public void myLoansAndBookSummary() {
        National_libMainNewActivity main = openMain();
        ModuleHome.click(main.findViewById(R.id.libmain_recordLayout));
        National_libRecordActivity record = next(main, National_libRecordActivity.class);
        ListView list = record.findViewById(R.id.listView);
        // The list holds four entries: an overdue loan, a current loan, a heading row whose
        // lsn_date view carries the history title, and a returned loan.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("已逾期", text(list.getAdapter().getView(0, null, list), R.id.status));
        assertEquals("借閱中", text(list.getAdapter().getView(1, null, list), R.id.status));
        assertEquals("歷史借閱紀錄", text(list.getAdapter().getView(2, null, list), R.id.lsn_date));
        View returned = list.getAdapter().getView(3, null, list);
        assertEquals("已歸還", text(returned, R.id.status));
        assertEquals("銀質獎", text(record.getWindow().getDecorView(), R.id.libmain_degree));

        // Row 0, the overdue loan, is clicked through a freshly built view; it opens the book info
        // screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout).performClick();
        National_libInfoActivity info = next(record, National_libInfoActivity.class);
        View page = info.getWindow().getDecorView();
        assertEquals("小王子", text(page, R.id.lib_info_book_name));
        // The book memo is filled after the name, hence the wait for its text.
        AppTest.waitUntil(() -> text(page, R.id.lib_info_book_memo).startsWith("一位小王子"));
    }

    /** Overdue books by grade, then class; the librarian notifies a class teacher and opens the class's pupils. */
    @Test
    public void overdueByGradeAndClassNotifiesTeacher() {
        National_libMainNewActivity main = openMain();
        ModuleHome.click(main.findViewById(R.id.model_overdue));
        National_libOverdueActivity overdue = next(main, National_libOverdueActivity.class);
        RecyclerView grades = overdue.findViewById(R.id.overdue_recyclerView);
        // The overdue screen opens with two grade rows and a total of two overdue books.
        AppTest.waitUntil(() -> grades.getAdapter() != null && grades.getAdapter().getItemCount() == 2);
        assertEquals("共2本逾期", text(overdue.getWindow().getDecorView(), R.id.overdue_bookcount));
        View first = ModuleTestKit.row(grades, 0);
        assertEquals("一年級", text(first, R.id.item_classText));
        // Tapping a grade replaces the same recycler's rows with that grade's classes, so the
        // count drops from two to one.
        first.findViewById(R.id.item_layout).performClick();
        AppTest.waitUntil(() -> grades.getAdapter().getItemCount() == 1);
        View cls = ModuleTestKit.row(grades, 0);
        assertEquals("一年一班", text(cls, R.id.item_classText));

        // Clicking the class row opens the pupils screen, which lists the class's one overdue
        // pupil.
        cls.findViewById(R.id.item_layout).performClick();
        National_libOverdueClassActivity pupils = next(overdue, National_libOverdueClassActivity.class);
        RecyclerView rows = pupils.findViewById(R.id.overdue_recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertEquals("一年一班 01 林小華", text(ModuleTestKit.row(rows, 0), R.id.item_classText));

        // Back on the overdue screen, the recycler still holds the class row. Ticking its checkbox
        // and pressing overdue_send asks for confirmation naming that class.
        ModuleTestKit.row(grades, 0).findViewById(R.id.item_checkbox).performClick();
        overdue.findViewById(R.id.overdue_send).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定推播「圖書逾期通知」給一年一班的班導師？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "發送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Among the stored overdue rows, the first with a target key must carry class number 101.
        assertEquals("101", server.rows("overdue").stream().filter(r -> r.has("target")).findFirst().get().optString("target"));
    }
}
