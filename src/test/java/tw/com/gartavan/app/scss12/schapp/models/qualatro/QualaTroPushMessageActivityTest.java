/*
 * Drives the push-message screen under Robolectric against a local school server and follows a
 * message from typing to the server's "smsout" table. Each test opens the home screen, builds the
 * activity with an empty extras bundle and fills in the message. It then opens the recipient page
 * through the recipient layout, picks recipients in the expandable list, confirms them and sends.
 * Sending raises a confirmation dialog, and only its positive button starts the request. The
 * class-level qualifiers give every test the same tall 411×2400 dp screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class QualaTroPushMessageActivityTest extends StandInTest {
    /**
     * Names the data set, "homepage", that the server for these tests is built from.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * From a course, a teacher pushes a message to a department; content and
     * recipients are required first.
     */
    @Test
    public void pushesMessageToDepartment() throws Exception {
        Screen.home(server, null);
        // as C_lesson_AllActivity starts it
        Intent start = new Intent().putExtras(new Bundle());
        // setup() runs the activity through create, start and resume, so its views exist and take
        // clicks right away.
        QualaTroPushMessageActivity push = Robolectric.buildActivity(QualaTroPushMessageActivity.class, start).setup().get();
        // Nothing has been typed yet, so the first send is refused with the enter-content toast.
        // The second send, made after content is filled in, gets the select-recipient toast
        // instead, which shows that content is checked before recipients.
        push.findViewById(R.id.send).performClick();
        assertEquals(push.getString(R.string.qualatro_input_content), ShadowToast.getTextOfLatestToast());
        ((EditText) push.findViewById(R.id.memoET)).setText("研習改至禮堂。");
        ((EditText) push.findViewById(R.id.titleET)).setText("研習地點異動");
        push.findViewById(R.id.send).performClick();
        assertEquals(push.getString(R.string.qualatro_select_obj), ShadowToast.getTextOfLatestToast());

        // The recipient list fills in asynchronously, so the test waits until the group label
        // appears before touching it.
        push.findViewById(R.id.recLayout).performClick();
        View groups = push.findViewById(R.id.expandableListView);
        AppTest.waitUntil(() -> Screen.texts(groups).contains("教務處(2)"));
        View group = Screen.find(groups, "教務處(2)");
        // The matched text view can sit below the group row. Climbing parents until a subtree
        // holds a checkBox reaches the row that owns the group's checkbox.
        while (group.findViewById(R.id.checkBox) == null) {
            group = (View) group.getParent();
        }
        ((CheckBox) group.findViewById(R.id.checkBox)).setChecked(true);
        // Calls the confirm handler directly instead of pressing the toolbar button, which the
        // next test does.
        push.onConfirm();
        push.findViewById(R.id.send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send completes off the main flow, and its success toast is the signal to go on.
        AppTest.waitUntil(() -> "訊息已發送".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(push.isFinishing());
        JSONObject sent = server.rows("smsout").get(0);
        assertEquals("研習改至禮堂。", sent.getString("content"));
        // Checking the group adds each of its members, so two entries match the count shown in the
        // group label.
        assertEquals(2, sent.getJSONArray("send_list").length());
    }

    /** A touch on a teacher's row, at its place, chooses that teacher, and the message goes to them. */
    @Test
    public void touchOnTeacherRowChoosesTeacher() throws Exception {
        Screen.home(server, null);
        QualaTroPushMessageActivity push = Robolectric.buildActivity(QualaTroPushMessageActivity.class,
                new Intent().putExtras(new Bundle())).setup().get();
        ((EditText) push.findViewById(R.id.memoET)).setText("研習改至禮堂。");
        // touchAt dispatches a touch at the view's screen position, unlike performClick.
        // Hit-testing on the real layout is therefore exercised.
        ScreenViews.touchAt(push, push.findViewById(R.id.recLayout));
        View groups = push.findViewById(R.id.expandableListView);
        AppTest.waitUntil(() -> Screen.texts(groups).contains("陳美玲"));
        View row = Screen.find(groups, "陳美玲");
        // Climbs to the list's direct child, the whole row, so the touch lands inside the row's
        // own bounds and not on a nested text view.
        while (row.getParent() != groups) {
            row = (View) row.getParent();
        }
        ScreenViews.touchAt(push, row);
        ScreenViews.touchAt(push, ScreenViews.toolbar(push, R.id.confirmBtn));
        assertEquals("陳美玲", ((TextView) push.findViewById(R.id.name)).getText().toString());
        push.findViewById(R.id.send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "訊息已發送".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray sent = server.rows("smsout").get(0).getJSONArray("send_list");
        assertEquals(1, sent.length());
        // The single entry carries the chosen teacher's idno, so the touched row, not some other
        // row, decided the recipient.
        assertEquals("D200000004", sent.getJSONObject(0).getString("idno"));
    }

    /** A teacher taken off the chosen recipients stays off when the recipient page is confirmed again. */
    @Test
    public void removedRecipientStaysOff() throws Exception {
        Screen.home(server, null);
        QualaTroPushMessageActivity push = Robolectric.buildActivity(QualaTroPushMessageActivity.class,
                new Intent().putExtras(new Bundle())).setup().get();
        push.findViewById(R.id.recLayout).performClick();
        View groups = push.findViewById(R.id.expandableListView);
        AppTest.waitUntil(() -> Screen.texts(groups).contains("教務處(2)"));
        View group = Screen.find(groups, "教務處(2)");
        while (group.findViewById(R.id.checkBox) == null) {
            group = (View) group.getParent();
        }
        ((CheckBox) group.findViewById(R.id.checkBox)).setChecked(true);
        push.onConfirm();
        ListView chosen = push.findViewById(R.id.recLV);
        // Builds the first chosen row from the adapter and clicks its close control, which drops
        // one of the two recipients added by the group.
        chosen.getAdapter().getView(0, null, chosen).findViewById(R.id.close).performClick();
        push.findViewById(R.id.recLayout).performClick();
        // Reopening and confirming again must not bring the removed teacher back, so one of the
        // two remains.
        push.onConfirm();
        assertEquals(1, chosen.getAdapter().getCount());
    }
}
