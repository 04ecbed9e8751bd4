/*
 * Drives the equipment-lending screens under Robolectric against a server prepared by AppTest for
 * "equip_lend", acting as a user would by tapping views, typing into fields and clicking dialog
 * items. Each test starts from one of three helpers: the borrower list opened from the home grid,
 * the managers' layout opened by a hand-built Intent, or the lend-and-return desk reached from
 * that managers' list. Every later screen is built from the Intent the previous screen started, so
 * the tests follow the app's own navigation. Because screens load their data asynchronously, each
 * step waits with AppTest.waitUntil before reading views. Assertions check both the views and what
 * the server recorded, through its request log and its stored rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;

@RunWith(RobolectricTestRunner.class)
public class EquipLendListActivityTest extends StandInTest {
    /**
     * Selects the "equip_lend" server setup for every test in this class. The tests later read its
     * requests and rows through the inherited server field.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("equip_lend");
    }

    @Before
    public void setUp() throws Exception {
        // Grants the camera permission to the test application before each test, ahead of the
        // scanner screen that itemsAreLentAndReturned builds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static String text(View view, int id) {
        // The cast throws ClassCastException if the view with this id is not a TextView. If no
        // view has the id, findViewById returns null and the call fails with a
        // NullPointerException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The equipment list as a borrower sees it, opened from the home grid. */
    private EquipLendListActivity openList() {
        // The home page is opened for user "t0001", and the list is built from the Intent that its
        // "equip_lend" tile produces.
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        EquipLendListActivity list = Robolectric.buildActivity(EquipLendListActivity.class, FacilityHome.open(home, "equip_lend")).setup().get();
        // Every test relies on the seeded data giving exactly three rows. Row 0 is a lendable
        // item, row 1 is on loan and row 2 cannot be borrowed, as equipmentIsListed asserts.
        AppTest.waitUntil(() -> equips(list).getAdapter().getItemCount() == 3);
        return list;
    }

    /** The equipment list of the managers' layout (the screen's "manage_mode" "1"), after the home page. */
    private EquipLendListActivity openManagerList() {
        // The returned home page is not used. The list below gets its extras from a hand-built
        // Intent instead of from the grid.
        FacilityHome.home(server, "t0001");
        EquipLendListActivity list = Robolectric.buildActivity(EquipLendListActivity.class,
                new Intent().putExtra("prog_name_en", "equip_lend").putExtra("manage_mode", "1")).setup().get();
        AppTest.waitUntil(() -> equips(list).getAdapter().getItemCount() == 3);
        return list;
    }

    /** The manager's list, then its lend-and-return desk, opened by its key. */
    private EquipLendBorrowReturnActivity openDesk() {
        EquipLendListActivity list = openManagerList();
        // In the managers' layout, btnLayout starts the lend-and-return desk. In the borrower
        // list, the same id starts the search screen, as searchFindsAnItem shows.
        FacilityHome.tap(list.findViewById(R.id.btnLayout));
        return Robolectric.buildActivity(EquipLendBorrowReturnActivity.class,
                FacilityHome.started(list, EquipLendBorrowReturnActivity.class)).setup().get();
    }

    private static RecyclerView equips(Activity screen) {
        return (RecyclerView) FacilityHome.own(screen, R.id.recyclerView);
    }

    private static View tab(Activity screen, int position) {
        ViewGroup tabs = screen.findViewById(R.id.switchTabLayout);
        // The tab strip has its own RecyclerView under the same id as the equipment list.
        // Searching only inside switchTabLayout keeps the two apart. Position 1 is the second tab
        // and position 2 is the lendable tab.
        return FacilityHome.shown((RecyclerView) tabs.findViewById(R.id.recyclerView), position).findViewById(R.id.layout);
    }

    /** The school's equipment with its state; the lendable tab asks for what can be borrowed. */
    @Test
    public void equipmentIsListed() {
        EquipLendListActivity list = openList();
        assertEquals("投影機A", text(FacilityHome.shown(equips(list), 0), R.id.titleText));
        assertEquals("借用中", text(FacilityHome.shown(equips(list), 1), R.id.statusText));
        assertEquals("不可借用", text(FacilityHome.shown(equips(list), 2), R.id.statusText));
        // The lendable tab is checked only by the request it sends, which has type "lendable". The
        // rows it shows afterwards are not checked.
        FacilityHome.tap(tab(list, 2));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "lendable".equals(r.para.optString("type"))));
    }

    /** An item's detail; a tag is added to it and its old tag removed. */
    @Test
    public void itemTagsAreEdited() {
        EquipLendListActivity list = openList();
        // Tapping row 0 starts the detail screen for item E1. The detail is ready once its status
        // text shows the lendable state.
        FacilityHome.tap(FacilityHome.shown(equips(list), 0).findViewById(R.id.layout));
        EquipLendDetailActivity detail = Robolectric.buildActivity(EquipLendDetailActivity.class,
                FacilityHome.started(list, EquipLendDetailActivity.class)).setup().get();
        AppTest.waitUntil(() -> "可借用".equals(text(detail.getWindow().getDecorView(), R.id.statusText)));
        ViewGroup tags = detail.findViewById(R.id.memoFlexboxLayout);
        // The last child of the tag layout is tapped before the new tag is typed and addBtn
        // pressed.
        FacilityHome.tap(tags.getChildAt(tags.getChildCount() - 1));
        ((EditText) detail.findViewById(R.id.memoEdit)).setText("會議室專用");
        FacilityHome.tap(FacilityHome.own(detail, R.id.addBtn));
        // The server began with one tag row, so the new tag is the second row, at index 1. Its
        // bas_uuid ties it to item E1.
        AppTest.waitUntil(() -> server.rows("equip_tag").size() == 2);
        assertEquals("E1", server.rows("equip_tag").get(1).optString("bas_uuid"));
        assertEquals("會議室專用", server.rows("equip_tag").get(1).optString("tag_content"));
        // the item is fetched again (its progress dialog closes when it is shown anew)
        AppTest.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The tag layout is read again after the reload because its children have changed. Child 0
        // carries the old tag, whose delete icon opens a confirmation dialog. The test passes once
        // no row with uuid T1 is left.
        FacilityHome.tap(tags.getChildAt(tags.getChildCount() - 1));
        FacilityHome.tap(tags.getChildAt(0).findViewById(R.id.delIcon));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.rows("equip_tag").stream().noneMatch(r -> "T1".equals(r.optString("uuid"))));
    }

    /** An item on loan is reserved; the success screen follows. */
    @Test
    public void lentItemIsReserved() {
        EquipLendListActivity list = openList();
        // Row 1 is the item on loan. Its reserveBtn starts the reserve screen for that item.
        FacilityHome.tap(FacilityHome.shown(equips(list), 1).findViewById(R.id.reserveBtn));
        EquipLendReserveActivity reserve = Robolectric.buildActivity(EquipLendReserveActivity.class,
                FacilityHome.started(list, EquipLendReserveActivity.class)).setup().get();
        // The reserve screen is ready once it has requested item E2 by uuid. The memo must be
        // typed only after that.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "E2".equals(r.para.optString("uuid"))));
        ((EditText) reserve.findViewById(R.id.memoEdit)).setText("研習使用");
        FacilityHome.tap(FacilityHome.own(reserve, R.id.confirmBtn));
        // Confirming starts the success screen and finishes the reserve screen. The new reserve
        // row is at index 1, after the one row that was already stored.
        Intent success = FacilityHome.started(reserve, EquipLendSucessActivity.class);
        assertTrue(reserve.isFinishing());
        JSONObject stored = server.rows("reserve").get(1);
        assertEquals("E2", stored.optString("uuid"));
        assertEquals("研習使用", stored.optString("reserve_memo"));
        // The success screen only has to start from the Intent it was given. Nothing on it is
        // asserted.
        Robolectric.buildActivity(EquipLendSucessActivity.class, success).setup();
    }

    /** The search screen finds an item by its name. */
    @Test
    public void searchFindsAnItem() {
        EquipLendListActivity list = openList();
        // The same key that opens the desk in the managers' layout opens the search screen here.
        FacilityHome.tap(list.findViewById(R.id.btnLayout));
        EquipLendSearchActivity search = Robolectric.buildActivity(EquipLendSearchActivity.class,
                FacilityHome.started(list, EquipLendSearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.equipNoEdit)).setText("投影機");
        FacilityHome.tap(search.findViewById(R.id.equipSearchBtn));
        // Only the keyword sent to the server is checked. The results that come back are not.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "投影機".equals(r.para.optString("keyword"))));
    }

    /** A manager reminds the borrower of an item on loan. */
    @Test
    public void borrowerIsReminded() throws Exception {
        EquipLendListActivity list = openManagerList();
        View lent = FacilityHome.shown(equips(list), 1);
        // Only the managers' layout shows the borrower line on the row of an item on loan.
        assertEquals("借用人：陳美玲", text(lent, R.id.userText));
        FacilityHome.tap(lent.findViewById(R.id.notifyBtn));
        // The null check is needed because no alert may exist yet while the request is still in
        // flight.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "推播成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The stored notification names the lent item E2 as the first entry of basUuidList.
        assertEquals("E2", server.rows("notification").get(0).getJSONArray("basUuidList").getString(0));
    }

    /** A manager lends a scanned item to a teacher, then takes back an item on loan. */
    @Test
    public void itemsAreLentAndReturned() throws Exception {
        EquipLendBorrowReturnActivity desk = openDesk();

        FacilityHome.tap(desk.findViewById(R.id.scanBtn));
        Intent scan = FacilityHome.started(desk, EquipLendScanActivity.class);
        // The desk opens on its lend tab, so the scanner is started with "from" set to "borrow".
        assertEquals("borrow", scan.getStringExtra("from"));
        EquipLendScanActivity scanner = Robolectric.buildActivity(EquipLendScanActivity.class, scan).setup().get();
        // A decoded code is handed straight to handleResult, so no camera frames are needed. The
        // scanner then finishes itself.
        scanner.handleResult(new Result("P-0001", null, null, BarcodeFormat.QR_CODE));
        AppTest.waitUntil(() -> scanner.isFinishing());
        // Robolectric does not pass an activity result back on its own. The scanner's result
        // Intent is therefore delivered to the desk by hand with RESULT_OK, and the code P-0001
        // then resolves to item E1.
        shadowOf(desk).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        ViewGroup borrow = desk.findViewById(R.id.container);
        assertEquals("投影機A", text(FacilityHome.shown((RecyclerView) borrow.findViewById(R.id.recyclerView), 0), R.id.titleText));

        FacilityHome.tap(borrow.findViewById(R.id.confirmBtn));
        // Confirming before a teacher is chosen gives only an alert, and no lend is stored.
        assertEquals("請選擇教師", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        FacilityHome.tap(desk.findViewById(R.id.deptBtn));
        // The department at index 1 is chosen first, because the teacher list depends on it.
        // AppTest.dialog then finds the alert that has a list view, and the teacher at index 0 is
        // chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FacilityHome.tap(desk.findViewById(R.id.teaBtn));
        shadowOf(AppTest.dialog(AlertDialog.class, d -> d.getListView() != null)).clickOnItem(0);
        // Ticking sesemCheck is what leads to the stored s_return_time "0000".
        FacilityHome.tap(desk.findViewById(R.id.sesemCheck));
        FacilityHome.tap(borrow.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> "共 1 樣設備已借用成功！".equals(text(desk.getWindow().getDecorView(), R.id.sucText)));
        // Two lend rows were seeded, so the new loan is the third row, at index 2. It lends E1 to
        // the chosen teacher.
        JSONObject lent = server.rows("lend").get(2);
        assertEquals("E1", lent.optString("uuid"));
        assertEquals("D200000004", lent.optString("lend_user"));
        assertEquals("0000", lent.optString("s_return_time"));

        // Tab 1 switches the desk to returns. The container is looked up again after the switch.
        FacilityHome.tap(tab(desk, 1));
        ViewGroup returns = desk.findViewById(R.id.container);
        ((EditText) returns.findViewById(R.id.noEdit)).setText("P-0002");
        FacilityHome.tap(returns.findViewById(R.id.addBtn));
        RecyclerView back = returns.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> back.getAdapter() != null && back.getAdapter().getItemCount() == 1);
        FacilityHome.tap(returns.findViewById(R.id.confirmBtn));
        // The return is written into the existing lend row at index 1, whose memo becomes the
        // scan-return text.
        AppTest.waitUntil(() -> "掃描歸還".equals(server.rows("lend").get(1).optString("memo")));
        // After a return, the desk sets RESULT_OK as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(desk).getResultCode());
    }

    /** After a batch is returned the next entry starts a new batch, so the returned item is not sent again. */
    @Test
    public void returnedItemIsNotSentAgain() {
        EquipLendBorrowReturnActivity desk = openDesk();
        FacilityHome.tap(tab(desk, 1));
        ViewGroup returns = desk.findViewById(R.id.container);
        ((EditText) returns.findViewById(R.id.noEdit)).setText("P-0002");
        FacilityHome.tap(returns.findViewById(R.id.addBtn));
        RecyclerView back = returns.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> back.getAdapter() != null && back.getAdapter().getItemCount() == 1);
        FacilityHome.tap(returns.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> "共 1 樣設備已歸還成功！".equals(text(returns, R.id.sucText)));

        // the next entry is an item not on loan: it is refused and the list stays empty
        ((EditText) returns.findViewById(R.id.noEdit)).setText("P-0001");
        FacilityHome.tap(returns.findViewById(R.id.addBtn));
        // A shown hintLayout is the sign that the entered code was refused. P-0001 is not on loan
        // and so cannot be returned.
        AppTest.waitUntil(() -> returns.findViewById(R.id.hintLayout).isShown());
        assertEquals(0, back.getAdapter().getItemCount());
        FacilityHome.tap(returns.findViewById(R.id.confirmBtn));
        assertEquals("請加入設備", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Exactly one return request was sent, so the second confirm did not send the earlier
        // batch again. It showed the empty-list alert instead.
        assertEquals(1, server.requests().stream().filter(r -> "掃描歸還".equals(r.para.optString("memo"))).count());
    }

    /** After a batch is lent the next entry starts a new batch, so the lent item is not sent again. */
    @Test
    public void lentItemIsNotSentAgain() {
        EquipLendBorrowReturnActivity desk = openDesk();
        ViewGroup borrow = desk.findViewById(R.id.container);
        // The hint view is taken before any entry so the later wait can watch it.
        View refused = borrow.findViewById(R.id.hintLayout);
        ((EditText) borrow.findViewById(R.id.noEdit)).setText("P-0001");
        FacilityHome.tap(borrow.findViewById(R.id.addBtn));
        RecyclerView lend = borrow.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> lend.getAdapter() != null && lend.getAdapter().getItemCount() == 1);
        FacilityHome.tap(desk.findViewById(R.id.deptBtn));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FacilityHome.tap(desk.findViewById(R.id.teaBtn));
        shadowOf(AppTest.dialog(AlertDialog.class, d -> d.getListView() != null)).clickOnItem(0);
        FacilityHome.tap(desk.findViewById(R.id.sesemCheck));
        FacilityHome.tap(borrow.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> "共 1 樣設備已借用成功！".equals(text(borrow, R.id.sucText)));

        // the next entry is an item already on loan: it is refused and the list stays empty
        ((EditText) borrow.findViewById(R.id.noEdit)).setText("P-0002");
        FacilityHome.tap(borrow.findViewById(R.id.addBtn));
        AppTest.waitUntil(() -> refused.isShown());
        assertEquals(0, lend.getAdapter().getItemCount());
        FacilityHome.tap(borrow.findViewById(R.id.confirmBtn));
        assertEquals("請加入設備", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only one lend row refers to E1, so the finished batch was not lent a second time.
        assertEquals(1, server.rows("lend").stream().filter(r -> "E1".equals(r.optString("uuid"))).count());
    }

    /** An item's detail viewed from the lend list leaves the row as it was: the item is lent by its own uuid. */
    @Test
    public void itemViewedThenLent() throws Exception {
        EquipLendBorrowReturnActivity desk = openDesk();
        ViewGroup borrow = desk.findViewById(R.id.container);
        ((EditText) borrow.findViewById(R.id.noEdit)).setText("P-0001");
        FacilityHome.tap(borrow.findViewById(R.id.addBtn));
        RecyclerView lend = borrow.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> lend.getAdapter() != null && lend.getAdapter().getItemCount() == 1);
        FacilityHome.tap(FacilityHome.shown(lend, 0).findViewById(R.id.layout));
        // The detail screen is only started, not built. The check is that doing so leaves the
        // lend-list row lending by E1's own uuid.
        FacilityHome.started(desk, EquipLendDetailActivity.class);

        FacilityHome.tap(desk.findViewById(R.id.deptBtn));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FacilityHome.tap(desk.findViewById(R.id.teaBtn));
        shadowOf(AppTest.dialog(AlertDialog.class, d -> d.getListView() != null)).clickOnItem(0);
        FacilityHome.tap(desk.findViewById(R.id.sesemCheck));
        FacilityHome.tap(borrow.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> "共 1 樣設備已借用成功！".equals(text(borrow, R.id.sucText)));
        assertEquals("E1", server.rows("lend").get(2).optString("uuid"));
    }

    /** What a teacher holds, has reserved and has borrowed, and a section opened in full. */
    @Test
    public void teacherLoansAreShown() {
        EquipLendListActivity list = openManagerList();
        // Tab 1 of the managers' list holds the per-teacher view, chosen by department and then by
        // teacher.
        FacilityHome.tap(tab(list, 1));
        FacilityHome.tap(list.findViewById(R.id.deptBtn));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The department dialog is kept so the next wait can tell when the teacher dialog has
        // replaced it.
        AlertDialog depts = ShadowAlertDialog.getLatestAlertDialog();
        FacilityHome.tap(list.findViewById(R.id.teaBtn));
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != depts);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RecyclerView sections = list.findViewById(R.id.personRecyclerView);
        // Three sections are shown for the teacher: current loans, reservations and borrow
        // history.
        AppTest.waitUntil(() -> sections.getAdapter().getItemCount() == 3);
        // The first lend/select request carries the chosen teacher's idno, the same one stored by
        // the lend tests.
        assertEquals("D200000004", server.requests().stream().filter(r -> r.path.endsWith("lend/select")).findFirst().get().para.optString("idno"));
        View lending = FacilityHome.shown(sections, 0);
        // Section 0 counts the teacher's current loans, here one.
        assertEquals("目前借用1筆", text(lending, R.id.titleText));
        FacilityHome.tap(lending.findViewById(R.id.moreBtn));
        // The section's moreBtn starts EquipLendMainMoreActivity, which only has to start from the
        // Intent it was given.
        Robolectric.buildActivity(EquipLendMainMoreActivity.class, FacilityHome.started(list, EquipLendMainMoreActivity.class)).setup();
    }
}
