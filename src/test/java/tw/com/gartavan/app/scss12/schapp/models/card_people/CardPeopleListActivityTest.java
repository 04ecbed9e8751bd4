/*
 * Drives the teacher card-reissue flow under Robolectric against a SchoolServer seeded from the
 * card_people data folder. The card list, the apply form, the payment screen and the barcode
 * screen are each built from the Intent the previous screen started. openApply brings the form to
 * its first step with the stopped card and the applicant's details loaded. choose walks the
 * cascading address spinners so that each one's list is loaded before the next is touched.
 * Assertions read both on-screen text and the rows and requests the server recorded, so the server
 * is shared state that is checked after each action.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;

/** Card reissue for a teacher whose card is stopped (data folder card_people). */
@RunWith(RobolectricTestRunner.class)
public class CardPeopleListActivityTest extends StandInTest {
    /**
     * Selects the card_people data folder for the server that these tests query through the
     * inherited server field.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("card_people");
    }

    /**
     * Opens the card list as teacher t0001 through the home grid's web-card_fill entry and waits
     * for the stopped status and the staff card type. It then follows the Intent started by the
     * apply button into CardPeopleApplyActivity. It returns only after the applicant's name is
     * filled and the card-info section is visible, so callers begin on step one with the data
     * already shown.
     */
    private CardPeopleApplyActivity openApply() {
        Intent open = HomeGrid.open(server, "t0001", "web-card_fill");
        CardPeopleListActivity list = Robolectric.buildActivity(CardPeopleListActivity.class, open).setup().get();
        TextView status = list.findViewById(R.id.statusText);
        // The list loads asynchronously, so the test waits for the stopped status before pressing
        // apply; the loaded card data decides what apply does, and the report-loss test shows
        // apply refusing while a card is in use.
        AppTest.waitUntil(() -> "已停卡".equals(status.getText().toString()));
        assertEquals("教職員證", ((TextView) list.findViewById(R.id.cardTypeText)).getText().toString());
        list.findViewById(R.id.applyBtn).performClick();
        // getNextStartedActivity consumes the recorded Intent, so it is read once and handed
        // straight to the form's controller.
        Intent apply = shadowOf(list).getNextStartedActivity();
        CardPeopleApplyActivity form = Robolectric.buildActivity(CardPeopleApplyActivity.class, apply).setup().get();
        TextView name = form.findViewById(R.id.infoNameText);
        // Both conditions are needed: the name shows that the personal data has arrived, and the
        // visible card-info layout shows that the form is on its first step.
        AppTest.waitUntil(() -> "王大明".equals(name.getText().toString())
                && form.findViewById(R.id.cardInfoLayout).getVisibility() == View.VISIBLE);
        return form;
    }

    /** Touches a spinner and picks an item, then waits until the list the choice loads is shown. */
    private static void choose(CardPeopleApplyActivity form, int id, int position, int loadsId) {
        Spinner spinner = form.findViewById(id);
        Spinner loads = loadsId == 0 ? null : form.findViewById(loadsId);
        // The adapter is kept from before the pick so the wait can tell a freshly loaded list from
        // one that was already set; with loadsId 0 there is no dependent spinner, loads is null
        // and the wait is met at once.
        Object before = loads == null ? null : loads.getAdapter();
        // A down event at (1,1) is dispatched before setSelection, so the pick follows a touch the
        // way a user's would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        // Example: picking county 1 waits until the city spinner holds a different adapter object,
        // not merely a non-null one, because an earlier adapter may already be in place.
        AppTest.waitUntil(() -> loads == null || (loads.getAdapter() != null && loads.getAdapter() != before));
    }

    /** The list, the three-step reissue form, then the fee's store barcodes. */
    @Test
    public void teacherAppliesForReissueAndGetsPaymentBarcodes() throws Exception {
        CardPeopleApplyActivity form = openApply();
        // The town-list request, marked by its getGenTown keyword, is awaited before moving on, so
        // the address data for the delivery step has been requested when that step opens.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getGenTown".equals(r.para.optString("keyword"))));
        // Step one passes validation with the fixture's data, so this click moves straight to the
        // delivery step that is asserted next.
        form.findViewById(R.id.cardInfoNextBtn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.cardDeliveryLayout).getVisibility());
        // Ticking this checkbox fills the delivery fields from the applicant's details; the name
        // assertion below confirms the copy.
        form.findViewById(R.id.cardDeliveryInfoCheckbox).performClick();
        AppTest.waitUntil(() -> true);
        assertEquals("王大明", ((EditText) form.findViewById(R.id.cardDeliveryNameEdit)).getText().toString());
        // The three picks cascade: the county loads the cities, the city loads the towns, and the
        // town (loadsId 0) loads nothing that needs waiting for.
        choose(form, R.id.cardDeliveryAddressCountySpinner, 1, R.id.cardDeliveryAddressCitySpinner);
        choose(form, R.id.cardDeliveryAddressCitySpinner, 1, R.id.cardDeliveryAddressTownSpinner);
        choose(form, R.id.cardDeliveryAddressTownSpinner, 1, 0);
        // Next on the delivery step raises a confirm dialog, and its positive button submits the
        // application.
        form.findViewById(R.id.cardDeliveryNextBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The payment screen starts only after the submission's server round trip. peek polls
        // without consuming the Intent, so the get that follows still finds it.
        AppTest.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent pay = shadowOf(form).getNextStartedActivity();
        assertEquals(CardPeoplePaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The server's stored rows show what was sent: the recipient's name and address, the
        // applicant's ID number, a fee charge and an online-payment record with its method.
        JSONObject card = server.rows("cloud_printer_card").get(0);
        assertEquals("王大明", card.optString("send_name"));
        assertTrue(card.optString("send_address").contains("彰化縣彰化市中山里"));
        assertEquals("A100000001", card.getJSONObject("basdat_data").optString("idno"));
        assertEquals("卡片補發費用", server.rows("actcharge").get(0).optString("pay_title"));
        assertEquals("tsbcon", server.rows("online_pay").get(0).optString("pay_method"));

        CardPeoplePaymentActivity payment = Robolectric.buildActivity(CardPeoplePaymentActivity.class, pay).setup().get();
        TextView fee = payment.findViewById(R.id.cardPayFeeText);
        // The fee loads asynchronously; the $100 here and the 100元 on the barcode screen are the
        // same fixture amount.
        AppTest.waitUntil(() -> "$100".equals(fee.getText().toString()));
        // The Intent started by the convenience-store button is read straight after the click,
        // without waiting.
        payment.findViewById(R.id.cardPayConvenienceBtn).performClick();
        CardPeopleCodeImageActivity codes = Robolectric.buildActivity(CardPeopleCodeImageActivity.class,
                shadowOf(payment).getNextStartedActivity()).setup().get();
        assertEquals("7460100001", ((TextView) codes.findViewById(R.id.barcodeText2)).getText().toString());
        assertEquals("100元", ((TextView) codes.findViewById(R.id.moneyText)).getText().toString());
    }

    /** The form asks for each required field with its own message. */
    @Test
    public void requiredFieldsAreAskedFor() {
        CardPeopleApplyActivity form = openApply();
        ((EditText) form.findViewById(R.id.infoEmailEdit)).setText("");
        // With the email cleared, step one stops at its first check and the dialog names the email
        // field.
        form.findViewById(R.id.cardInfoNextBtn).performClick();
        assertEquals("請輸入電子郵件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.infoEmailEdit)).setText("t0001@school.example");
        // Restoring the email lets step one pass. The delivery step's Next then stops at the empty
        // recipient name, because the copy checkbox was not ticked in this test.
        form.findViewById(R.id.cardInfoNextBtn).performClick();
        form.findViewById(R.id.cardDeliveryNextBtn).performClick();
        assertEquals("請輸入領卡人姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.cardDeliveryNameEdit)).setText("王大明");
        ((EditText) form.findViewById(R.id.cardDeliveryTelEdit)).setText("047000001");
        ((EditText) form.findViewById(R.id.cardDeliveryEmailEdit)).setText("t0001@school.example");
        // With the name, phone and email given but no county chosen, validation reaches the
        // address and asks for the county.
        form.findViewById(R.id.cardDeliveryNextBtn).performClick();
        AlertDialog county = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請選擇收件縣市", shadowOf(county).getMessage().toString());
        // No application row is written, because every attempt stopped at validation.
        assertTrue(server.rows("cloud_printer_card").isEmpty());
    }

    /**
     * The QR button asks for the camera first, then opens the scanner (the scan
     * itself needs a camera, which a test has not).
     */
    @Test
    public void qrButtonOpensScannerOnceCameraIsAllowed() {
        // This list is built without waiting for its data; the QR button is used straight away.
        CardPeopleListActivity list = Robolectric.buildActivity(CardPeopleListActivity.class,
                HomeGrid.open(server, "t0001", "web-card_fill")).setup().get();
        list.findViewById(R.id.qrcodeBtn).performClick();
        // Without the camera permission, the first click requests CAMERA rather than starting the
        // scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        Intent asked = shadowOf(list).getNextStartedActivity();
        // Some Intent may have been started, and the check allows one with a null component, but
        // it must not target the scanner; the null read that follows shows that nothing else was
        // queued.
        assertTrue(asked.getComponent() == null || !QrcodeCheckActivity.class.getName().equals(asked.getComponent().getClassName()));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        // Once CAMERA is granted on the shadow application, the second click skips the request and
        // starts QrcodeCheckActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.qrcodeBtn).performClick();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(QrcodeCheckActivity.class.getName(), scan.getComponent().getClassName());
        QrcodeCheckActivity scanner = Robolectric.buildActivity(QrcodeCheckActivity.class, scan).setup().get();
        // The scanner screen builds, but its QR layout stays INVISIBLE because the test runtime
        // has no camera.
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.qrcodeLayout).getVisibility());
    }
}
