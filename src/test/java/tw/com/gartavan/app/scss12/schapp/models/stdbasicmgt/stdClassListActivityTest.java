/*
 * Tests the class pupil list of the "stdbasicmgt" module and the cadre screen it opens. openClass
 * starts stdClassListActivity for class 101 as teacher t0001, with isClsTeacher false, and waits
 * for its two pupils. openCadres then taps the cadre panel, builds StdExecutiveSettingActivity
 * from the recorded intent, and waits for both rows and the getPosByCls call. Tests cover the
 * refund-account summary and list, panel visibility around a keyword search, assigning and adding
 * positions, the two-pupil rule for a cadre function, recovery from a failed save, and a class
 * with one position. Results are read from toasts, dialogs and the rows the server stored.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

/**
 * Robolectric runs the activities on the JVM, and each test talks to the server chosen by start.
 */
@RunWith(RobolectricTestRunner.class)
public class stdClassListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // The same "stdbasicmgt" setup as PSRegListActivityTest, so rows such as stdpos and
        // std_auth come from that data.
        return AppTest.server("stdbasicmgt");
    }

    /** The class list as the school's class grid opens it. */
    private stdClassListActivity openClass() {
        // The home page is opened as t0001 first. The class list is then started directly with the
        // extras listed here instead of through the class grid.
        ModuleTestKit.home(server, "t0001");
        Intent intent = new Intent().putExtra("modelName", "學生查詢").putExtra("classid", "101")
                .putExtra("classname", "一年一班").putExtra("isClsTeacher", false);
        stdClassListActivity cls = ModuleTestKit.start(stdClassListActivity.class, intent);
        RecyclerView pupils = cls.findViewById(R.id.std_basicRecyclerView1);
        // Class 101 holds two pupils, and tests rely on their order in later dialogs.
        AppTest.waitUntil(() -> pupils.getAdapter().getItemCount() == 2);
        return cls;
    }

    /** The class's refund-account registrations, then their list. */
    @Test
    public void refundAccountsOfClass() {
        stdClassListActivity cls = openClass();
        View page = cls.getWindow().getDecorView();
        // The summary counts 1 approved, 1 pending and 0 unfilled. It is polled because it fills
        // in after the pupils load.
        AppTest.waitUntil(() -> StdBasicListActivityTest.text(page, R.id.refundText).equals("學生退費帳戶登記 已通過1人/待審1人/未填0人"));
        // Tapping the refund panel must start StdRefundListActivity, which repeats the same
        // summary at its top.
        cls.findViewById(R.id.refundLayout).performClick();
        Intent next = shadowOf(cls).getNextStartedActivity();
        assertEquals(StdRefundListActivity.class.getName(), next.getComponent().getClassName());
        StdRefundListActivity refunds = ModuleTestKit.start(StdRefundListActivity.class, next);
        assertEquals("學生退費帳戶登記 已通過1人/待審1人/未填0人",
                StdBasicListActivityTest.text(refunds.getWindow().getDecorView(), R.id.refundText));
        String shown = ModuleTestKit.rowsText(refunds.findViewById(R.id.std_birRecyclerView1));
        // The pupil expected first must appear earlier in the rows' text than the other; shown
        // doubles as the failure message.
        assertTrue(shown, shown.indexOf("張志明") < shown.indexOf("林小華"));
    }

    /** Leaving a keyword search brings the refund panel back with the other panels. */
    @Test
    public void refundPanelReturnsAfterSearch() {
        stdClassListActivity cls = openClass();
        View refund = cls.findViewById(R.id.refundLayout);
        AppTest.waitUntil(() -> refund.getVisibility() == View.VISIBLE);
        EditText keyword = cls.findViewById(R.id.std_basicEdit1);
        // A keyword search hides the refund panel.
        keyword.setText("張志明");
        cls.findViewById(R.id.std_basicImgBtn1).performClick();
        AppTest.waitUntil(() -> refund.getVisibility() == View.GONE);
        // An empty keyword ends the search. std_basicLayout3 reappearing signals that the panels
        // are back, and only then is the refund panel checked.
        keyword.setText("");
        cls.findViewById(R.id.std_basicImgBtn1).performClick();
        AppTest.waitUntil(() -> cls.findViewById(R.id.std_basicLayout3).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, refund.getVisibility());
    }

    private StdExecutiveSettingActivity openCadres(stdClassListActivity cls) {
        // The cadre panel appears only after loading, so it is waited for before the tap.
        AppTest.waitUntil(() -> cls.findViewById(R.id.std_basicLayout4).getVisibility() == View.VISIBLE);
        cls.findViewById(R.id.std_basicLayout4).performClick();
        Intent next = shadowOf(cls).getNextStartedActivity();
        assertEquals("101", next.getStringExtra("classid"));
        StdExecutiveSettingActivity setting = ModuleTestKit.start(StdExecutiveSettingActivity.class, next);
        RecyclerView rows = setting.findViewById(R.id.recyclerView);
        // The test waits for both position rows and the getPosByCls call, then settles pending
        // work, so callers read finished rows.
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2
                && server.requests().stream().anyMatch(r -> "getPosByCls".equals(r.para.optString("method"))));
        ModuleTestKit.settle();
        return setting;
    }

    /**
     * Asks the grid's adapter for a fresh view at position and clicks its layout, rather than
     * using a child already laid out in the grid.
     */
    private static void tapPupil(AlertDialog dialog, int position) {
        GridView grid = dialog.findViewById(R.id.list);
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.layout).performClick();
    }

    /** Class side: a pupil is given a cadre position. */
    @Test
    public void teacherAssignsCadrePosition() {
        StdExecutiveSettingActivity setting = openCadres(openClass());
        RecyclerView rows = setting.findViewById(R.id.recyclerView);
        // Row 0 already shows its number and pupil. Row 1, the health position, starts out
        // unassigned.
        assertEquals("1號 林小華", StdBasicListActivityTest.text(ModuleTestKit.row(rows, 0), R.id.pos_info));
        View health = ModuleTestKit.row(rows, 1);
        assertEquals("尚未指派", StdBasicListActivityTest.text(health, R.id.pos_info));
        health.findViewById(R.id.pos_info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Grid position 1 is the pupil stored with stdid 1002.
        tapPupil(dialog, 1);
        dialog.findViewById(R.id.btn_save).performClick();
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new stdpos row at index 3 ties 衛生股長 to stdid 1002 in class 101. The list row then
        // updates to show number 2.
        JSONObject stored = server.rows("stdpos").get(3);
        assertEquals("衛生股長", stored.optString("position"));
        assertEquals("1002", stored.optString("stdid"));
        assertEquals("101", stored.optString("clsno"));
        AppTest.waitUntil(() -> "2號 張志明".equals(StdBasicListActivityTest.text(ModuleTestKit.row(rows, 1), R.id.pos_info)));
    }

    /** Class side: after a save that the server does not answer, the position's pupil is still chosen and the next save goes through. */
    @Test
    public void failedAssignKeepsAssignedPupil() {
        StdExecutiveSettingActivity setting = openCadres(openClass());
        View monitor = ModuleTestKit.row(setting.findViewById(R.id.recyclerView), 0);
        monitor.findViewById(R.id.pos_info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The base URL is saved so it can be put back before the retry.
        String base = SchoolApp.getInstance().getTargetUrlBase();
        // Points the app at a local address that nothing answers, so the save cannot reach the
        // server.
        SchoolApp.getInstance().setTargetUrlBase("http://127.0.0.1:1/");
        tapPupil(dialog, 1);
        dialog.findViewById(R.id.btn_save).performClick();
        // The failure must show a dialog titled with R.string.error and close the assignment
        // dialog.
        AppTest.dialog(AlertDialog.class, d -> setting.getString(R.string.error).equals(String.valueOf(shadowOf(d).getTitle())));
        assertFalse(dialog.isShowing());
        // Restoring the base URL lets the retry reach the server.
        SchoolApp.getInstance().setTargetUrlBase(base);
        monitor.findViewById(R.id.pos_info).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = again.findViewById(R.id.list);
        // The img mark on grid position 0 shows the earlier pupil is still chosen after the failed
        // save. Tapping that entry and saving must then succeed.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img).getVisibility());
        tapPupil(again, 0);
        again.findViewById(R.id.btn_save).performClick();
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Class side: a new cadre position, saved without a bonus. */
    @Test
    public void teacherAddsCadrePosition() {
        StdExecutiveSettingActivity setting = openCadres(openClass());
        // The add dialog is the one that has edit_plus, which is left empty here.
        setting.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.edit_plus) != null);
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("風紀股長");
        dialog.findViewById(R.id.btn_save).performClick();
        // The request must carry the typed name, plus "0" for the empty bonus, and clsno "101".
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("stdpos/update")
                && "風紀股長".equals(r.para.optString("exe_name")) && "0".equals(r.para.optString("plus"))
                && "101".equals(r.para.optString("clsno"))));
    }

    /** Class side: a cadre function needs two pupils, so that one can stand in for the other. */
    @Test
    public void cadreFunctionNeedsTwoPupils() {
        StdExecutiveSettingActivity setting = openCadres(openClass());
        RecyclerView rows = setting.findViewById(R.id.recyclerView);
        // Tag 1 switches the list to cadre functions, of which the class has one.
        setting.onTagSelected(1);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        ModuleTestKit.row(rows, 0).findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Saving with one pupil is refused with the message about needing two pupils so one can
        // stand in for the other.
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("請設定二位(含)以上的學生，以利職務代理",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Adding the pupil at position 1 meets the rule, and the same dialog then saves.
        tapPupil(dialog, 1);
        dialog.findViewById(R.id.btn_save).performClick();
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new std_auth row at index 1 is for function F1, and the first entry of its datalist
        // is stdid_encode 1002.
        JSONObject stored = server.rows("std_auth").get(1);
        assertEquals("F1", stored.optString("func_id"));
        assertEquals("1002", stored.optJSONArray("datalist").optJSONObject(0).optString("stdid_encode"));
    }

    /** Class side: a class with a single cadre position lists it and loads its pupils' positions. */
    @Test
    public void classWithOneCadrePosition() {
        ModuleTestKit.home(server, "t0001");
        // Class 201 is opened the same way as openClass, but with its own extras.
        stdClassListActivity cls = ModuleTestKit.start(stdClassListActivity.class, new Intent().putExtra("modelName", "學生查詢")
                .putExtra("classid", "201").putExtra("classname", "二年一班").putExtra("isClsTeacher", false));
        AppTest.waitUntil(() -> cls.findViewById(R.id.std_basicLayout4).getVisibility() == View.VISIBLE);
        cls.findViewById(R.id.std_basicLayout4).performClick();
        StdExecutiveSettingActivity setting = ModuleTestKit.start(StdExecutiveSettingActivity.class, shadowOf(cls).getNextStartedActivity());
        RecyclerView rows = setting.findViewById(R.id.recyclerView);
        // The getPosByCls call must use clsno "201" from the extras, and the list must show the
        // class's one position.
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1 && server.requests().stream()
                .anyMatch(r -> "getPosByCls".equals(r.para.optString("method")) && "201".equals(r.para.optString("clsno"))));
        assertEquals("班長", StdBasicListActivityTest.text(ModuleTestKit.row(rows, 0), R.id.tv_exe_name));
    }
}
