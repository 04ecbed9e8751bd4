/*
 * Robolectric tests for the class hub and its sections, run against a SchoolServer that AppTest
 * builds from the comm_book data. A teacher (t0001) or a parent (p0001) is signed in and the hub
 * is opened. Each section is reached by tapping a hub header and building the activity from the
 * intent it queued. The forms are then filled through their pickers and choice dialogs with the
 * helpers at the end of the file. Each test checks the screen, the toasts and dialogs shown, and
 * the requests and rows the server recorded; the form tests also check the order in which each
 * form reports a missing or wrong field.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTools;
import app.weldalor.ui.WeldaLorCards;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 班級生活圈: the class hub of the day, its sections, and a parent's signature. */
@RunWith(RobolectricTestRunner.class)
public class CommMainActivityTest {
    /**
     * Created by open at the start of every test and stopped after it, so server rows and request
     * logs never carry over between tests.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs USERNAME in on the comm_book data and opens the hub through the home page's tile.
     * Waiting for the announcement header to become visible lets the hub's first reply arrive
     * before a test reads the hub.
     */
    private CommMainActivity open(String username) throws Exception {
        server = AppTest.server("comm_book");
        HomePageNewActivity home = SignedInHome.open(server, username, "web-comm-book");
        CommMainActivity hub = Robolectric.buildActivity(CommMainActivity.class, SignedInHome.tap(home, "web-comm-book")).setup().get();
        AppTest.waitUntil(() -> hub.findViewById(R.id.linear_header_ann).getVisibility() == View.VISIBLE);
        return hub;
    }

    /**
     * Taking the next started intent also removes it from the hub's queue, so successive taps each
     * return the intent of their own header.
     */
    private static Intent tap(CommMainActivity hub, int header) {
        hub.findViewById(header).performClick();
        return shadowOf(hub).getNextStartedActivity();
    }

    /** The teacher on duty sees the day's sections and signatures, and opens each. */
    @Test
    public void teacherSeesHubAndOpensSections() throws Exception {
        CommMainActivity hub = open("t0001");
        assertEquals("公告", ((TextView) hub.findViewById(R.id.tv_name_ann)).getText().toString());
        LinearLayout announcements = hub.findViewById(R.id.linear_ann);
        // The announcements and the signature counts come in separate replies, so each is awaited
        // on its own: one announcement, then one of two students signed.
        AppTest.waitUntil(() -> announcements.getChildCount() == 1);
        View announcement = announcements.getChildAt(0);
        assertEquals("校外教學通知", ((TextView) announcement.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("188/03/01 08:00-188/03/01 17:00", ((TextView) announcement.findViewById(R.id.tv_time)).getText().toString());
        TextView signed = hub.findViewById(R.id.tv_sign_sign);
        AppTest.waitUntil(() -> "1".equals(signed.getText().toString()));
        assertEquals("2", ((TextView) hub.findViewById(R.id.tv_sign_std)).getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> "getAnnList".equals(r.para.optString("method"))
                && "101".equals(r.para.optString("clsno"))));

        assertEquals(CommLsnListActivity.class.getName(), tap(hub, R.id.linear_header_lsn).getComponent().getClassName());
        assertEquals(CommHwkListActivity.class.getName(), tap(hub, R.id.linear_header_hwk).getComponent().getClassName());
        assertEquals(CommAnnActivity.class.getName(), tap(hub, R.id.linear_header_ann).getComponent().getClassName());
        assertEquals(CommMsgActivity.class.getName(), tap(hub, R.id.linear_header_msg).getComponent().getClassName());
        // Only the signature screen is checked for an extra: it receives the duty class's name
        // from the hub.
        Intent signs = tap(hub, R.id.linear_header_sign);
        assertEquals(CommSignActivity.class.getName(), signs.getComponent().getClassName());
        assertEquals("一年一班", signs.getStringExtra("duty_clsname"));
    }

    /** A parent signs the day's book; the button then shows the signature. */
    @Test
    public void parentSignsToday() throws Exception {
        CommMainActivity hub = open("p0001");
        TextView sign = hub.findViewById(R.id.tv_sign);
        // For a parent the button first reads as a request to sign; after the click it changes to
        // show the signature, and the stored row has today's date and the child's idno.
        AppTest.waitUntil(() -> "家長簽名".equals(sign.getText().toString()));
        sign.performClick();
        AppTest.waitUntil(() -> sign.getText().toString().contains("已簽名"));
        JSONObject row = server.rows("cls_sign").get(0);
        assertEquals(DateTools.currentTimestamp(8), row.getString("sign_date"));
        assertEquals("B200000002", row.getString("std_idno"));
    }

    /** The class's announcements; the teacher posts one, after the form's own checks. */
    @Test
    public void teacherPostsAnnouncement() throws Exception {
        CommMainActivity hub = open("t0001");
        CommAnnActivity board = Robolectric.buildActivity(CommAnnActivity.class, tap(hub, R.id.linear_header_ann)).setup().get();
        // Two getAnnList requests are awaited, the hub's and the board's own, so the board has
        // loaded before the add form is opened.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "getAnnList".equals(r.para.optString("method"))).count() >= 2);
        board.findViewById(R.id.card_add).performClick();
        CommAnnAddActivity form = Robolectric.buildActivity(CommAnnAddActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        // The form loads the classes it can post to with getStc; choosing a class before that
        // reply would find an empty dialog.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getStc".equals(r.para.optString("method"))));

        // Publishing with no class chosen must stop at the "choose a target" dialog, which is
        // closed before the class is picked.
        clickText(form.getWindow().getDecorView(), "發佈");
        assertTrue(SignedInHome.dialog("請選擇發佈對象") != null);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.card_clsno).performClick();
        android.app.AlertDialog classes = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        clickText(classes.getWindow().getDecorView(), "一年一班");
        classes.findViewById(R.id.card_confirm).performClick();
        // The start and end buttons each need two positive presses, and both dialogs are accepted
        // unchanged. The stored start time "0800" is therefore what the accepted defaults give.
        form.findViewById(R.id.linear_stime).performClick();
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.linear_etime).performClick();
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.widget.EditText) form.findViewById(R.id.edit_title)).setText("運動會");
        ((android.widget.EditText) form.findViewById(R.id.edit_cnt)).setText("請穿運動服");
        clickText(form.getWindow().getDecorView(), "發佈");
        // The last press confirms the post. The stored row keeps the content and a cls_list whose
        // first entry is class 101, the class chosen above.
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "新增貼文成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        JSONObject post = server.rows("cls_ann").stream().filter(r -> "運動會".equals(r.optString("title"))).findFirst().get();
        assertEquals("請穿運動服", post.getString("cnt"));
        assertEquals("101", post.getJSONArray("cls_list").getJSONObject(0).getString("clsno"));
        assertEquals("0800", post.getString("stime"));
    }

    /** Classes ticked in a class dialog that is cancelled are not chosen. */
    @Test
    public void cancelledClassChoiceIsNotKept() throws Exception {
        CommMainActivity hub = open("t0001");
        CommAnnActivity board = Robolectric.buildActivity(CommAnnActivity.class, tap(hub, R.id.linear_header_ann)).setup().get();
        board.findViewById(R.id.card_add).performClick();
        CommAnnAddActivity form = Robolectric.buildActivity(CommAnnAddActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getStc".equals(r.para.optString("method"))));
        form.findViewById(R.id.card_clsno).performClick();
        android.app.AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
        // The class is ticked and the dialog cancelled; it is then reopened and confirmed with
        // nothing changed. Publishing still asks for a target, so the cancelled tick was dropped
        // and not carried into the second dialog.
        clickText(classes.getWindow().getDecorView(), "一年一班");
        classes.findViewById(R.id.card_cancel).performClick();
        form.findViewById(R.id.card_clsno).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.card_confirm).performClick();
        clickText(form.getWindow().getDecorView(), "發佈");
        assertTrue(SignedInHome.dialog("請選擇發佈對象") != null);
    }

    /** A reminder sent before the date is changed carries the day shown. */
    @Test
    public void reminderCarriesDayShown() throws Exception {
        CommMainActivity hub = open("t0001");
        CommSignActivity signs = Robolectric.buildActivity(CommSignActivity.class, tap(hub, R.id.linear_header_sign)).setup().get();
        // The reminder is sent before the screen's date is touched, so its sign_date must equal
        // today's value as DateTools.currentTimestamp(8) gives it.
        signs.findViewById(R.id.cardview_noti).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("cls_sign/notification")));
        JSONObject reminder = server.requests().stream().filter(r -> r.path.endsWith("cls_sign/notification")).findFirst().get().para;
        assertEquals(DateTools.currentTimestamp(8), reminder.getString("sign_date"));
    }

    /** The teacher's homework list; a homework's card opens its class status, asked by the homework's uuid. */
    @Test
    public void teacherOpensHomeworkOfClass() throws Exception {
        CommMainActivity hub = open("t0001");
        CommHwkListActivity list = Robolectric.buildActivity(CommHwkListActivity.class, tap(hub, R.id.linear_header_hwk)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The teacher's list is asked for with type assign and holds two homeworks. Row 1 is the
        // math one, with one student not done.
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertTrue(server.requests().stream().anyMatch(r -> "getClsHomework".equals(r.para.optString("method"))
                && "assign".equals(r.para.optString("type"))));
        View card = ScreenViews.row(rows, 1);
        assertEquals("數學習作", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1", ((TextView) card.findViewById(R.id.tv_count_undone)).getText().toString());
        card.findViewById(R.id.card_correct).performClick();
        // The status screen must show the homework's name and ask for the students' status by that
        // homework's uuid, hwk-1.
        CommHwkClsActivity status = ScreenViews.next(list, CommHwkClsActivity.class);
        assertTrue(ModuleHome.texts(status.findViewById(R.id.linear)).contains("數學習作"));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getHwkStdStatus".equals(r.para.optString("method"))
                && "hwk-1".equals(r.para.optString("hwk_uuid"))));
    }

    /** A parent opens the child's unfinished homework, writes the answer and hands it in. */
    @Test
    public void parentHandsInHomework() throws Exception {
        CommMainActivity hub = open("p0001");
        CommHwkListActivity list = Robolectric.buildActivity(CommHwkListActivity.class, tap(hub, R.id.linear_header_hwk)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        // A parent gets no add card, and the same row's button reads as handing in rather than
        // correcting.
        assertEquals(View.GONE, list.findViewById(R.id.card_add).getVisibility());
        View card = ScreenViews.row(rows, 1);
        assertEquals("繳交作業", ((TextView) card.findViewById(R.id.tv_correct)).getText().toString());
        card.findViewById(R.id.card_correct).performClick();
        CommHwkWriteActivity write = ScreenViews.next(list, CommHwkWriteActivity.class);
        LinearLayout records = write.findViewById(R.id.linear_record);
        // The write screen shows one record for the answer. After tv_finish is pressed the screen
        // finishes, and the stored cls_hwk_proc row has the answer, the homework's uuid and the
        // child's idno.
        AppTest.waitUntil(() -> records.getChildCount() == 1);
        ((EditText) records.getChildAt(0).findViewById(R.id.et_answer)).setText("8");
        records.getChildAt(0).findViewById(R.id.tv_finish).performClick();
        AppTest.waitUntil(write::isFinishing);
        JSONObject handedIn = server.rows("cls_hwk_proc").stream().filter(r -> r.has("hwk_cnt")).findFirst().get();
        assertEquals("8", handedIn.getString("hwk_cnt"));
        assertEquals("hwk-1", handedIn.getString("hwk_uuid"));
        assertEquals("B200000002", handedIn.getString("std_idno"));
    }

    /** The teacher gives out homework from the list's add card, after the form's own checks. */
    @Test
    public void teacherGivesOutHomework() throws Exception {
        CommMainActivity hub = open("t0001");
        CommHwkListActivity list = Robolectric.buildActivity(CommHwkListActivity.class, tap(hub, R.id.linear_header_hwk)).setup().get();
        list.findViewById(R.id.card_add).performClick();
        CommHwkAddActivity form = ScreenViews.next(list, CommHwkAddActivity.class);
        // The form checks subject and class first and the deadline second. Each error dialog is
        // closed before the next field is filled.
        clickText(form.getWindow().getDecorView(), "派發");
        assertTrue(SignedInHome.dialog("請選擇科目＆班級") != null);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);

        // Class item 1 is stored as clsno "102" and type item 3 as hwk_type "04".
        choose(form, R.id.linear_class, 1);
        choose(form, R.id.linear_type, 3);
        clickText(form.getWindow().getDecorView(), "派發");
        assertTrue(SignedInHome.dialog("請選擇截止時間") != null);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.linear_deadline_date).performClick();
        // DatePickerDialog months count from zero, so month 2 is March and the stored
        // deadline_date is "20990310".
        pickDate(2099, 2, 10);
        form.findViewById(R.id.linear_etime).performClick();
        // The end time is accepted as it opens, and the stored deadline_time "1700" is what that
        // default gives.
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) form.findViewById(R.id.edit_name)).setText("國語習作");
        ((EditText) form.findViewById(R.id.edit_content)).setText("第3課生字");
        clickText(form.getWindow().getDecorView(), "派發");
        // A last dialog asks whether to add the homework. After it is accepted the toast appears,
        // the form finishes, and the row is stored with status "01".
        assertTrue(SignedInHome.dialog("是否新增作業?") != null);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "新增作業成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isFinishing());
        JSONObject homework = server.rows("cls_hwk").stream().filter(r -> "國語習作".equals(r.optString("hwk_name"))).findFirst().get();
        assertEquals("102", homework.getString("clsno"));
        assertEquals("04", homework.getString("hwk_type"));
        assertEquals("20990310", homework.getString("deadline_date"));
        assertEquals("1700", homework.getString("deadline_time"));
        assertEquals("01", homework.getString("status"));
    }

    /** The teacher's lessons; a new lesson saved through the form, and one deleted from its menu. */
    @Test
    public void teacherAddsAndDeletesLessons() throws Exception {
        CommMainActivity hub = open("t0001");
        // the lesson types the form offers come with the hub's lessons
        AppTest.waitUntil(() -> WeldaLorCards.extraItems.size() == 2);
        CommLsnListActivity list = Robolectric.buildActivity(CommLsnListActivity.class, tap(hub, R.id.linear_header_lsn)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(ScreenViews.row(rows, 1)).contains("認識注音"));

        list.findViewById(R.id.card_add).performClick();
        CommLsnAddActivity form = ScreenViews.next(list, CommLsnAddActivity.class);
        // Class item 0 and type item 1 are chosen; type 1 is stored as lsn_type "02", and the row
        // carries stc-1, the stc_uuid of the class chosen here.
        choose(form, R.id.linear_class, 0);
        choose(form, R.id.linear_type, 1);
        form.findViewById(R.id.linear_date).performClick();
        // Month 2 is March, from zero, so the stored lsn_date is "20990306". The end time 8:40
        // becomes "0840".
        pickDate(2099, 2, 6);
        form.findViewById(R.id.linear_stime).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.linear_etime).performClick();
        pickTime(8, 40);
        ((EditText) form.findViewById(R.id.edit_name)).setText("拼音練習");
        ((EditText) form.findViewById(R.id.edit_content)).setText("ㄅㄆㄇ");
        clickText(form.getWindow().getDecorView(), "完成");
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "新增課程成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject lesson = server.rows("cls_lsn").stream().filter(r -> "拼音練習".equals(r.optString("lsn_name"))).findFirst().get();
        assertEquals("20990306", lesson.getString("lsn_date"));
        assertEquals("0840", lesson.getString("lsn_etime"));
        assertEquals("02", lesson.getString("lsn_type"));
        assertEquals("stc-1", lesson.getString("stc_uuid"));

        // Item 2 in row 1's menu deletes that lesson, lsn-1. After the toast no loading dialog
        // from the list may still be up.
        ScreenViews.row(rows, 1).findViewById(R.id.card_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppTest.waitUntil(() -> "刪除課程成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loadingShown(list));
        assertTrue(server.requests().stream().anyMatch(r -> "deleteLsn".equals(r.para.optString("method"))
                && "lsn-1".equals(r.para.optString("uuid"))));
    }

    /** The lesson form's own checks, in the order it makes them. */
    @Test
    public void lessonFormChecksItsFields() throws Exception {
        CommMainActivity hub = open("t0001");
        // the lesson types the form offers come with the hub's lessons
        AppTest.waitUntil(() -> WeldaLorCards.extraItems.size() == 2);
        CommLsnListActivity list = Robolectric.buildActivity(CommLsnListActivity.class, tap(hub, R.id.linear_header_lsn)).setup().get();
        list.findViewById(R.id.card_add).performClick();
        CommLsnAddActivity form = ScreenViews.next(list, CommLsnAddActivity.class);
        choose(form, R.id.linear_class, 0);
        // The date and end time are accepted as they open, and the start is set to 9:00. The first
        // check to fail is therefore the end being before the start.
        choose(form, R.id.linear_type, 0);
        form.findViewById(R.id.linear_date).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.linear_stime).performClick();
        pickTime(9, 0);
        form.findViewById(R.id.linear_etime).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        clickText(form.getWindow().getDecorView(), "完成");
        assertTrue(SignedInHome.dialog("結束時間不可小於開始時間") != null);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        // With the end moved to 9:40 the time check passes, and the next one asks for the lesson
        // link. No updateLsn is sent while a check fails.
        form.findViewById(R.id.linear_etime).performClick();
        pickTime(9, 40);
        clickText(form.getWindow().getDecorView(), "完成");
        assertTrue(SignedInHome.dialog("請輸入上課連結") != null);
        assertTrue(server.requests().stream().noneMatch(r -> "updateLsn".equals(r.para.optString("method"))));
    }

    /** A parent reads the messages, and writes to the child's teacher once one is chosen. */
    @Test
    public void parentWritesToTeacher() throws Exception {
        CommMainActivity hub = open("p0001");
        CommMsgActivity board = Robolectric.buildActivity(CommMsgActivity.class, tap(hub, R.id.linear_header_msg)).setup().get();
        RecyclerView rows = board.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        String shown = ModuleHome.texts(ScreenViews.row(rows, 0));
        // The message row must show both the text and who it was written to with their reply
        // state; the row's whole text is the assert's message so a failure shows it.
        assertTrue(shown, shown.contains("請問明天要帶什麼？") && shown.contains("王大明 未回覆"));

        board.findViewById(R.id.card_add).performClick();
        CommMsgAddActivity form = ScreenViews.next(board, CommMsgAddActivity.class);
        ViewGroup teachers = form.findViewById(R.id.tagflow);
        // The teacher choices come from the server; one must be listed before a send can succeed.
        AppTest.waitUntil(() -> teachers.getChildCount() == 1);
        ((EditText) form.findViewById(R.id.edit_cnt)).setText("明天請假一天");
        // Sending before a teacher is chosen stops at the "choose a recipient" dialog. After the
        // one listed teacher is tapped, the message is stored with that teacher, the role "sch"
        // and the child's name.
        clickText(form.getWindow().getDecorView(), "送出");
        assertTrue(SignedInHome.dialog("請選擇留言對象") != null);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        teachers.getChildAt(0).performClick();
        clickText(form.getWindow().getDecorView(), "送出");
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = server.rows("cls_msg").stream().filter(r -> "明天請假一天".equals(r.optString("cnt"))).findFirst().get();
        assertEquals("王大明", sent.getString("rec_name"));
        assertEquals("sch", sent.getString("rec_role"));
        assertEquals("林小華", sent.getString("stdname"));
    }

    /** The teacher the message was written to answers it in place. */
    @Test
    public void teacherRepliesToMessage() throws Exception {
        CommMainActivity hub = open("t0001");
        // the staff's list asks for the dropdown's first choice once laid out, as a device's first frame does
        CommMsgActivity board = ModuleTestKit.start(CommMsgActivity.class, tap(hub, R.id.linear_header_msg));
        RecyclerView rows = board.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        View message = ScreenViews.row(rows, 0);
        // The reply box shows on the teacher's copy of the message; the sent reply is stored on
        // the cls_msg row of msg-1.
        assertEquals(View.VISIBLE, message.findViewById(R.id.linear_re).getVisibility());
        ((EditText) message.findViewById(R.id.edit_re_cnt)).setText("請帶水彩用具");
        message.findViewById(R.id.img_send).performClick();
        AppTest.waitUntil(() -> "回覆成功".equals(ShadowToast.getTextOfLatestToast()));
        // the list's reload brings its own loading dialog, which its answer takes down
        AppTest.waitUntil(() -> !loadingShown(board));
        JSONObject reply = server.rows("cls_msg").stream().filter(r -> "msg-1".equals(r.optString("msg_uuid"))).findFirst().get();
        assertEquals("請帶水彩用具", reply.getString("cnt"));
    }

    /** Whether a loading dialog that SCREEN showed is still up. */
    private static boolean loadingShown(android.app.Activity screen) {
        // Only ProgressDialogs that are still showing and that AppTest reports as shown by SCREEN
        // count, so dialogs left by other screens in the same test are ignored.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing() && AppTest.shownBy(d, screen));
    }

    /** Taps FIELD until its choice dialog lists what the server sent, then picks ITEM. */
    /** Sets the date picker that the form has just opened, and confirms it with its own button. */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        // The month is counted from zero, as in DatePickerDialog, so callers pass 2 for March.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
    }

    /** Sets the time picker that the form has just opened, and confirms it with its own button. */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = AppTest.dialog(TimePickerDialog.class);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
    }

    /**
     * Taps FIELD and takes the newest dialog, repeating while that dialog's list has no entry at
     * index ITEM. Each such dialog is dismissed first, so the next tap opens a fresh one filled
     * from any reply that has since arrived. For ITEM 1 the list needs at least two entries.
     */
    private static void choose(android.app.Activity form, int field, int item) {
        android.app.AlertDialog[] choices = new android.app.AlertDialog[1];
        AppTest.waitUntil(() -> {
            form.findViewById(field).performClick();
            choices[0] = ShadowAlertDialog.getLatestAlertDialog();
            if (choices[0].getListView().getCount() > item) {
                return true;
            }
            choices[0].dismiss();
            return false;
        });
        shadowOf(choices[0]).clickOnItem(item);
    }

    /**
     * Searches VIEW and its children depth first for a shown TextView whose text is exactly TEXT.
     * It clicks the first one found and stops, and returns false when none matches. Callers use it
     * for buttons they know only by their label.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            view.performClick();
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
