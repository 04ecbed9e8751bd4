/*
 * Drives the kindergarten 帶回物品 list of class 101 against a SchoolServer seeded from the
 * "hmbook_manager" data. Every test reaches the list the same way.
 * HMBookMainActivityTest.classBook opens the manager's book of class 101, the 帶回物品 group's card is
 * clicked, and ScreenViews.next yields the list screen that the book started. The tests then work
 * the list, the per-kid form and its dialogs, and check what the server stored or was asked. Each
 * test assigns the shared server field, which the @After method stops.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;

/** 聯絡簿 幼兒園提醒 (帶回物品): each kid's reminder of the day, filled in from the school's form. */
@RunWith(RobolectricTestRunner.class)
public class HMBookKindergartenListActivityTest {
    /**
     * Assigned at the start of every test, so each test runs against a fresh server that
     * stopServer then stops.
     */
    private SchoolServer server;

    /**
     * Runs after each test, whether it passed or failed, so no server is left running into the
     * next test.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** The kids' reminders of class 101; one kid's is filled in from the form, another's cleared. */
    @Test
    public void fillsAndClearsKidsReminders() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookListActivity book = HMBookMainActivityTest.classBook(server);
        ModuleHome.click(HMBookMainActivityTest.group(book, "帶回物品").findViewById(R.id.cardview));
        HMBookKindergartenListActivity kids = ScreenViews.next(book, HMBookKindergartenListActivity.class);
        RecyclerView list = kids.findViewById(R.id.listRecycle);
        // The list fills only once the server answers; its two rows are the two kids of the class,
        // and reading a row earlier would find none.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The first kid already has a saved reminder, which shows up among the row's texts.
        assertTrue(ModuleHome.texts(Rows.view(list, 0)).contains("帶回物品：水壺"));

        // Clicking the second kid's card shows the form as an AlertDialog, which ShadowAlertDialog
        // returns as the latest one shown.
        ModuleHome.click(Rows.view(list, 1).findViewById(R.id.cardview));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView items = form.findViewById(R.id.recyclerView);
        // Ticks the 餐袋 option inside the form's first item before saving.
        ModuleHome.find(Rows.view(items, 0), "餐袋").performClick();
        form.findViewById(R.id.saveBtn).performClick();
        // Only the saved form's reply row carries a "stds" list, so the filter tells it apart from
        // any other hmrply row.
        AppTest.waitUntil(() -> server.rows("hmrply").stream().anyMatch(r -> r.has("stds")));
        JSONObject saved = server.rows("hmrply").stream().filter(r -> r.has("stds")).findFirst().get();
        // The form came from the second row, so the first student in stds is that kid;
        // content[0].options[1] below is the ticked 餐袋 option.
        assertEquals(1002, saved.getJSONArray("stds").getJSONObject(0).getInt("stdid"));
        assertEquals("09", saved.getString("libno"));
        JSONObject bag = saved.getJSONArray("content").getJSONObject(0).getJSONArray("options").getJSONObject(1);
        assertEquals("餐袋", bag.getString("name"));
        assertTrue(bag.getBoolean("checked"));
        // The save also sends a request whose op_data has clm2_type update_bringback;
        // optJSONObject yields null for requests without op_data, hence the null check before
        // reading it.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.para.optJSONObject("op_data") != null
                && "update_bringback".equals(r.para.optJSONObject("op_data").optString("clm2_type"))));

        // Clears the first kid's reminder, the one read as 水壺 above; a confirmation dialog with
        // the 確認清除？ message comes first.
        ModuleHome.click(Rows.view(list, 0).findViewById(R.id.cleanBtn));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確認清除？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is sent only after the positive button, and its "ids" must name the first
        // kid's saved reply.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("hmrply/delete")));
        assertEquals("51", server.requests().stream().filter(r -> r.path.endsWith("hmrply/delete")).findFirst().get().para.getString("ids"));
    }

    /** An amount that is not a whole number is not taken: the form saves the money item unchecked. */
    @Test
    public void moneyNotAWholeNumber() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookListActivity book = HMBookMainActivityTest.classBook(server);
        ModuleHome.click(HMBookMainActivityTest.group(book, "帶回物品").findViewById(R.id.cardview));
        RecyclerView list = ScreenViews.next(book, HMBookKindergartenListActivity.class).findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        ModuleHome.click(Rows.view(list, 1).findViewById(R.id.cardview));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the second item's checkbox opens a separate amount dialog on top of the form.
        ModuleHome.click(Rows.view(form.findViewById(R.id.recyclerView), 1).findViewById(R.id.checkBox));
        AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) amount.findViewById(R.id.tempEdit)).setText("12.5");
        ModuleHome.click(amount.findViewById(R.id.confirmBtn));
        form.findViewById(R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> server.rows("hmrply").stream().anyMatch(r -> r.has("stds")));
        JSONObject saved = server.rows("hmrply").stream().filter(r -> r.has("stds")).findFirst().get();
        // content[1] is the money item; optBoolean gives false both for "checked": false and for a
        // missing key, so either case passes.
        assertFalse(saved.getJSONArray("content").getJSONObject(1).optBoolean("checked"));
    }

    /** The kids' list could not be loaded, so no form came: saving for the whole class opens no form. */
    @Test
    public void noFormWhenListNotLoaded() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookListActivity book = HMBookMainActivityTest.classBook(server);
        ModuleHome.click(HMBookMainActivityTest.group(book, "帶回物品").findViewById(R.id.cardview));
        // Tokens expire after the book is open but before the list screen starts, so the list's
        // load fails and an error dialog appears instead of rows.
        server.expireAccessTokens();
        HMBookKindergartenListActivity kids = ScreenViews.next(book, HMBookKindergartenListActivity.class);
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();

        // With no kids loaded, tapping save-all for the whole class must show nothing new.
        ScreenViews.touchAt(kids, kids.findViewById(R.id.saveAllBtn));
        // The latest dialog is still the error one, so save-all opened no form.
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());
    }
}
