/*
 * Robolectric tests cover writing a department's progress report on the report screen, signing in
 * before each test. Both tests take row 3 of the seeded edupmp_item. From its first department
 * reply list they pass element 0 as the reply being written and element 1 as the previous reply,
 * with order 2. The first test exercises the empty-text check, copying the previous text, adding a
 * link and a picked file, then reporting; it checks the stored reply, the update method and both
 * attachments. The second test checks that a link already on the server is not inserted again.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EduPmpReplyNewActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_pmp");
    }

    @Before
    public void signIn() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
    }

    /** My report with a file and a link; an empty report gets the code's message. */
    @Test
    public void reportWithFileAndLink() throws Exception {
        // rply_list[0] is the report being edited and rply_list[1] is the earlier one. That
        // earlier text is what copyBtn copies below.
        JSONObject item = server.rows("edupmp_item").get(3);
        JSONObject mine = item.getJSONArray("schdept_reply").getJSONObject(0).getJSONArray("rply_list").getJSONObject(0);
        JSONObject before = item.getJSONArray("schdept_reply").getJSONObject(0).getJSONArray("rply_list").getJSONObject(1);
        EduPmpReplyNewActivity screen = Robolectric.buildActivity(EduPmpReplyNewActivity.class, new Intent()
                .putExtra("item", item.toString()).putExtra("reply", mine.toString()).putExtra("pre_reply", before.toString())
                .putExtra("order", 2)).setup().get();
        ScreenViews.own(screen, R.id.reportBtn).performClick();
        // With an empty reply field, reporting is refused before any request is sent.
        assertEquals("請輸入案件執行進度說明", ShadowToast.getTextOfLatestToast());

        // copyBtn fills replyEdit with the previous reply's text, which the test then overwrites.
        ScreenViews.own(screen, R.id.copyBtn).performClick();
        assertEquals("已完成第一次巡檢", ((EditText) screen.findViewById(R.id.replyEdit)).getText().toString());
        ((EditText) screen.findViewById(R.id.replyEdit)).setText("完成第二次巡檢，更換滅火器");

        ScreenViews.pause();
        // The link dialog collects a name and a URL. Its save adds the link to the report being
        // written, and it is stored under attach_name.
        ScreenViews.own(screen, R.id.urlbtn).performClick();
        AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) link.findViewById(R.id.nameEdit)).setText("巡檢照片");
        ((EditText) link.findViewById(R.id.urlEdit)).setText("http://127.0.0.1:18080/photos/1");
        link.findViewById(R.id.saveBtn).performClick();

        // A small PDF is written to the cache directory so that a real file URI can be handed back
        // as the picked file.
        File report = new File(screen.getCacheDir(), "inspection.pdf");
        Files.write(report.toPath(), "%PDF-1.4 inspection".getBytes(StandardCharsets.UTF_8));
        ScreenViews.own(screen, R.id.filebtn).performClick();
        // filebtn starts an activity for a result. The test takes that recorded intent and answers
        // it with RESULT_OK and the file's URI, as a file picker would.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

        ScreenViews.own(screen, R.id.reportBtn).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        // The report lands in edupmp_reply at index 1. finish_apply "0" shows that reporting does
        // not also ask for completion.
        JSONObject stored = server.rows("edupmp_reply").get(1);
        assertEquals("完成第二次巡檢，更換滅火器", stored.getString("reply"));
        assertEquals("0", stored.getString("finish_apply"));
        // The first edupmp_reply/update request must carry method "report".
        assertEquals("report", server.requests().stream().filter(r -> r.path.endsWith("edupmp_reply/update")).findFirst().get().para.getString("method"));
        // The picked file goes to web-edu_pmp/attach/save under uuid "rp2", the uuid of the reply
        // being written.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("web-edu_pmp/attach/save") && "rp2".equals(r.para.optString("uuid"))));
        // The link row is polled for separately, because it may reach the server after the screen
        // has already finished.
        AppTest.waitUntil(() -> server.rows("edupmp_attach").size() == 1);
        assertEquals("巡檢照片", server.rows("edupmp_attach").get(0).getString("attach_name"));
    }

    /** Saving a report that already has a link on the server does not send that link again. */
    @Test
    public void storedLinkNotSentAgain() throws Exception {
        JSONObject item = server.rows("edupmp_item").get(3);
        JSONObject mine = item.getJSONArray("schdept_reply").getJSONObject(0).getJSONArray("rply_list").getJSONObject(0);
        JSONObject before = item.getJSONArray("schdept_reply").getJSONObject(0).getJSONArray("rply_list").getJSONObject(1);
        // An attach_list entry with an id and type "02" marks this link as already stored on the
        // server.
        mine.put("attach_list", new JSONArray().put(new JSONObject().put("id", 7).put("type", "02")
                .put("attach_name", "巡檢表單").put("path", "http://127.0.0.1:18080/forms/7")));
        EduPmpReplyNewActivity screen = Robolectric.buildActivity(EduPmpReplyNewActivity.class, new Intent()
                .putExtra("item", item.toString()).putExtra("reply", mine.toString()).putExtra("pre_reply", before.toString())
                .putExtra("order", 2)).setup().get();
        ((EditText) screen.findViewById(R.id.replyEdit)).setText("完成第二次巡檢");
        // Saves through saveBtn rather than reportBtn.
        ScreenViews.own(screen, R.id.saveBtn).performClick();
        AppTest.waitUntil(() -> screen.isFinishing());
        // settle lets pending background work finish, so the absence check below does not pass
        // only because a request has not gone out yet.
        ModuleTestKit.settle();
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("edupmp_attach/insert")));
    }
}
