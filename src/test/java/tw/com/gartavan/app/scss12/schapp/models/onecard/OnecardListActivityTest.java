/*
 * A single test opens OnecardListActivity as parent p0001 and checks the card's balance, the month
 * summary and transaction rows for months picked on the month bar. The summary text is the signal
 * that each load has finished. The picker dialog always starts on the current year, so the test
 * steps its year back before choosing a month. leftBtn then moves one month earlier and reloads.
 */
package tw.com.gartavan.app.scss12.schapp.models.onecard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class OnecardListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("onecard");
    }

    /**
     * A parent sees the child's card balance and a month's transactions (place, time,
     * amount), picked on the month bar, then only the transactions of the month before.
     */
    @Test
    public void parentSeesBalanceAndTransactions() {
        Intent open = HomeGrid.open(server, "p0001", "onecard");
        OnecardListActivity card = Robolectric.buildActivity(OnecardListActivity.class, open).setup().get();
        RecyclerView rows = card.findViewById(R.id.listRecycle);
        TextView total = card.findViewById(R.id.onecardTotalText);
        // The first load covers the current month, which holds no transactions, so the summary
        // shows zero count and zero total.
        AppTest.waitUntil(() -> total.getText().toString().equals("張志明本月共有0筆消費，總金額0元"));

        // the parent picks October 2024 on the month bar (its picker opens on this year)
        card.findViewById(R.id.modeldatebarLayout).findViewById(R.id.titleText).performClick();
        AlertDialog picker = AppTest.dialog(AlertDialog.class);
        // ScreenViews.find returns the first Button in the dialog, which the test uses as the
        // previous-year button.
        Button previousYear = ScreenViews.find(picker.getWindow().getDecorView(), Button.class);
        // The loop runs Year.now() minus the bound times, and not at all once the current year
        // equals the bound.
        for (int year = Year.now().getValue(); year > 2024; year--) {
            previousYear.performClick();
        }
        // Child index 9 of the picker's grid is clicked to pick the month.
        ScreenViews.find(picker.getWindow().getDecorView(), GridLayout.class).getChildAt(9).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Worked numbers: the month holds two transactions whose total is 1,250. Row 1 costs 1200,
        // so row 0 costs 50, and the balance text reads 368.
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("368", ((TextView) card.findViewById(R.id.onecardText)).getText().toString());
        assertEquals("張志明本月共有2筆消費，總金額1,250元", total.getText().toString());
        View row = HomeGrid.row(rows, 1);
        assertEquals("便利商店", ((TextView) row.findViewById(R.id.placeText)).getText().toString());
        assertEquals("2024-10-03 07:40", ((TextView) row.findViewById(R.id.timeText)).getText().toString());
        assertEquals("1200", ((TextView) row.findViewById(R.id.costText)).getText().toString());

        // the month before: its one transaction alone
        card.findViewById(R.id.leftBtn).performClick();
        AppTest.waitUntil(() -> total.getText().toString().equals("張志明本月共有1筆消費，總金額30元"));
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("圖書館影印", ((TextView) HomeGrid.row(rows, 0).findViewById(R.id.placeText)).getText().toString());
    }
}
