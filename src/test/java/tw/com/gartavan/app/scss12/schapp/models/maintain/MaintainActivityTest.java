package tw.com.gartavan.app.scss12.schapp.models.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;

@RunWith(RobolectricTestRunner.class)
public class MaintainActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("maintain");
    }

    /** The records list of the school, opened from the home grid. */
    private MaintainActivity openList() {
        // The home page for t0001 supplies the intent, so the screen runs with that user's
        // identity.
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        Intent intent = FacilityHome.open(home, "web-maintain");
        MaintainActivity screen = Robolectric.buildActivity(MaintainActivity.class, intent).setup().get();
        // The list is filled by an asynchronous load, so callers get the screen only after the
        // adapter is attached.
        AppTest.waitUntil(() -> list(screen) != null && list(screen).getAdapter() != null);
        return screen;
    }

    private static ListView list(MaintainActivity screen) {
        return screen.findViewById(R.id.listView_maintain_list);
    }

    /**
     * Each row is built fresh with getView(i, null, list), with no recycled view, and matched on
     * the end of its number text, so "M001" also matches a longer label ending in it. A missing
     * record fails the test with an AssertionError.
     */
    private static View row(MaintainActivity screen, String no) {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.maintainList_num)).getText().toString().endsWith(no)) {
                return row;
            }
        }
        throw new AssertionError("no row " + no);
    }

    /** Chooses ITEM in the newest dialog with a list (a screen an earlier test left open may show a message above it). */
    private static void choose(int item) {
        // Waits for the newest AlertDialog that has a list and clicks the entry at that position;
        // a negative position is not guarded here.
        AlertDialog dialog = AppTest.dialog(AlertDialog.class, d -> d.getListView() != null);
        shadowOf(dialog).clickOnItem(item);
    }

    /** The home page's quick button opens the form; a filled form is stored and mailed. */
    @Test
    public void reportFromQuickButton() {
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        ViewGroup keys = home.findViewById(R.id.hotKeyLayout);
        AppTest.waitUntil(() -> keys.getChildCount() > 0);
        View button = null;
        // Scans every hot key without stopping early, so if several keys read "設備報修" the last one
        // wins; the title view comes from the banner library's layout.
        for (int i = 0; i < keys.getChildCount(); i++) {
            View key = keys.getChildAt(i).findViewById(R.id.layout);
            if (key != null && "設備報修".equals(((TextView) keys.getChildAt(i).findViewById(com.youth.banner.R.id.text)).getText().toString())) {
                button = key;
            }
        }
        assertNotNull(button);
        FacilityHome.tap(button);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The "add" model is what opens the screen as the report form instead of the list.
        assertEquals("add", intent.getStringExtra("model"));
        MaintainActivity screen = Robolectric.buildActivity(MaintainActivity.class, intent).setup().get();
        // libNames is static, so the wait also covers the form's unit list loading before the type
        // dialog is opened.
        AppTest.waitUntil(() -> screen.findViewById(R.id.maintain_type) != null && MaintainActivity.libNames != null);

        FacilityHome.tap(screen.findViewById(R.id.maintain_type));
        // Item 0 of the type dialog leads to the stored lib_id "L1" and ap_unit "教務處" checked
        // below.
        choose(0);
        ((EditText) screen.findViewById(R.id.maintain_reason)).setText("螢幕破裂");
        ((EditText) screen.findViewById(R.id.maintain_num)).setText("2");
        ((EditText) screen.findViewById(R.id.maintain_place)).setText("電腦教室");
        FacilityHome.tap(screen.findViewById(R.id.saveBtn));

        // the mail and the urgent message go out side by side: either may come in first
        AppTest.waitUntil(() -> server.rows("maintain_detail2").size() == 3
                && server.requests().stream().anyMatch(r -> r.path.endsWith("msgurgent/insert"))
                && server.requests().stream().anyMatch(r -> r.path.endsWith("mail/insert")));
        // The table held two records, so a size of 3 means one insert, and the new record sits at
        // index 2.
        JSONObject stored = server.rows("maintain_detail2").get(2);
        assertEquals("螢幕破裂", stored.optString("damage"));
        assertEquals("L1", stored.optString("lib_id"));
        assertEquals("教務處", stored.optString("ap_unit"));
        SchoolServer.Request mail = server.requests().stream().filter(r -> r.path.endsWith("mail/insert")).findFirst().get();
        // The mail goes to teacher 101, the id the later tests treat as the user's own.
        assertEquals(101, mail.para.optInt("teaid"));
        assertEquals(screen.getString(R.string.insert_success), ShadowToast.getTextOfLatestToast());
    }

    /** The list shows the school's records; the group "mine" keeps the user's own; a search by unit. */
    @Test
    public void listAndOwnRecords() {
        MaintainActivity screen = openList();
        // Both records of the school show before any group is chosen.
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("水龍頭漏水", ((TextView) list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.maintainList_title)).getText().toString());

        FacilityHome.tap(screen.findViewById(R.id.whereconfig));
        // Group item 1 keeps only the user's own records, which leaves M001.
        choose(1);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("投影機不亮", ((TextView) row(screen, "M001").findViewById(R.id.maintainList_title)).getText().toString());

        FacilityHome.tap(screen.findViewById(R.id.whereconfig));
        // Group item 3 opens the search panel, whose button only exists once the panel is built,
        // hence the wait.
        choose(3);
        AppTest.waitUntil(() -> screen.findViewById(R.id.btn_maintainSearch) != null);
        FacilityHome.tap(screen.findViewById(R.id.search_mainTainLib_click));
        // Unit item 1 narrows the search to M002, and the group label then ends with that unit's
        // name, "水電".
        choose(1);
        FacilityHome.tap(screen.findViewById(R.id.btn_maintainSearch));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("水龍頭漏水", ((TextView) row(screen, "M002").findViewById(R.id.maintainList_title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.whereconfig)).getText().toString().endsWith("水電"));
    }

    /** A handler of the unit replies to a record; the record is updated and the reporter mailed. */
    @Test
    public void replyToRecord() {
        MaintainActivity screen = openList();
        FacilityHome.tap(row(screen, "M001").findViewById(R.id.give_reply));
        AppTest.waitUntil(() -> screen.findViewById(R.id.rm_status_layout) != null);
        assertEquals("投影機不亮", ((TextView) screen.findViewById(R.id.rm_title)).getText().toString());

        // Replying before a status is chosen is rejected with a toast, and nothing is sent.
        FacilityHome.tap(screen.findViewById(R.id.reply));
        assertEquals(screen.getString(R.string.maintain_select_status), ShadowToast.getTextOfLatestToast());

        FacilityHome.tap(screen.findViewById(R.id.rm_status_layout));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        int done = -1;
        // The status choices are matched by their text rather than a fixed position; the loop
        // keeps the last match, and done stays -1 if none matches.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (screen.getString(R.string.maintain_done).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                done = i;
            }
        }
        choose(done);
        ((EditText) screen.findViewById(R.id.rm_content)).setText("已更換燈泡");
        FacilityHome.tap(screen.findViewById(R.id.reply));

        // Handle "05" on record 0 marks it as updated; memo and fix_name come from the reply text
        // and the replying teacher, 101.
        AppTest.waitUntil(() -> "05".equals(server.rows("maintain_detail2").get(0).optString("handle")));
        JSONObject updated = server.rows("maintain_detail2").get(0);
        assertEquals("已更換燈泡", updated.optString("memo"));
        assertEquals("101", updated.optString("fix_name"));
        // The reporter's mail is sent after the update, so it gets its own wait on the teamail
        // value.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("mail/insert")
                && "t0001@school.example".equals(r.para.optString("teamail"))));
    }

    /** The reporter deletes a record not yet handled. */
    @Test
    public void deleteOwnRecord() {
        MaintainActivity screen = openList();
        View delete = row(screen, "M001").findViewById(R.id.delete_maintain);
        // The delete button shows only on the user's record that has not been handled; M002 keeps
        // it hidden.
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, row(screen, "M002").findViewById(R.id.delete_maintain).getVisibility());
        FacilityHome.tap(delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // One remaining row means the delete reached the server, and the remaining row must be
        // M002.
        AppTest.waitUntil(() -> server.rows("maintain_detail2").size() == 1);
        assertEquals("M002", server.rows("maintain_detail2").get(0).optString("no"));
        assertEquals(screen.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /** The form's own messages for each missing field, in the order the form checks them. */
    @Test
    public void reportNeedsEveryField() {
        MaintainActivity screen = openList();
        GridView tabs = screen.findViewById(R.id.tagListView);
        // Tab 1 of the tag grid switches the screen to the report form.
        FacilityHome.tap(tabs.getAdapter().getView(1, null, tabs).findViewById(R.id.tagItemView));
        AppTest.waitUntil(() -> screen.findViewById(R.id.maintain_type) != null);
        String[] expected = {screen.getString(R.string.maintain_select_type), screen.getString(R.string.maintain_input_item),
                screen.getString(R.string.maintain_input_count), screen.getString(R.string.maintain_input_place)};
        // Each pass fills one more field before saving, so step n expects the message for the
        // first field still empty. The place is never filled, so the last message is the place
        // prompt.
        for (int step = 0; step < expected.length; step++) {
            if (step == 1) {
                FacilityHome.tap(screen.findViewById(R.id.maintain_type));
                choose(1);
            } else if (step == 2) {
                ((EditText) screen.findViewById(R.id.maintain_reason)).setText("燈管閃爍");
            } else if (step == 3) {
                ((EditText) screen.findViewById(R.id.maintain_num)).setText("1");
            }
            FacilityHome.tap(screen.findViewById(R.id.saveBtn));
            assertEquals(expected[step], shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        }
        // Still two rows: none of the incomplete saves stored anything.
        assertEquals(2, server.rows("maintain_detail2").size());
    }

    /** Who may do what on a record: only the unit's handlers reply; a record not yet handled has no reply to see. */
    @Test
    public void replyRightsAndPendingRecord() {
        MaintainActivity screen = openList();
        FacilityHome.tap(row(screen, "M002").findViewById(R.id.give_reply));
        // M002 belongs to a unit the user does not handle, so replying is refused with a toast.
        assertEquals(screen.getString(R.string.maintain_no_auth_reply), ShadowToast.getTextOfLatestToast());
        FacilityHome.tap(row(screen, "M001").findViewById(R.id.see_reply));
        // M001 has no reply yet, so viewing replies only shows a toast.
        assertEquals(screen.getString(R.string.maintain_no_reply), ShadowToast.getTextOfLatestToast());
        FacilityHome.tap(row(screen, "M002").findViewById(R.id.see_reply));
        AlertDialog seen = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(seen.isShowing());
        assertEquals("已更換零件", ((TextView) seen.findViewById(R.id.m_content)).getText().toString());
        List<SchoolServer.Request> updates = server.requests();
        // Opening a reply only shows it and must not send a maintain_detail2 update.
        assertTrue(updates.stream().noneMatch(r -> r.path.endsWith("maintain_detail2/update")));
    }

    /** The group of pending records in the user's units, with a unit whose number equals the user's teacher id (101). */
    @Test
    public void pendingInOwnUnits() {
        MaintainActivity screen = openList();
        FacilityHome.tap(screen.findViewById(R.id.whereconfig));
        // Group item 2 is the pending records in the user's units; only M001 qualifies.
        choose(2);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("投影機不亮", ((TextView) row(screen, "M001").findViewById(R.id.maintainList_title)).getText().toString());
    }

    /** A load that the server does not answer closes the loading dialog and says so. */
    @Test
    public void failedLoadShowsError() {
        // The intent is built while the server is still reachable, because the home page needs it
        // to load.
        Intent intent = FacilityHome.open(FacilityHome.home(server, "t0001"), "web-maintain");
        // Port 1 on the loopback address has no server in this test, so the screen's first load
        // fails.
        SchoolApp.getInstance().setTargetUrlBase("http://127.0.0.1:1/");
        MaintainActivity screen = Robolectric.buildActivity(MaintainActivity.class, intent).setup().get();
        // ProgressDialog is a kind of AlertDialog, so it is excluded to find the error dialog this
        // screen showed.
        AlertDialog error = AppTest.dialog(AlertDialog.class, d -> AppTest.shownBy(d, screen) && !(d instanceof ProgressDialog));
        assertEquals(screen.getString(R.string.error), shadowOf(error).getMessage().toString());
        // The loading dialog must be closed by the time the error appears, not left showing behind
        // it.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing() && AppTest.shownBy(d, screen)));
    }
}
