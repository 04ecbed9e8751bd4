/*
 * Exercises the overdue notification screen. It lists the school's overdue books by class and
 * pupil, and lets a teacher notify a pupil's parents. The screen builds its rows as plain children
 * of a LinearLayout, not as a RecyclerView. The test confirms the notification dialog, waits for
 * the success toast, and reads the pupil id that the server stored in its overdue table.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class LibOverdueActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /** The school's overdue books by class and pupil; the parents of a pupil are notified. */
    @Test
    public void overdueListNotifiesParents() {
        LibOverdueActivity overdue = LibraryHome.open(server, "逾期推播", LibOverdueActivity.class);
        View page = overdue.getWindow().getDecorView();
        // The total is awaited because it appears only after the data has loaded; the rows are
        // built in the same pass and can be read right after.
        AppTest.waitUntil(() -> "(共1人/2本逾期)".equals(LibraryHome.text(page, R.id.tv_total)));
        assertEquals("全校書籍逾期列表", LibraryHome.text(page, R.id.tv_title));
        ViewGroup rows = overdue.findViewById(R.id.linear);
        // Four children are expected in the container; child 0 is the class summary row and child
        // 1 the first pupil row.
        assertEquals(4, rows.getChildCount());
        assertEquals("逾期1人/2本", LibraryHome.text(rows.getChildAt(0), R.id.tv_count));
        assertEquals("1號 林小華", LibraryHome.text(rows.getChildAt(1), R.id.tv_stdname));
        // The parents' button of the pupil row is tapped through ModuleHome.click, which opens a
        // confirmation before anything is sent.
        ModuleHome.click(rows.getChildAt(1).findViewById(R.id.tv_std_noti_par));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text names the pupil by seat number and name, written together without
        // a space.
        assertEquals("確定要發送書籍逾期通知給1號林小華的家長?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "發送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Only the stored overdue row that carries stdidnos is the notification; other rows in
        // that table are skipped.
        JSONObject sent = server.rows("overdue").stream().filter(r -> r.has("stdidnos")).findFirst().get();
        assertEquals("B200000002", sent.optString("stdidnos"));
    }
}
