/*
 * Drives a parent's tuition bill screens under Robolectric against the SchoolServer that start()
 * builds from the payeasy/par data folder. Every test except the last begins with openList, which
 * routes the home grid entry for p0001 to the bill list and waits until the bills arrive. From
 * there each screen is reached by taking the intent the previous activity started from its
 * Robolectric shadow and building that activity by hand. The assertions check both the text on
 * screen and what reached the server: server.rows holds stored table rows and server.requests
 * holds the parameters of each call.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.qualatro.QualaTroRouter;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.tuition.TuitionDetailActivity;

/** A parent's side of the tuition bills (data folder payeasy/par: parent p0001 of student 1002). */
@RunWith(RobolectricTestRunner.class)
public class PayeasyStdListActivityTest extends StandInTest {
    /**
     * The data folder named here decides every expected value below, such as the three bills, the
     * 7,000 amount and the stdno 113002. Changing the folder means changing those assertions.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("payeasy/par");
    }

    /**
     * The class-name check fails fast if the home grid stops routing the payeasy entry to this
     * list. setup() runs the activity through create, start and resume. The bills load
     * asynchronously, so the wait for exactly three rows is what lets callers index rows 0 and 1
     * safely.
     */
    private PayeasyStdListActivity openList() {
        Intent open = HomeGrid.open(server, "p0001", "payeasy");
        assertEquals(PayeasyStdListActivity.class.getName(), open.getComponent().getClassName());
        PayeasyStdListActivity list = Robolectric.buildActivity(PayeasyStdListActivity.class, open).setup().get();
        RecyclerView bills = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> bills.getAdapter().getItemCount() == 3);
        return list;
    }

    /**
     * Moves the main looper's clock one second ahead and runs anything posted within that time.
     * The detail screen's button clicks come only after this, so work that the screen posts with a
     * delay has already run.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The parent sees the child's bills and applies for paperless bills. */
    @Test
    public void parentListsBillsAndAppliesForPaperlessBill() {
        PayeasyStdListActivity list = openList();
        // The name line joins the class, the seat number and the student's name into one
        // space-separated string.
        assertEquals("一年一班 2號 張志明", ((TextView) list.findViewById(R.id.nameText)).getText().toString());
        View first = HomeGrid.row(list.findViewById(R.id.recyclerView), 0);
        assertEquals("113學年度上學期學雜費", ((TextView) first.findViewById(R.id.titleText)).getText().toString());
        assertEquals("尚未繳費", ((TextView) first.findViewById(R.id.statusText)).getText().toString());
        TextView applyText = list.findViewById(R.id.applyText);
        // The apply label is filled in separately from the bill list, so it is waited for rather
        // than read straight away.
        AppTest.waitUntil(() -> "我要申請".equals(applyText.getText().toString()));

        // The apply button opens a confirmation dialog, and its confirmBtn sends the request. The
        // label switching from the apply text to the cancel text is the sign that the server
        // accepted it.
        list.findViewById(R.id.applyBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> "我要取消".equals(applyText.getText().toString()));
        // The first tuition_nopaper row must now carry status "1" and the parent's id number.
        // These values show that the application was stored, not only shown on screen.
        assertEquals("1", server.rows("tuition_nopaper").get(0).optString("nopaper_status"));
        assertEquals("E100000005", server.rows("tuition_nopaper").get(0).optString("nopaper_idno"));
    }

    /** The parent opens a bill, its items, the store barcodes and the code screen. */
    @Test
    public void parentOpensBillAndPaymentBarcodes() {
        PayeasyStdListActivity list = openList();
        // Clicking the row's layout, not the row itself, is what starts PayeasyStdDetailActivity.
        HomeGrid.row(list.findViewById(R.id.recyclerView), 0).findViewById(R.id.layout).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        PayeasyStdDetailActivity bill = Robolectric.buildActivity(PayeasyStdDetailActivity.class, open).setup().get();
        // The amount is shown with a thousands separator and a currency suffix, so 7000 appears as
        // "7,000元".
        assertEquals("7,000元", ((TextView) bill.findViewById(R.id.moneyText)).getText().toString());
        assertEquals("尚未繳費", ((TextView) bill.findViewById(R.id.statusText)).getText().toString());

        // Row 1 of the bill's item list opens TuitionDetailActivity. The test builds it only to
        // show that the intent it gets can set up the screen.
        HomeGrid.row(bill.findViewById(R.id.recyclerView), 1).findViewById(R.id.layout).performClick();
        Intent item = shadowOf(bill).getNextStartedActivity();
        assertEquals(TuitionDetailActivity.class.getName(), item.getComponent().getClassName());
        Robolectric.buildActivity(TuitionDetailActivity.class, item).setup();

        later();
        bill.findViewById(R.id.barcodeBtn).performClick();
        // The barcode button first asks for confirmation. Once the positive button is pressed, the
        // codes dialog is looked up with a predicate on barcodeText1, because the latest dialog
        // may still be the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog codes = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.barcodeText1) != null);
        assertEquals("131231A12", ((TextView) codes.findViewById(R.id.barcodeText1)).getText().toString());
        // The third store code ends in the bill amount, 7000, written after a fixed prefix.
        assertEquals("1231007000", ((TextView) codes.findViewById(R.id.barcodeText3)).getText().toString());
        codes.findViewById(R.id.confirmBtn).performClick();

        later();
        bill.findViewById(R.id.lineBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next screen is started asynchronously after the confirmation. peek does not take the
        // intent off the queue, so the get on the next line still receives it.
        AppTest.waitUntil(() -> shadowOf(bill).peekNextStartedActivity() != null);
        Intent code = shadowOf(bill).getNextStartedActivity();
        assertEquals("barcode", code.getStringExtra("type"));
        PayeasyCodeImageActivity image = Robolectric.buildActivity(PayeasyCodeImageActivity.class, code).setup().get();
        TextView barcode2 = image.findViewById(R.id.barcodeText2);
        // barcodeText2 is filled only after the code screen has loaded its data, so the test waits
        // for B0002 to appear.
        AppTest.waitUntil(() -> "B0002".equals(barcode2.getText().toString()));
        // Confirms that the code screen fetched its barcodes from
        // tuition_bill_barcode_print/select for this student's stdno.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("tuition_bill_barcode_print/select")
                && "113002".equals(r.para.optString("stdno"))));
    }

    /** A bill past its last day offers no payment. */
    @Test
    public void overdueBillAndEmptyCarrierAreRefused() {
        // Row 1 is the bill whose status reads as overdue. Its detail screen is opened the same
        // way as a payable bill.
        PayeasyStdListActivity list = openList();
        View second = HomeGrid.row(list.findViewById(R.id.recyclerView), 1);
        assertEquals("逾期未繳", ((TextView) second.findViewById(R.id.statusText)).getText().toString());
        second.findViewById(R.id.layout).performClick();
        PayeasyStdDetailActivity bill = Robolectric.buildActivity(PayeasyStdDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        later();
        // For an overdue bill, the barcode button shows a refusal message in place of the
        // confirmation dialog, so no codes dialog follows.
        bill.findViewById(R.id.barcodeBtn).performClick();
        assertEquals("逾期的繳費單僅提供網銀轉帳、銀行臨櫃繳費或到校繳費",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    }

    /** From a push message: the bill named by the message is fetched for its parent. */
    @Test
    public void pushedBillOpensForItsParent() throws Exception {
        PayeasyStdListActivity list = openList();
        // The empty intent is filled in by resolveMessageIntent, which sets its component and
        // extras from the message.
        Intent push = new Intent();
        JSONObject message = new JSONObject().put("module", "payeasy").put("action", "detail")
                .put("schno", "074601").put("stdid", 1002).put("barcode_2", "B0002");
        // The call returns true when the message names a module and action it can route. The
        // message's schno, stdid and barcode_2 pick out the bill.
        assertTrue(QualaTroRouter.resolveMessageIntent(list, push, message));
        assertEquals(PayeasyStdDetailActivity.class.getName(), push.getComponent().getClassName());
        PayeasyStdDetailActivity bill = Robolectric.buildActivity(PayeasyStdDetailActivity.class, push).setup().get();
        TextView money = bill.findViewById(R.id.moneyText);
        // The detail screen fetches the bill named by the push, so the amount is waited for rather
        // than read at once.
        AppTest.waitUntil(() -> "7,000元".equals(money.getText().toString()));
        assertEquals("113學年度上學期學雜費", ((TextView) bill.findViewById(R.id.titleText)).getText().toString());
    }

    /**
     * The parent's settings open the mobile barcode carrier, which needs a code; a code
     * the carrier service does not know is refused, a known one is kept for the next time.
     */
    @Test
    public void carrierSettingKeepsAKnownCode() {
        HomePageNewActivity home = ModuleHome.home(server, "p0001");
        // Passing "setting" to onItemUpdated makes the home screen start SettingActivity. Its
        // intent is picked up from the shadow on the next line.
        home.onItemUpdated("setting", new JSONObject(), -1);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView items = settings.findViewById(R.id.settingRecyclerView);
        // Settings rows are matched by their visible title rather than by position. The matching
        // row's layout is clicked, and ScreenViews.next then picks up the carrier screen.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            if ("手機條碼載具".equals(((TextView) HomeGrid.row(items, i).findViewById(R.id.titleText)).getText().toString())) {
                HomeGrid.row(items, i).findViewById(R.id.layout).performClick();
            }
        }
        PayeasySettingActivity carrier = ScreenViews.next(settings, PayeasySettingActivity.class);
        EditText code = carrier.findViewById(R.id.phoneCodeEdit);
        assertEquals("", code.getText().toString());
        HomeGrid.own(carrier, R.id.sendBtn).performClick();
        // An empty code is refused with a toast before any request is sent.
        assertEquals("請輸入手機條碼載具", ShadowToast.getTextOfLatestToast());
        code.setText("/ZZ99-XY");
        HomeGrid.own(carrier, R.id.sendBtn).performClick();
        // the carrier screen's answer, not its progress dialog (資料處理中)
        AlertDialog refused = AppTest.dialog(AlertDialog.class, d -> !(d instanceof ProgressDialog) && AppTest.shownBy(d, carrier));
        // The refusal message quotes the code that was entered, here /ZZ99-XY.
        assertEquals("手機條碼載具(/ZZ99-XY)不存在", shadowOf(refused).getMessage().toString());
        code.setText("/AB12+CD");
        HomeGrid.own(carrier, R.id.sendBtn).performClick();
        AppTest.dialog(AlertDialog.class, d -> "儲存成功".equals(String.valueOf(shadowOf(d).getMessage())));
        // The accepted code is kept in preferences under PAYEASY_PHONE_CODE, which is what makes
        // it available the next time the screen opens.
        assertEquals("/AB12+CD", preference.PreferenceHelper.getPreferences(carrier).getString("PAYEASY_PHONE_CODE", ""));
        // reduce((a, b) -> b) keeps the last phone_code request. That is the save of /AB12+CD, not
        // the earlier refused /ZZ99-XY.
        assertEquals("/AB12+CD", server.requests().stream().filter(r -> r.path.endsWith("phone_code")).reduce((a, b) -> b).get().para.optString("phoneCode"));
    }
}
