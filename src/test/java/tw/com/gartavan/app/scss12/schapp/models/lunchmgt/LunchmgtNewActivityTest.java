/*
 * Tests the lunch module screen against the lunchmgt server data. A manager sees the day's menu,
 * edits it, uploads and deletes a photo, sends the push and opens the downloads, while a parent
 * may only view. Each test starts its own server and keeps it in the field so the @After method
 * can stop it. Every test waits for the single menu row before acting. The helpers reach that row,
 * its option menu and the server's request log, which calls filters by path ending.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;

@RunWith(RobolectricTestRunner.class)
public class LunchmgtNewActivityTest {
    /**
     * Every test must assign this before it can fail, since stopServer dereferences it.
     */
    private SchoolServer server;

    /**
     * Runs after each test, pass or fail; if a test threw before server was set, this throws
     * NullPointerException as well.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** The lunch manager of school 319998 (the school whose staff may also send the lunch push). */
    private LunchmgtNewActivity openAsManager() throws Exception {
        server = AppTest.server("lunchmgt");
        Intent intent = HomeGrid.open(server, "t0001", "319998", "web-lunchmgt");
        LunchmgtNewActivity lunch = Robolectric.buildActivity(LunchmgtNewActivity.class, intent).setup().get();
        // The manager's data yields exactly one meal row. Waiting for a count of 1 ensures the
        // load reply is applied before row and choose read position 0.
        AppTest.waitUntil(() -> meals(lunch).getAdapter().getCount() == 1);
        return lunch;
    }

    private static ListView meals(Activity lunch) {
        return lunch.findViewById(R.id.listView);
    }

    private static View row(Activity lunch) {
        ListView list = meals(lunch);
        // Builds a fresh view for position 0 from the adapter rather than reading the shown child,
        // so clicks act on this new view's listeners.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<SchoolServer.Request> calls(String pathEnd) {
        // Keeps the log's order, so get(0) in the tests is the earliest matching call.
        return server.requests().stream().filter(r -> r.path.endsWith(pathEnd)).collect(Collectors.toList());
    }

    /** Opens the row's option menu and picks OPTION. */
    private static void choose(Activity lunch, int option) {
        // The option list is the latest AlertDialog after the more-icon click, and option is a
        // position in it. In the tests below, 0 opens the edit form, 2 the gallery, 7 the photo
        // list and 8 the push confirmation.
        ModuleHome.click(row(lunch).findViewById(R.id.moreImage));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** The day's menu per company, with its nutrition; the row's trace button opens the food-trace page. */
    @Test
    public void showsDayMenuAndOpensFoodTrace() throws Exception {
        LunchmgtNewActivity lunch = openAsManager();
        View row = row(lunch);
        assertEquals("好味道團膳", text(row, R.id.titleText));
        assertEquals("滷雞腿", text(row, R.id.lunchDishOneText));
        assertEquals("味噌湯", text(row, R.id.lunchSoupText));
        assertEquals("750.26 大卡", text(row, R.id.itemDText));
        assertEquals("(1/1)", text(row, R.id.lunchIndexText));
        assertEquals(View.GONE, ModuleHome.body(lunch, R.id.webBtn).getVisibility());

        row.findViewById(R.id.webBtn).performClick();
        // The trace page's URL comes from a server call, so the test waits until an activity is
        // started before reading the request log.
        AppTest.waitUntil(() -> shadowOf(lunch).peekNextStartedActivity() != null);
        SchoolServer.Request trace = calls("lunch_sch/select").stream()
                .filter(r -> "getTraceUrl".equals(r.para.optString("method"))).findFirst().get();
        assertEquals("319998", trace.para.optString("schno"));
        assertEquals("20241209", trace.para.optString("date"));
        Intent page = shadowOf(lunch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The school number sent in the lookup is the last segment of the opened URL.
        assertEquals("http://127.0.0.1:18080/trace/319998", page.getDataString());
    }

    /** The manager edits the menu, adds a lunch photo from the gallery and deletes the old one. */
    @Test
    public void managerEditsMenuAndManagesPhotos() throws Exception {
        LunchmgtNewActivity lunch = openAsManager();
        choose(lunch, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText dish = edit.findViewById(R.id.dish3);
        dish.setText("蒸蛋");
        edit.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The stored row has the edited dish3, while the update request still carries the
        // untouched dish1, so the form sends unchanged dishes along with the edited one.
        assertEquals("蒸蛋", server.rows("lunch_sch").get(0).optString("dish3"));
        assertEquals("滷雞腿", calls("lunch_sch/update").get(0).para.optString("dish1"));

        choose(lunch, 2);
        // Option 2 starts the picker for a result; checking the request code matters because the
        // result below is routed back under it.
        ShadowActivity.IntentForResult pick = shadowOf(lunch).getNextStartedActivityForResult();
        assertEquals(9973, pick.requestCode);
        File photo = File.createTempFile("lunch", ".jpg");
        // The file's content is kept tiny; the assertions below look only at the request fields
        // and the row count.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // receiveResult hands RESULT_OK and the temp file's URI to the screen as the reply to that
        // pick.
        shadowOf(lunch).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppTest.waitUntil(() -> "上傳成功".equals(ShadowToast.getTextOfLatestToast()));
        SchoolServer.Request upload = calls("lunch_photo/save").get(0);
        assertEquals(7, upload.para.optInt("menu_id"));
        assertEquals("photo", upload.para.optString("photoType"));
        assertEquals(1, server.rows("lunch_photo").size());

        choose(lunch, 7);
        ListView photos = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photo_listview);
        assertEquals(1, photos.getAdapter().getCount());
        View first = photos.getAdapter().getView(0, null, photos);
        assertEquals("午餐", text(first, R.id.typeText));
        first.findViewById(R.id.delBtn).performClick();
        // Deleting asks for confirmation first; only the positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The photo delete goes through lunch_sch/delete, carrying the photo's uuid and company.
        SchoolServer.Request delete = calls("lunch_sch/delete").get(0);
        assertEquals("p1", delete.para.optString("uuid"));
        assertEquals("C01", delete.para.optString("company"));
    }

    /** The manager sends the lunch push to the school's families. */
    @Test
    public void managerSendsLunchPush() throws Exception {
        LunchmgtNewActivity lunch = openAsManager();
        choose(lunch, 8);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定發送推播?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No assertion follows: the test passes once exactly one notification row exists on the
        // server.
        AppTest.waitUntil(() -> server.rows("notification").size() == 1);
    }

    /** The toolbar's download button opens the lunch download area. */
    @Test
    public void toolbarOpensLunchDownloads() throws Exception {
        LunchmgtNewActivity lunch = openAsManager();
        ModuleHome.click(ModuleHome.toolbar(lunch, R.id.downloadBtn));
        Intent next = shadowOf(lunch).getNextStartedActivity();
        assertEquals(DownloadListActivity.class.getName(), next.getComponent().getClassName());
        // The download list learns which module it serves from the program_name extra.
        assertEquals("web-lunchmgt", next.getStringExtra("program_name"));
    }

    /** A parent (view right only) sees the menu but its options are refused with the module's notice. */
    @Test
    public void parentMayOnlyView() throws Exception {
        // A separate data set signs a parent in, through ModuleTestKit rather than HomeGrid.
        server = AppTest.server("lunchmgt_parent");
        Intent intent = ModuleTestKit.open(server, "p0001", "web-lunchmgt");
        LunchmgtNewActivity lunch = Robolectric.buildActivity(LunchmgtNewActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> meals(lunch).getAdapter().getCount() == 1);
        assertEquals("香蕉", text(row(lunch), R.id.lunchSubOneText));
        ModuleHome.click(row(lunch).findViewById(R.id.moreImage));
        // The refusal is a toast, and no update request is ever sent, so the rights check comes
        // before any edit form.
        assertEquals("本功能開放對象：午餐管理之管理權、編輯權，謝謝", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("lunch_sch/update")));
    }
}
