/*
 * Tests cover the library stock-taking flow: the inventory list in National_libActivity and the
 * per-order work screen National_lib_WorkActivity, run against national_lib data. Helpers chain in
 * a fixed order. openInventory reaches the inventory through the library home. download runs a
 * sync and waits for the single order, and enter opens that order's work screen through
 * workIntent. A later sync on the same inventory uploads checked books, and the tests inspect
 * those request bodies on the server. Each helper expects the state the previous one left, so they
 * cannot be reordered.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class National_libActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("national_lib");
    }

    /**
     * LocalImages.only is applied to the application before each test, ahead of any screen being
     * built.
     */
    @Before
    public void setUp() throws Exception {
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    /**
     * The cast fails with ClassCastException if the id does not name a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The inventory screen, opened from the library home's inventory entry. */
    private National_libActivity openInventory() {
        Intent intent = ModuleTestKit.open(server, "t0001", "national_lib");
        National_libMainNewActivity main = Robolectric.buildActivity(National_libMainNewActivity.class, intent).setup().get();
        // The inventory entry is clicked only once it is visible, because the home fills its
        // entries after its own load.
        AppTest.waitUntil(() -> main.findViewById(R.id.model_inventory).getVisibility() == View.VISIBLE);
        ModuleHome.click(main.findViewById(R.id.model_inventory));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(National_libActivity.class.getName(), next.getComponent().getClassName());
        National_libActivity inventory = Robolectric.buildActivity(National_libActivity.class, next).setup().get();
        // The count covers every app_path/select request the server has seen, the home screen's
        // included, and two of them must arrive before the inventory is settled.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("app_path/select")).count() >= 2);
        ModuleTestKit.settle();
        // Every test receives the inventory after closeLayout has been clicked.
        inventory.findViewById(R.id.closeLayout).performClick();
        return inventory;
    }

    /** The stock-taking screen the inventory opened for its result (earlier screens' starts are passed over). */
    private static ShadowActivity.IntentForResult workIntent(National_libActivity inventory) {
        // Earlier screens may have queued their own starts, so the loop drains the
        // started-for-result queue until it meets the work screen. If the queue empties first,
        // next is null and the assertion line ends the test with a NullPointerException.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(inventory).getNextStartedActivityForResult();
        } while (next != null && !National_lib_WorkActivity.class.getName().equals(next.intent.getComponent().getClassName()));
        // The work screen is expected to be opened with request code 0.
        assertEquals(0, next.requestCode);
        return next;
    }

    /**
     * One action does both directions: the sync confirmation downloads the order list and, once
     * books have been checked, also uploads them.
     */
    private void sync(National_libActivity inventory) {
        ModuleHome.click(inventory.findViewById(R.id.DataSyncLayout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Downloads the order list; returns the inventory once it holds the one order. */
    private National_libActivity download(National_libActivity inventory) {
        sync(inventory);
        ListView orders = inventory.findViewById(R.id.OrderList);
        // Exactly one order must be listed; enter reads row 0 and relies on this.
        AppTest.waitUntil(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        ModuleTestKit.settle();
        return inventory;
    }

    /** Taps the inventory's one order and starts the stock-taking screen it opens. */
    private static National_lib_WorkActivity enter(National_libActivity inventory) {
        ListView orders = inventory.findViewById(R.id.OrderList);
        // A fresh row view is built through the adapter's getView and clicked. The test therefore
        // relies on the adapter attaching the click listener inside getView.
        ModuleHome.click(orders.getAdapter().getView(0, null, orders).findViewById(R.id.SyncItemView));
        return Robolectric.buildActivity(National_lib_WorkActivity.class, workIntent(inventory).intent).setup().get();
    }

    /** The stock-taking order and its books are downloaded; books are checked off offline, then the results are sent back. */
    @Test
    public void downloadsOrderChecksBooksAndSendsResults() {
        National_libActivity inventory = openInventory();
        sync(inventory);
        ListView orders = inventory.findViewById(R.id.OrderList);
        // The wait also requires the syncfile/select request, so the order's book data has been
        // requested before the work screen opens.
        AppTest.waitUntil(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1
                && server.requests().stream().anyMatch(r -> "oauth_data/service/web-inventory/syncfile/select".equals(r.para.optString("path"))));
        ModuleTestKit.settle();

        orders.getAdapter().getView(0, null, orders).findViewById(R.id.SyncItemView).performClick();
        ShadowActivity.IntentForResult open = workIntent(inventory);
        // The order number reaches the work screen as the Checkno extra.
        assertEquals("C113", open.intent.getStringExtra("Checkno"));
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, open.intent).setup().get();
        // Before any check, the order shows two books in totle and none in Inventoried.
        AppTest.waitUntil(() -> "2".equals(text(work, R.id.totle)));
        assertEquals("0", text(work, R.id.Inventoried));

        // These three clicks close the help, open the work layout and switch it so that booknoEdit
        // takes a typed number.
        ModuleHome.body(work, R.id.closeLayout).performClick();
        ModuleHome.body(work, R.id.Worklayout).performClick();
        ModuleHome.body(work, R.id.switchLayout).performClick();
        ((EditText) ModuleHome.body(work, R.id.booknoEdit)).setText("1234");
        // Worked numbers: the typed number matches one book, so its name shows, Inventoried goes
        // from 0 to 1 and Yet from 2 to 1.
        ModuleHome.body(work, R.id.sendBtn).performClick();
        assertEquals("小王子", text(work, R.id.In_Name));
        assertEquals("1", text(work, R.id.Inventoried));
        assertEquals("1", text(work, R.id.Yet));

        sync(inventory);
        // The upload request is the one whose build field is U. It must carry a single DATA entry
        // whose no_book is the typed 1234 left-padded with zeros to eight characters, and whose
        // inv_time has 14 characters.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "U".equals(r.para.optString("build"))));
        JSONArray sent = server.requests().stream().filter(r -> "U".equals(r.para.optString("build"))).findFirst().get().para.optJSONArray("DATA");
        assertEquals(1, sent.length());
        assertEquals("00001234", sent.optJSONObject(0).optString("no_book"));
        assertTrue(sent.optJSONObject(0).optString("inv_time").length() == 14);
    }

    /** A book number that the order does not hold is refused with the module's notice. */
    @Test
    public void unknownBookIsRefused() {
        National_lib_WorkActivity work = enter(download(openInventory()));
        AppTest.waitUntil(() -> "2".equals(text(work, R.id.totle)));
        ModuleHome.body(work, R.id.closeLayout).performClick();
        ModuleHome.body(work, R.id.Worklayout).performClick();
        ModuleHome.body(work, R.id.switchLayout).performClick();
        ((EditText) ModuleHome.body(work, R.id.booknoEdit)).setText("99999999");
        ModuleHome.body(work, R.id.sendBtn).performClick();
        // An unmatched number only raises the toast from the national_lib_no_book_data string; the
        // Inventoried count stays at 0.
        assertEquals(work.getString(R.string.national_lib_no_book_data), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(work, R.id.Inventoried));
    }

    /** The stock-taking help shows on the first entry only (once per install); a second entry opens on the list. */
    @Test
    public void helpShowsOnFirstEntryOnly() {
        National_libActivity inventory = download(openInventory());
        // The first entry shows explainLayout; closeLayout hides it, and doBack on the toolbar
        // finishes that screen.
        National_lib_WorkActivity first = enter(inventory);
        assertEquals(View.VISIBLE, ModuleHome.body(first, R.id.explainLayout).getVisibility());
        ModuleHome.body(first, R.id.closeLayout).performClick();
        ModuleHome.click(ModuleHome.toolbar(first, R.id.doBack));
        assertTrue(first.isFinishing());

        // The same downloaded inventory is reused, and workIntent drains the queue again to find
        // this second start.
        National_lib_WorkActivity second = enter(inventory);
        assertEquals(View.GONE, ModuleHome.body(second, R.id.explainLayout).getVisibility());
    }

    /** A filter that no book matches empties the list, so no earlier row is left to tap. */
    @Test
    public void filterWithoutBooksEmptiesList() {
        National_lib_WorkActivity work = enter(download(openInventory()));
        AppTest.waitUntil(() -> "2".equals(text(work, R.id.totle)));
        ModuleHome.body(work, R.id.closeLayout).performClick();
        ListView list = ((PullToRefreshListView) ModuleHome.body(work, R.id.BookList)).getRefreshableView();
        // The refreshable list counts three rows for the order's two books. InventoriedBtn, with
        // nothing checked yet, leaves only the one non-book row.
        assertEquals(3, list.getCount());
        ModuleHome.body(work, R.id.InventoriedBtn).performClick();
        assertEquals(1, list.getCount());
    }
}
