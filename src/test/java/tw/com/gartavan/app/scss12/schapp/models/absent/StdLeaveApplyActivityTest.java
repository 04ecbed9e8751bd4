/*
 * Tests the leave form a parent fills in, against the server built from the "absent" data. setUp
 * puts today's calendar row, with two lessons, into the server. openApply walks from the home grid
 * through the student's attendance page and its add button to the form, and waits until the
 * lessons are shown. send taps send and confirms the dialog. Each test then checks the alerts, the
 * server's stdleave rows and the calls it recorded.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/** A parent applies for a leave of their child (StdLeaveApplyActivity, opened from 學生出缺席). */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveApplyActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    @Before
    public void setUp() throws Exception {
        // today's school day, with its lessons, in the school calendar
        Screen.insertRow(server, "web-absent", "setschcalendar", new JSONObject()
                .put("date", DateTools.currentTimestamp(8)).put("isclass", "1").put("stdid", 1001)
                .put("nyearlsns", new JSONArray()
                        .put(new JSONObject().put("id", 11).put("absorder", 1).put("name", "第一節"))
                        .put(new JSONObject().put("id", 12).put("absorder", 2).put("name", "第二節"))));
    }

    private StdLeaveApplyActivity openApply() {
        Intent intent = Screen.openFromHome(server, "p0001", "web-absent");
        AbsentStdMainActivity main = Robolectric.buildActivity(AbsentStdMainActivity.class, intent).setup().get();
        // Waiting for the leave list call before tapping keeps the add button from being used
        // while the page is still loading.
        Screen.awaitCall(server, "stdleave/select");
        Screen.click(Screen.own(main, R.id.addBtn));
        Intent apply = shadowOf(main).getNextStartedActivity();
        assertEquals(StdLeaveApplyActivity.class.getName(), apply.getComponent().getClassName());
        StdLeaveApplyActivity activity = Robolectric.buildActivity(StdLeaveApplyActivity.class, apply).setup().get();
        // The first lesson's name appears only once the calendar row from setUp has been read, so
        // the form can take lesson taps from here on.
        Screen.awaitText(() -> Screen.root(activity), "第一節");
        return activity;
    }

    private void send(StdLeaveApplyActivity activity) {
        Screen.click(Screen.own(activity, R.id.sendBtn));
        // The confirm dialog's message is checked before its positive button is clicked. In the
        // validation test this assertion fails if an error alert comes up instead.
        assertEquals("確認送出假單？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The parent picks the kind of leave and the lessons of the day, adds a photo and sends it. */
    @Test
    public void parentAppliesForLeave() throws Exception {
        StdLeaveApplyActivity activity = openApply();
        assertTrue(Screen.shows(Screen.root(activity), "林小華"));
        // The search is limited to libflowLayout so the kind tag is tapped and not some other
        // text. The kind tapped here ends up as abslib "2", while the one in
        // signedLeaveNeedsPassword gives "1".
        Screen.tap(Screen.own(activity, R.id.libflowLayout), "病假");
        Screen.tap(Screen.root(activity), "第一節");
        ((EditText) Screen.own(activity, R.id.memoEdit)).setText("看牙醫");
        // the dentist's note, picked from the gallery
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
        // Four bytes are enough, because the assertions check only the file's name and the upload
        // call.
        Files.write(note.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        Screen.click(Screen.own(activity, R.id.uploadBtn));
        // The second item of the upload dialog leads to the chooser intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Handing the file's Uri back as the chooser result makes the form attach it, and its name
        // then shows on screen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        assertTrue(Screen.shows(Screen.root(activity), "note.jpg"));
        send(activity);

        // The success dialog is polled for because saving finishes only after the server's replies
        // come back.
        AppTest.waitUntil(() -> Screen.shows(Screen.dialog(), "新增成功"));
        assertEquals("stdleave", Screen.call(server, "file/save").para.getString("folder_name"));
        // Index 2 is the row added by this test: the data set already holds two stdleave rows, as
        // the size check of 3 in signedLeaveNeedsPassword also shows.
        JSONObject leave = server.rows("stdleave").get(2);
        assertEquals("2", leave.optString("abslib"));
        assertEquals("看牙醫", leave.optString("lsnmemo"));
        JSONObject day = leave.getJSONArray("dates").getJSONObject(0);
        assertEquals(DateTools.currentTimestamp(8), day.optString("date"));
        // Only the first lesson, id 11, was tapped, so lsnids holds exactly that one id.
        assertEquals(11, day.getJSONArray("lsnids").getInt(0));
        assertEquals(1, day.getJSONArray("lsnids").length());
        assertTrue(leave.getString("file1").startsWith("/central/webapi/upload/web-absent/stdleave/"));
        // The record insert is checked last, after the leave itself was stored.
        Screen.awaitCall(server, "record/insert");
    }

    /** With a signature password set, the leave goes out only after the right password. */
    @Test
    public void signedLeaveNeedsPassword() {
        // The preferences are written before the form opens, so send asks for the password.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("STD_LEAVE_PASS_ENABLE", true).putString("STD_LEAVE_PASS_VALUE", "2468").apply();
        StdLeaveApplyActivity activity = openApply();
        Screen.tap(Screen.own(activity, R.id.libflowLayout), "事假");
        Screen.tap(Screen.root(activity), "第二節");
        send(activity);
        assertTrue(Screen.shows(Screen.dialog(), "輸入密碼"));
        ((EditText) Screen.dialog().findViewById(R.id.pwd_input_view)).setText("1111");
        assertEquals("密碼錯誤", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, Screen.count(server, "stdleave/insert"));
        ((EditText) Screen.dialog().findViewById(R.id.pwd_input_view)).setText("2468");
        // With the right password the leave is sent, which is seen as the third stdleave row.
        AppTest.waitUntil(() -> server.rows("stdleave").size() == 3);
        assertEquals("1", server.rows("stdleave").get(2).optString("abslib"));
    }

    /** The kind of leave and at least one lesson are required, with the code's own notices. */
    @Test
    public void leaveNeedsKindAndLesson() {
        StdLeaveApplyActivity activity = openApply();
        send(activity);
        // With nothing chosen, the first check to fail is the kind of leave.
        assertEquals("請選擇請假類別", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Screen.tap(Screen.own(activity, R.id.libflowLayout), "事假");
        send(activity);
        // Once a kind is chosen, the missing lesson is reported next, and neither attempt reached
        // the insert call.
        assertEquals("請選擇請假節次", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, Screen.count(server, "stdleave/insert"));
    }
}
