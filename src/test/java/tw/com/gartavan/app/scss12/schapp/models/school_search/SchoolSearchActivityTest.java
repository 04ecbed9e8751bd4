/*
 * Tests the school search module against a server loaded with "school_search" data. open() starts
 * the search screen for an account and waits for the initial list of two schools. detail() taps
 * the first school and builds its detail page once the server has received the getSchDetail
 * request. The tests then cover keyword search and favourites on the list, and extension editing
 * on the detail page, which only the school's director may do.
 */
package tw.com.gartavan.app.scss12.schapp.models.school_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.SchoolFavoriteStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class SchoolSearchActivityTest extends StandInTest {
    /**
     * Names the data set, "school_search", that these tests' server is built from.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("school_search");
    }

    /**
     * Every test relies on the full two-school list being loaded before it acts. A wrong count
     * keeps waiting until waitUntil gives up.
     */
    private SchoolSearchActivity open(String username) {
        Intent intent = ModuleTestKit.open(server, username, "web-schsearch");
        SchoolSearchActivity search = ModuleTestKit.start(SchoolSearchActivity.class, intent);
        AppTest.waitUntil(() -> count(search) == 2);
        return search;
    }

    private static int count(SchoolSearchActivity search) {
        return ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static View row(SchoolSearchActivity search, int position) {
        return ModuleTestKit.row(search.findViewById(R.id.recyclerView), position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Besides the wait for getSchDetail, pending work is settled so the page has drawn the detail
     * before the caller searches it.
     */
    private SchoolSearchDetailActivity detail(SchoolSearchActivity search) {
        ModuleHome.click(row(search, 0).findViewById(R.id.layout));
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SchoolSearchDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The first row's school number travels to the detail screen as the schno extra.
        assertEquals("074601", intent.getStringExtra("schno"));
        SchoolSearchDetailActivity detail = Robolectric.buildActivity(SchoolSearchDetailActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getSchDetail".equals(r.para.optString("method"))));
        ModuleTestKit.settle();
        return detail;
    }

    /** Every school, then a keyword search; a school is kept as a favourite. */
    @Test
    public void searchesSchoolsByKeywordAndKeepsFavourite() {
        SchoolSearchActivity search = open("t0001");
        assertEquals("彰化縣立青山國民小學", text(row(search, 0), R.id.tv_schname));
        EditText keyword = search.findViewById(R.id.edit_search);
        keyword.setText("白沙");
        ModuleHome.click(keyword);
        // the keyboard's search key is pressed in the field the user typed in (the window's focus)
        shadowOf(search).setCurrentFocus(keyword);
        // Fires the keyboard's search action on the field. The list then narrows from two schools
        // to one.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTest.waitUntil(() -> count(search) == 1);
        assertEquals("彰化縣立白沙國民中學", text(row(search, 0), R.id.tv_schname));
        // Among all requests, the first keywordSearch call carries the typed keyword.
        assertEquals("白沙", server.requests().stream().filter(r -> "keywordSearch".equals(r.para.optString("method"))).findFirst().get().para.optString("keyword"));

        row(search, 0).findViewById(R.id.img_heart).performClick();
        // findId returns a non-negative index when the store holds this pair of user id and school
        // number.
        assertTrue(SchoolFavoriteStore.getInstance(search).findId("A100000001", "074502") >= 0);
    }

    /** The school's detail; the school's director corrects a staff member's extension. */
    @Test
    public void directorCorrectsStaffExtension() {
        SchoolSearchDetailActivity detail = detail(open("t0001"));
        View page = detail.getWindow().getDecorView();
        // Finds the displayed extension by its text, so the tap goes to the view that shows it.
        TextView extension = ModuleHome.find(page, "04-7000001#101");
        ModuleHome.click(extension);
        // For the director, the tap opens an edit dialog titled for changing a staff extension.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修改行政人員分機", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.edittext)).setText("102");
        edit.findViewById(R.id.tv_confirm).performClick();
        AppTest.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The update request sends the new extension in schextn.
        assertEquals("102", server.requests().stream().filter(r -> r.path.endsWith("schsearch/update")).findFirst().get().para.optString("schextn"));
    }

    /** A teacher who is not the school's director sees the staff but cannot change them. */
    @Test
    public void teacherCannotEditStaff() {
        SchoolSearchDetailActivity detail = detail(open("t0002"));
        View page = detail.getWindow().getDecorView();
        ModuleHome.click(ModuleHome.find(page, "04-7000001#101"));
        // Passes when no dialog opened at all, or when the latest dialog has no edit field. Either
        // way, no editing was offered.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext));
        // No update request reached the server.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("schsearch/update")));
    }
}
