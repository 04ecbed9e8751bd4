/*
 * Tests the parents' binding flow from both sides against the "stdbasicmgt" server setup. On the
 * teacher side, QualaTroRouter turns a push payload into an intent for PSRegListActivity; the test
 * then approves the single pending request and reads the AppPsreg call the server recorded. On the
 * parent side, openForm feeds the home page a "getShowReg" answer, accepts the dialog it raises
 * and skips recorded starts until it reaches PSRegActivity. consent then waits for the form's
 * consent dialog. The parent tests check the consent rules, the ID-number checks, the sent or
 * declined request, and the stored app_psreg row.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.qualatro.QualaTroRouter;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

/** The parents' binding requests: the teacher's approval (PSRegListActivity) and the parent's form (PSRegActivity). */
@RunWith(RobolectricTestRunner.class)
public class PSRegListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("stdbasicmgt");
    }

    /** A push message leads the homeroom teacher to the requests; one is approved. */
    @Test
    public void teacherApprovesBindingFromPush() throws Exception {
        // The home page is opened as t0001 so the approval below is sent as that teacher.
        HomePageNewActivity home = ModuleTestKit.home(server, "t0001");
        Intent intent = new Intent();
        // resolveMessageIntent must accept module "web-stdbasicmgt" with action "detail" and fill
        // the intent with the request list as its target.
        assertTrue(QualaTroRouter.resolveMessageIntent(home, intent,
                new JSONObject().put("module", "web-stdbasicmgt").put("action", "detail")));
        assertEquals(PSRegListActivity.class.getName(), intent.getComponent().getClassName());
        PSRegListActivity requests = ModuleTestKit.start(PSRegListActivity.class, intent);
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        // Both conditions are needed: the adapter is set only after loading, and exactly one
        // pending request is expected.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View row = ModuleTestKit.row(list, 0);
        assertEquals("張爸爸", StdBasicListActivityTest.text(row, R.id.parname));
        assertEquals("父", StdBasicListActivityTest.text(row, R.id.relation));

        // Approving removes the row from the list at once, before the server call is seen; that
        // call is awaited on the next lines.
        row.findViewById(R.id.approve).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("rest/service/AppPsreg")));
        // findFirst takes the earliest recorded AppPsreg call. It must name method updateVerify,
        // status "1", the request's parrelid "31" and teaid "101".
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("rest/service/AppPsreg")).findFirst().get().para;
        assertEquals("updateVerify", sent.optString("method"));
        assertEquals("1", sent.optString("status"));
        assertEquals("31", sent.optString("parrelid"));
        assertEquals("101", sent.optString("teaid"));
    }

    private PSRegActivity openForm() throws Exception {
        // The form is reached as parent p0001.
        HomePageNewActivity home = ModuleTestKit.home(server, "p0001");
        // the home page's handling of the server's "getShowReg" answer
        home.onSuccess(new JSONArray().put(new JSONObject().put("showreg", "1")), "getShowReg", new JSONObject());
        // Accepting the dialog that the "getShowReg" answer raises leads toward the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the form's start is
        // recorded before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // The home page may record other starts first, so the loop skips them until PSRegActivity.
        // If none matches, the queue runs out, next becomes null and the test fails with a
        // NullPointerException.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (!PSRegActivity.class.getName().equals(next.getComponent().getClassName()));
        return ModuleTestKit.start(PSRegActivity.class, next);
    }

    /** The form's consent dialog, once shown (the home page's own dialogs may come after it). */
    private static android.app.AlertDialog consent() {
        // The dialog may appear after other dialogs, so this polls until one is found.
        AppTest.waitUntil(() -> shownConsent() != null);
        return shownConsent();
    }

    private static android.app.AlertDialog shownConsent() {
        // Keeps only showing dialogs that contain tv_confirm, and reduce keeps the last match, so
        // the newest consent dialog wins. When nothing matches, the result is null.
        return (android.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.tv_confirm) != null).reduce((a, b) -> b).orElse(null);
    }

    private static void type(PSRegActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A parent agrees, fills in one guardian and sends the binding request. */
    @Test
    public void parentSendsBindingRequest() throws Exception {
        PSRegActivity form = openForm();
        android.app.AlertDialog consent = consent();
        ((CheckBox) consent.findViewById(R.id.checkBox)).setChecked(true);
        consent.findViewById(R.id.tv_confirm).performClick();
        // radio_one picks a single guardian, so only the first set of fields is filled in.
        form.findViewById(R.id.radio_one).performClick();
        type(form, R.id.edit_relation1, "母");
        type(form, R.id.edit_idno1, "E223456789");
        type(form, R.id.edit_gsm1, "0912345678");
        type(form, R.id.edit_mail1, "lin.mom@school.example");
        form.findViewById(R.id.linear_send).performClick();
        // Both the update call and the success dialog starting "恭喜您" are awaited, because they
        // arrive after the send tap.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("app_psreg/update")));
        AppTest.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("恭喜您"));
        // The new request is the row at index 1. It holds the guardian's typed ID in fidno, agree1
        // "1" for the consent, and the pupil's own ID in idno.
        JSONObject stored = server.rows("app_psreg").get(1);
        assertEquals("林媽媽", stored.optString("fname"));
        assertEquals("E223456789", stored.optString("fidno"));
        assertEquals("1", stored.optString("agree1"));
        assertEquals("B200000002", stored.optString("idno"));
    }

    /** The form's rules: consent first (back does not skip it), then a well-formed ID number that is not the pupil's. */
    @Test
    public void bindingFormRules() throws Exception {
        PSRegActivity form = openForm();
        android.app.AlertDialog consent = consent();
        // Back must not dismiss the consent dialog.
        consent.onBackPressed();
        assertTrue(consent.isShowing());
        // Confirming without the tick raises the "please tick" message and leaves the form
        // waiting.
        consent.findViewById(R.id.tv_confirm).performClick();
        assertEquals("請先勾選同意，方可繼續。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((CheckBox) consent.findViewById(R.id.checkBox)).setChecked(true);
        consent.findViewById(R.id.tv_confirm).performClick();

        form.findViewById(R.id.radio_one).performClick();
        type(form, R.id.edit_relation1, "母");
        // A six-character ID fails the format check before any comparison with the pupil's ID.
        type(form, R.id.edit_idno1, "E22345");
        form.findViewById(R.id.linear_send).performClick();
        assertEquals("第一位身分證字號格式錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A well-formed ID that equals the pupil's is refused with its own message.
        type(form, R.id.edit_idno1, "B200000002");
        form.findViewById(R.id.linear_send).performClick();
        assertEquals("第一位與學生身分證字號不可相同", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refusal lets an app_psreg/update call go out.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("app_psreg/update")));
    }

    /** A parent declines: the decline is reported and the form closes, with no message of a sent request. */
    @Test
    public void parentDeclinesBinding() throws Exception {
        PSRegActivity form = openForm();
        // Cancelling consent finishes the form and still reports the decline as an update with
        // agree1 "0".
        consent().findViewById(R.id.tv_cancel).performClick();
        assertTrue(form.isFinishing());
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("app_psreg/update")
                && "0".equals(r.para.optString("agree1"))));
        // Settling first lets any late dialog appear. No dialog shown by the form may then still
        // be showing.
        ModuleTestKit.settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && AppTest.shownBy(d, form)));
    }
}
