/*
 * Covers the procurement repair module, web-prtyfix, against a server from the prtyfix data
 * folder. openCases signs in teacher t0001, opens PrtyfixMain from the home grid and waits for its
 * two cases; openSettings and openContract build on it to reach the settings list of eight rows
 * and the detail of the project with one item of equipment. Each test drives one screen from there
 * and checks what it shows or the request it sent and the rows the server stored, often waiting
 * for the "儲存成功" toast that follows a save. text() reads a TextView by id, so the id given must
 * belong to a TextView.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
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
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractConlibNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractEquipDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyStatisticListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixMain;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixSetting;

@RunWith(RobolectricTestRunner.class)
public class PrtyfixMainTest extends StandInTest {
    /**
     * Supplies the inherited server field that every test reads requests and rows from.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("prtyfix");
    }

    /** The procurement repair cases, opened from the home grid by a teacher. */
    private PrtyfixMain openCases() {
        // FacilityHome.home signs in t0001 and shows the home page; open then yields the intent
        // for the web-prtyfix program.
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        PrtyfixMain main = Robolectric.buildActivity(PrtyfixMain.class, FacilityHome.open(home, "web-prtyfix")).setup().get();
        RecyclerView cases = main.findViewById(R.id.layout2recyclerView);
        // Cases load after setup; the adapter is null until the first answer, so both are checked.
        AppTest.waitUntil(() -> cases.getAdapter() != null && cases.getAdapter().getItemCount() == 2);
        return main;
    }

    /**
     * Fails with ClassCastException when the id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The school's repair cases with their state; a case opens its detail. */
    @Test
    public void casesAreListed() {
        PrtyfixMain main = openCases();
        View first = FacilityHome.shown(main.findViewById(R.id.layout2recyclerView), 0);
        // The first case shows its state, its equipment with model and count, and its case number.
        assertEquals("處理中", text(first, R.id.statusText));
        assertEquals("投影機【EB-X05】數量：1", text(first, R.id.equiText));
        assertEquals("案號:11401001", text(first, R.id.casenoText));
        SchoolServer.Request asked = server.requests().stream().filter(r -> r.path.endsWith("prty_api/getFixaplyList")).findFirst().get();
        // The list request carries case_times even before any search.
        assertTrue(asked.para.has("case_times"));

        FacilityHome.tap(first.findViewById(R.id.layout));
        Intent detail = FacilityHome.started(main, FixaplyDetailActivity.class);
        // The detail intent carries both the case's numeric id and its uuid.
        assertEquals(7, detail.getIntExtra("id", 0));
        assertEquals("F7", detail.getStringExtra("fixaply_uuid"));
        FixaplyDetailActivity shown = Robolectric.buildActivity(FixaplyDetailActivity.class, detail).setup().get();
        // The detail loads its memo from the server after setup, so the test waits for it.
        AppTest.waitUntil(() -> "投影機無法開機".equals(text(shown.getWindow().getDecorView(), R.id.memoText)));
    }

    /** A keyword set in the search dialog on the list tab goes with the list's request. */
    @Test
    public void listSearchSendsFilter() throws Exception {
        PrtyfixMain main = openCases();
        // The count before the search lets the wait below tell the search's request apart from the
        // first load.
        long asked = server.requests().stream().filter(r -> r.path.endsWith("prty_api/getFixaplyList")).count();
        ScreenViews.touchAt(main, ScreenViews.own(main, R.id.searchBtn));
        AlertDialog search = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.nameEdit) != null);
        ((EditText) search.findViewById(R.id.nameEdit)).setText("冷氣");
        ScreenViews.touchAt(search, search.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("prty_api/getFixaplyList")).count() > asked);
        // reduce keeps the last matching request, the one the search sent.
        SchoolServer.Request sent = server.requests().stream().filter(r -> r.path.endsWith("prty_api/getFixaplyList")).reduce((a, b) -> b).get();
        // The keyword goes inside a searchObj object of the request.
        assertEquals("冷氣", sent.para.getJSONObject("searchObj").getString("keyword"));
    }

    /** A new repair request under the school's contract: item, brand and model, then the details. */
    @Test
    public void repairRequestIsFiled() {
        PrtyfixMain main = openCases();
        // The floating button starts the new repair request form.
        FacilityHome.tap(main.findViewById(R.id.floatingActionButton));
        FixaplyNewActivity form = Robolectric.buildActivity(FixaplyNewActivity.class,
                FacilityHome.started(main, FixaplyNewActivity.class)).setup().get();
        Spinner spec = form.findViewById(R.id.equipSpin);
        // The form loads the contract's equipment; one spec and the vendor and place filled in
        // show it has arrived.
        AppTest.waitUntil(() -> spec.getAdapter() != null && spec.getAdapter().getCount() == 1);
        assertEquals("大同資訊", text(form.getWindow().getDecorView(), R.id.factText));
        assertEquals("電腦教室", ((EditText) form.findViewById(R.id.placeEdit)).getText().toString());

        // Next moves the form on to its detail fields.
        FacilityHome.tap(form.findViewById(R.id.nextBtn));
        ((EditText) form.findViewById(R.id.memoEdit)).setText("投影機無法開機");
        FacilityHome.tap(FacilityHome.own(form, R.id.sendBtn2));
        // Sending without a count is refused with a dialog whose message is the count field's
        // hint.
        assertEquals(((EditText) form.findViewById(R.id.countEdit)).getHint().toString(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.countEdit)).setText("2");
        FacilityHome.tap(FacilityHome.own(form, R.id.sendBtn2));
        // A complete form is sent to the server and the form closes when it is stored.
        AppTest.waitUntil(() -> form.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The stored row of the new request, read at index 2.
        JSONObject stored = server.rows("prty_fixaply").get(2);
        assertEquals("EB-X05", stored.optString("eqipspec"));
        assertEquals("EPSON", stored.optString("brand"));
        assertEquals("C01", stored.optString("cnt_no"));
        assertEquals(2, stored.optInt("counts"));
        // The request is filed under teacher id 101, the signed-in t0001.
        assertEquals(101, stored.optInt("teaid"));
    }

    /** The reporter of a finished repair rates it and then files an appeal. */
    @Test
    public void finishedRepairIsRatedAndAppealed() {
        PrtyfixMain main = openCases();
        // The second case is the finished one.
        FacilityHome.tap(FacilityHome.shown(main.findViewById(R.id.layout2recyclerView), 1).findViewById(R.id.layout));
        FixaplyDetailActivity detail = Robolectric.buildActivity(FixaplyDetailActivity.class,
                FacilityHome.started(main, FixaplyDetailActivity.class)).setup().get();
        AppTest.waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.statusText).contains("已完修"));
        assertEquals("冷氣不冷", text(detail.getWindow().getDecorView(), R.id.memoText));

        RatingBar rating = detail.findViewById(R.id.ratingBar);
        rating.requestFocus();
        // Each right key press raises the rating one step, and each step is saved with its own
        // update request; waiting for that request before the next press keeps presses and saves
        // paired until the rating reaches 4.
        while (rating.getRating() < 4) {
            long sent = server.requests().stream().filter(r -> r.path.endsWith("prty_fixaply/update")).count();
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("prty_fixaply/update")).count() > sent);
        }
        // The last save leaves the case's happiness at 4 in the server's first prty_fixaply row.
        AppTest.waitUntil(() -> server.rows("prty_fixaply").get(0).optInt("happiness") == 4);
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());

        FacilityHome.tap(detail.findViewById(R.id.appealBtn));
        AlertDialog appeal = ShadowAlertDialog.getLatestAlertDialog();
        FacilityHome.tap(appeal.findViewById(R.id.confirmBtn));
        // Confirming an empty appeal only shows a prompt and sends nothing.
        assertEquals("請輸入申述內容", ShadowToast.getTextOfLatestToast());
        ((EditText) appeal.findViewById(R.id.memoEdit)).setText("冷氣仍然不冷");
        FacilityHome.tap(appeal.findViewById(R.id.confirmBtn));
        // The appeal memo is saved on the same case row.
        AppTest.waitUntil(() -> "冷氣仍然不冷".equals(server.rows("prty_fixaply").get(0).optString("appeal_memo")));
        // After the appeal the detail sets RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /** The settings page, opened from the repair cases' toolbar, with the staff and projects listed. */
    private PrtyfixSetting openSettings() {
        PrtyfixMain main = openCases();
        // The settings button in the cases' toolbar starts PrtyfixSetting.
        FacilityHome.tap(main.findViewById(R.id.settingBtn));
        PrtyfixSetting setting = Robolectric.buildActivity(PrtyfixSetting.class,
                FacilityHome.started(main, PrtyfixSetting.class)).setup().get();
        RecyclerView groups = setting.findViewById(R.id.layout4recyclerView);
        // The list holds staff and project rows; eight shows that both have loaded.
        AppTest.waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 8);
        return setting;
    }

    /** The detail of the school's project, opened from the settings list. */
    private ContractDetailActivity openContract() {
        PrtyfixSetting setting = openSettings();
        // Row 7 is the school's project, opened with its uuid K3.
        FacilityHome.tap(FacilityHome.shown(setting.findViewById(R.id.layout4recyclerView), 7).findViewById(R.id.layout));
        Intent intent = FacilityHome.started(setting, ContractDetailActivity.class);
        assertEquals("K3", intent.getStringExtra("contract_uuid"));
        ContractDetailActivity detail = Robolectric.buildActivity(ContractDetailActivity.class, intent).setup().get();
        RecyclerView equips = detail.findViewById(R.id.recyclerView);
        // The project detail loads its single equipment item after setup.
        AppTest.waitUntil(() -> equips.getAdapter() != null && equips.getAdapter().getItemCount() == 1);
        return detail;
    }

    /** The cases of one school in the statistics period, as the statistics list opens them. */
    @Test
    public void statisticCasesOfASchool() {
        FacilityHome.signIn(server, "t0001");
        // The statistics list takes its school, title and period from extras; key 074601 selects
        // the school.
        FixaplyStatisticListActivity list = Robolectric.buildActivity(FixaplyStatisticListActivity.class, new Intent()
                .putExtra("type", "fixaply_school").putExtra("key", "074601").putExtra("title", "彰化縣立青山國民小學")
                .putExtra("sdate", "20241101").putExtra("edate", "20250131")).setup().get();
        RecyclerView cases = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> cases.getAdapter() != null && cases.getAdapter().getItemCount() == 1);
        assertEquals("處理中", text(FacilityHome.shown(cases, 0), R.id.statusText));
        SchoolServer.Request asked = server.requests().stream().filter(r -> r.path.endsWith("statistic/select")).findFirst().get();
        // The period start goes into the statistic/select request as sdate.
        assertEquals("20241101", asked.para.optString("sdate"));
    }

    /** The settings list the projects; a school manager post is added. */
    @Test
    public void schoolManagerIsAdded() {
        PrtyfixSetting setting = openSettings();
        // Row 1 of the settings list is the repair worker 李師傅.
        assertEquals("李師傅", text(FacilityHome.shown(setting.findViewById(R.id.layout4recyclerView), 1), R.id.nameText));
        FacilityHome.tap(setting.findViewById(R.id.contractNowCountBtn));
        RecyclerView groups = setting.findViewById(R.id.layout4recyclerView);
        // The project count button switches the list to five groups and shows one project.
        AppTest.waitUntil(() -> groups.getAdapter().getItemCount() == 5);
        assertEquals("1", text(setting.getWindow().getDecorView(), R.id.contractNowCountText));
        View managers = FacilityHome.shown(groups, 0);
        assertEquals("學校管理者", text(managers, R.id.titleText));
        // The managers group's action button opens a dialog for the post's name.
        FacilityHome.tap(managers.findViewById(R.id.actionBtn));
        AlertDialog dialog = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.nameEdit) != null);
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("資訊組長");
        FacilityHome.tap(dialog.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> server.rows("module_auth").size() == 1);
        assertEquals("資訊組長", server.rows("module_auth").get(0).optString("posname"));
        // The new post is stored in module_auth with schlib 1.
        assertEquals("1", server.rows("module_auth").get(0).optString("schlib"));
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A repair staff member (auth1) is edited: 派案人員 is switched on and 確定 saves both auth1 and auth2. */
    @Test
    public void staffMemberIsEdited() {
        PrtyfixSetting setting = openSettings();
        FacilityHome.tap(FacilityHome.shown(setting.findViewById(R.id.layout4recyclerView), 1).findViewById(R.id.editBtn));
        AlertDialog dialog = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.auth2Switch) != null);
        // Toggling the switch turns on auth2 for a staff member who already has auth1.
        FacilityHome.tap(dialog.findViewById(R.id.auth2Switch));
        FacilityHome.tap(dialog.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The staff member's save goes to prty_company_staff/S1 and carries both rights.
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("prty_company_staff/S1")).findFirst().get().para;
        assertEquals("1", sent.optString("auth1"));
        assertEquals("1", sent.optString("auth2"));
    }

    /** A manager's row (auth4) hides its 刪除: after the staff list is scrolled down and back, the 維修人員 李師傅 shows his. */
    @Test
    public void repairStaffShowsDeleteAfterScrolling() {
        PrtyfixSetting setting = openSettings();
        RecyclerView staff = setting.findViewById(R.id.layout4recyclerView);
        // Scrolling to the end and back makes RecyclerView rebind row 1, possibly into a view last
        // used by another row such as a manager's.
        while (staff.canScrollVertically(1)) {
            staff.scrollBy(0, 100);
        }
        while (staff.findViewHolderForAdapterPosition(1) == null) {
            staff.scrollBy(0, -100);
        }
        View repairer = staff.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("李師傅", text(repairer, R.id.nameText));
        // A repair worker's delete button must be visible even in a view that has been reused.
        assertEquals(View.VISIBLE, repairer.findViewById(R.id.delBtn).getVisibility());
    }

    /** A project's detail; it is submitted, then its contact is edited. */
    @Test
    public void projectIsSubmittedAndEdited() {
        ContractDetailActivity detail = openContract();
        assertEquals("電腦設備維護【C01】", text(detail.getWindow().getDecorView(), R.id.contNameText));
        FacilityHome.tap(detail.findViewById(R.id.submitBtn));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Submitting is a contract/update request with method submit.
        assertEquals("submit", server.requests().stream().filter(r -> r.path.endsWith("contract/update")).findFirst().get().para.optString("method"));

        FacilityHome.tap(detail.findViewById(R.id.contactEditBtn));
        ContractNewActivity edit = Robolectric.buildActivity(ContractNewActivity.class,
                FacilityHome.started(detail, ContractNewActivity.class)).setup().get();
        EditText contact = edit.findViewById(R.id.ltd_wrknameEdit);
        // The edit screen fills the contact from the server after setup, so the test waits for 陳經理
        // before changing it.
        AppTest.waitUntil(() -> "陳經理".equals(contact.getText().toString()));
        contact.setText("林經理");
        FacilityHome.tap(FacilityHome.own(edit, R.id.saveBtn));
        AppTest.waitUntil(() -> edit.isFinishing());
        // The edited project is saved through contract/insert with the existing contract_id 3.
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("contract/insert")).findFirst().get().para;
        assertEquals("林經理", sent.optString("ltd_wrkname"));
        assertEquals(3, sent.optInt("contract_id"));
    }

    /** A project's equipment with the schools it serves; a new category is added. */
    @Test
    public void projectCategoryIsAdded() {
        ContractDetailActivity detail = openContract();
        View equip = FacilityHome.shown(detail.findViewById(R.id.recyclerView), 0);
        assertEquals("投影機【EB-X05】", text(equip, R.id.libNameText));
        FacilityHome.tap(equip.findViewById(R.id.layout));
        ContractEquipDetailActivity lib = Robolectric.buildActivity(ContractEquipDetailActivity.class,
                FacilityHome.started(detail, ContractEquipDetailActivity.class)).setup().get();
        RecyclerView items = lib.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 1);
        // The category's row lists one item of equipment.
        assertEquals(1, ((android.view.ViewGroup) FacilityHome.shown(items, 0).findViewById(R.id.equipLayout)).getChildCount());

        FacilityHome.tap(detail.findViewById(R.id.equipNewBtn));
        ContractConlibNewActivity add = Robolectric.buildActivity(ContractConlibNewActivity.class,
                FacilityHome.started(detail, ContractConlibNewActivity.class)).setup().get();
        FacilityHome.tap(FacilityHome.own(add, R.id.saveBtn));
        // Saving without a category name is refused with a prompt.
        assertEquals("請輸入類別名稱", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.mlibnameEdit)).setText("冷氣");
        FacilityHome.tap(FacilityHome.own(add, R.id.saveBtn));
        AppTest.waitUntil(() -> add.isFinishing());
        assertEquals("冷氣", server.rows("conlib").get(0).optString("mlibname"));
        // The new category is stored under the project's contract number C01.
        assertEquals("C01", server.rows("conlib").get(0).optString("cnt_no"));
    }

    /** A project's category is deleted from its equipment page once the equipment has loaded. */
    @Test
    public void projectCategoryIsDeleted() {
        ContractDetailActivity detail = openContract();
        FacilityHome.tap(FacilityHome.shown(detail.findViewById(R.id.recyclerView), 0).findViewById(R.id.layout));
        ContractEquipDetailActivity lib = Robolectric.buildActivity(ContractEquipDetailActivity.class,
                FacilityHome.started(detail, ContractEquipDetailActivity.class)).setup().get();
        RecyclerView items = lib.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 1);

        FacilityHome.tap(lib.findViewById(R.id.delBtn));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting is confirmed in a dialog, and the equipment page closes once it is done.
        AppTest.waitUntil(() -> lib.isFinishing());
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("conlib/update")).findFirst().get().para;
        assertEquals("remove", sent.optString("method"));
        // Removal is a conlib/update request with method remove for category M1.
        assertEquals("M1", sent.optString("mlibno"));
    }

    /** Opening the module records the device; a crash report handed to it is sent. */
    @Test
    public void deviceRecordAndCrashReport() {
        FacilityHome.signIn(server, "t0001");
        // The crash report text handed to PrtyfixMain in the "report" extra.
        String report = "Error Model: app.Demo\nError Program: PrtyfixMain\nPhone Model: robolectric\nStack:\njava.lang.IllegalStateException\n"
                + "Version: 1.0\nPackage: tw\n****  End of current Report ***";
        Robolectric.buildActivity(PrtyfixMain.class, new Intent().putExtra("prog_name_en", "web-prtyfix")
                .putExtra("report", report)).setup();
        // Opening the module sends both a device record and the report; the order between them is
        // not relied on.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("appexceptionlog/insert"))
                && server.requests().stream().anyMatch(r -> r.path.endsWith("userrecord/insert")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("appexceptionlog/insert")).findFirst().get().para;
        assertEquals("PrtyfixMain", sent.optString("errorprogram"));
        // errorprogram and appversion match the report's Error Program and Version lines; schno is
        // 074601.
        assertEquals("1.0", sent.optString("appversion"));
        assertEquals("074601", sent.optString("schno"));
    }
}
