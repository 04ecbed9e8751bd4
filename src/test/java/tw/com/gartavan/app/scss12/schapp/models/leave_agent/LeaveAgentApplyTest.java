package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentApplyTest extends StandInTest {
    /**
     * Replaced by the tests that rebuild the form with a saved record; settled and message read
     * this field.
     */
    private LeaveAgentApply form;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    @Before
    public void open() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
        form = Robolectric.buildActivity(LeaveAgentApply.class, new Intent()).setup().get();
        // Both the position request and the leave types must have arrived, or choosing a type in a
        // test would find an empty list.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("schposition/select")) && leaveTypes() > 0);
        settled();
    }

    /** A day of personal leave with its reason is sent and stored. */
    @Test
    public void dayOfLeaveSent() throws Exception {
        form.findViewById(R.id.leave_typeRelative).performClick();
        // Item 0 of the type list is the one stored with reqclassify_no 01.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settled();
        form.findViewById(R.id.leave_date_startLinear).performClick();
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        // The picker's month is zero-based, so the 8 passed here is stored as 09; the form adds
        // the 0740 start time.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2024, 8, 23);
        // The callback is called directly, so the dialog would otherwise stay shown over the form.
        picker.dismiss();
        // Changing the date makes the form query req_cycle_date, and the reply must arrive before
        // sending.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("req_cycle_date/select")));
        settled();
        ((EditText) form.findViewById(R.id.leave_reasonEdit)).setText("家中有事");
        form.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        assertEquals(form.getString(R.string.leave_agent_leave_insert_success), ShadowToast.getTextOfLatestToast());
        // The newest row is the last one in the table.
        JSONObject stored = server.rows("reqleave").get(server.rows("reqleave").size() - 1);
        assertEquals("01", stored.getString("reqclassify_no"));
        assertEquals("202409230740", stored.getString("req_start"));
        assertEquals("家中有事", stored.getString("req_reason"));
    }

    /** The form's own messages: a type, then a reason are needed; nothing is sent. */
    @Test
    public void missingFieldsNamed() {
        form.findViewById(R.id.sendCardView).performClick();
        // The type is asked for first; the reason is asked for only once a type is set.
        assertEquals(form.getString(R.string.leave_agent_select_type), message());
        form.findViewById(R.id.leave_typeRelative).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settled();
        form.findViewById(R.id.sendCardView).performClick();
        assertEquals(form.getString(R.string.leave_agent_input_reason), message());
        // Neither refusal may reach the server's reqleave/insert.
        assertEquals(0, server.requests().stream().filter(r -> r.path.endsWith("reqleave/insert")).count());
    }

    /**
     * A saved 休假 (國內旅遊) of three days, opened again as its edit opens it: the form, at
     * 720x1280, shows a card cell per day below its fields; a touch at the second day's place
     * marks it, and the saved card_list carries it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void travelCardDayTouchedIsSaved() throws Exception {
        // card_list holds one flag per day, so 0,0,0 matches the three days in allday.
        JSONObject saved = new JSONObject().put("id", 41).put("reqclassify_no", "1").put("reqclassify_name", "休假")
                .put("c14", "1").put("card_list", "0,0,0").put("allday", "3")
                .put("req_start", "202410010740").put("req_end", "202410031600").put("req_reason", "環島");
        form = Robolectric.buildActivity(LeaveAgentApply.class, new Intent().putExtra("data", saved.toString())).setup().get();
        // The total text fills only after the saved record has been applied.
        AppTest.waitUntil(() -> ((TextView) form.findViewById(R.id.leave_date_totalText)).length() > 0);
        settled();
        ScreenViews.pause();
        // Position 1 is the second day; it has no holder unless the grid was laid out on screen,
        // which the fixed screen size allows.
        RecyclerView.ViewHolder day = ((RecyclerView) form.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1);
        if (day == null) {
            throw new AssertionError("no cell for the second day: the grid is "
                    + form.findViewById(R.id.recyclerView).getHeight() + " px tall");
        }
        View cell = day.itemView.findViewById(R.id.layout);
        // The text view's id is read through com.youth.banner.R.
        assertEquals("113-10-02(三)", ((TextView) cell.findViewById(com.youth.banner.R.id.text)).getText().toString());
        cell.requestRectangleOnScreen(new Rect(0, 0, cell.getWidth(), cell.getHeight()), true);
        // A touch at the cell's place, not a click, marks the day.
        ScreenViews.touchAt(form, cell);
        form.findViewById(R.id.saveCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        JSONObject stored = server.rows("reqleave").stream().filter(r -> r.optInt("id") == 41).findFirst().get();
        // Only the touched second day is flagged in the saved card_list.
        assertEquals("0,1,0", stored.getString("card_list"));
    }

    /** An afternoon's leave is sent ending at the afternoon's end, on its own day. */
    @Test
    public void afternoonLeaveEndsThatDay() throws Exception {
        form.findViewById(R.id.leave_typeRelative).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settled();
        // Chooses the afternoon instead of a whole day.
        form.findViewById(R.id.leave_date_pmRadioButton).performClick();
        settled();
        ((EditText) form.findViewById(R.id.leave_reasonEdit)).setText("看診");
        form.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        JSONObject stored = server.rows("reqleave").get(server.rows("reqleave").size() - 1);
        // The first eight characters are the start's date, so the end must be that same date with
        // 1600.
        assertEquals(stored.getString("req_start").substring(0, 8) + "1600", stored.getString("req_end"));
    }

    /** A saved 補休 opened again keeps the compensatory sheets it had chosen, and saves them. */
    @Test
    public void restoredCompensatorySheetsKept() throws Exception {
        // req_memo carries the chosen compensatory sheets as a JSON array, and saving must pass it
        // on unchanged.
        JSONObject saved = new JSONObject().put("id", 41).put("reqclassify_no", "17").put("reqclassify_name", "補休")
                .put("req_memo", "[{\"id\":7}]").put("allday", "0")
                .put("req_start", "202410010740").put("req_end", "202410011600").put("req_reason", "補休");
        form = Robolectric.buildActivity(LeaveAgentApply.class, new Intent().putExtra("data", saved.toString())).setup().get();
        AppTest.waitUntil(() -> ((TextView) form.findViewById(R.id.leave_date_totalText)).length() > 0);
        settled();
        form.findViewById(R.id.saveCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> form.isFinishing());
        JSONObject stored = server.rows("reqleave").stream().filter(r -> r.optInt("id") == 41).findFirst().get();
        assertEquals("[{\"id\":7}]", stored.getString("req_memo"));
    }

    /** How many leave types the form has received (the type list offers them). */
    private int leaveTypes() {
        try {
            java.lang.reflect.Field types = LeaveAgentApply.class.getDeclaredField("leaveTypes");
            types.setAccessible(true);
            Object value = types.get(form);
            // The field stays null until the types arrive, which counts as 0.
            return value == null ? 0 : ((org.json.JSONArray) value).length();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the form's progress dialog has gone (taps are ignored while it shows). */
    private void settled() {
        // Only progress dialogs shown by this form count; dialogs left by other screens are
        // ignored.
        AppTest.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing() && AppTest.shownBy(d, form)));
    }

    /**
     * The message of the newest dialog the form shows: a screen that an earlier test left open may
     * still call its own stand-in, be refused (the token is not this stand-in's) and show that
     * refusal above the form.
     */
    private String message() {
        // Filters on shownBy so that a dialog from another screen is never read.
        return shadowOf(AppTest.dialog(AlertDialog.class, d -> AppTest.shownBy(d, form))).getMessage().toString();
    }
}
