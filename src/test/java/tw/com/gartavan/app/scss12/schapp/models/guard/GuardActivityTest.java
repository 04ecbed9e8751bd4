/*
 * Drives the guard desk screens of the school app end to end under Robolectric, against a local
 * SchoolServer seeded with the "guard" data set, and checks both what the screens show and the
 * requests and table rows the server ends up with. Most tests start from openDesk, which goes
 * through the home grid and keeps the desk controller in a field so the @After method can pause it
 * before the server stops. Activities started by a screen are only recorded by Robolectric, so
 * each test reads the recorded intent and builds the next screen from it. Asynchronous work is
 * awaited through AppTest.waitUntil on a visible effect, such as a filled adapter, a finishing
 * form or a logged request.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.zhy.view.flowlayout.TagFlowLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/**
 * Each test gets a fresh server from startServer and a desk only if it calls openDesk, so the desk
 * field may stay null.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {
    /**
     * Created anew before every test; its requests() log and rows(table) are what most assertions
     * read.
     */
    private SchoolServer server;
    /** The desk polls the server every ten seconds until it is paused. */
    private ActivityController<GuardActivity> desk;

    /**
     * Runs before each test, so every test begins with the seeded guard data and no requests
     * logged.
     */
    @Before
    public void startServer() throws Exception {
        server = AppTest.server("guard");
        // Grants the camera permission to the Robolectric application, so screens that check it
        // find it granted without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Pausing comes first so that the desk's polling stops before the server it polls goes away.
     */
    @After
    public void stopServer() {
        // Tests that never open the desk, such as scannerReturnsTheCode, leave the field null.
        if (desk != null) {
            desk.pause();
        }
        server.stop();
    }

    /** The guard desk, opened from the home grid, once its first poll has shown the tiles. */
    private GuardActivity openDesk() {
        // Signs in as the account "t0001" and opens the home grid entry "web-guard", which yields
        // the intent the home screen would start.
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        Intent intent = FacilityHome.open(home, "web-guard");
        // Storing the controller in the field is what lets stopServer pause it later; setup runs
        // the activity through create, start and resume.
        desk = Robolectric.buildActivity(GuardActivity.class, intent).setup();
        RecyclerView tiles = desk.get().findViewById(R.id.recyclerView);
        // The tile list is filled by the desk's first poll, so counting before this wait could see
        // an empty adapter.
        AppTest.waitUntil(() -> tiles.getAdapter().getItemCount() > 0);
        return desk.get();
    }

    /**
     * Callers must make sure the view exists and is a TextView, as unknownCardLeadsToRegistration
     * does by checking for null before calling it.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The desk shows today's tiles; a visitor's QR pass with quick approval lets the visitor in. */
    @Test
    public void deskTilesAndQuickApproval() throws Exception {
        // The seeded data yields two tiles, and the first shows "2(1)" in its count field.
        GuardActivity desk = openDesk();
        RecyclerView tiles = desk.findViewById(R.id.recyclerView);
        assertEquals(2, tiles.getAdapter().getItemCount());
        assertEquals("2(1)", ((TextView) ScreenViews.bound(tiles, 0).findViewById(R.id.count)).getText().toString());

        // The scan button records a start of QRCodeScannerView, and receiveResult then feeds the
        // scanned text back to the desk as if the scanner had returned.
        FacilityHome.tap(desk.findViewById(R.id.nfcLinear));
        Intent scan = shadowOf(desk).getNextStartedActivity();
        assertEquals(QRCodeScannerView.class.getName(), scan.getComponent().getClassName());
        // A pass is the JSON text of the scan: both approval settings true and visitor id 5 lead
        // the desk to approve at once.
        String pass = new JSONObject().put("setting_approve_1", true).put("setting_approve_2", true).put("id", 5).toString();
        shadowOf(desk).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_code", pass));

        // The dialog is checked only after the update request is logged, since it appears once the
        // server has answered.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("guard/update")));
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "審核成功，訪客已可入校".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // findFirst().get() would throw if no update request existed, but the wait above has
        // already seen one.
        SchoolServer.Request approve = server.requests().stream().filter(r -> r.path.endsWith("guard/update")).findFirst().get();
        assertEquals("quickVerify", approve.para.optString("method"));
        assertEquals(5, approve.para.optInt("id"));
    }

    /** A card the school does not know is offered for a new visitor's registration. */
    @Test
    public void unknownCardLeadsToRegistration() {
        GuardActivity desk = openDesk();
        FacilityHome.tap(desk.findViewById(R.id.nfcLinear));
        Intent scan = shadowOf(desk).getNextStartedActivity();
        // A plain code that is not JSON is treated as a card key; the desk looks it up with a
        // card/select request.
        shadowOf(desk).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_code", "CARD0123"));

        // The dialog is found by its content text rather than taken as the latest one, since other
        // dialogs may be on screen.
        AlertDialog unknown = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.contentText) != null
                && text(d, R.id.contentText).contains("此卡尚未登記"));
        assertEquals("CARD0123", server.requests().stream().filter(r -> r.path.endsWith("card/select")).findFirst().get().para.optString("rfid_key16"));
        // Confirming carries the unknown key on to the visitor form as the extra "rfid_key16", so
        // the card is bound when the visitor is registered.
        FacilityHome.tap(unknown.findViewById(R.id.confirmText));
        Intent form = shadowOf(desk).getNextStartedActivity();
        assertEquals(GuardAddVisitor.class.getName(), form.getComponent().getClassName());
        assertEquals("CARD0123", form.getStringExtra("rfid_key16"));
    }

    /** The administrator turns a desk setting on. */
    @Test
    public void settingIsSwitched() {
        GuardActivity desk = openDesk();
        FacilityHome.tap(desk.findViewById(R.id.settingBtn));
        Intent intent = shadowOf(desk).getNextStartedActivity();
        assertEquals(GuardSetting.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the recorded intent, because Robolectric records a
        // start instead of running the new activity.
        GuardSetting setting = Robolectric.buildActivity(GuardSetting.class, intent).setup().get();
        RecyclerView list = setting.findViewById(R.id.recyclerView);
        // Two setting rows come from the server; the second one is the parcel setting checked
        // below.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        android.view.View parcel = ScreenViews.bound(list, 1);
        assertEquals("包裹代收 + 我的包裹", ((TextView) parcel.findViewById(com.youth.banner.R.id.text)).getText().toString());
        CheckBox box = parcel.findViewById(R.id.checkBox);
        // Ticking the box is expected to write status "1" to the second guard_setting row, which
        // the wait below polls for.
        FacilityHome.tap(box);
        AppTest.waitUntil(() -> "1".equals(server.rows("guard_setting").get(1).optString("status")));
        // The first row is read as "1" as well after the tap on the second.
        assertEquals("1", server.rows("guard_setting").get(0).optString("status"));
    }

    /** The scanner hands the code it read back to the screen that asked for it. */
    @Test
    public void scannerReturnsTheCode() {
        FacilityHome.signIn(server, "t0001");
        // Nothing starts the scanner here; it is built directly with the request code it is to
        // echo back.
        QRCodeScannerView scanner = Robolectric.buildActivity(QRCodeScannerView.class,
                new Intent().putExtra("requestCode", 200)).setup().get();
        // Feeding a decoded QR result by hand avoids the camera; only the text and the format are
        // given.
        scanner.handleResult(new Result("A123456789", null, null, BarcodeFormat.QR_CODE));
        // The request code 200 passed in the intent comes back as the result code, and the text
        // comes back as the extra "scan_code".
        assertEquals(200, shadowOf(scanner).getResultCode());
        assertEquals("A123456789", shadowOf(scanner).getResultIntent().getStringExtra("scan_code"));
    }

    /** Waits until the screen's loading dialog (shown while the phone number is looked up) is gone. */
    private static void settle(Activity screen) {
        // Only progress dialogs shown by this screen count, so dialogs left open by other screens
        // cannot keep the wait going.
        AppTest.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing() && AppTest.shownBy(d, screen)));
    }

    /**
     * Chooses ITEM in the single-choice dialog shown last (not in a dialog without a list that a
     * screen an earlier test left open may show above it, such as its stand-in's refusal).
     */
    private static void choose(int item) {
        // clickOnItem picks by zero-based position, so choose(1) selects the second entry.
        shadowOf(AppTest.dialog(AlertDialog.class, d -> d.getListView() != null)).clickOnItem(item);
    }

    /** The message of the newest dialog that SCREEN shows. */
    private static String message(Activity screen) {
        // Filtering by the showing screen keeps dialogs of the desk or of earlier screens out of
        // the answer.
        return shadowOf(AppTest.dialog(AlertDialog.class, d -> AppTest.shownBy(d, screen))).getMessage().toString();
    }

    /** The interviewee of a form: the student affairs office (second department) and its one teacher. */
    private static void chooseInterviewee(Activity form) {
        // The department is chosen before the person, as the form offers them, and the person list
        // then has the one teacher at index 0.
        FacilityHome.tap(form.findViewById(R.id.deptRelative));
        choose(1);
        FacilityHome.tap(form.findViewById(R.id.personRelative));
        choose(0);
    }

    /** A visitor is registered at the desk with a reason, the person visited, a card and a photo. */
    @Test
    public void visitorIsRegistered() throws Exception {
        GuardActivity desk = openDesk();
        // Binds the first tile's row before the visitor button is tapped, as visitorFormRules also
        // does.
        ScreenViews.bound(desk.findViewById(R.id.recyclerView), 0);
        FacilityHome.tap(desk.findViewById(R.id.visitorLinear));
        Intent intent = shadowOf(desk).getNextStartedActivity();
        GuardAddVisitor form = Robolectric.buildActivity(GuardAddVisitor.class, intent).setup().get();

        TagFlowLayout reasons = form.findViewById(R.id.reasonFlowLayout);
        // The first reason chip is the one later stored as reason "01".
        FacilityHome.tap(reasons.getChildAt(0));
        chooseInterviewee(form);
        ((EditText) form.findViewById(R.id.nameEdit)).setText("林來賓");
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("0922333444");
        // The phone lookup starts once a number is typed; waiting here keeps its loading dialog
        // from hiding the dialogs that follow.
        settle(form);
        // Tapping the count field is followed by a stored visitor_count of "1".
        FacilityHome.tap(form.findViewById(R.id.person_count_maxText));

        FacilityHome.tap(form.findViewById(R.id.card_nfc));
        Intent scan = shadowOf(form).getNextStartedActivity();
        // The card number comes back the same way as a QR scan, through the extra "scan_code", and
        // is stored as rfid_key16.
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_code", "CARD0100"));

        // A small temporary .jpg file serves as the picked photo; it has to exist on disk because
        // its Uri is handed to the form.
        File photo = File.createTempFile("visitor", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        FacilityHome.tap(form.findViewById(R.id.linear_add_pic));
        // The second entry of the photo source dialog starts a picker, whose result hands back the
        // file Uri.
        choose(1);
        Intent pick = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Submitting asks for confirmation first; the positive button of that newest dialog sends
        // the record.
        FacilityHome.tap(form.findViewById(R.id.confirmLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form finishes only after the insert has succeeded, so the row checks below see the
        // new record.
        AppTest.waitUntil(() -> form.isFinishing());

        // The new record is the last row of the guard table.
        JSONObject stored = server.rows("guard").get(server.rows("guard").size() - 1);
        assertEquals("林來賓", stored.optString("name"));
        assertEquals("01", stored.optString("reason"));
        assertEquals("D200000004", stored.optString("interview_idno"));
        assertEquals("CARD0100", stored.optString("rfid_key16"));
        assertEquals("1", stored.optString("visitor_count"));
        // A file path under the upload prefix shows that the photo was uploaded and linked to the
        // record.
        assertTrue(stored.optString("file").startsWith("/central/webapi/upload/"));
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
    }

    /** A parcel is registered for a teacher. */
    @Test
    public void parcelIsRegistered() {
        GuardActivity desk = openDesk();
        ScreenViews.bound(desk.findViewById(R.id.recyclerView), 1);
        FacilityHome.tap(desk.findViewById(R.id.packageLinear));
        Intent intent = shadowOf(desk).getNextStartedActivity();
        GuardAddPackage form = Robolectric.buildActivity(GuardAddPackage.class, intent).setup().get();

        // An empty parcel form stops at its first check, the unit, before anything is sent.
        FacilityHome.tap(form.findViewById(R.id.confirmLinear));
        assertEquals("請選擇單位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        chooseInterviewee(form);
        // Chips are zero-based: the second type chip and the second storage chip are both stored
        // as "02".
        FacilityHome.tap(((TagFlowLayout) form.findViewById(R.id.typeFlowLayout)).getChildAt(1));
        FacilityHome.tap(((TagFlowLayout) form.findViewById(R.id.storageFlowLayout)).getChildAt(1));
        FacilityHome.tap(form.findViewById(R.id.confirmLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());

        JSONObject stored = server.rows("guard").get(server.rows("guard").size() - 1);
        // The parcel record is stored with classify "07" and the teacher's name as interview_name.
        assertEquals("07", stored.optString("classify"));
        assertEquals("02", stored.optString("pkg_type"));
        assertEquals("02", stored.optString("pkg_storage_method"));
        assertEquals("陳美玲", stored.optString("interview_name"));
    }

    /** The visitor form's own messages, in the order it checks the fields. */
    @Test
    public void visitorFormRules() {
        GuardActivity desk = openDesk();
        ScreenViews.bound(desk.findViewById(R.id.recyclerView), 0);
        FacilityHome.tap(desk.findViewById(R.id.visitorLinear));
        GuardAddVisitor form = Robolectric.buildActivity(GuardAddVisitor.class, shadowOf(desk).getNextStartedActivity()).setup().get();
        // The same confirm view is tapped after each change, and each tap must report the next
        // missing field, which pins the order of the form's checks.
        View confirm = form.findViewById(R.id.confirmLinear);
        FacilityHome.tap(confirm);
        assertEquals("請選擇事由", message(form));
        // The second reason chip makes the ID number mandatory; switching back to the first chip
        // lifts that rule.
        FacilityHome.tap(((TagFlowLayout) form.findViewById(R.id.reasonFlowLayout)).getChildAt(1));
        FacilityHome.tap(confirm);
        assertEquals("事由為「租借場地」時，身分證字號為必填欄位", message(form));
        FacilityHome.tap(((TagFlowLayout) form.findViewById(R.id.reasonFlowLayout)).getChildAt(0));
        FacilityHome.tap(confirm);
        assertEquals("請選擇單位", message(form));
        chooseInterviewee(form);
        FacilityHome.tap(confirm);
        assertEquals("請輸入手機號碼或身分證字號", message(form));
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("09223");
        FacilityHome.tap(confirm);
        assertEquals("請輸入完整手機號碼", message(form));
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("0922333444");
        settle(form);
        ((EditText) form.findViewById(R.id.person_countEdit)).setText("2");
        FacilityHome.tap(confirm);
        assertTrue(message(form).startsWith("請綁定訪客卡"));
        // None of the rejected submits may reach the server, so no guard/insert request is logged.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("guard/insert")));
    }

    /** The records of the tile at POSITION, opened from the desk. */
    private GuardRecord openRecords(GuardActivity desk, int position) {
        // Tapping a tile's layout opens its record list; the tile at position 0 lists visitors and
        // the one at 1 lists parcels.
        FacilityHome.tap(ScreenViews.bound(desk.findViewById(R.id.recyclerView), position).findViewById(R.id.layout));
        GuardRecord records = Robolectric.buildActivity(GuardRecord.class, shadowOf(desk).getNextStartedActivity()).setup().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // The records are loaded from the server after setup, so the count is read only once the
        // list has items.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return records;
    }

    /** Today's visitors and the history, and an export of the records sent by mail. */
    @Test
    public void visitorRecordsAndExport() {
        GuardActivity desk = openDesk();
        GuardRecord records = openRecords(desk, 0);
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // The visitor list shows four rows, and row 1 is titled with its reason.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("洽公", ((TextView) ScreenViews.bound(list, 1).findViewById(com.youth.banner.R.id.title)).getText().toString());
        // The first getGuardList request carries classify "00" and reservation "1" for the visitor
        // tile.
        SchoolServer.Request asked = server.requests().stream().filter(r -> "getGuardList".equals(r.para.optString("method"))).findFirst().get();
        assertEquals("00", asked.para.optString("classify"));
        assertEquals("1", asked.para.optString("reservation"));

        FacilityHome.tap(records.findViewById(R.id.excelBtn));
        AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) export.findViewById(R.id.emailEdit)).setText("office@school.example");
        FacilityHome.tap(export.findViewById(R.id.card_confirm));
        // The toast is awaited because it appears only after the export request has been answered.
        AppTest.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("office@school.example", server.requests().stream()
                .filter(r -> "getExcel".equals(r.para.optString("method"))).findFirst().get().para.optString("receiver"));
    }

    /** A visitor of today, edited from the records without a new photo, keeps the photo on file. */
    @Test
    public void editedVisitorKeepsThePhoto() {
        GuardActivity desk = openDesk();
        GuardRecord records = openRecords(desk, 0);
        // Row 1 of today's visitors opens the visitor form, filled in for editing with the
        // visitor's data.
        FacilityHome.tap(ScreenViews.bound(records.findViewById(R.id.recyclerView), 1).findViewById(R.id.layout));
        GuardAddVisitor form = Robolectric.buildActivity(GuardAddVisitor.class, shadowOf(records).getNextStartedActivity()).setup().get();
        assertEquals("李訪客", ((EditText) form.findViewById(R.id.nameEdit)).getText().toString());
        // Opening the form fills in the stored phone, which starts the same loading dialog as
        // typing one.
        settle(form);
        FacilityHome.tap(form.findViewById(R.id.confirmLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        // With no new photo picked, record 5 keeps its stored file path after the update.
        assertEquals("/central/webapi/upload/guard/5.jpg", server.rows("guard").stream()
                .filter(r -> r.optInt("id") == 5).findFirst().get().optString("file"));
    }

    /** A parcel waiting at the desk is handed over. */
    @Test
    public void parcelIsPickedUp() {
        GuardActivity desk = openDesk();
        GuardRecord records = openRecords(desk, 1);
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // Row 1 of the parcel list is titled with the department and the teacher it is for.
        View parcel = ScreenViews.bound(list, 1);
        assertEquals("學務處 陳美玲", ((TextView) parcel.findViewById(com.youth.banner.R.id.title)).getText().toString());
        // Tapping the row's card and confirming hands the parcel over, which writes "21" to
        // pkg_ids of record 21.
        FacilityHome.tap(parcel.findViewById(R.id.cardView5));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "21".equals(server.rows("guard").stream().filter(r -> r.optInt("id") == 21)
                .findFirst().get().optString("pkg_ids")));
        // A second getGuardList request shows that the list is loaded again after the handover.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "getGuardList".equals(r.para.optString("method"))).count() == 2);
    }

    /** The volunteers' list, opened from the desk's personnel button. */
    private GuardManageList openVolunteers(GuardActivity desk) {
        FacilityHome.tap(desk.findViewById(R.id.manageLinear));
        GuardManageActivity manage = Robolectric.buildActivity(GuardManageActivity.class, shadowOf(desk).getNextStartedActivity()).setup().get();
        RecyclerView tiles = manage.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0);
        View volunteers = ScreenViews.bound(tiles, 0);
        // The first personnel tile is the volunteer count, and its intent asks for type "vol".
        assertEquals("志工人數", ((TextView) volunteers.findViewById(R.id.title)).getText().toString());
        FacilityHome.tap(volunteers.findViewById(R.id.layout));
        Intent intent = shadowOf(manage).getNextStartedActivity();
        assertEquals("vol", intent.getStringExtra("type"));
        GuardManageList list = Robolectric.buildActivity(GuardManageList.class, intent).setup().get();
        RecyclerView people = list.findViewById(R.id.recyclerView);
        // The people list is awaited before it is returned, so callers can read its rows straight
        // away.
        AppTest.waitUntil(() -> people.getAdapter() != null && people.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The volunteers are listed by group; a new volunteer is added to a group. */
    @Test
    public void volunteerIsAdded() {
        GuardManageList list = openVolunteers(openDesk());
        RecyclerView people = list.findViewById(R.id.recyclerView);
        // Two volunteers are listed, with the one named in row 1 shown by name.
        assertEquals(2, people.getAdapter().getItemCount());
        assertEquals("周志工", ((TextView) ScreenViews.bound(people, 1).findViewById(R.id.nameText)).getText().toString());

        FacilityHome.tap(list.findViewById(R.id.addBtn));
        GuardManageAdd form = Robolectric.buildActivity(GuardManageAdd.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.nameEdit)).setText("吳愛心");
        FacilityHome.tap(form.findViewById(R.id.sendLinear));
        // Without an ID number the form stops at that check; with the ID and a birthday set it
        // stops next at gender.
        assertEquals("請輸入身分證字號", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.idnoEdit)).setText("F200000006");
        FacilityHome.tap(form.findViewById(R.id.birLinear));
        DatePickerDialog birthday = AppTest.dialog(DatePickerDialog.class);
        // DatePickerDialog months start at 0, so month 4 is May and the stored birthday reads
        // "19800520".
        birthday.updateDate(1980, 4, 20);
        birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(form.findViewById(R.id.sendLinear));
        assertEquals("請選擇性別", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        FacilityHome.tap(form.findViewById(R.id.linear_female));
        FacilityHome.tap(form.findViewById(R.id.group_addText));
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // The second group in the list is stored as group "2" once the choice is confirmed.
        shadowOf(groups).clickOnItem(1);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(form.findViewById(R.id.sendLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());

        // The new volunteer is the last row of the manage table; sex "0" follows the female choice
        // and serv starts at "0".
        JSONObject stored = server.rows("manage").get(server.rows("manage").size() - 1);
        assertEquals("吳愛心", stored.optString("name"));
        assertEquals("19800520", stored.optString("birthday"));
        assertEquals("0", stored.optString("sex"));
        assertEquals("2", stored.optString("group"));
        assertEquals("0", stored.optString("serv"));
        assertEquals("20240830", stored.optString("sdate"));
    }

    /** Reopening the group picker and cancelling it keeps the groups chosen before. */
    @Test
    public void cancelledGroupPickerKeepsGroups() {
        GuardManageList list = openVolunteers(openDesk());
        FacilityHome.tap(list.findViewById(R.id.addBtn));
        GuardManageAdd form = Robolectric.buildActivity(GuardManageAdd.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.nameEdit)).setText("吳愛心");
        ((EditText) form.findViewById(R.id.idnoEdit)).setText("F200000006");
        FacilityHome.tap(form.findViewById(R.id.birLinear));
        // The birthday is accepted with the picker's default date, as only its presence matters
        // here.
        AppTest.dialog(DatePickerDialog.class).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(form.findViewById(R.id.linear_female));
        FacilityHome.tap(form.findViewById(R.id.group_addText));
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(1);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(form.findViewById(R.id.group_addText));
        // Cancelling the reopened picker must leave the group chosen before, so the stored group
        // is still "2".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FacilityHome.tap(form.findViewById(R.id.sendLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        assertEquals("2", server.rows("manage").get(server.rows("manage").size() - 1).optString("group"));
    }

    /** A volunteer's cards are listed and a new card is bound to the volunteer. */
    @Test
    public void cardIsBoundToVolunteer() {
        GuardManageList list = openVolunteers(openDesk());
        // Row 1 of the volunteer list carries solbasid 31, which the card screens send with each
        // request.
        FacilityHome.tap(ScreenViews.bound(list.findViewById(R.id.recyclerView), 1).findViewById(R.id.layout));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(31, intent.getIntExtra("solbasid", 0));
        GuardManageRecord person = Robolectric.buildActivity(GuardManageRecord.class, intent).setup().get();
        RecyclerView cards = person.findViewById(R.id.recyclerView);
        // The card list is requested after setup; waiting for the getCardList request comes before
        // waiting for its rows.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getCardList".equals(r.para.optString("method"))));
        AppTest.waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);

        FacilityHome.tap(person.findViewById(R.id.addText));
        GuardManageRecordAddCard add = Robolectric.buildActivity(GuardManageRecordAddCard.class, shadowOf(person).getNextStartedActivity()).setup().get();
        // Confirming before any card is scanned shows the same NFC hint as the desk's getNfcHint.
        FacilityHome.tap(add.findViewById(R.id.confirmText));
        assertEquals(GuardActivity.getNfcHint(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        FacilityHome.tap(add.findViewById(R.id.cardText));
        Intent scan = shadowOf(add).getNextStartedActivity();
        // The scanned key is sent as rfid_key16 and the typed number "V-32" as rfid_keyout in an
        // insertRfid request.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_code", "VOL0032"));
        ((EditText) add.findViewById(R.id.cardEdit)).setText("V-32");
        FacilityHome.tap(add.findViewById(R.id.confirmText));
        AppTest.waitUntil(() -> add.isFinishing());

        SchoolServer.Request bind = server.requests().stream().filter(r -> "insertRfid".equals(r.para.optString("method"))).findFirst().get();
        assertEquals(31, bind.para.optInt("solbasid"));
        assertEquals("VOL0032", bind.para.optString("rfid_key16"));
        assertEquals("V-32", bind.para.optString("rfid_keyout"));
        // The bound card is also stored in the manage table against solbasid 31.
        assertTrue(server.rows("manage").stream().anyMatch(r -> "VOL0032".equals(r.optString("rfid_key16")) && r.optInt("solbasid") == 31));
    }

    /** A visitor's reservation, opened from the link of a message, is reviewed and confirmed. */
    @Test
    public void reservationFromLinkIsConfirmed() {
        Intent signedIn = FacilityHome.signIn(server, "t0001");
        // The extra "webGuardUri" makes the home screen open GuardAddVisitorRest instead of the
        // grid, and the path ends in reservation id 5.
        signedIn.putExtra("webGuardUri", "web-guard/res/oauth_data/jtable/guard/5");
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, signedIn).setup().get();
        Intent opened = FacilityHome.started(home, GuardAddVisitorRest.class);
        GuardAddVisitorRest link = Robolectric.buildActivity(GuardAddVisitorRest.class, opened).setup().get();
        // The link screen passes the reservation on to the visitor form with "fromRest" set.
        Intent review = FacilityHome.started(link, GuardAddVisitor.class);
        assertTrue(review.getBooleanExtra("fromRest", false));
        GuardAddVisitor form = Robolectric.buildActivity(GuardAddVisitor.class, review).setup().get();
        assertEquals("李訪客", ((EditText) form.findViewById(R.id.nameEdit)).getText().toString());
        // In a form opened from a reservation the card field is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.card_nfc).getVisibility());

        FacilityHome.tap(form.findViewById(R.id.confirmLinear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        // Confirming sends an updateReserve request for id 5, and the stored phone of record 5
        // then holds the form's number.
        SchoolServer.Request update = server.requests().stream().filter(r -> "updateReserve".equals(r.para.optString("method"))).findFirst().get();
        assertEquals(5, update.para.optInt("id"));
        assertEquals("0987654321", server.rows("guard").stream().filter(r -> r.optInt("id") == 5).findFirst().get().optString("phone"));
    }
}
