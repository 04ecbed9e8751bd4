/*
 * Opens the digital ID from the card list, which shows the no-physical-card status for these
 * accounts, and checks which certificate screen the Intent from digitalCardBtn targets for two
 * schools. openCertificate loads the list for a username and school number and returns the started
 * Intent without building its target, so each test can assert the target class first. The 074601
 * teacher gets MyCertificateActivity with a barcode bitmap drawn from the stored account. The
 * 200601 teacher gets ChiayiCertificateActivity, whose school name and background arrive from the
 * server.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.card_people.CardPeopleListActivity;

/** The digital ID, opened from the card screen (data folder certificate). */
@RunWith(RobolectricTestRunner.class)
public class MyCertificateActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("certificate");
    }

    /**
     * The two tests differ in both username and school number, and the activity that the button
     * starts differs with them.
     */
    private Intent openCertificate(String username, String schno) {
        Intent open = HomeGrid.open(server, username, schno, "web-card_fill");
        CardPeopleListActivity cards = Robolectric.buildActivity(CardPeopleListActivity.class, open).setup().get();
        TextView status = cards.findViewById(R.id.statusText);
        // The button is pressed only after the status shows no physical card, which means the list
        // has finished loading.
        AppTest.waitUntil(() -> "您目前沒有實體卡片".equals(status.getText().toString()));
        cards.findViewById(R.id.digitalCardBtn).performClick();
        return shadowOf(cards).getNextStartedActivity();
    }

    /** A teacher's ID is built from the stored account. */
    @Test
    public void teacherSeesDigitalId() {
        Intent open = openCertificate("t0001", "074601");
        assertEquals(MyCertificateActivity.class.getName(), open.getComponent().getClassName());
        MyCertificateActivity id = Robolectric.buildActivity(MyCertificateActivity.class, open).setup().get();
        assertEquals("王大明", ((TextView) id.findViewById(R.id.nameText)).getText().toString());
        assertEquals("彰化縣立青山國民小學", ((TextView) id.findViewById(R.id.schnameText)).getText().toString());
        // The barcode must be drawn into a real bitmap; the cast assumes the ImageView holds a
        // BitmapDrawable, and any other drawable fails the test with a ClassCastException.
        assertNotNull(((BitmapDrawable) ((ImageView) id.findViewById(R.id.barcodePic)).getDrawable()).getBitmap());
    }

    /** A Chiayi school's teacher gets the card image from the server. */
    @Test
    public void chiayiTeacherSeesCardFromServer() {
        Intent open = openCertificate("c0001", "200601");
        assertEquals(ChiayiCertificateActivity.class.getName(), open.getComponent().getClassName());
        ChiayiCertificateActivity id = Robolectric.buildActivity(ChiayiCertificateActivity.class, open).setup().get();
        TextView school = id.findViewById(R.id.schnameText);
        // Unlike the locally built ID, this school name arrives asynchronously and must be waited
        // for before the background is checked.
        AppTest.waitUntil(() -> "嘉義市立港坪國民小學".equals(school.getText().toString()));
        assertNotNull(((ImageView) id.findViewById(R.id.bgImage)).getDrawable());
    }
}
