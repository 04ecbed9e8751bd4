/*
 * A Robolectric test creates a project on the project-creation screen and checks its validation
 * and the saved row. The order matters: home data is loaded first so DeptStore holds the
 * departments, and the batch list request is awaited before the batch dialog is used. Saving is
 * then tried with nothing filled in, then with only a name and fund, then with a batch and
 * department chosen through choose. The last row of edupmp_item is compared field by field.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DeptStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EduPmpItemNewActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_pmp");
    }

    /** A new project for a work batch and a department; a missing name or department gets the code's message. */
    @Test
    public void newProjectSaved() throws Exception {
        // Loads the home screen data for t0001. The wait that follows needs exactly two enabled
        // departments in DeptStore before the screen is built, because the department dialog picks
        // from them.
        ModuleTestKit.home(server, "t0001");
        AppTest.waitUntil(() -> DeptStore.getInstance(RuntimeEnvironment.getApplication()).getEnabled().size() == 2);
        EduPmpItemNewActivity screen = Robolectric.buildActivity(EduPmpItemNewActivity.class, new Intent()).setup().get();
        // The batch dialog lists what edupmp_lib/select returns, so it must not be opened before
        // that request has gone out.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("edupmp_lib/select")));

        // With every field empty, the name check wins, so the name is validated before the
        // department.
        ScreenViews.toolbar(screen, R.id.saveBtn).performClick();
        assertEquals("請輸入專案名稱", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("防災演練");
        ((EditText) screen.findViewById(R.id.fundEdit)).setText("1200");
        // With a name and fund filled in but no department, the department message comes next.
        ScreenViews.toolbar(screen, R.id.saveBtn).performClick();
        assertEquals("請新增承辦單位", ShadowToast.getTextOfLatestToast());

        // Index 1 in each dialog is the second entry. It ends up as libarray "lib2" and
        // schdeptarray "02" in the saved row.
        choose(screen, R.id.libBtn, 1);
        choose(screen, R.id.deptBtn, 1);
        assertEquals("學務處", ((TextView) screen.findViewById(R.id.deptText)).getText().toString());
        ScreenViews.toolbar(screen, R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("資料處理成功", ShadowToast.getTextOfLatestToast());
        // The newest insert is the last element, so the row is read at size() - 1.
        JSONObject saved = server.rows("edupmp_item").get(server.rows("edupmp_item").size() - 1);
        assertEquals("防災演練", saved.getString("itemname"));
        assertEquals("lib2", saved.getString("libarray"));
        assertEquals("02", saved.getString("schdeptarray"));
        // The fund text "1200" is stored as a number; getInt reads it back as 1200.
        assertEquals(1200, saved.getInt("fund"));
        assertEquals("A100000001", saved.getString("con_user"));
    }

    /**
     * Opens the dialog behind button, clicks list entry item, and confirms with the positive
     * button. It then idles the main looper so that posted updates, such as deptText, are applied
     * before the caller reads them.
     */
    private static void choose(EduPmpItemNewActivity screen, int button, int item) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = dialog.getListView();
        // performItemClick needs a row view. getView builds one from the dialog's adapter for the
        // same position.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getItemIdAtPosition(item));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
