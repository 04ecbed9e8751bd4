/*
 * Exercises the signing flow of the counseling case screen. Setup signs in as t0001, opens case c1
 * and selects its single form, so that the approval line is filled. Each test then approves,
 * rejects, or opens another case. Decisions are checked through the toast and the cslmainflow rows
 * the server stores: sign_tag is 1 for an approval and 0 for a rejection, and signObj.step records
 * the step that was reached.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class CounselingCaseActivityTest extends StandInTest {
    /**
     * The c1 case screen that setup leaves open, at the form awaiting this user's signature.
     */
    private CounselingCaseActivity screen;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    @Before
    public void openFormAwaitingMySignature() throws Exception {
        // Signs in directly instead of through the home page, then opens the case by its uuid
        // extra.
        AppTest.signIn(server, "t0001", "074601");
        screen = Robolectric.buildActivity(CounselingCaseActivity.class, new Intent().putExtra("uuid", "c1")).setup().get();
        RecyclerView forms = screen.findViewById(R.id.recyclerView);
        LinearLayout student = screen.findViewById(R.id.linear_peo_data);
        // The form list and the student panel are awaited together; the panel shows the counselor
        // and service count, and the form card shows its name and count.
        AppTest.waitUntil(() -> forms.getAdapter().getItemCount() == 1 && student.getChildCount() == 1);
        assertTrue(ModuleHome.texts(student).contains("陳美玲專輔，服務次數2"));
        assertTrue(ModuleHome.texts(ScreenViews.bound(forms, 0)).contains("輔導紀錄 | 1"));

        // The first click selects the form and names it in the header; after the second click the
        // test waits for the approval line to have text before any test reads it.
        ScreenViews.bound(forms, 0).findViewById(R.id.cardview).performClick();
        assertEquals("輔導紀錄", ((TextView) screen.findViewById(R.id.tv_form_name)).getText().toString());
        ScreenViews.bound(forms, 0).findViewById(R.id.cardview).performClick();
        AppTest.waitUntil(() -> ((TextView) screen.findViewById(R.id.tv_approve)).getText().length() > 0);
    }

    /** The form awaiting my signature shows its flow and is approved at my step. */
    @Test
    public void approveMyStep() throws Exception {
        assertEquals("個別輔導紀錄 113-09-12", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_approve)).getText().toString().startsWith("導師王大明 簽核中"));
        // The approve and reject bar is shown for a form standing at this user's step.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_function).getVisibility());

        screen.findViewById(R.id.linear_approve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "審核成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject flow = server.rows("cslmainflow").get(0);
        assertEquals("1", flow.getString("sign_tag"));
        // Approving stores sign_tag 1 and a signObj step of 2.
        assertEquals(2, flow.getJSONObject("signObj").getInt("step"));
    }

    /** A rejection carries the reason typed in the dialog. */
    @Test
    public void rejectWithReason() throws Exception {
        screen.findViewById(R.id.linear_not_approve).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) dialog.findViewById(R.id.linear)).getChildAt(0)).setText("請補充晤談紀錄");
        dialog.findViewById(R.id.cardview_confirm).performClick();
        AppTest.waitUntil(() -> "退回成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject flow = server.rows("cslmainflow").get(0);
        assertEquals("0", flow.getString("sign_tag"));
        assertEquals("請補充晤談紀錄", flow.getString("retinp"));
    }

    /** A form whose details come back empty keeps the pages in line; the next form is approved at its own step. */
    @Test
    public void formWithoutDetailsKeepsPagesInLine() throws Exception {
        // Opened alongside setup's c1 screen; case c3's first form comes back without details, and
        // the test clicks position 0 and then position 1 to reach the next form.
        CounselingCaseActivity other = Robolectric.buildActivity(CounselingCaseActivity.class, new Intent().putExtra("uuid", "c3")).setup().get();
        RecyclerView forms = other.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> forms.getAdapter().getItemCount() == 1);
        ScreenViews.bound(forms, 0).findViewById(R.id.cardview).performClick();
        ScreenViews.bound(forms, 1).findViewById(R.id.cardview).performClick();
        AppTest.waitUntil(() -> ((TextView) other.findViewById(R.id.tv_approve)).getText().length() > 0);
        // The approval line must name the signer of the form at position 1 before that form is
        // approved.
        assertTrue(((TextView) other.findViewById(R.id.tv_approve)).getText().toString().startsWith("學務主任張文華 簽核中"));

        other.findViewById(R.id.linear_approve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "審核成功".equals(ShadowToast.getTextOfLatestToast()));
        // The second cslmainflow row holds this decision, csl_uuid f3b at step 3, so the approval
        // went to the form at position 1 at its own step and not to the empty form before it.
        JSONObject flow = server.rows("cslmainflow").get(1);
        assertEquals("f3b", flow.getString("csl_uuid"));
        assertEquals(3, flow.getJSONObject("signObj").getInt("step"));
    }
}
