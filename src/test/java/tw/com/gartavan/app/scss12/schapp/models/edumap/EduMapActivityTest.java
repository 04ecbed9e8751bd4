/*
 * Tests the education map as a teacher opens it from the home grid, against a server with the
 * "edumap" data. Every test goes through open(), which waits until the place types and the
 * favourites have each been requested exactly once and then lets pending work settle, so the lists
 * are filled before any tap. Requests are counted and read back by path suffix. Since the map
 * fragment never delivers a map under Robolectric, the search test passes MapStandIn.map() to
 * onMapReady itself.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/**
 * The education map as a teacher opens it from the home grid. Under Robolectric the map fragment
 * never hands a GoogleMap to getMapAsync, so the search test hands the screen MapStandIn's map.
 */
@RunWith(RobolectricTestRunner.class)
public class EduMapActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edumap");
    }

    /**
     * Demanding exactly one request for each path also catches a screen that loads the same data
     * twice when it opens.
     */
    private EduMapActivity open() {
        EduMapActivity map = ScreenViews.open(server, "t0001", "edumap", EduMapActivity.class);
        AppTest.waitUntil(() -> requests("getPortalLib") == 1 && requests("favorite/select") == 1);
        ModuleTestKit.settle();
        return map;
    }

    /**
     * Counts every recorded request whose path ends with the given suffix, so one helper serves
     * all the endpoints these tests check.
     */
    private long requests(String path) {
        return server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }

    private JSONObject lastPara(String path) {
        // Keeps the newest matching request through reduce((a, b) -> b); get() throws if no
        // request with that path was ever made.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).reduce((a, b) -> b).get().para;
    }

    private static void tab(EduMapActivity map, String name) {
        // Selects a tab of the module's tab layout by its shown name.
        ModuleHome.tap(ModuleHome.body(map, R.id.modeltabLayout), name);
    }

    private static RecyclerView list(EduMapActivity map) {
        // The screen's RecyclerView, reused by the map, favourites and history tabs.
        return ScreenViews.own(map, R.id.recyclerView);
    }

    private static String text(View root, int id) {
        // Reads the text of the TextView with this id anywhere under the root; used for dialogs'
        // views and list rows.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The filter dialog lists the place types (getPortalLib) and the user picks a city. */
    @Test
    public void listsPlaceTypesAndPicksCity() {
        EduMapActivity map = open();
        map.findViewById(R.id.linear_classify).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Before any choice, the location line shows the county alone.
        assertEquals("您目前在：彰化縣", text(filter, R.id.tv_local));
        // The dialog's type area flattens into one line: each category header with its counts,
        // followed by its subtypes.
        assertEquals("學校(共1類5筆資料) | 國小 | 公共圖書館(共2類3筆資料) | 鄉鎮圖書館 | 縣立圖書館",
                ModuleHome.texts(filter.findViewById(R.id.linear_type)));
        filter.findViewById(R.id.tv_verify).performClick();
        // The verify click opens a second dialog listing places; the item at index 1 is chosen,
        // and the first dialog's location line then adds that town.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("您目前在：彰化縣鹿港鎮", text(filter, R.id.tv_local));
    }

    /** A keyword search (getSightList) lists the places found; a tapped row shows its place. */
    @Test
    public void searchesByKeywordAndShowsPlace() {
        EduMapActivity map = open();
        // The map is handed over by hand because the fragment would never call onMapReady here.
        map.onMapReady(MapStandIn.map());
        EditText keyword = map.findViewById(R.id.edit_keyword);
        // The keyword view is given focus before the IME search action fires, since the screen may
        // read the focused view when it handles the search.
        shadowOf(map).setCurrentFocus(keyword);
        keyword.setText("圖書館");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result list becomes visible only once getSightList has answered.
        AppTest.waitUntil(() -> list(map).getVisibility() == View.VISIBLE);
        JSONObject para = lastPara("getSightList");
        assertEquals("圖書館", para.optString("search_text"));
        // A keyword search sends search_text alone, with no type filter in search_nos.
        assertFalse(para.has("search_nos"));
        assertEquals(2, list(map).getAdapter().getItemCount());
        assertEquals("彰化縣立圖書館", text(ScreenViews.row(list(map), 1), R.id.tv_name));

        ScreenViews.row(list(map), 1).findViewById(R.id.layout).performClick();
        // Tapping a row hides the list and fills the place card below with that place's name,
        // address, phone and actions.
        assertEquals(View.GONE, list(map).getVisibility());
        assertEquals("查看 | 彰化縣立圖書館 | 彰化縣彰化市中山路2號 | 04-7000022 | 導航 | 撥號 | 分享 | 更多",
                ModuleHome.texts(map.findViewById(R.id.cardview)));
    }

    /** My favourites (favorite/select), filtered by type; one is taken off (favorite/update). */
    @Test
    public void filtersFavouritesAndRemovesOne() {
        EduMapActivity map = open();
        tab(map, "我的最愛");
        // The favourites tab lists both saved places at first.
        assertEquals(2, list(map).getAdapter().getItemCount());
        View types = ScreenViews.own(map, R.id.linear_favorite_key);
        // The filter row offers "all" followed by each type present among the favourites.
        assertEquals("全部 | 鄉鎮圖書館 | 國小", ModuleHome.texts(types));
        ((android.view.ViewGroup) types).getChildAt(1).performClick();
        assertEquals(1, list(map).getAdapter().getItemCount());
        assertEquals("彰化市立圖書館", text(ScreenViews.row(list(map), 0), R.id.tv_name));

        ScreenViews.row(list(map), 0).findViewById(R.id.img_favorite).performClick();
        AppTest.waitUntil(() -> requests("favorite/update") == 1);
        // Taking the favourite off sends its sight_uuid with status "0", and the server's stored
        // row changes to match.
        assertEquals("S21", lastPara("favorite/update").optString("sight_uuid"));
        assertEquals("0", lastPara("favorite/update").optString("status"));
        assertEquals("0", server.rows("favorite").get(0).optString("status"));
        // Switching away and back reloads favourites, so the filter row drops the removed place's
        // type and one place remains.
        tab(map, "教育地圖");
        tab(map, "我的最愛");
        assertEquals("全部 | 國小", ModuleHome.texts(types));
        assertEquals(1, list(map).getAdapter().getItemCount());
    }

    /** A place's details, then a problem report (updateReport); an empty report is not sent. */
    @Test
    public void showsDetailsAndReportsProblem() {
        EduMapActivity map = open();
        tab(map, "我的最愛");
        ScreenViews.row(list(map), 0).findViewById(R.id.linear_more).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        String shown = ModuleHome.texts(detail.findViewById(R.id.linear_item_edumap));
        assertTrue(shown, shown.contains("彰化市立圖書館") && shown.contains("彰化縣彰化市中山路1號")
                && shown.contains("# 鄉鎮圖書館"));
        assertEquals("開放時間 | 09:00-17:00 | 其他資料 | 週一休館",
                ModuleHome.texts(detail.findViewById(R.id.linear_other)));

        detail.findViewById(R.id.linear_item_edumap).findViewById(R.id.linear_report).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // With the report box empty, the confirm click leaves the dialog open and sends nothing,
        // as the single updateReport asserted later shows.
        report.findViewById(R.id.cardview_confirm).performClick();
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.edit_report)).setText("電話已更改");
        report.findViewById(R.id.cardview_confirm).performClick();
        assertFalse(report.isShowing());
        AppTest.waitUntil(() -> "送出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requests("updateReport"));
        JSONObject para = lastPara("updateReport");
        assertEquals("S21", para.optString("sight_uuid"));
        assertEquals("電話已更改", para.optString("content"));
        // The report also carries schno, equal to the password given at sign-in in
        // ScreenViews.open.
        assertEquals("074601", para.optString("schno"));
    }

    /** Navigation to a place is kept in the history, which the user then clears. */
    @Test
    public void navigatesAndClearsHistory() {
        EduMapActivity map = open();
        tab(map, "我的最愛");
        ScreenViews.row(list(map), 0).findViewById(R.id.linear_navigate).performClick();
        // Navigation hands a view intent with the place's address to an outside maps page.
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://www.google.com.tw/maps/dir//彰化縣彰化市中山路1號", maps.getDataString());

        tab(map, "導航紀錄");
        // The history tab now has two entries, and the navigated place is at position 1.
        assertEquals(2, list(map).getAdapter().getItemCount());
        assertEquals("彰化市立圖書館", text(ScreenViews.row(list(map), 1), R.id.tv_name));
        ScreenViews.toolbar(map, R.id.doMenuText).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否清除所有導航紀錄", shadowOf(ask).getMessage());
        // Confirming the clear-all question empties the list and shows the no-data text.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> list(map).getAdapter().getItemCount() == 0);
        assertEquals("目前尚無導航歷史紀錄，快來試用吧~", text(map, R.id.nodata));
        // Clearing history must not start any activity.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** A refused favourites call (expired sign-in) shows the server's message. */
    @Test
    public void refusedFavouritesShowMessage() {
        // The launch intent is built first and the tokens are expired after, so the screen's own
        // first requests are the ones the server refuses.
        Intent intent = ModuleTestKit.open(server, "t0001", "edumap");
        server.expireAccessTokens();
        EduMapActivity map = Robolectric.buildActivity(EduMapActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.error), String.valueOf(shadowOf(refused).getTitle()));
        // The expected message is the part of AUTH_EXPIRED after its first ':' followed by " :".
        // For example, "X:Y" would show as "Y :".
        assertEquals(SchoolServer.AUTH_EXPIRED.substring(SchoolServer.AUTH_EXPIRED.indexOf(':') + 1) + " :",
                String.valueOf(shadowOf(refused).getMessage()));
    }

    /**
     * This overload looks the id up through ScreenViews.own on the activity, unlike the View
     * overload that searches under a given root.
     */
    private static String text(EduMapActivity map, int id) {
        return ((TextView) ScreenViews.own(map, id)).getText().toString();
    }

    /**
     * Reads a TextView inside a dialog's own view tree.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
