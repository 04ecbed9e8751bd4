/*
 * Tests the IPoint screens on a SchoolServer seeded from the ipoint_new data, for an activity that
 * teacher t0001 manages and for an activity an education office (e0001) creates. start() hands
 * that server to StandInTest, and the tests read it as the inherited server field. openMain walks
 * from the home grid's web-ipoint entry to the main screen of the first activity, and openGive,
 * rowWith and pickDate hold the steps that several tests share. Since Robolectric only records
 * started intents, each next screen is built from its shadow. Some tests call onConfirm, onReset2
 * or onSuccess directly to reach a screen or feed a reply, and several also drive the older
 * screens in package ipoint.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** IPoint for a class teacher who manages an activity (data folder ipoint_new). */
@RunWith(RobolectricTestRunner.class)
public class IpointListActivityTest extends StandInTest {
    /**
     * Called through StandInTest; every test here starts from the same ipoint_new data.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("ipoint_new");
    }

    /**
     * Opens the activity list as USERNAME, which must show two activities with the first titled
     * 閱讀護照. It then builds that activity's main screen from the intent its row starts and waits
     * until the title has loaded.
     */
    static IpointMainActivity openMain(SchoolServer server, String username) {
        Intent open = HomeGrid.open(server, username, "web-ipoint");
        IpointListActivity list = Robolectric.buildActivity(IpointListActivity.class, open).setup().get();
        RecyclerView activities = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> activities.getAdapter().getItemCount() == 2);
        View first = HomeGrid.row(activities, 0);
        assertEquals("閱讀護照", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        first.findViewById(R.id.layout).performClick();
        IpointMainActivity main = Robolectric.buildActivity(IpointMainActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView title = main.findViewById(R.id.tv_title);
        // The title is filled only after the server answers, so callers never get a main screen
        // that is still empty.
        AppTest.waitUntil(() -> "閱讀護照".equals(title.getText().toString()));
        return main;
    }

    /** The history tab asks for the past activities. */
    @Test
    public void historyTabLoadsPastActivities() {
        // Built straight from the home grid's intent; no activity is opened.
        IpointListActivity list = Robolectric.buildActivity(IpointListActivity.class,
                HomeGrid.open(server, "t0001", "web-ipoint")).setup().get();
        GridView tabs = list.findViewById(R.id.tagListView);
        // The tab grid's views come from its adapter, so getView builds the view at position 1,
        // the history tab, and clicking it is what the screen reacts to.
        tabs.getAdapter().getView(1, null, tabs).findViewById(R.id.tagItemView).performClick();
        // The past activities are requested with history set to true.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.para.optBoolean("history")));
    }

    /** The point keys of a new prize count an emptied field from 0. */
    @Test
    public void newPrizePointKeysOnEmptyField() {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn2).performClick();
        IpointAwdActivity prizes = Robolectric.buildActivity(IpointAwdActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        prizes.findViewById(R.id.btn_new).performClick();
        IpointNewAwdActivity form = Robolectric.buildActivity(IpointNewAwdActivity.class,
                shadowOf(prizes).getNextStartedActivity()).setup().get();
        EditText point = form.findViewById(R.id.edit_point);
        // Clearing the field first means the plus key must treat empty as 0, so 0 + 1 gives "1".
        point.setText("");
        form.findViewById(R.id.img_point_plus).performClick();
        assertEquals("1", point.getText().toString());
    }

    /** The activities, then the managed one with its given points and parents' applications. */
    @Test
    public void teacherOpensManagedActivity() {
        IpointMainActivity main = openMain(server, "t0001");
        TextView given = main.findViewById(R.id.tv_point_record);
        // Both counts arrive after loading: 30 points given, and one parent application awaiting
        // review.
        AppTest.waitUntil(() -> "30".equals(given.getText().toString()));
        TextView applications = main.findViewById(R.id.tv_announce);
        AppTest.waitUntil(() -> "1筆家長給點待審核 >".equals(applications.getText().toString()));
    }

    /** Taps the row of LIST whose text view ID reads TEXT. */
    static View rowWith(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = HomeGrid.row(list, i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The give screen of the first learning reason, opened from the main screen. */
    private static IpointGiveActivity openGive(IpointMainActivity main) {
        // btn_red opens the reasons, which must show two types. The 學習 type (one reason) is
        // expanded and row 0's give button clicked, and the give screen is built from the intent
        // that click starts.
        main.findViewById(R.id.btn_red).performClick();
        IpointReasonActivity reasons = Robolectric.buildActivity(IpointReasonActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = reasons.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        rowWith(list, R.id.tv_type, "學習 (共有1項)").findViewById(R.id.layout).performClick();
        HomeGrid.row(list, 0).findViewById(R.id.btn_give).performClick();
        return Robolectric.buildActivity(IpointGiveActivity.class,
                shadowOf(reasons).getNextStartedActivity()).setup().get();
    }

    /** Points given to a class's students for a reason; a parent's application passed. */
    @Test
    public void teacherGivesPointsAndPassesParentApplication() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        IpointGiveActivity give = openGive(main);
        // Sending before any student is chosen only shows the 請選擇學生 message.
        give.findViewById(R.id.linear_send).performClick();
        assertEquals("請選擇學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        give.findViewById(R.id.cardview_choose_std).performClick();
        Intent choose = shadowOf(give).getNextStartedActivity();
        // In the chooser, clicking the first class's name opens its student dialog; ticking all
        // and confirming hands the choice back to the chooser.
        IpointGiveChooseStdActivity students = Robolectric.buildActivity(IpointGiveChooseStdActivity.class, choose).setup().get();
        ((ViewGroup) students.findViewById(R.id.flexbox1)).getChildAt(0).findViewById(R.id.nameText).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        pick.findViewById(R.id.checkBox_all).performClick();
        pick.findViewById(R.id.cardview_confirm).performClick();
        // Confirming the chooser finishes it with a result intent.
        students.findViewById(R.id.cardview_confirm).performClick();
        assertTrue(students.isFinishing());
        // Robolectric does not deliver results on its own, so the chooser's result intent is
        // handed to the give screen together with the intent that started the chooser.
        shadowOf(give).receiveResult(choose, Activity.RESULT_OK, shadowOf(students).getResultIntent());

        give.findViewById(R.id.linear_send).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Two students at 5 points each make the 10 points in the message; the one 學習 reason,
        // 閱讀一本書, is worth 5點.
        assertEquals("確定將點數核發給選定的2名學生？\n總計將核發出10點。", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The give screen finishes once the server accepts the points, and then shows the 給點成功
        // toast.
        AppTest.waitUntil(give::isFinishing);
        assertEquals("給點成功", ShadowToast.getTextOfLatestToast());
        List<JSONObject> records = server.rows("record");
        // The newest record is the last row; it names reason RS1 and lists both students in
        // permit_list.
        JSONObject given = records.get(records.size() - 1);
        assertEquals("RS1", given.optString("reason_uuid"));
        assertEquals(2, given.getJSONArray("permit_list").length());

        // The applications line opens the parents' pending applications, and the one listed is
        // passed below.
        main.findViewById(R.id.tv_announce).performClick();
        IpointParApplyActivity applies = Robolectric.buildActivity(IpointParApplyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView pending = applies.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> pending.getAdapter().getItemCount() == 1);
        // Passing sends record/update with the application's uuid R9 and status 1.
        HomeGrid.row(pending, 0).findViewById(R.id.btn_yes).performClick();
        AppTest.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("record/update")
                && "R9".equals(r.para.optString("uuids")) && "1".equals(r.para.optString("status"))));
    }

    /** The reasons of a type as the manager browses them; one open to parents is marked 家長. */
    @Test
    public void managerBrowsesReasonOpenToParents() {
        IpointMainActivity main = openMain(server, "t0001");
        // btn_reason opens the same reason screen as btn_red, here for browsing rather than
        // giving.
        main.findViewById(R.id.btn_reason).performClick();
        IpointReasonActivity reasons = Robolectric.buildActivity(IpointReasonActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = reasons.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        rowWith(list, R.id.tv_type, "學習 (共有1項)").findViewById(R.id.layout).performClick();
        View reason = HomeGrid.row(list, 0);
        assertEquals("閱讀一本書", ((TextView) reason.findViewById(R.id.tv_reason)).getText().toString());
        assertEquals("5點", ((TextView) reason.findViewById(R.id.tv_point)).getText().toString());
        // The parent marker lives in layout_par, and its second child holds the 家長 label.
        ViewGroup par = reason.findViewById(R.id.layout_par);
        assertEquals(View.VISIBLE, par.getVisibility());
        assertEquals("家長", ((TextView) par.getChildAt(1)).getText().toString());
    }

    /** Picks today and the offered time in the date and time dialogs that VIEW opens. */
    private static void pickDate(View view) {
        // The date dialog's positive button keeps its preset day and leads to a TimePickerDialog,
        // whose positive button keeps its preset time; the wait makes sure that second dialog is
        // up before it is clicked.
        view.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
    }

    /** An announcement is posted (title and content required), then one is deleted. */
    @Test
    public void managerPostsAndDeletesAnnouncements() {
        IpointMainActivity main = openMain(server, "t0001");
        // onConfirm is called directly; on the main screen it starts the announcement board.
        main.onConfirm();
        IpointAnnActivity board = Robolectric.buildActivity(IpointAnnActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView notes = board.findViewById(R.id.recyclerView);
        // Before anything is posted, the board holds the one announcement already in the data.
        AppTest.waitUntil(() -> notes.getAdapter().getItemCount() == 1);

        board.findViewById(R.id.btn_new).performClick();
        IpointAnnNewActivity form = Robolectric.buildActivity(IpointAnnNewActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        // Confirming an empty form stops at the title check.
        form.findViewById(R.id.confirmText).performClick();
        assertEquals("請輸入公告標題", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.edit_name)).setText("期末兌獎");
        ((EditText) form.findViewById(R.id.edit_memo)).setText("一月十日開放兌換");
        // Both the start and end times are set by pickDate.
        pickDate(form.findViewById(R.id.tv_sdate));
        pickDate(form.findViewById(R.id.tv_edate));
        form.findViewById(R.id.confirmText).performClick();
        AppTest.waitUntil(form::isFinishing);
        assertEquals("新增公告成功", ShadowToast.getTextOfLatestToast());
        // Row 1 is the new announcement, after the one already there, and it is tied to activity
        // A1.
        JSONObject posted = server.rows("announce").get(1);
        assertEquals("期末兌獎", posted.optString("title"));
        assertEquals("A1", posted.optString("activity_uuid"));
        // The start is today's date with the time accepted in pickDate appended, 0800.
        assertEquals(DateTools.currentTimestamp(8) + "0800", posted.optString("sdate"));

        // Opens the announcement that was already on the board, 十月閱讀週, and deletes it after
        // confirming.
        HomeGrid.row(notes, 0).findViewById(R.id.layout).performClick();
        IpointAnnDetailActivity detail = Robolectric.buildActivity(IpointAnnDetailActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        assertEquals("十月閱讀週", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        detail.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(detail::isFinishing);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        // Of the two rows, the old one and the posted one, one remains.
        assertEquals(1, server.rows("announce").size());
    }

    /** The prizes of a managed activity, and a student's exchange approved. */
    @Test
    public void managerApprovesPrizeExchange() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn2).performClick();
        IpointAwdActivity prizes = Robolectric.buildActivity(IpointAwdActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView gifts = prizes.findViewById(R.id.recyclerViewGift);
        // The prize list and the pending count load separately, so each one is waited for.
        AppTest.waitUntil(() -> gifts.getAdapter().getItemCount() == 1);
        assertEquals("鉛筆盒", ((TextView) HomeGrid.row(gifts, 0).findViewById(R.id.tv_title)).getText().toString());
        TextView pending = prizes.findViewById(R.id.tv_verify);
        AppTest.waitUntil(() -> "1筆獎品申請待審核 >".equals(pending.getText().toString()));
        pending.performClick();
        IpointAwdPrizeVerifyActivity verify = Robolectric.buildActivity(IpointAwdPrizeVerifyActivity.class,
                shadowOf(prizes).getNextStartedActivity()).setup().get();
        RecyclerView requests = verify.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> requests.getAdapter().getItemCount() == 1);
        View request = HomeGrid.row(requests, 0);
        assertEquals("一年一班 2號 張志明", ((TextView) request.findViewById(R.id.tv_content)).getText().toString());
        request.findViewById(R.id.linear_approve).performClick();
        AppTest.waitUntil(() -> "審核成功".equals(ShadowToast.getTextOfLatestToast()));
        // The third exch row, index 2, is the one the approval wrote, with type 1 and the request
        // X1 in its exchange_list.
        JSONObject approved = server.rows("exch").get(2);
        assertEquals("1", approved.optString("type"));
        assertEquals("X1", approved.getJSONArray("exchange_list").getJSONObject(0).optString("exch_record_uuid"));
    }

    /** Points allotted to the chosen staff of a department. */
    @Test
    public void managerAllotsPointsToStaff() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn3).performClick();
        IpointPointMgtActivity mgt = Robolectric.buildActivity(IpointPointMgtActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView members = mgt.findViewById(R.id.recyclerView);
        // The member adapter is set only after loading, so it is checked for null before counting.
        AppTest.waitUntil(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        // Sending with no one chosen shows a toast, not a dialog.
        mgt.findViewById(R.id.linear_send).performClick();
        assertEquals("請選擇人員", ShadowToast.getTextOfLatestToast());
        // Ticking all selects both members, which the allot dialog reports as 已選擇2人.
        mgt.findViewById(R.id.checkBox_all).performClick();
        mgt.findViewById(R.id.linear_send).performClick();
        AlertDialog allot = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已選擇2人", ((TextView) allot.findViewById(R.id.tv_choice_count)).getText().toString());
        allot.findViewById(R.id.cardview_confirm).performClick();
        AppTest.waitUntil(() -> "批次給點成功".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 of pointmgt is the new batch: 500 points for the two holders in hold_array.
        JSONObject allotted = server.rows("pointmgt").get(1);
        assertEquals(500, allotted.optInt("point"));
        assertEquals(2, allotted.getJSONArray("hold_array").length());
    }

    /** The points given, a search for a student's records, the class list. */
    @Test
    public void managerBrowsesRecords() {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn1).performClick();
        IpointRecordActivity given = Robolectric.buildActivity(IpointRecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = given.findViewById(R.id.recyclerView);
        // The adapter is set only once the records load, hence the null check.
        AppTest.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);

        // btn_search and the func buttons all start screens from the main screen, so each is built
        // from the next intent main recorded.
        main.findViewById(R.id.btn_search).performClick();
        IpointSearchActivity search = Robolectric.buildActivity(IpointSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView found = search.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
        search.findViewById(R.id.tv_search_rank).performClick();
        // The rank screen is started only after an answer, so the intent is first peeked for and
        // then taken.
        AppTest.waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent rank = shadowOf(search).getNextStartedActivity();
        assertEquals(IpointRankActivity.class.getName(), rank.getComponent().getClassName());
        Robolectric.buildActivity(IpointRankActivity.class, rank).setup();

        main.findViewById(R.id.func_btn4).performClick();
        IpointClassListActivity classes = Robolectric.buildActivity(IpointClassListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = classes.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // The class row passes its id as the classid extra, and the roster it opens lists the
        // class's two students.
        rowWith(list, R.id.nameText, "一年一班").findViewById(R.id.textLayout).performClick();
        Intent open = shadowOf(classes).getNextStartedActivity();
        assertEquals("101", open.getStringExtra("classid"));
        IpointClassSearchActivity roster = Robolectric.buildActivity(IpointClassSearchActivity.class, open).setup().get();
        assertEquals(2, ((RecyclerView) roster.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** The rank of a class's roster opens with what the server answers. */
    @Test
    public void classRosterOpensRank() {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn4).performClick();
        IpointClassListActivity classes = Robolectric.buildActivity(IpointClassListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = classes.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        rowWith(list, R.id.nameText, "一年一班").findViewById(R.id.textLayout).performClick();
        IpointClassSearchActivity roster = Robolectric.buildActivity(IpointClassSearchActivity.class,
                shadowOf(classes).getNextStartedActivity()).setup().get();
        // The rank button starts the rank screen once the server answers; only the activity class
        // started is checked.
        ScreenViews.touchAt(roster, roster.findViewById(R.id.tv_search_rank));
        AppTest.waitUntil(() -> shadowOf(roster).peekNextStartedActivity() != null);
        assertEquals(IpointRankActivity.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
    }

    /** On the older verify screen (package ipoint) a request refused goes out with "2"; "1", approve-all's, passes. */
    @Test
    public void olderVerifyScreenRefusesRequest() {
        // Signs in with a username and a second code. The older verify screen is then built
        // straight from an intent carrying the activity as "data" and one pending request as
        // "verifyList".
        AppTest.signIn(server, "t0001", "074601");
        Intent open = new Intent(RuntimeEnvironment.getApplication(),
                tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity.class)
                .putExtra("data", "{\"uuid\":\"A1\"}")
                .putExtra("verifyList", "[{\"uuid\":\"V1\",\"hold_name\":\"陳美玲\",\"point\":20}]");
        Activity verify = Robolectric.buildActivity(
                tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity.class, open).setup().get();
        RecyclerView requests = verify.findViewById(R.id.recyclerView);
        // The request row exists only after the list is laid out, so the wait is for its view
        // holder at position 0.
        AppTest.waitUntil(() -> requests.findViewHolderForAdapterPosition(0) != null);
        ScreenViews.touchAt(verify, requests.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview_refuse));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("pointmgt/update")));
        // Refusing V1 sends pointmgt/update with status 2.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("pointmgt/update")
                && "V1".equals(r.para.optString("uuid")) && "2".equals(r.para.optString("status"))));
    }

    /** The managed activity's settings are changed and saved (its helper sent once), then it is removed. */
    @Test
    public void managerEditsAndRemovesActivity() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        // onReset2 is called directly and starts the settings screen for the activity.
        main.onReset2();
        Intent open = shadowOf(main).getNextStartedActivity();
        IpointNewActivity settings = Robolectric.buildActivity(IpointNewActivity.class, open).setup().get();
        EditText name = settings.findViewById(R.id.edit_activity_name);
        // The name field is filled from the server, so the edits wait for it.
        AppTest.waitUntil(() -> "閱讀護照".equals(name.getText().toString()));
        // An empty name stops at the 請輸入活動名稱 check.
        name.setText("");
        settings.findViewById(R.id.card_send).performClick();
        assertEquals("請輸入活動名稱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        name.setText("閱讀護照2.0");
        settings.findViewById(R.id.card_send).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定修改活動？", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(settings::isFinishing);
        assertEquals("修改活動成功", ShadowToast.getTextOfLatestToast());
        // The saved ipoint row carries the new name, and helper_list must hold exactly one entry
        // after the save.
        assertEquals("閱讀護照2.0", server.rows("ipoint").get(0).optString("activity_name"));
        assertEquals(1, server.rows("ipoint").get(0).getJSONArray("helper_list").length());

        // A fresh settings screen is built from the same intent, and its onConfirm with the
        // positive button removes the activity. The row is kept with status 0, since get(0) still
        // finds it.
        IpointNewActivity again = Robolectric.buildActivity(IpointNewActivity.class, open).setup().get();
        again.onConfirm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(again::isFinishing);
        assertEquals("刪除活動成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", server.rows("ipoint").get(0).optString("status"));
    }

    /** A student unticked in the chooser's class dialog is no longer among those given points. */
    @Test
    public void untickedStudentIsNotGiven() {
        IpointGiveActivity give = openGive(openMain(server, "t0001"));
        // Makes two passes through the chooser on the same give screen: the first ticks the whole
        // class, the second unticks one student, child 1 of the dialog's tag flow.
        for (boolean all : new boolean[] {true, false}) {
            give.findViewById(R.id.cardview_choose_std).performClick();
            Intent choose = shadowOf(give).getNextStartedActivity();
            IpointGiveChooseStdActivity students = Robolectric.buildActivity(IpointGiveChooseStdActivity.class, choose).setup().get();
            ((ViewGroup) students.findViewById(R.id.flexbox1)).getChildAt(0).findViewById(R.id.nameText).performClick();
            AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
            (all ? pick.findViewById(R.id.checkBox_all) : ((ViewGroup) pick.findViewById(R.id.tagflow)).getChildAt(1)).performClick();
            pick.findViewById(R.id.cardview_confirm).performClick();
            students.findViewById(R.id.cardview_confirm).performClick();
            shadowOf(give).receiveResult(choose, Activity.RESULT_OK, shadowOf(students).getResultIntent());
        }
        give.findViewById(R.id.linear_send).performClick();
        // Two students less the one unticked leaves 1, so 1 × 5 = 5 points.
        assertEquals("確定將點數核發給選定的1名學生？\n總計將核發出5點。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the older give screen and chooser (package ipoint)
        tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointGive2Activity older = Robolectric.buildActivity(
                tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointGive2Activity.class).setup().get();
        // The older give screen is built with no intent, and its chooser lists the classes in
        // flexbox2.
        for (boolean all : new boolean[] {true, false}) {
            older.findViewById(R.id.cardview_choose_std).performClick();
            Intent choose = shadowOf(older).getNextStartedActivity();
            tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointGiveChooseStdActivity students = Robolectric.buildActivity(
                    tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointGiveChooseStdActivity.class, choose).setup().get();
            ((ViewGroup) students.findViewById(R.id.flexbox2)).getChildAt(0).findViewById(R.id.nameText).performClick();
            AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
            (all ? pick.findViewById(R.id.checkBox_all) : ((ViewGroup) pick.findViewById(R.id.tagflow)).getChildAt(1)).performClick();
            pick.findViewById(R.id.cardview_confirm).performClick();
            students.findViewById(R.id.cardview_confirm).performClick();
            shadowOf(older).receiveResult(choose, Activity.RESULT_OK, shadowOf(students).getResultIntent());
        }
        // The older screen shows the count directly: 1 student after the same two passes.
        assertEquals("1", ((TextView) older.findViewById(R.id.tv_std_count)).getText().toString());
    }

    /** A reload of the reasons that finds none clears the types shown before (the reply as the API hands it on). */
    @Test
    public void emptyReasonReloadClearsTypes() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.btn_reason).performClick();
        IpointReasonActivity reasons = Robolectric.buildActivity(IpointReasonActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = reasons.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // An empty array, the form in which the API hands on a reply with no reasons, is passed
        // straight to onSuccess under the getReason method.
        reasons.onSuccess(new JSONArray(), "getReason", new JSONObject());
        // The two type rows shown before must now be gone.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** A batch reply without a result shows the failure, on the point management screen and its older one (package ipoint). */
    @Test
    public void pointMgtEmptyReplyFails() throws Exception {
        IpointMainActivity main = openMain(server, "t0001");
        main.findViewById(R.id.func_btn3).performClick();
        IpointPointMgtActivity mgt = Robolectric.buildActivity(IpointPointMgtActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Each batch method answered with an empty array shows its own failure toast, 批次收回/歸零失敗 or
        // 批次給點失敗.
        mgt.onSuccess(new JSONArray(), "revokePoint", new JSONObject());
        assertEquals("批次收回/歸零失敗", ShadowToast.getTextOfLatestToast());
        mgt.onSuccess(new JSONArray(), "newPoint", new JSONObject());
        assertEquals("批次給點失敗", ShadowToast.getTextOfLatestToast());
        // The older screen needs its activity record in the "data" extra, here marked as managed.
        tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointMgtActivity older = Robolectric.buildActivity(
                tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointMgtActivity.class,
                new Intent().putExtra("data", "{\"uuid\":\"A1\",\"is_manage\":true}")).setup().get();
        older.onSuccess(new JSONArray(), "newPoint", new JSONObject());
        assertEquals("批次給點失敗", ShadowToast.getTextOfLatestToast());
    }

    /** An education office's new activity for a city sends the city's id. */
    @Test
    public void eduActivityForCitySendsCityId() {
        // Opens the list as e0001 with an office code passed to HomeGrid.open.
        IpointListActivity list = Robolectric.buildActivity(IpointListActivity.class,
                HomeGrid.open(server, "e0001", "079999", "web-ipoint")).setup().get();
        // onConfirm on the list starts the new-activity form.
        list.onConfirm();
        IpointNewActivity form = Robolectric.buildActivity(IpointNewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // the start time is filled once the cities have come
        AppTest.waitUntil(() -> ((TextView) form.findViewById(R.id.tv_sdate)).getText().length() > 0);
        ((EditText) form.findViewById(R.id.edit_activity_name)).setText("環保週");
        form.findViewById(R.id.checkBox_forever).performClick();
        // Each pair is a selection card and the tag flow in the dialog it opens. The first tag in
        // each is ticked and confirmed, first for the giver and then for the city.
        for (int[] tag : new int[][] {{R.id.card_giver_select, R.id.tagflow_giver}, {R.id.card_permit_select, R.id.tagflow_city}}) {
            form.findViewById(tag[0]).performClick();
            AlertDialog target = ShadowAlertDialog.getLatestAlertDialog();
            ((ViewGroup) target.findViewById(tag[1])).getChildAt(0).performClick();
            target.findViewById(R.id.confirmText).performClick();
        }
        form.findViewById(R.id.card_send).performClick();
        // Sending asks for confirmation, and the positive button sends newActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "newActivity".equals(r.para.optString("method"))));
        // The newActivity request's city_ids must carry the chosen city's id.
        assertEquals("07", server.requests().stream().filter(r -> "newActivity".equals(r.para.optString("method")))
                .findFirst().get().para.optString("city_ids"));
    }
}
