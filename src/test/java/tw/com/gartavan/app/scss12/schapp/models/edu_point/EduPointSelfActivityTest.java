/*
 * Robolectric tests cover the edu-point module for a teacher whose seeded balance is 120 points.
 * openSelf opens the self screen from the home grid intent for "web-edu-point" and waits for that
 * balance. Each later screen is built with buildActivity from the intent the previous screen
 * recorded, because Robolectric records started activities instead of launching them. The tests
 * walk the records and events screens, a product exchange through its chain of dialogs, the
 * refusal rules, and the drawer's statistics and exchange-management screens.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The edu-point module of a teacher with 120 points (data folder edu_point). */
@RunWith(RobolectricTestRunner.class)
public class EduPointSelfActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_point");
    }

    /**
     * Builds the self screen and returns only after nowPointText shows the seeded balance "120",
     * so callers never see an unloaded screen.
     */
    private EduPointSelfActivity openSelf() {
        Intent open = HomeGrid.open(server, "t0001", "web-edu-point");
        EduPointSelfActivity self = Robolectric.buildActivity(EduPointSelfActivity.class, open).setup().get();
        TextView points = self.findViewById(R.id.nowPointText);
        AppTest.waitUntil(() -> "120".equals(points.getText().toString()));
        return self;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper one second ahead, so that delayed posts such as the next dialog in the
     * exchange chain run before the following click.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** My points, this month's records, a month's history, more events and records. */
    @Test
    public void teacherSeesPointsRecordsAndEvents() {
        EduPointSelfActivity self = openSelf();
        RecyclerView records = self.findViewById(R.id.recyclerView);
        // The first list holds this month's two seeded records; row 0 shows "+5".
        assertEquals(2, records.getAdapter().getItemCount());
        assertEquals("+5", text(HomeGrid.row(records, 0), R.id.recordPointText));
        TextView events = self.findViewById(R.id.eventCountText);
        AppTest.waitUntil(() -> "積點活動(2)".equals(events.getText().toString()));

        // Tab 1 switches the list to a month's history, which holds one row. Its bonusMoreBtn
        // opens a dialog whose list is filled later, so the wait covers both the dialog and its
        // recyclerView.
        HomeGrid.tag(self, 1);
        AppTest.waitUntil(() -> records.getAdapter().getItemCount() == 1);
        HomeGrid.row(records, 0).findViewById(R.id.bonusMoreBtn).performClick();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView) != null);
        RecyclerView month = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView);
        assertEquals(1, month.getAdapter().getItemCount());

        self.findViewById(R.id.eventMoreBtn).performClick();
        // The intent recorded by eventMoreBtn is launched by hand. Its event count must match the
        // self screen's "積點活動(2)".
        EduPointEventMoreActivity more = Robolectric.buildActivity(EduPointEventMoreActivity.class,
                shadowOf(self).getNextStartedActivity()).setup().get();
        TextView count = more.findViewById(R.id.eventCountText);
        AppTest.waitUntil(() -> "積點活動(2)".equals(count.getText().toString()));

        self.findViewById(R.id.recordMoreBtn).performClick();
        EduPointRecordMoreActivity history = Robolectric.buildActivity(EduPointRecordMoreActivity.class,
                shadowOf(self).getNextStartedActivity()).setup().get();
        RecyclerView all = history.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> all.getAdapter().getItemCount() == 2);
        // The history screen first lists both records. Tab 2 narrows it to one record, whose
        // productTextView names the exchanged product.
        HomeGrid.tag(history, 2);
        AppTest.waitUntil(() -> all.getAdapter().getItemCount() == 1);
        assertEquals("文具禮券", text(HomeGrid.row(all, 0), R.id.productTextView));
    }

    /** A product is exchanged for points after two confirmations. */
    @Test
    public void teacherExchangesPointsForProduct() {
        EduPointSelfActivity self = openSelf();
        self.findViewById(R.id.changeBtn).performClick();
        EduPointProductActivity shop = Robolectric.buildActivity(EduPointProductActivity.class,
                shadowOf(self).getNextStartedActivity()).setup().get();
        RecyclerView products = shop.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> products.getAdapter().getItemCount() == 3);

        // Row 0's product opens the trade dialog. One addBtn press makes pointText read "100".
        // Three goBtn presses then move through the trade dialog and the next two dialogs, with a
        // one-second advance between presses so each new dialog exists before it is clicked.
        HomeGrid.row(products, 0).findViewById(R.id.layout).performClick();
        AlertDialog trade = ShadowAlertDialog.getLatestAlertDialog();
        trade.findViewById(R.id.addBtn).performClick();
        assertEquals("100", text(trade.getWindow().getDecorView(), R.id.pointText));
        later();
        trade.findViewById(R.id.goBtn).performClick();
        later();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.goBtn).performClick();
        later();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.goBtn).performClick();
        // The last dialog shows memo text only after the exchange has been answered, hence the
        // wait. The stored product_count then reads "2".
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.memo) != null);
        assertEquals("請至學務處領取", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.memo));
        assertEquals("2", server.rows("product").get(0).optString("product_count"));
    }

    /** Too few points, or a product not yet open, is refused with the code's own message. */
    @Test
    public void exchangeRulesAreChecked() {
        EduPointSelfActivity self = openSelf();
        self.findViewById(R.id.changeBtn).performClick();
        EduPointProductActivity shop = Robolectric.buildActivity(EduPointProductActivity.class,
                shadowOf(self).getNextStartedActivity()).setup().get();
        RecyclerView products = shop.findViewById(R.id.recyclerView);
        TextView points = shop.findViewById(R.id.pointText);
        // The refusal checks depend on both the product list and the shop's balance, so the wait
        // covers both.
        AppTest.waitUntil(() -> products.getAdapter().getItemCount() == 3 && "120".equals(points.getText().toString()));
        HomeGrid.row(products, 1).findViewById(R.id.layout).performClick();
        // Product 1 is refused at the dialog's goBtn with "點數不足".
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.goBtn).performClick();
        assertEquals("點數不足", ShadowToast.getTextOfLatestToast());
        // Product 2 is refused at the row click itself, with a toast and no trade dialog.
        HomeGrid.row(products, 2).findViewById(R.id.layout).performClick();
        assertEquals("尚未開放兌換，敬請期待。", ShadowToast.getTextOfLatestToast());
        // product_count of product 1 stays empty, so the refused attempt stored nothing.
        assertEquals("", server.rows("product").get(1).optString("product_count"));
    }

    /** From the drawer, event statistics by school, and the exchange management. */
    @Test
    public void teacherOpensStatisticsAndExchangeManagement() {
        EduPointSelfActivity self = openSelf();
        // Drawer row 1 leads to the event statistics screen, and drawer row 2 of that screen leads
        // to exchange management.
        HomeGrid.row(self.findViewById(R.id.nav_RecyclerView), 1).performClick();
        Intent open = shadowOf(self).getNextStartedActivity();
        EduPointStatEventActivity stat = Robolectric.buildActivity(EduPointStatEventActivity.class, open).setup().get();
        RecyclerView events = stat.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> events.getAdapter().getItemCount() == 1);
        assertEquals("35人", text(stat.getWindow().getDecorView(), R.id.memberCountText));
        HomeGrid.row(events, 0).findViewById(R.id.layout).performClick();
        EduPointStatSchoolActivity schools = Robolectric.buildActivity(EduPointStatSchoolActivity.class,
                shadowOf(stat).getNextStartedActivity()).setup().get();
        RecyclerView rows = schools.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("彰化縣立青山國民小學", text(HomeGrid.row(rows, 0), R.id.schnameText));
        // Clicking titleText records an intent for the event detail screen. The test only checks
        // that the screen can be built from it.
        schools.findViewById(R.id.titleText).performClick();
        Robolectric.buildActivity(EduPointEventDetailActivity.class, shadowOf(schools).getNextStartedActivity()).setup();

        HomeGrid.row(stat.findViewById(R.id.nav_RecyclerView), 2).performClick();
        EduPointTradeActivity trade = Robolectric.buildActivity(EduPointTradeActivity.class,
                shadowOf(stat).getNextStartedActivity()).setup().get();
        RecyclerView products = trade.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> products.getAdapter().getItemCount() == 3);
        assertEquals("16份", text(trade.getWindow().getDecorView(), R.id.remainCountText));
    }
}
