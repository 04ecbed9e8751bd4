/*
 * Tests the report-loss path for a teacher who holds two cards, using the card_people/active data.
 * It covers the list refusing apply, paging to the staff card, the card's large view, and the loss
 * form with its refund fields. The list and the form are linked by the Intent that the confirm
 * dialog starts. message() reads whichever alert dialog the last click raised, so each use must
 * come right after that click. The outcome is checked in the stored card_entity row once the form
 * finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;

/** A teacher with a stopped and a card in use (data folder card_people/active). */
@RunWith(RobolectricTestRunner.class)
public class CardPeopleReportLossActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // The active data holds a card in use alongside a stopped one, which is why apply is
        // refused below.
        return AppTest.server("card_people/active");
    }

    private static String message() {
        // This reflects only the most recent alert dialog, so it must be called right after the
        // click under test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * No reissue while a card is in use; the card in use is viewed large and
     * reported lost with a refund by transfer, after the phone number the refund needs.
     */
    @Test
    public void teacherReportsCardLost() throws Exception {
        Intent open = HomeGrid.open(server, "t0001", "web-card_fill");
        CardPeopleListActivity list = Robolectric.buildActivity(CardPeopleListActivity.class, open).setup().get();
        TextView type = list.findViewById(R.id.cardTypeText);
        // The first page shows the student card; waiting for its type shows that the list has
        // loaded before apply is tried.
        AppTest.waitUntil(() -> "學生證".equals(type.getText().toString()));
        list.findViewById(R.id.applyBtn).performClick();
        // Apply is refused with a dialog while a card is in use, even though the data also holds a
        // stopped card.
        assertEquals("您尚有開卡使用中的卡片，不可申請補發卡。", message());

        ((ViewPager) list.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Paging to item 1 shows the staff card, so the scale and report-loss buttons below are
        // pressed with that card shown.
        AppTest.waitUntil(() -> "教職員證".equals(type.getText().toString()));
        list.findViewById(R.id.scaleBtn).performClick();
        Intent large = shadowOf(list).getNextStartedActivity();
        assertEquals(CardPeopleLandCardViewActivity.class.getName(), large.getComponent().getClassName());
        // The large view is only built from the Intent to check that it starts; nothing on it is
        // asserted.
        Robolectric.buildActivity(CardPeopleLandCardViewActivity.class, large).setup();

        list.findViewById(R.id.reportLossBtn).performClick();
        // The report-loss button raises a custom dialog whose confirmBtn starts the loss form.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        Intent report = shadowOf(list).getNextStartedActivity();
        CardPeopleReportLossActivity form = Robolectric.buildActivity(CardPeopleReportLossActivity.class, report).setup().get();
        TextView bank = form.findViewById(R.id.banknameText);
        // The form loads the bank name itself; waiting for it makes sure the refund data is
        // present before any input.
        AppTest.waitUntil(() -> "臺灣銀行".equals(bank.getText().toString()));

        ((RadioButton) form.findViewById(R.id.refundRadio)).setChecked(true);
        // Choosing a refund without a phone number is refused, because the refund needs a number
        // to contact.
        form.findViewById(R.id.reportLossBtn).performClick();
        assertEquals("請填寫連絡電話", message());

        ((EditText) form.findViewById(R.id.edit_tel)).setText("0912000001");
        ((RadioButton) form.findViewById(R.id.transferRadio)).setChecked(true);
        ((EditText) form.findViewById(R.id.nameEdit)).setText("王大明");
        ((EditText) form.findViewById(R.id.branchEdit)).setText("0123");
        ((EditText) form.findViewById(R.id.branchNameEdit)).setText("彰化分行");
        ((EditText) form.findViewById(R.id.accountEdit)).setText("012345678901");
        // With the phone number, the transfer details and the account filled in, validation passes
        // and a confirm dialog asks whether to stop the card.
        form.findViewById(R.id.reportLossBtn).performClick();
        assertEquals("確認是否停卡", message());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form finishes once the stop succeeds; the toast and the card_entity row then show
        // the result.
        AppTest.waitUntil(form::isFinishing);
        assertEquals("停卡成功", ShadowToast.getTextOfLatestToast());
        JSONObject entity = server.rows("card_entity").get(0);
        assertEquals("1", entity.optString("ispay"));
        assertEquals("004", entity.optString("bank_no"));
        assertEquals("遺失補發", entity.optString("stop_type"));
        // Only the last four digits of the account are asserted, so any form of the stored value
        // that keeps those digits at the end passes.
        assertTrue(entity.optString("bank_account").endsWith("8901"));
    }
}
