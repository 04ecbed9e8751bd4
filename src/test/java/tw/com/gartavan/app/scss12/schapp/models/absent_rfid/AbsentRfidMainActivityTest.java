/*
 * Exercises the RFID arrival and departure module against a server loaded from the absent_rfid
 * data set, with two of today's swipe rows added before every test: one student with both swipes
 * and one whose only swipe is flagged late. The offline tests type a student number into the
 * sign-in screen and check what AbsentCache keeps and how syncing sends and clears it. The record
 * tests go from the school totals spinner to a grade's expandable class list and then into a
 * class, a student's month or the per-student action menu, always checking the parameters the
 * server received.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.data.AbsentCache;
import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;

/** RFID到離校: late sign-ins kept offline, their upload, and the day's swipes by school, class and student. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRfidMainActivityTest extends StandInTest {
    /**
     * Every seeded date and expected time is built from this prefix, so the tests follow the day
     * they run on; an expected time is the prefix plus hours, minutes and seconds, such as 081500.
     */
    private static final String TODAY = DateTools.currentTimestamp(8);

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent_rfid");
    }

    @Before
    public void setUp() throws Exception {
        // the class's swipes of today
        Screen.insertRow(server, "web-absent_rfid", "rfid_attend", new JSONObject().put("id", 601).put("stdid", 1001)
                .put("no", "1").put("name", "林小華").put("classname", "一年一班").put("year", "1").put("classno", "01")
                .put("date", TODAY).put("sign1_time", TODAY + "073500").put("sign2_time", TODAY + "160000"));
        // The second student has only a first swipe, flagged late; its id 602 and stdid 1002 are
        // what the class-detail test expects the complement and contact requests to carry.
        Screen.insertRow(server, "web-absent_rfid", "rfid_attend", new JSONObject().put("id", 602).put("stdid", 1002)
                .put("no", "2").put("name", "張志明").put("classname", "一年一班").put("year", "1").put("classno", "01")
                .put("date", TODAY).put("sign1_time", TODAY + "081500").put("sign1_late", "1"));
    }

    /**
     * Follows the home screen into the module for the given user and fails at once if the home
     * screen routed to another activity.
     */
    private AbsentRfidMainActivity open(String user) {
        Intent intent = Screen.openFromHome(server, user, "web-absent_rfid");
        assertEquals(AbsentRfidMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AbsentRfidMainActivity.class, intent).setup().get();
    }

    /**
     * Walks teacher t0001 from the record button through the grade spinner and the class groups
     * into today's class view, asserting the counts on the way, and returns only once 張志明's row is
     * listed.
     */
    private AbsentRfidClassActivity openClass() {
        AbsentRfidMainActivity main = open("t0001");
        Screen.click(Screen.own(main, R.id.record));
        AbsentRfidRecordActivity record = Robolectric.buildActivity(AbsentRfidRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner spinner = Screen.own(record, R.id.spinner);
        // The spinner fills after setup; its two entries count both seeded students, once for the
        // whole school and once for the first grade.
        AppTest.waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        assertEquals("全校學生(2)", spinner.getAdapter().getItem(0));
        assertEquals("一年級(2)", spinner.getAdapter().getItem(1));

        // Choosing entry 1, the first grade, is what loads that grade's class groups into the
        // expandable list.
        spinner.setSelection(1);
        Screen.root(record);
        ExpandableListView groups = Screen.own(record, R.id.expandableListView);
        AppTest.waitUntil(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(Screen.shows(groups, "一年一班(2)"));
        groups.expandGroup(1);
        Screen.root(record);
        // performItemClick needs the child view, so the class's packed position is turned into a
        // flat list position and then, by subtracting the first visible position, into an index
        // among the list's child views; with flat position 4 and nothing scrolled, the child is
        // view 4.
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        View child = groups.getChildAt(flat - groups.getFirstVisiblePosition());
        groups.performItemClick(child, flat, 0);

        Intent classIntent = shadowOf(record).getNextStartedActivity();
        assertEquals(AbsentRfidClassActivity.class.getName(), classIntent.getComponent().getClassName());
        // The class screen is opened for today's date, the same date as the seeded rows.
        assertEquals(TODAY, classIntent.getStringExtra("date"));
        AbsentRfidClassActivity cls = Robolectric.buildActivity(AbsentRfidClassActivity.class, classIntent).setup().get();
        Screen.awaitText(() -> Screen.own(cls, R.id.listview), "張志明");
        return cls;
    }

    /** A late student is signed in by number on the device, kept until uploaded. */
    @Test
    public void lateStudentIsSignedInOffline() {
        AbsentRfidMainActivity main = open("t0001");
        Screen.click(Screen.own(main, R.id.sign));
        AbsentRfidSignActivity sign = Robolectric.buildActivity(AbsentRfidSignActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText input = Screen.own(sign, R.id.input);

        // An empty field only shows the 請輸入學號 prompt and an unknown number the not-found message
        // with that number; the final cache count of one shows neither attempt was kept.
        Screen.click(Screen.own(sign, R.id.send));
        assertEquals("請輸入學號", ((android.widget.TextView) Screen.own(sign, R.id.error)).getText().toString());
        input.setText("999999");
        Screen.click(Screen.own(sign, R.id.send));
        assertEquals("學號 999999查無此學生", ((android.widget.TextView) Screen.own(sign, R.id.error)).getText().toString());

        // 113002 is shown as 張志明 of 一年一班 before confirmation; confirm keeps one record under that
        // number and empties the field for the next student.
        input.setText("113002");
        Screen.click(Screen.own(sign, R.id.send));
        View page = Screen.root(sign);
        assertTrue(Screen.allTexts(page), Screen.shows(page, "張志明"));
        assertTrue(Screen.shows(page, "一年一班"));
        Screen.click(Screen.own(sign, R.id.confirm));
        assertEquals(1, AbsentCache.getInstance(RuntimeEnvironment.getApplication()).count());
        assertEquals("113002", AbsentCache.getInstance(RuntimeEnvironment.getApplication()).toJsonArray().optJSONObject(0).optString("stdno"));
        assertEquals("", input.getText().toString());
    }

    /** The kept sign-ins go to the school server and are cleared on the device. */
    @Test
    public void keptSignInsAreUploaded() throws Exception {
        // The intent is taken from the home screen and the sign-in cached before the main activity
        // is built, so the count already reads 1 when the screen sets itself up.
        Intent intent = Screen.openFromHome(server, "t0001", "web-absent_rfid");
        // a sign-in kept on the device earlier (as lateStudentIsSignedInOffline leaves it)
        AbsentCache.getInstance(RuntimeEnvironment.getApplication()).addRecord("113002", TODAY + "081500");
        AbsentRfidMainActivity main = Robolectric.buildActivity(AbsentRfidMainActivity.class, intent).setup().get();
        assertEquals("1", ((android.widget.TextView) Screen.own(main, R.id.recordCount)).getText().toString());

        // Syncing asks first; after the 同步完成 toast the cache is empty and the count layout is
        // hidden.
        Screen.click(Screen.own(main, R.id.sync));
        assertEquals("確定同步補簽到紀錄回線上？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AppTest.waitUntil(() -> "同步完成".equals(ShadowToast.getTextOfLatestToast()));
        // sign_infos is an array; only its first entry, the one cached above, is checked for
        // number and time.
        JSONObject sent = Screen.call(server, "rfid_absent_complement_for_app/update").para.getJSONArray("sign_infos").getJSONObject(0);
        assertEquals("113002", sent.getString("stdno"));
        assertEquals(TODAY + "081500", sent.getString("time"));
        assertEquals(0, AbsentCache.getInstance(RuntimeEnvironment.getApplication()).count());
        assertFalse(Screen.own(main, R.id.recordCountLayout).isShown());
    }

    /** The day's counts of the school lead to a grade and to a class. */
    @Test
    public void schoolCountsLeadToClass() throws Exception {
        AbsentRfidClassActivity cls = openClass();
        // Opening the class sends its classno 01 as the classid parameter.
        assertEquals("01", Screen.call(server, "rfid_attend/select").para.getString("classid"));
        // The list holds one item beyond the students, so subtracting one checks that both seeded
        // students are listed.
        assertEquals(2, ((ListView) Screen.own(cls, R.id.listview)).getAdapter().getCount() - 1);
    }

    /** A grade whose row comes after another grade's class rows opens its own classes. */
    @Test
    public void laterGradeOpensItsClasses() throws Exception {
        // stats_type 0 rows carry a class number and name and stats_type 1 rows only a grade; the
        // second grade's class row is inserted before its grade row to give the order this test
        // needs.
        Screen.insertRow(server, "web-absent_rfid", "rfid_attend_group", new JSONObject().put("stats_type", "0").put("year", "2")
                .put("classno", "01").put("classname", "二年一班").put("std_num", 1));
        Screen.insertRow(server, "web-absent_rfid", "rfid_attend_group", new JSONObject().put("stats_type", "1").put("year", "2").put("std_num", 1));
        AbsentRfidMainActivity main = open("t0001");
        Screen.click(Screen.own(main, R.id.record));
        AbsentRfidRecordActivity record = Robolectric.buildActivity(AbsentRfidRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner spinner = Screen.own(record, R.id.spinner);
        // With the second grade added the spinner has three entries, and entry 2 must list 二年一班
        // with its one student among its groups.
        AppTest.waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 3);

        spinner.setSelection(2);
        Screen.root(record);
        ExpandableListView groups = Screen.own(record, R.id.expandableListView);
        AppTest.waitUntil(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(Screen.allTexts(groups), Screen.shows(groups, "二年一班(1)"));
    }

    /** A late arrival is given its time, a missed card is set, and the contacts are shown. */
    @Test
    public void classDetailSetsTimesAndShowsContacts() throws Exception {
        AbsentRfidClassActivity cls = openClass();
        ListView rows = Screen.own(cls, R.id.listview);
        // The action menu's item 0 leads to a time picker; 8:05 is sent for row 602 as the prefix
        // plus 080500.
        Screen.tapId(Screen.row(rows, "張志明"), R.id.actionLayout);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(0);
        TimePickerDialog picker = AppTest.dialog(TimePickerDialog.class);
        picker.updateTime(8, 5);
        Screen.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        SchoolServer.Request complement = Screen.awaitCall(server, "rfid_absent_complement/update");
        assertEquals(602, complement.para.getInt("id"));
        assertEquals(TODAY + "080500", complement.para.getString("sign1_complement_time"));

        // The reply to the first update may show a dialog too, so the latest dialog may not be the
        // menu; the wait collects every shown AlertDialog with a list view and goes on once there
        // are two menus, taking the second.
        Screen.tapId(Screen.row(rows, "張志明"), R.id.actionLayout);
        // the row's second menu (the reply to the first change may show its own dialog before or after it)
        List<AlertDialog> menus = new ArrayList<>();
        AppTest.waitUntil(() -> {
            // The list is cleared on every poll so repeated polls do not count the same menus
            // twice.
            menus.clear();
            ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                    .forEach(d -> menus.add((AlertDialog) d));
            return menus.size() == 2;
        });
        // Item 3 asks for confirmation before its time picker; 7:40 becomes the missed first
        // swipe, the prefix plus 074000.
        shadowOf(menus.get(1)).clickOnItem(3);
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        picker = AppTest.dialog(TimePickerDialog.class);
        picker.updateTime(7, 40);
        Screen.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        SchoolServer.Request missing = Screen.awaitCall(server, "rfid_absent_missing/update");
        assertEquals(TODAY + "074000", missing.para.getString("sign1_missing_time"));

        Screen.tapId(Screen.row(rows, "張志明"), R.id.actionLayout);
        // Item 2 asks for the contacts of stdid 1002 and shows the phone number and 張爸爸(父親) in a
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppTest.waitUntil(() -> Screen.call(server, "appstdcontact/select") != null);
        Screen.awaitText(Screen::dialog, "0912000002");
        assertTrue(Screen.shows(Screen.dialog(), "張爸爸(父親)"));
        assertEquals(1002, Screen.call(server, "appstdcontact/select").para.getInt("stdid"));
    }

    /** A student's swipes of the month, from the class list. */
    @Test
    public void studentMonthFromClass() throws Exception {
        AbsentRfidClassActivity cls = openClass();
        ListView rows = Screen.own(cls, R.id.listview);
        View row = Screen.row(rows, "林小華");
        // Tapping 林小華's row opens the student's month; three records must load, and the request
        // carries search 1011 and the first six characters of TODAY as month.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Intent stdIntent = shadowOf(cls).getNextStartedActivity();
        assertEquals(AbsentRfidStdRecordActivity.class.getName(), stdIntent.getComponent().getClassName());
        AbsentRfidStdRecordActivity std = Robolectric.buildActivity(AbsentRfidStdRecordActivity.class, stdIntent).setup().get();
        ListView records = Screen.own(std, R.id.listview);
        AppTest.waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 3);
        SchoolServer.Request sent = Screen.call(server, "rfid_attend_student/select");
        assertEquals("1011", sent.para.getString("search"));
        assertEquals(TODAY.substring(0, 6), sent.para.getString("month"));
    }

    /** A parent sees only the record button, which leads to the child's month. */
    @Test
    public void parentSeesChildMonth() throws Exception {
        // For parent p0001 the sign button is hidden and record opens the child's month directly,
        // after a parrel/select call; the month must include a 遲到 entry.
        AbsentRfidMainActivity main = open("p0001");
        assertFalse(Screen.own(main, R.id.sign).isShown());
        Screen.click(Screen.own(main, R.id.record));
        Intent stdIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AbsentRfidStdRecordActivity.class.getName(), stdIntent.getComponent().getClassName());
        AbsentRfidStdRecordActivity std = Robolectric.buildActivity(AbsentRfidStdRecordActivity.class, stdIntent).setup().get();
        ListView records = Screen.own(std, R.id.listview);
        AppTest.waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 3);
        Screen.awaitCall(server, "parrel/select");
        assertEquals("1011", Screen.call(server, "rfid_attend_student/select").para.getString("search"));
        assertTrue(Screen.shows(records, "遲到"));
    }
}
