/*
 * Robolectric tests for the survey module, each run against the SchoolServer that start() returns.
 * Every test opens the survey list as user t0001 and drives the list, detail, edit, statistics,
 * review, search and group screens by tapping the texts they show. It then checks what reached the
 * server through the server's recorded requests and its stored rows, rather than trusting the
 * screen alone. The helpers share the per-test server field and Robolectric's latest alert dialog,
 * so message() and confirm() always act on whichever dialog opened last. Most steps wait with
 * AppTest.waitUntil, because adapters and toasts change only after the screens' loads have run.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class SurveyListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // Selects the survey module's server for the tests in this class.
        return ModuleHome.server("survey");
    }

    /**
     * Opens the survey list and returns only once its RecyclerView has at least one row. Callers
     * can then count or tap rows without racing the first load.
     */
    private SurveyListActivity openList() {
        SurveyListActivity list = ModuleHome.open(server, "t0001", "app-survey123", SurveyListActivity.class);
        RecyclerView rows = ModuleHome.body(list, R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Reaches the detail of 運動會意見調查 by tapping its title in the list. ScreenViews.next takes the
     * detail screen that the tap started.
     */
    private SurveyDetailActivity openMySurvey() {
        SurveyListActivity list = openList();
        ModuleHome.tap(ModuleHome.body(list, R.id.recyclerView), "運動會意見調查");
        SurveyDetailActivity detail = ScreenViews.next(list, SurveyDetailActivity.class);
        // The condition here is already true, so waitUntil returns at its first check.
        AppTest.waitUntil(() -> true);
        return detail;
    }

    /**
     * The most recent AlertDialog Robolectric has recorded. message() and confirm() build on it,
     * so both act on the last dialog opened, not on one the caller holds.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // String.valueOf turns a null message into "null", so a failed assertEquals reports it
        // instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog. A test that opens a second dialog in
        // between will confirm that one instead.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
    }

    private long requests(String path) {
        // Counts recorded requests whose path ends with the given suffix, e.g.
        // "survey_group/select". Tests wait for this count to pass zero to know a screen has asked
        // for its data.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }

    /** My surveys with their answer counts, the pending reviews, then the anonymous ones. */
    @Test
    public void listsMySurveysThenTheAnonymousOnes() {
        SurveyListActivity list = openList();
        RecyclerView rows = ModuleHome.body(list, R.id.recyclerView);
        // Only two rows are on the first tab; the anonymous survey appears only after switching
        // tabs.
        assertEquals(2, rows.getAdapter().getItemCount());
        String first = ModuleHome.texts(ScreenViews.bound(rows, 0));
        // The row text is passed as the assertion message, so a failure shows what the row
        // actually held.
        assertTrue(first, first.contains("填寫中") && first.contains("運動會意見調查") && first.contains("全部30人") && first.contains("未填寫18人"));
        assertTrue(ModuleHome.texts(ScreenViews.bound(rows, 1)).contains("草稿"));
        // The pending-review banner is waited for on its own, because rows being present does not
        // mean the banner is shown yet.
        AppTest.waitUntil(() -> ModuleHome.find(list.getWindow().getDecorView(), "您有 1則問卷待審核>") != null);
        // Among the survey_list/select requests, the first one carrying page_size must use method
        // mylist on the first tab.
        assertEquals("mylist", server.requests().stream().filter(r -> r.path.endsWith("survey_list/select")
                && r.para.has("page_size")).findFirst().get().para.optString("method"));

        ModuleHome.tap(ModuleHome.body(list, R.id.switchTabLayout), "不記名問卷");
        // Switching to the 不記名問卷 tab reloads the list, and this wait expects exactly one row.
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        ModuleHome.tap(rows, "校園安全問卷");
        // Tapping an anonymous survey opens a SurveySheetDialog fragment tagged surveySheetDialog
        // instead of a detail screen.
        AppTest.waitUntil(() -> list.getSupportFragmentManager().findFragmentByTag("surveySheetDialog") != null);
        SurveySheetDialog sheet = (SurveySheetDialog) list.getSupportFragmentManager().findFragmentByTag("surveySheetDialog");
        // The expected url ends in welcome?uuid=r-3, which ties the sheet to the uuid of the
        // tapped survey.
        assertEquals("http://127.0.0.1:18080/074601/module/survey123/module/survey123/a4/welcome?uuid=r-3", sheet.getArguments().getString("url"));
    }

    /** The owner takes a survey down and reissues it to newly registered parents. */
    @Test
    public void takesDownAndReissuesMySurvey() {
        SurveyDetailActivity detail = openMySurvey();
        assertEquals("運動會意見調查", ((TextView) ModuleHome.body(detail, R.id.titleText)).getText().toString());
        assertEquals("一年一班家長", ((TextView) ModuleHome.body(detail, R.id.sendtoText)).getText().toString());
        RecyclerView tiles = ModuleHome.body(detail, R.id.recyclerView);

        ModuleHome.tap(tiles, "下架問卷");
        // The dialog text is checked before confirming, so this fails if the confirmation step is
        // skipped.
        assertEquals("確認下架問卷？", message());
        confirm();
        AppTest.waitUntil(() -> "下架成功".equals(ShadowToast.getTextOfLatestToast()));
        // Success is read from the server's stored rows: the sv-1 row must now carry status "3".
        assertTrue(server.rows("survey_list").stream().anyMatch(r -> "sv-1".equals(r.optString("uuid")) && "3".equals(r.optString("status"))));

        ModuleHome.tap(tiles, "補發問卷");
        // Reissuing also asks through a dialog, which confirm() accepts without its text being
        // checked.
        confirm();
        AppTest.waitUntil(() -> "補發成功".equals(ShadowToast.getTextOfLatestToast()));
        // findFirst().get() throws if no survey_result/insert request was made, which fails the
        // test.
        SchoolServer.Request patch = server.requests().stream().filter(r -> r.path.endsWith("survey_result/insert")).findFirst().get();
        assertEquals("patch_result", patch.para.optString("method"));
        assertEquals("sv-1", patch.para.optString("survey_uuid"));
    }

    /** The status filter of 我的問卷 is not sent for the anonymous surveys, whose tab has no filter. */
    @Test
    public void statusFilterStaysOnMySurveys() {
        SurveyListActivity list = openList();
        ModuleHome.click(ModuleHome.body(list, R.id.statusBtn));
        // Choosing item 1 in the status dialog makes the next list request carry status "1".
        shadowOf(dialog()).clickOnItem(1);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "1".equals(r.para.optString("status"))));
        ModuleHome.tap(ModuleHome.body(list, R.id.switchTabLayout), "不記名問卷");
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "open".equals(r.para.optString("method"))));
        // has("status") checks whether the key is present at all. An open-method request therefore
        // fails this even if it carries an empty status.
        assertFalse(server.requests().stream().anyMatch(r -> "open".equals(r.para.optString("method")) && r.para.has("status")));
    }

    /** The owner publishes an anonymous draft and sends its link by e-mail. */
    @Test
    public void publishesADraftAndMailsItsLink() {
        SurveyListActivity list = openList();
        ModuleHome.tap(ModuleHome.body(list, R.id.recyclerView), "午餐滿意度");
        SurveyDetailActivity detail = ScreenViews.next(list, SurveyDetailActivity.class);
        RecyclerView tiles = ModuleHome.body(detail, R.id.recyclerView);

        ModuleHome.tap(tiles, "上架問卷");
        assertEquals("確認上架問卷？", message());
        confirm();
        AppTest.waitUntil(() -> "上架成功".equals(ShadowToast.getTextOfLatestToast()));

        ModuleHome.tap(tiles, "問卷分享");
        // The share tile opens an AlertDialog. Its mail field and send button are looked up on the
        // dialog, not on the activity.
        AlertDialog share = dialog();
        ((EditText) share.findViewById(R.id.mailEdit)).setText("parent@school.example");
        ModuleHome.click(share.findViewById(R.id.sendBtn));
        AppTest.waitUntil(() -> "發送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The mail request must carry method send_mail, the draft's uuid sv-2 and the exact
        // address typed.
        SchoolServer.Request mail = server.requests().stream().filter(r -> r.path.endsWith("survey_mail/insert")).findFirst().get();
        assertEquals("send_mail", mail.para.optString("method"));
        assertEquals("sv-2", mail.para.optString("survey_uuid"));
        assertEquals("parent@school.example", mail.para.optString("mail"));
    }

    /** The answers are exported, downloaded and offered for sharing. */
    @Test
    public void exportsTheAnswers() throws Exception {
        SurveyDetailActivity detail = openMySurvey();
        // The download stream is taken before the tap, so it is already in place when the export
        // is written.
        ByteArrayOutputStream saved = ModuleHome.nextDownload();
        ModuleHome.tap(ModuleHome.body(detail, R.id.recyclerView), "填答匯出");
        AppTest.waitUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes, decoded as UTF-8, must equal this exact text.
        assertEquals("PK survey answers", saved.toString(StandardCharsets.UTF_8.name()));
        // After the download, the detail starts a chooser that wraps an ACTION_SEND intent.
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Deleting asks first, then removes the survey and closes the page. */
    @Test
    public void deletesMySurvey() {
        SurveyDetailActivity detail = openMySurvey();
        ModuleHome.click(ModuleHome.body(detail, R.id.delBtn));
        assertEquals("確認刪除問卷（不可恢復）？", message());
        confirm();
        AppTest.waitUntil(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful delete finishes the detail screen, and the server must no longer hold a row
        // with uuid sv-1.
        assertTrue(detail.isFinishing());
        assertFalse(server.rows("survey_list").stream().anyMatch(r -> "sv-1".equals(r.optString("uuid"))));
    }

    /** A new survey needs a name, recipients and a question, and is saved as a draft. */
    @Test
    public void createsASurveyOnceItsFormIsComplete() {
        SurveyListActivity list = openList();
        ModuleHome.click(ModuleHome.body(list, R.id.addBtn));
        SurveyEditActivity edit = ScreenViews.next(list, SurveyEditActivity.class);
        // The edit screen first loads the recipient groups, and the wait ensures that request has
        // gone out before the group dialog is used.
        AppTest.waitUntil(() -> requests("survey_group/select") > 0);
        AppTest.waitUntil(() -> true);
        View save = ModuleHome.toolbar(edit, R.id.saveBtn);

        // Save is pressed with the name, then the recipients, then a question missing. Each dialog
        // names the first missing piece, which pins the order in which the checks run.
        ModuleHome.click(save);
        assertEquals("請輸入問卷名稱", message());
        ((EditText) ModuleHome.body(edit, R.id.nameEdit)).setText("親師座談會時間調查");
        ModuleHome.click(save);
        assertEquals("請選擇發送對象", message());

        ModuleHome.click(ModuleHome.body(edit, R.id.groupBtn));
        // Item 0 of the group dialog is the group stored below as g-1, whose name then shows in
        // groupText.
        shadowOf(dialog()).clickOnItem(0);
        confirm();
        assertEquals("一年一班家長", ((TextView) ModuleHome.body(edit, R.id.groupText)).getText().toString());
        ModuleHome.click(save);
        assertEquals("請新增題目", message());

        ModuleHome.click(ModuleHome.body(edit, R.id.addQuestionBtn));
        AlertDialog question = dialog();
        ((EditText) question.findViewById(R.id.titleEdit)).setText("您方便的時段？");
        ((EditText) question.findViewById(R.id.optionEdit)).setText("週三晚上\n週六上午");
        // The options were typed one per line, so option index 1 of the stored question is the
        // second line, 週六上午.
        confirm();
        ModuleHome.click(save);
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new row is found by its name. It must have status "0", teaidno A100000001 and g-1 as
        // its first group_uuid.
        JSONObject stored = server.rows("survey_list").stream().filter(r -> "親師座談會時間調查".equals(r.optString("name"))).findFirst().get();
        assertEquals("0", stored.optString("status"));
        assertEquals("A100000001", stored.optString("teaidno"));
        assertEquals("g-1", stored.optJSONArray("group_uuid").optString(0));
        assertEquals("週六上午", stored.optJSONArray("questions").optJSONObject(0).optJSONArray("options").optString(1));
    }

    /** The owner renames a survey, then reads its answer statistics. */
    @Test
    public void editsASurveyAndReadsItsStatistics() {
        SurveyDetailActivity detail = openMySurvey();
        RecyclerView tiles = ModuleHome.body(detail, R.id.recyclerView);
        ModuleHome.tap(tiles, "問卷編輯");
        SurveyEditActivity edit = ScreenViews.next(detail, SurveyEditActivity.class);
        EditText name = ModuleHome.body(edit, R.id.nameEdit);
        // The name field is filled by a load after the screen opens. The test waits for the old
        // name first, because text typed earlier could be overwritten.
        AppTest.waitUntil(() -> "運動會意見調查".equals(name.getText().toString()));
        name.setText("運動會意見調查（延長）");
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.saveBtn));
        AppTest.waitUntil(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.rows("survey_list").stream().anyMatch(r -> "運動會意見調查（延長）".equals(r.optString("name"))));

        // tiles still refers to the detail's list, which remains reachable after the edit screen
        // has saved.
        ModuleHome.tap(tiles, "填答統計");
        SurveyStatActivity stat = ScreenViews.next(detail, SurveyStatActivity.class);
        View page = stat.getWindow().getDecorView();
        // The statistics load after the screen opens. One answer count is waited for, then the
        // question heading is checked in the full page text.
        AppTest.waitUntil(() -> ModuleHome.find(page, "滿意：8人") != null);
        assertTrue(ModuleHome.texts(page), ModuleHome.texts(page).contains("1. 您對運動會安排滿意嗎？"));
    }

    /** The pending survey is opened from the review list and passed. */
    @Test
    public void passesAPendingSurvey() {
        SurveyListActivity list = openList();
        View root = list.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(root, "您有 1則問卷待審核>") != null);
        // The same banner text, with its count of 1, is both waited for and tapped to open the
        // review list.
        ModuleHome.tap(root, "您有 1則問卷待審核>");
        SurveyReviewListActivity review = ScreenViews.next(list, SurveyReviewListActivity.class);
        RecyclerView pending = ModuleHome.body(review, R.id.recyclerView);
        AppTest.waitUntil(() -> pending.getAdapter().getItemCount() == 1);
        ModuleHome.tap(pending, "畢業旅行調查");
        SurveyDetailActivity detail = ScreenViews.next(review, SurveyDetailActivity.class);
        // Opened from the review list, the detail shows reviewLayout.
        assertEquals(View.VISIBLE, ModuleHome.body(detail, R.id.reviewLayout).getVisibility());

        ModuleHome.click(ModuleHome.body(detail, R.id.passBtn));
        assertEquals("是否通過審核？", message());
        confirm();
        AppTest.waitUntil(() -> "資料處理成功".equals(ShadowToast.getTextOfLatestToast()));
        // Passing must send survey_list/update with method approve, survey sv-5 and status "1".
        SchoolServer.Request approve = server.requests().stream().filter(r -> r.path.endsWith("survey_list/update")).findFirst().get();
        assertEquals("approve", approve.para.optString("method"));
        assertEquals("sv-5", approve.para.optString("survey_uuid"));
        assertEquals("1", approve.para.optString("status"));
    }

    /** The review buttons are the reviewer's: the owner's live survey does not show them. */
    @Test
    public void ownerSeesNoReviewButtons() {
        SurveyDetailActivity detail = openMySurvey();
        TextView title = ModuleHome.body(detail, R.id.titleText);
        // Waiting for the title lets the visibility checks see the loaded screen rather than its
        // first layout.
        AppTest.waitUntil(() -> "運動會意見調查".equals(title.getText().toString()));
        assertFalse(ModuleHome.body(detail, R.id.rejectBtn).isShown());
        assertFalse(ModuleHome.body(detail, R.id.passBtn).isShown());
    }

    /** Searching my surveys by a word of the name. */
    @Test
    public void searchesMySurveys() {
        SurveyListActivity list = openList();
        ModuleHome.click(ModuleHome.toolbar(list, R.id.searchBtn));
        SurveySearchActivity search = ScreenViews.next(list, SurveySearchActivity.class);
        RecyclerView found = ModuleHome.body(search, R.id.recyclerView);
        ((EditText) ModuleHome.body(search, R.id.searchEdit)).setText("運動");
        ModuleHome.click(ModuleHome.body(search, R.id.searchBtn));
        // The request with keyword 運動 must reach the server first. Then the results must hold
        // exactly the one matching survey.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "運動".equals(r.para.optString("keyword"))));
        AppTest.waitUntil(() -> found.getAdapter().getItemCount() == 1);
        assertTrue(ModuleHome.texts(ScreenViews.bound(found, 0)).contains("運動會意見調查"));
    }

    /** A recipient group is deleted after asking; a group of teachers of one position is added. */
    @Test
    public void managesRecipientGroups() {
        SurveyListActivity list = openList();
        ModuleHome.click(ModuleHome.toolbar(list, R.id.accSetBtn));
        SurveyGroupListActivity groups = ScreenViews.next(list, SurveyGroupListActivity.class);
        RecyclerView rows = ModuleHome.body(groups, R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(ScreenViews.bound(rows, 0)).contains("一年一班家長"));

        // tapInRow presses the delete button inside the 全校教師 row; g-2 is that group's uuid in the
        // stored rows.
        ModuleHome.tapInRow(rows, "全校教師", R.id.delBtn);
        assertEquals("是否刪除?", message());
        confirm();
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertFalse(server.rows("survey_group").stream().anyMatch(r -> "g-2".equals(r.optString("uuid"))));

        ModuleHome.click(ModuleHome.body(groups, R.id.addBtn));
        SurveyGroupEditActivity edit = ScreenViews.next(groups, SurveyGroupEditActivity.class);
        // The edit screen loads its options from rest/oauth_data/option. Waiting for that request
        // keeps the person dialog from being used before it.
        AppTest.waitUntil(() -> requests("rest/oauth_data/option") > 0);
        AppTest.waitUntil(() -> true);
        ((EditText) ModuleHome.body(edit, R.id.nameEdit)).setText("各班導師");
        ModuleHome.click(ModuleHome.body(edit, R.id.addBtn));
        AlertDialog person = dialog();
        // 教師 picks the teacher role, and spinner position 1 picks a position. The stored sendto
        // entry then has role tea and pos_id "11".
        ModuleHome.tap(person.getWindow().getDecorView(), "教師");
        ((android.widget.Spinner) person.findViewById(R.id.spinner)).setSelection(1);
        ModuleHome.click(person.findViewById(R.id.addBtn));
        ModuleHome.click(ModuleHome.body(edit, R.id.confirmBtn));
        // The edit screen finishing signals that the group was saved, so its row can now be read.
        AppTest.waitUntil(edit::isFinishing);
        JSONObject stored = server.rows("survey_group").stream().filter(r -> "各班導師".equals(r.optString("group_name"))).findFirst().get();
        assertEquals("tea", stored.optJSONArray("sendto").optJSONObject(0).optString("role"));
        assertEquals("11", stored.optJSONArray("sendto").optJSONObject(0).optString("pos_id"));
    }
}
