/*
 * Tests the NewLeaveAgentApply2 leave form. Each test opens it after signing in and waits until
 * the work time and the type limits have loaded. One test fills in a day of personal leave with a
 * reason, sends it, and checks the stored reqleave row. The other checks the form's own messages
 * when required fields are missing, and that nothing is inserted. The private helpers pick a leave
 * type from its list dialog, set a start day through the date picker, and read the latest dialog's
 * message.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class NewLeaveAgentApply2Test extends StandInTest {
    /**
     * The form is rebuilt before every test, so no state carries over between tests.
     */
    private NewLeaveAgentApply2 form;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    @Before
    public void open() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
        form = Robolectric.buildActivity(NewLeaveAgentApply2.class, new Intent()).setup().get();
        // The tests need both the shift start shown in the work-time label and a
        // reqclassify/select request with getreqlimitday. Without them, picking a type or day
        // could race the loading.
        AppTest.waitUntil(() -> NewLeaveAgentActivityTest.text(form, R.id.tv_work_time).startsWith("(一般班別 07:40")
                && server.requests().stream().anyMatch(r -> r.path.endsWith("reqclassify/select") && r.para.has("getreqlimitday")));
    }

    /** A day of personal leave with its reason is sent; the stored request carries them. */
    @Test
    public void dayOfLeaveSent() throws Exception {
        pickType(0);
        // pickDay takes a one-based month. September 23, 2024 is therefore passed to the picker as
        // month 8.
        pickDay(2024, 9, 23);
        // Once the day is set, the total becomes one day and zero hours. Waiting for it confirms
        // that the form has finished computing the span.
        AppTest.waitUntil(() -> NewLeaveAgentActivityTest.text(form, R.id.tv_leave_total_time).equals("1日 0小時"));
        ((EditText) form.findViewById(R.id.edit_reason)).setText("家中有事");
        form.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        assertEquals(form.getString(R.string.leave_agent_leave_insert_success), ShadowToast.getTextOfLatestToast());
        // The last reqleave row is read, because it is the one appended by this send.
        JSONObject stored = server.rows("reqleave").get(server.rows("reqleave").size() - 1);
        // Index 0 of the type list is stored as reqclassify_no "01".
        assertEquals("01", stored.getString("reqclassify_no"));
        // req_start and req_end are yyyyMMddHHmm. The picked day 2024-09-23 runs from the 07:40
        // shift start shown in the work-time label to 16:00.
        assertEquals("202409230740", stored.getString("req_start"));
        assertEquals("202409231600", stored.getString("req_end"));
        assertEquals("家中有事", stored.getString("req_reason"));
        assertEquals(2, stored.getInt("catagory"));
    }

    /** The form's own messages for a missing type or reason; nothing is sent. */
    @Test
    public void missingFieldsNamed() {
        form.findViewById(R.id.sendCardView).performClick();
        // With nothing filled in, the send asks for a leave type first. The text means "please
        // choose a leave type".
        assertEquals("請選擇請假類別", message());
        pickType(0);
        form.findViewById(R.id.sendCardView).performClick();
        // Once a type is set, the next missing field named is the reason: "please enter the leave
        // reason".
        assertEquals("請輸入請假事由", message());
        // No reqleave/insert request was made by either attempt.
        assertEquals(0, server.requests().stream().filter(r -> r.path.endsWith("reqleave/insert")).count());
    }

    private void pickType(int index) {
        form.findViewById(R.id.linear_leave_type).performClick();
        // The type picker is a list dialog, and clickOnItem selects the entry at that index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private void pickDay(int year, int month, int day) {
        form.findViewById(R.id.linear_leave_sdate).performClick();
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        // DatePickerDialog months are zero-based, hence month - 1.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), year, month - 1, day);
        picker.dismiss();
        // Idling the main looper runs the work the date callback and dismissal posted, so the form
        // updates before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the latest AlertDialog's message. This fails if no dialog with a message has been
        // shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
