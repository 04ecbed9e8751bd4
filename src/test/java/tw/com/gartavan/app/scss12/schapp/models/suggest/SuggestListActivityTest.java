/*
 * Tests the suggestion box under Robolectric on the "suggest" data set, using ModuleHome to log
 * in, open screens and find views by their text. openList opens the list as a given user and waits
 * for rows. Small helpers read the newest dialog, find the last server request with a given path
 * and "method" parameter, and collect the bound texts of list rows. With those texts the tests
 * count how often a message shows and in which order. Each test checks both the screens and what
 * the server received or stored, polling wherever a reply arrives asynchronously.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class SuggestListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // The server here comes from ModuleHome rather than AppTest.
        return ModuleHome.server("suggest");
    }

    private SuggestListActivity openList(String username) {
        SuggestListActivity list = ModuleHome.open(server, username, "suggest", SuggestListActivity.class);
        RecyclerView rows = ModuleHome.body(list, R.id.listRecycle);
        // Waits for at least one row, so tests start from a loaded list whatever its length.
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        return list;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing, so
        // waits on message() simply keep polling.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /**
     * Keeps the last match, so a later request with the same path and method wins. Requests
     * without a method read as "" through optString, which lets last(path, "") find them. It
     * returns null when nothing matches, and the waits on getStatistics and getParSuggestList rely
     * on that.
     */
    private SchoolServer.Request last(String path, String method) {
        SchoolServer.Request found = null;
        for (SchoolServer.Request r : server.requests()) {
            if (r.path.endsWith(path) && method.equals(r.para.optString("method"))) {
                found = r;
            }
        }
        return found;
    }

    /** The texts of the chat's rows, top to bottom, as its list binds them. */
    private static List<String> shown(RecyclerView messages) {
        List<String> rows = new ArrayList<>();
        // Reads each position through ScreenViews.bound rather than the visible children, so the
        // result follows adapter order.
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            rows.add(ModuleHome.texts(ScreenViews.bound(messages, i)));
        }
        return rows;
    }

    /** The positions of the rows that show TEXT. */
    private static List<Integer> rowsOf(List<String> rows, String text) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Matches substrings: for rows ["ab", "b", "c"] and text "b", the result is [0, 1].
            if (rows.get(i).contains(text)) {
                found.add(i);
            }
        }
        return found;
    }

    /** The staff's open cases by tab with their counts, and the top questions. */
    @Test
    public void staffSeesOpenCasesByTab() {
        SuggestListActivity list = openList("t0001");
        View root = list.getWindow().getDecorView();
        // Tab labels join a name and its count, so waiting for the label with count 1 also waits
        // for the counts to load.
        AppTest.waitUntil(() -> ModuleHome.find(root, "未結案1") != null);
        assertTrue(ModuleHome.texts(root), ModuleHome.find(root, "全部2") != null && ModuleHome.find(root, "關注1") != null);
        RecyclerView rows = ModuleHome.body(list, R.id.listRecycle);
        // The default tab lists only the open case, one row.
        assertEquals(1, rows.getAdapter().getItemCount());
        String row = ModuleHome.texts(ScreenViews.bound(rows, 0));
        assertTrue(row, row.contains("一年一班 林小華的爸爸") && row.contains("校門口接送區太擁擠"));

        // Tapping the tab sends a select request without a method, which is why last is asked for
        // method "".
        ModuleHome.tap(root, "全部2");
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("A100000001", last("suggest/select", "").para.optString("idno"));
    }

    /**
     * A parent's suggestion needs a description, then is filed with its first message;
     * it shows once in the list that reloads after it, with that message in its own chat.
     */
    @Test
    public void parentFilesASuggestion() {
        SuggestListActivity list = openList("p0001");
        RecyclerView cases = ModuleHome.body(list, R.id.listRecycle);
        int before = cases.getAdapter().getItemCount();
        ModuleHome.click(ModuleHome.toolbar(list, R.id.newBtn));
        // peek leaves the intent in the queue, so ScreenViews.next can still start the form. The
        // peeked intent is kept to hand back the form's result later.
        Intent toForm = shadowOf(list).peekNextStartedActivityForResult().intent;
        SuggestNewActivity form = ScreenViews.next(list, SuggestNewActivity.class);
        View root = form.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(root, "交通安全") != null);
        AppTest.waitUntil(() -> ModuleHome.find(root, "林小華爸爸 您好：") != null);

        // Saving without a description only shows a toast, so no insert is sent.
        ModuleHome.click(ModuleHome.toolbar(form, R.id.saveBtn2));
        assertEquals("請輸入問題描述", ShadowToast.getTextOfLatestToast());
        // Tapping this type makes the insert carry suggest_type_id "2".
        ModuleHome.tap(root, "午餐");
        ((EditText) ModuleHome.body(form, R.id.questionEdit)).setText("希望午餐能增加蔬菜份量。");
        ModuleHome.click(ModuleHome.toolbar(form, R.id.saveBtn2));
        AppTest.waitUntil(() -> "新增成功".equals(message()));
        SchoolServer.Request filed = last("suggest/insert", "insertSuggest");
        assertEquals("2", filed.para.optString("suggest_type_id"));
        assertEquals("希望午餐能增加蔬菜份量。", filed.para.optString("title"));
        assertEquals("1001", filed.para.optString("stdid"));
        assertEquals("1", filed.para.optString("parlibno"));
        // The first message is stored as a suggest row of its own, with content_type "0".
        JSONObject first = server.rows("suggest").stream().filter(r -> "希望午餐能增加蔬菜份量。".equals(r.optString("content"))).findFirst().get();
        assertEquals("0", first.optString("content_type"));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric does not return results between screens on its own, so the form's result
        // code is delivered to the list by hand, and the list then reloads.
        shadowOf(list).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        AppTest.waitUntil(() -> !rowsOf(shown(cases), "希望午餐能增加蔬菜份量。").isEmpty());
        assertEquals(before + 1, cases.getAdapter().getItemCount());
        // The new case must appear exactly once, with the list one row longer than before.
        assertEquals(1, rowsOf(shown(cases), "希望午餐能增加蔬菜份量。").size());
        ModuleHome.tap(cases, "希望午餐能增加蔬菜份量。");
        SuggestChatActivity chat = ScreenViews.next(list, SuggestChatActivity.class);
        RecyclerView messages = ModuleHome.body(chat, R.id.listRecycle);
        AppTest.waitUntil(() -> !rowsOf(shown(messages), "希望午餐能增加蔬菜份量。").isEmpty());
        assertEquals(1, rowsOf(shown(messages), "希望午餐能增加蔬菜份量。").size());
    }

    /**
     * Staff read a case, reply to the parent and close it; the reply shows once, after
     * the parent's message, and is in the chat when it opens again.
     */
    @Test
    public void staffRepliesAndClosesACase() {
        SuggestListActivity list = openList("t0001");
        ModuleHome.tap(ModuleHome.body(list, R.id.listRecycle), "校門口接送區太擁擠");
        SuggestChatActivity chat = ScreenViews.next(list, SuggestChatActivity.class);
        View root = chat.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(root, "早上七點半接送區常塞車，希望學校協助。") != null);
        RecyclerView messages = ModuleHome.body(chat, R.id.listRecycle);
        int before = messages.getAdapter().getItemCount();
        // The first suggest/update sent when the chat opens must be the read mark.
        assertEquals("readSuggest", server.requests().stream().filter(r -> r.path.endsWith("suggest/update")).findFirst().get().para.optString("method"));

        ((EditText) ModuleHome.body(chat, R.id.msgEdit)).setText("已請交通導護加派人手。");
        ModuleHome.click(ModuleHome.body(chat, R.id.sendBtn));
        AppTest.waitUntil(() -> server.rows("suggest").stream().anyMatch(r -> "已請交通導護加派人手。".equals(r.optString("content"))));
        // A staff reply is sent as insertMsg for case 1 with send_role "sch".
        SchoolServer.Request reply = last("suggest/insert", "insertMsg");
        assertEquals(1, reply.para.optInt("suggest_list_id"));
        assertEquals("sch", reply.para.optString("send_role"));
        AppTest.waitUntil(() -> messages.getAdapter().getItemCount() > before);
        List<String> rows = shown(messages);
        List<Integer> parents = rowsOf(rows, "早上七點半接送區常塞車，希望學校協助。");
        List<Integer> replies = rowsOf(rows, "已請交通導護加派人手。");
        // Each message must appear once, with the reply placed after the parent's message.
        assertTrue(rows.toString(), parents.size() == 1 && replies.size() == 1 && replies.get(0) > parents.get(0));

        ModuleHome.click(ModuleHome.toolbar(chat, R.id.moreBtn));
        // The more menu opens a dialog, and the close item is tapped by its text.
        ModuleHome.tap(dialog().getWindow().getDecorView(), "結案");
        AppTest.waitUntil(() -> "已結案".equals(message()));
        SchoolServer.Request close = last("suggest/update", "closeSuggest");
        assertEquals(1, close.para.optInt("id"));
        // The close request carries the case id 1 and close_id 101.
        assertEquals(101, close.para.optInt("close_id"));
        // Once the case is closed, the message input is hidden.
        assertEquals(View.GONE, ModuleHome.body(chat, R.id.msgLayout).getVisibility());

        // Opening the case again loads the chat anew, so the reply's presence and order come from
        // what the server stored.
        ModuleHome.tap(ModuleHome.body(list, R.id.listRecycle), "校門口接送區太擁擠");
        SuggestChatActivity again = ScreenViews.next(list, SuggestChatActivity.class);
        RecyclerView reopened = ModuleHome.body(again, R.id.listRecycle);
        AppTest.waitUntil(() -> !rowsOf(shown(reopened), "已請交通導護加派人手。").isEmpty());
        List<String> rowsAgain = shown(reopened);
        assertTrue(rowsAgain.toString(), rowsOf(rowsAgain, "已請交通導護加派人手。").get(0) > rowsOf(rowsAgain, "早上七點半接送區常塞車，希望學校協助。").get(0));
    }

    /** Staff search the cases of their class by a keyword and open one. */
    @Test
    public void staffSearchesCasesByKeyword() {
        SuggestListActivity list = openList("t0001");
        ModuleHome.click(ModuleHome.toolbar(list, R.id.searchBtn));
        SuggestSearchActivity search = ScreenViews.next(list, SuggestSearchActivity.class);
        ((EditText) ModuleHome.body(search, R.id.keywordEdit)).setText("接送");
        ModuleHome.click(ModuleHome.body(search, R.id.searchBtn));
        RecyclerView found = ModuleHome.body(search, R.id.qaRecycle);
        AppTest.waitUntil(() -> found.getAdapter().getItemCount() == 1);
        SchoolServer.Request query = last("suggest/select", "searchSuggestList");
        assertEquals("接送", query.para.optString("keyword"));
        // The search is limited to the staff member's class ids, here "101".
        assertEquals("101", query.para.optString("classids"));

        ModuleHome.tap(found, "校門口接送區太擁擠");
        SuggestChatActivity chat = ScreenViews.next(search, SuggestChatActivity.class);
        // The chat gets the case as a JSON string extra named "data", and the assertion checks
        // that it contains the id 1 entry.
        assertEquals(1, chat.getIntent().getStringExtra("data").contains("\"id\":1") ? 1 : 0);
    }

    /** A director reads the statistics of the cases by class and type. */
    @Test
    public void directorReadsTheStatistics() {
        SuggestListActivity list = openList("t0002");
        ModuleHome.click(ModuleHome.toolbar(list, R.id.moreBtn));
        ModuleHome.tap(dialog().getWindow().getDecorView(), "統計");
        SuggestStatActivity stat = ScreenViews.next(list, SuggestStatActivity.class);
        // The statistics request is sent after the screen opens, so the test polls for it; it must
        // carry seyear "113" and an sdate of eight characters.
        AppTest.waitUntil(() -> last("suggest/select", "getStatistics") != null);
        SchoolServer.Request query = last("suggest/select", "getStatistics");
        assertEquals("113", query.para.optString("seyear"));
        assertTrue(query.para.optString("sdate").length() == 8);
    }

    /** From a case, staff open the parent's page with the parent's other cases. */
    @Test
    public void staffOpenTheParentsPage() {
        SuggestListActivity list = openList("t0001");
        ModuleHome.tap(ModuleHome.body(list, R.id.listRecycle), "校門口接送區太擁擠");
        SuggestChatActivity chat = ScreenViews.next(list, SuggestChatActivity.class);
        RecyclerView messages = ModuleHome.body(chat, R.id.listRecycle);
        AppTest.waitUntil(() -> messages.getAdapter().getItemCount() > 1);
        // Tapping picView in the parent's message row opens the parent's page. That page sends two
        // lookups, one of which carries the parent's creator_idno.
        ModuleHome.tapInRow(messages, "早上七點半接送區常塞車，希望學校協助。", R.id.picView);
        SuggestStdInfoActivity parent = ScreenViews.next(chat, SuggestStdInfoActivity.class);
        AppTest.waitUntil(() -> last("suggest/select", "getParSuggestList") != null && last("suggest/select", "getParInfo") != null);
        assertEquals("P100000001", last("suggest/select", "getParSuggestList").para.optString("creator_idno"));
        View page = parent.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(page, "營養午餐份量不足") != null);
    }

    /** A director changes the reply deadline and adds a question to the Q&A. */
    @Test
    public void directorSetsTheDeadlineAndAddsAQuestion() {
        SuggestListActivity list = openList("t0002");
        ModuleHome.click(ModuleHome.toolbar(list, R.id.moreBtn));
        ModuleHome.tap(dialog().getWindow().getDecorView(), "設定");
        SuggestSettingListActivity settings = ScreenViews.next(list, SuggestSettingListActivity.class);

        ModuleHome.tap(settings.getWindow().getDecorView(), "訊息逾期時間 ＆ 提問類型");
        SuggestLibEditActivity types = ScreenViews.next(settings, SuggestLibEditActivity.class);
        ModuleHome.click(ModuleHome.body(types, R.id.hourBtn));
        // Picks the last item of the deadline picker, which is stored as overtime "10080".
        shadowOf(dialog()).clickOnItem(dialog().getListView().getCount() - 1);
        AppTest.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10080", last("suggest_setting/update", "updateOvertime").para.optString("overtime"));

        ModuleHome.tap(settings.getWindow().getDecorView(), "Q & A");
        SuggestQAListActivity qaList = ScreenViews.next(settings, SuggestQAListActivity.class);
        ModuleHome.click(ModuleHome.toolbar(qaList, R.id.sendBtn2));
        SuggestQAEditActivity qa = ScreenViews.next(qaList, SuggestQAEditActivity.class);
        View form = qa.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(form, "交通安全") != null);
        // Validation runs in order: the question is checked first, then the answer.
        ModuleHome.click(ModuleHome.toolbar(qa, R.id.saveBtn2));
        assertEquals("請輸入問題描述", ShadowToast.getTextOfLatestToast());
        ((EditText) ModuleHome.body(qa, R.id.questionEdit)).setText("放學接送時間是幾點？");
        ModuleHome.click(ModuleHome.toolbar(qa, R.id.saveBtn2));
        assertEquals("請輸入答案", ShadowToast.getTextOfLatestToast());
        ((EditText) ModuleHome.body(qa, R.id.answerEdit)).setText("低年級12:00，其餘16:00。");
        ModuleHome.click(ModuleHome.toolbar(qa, R.id.saveBtn2));
        AppTest.waitUntil(() -> "新增成功".equals(message()));
        JSONObject stored = server.rows("suggest_setting").stream().filter(r -> "放學接送時間是幾點？".equals(r.optString("question"))).findFirst().get();
        // No type is tapped on this form, yet the stored question gets suggest_type_id "1".
        assertEquals("1", stored.optString("suggest_type_id"));
    }
}
