/*
 * Walks a teacher through each tool that the lesson hub opens, against the lsnmgt fixture server,
 * and checks both the screens and the JSON that the app sends or stores. Each test first assigns
 * server through hub or AppTest.server, and stopServer stops it afterwards. Screens are built with
 * Robolectric from the intents that the previous screen started. Lists are read through Rows.view,
 * and para returns the body of the latest request to a path, so assertions check what was sent.
 * The score tests share recordList, newScores and scoresScreen, which build the record list and a
 * new record's scores screen step by step.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.qualatro.QualaTroRouter;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** The tools a lesson's hub opens: roll call, substitutes, announcements, week plans, cadres, learning records. */
@RunWith(RobolectricTestRunner.class)
public class LsnmgtDetailActivityTest {
    /**
     * Assigned anew in every test; stopServer dereferences it, so each test must set it before
     * anything else.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** 趙老師's club lesson (chklib 20, roll call open), or 王大明's 國語 lesson. */
    private LsnmgtDetailActivity hub(boolean club) throws Exception {
        server = AppTest.server("lsnmgt");
        return club ? LessonHub.open(server, "t0003", "桌球社") : LessonHub.open(server, "t0001", "國語");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen's own view ID (not the toolbar's view of the same ID). */
    private static View own(Activity screen, int id) {
        // Starts from the parent of modeltopLayout and skips that child, so a view with the same
        // id inside it is never returned; children are searched in order, the first match wins,
        // and null means no match.
        android.view.ViewGroup root = (android.view.ViewGroup) screen.findViewById(R.id.modeltopLayout).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View found = root.getChildAt(i).getId() == R.id.modeltopLayout ? null : root.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JSONObject para(String path) {
        // reduce((a, b) -> b) keeps the last matching request, so repeated calls to a path are
        // judged by their latest body; get throws NoSuchElementException if the path was never
        // requested.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).reduce((a, b) -> b).get().para;
    }

    /** The teacher marks a student on leave in the lesson's roll call and sends it. */
    @Test
    public void rollCallMarksLeaveAndSends() throws Exception {
        LsnmgtDetailActivity detail = hub(true);
        LsnStudentRollCallActivity rollCall = Robolectric.buildActivity(LsnStudentRollCallActivity.class,
                LessonHub.tool(detail, "課堂點名")).setup().get();
        RecyclerView list = rollCall.findViewById(R.id.recyclerView);
        // The two rows are the lesson's two students; row 1 starts as 出席.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("出席", text(Rows.view(list, 1), R.id.libText));
        Rows.view(list, 1).performClick();
        // Item 1 of the absence dialog is 事假, as the next assertion shows; the row's text changes
        // before anything is sent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("事假", text(Rows.view(list, 1), R.id.libText));

        rollCall.findViewById(R.id.saveBtn).performClick();
        // Sending needs the confirm dialog's positive button, and the screen finishes only once
        // the update has gone through.
        SignedInHome.dialog("確定送出點名？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> rollCall.isFinishing());
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        JSONObject sent = para("web-stdchk/rollcall/update");
        assertEquals("A01", sent.getString("subno"));
        // The untouched first student is sent with an empty abslib and the changed second one with
        // "2", so the array keeps the list's order.
        assertEquals("", sent.getJSONArray("students").getJSONObject(0).getString("abslib"));
        assertEquals("2", sent.getJSONArray("students").getJSONObject(1).getString("abslib"));
        assertEquals("趙老師", sent.getJSONObject("cls_signtea").getString("teaname"));
    }

    /** A roll-call push names only the day and the period; the server names the lesson. */
    @Test
    public void rollCallFromPushMessage() throws Exception {
        // This test skips the hub, because the push path needs only a signed-in home screen.
        server = AppTest.server("lsnmgt");
        HomePageNewActivity home = SignedInHome.open(server, "t0003", "web-lsnmgt");
        Intent push = new Intent();
        // resolveMessageIntent fills in the Intent passed to it, so the next line reads the
        // component from that same object.
        QualaTroRouter.resolveMessageIntent(home, push, new JSONObject().put("module", "web-absent")
                .put("action", "rollcall").put("rollcall_date", "20990305").put("rollcall_lesson", "5"));
        assertEquals(LsnStudentRollCallActivity.class.getName(), push.getComponent().getClassName());
        LsnStudentRollCallActivity rollCall = Robolectric.buildActivity(LsnStudentRollCallActivity.class, push).setup().get();
        RecyclerView list = rollCall.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // With no lesson in the push, the select carries the signed-in teacher's id, which is
        // "104" in the fixture.
        assertEquals("104", para("web-stdchk/rollcall/select").getString("teaid"));
        // The period given as rollcall_lesson "5" appears in the lesson label.
        assertTrue(text(rollCall.getWindow().getDecorView(), R.id.lessonText).contains("第5節"));
    }

    /** The substitute's app, which scans the code and writes its teacher into the code's record. */
    private void substituteScans(Object codeId) throws Exception {
        // para.id picks the code's row, and tea_data is the substitute's record that the server
        // writes into it.
        JSONObject body = new JSONObject().put("para", new JSONObject().put("id", codeId)
                .put("tea_data", new JSONObject().put("teaname", "陳美玲").put("idno", "D200000004").put("sex", "2")));
        // Posts straight to the fixture server as the scanning app would, outside the app under
        // test.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl()
                + "074601/oauth_data/service/web-stdchk/qrcode/update").openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only a 200 reply passes, so the record is written before the teacher's screen is
        // checked.
        assertEquals(200, http.getResponseCode());
    }

    /**
     * 指定代課 shows a code, the substitute scans it, and the teacher hands
     * the chosen dates over (nothing ticked gets the screen's own message).
     */
    @Test
    public void substituteScansCodeAndGetsDates() throws Exception {
        LsnmgtDetailActivity detail = hub(true);
        LsnmgtAgentNoteActivity note = Robolectric.buildActivity(LsnmgtAgentNoteActivity.class,
                LessonHub.tool(detail, "指定代課")).setup().get();
        AppTest.waitUntil(() -> note.findViewById(R.id.qrcodeImage).getVisibility() == View.VISIBLE);
        // The code row is inserted with type "lsn".
        assertEquals("lsn", para("web-stdchk/qrcode/insert").getString("type"));
        // The id of the first qrcode row is what the scan sends back.
        substituteScans(server.rows("qrcode").get(0).get("id"));
        // Advances main-looper time by three seconds so the note screen's delayed work can run
        // before the wait for the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTest.waitUntil(() -> shadowOf(note).peekNextStartedActivity() != null);

        LsnmgtAgentConfirmActivity confirm = Robolectric.buildActivity(LsnmgtAgentConfirmActivity.class,
                shadowOf(note).getNextStartedActivity()).setup().get();
        assertEquals("陳美玲", text(confirm.getWindow().getDecorView(), R.id.nameText));
        RecyclerView dates = confirm.findViewById(R.id.recyclerView);
        // The adapter is set only after the reply arrives, so null is checked first; the two rows
        // are the dates on offer.
        AppTest.waitUntil(() -> dates.getAdapter() != null && dates.getAdapter().getItemCount() == 2);
        assertEquals("A01", para("web-stdchk/actlsn/select").getString("subno"));
        // own picks the screen body's confirmBtn rather than any toolbar view with the same id.
        own(confirm, R.id.confirmBtn).performClick();
        // With nothing ticked, confirming shows only a toast.
        assertEquals("請勾選課程時間", ShadowToast.getTextOfLatestToast());

        // Clicking row 0's layout ticks the first date.
        Rows.view(dates, 0).findViewById(R.id.layout).performClick();
        own(confirm, R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> SignedInHome.dialog("已將所選日期指定給陳美玲老師") != null);
        // Only the handed-over row has lsnchk, so it is found by that key; 20990312 is the ticked
        // date.
        JSONObject stored = server.rows("actlsn").stream().filter(r -> r.has("lsnchk")).findFirst().get();
        assertEquals("20990312", stored.getString("lsnchk"));
        assertEquals("陳美玲", stored.getJSONObject("teadata").getString("teaname"));
    }

    /** The lesson's parent announcements, and writing a new one for the club. */
    @Test
    public void lessonAnnouncementsListAndNew() throws Exception {
        LsnmgtDetailActivity detail = hub(true);
        LsnmgtAnnpushListActivity list = Robolectric.buildActivity(LsnmgtAnnpushListActivity.class,
                LessonHub.tool(detail, "家長公告推播")).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("桌球社比賽通知", text(Rows.view(rows, 0), R.id.titleText));
        assertEquals("已發送", text(Rows.view(rows, 0), R.id.statusText));
        // Read with getInt, so teaid must be numeric in this request, while the roll-call select
        // above sends it as the string "104".
        assertEquals(104, para("web-clm2/service/oauth_data/hmbook/select").getInt("teaid"));

        ScreenViews.pause();
        list.findViewById(R.id.newBtn).performClick();
        Intent write = shadowOf(list).getNextStartedActivity();
        assertEquals(AnnpushEditActivity.class.getName(), write.getComponent().getClassName());
        // The default is false, so only an explicit true extra passes.
        assertTrue(write.getBooleanExtra("isClub", false));
    }

    /** The week plan's week list; the week picked there is the one the plan shows. */
    @Test
    public void planWeekListPicksTheWeek() throws Exception {
        LsnmgtDetailActivity detail = hub(false);
        LsnmgtPlanDetailActivity plan = Robolectric.buildActivity(LsnmgtPlanDetailActivity.class,
                LessonHub.tool(detail, "本週教學計畫")).setup().get();
        plan.findViewById(R.id.weekBtn).performClick();
        Intent open = shadowOf(plan).getNextStartedActivity();
        LsnmgtPlanListActivity weeks = Robolectric.buildActivity(LsnmgtPlanListActivity.class, open).setup().get();
        RecyclerView list = weeks.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("第6週", text(Rows.view(list, 1), R.id.weekText));
        Rows.view(list, 1).performClick();
        // Robolectric does not pass results between separately built activities, so the week
        // list's result intent is fed to the plan by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(weeks).getResultCode());
        shadowOf(plan).receiveResult(open, Activity.RESULT_OK, shadowOf(weeks).getResultIntent());
        // The list row reads 第6週 and the plan 第 6 週, so the same week is shown in two formats.
        assertEquals("第 6 週", text(plan.getWindow().getDecorView(), R.id.weekText));
    }

    /**
     * Reads the private posNames array by reflection; its length tells when the duty names have
     * loaded.
     */
    private static int dutyCount(LsnStudentListActivity list) throws ReflectiveOperationException {
        java.lang.reflect.Field names = LsnStudentListActivity.class.getDeclaredField("posNames");
        names.setAccessible(true);
        return ((String[]) names.get(list)).length;
    }

    /** The student's page of the pager (its name shown), once the pager has built it. */
    private static View page(LsnStudentListActivity list, String name) {
        ViewPager pager = list.findViewById(R.id.container);
        // Only pages already built as pager children are searched, so null means the page is not
        // built yet, not that the student is absent.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (name.equals(text(pager.getChildAt(i), R.id.detail_name))) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The teacher gives a student a class duty and makes them the subject's little teacher, then takes that back. */
    @Test
    public void studentGetsDutiesAndLosesLittleTeacher() throws Exception {
        LsnmgtDetailActivity detail = hub(false);
        LsnStudentListActivity list = Robolectric.buildActivity(LsnStudentListActivity.class,
                LessonHub.tool(detail, "學生名單")).setup().get();
        ListView students = list.findViewById(R.id.studentListView);
        // Waits for both the student rows and the two duty names before clicking, so the duty
        // dialog has its items; reflection errors become AssertionError because the lambda cannot
        // throw checked exceptions.
        AppTest.waitUntil(() -> {
            try {
                return students.getAdapter().getCount() == 2 && dutyCount(list) == 2;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(students).performItemClick(0);
        AppTest.waitUntil(() -> page(list, "林小華") != null);
        page(list, "林小華").findViewById(R.id.positionEditIcon).performClick();
        AlertDialog duties = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is 班長, stored below with posno "01".
        shadowOf(duties).clickOnItem(0);
        duties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page is fetched and null-checked on every poll, so a page the pager rebuilds is read
        // afresh.
        AppTest.waitUntil(() -> page(list, "林小華") != null && "班長".equals(text(page(list, "林小華"), R.id.detail_position)));
        JSONObject duty = server.rows("stdposition").get(0);
        assertEquals("01", duty.getString("posno"));
        assertEquals("2", duty.getString("lib"));

        page(list, "林小華").findViewById(R.id.lilTeaBtn).performClick();
        AppTest.waitUntil(() -> page(list, "林小華") != null && "已指定為小老師".equals(text(page(list, "林小華"), R.id.libTeaText)));
        // Both duties are joined by 、, the class duty first and then the little teacher.
        assertEquals("班長、國語小老師", text(page(list, "林小華"), R.id.detail_position));

        page(list, "林小華").findViewById(R.id.lilTeaBtn).performClick();
        // Removing the little teacher needs the confirm dialog's positive button.
        SignedInHome.dialog("是否要移除小老師職務？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> page(list, "林小華") != null && "指定為小老師".equals(text(page(list, "林小華"), R.id.libTeaText)));
        // After the removal exactly one stdposition row is left.
        assertEquals(1, server.rows("stdposition").size());
    }

    /** A duty ticked and then cancelled in the duty dialog is given when it is ticked again and confirmed. */
    @Test
    public void dutyTickedAfterACancelIsGiven() throws Exception {
        LsnmgtDetailActivity detail = hub(false);
        LsnStudentListActivity list = Robolectric.buildActivity(LsnStudentListActivity.class,
                LessonHub.tool(detail, "學生名單")).setup().get();
        ListView students = list.findViewById(R.id.studentListView);
        AppTest.waitUntil(() -> students.getAdapter().getCount() == 2);
        shadowOf(students).performItemClick(0);
        AppTest.waitUntil(() -> page(list, "林小華") != null);
        page(list, "林小華").findViewById(R.id.positionEditIcon).performClick();
        AlertDialog duties = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(duties).clickOnItem(0);
        // The neutral button cancels with item 0 ticked; the same item is then ticked again and
        // confirmed, and the duty must show.
        duties.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ScreenViews.pause();
        page(list, "林小華").findViewById(R.id.positionEditIcon).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(again).clickOnItem(0);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> page(list, "林小華") != null && "班長".equals(text(page(list, "林小華"), R.id.detail_position)));
    }

    /** The learning records' students tab, with each student's birthday; a student's records and score. */
    @Test
    public void learningRecordsOfAStudent() throws Exception {
        LsnmgtDetailActivity detail = hub(false);
        LsnmgtLearnRecordListActivity records = Robolectric.buildActivity(LsnmgtLearnRecordListActivity.class,
                LessonHub.tool(detail, "學習歷程紀錄")).setup().get();
        // leaveLayout switches to the students tab, and the list must be visible at once, with no
        // wait.
        records.findViewById(R.id.leaveLayout).performClick();
        ListView students = records.findViewById(R.id.studentListView);
        assertEquals(View.VISIBLE, students.getVisibility());
        // Row 1 is built straight from the adapter with getView, with no layout.
        assertEquals("106-04-12", text(students.getAdapter().getView(1, null, students), R.id.birthday));
        shadowOf(students).performItemClick(1);
        LsnmgtLearnRecordListStudentActivity student = Robolectric.buildActivity(LsnmgtLearnRecordListStudentActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        // own is used because titleText also occurs outside the screen's body.
        assertEquals("2號 張志明", ((TextView) own(student, R.id.titleText)).getText().toString());
        RecyclerView list = student.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("甲", text(Rows.view(list, 0), R.id.score));
    }

    /** The learning records of 王大明's 國語 lesson, opened from its tools, listed (one record). */
    private LsnmgtLearnRecordListActivity recordList() throws Exception {
        LsnmgtDetailActivity detail = hub(false);
        LsnmgtLearnRecordListActivity records = Robolectric.buildActivity(LsnmgtLearnRecordListActivity.class,
                LessonHub.tool(detail, "學習歷程紀錄")).setup().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // The adapter is null until the reply arrives; the one row is 第一課小考.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return records;
    }

    /**
     * The lesson's learning records, and a new record set up (a missing kind or name
     * gets the screen's own message), saved, and its scores entered on the keypad and saved.
     */
    @Test
    public void learningRecordsListAndNewRecord() throws Exception {
        LsnmgtLearnRecordListActivity records = recordList();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // contains is used because the title text holds more than the record's name.
        assertTrue(text(Rows.view(list, 0), R.id.titleText).contains("第一課小考"));
        // The select carries _dbschema "S074601", the same number as in the service URL's school
        // segment.
        assertEquals("S074601", para("usual/select").getString("_dbschema"));

        ScreenViews.pause();
        records.findViewById(R.id.newBtn).performClick();
        LsnmgtLearnRecordNewSettingActivity setting = Robolectric.buildActivity(LsnmgtLearnRecordNewSettingActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        ScreenViews.pause();
        // With no kind and no name, the kind message comes first; the name message appears only
        // once a kind is chosen.
        setting.findViewById(R.id.saveBtn).performClick();
        assertNotNull(SignedInHome.dialog("請選擇記錄類別"));
        setting.findViewById(R.id.libBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Dialog item 0 is 紙筆測驗.
        assertEquals("紙筆測驗", text(setting.getWindow().getDecorView(), R.id.libText));
        ScreenViews.pause();
        setting.findViewById(R.id.saveBtn).performClick();
        assertNotNull(SignedInHome.dialog("請輸入記錄名稱"));

        ((EditText) setting.findViewById(R.id.nameEdit)).setText("第二課小考");
        ScreenViews.pause();
        setting.findViewById(R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        Intent scores = shadowOf(setting).getNextStartedActivity();
        assertEquals(LsnmgtLearnRecordNewDataActivity.class.getName(), scores.getComponent().getClassName());
        assertEquals("第二課小考", new JSONObject(scores.getStringExtra("test")).getString("name"));
        // The new usual row stores libno "01" for the first kind in the dialog.
        assertTrue(server.rows("usual").stream().anyMatch(r -> "第二課小考".equals(r.optString("name"))
                && "01".equals(r.optString("libno"))));

        // the teacher types 張志明's score on the screen's keypad and saves the record's scores
        LsnmgtLearnRecordNewDataActivity data = Robolectric.buildActivity(LsnmgtLearnRecordNewDataActivity.class, scores).setup().get();
        RecyclerView rows = data.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // laid out at a phone's size (411 x 914 dp), the keypad below the list has its height
        View window = data.getWindow().getDecorView();
        // Sizes are given in dp and multiplied by the density, so the window is 411 x 914 dp
        // whatever density the test runs at.
        float dp = data.getResources().getDisplayMetrics().density;
        window.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(914 * dp), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, Math.round(411 * dp), Math.round(914 * dp));
        // The keypad must have a non-zero height after this forced layout before its keys are
        // used.
        assertTrue(data.findViewById(R.id.keyboardLayout).getHeight() > 0);
        // Focusing row 1's score field makes it the keypad's target.
        Rows.view(rows, 1).findViewById(R.id.score).requestFocus();
        View keypad = data.findViewById(R.id.keyboardLayout);
        // Pressing 9 then 5 types 95, which is saved below under key 0_0_1.
        keypad.findViewById(R.id.num9).performClick();
        keypad.findViewById(R.id.num5).performClick();
        ScreenViews.pause();
        data.findViewById(R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> data.isFinishing());
        assertEquals(data.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        JSONObject saved = para("usual/updatedat");
        // Row 1 of the sent student array, stdid 1002, is the row that had the focus.
        assertEquals(1002, saved.getJSONArray("student").getJSONObject(1).getInt("stdid"));
        // The key ends in the row index 1; the tablet test expects 0_0_0 for row 0.
        assertEquals("95", saved.getJSONObject("data").getString("0_0_1"));
        assertEquals(2, saved.getInt("id")); // the new record's id (第一課小考 is 1)
    }

    /** The scores screen of a new record (第二課小考) of 王大明's 國語 lesson, its two students listed, in a phone's window. */
    private LsnmgtLearnRecordNewDataActivity scoresScreen() throws Exception {
        LsnmgtLearnRecordNewDataActivity data = newScores();
        View window = data.getWindow().getDecorView();
        // w360dp-h640dp at xhdpi, which is density 2, gives 720x1280 pixels; any other qualifier
        // fails here.
        assertEquals("the phone's window", "720x1280", window.getWidth() + "x" + window.getHeight());
        return data;
    }

    /** The scores screen of a new record (第二課小考) of 王大明's 國語 lesson, its two students listed. */
    private LsnmgtLearnRecordNewDataActivity newScores() throws Exception {
        LsnmgtLearnRecordListActivity records = recordList();
        ScreenViews.pause();
        records.findViewById(R.id.newBtn).performClick();
        LsnmgtLearnRecordNewSettingActivity setting = ScreenViews.next(records, LsnmgtLearnRecordNewSettingActivity.class);
        setting.findViewById(R.id.libBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) setting.findViewById(R.id.nameEdit)).setText("第二課小考");
        ScreenViews.pause();
        setting.findViewById(R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        LsnmgtLearnRecordNewDataActivity data = ScreenViews.next(setting, LsnmgtLearnRecordNewDataActivity.class);
        RecyclerView rows = data.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Idles the main looper so the screen's posted work is done before the caller measures or
        // touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    /** Row POSITION's score field as the scores screen's list lays it out, the list scrolled to the row. */
    private static EditText scoreField(LsnmgtLearnRecordNewDataActivity data, int position) {
        RecyclerView rows = data.findViewById(R.id.recyclerView);
        // Checked before scrolling, because a list with no height holds no rows and
        // findViewHolderForAdapterPosition would return null.
        assertTrue("the student list's height", rows.getHeight() > 0);
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.score);
    }

    /** On a phone the scores screen gives the student list a height, and a touch at a row's score field focuses it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void scoresScreenListTakesATouch() throws Exception {
        LsnmgtLearnRecordNewDataActivity data = scoresScreen();
        EditText score = scoreField(data, 1);
        // The field starts unfocused, so the later assertTrue shows that the touch gave it focus.
        assertFalse(score.hasFocus());
        ScreenViews.touchAt(data, score);
        assertTrue(score.hasFocus());
    }

    /** On a phone, touches at the score keypad's 8 and 7 put 87 into the chosen student's score field. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void scoreKeypadTouchesEnterAScore() throws Exception {
        LsnmgtLearnRecordNewDataActivity data = scoresScreen();
        EditText score = scoreField(data, 1);
        ScreenViews.touchAt(data, score);
        View keypad = data.findViewById(R.id.keyboardLayout);
        // Touches go to the keys' positions on screen rather than calling performClick, so the
        // keys must be laid out and reachable.
        ScreenViews.touchAt(data, keypad.findViewById(R.id.num8));
        ScreenViews.touchAt(data, keypad.findViewById(R.id.num7));
        assertEquals("87", score.getText().toString());
    }

    /**
     * On a tablet, keypad digits typed into a student's score in the detail panel go to that
     * student only, not also to the list row that had the focus before.
     */
    @Test
    @Config(qualifiers = "w600dp-h1024dp-xhdpi")
    public void detailScoreKeypadLeavesOtherRows() throws Exception {
        LsnmgtLearnRecordNewDataActivity data = newScores();
        RecyclerView rows = data.findViewById(R.id.recyclerView);
        // The focus first goes to row 1's field in the list.
        ScreenViews.touchAt(data, scoreField(data, 1));
        // Clicking row 0 fills the tablet's detail panel, which holds teaScoreEdit.
        Rows.view(rows, 0).findViewById(R.id.layout).performClick();
        ScreenViews.touchAt(data, data.findViewById(R.id.teaScoreEdit));
        View keypad = data.findViewById(R.id.keyboardLayout);
        ScreenViews.touchAt(data, keypad.findViewById(R.id.num8));
        ScreenViews.touchAt(data, keypad.findViewById(R.id.num7));
        ScreenViews.pause();
        data.findViewById(R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> data.isFinishing());
        JSONObject saved = para("usual/updatedat").getJSONObject("data");
        // 87 lands under row 0's key 0_0_0, and row 1 has no key at all, so the field that had
        // focus earlier got nothing.
        assertEquals("87", saved.getString("0_0_0"));
        assertFalse(saved.has("0_0_1"));
    }
}
