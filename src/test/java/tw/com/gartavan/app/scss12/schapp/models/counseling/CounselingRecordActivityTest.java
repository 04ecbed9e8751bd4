/*
 * Exercises the counseling record form end to end. Each test opens the activity through open(),
 * which waits for the form to be ready, and edits fields found by their labels through fields().
 * It then confirms the dialog and checks the toast, the result and the rows the server stored.
 * Sign-in runs before every test because the screen reads and writes records as the signed-in
 * user. The first test reuses row r1 after submitting it, so its delete step depends on the submit
 * having left that row in place.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class CounselingRecordActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    @Before
    public void signIn() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
    }

    /** A saved record is edited and submitted; then it is deleted. */
    @Test
    public void editSubmitAndDeleteRecord() throws Exception {
        CounselingRecordActivity screen = open("r1", "個別諮商");
        assertEquals("個別諮商", ModuleHome.texts(screen.findViewById(R.id.cardview_tag)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardview_delete).getVisibility());
        // Only the hours field changes. The stored date is kept, as the work_date check below
        // shows.
        fields(screen).get("時數").setText("2");

        screen.findViewById(R.id.cardview_submit).performClick();
        // Submitting asks for confirmation first. The positive button starts the request, and the
        // screen finishes once it returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        // The server's workrec table is searched by recUuid. A submit leaves recStatus "2", while
        // the new-record test expects "1" after a plain save.
        JSONObject stored = server.rows("workrec").stream().filter(r -> "r1".equals(r.optString("recUuid"))).findFirst().get();
        assertEquals("2", stored.getString("recStatus"));
        assertEquals("2", stored.getJSONObject("models").getString("work_hours"));
        assertEquals("20240912", stored.getJSONObject("models").getString("work_date"));

        // A second activity is built for the same row, so deletion goes through a freshly loaded
        // form rather than the finished one.
        CounselingRecordActivity again = open("r1", "個別諮商");
        again.findViewById(R.id.cardview_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> again.isFinishing());
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.rows("workrec").stream().noneMatch(r -> "r1".equals(r.optString("recUuid"))));
    }

    /** A new record from the menu: a required field left empty gets the form's own message and nothing is sent; the type fills the item; once filled it is saved as a new row. */
    @Test
    public void newRecordNeedsRequiredFieldsAndIsSaved() throws Exception {
        // An empty uuid and a null worklib_desc open a blank record, which hides the delete
        // button.
        CounselingRecordActivity screen = open("", null);
        assertEquals(View.GONE, screen.findViewById(R.id.cardview_delete).getVisibility());
        // The request count is taken before saving so the test can show that rejecting the empty
        // date sent nothing.
        int sent = server.requests().size();
        screen.findViewById(R.id.cardview_save).performClick();
        // The form checks fields on the device and reports the first empty required field as its
        // label followed by "尚未填寫".
        assertEquals("工作日期 尚未填寫", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(sent, server.requests().size());
        // The work item already holds a value before any typing, and filling the date alone is
        // then enough for the save to pass.
        assertEquals("個別諮商", fields(screen).get("工作項目").getText().toString());
        fields(screen).get("工作日期").setText("20241001");
        screen.findViewById(R.id.cardview_save).performClick();
        // The earlier validation alert may still be the latest dialog, so the confirmation is
        // picked out by its message instead of taking the newest one.
        AppTest.dialog(android.app.AlertDialog.class, d -> "確定儲存？".equals(org.robolectric.Shadows.shadowOf(d).getMessage().toString()))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        // A plain save stores recStatus "1". The row is found by that status because the test
        // knows no uuid for the new record.
        JSONObject stored = server.rows("workrec").stream().filter(r -> "1".equals(r.optString("recStatus"))).findFirst().get();
        assertEquals("20241001", stored.getJSONObject("models").getString("work_date"));
        assertEquals("個別諮商", stored.getJSONObject("models").getString("work_title"));
    }

    /**
     * Builds the record screen with uuid and worklib_desc extras and blocks until the save button
     * is visible, which the tests take as the form being ready to edit.
     */
    private CounselingRecordActivity open(String uuid, String worklib) {
        CounselingRecordActivity screen = Robolectric.buildActivity(CounselingRecordActivity.class,
                new Intent().putExtra("uuid", uuid).putExtra("worklib_desc", worklib)).setup().get();
        AppTest.waitUntil(() -> screen.findViewById(R.id.cardview_save).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The form's text boxes by the label above each. */
    private static java.util.Map<String, EditText> fields(Activity screen) {
        java.util.Map<String, EditText> fields = new java.util.HashMap<>();
        // The generated form is the first child of linear_jsonview and alternates a label view
        // with its input, so children are read in pairs.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.linear_jsonview)).getChildAt(0);
        // The bound i + 1 < count skips a trailing unpaired view. Pairs whose second view is not
        // an EditText are left out of the map.
        for (int i = 0; i + 1 < form.getChildCount(); i += 2) {
            if (form.getChildAt(i + 1) instanceof EditText) {
                // Any " *" marker is removed from the label, so "工作日期 *" is looked up as "工作日期".
                String label = ((android.widget.TextView) form.getChildAt(i)).getText().toString().replace(" *", "");
                fields.put(label, (EditText) form.getChildAt(i + 1));
            }
        }
        return fields;
    }
}
