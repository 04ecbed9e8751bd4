/*
 * Tests cover the staff side of tuition bills against payeasy data. A class teacher follows
 * started intents from the charge list to the class detail and then to a student's bill. Staff
 * without rights are refused before any list query is sent. A bill screen is also built directly
 * from a server row, and again from a push message that QualaTroRouter turns into an intent. For a
 * teacher, that push route must end in a prompt to switch roles followed by the screen finishing.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.qualatro.QualaTroRouter;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;

/** The staff side of the tuition bills (data folder payeasy: class teacher t0001, staff t0002). */
@RunWith(RobolectricTestRunner.class)
public class PayeasyClsListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("payeasy");
    }

    /** A class teacher lists the charges, opens one, then a student's bill. */
    @Test
    public void teacherOpensChargeThenStudentBill() {
        Intent open = HomeGrid.open(server, "t0001", "payeasy");
        // The home entry for a class teacher must route to the class list screen.
        assertEquals(PayeasyClsListActivity.class.getName(), open.getComponent().getClassName());
        PayeasyClsListActivity list = Robolectric.buildActivity(PayeasyClsListActivity.class, open).setup().get();
        RecyclerView bills = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> bills.getAdapter() != null && bills.getAdapter().getItemCount() == 1);
        View row = HomeGrid.row(bills, 0);
        assertEquals("113學年度上學期學雜費", ((TextView) row.findViewById(R.id.titleText)).getText().toString());
        // appCountText shows the class's two students, matching the two rows the detail screen
        // later loads.
        assertEquals("2人", ((TextView) list.findViewById(R.id.appCountText)).getText().toString());
        // The list query must carry the teacher's class number and the dbschema value.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("tuition_bill_list_tea/select")
                && "101".equals(r.para.optString("clsno")) && "s074601".equals(r.para.optString("dbschema"))));

        row.findViewById(R.id.layout).performClick();
        PayeasyClsDetailActivity detail = Robolectric.buildActivity(PayeasyClsDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView students = detail.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> students.getAdapter().getItemCount() == 2);
        assertEquals("一年一班 導師王大明", ((TextView) detail.findViewById(R.id.nameText)).getText().toString());
        HomeGrid.row(students, 0).findViewById(R.id.layout).performClick();
        // The bill start happens after asynchronous work, so the queue is peeked until it holds an
        // intent before getNextStartedActivity takes it.
        AppTest.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent billIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PayeasyStdDetailActivity.class.getName(), billIntent.getComponent().getClassName());

        PayeasyStdDetailActivity bill = Robolectric.buildActivity(PayeasyStdDetailActivity.class, billIntent).setup().get();
        assertEquals("一年一班 1號 林小華", ((TextView) bill.findViewById(R.id.nameText)).getText().toString());
        assertEquals("繳費完成", ((TextView) bill.findViewById(R.id.warnText)).getText().toString());
        assertEquals("5,000元", ((TextView) bill.findViewById(R.id.moneyText)).getText().toString());
    }

    /**
     * Staff who are not class teachers are refused the module; a teacher cannot pay a bill; a
     * pushed bill asks a teacher to switch to the parent role first.
     */
    @Test
    public void staffRightsAreChecked() throws Exception {
        Intent open = HomeGrid.open(server, "t0002", "payeasy");
        PayeasyClsListActivity list = Robolectric.buildActivity(PayeasyClsListActivity.class, open).setup().get();
        // The refusal dialog is already showing once setup returns. Accepting it finishes the
        // screen, and no tuition_bill_list_tea request is ever sent.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本功能開放對象：「學費代收」之管理權、班級導師、家長，謝謝", shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(list::isFinishing);
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("tuition_bill_list_tea/select")));

        // Parsing the row's text gives a separate JSONObject, so the class, seat number and name
        // keys are added without changing the server's stored row.
        JSONObject unpaid = new JSONObject(server.rows("tuition_bill_query").get(1).toString());
        unpaid.put("classname", "一年一班").put("no", "2").put("name", "張志明");
        PayeasyStdDetailActivity bill = Robolectric.buildActivity(PayeasyStdDetailActivity.class,
                new Intent().putExtra("data", unpaid.toString())).setup().get();
        // For this unpaid bill opened by a teacher, the status shows unpaid and barcodeBtn is
        // disabled, so it cannot be paid.
        assertEquals("尚未繳費", ((TextView) bill.findViewById(R.id.statusText)).getText().toString());
        assertFalse(bill.findViewById(R.id.barcodeBtn).isEnabled());

        Intent push = new Intent();
        JSONObject message = new JSONObject().put("module", "payeasy").put("action", "detail")
                .put("schno", "074601").put("stdid", 1002).put("barcode_2", "B0002");
        // resolveMessageIntent fills push from the message's module, action and bill fields, and
        // the screen built from push is the one under test.
        QualaTroRouter.resolveMessageIntent(bill, push, message);
        PayeasyStdDetailActivity pushed = Robolectric.buildActivity(PayeasyStdDetailActivity.class, push).setup().get();
        // String.valueOf turns a missing message into the text null instead of throwing, so the
        // wait can poll before the dialog's message is set.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "請先切換為家長身份".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(pushed::isFinishing);
    }
}
