package tw.com.gartavan.app.scss12.schapp.models.onecard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;

@RunWith(RobolectricTestRunner.class)
public class OnecardListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("onecard");
    }

    /** onecard.1: a parent sees the child's card balance and the month's transactions (place, time, amount), then asks for the month before. */
    @Test
    public void parentSeesBalanceAndTransactions() {
        Intent open = HomeGrid.open(server, "p0001", "onecard");
        OnecardListActivity card = Robolectric.buildActivity(OnecardListActivity.class, open).setup().get();
        RecyclerView rows = card.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("368", ((TextView) card.findViewById(R.id.onecardText)).getText().toString());
        assertEquals("張志明本月共有2筆消費，總金額1,250元",
                ((TextView) card.findViewById(R.id.onecardTotalText)).getText().toString());
        View row = HomeGrid.row(rows, 1);
        assertEquals("便利商店", ((TextView) row.findViewById(R.id.placeText)).getText().toString());
        assertEquals("2024-10-03 07:40", ((TextView) row.findViewById(R.id.timeText)).getText().toString());
        assertEquals("1200", ((TextView) row.findViewById(R.id.costText)).getText().toString());

        long calls = server.requests().stream().filter(r -> r.path.endsWith("ipass/select")).count();
        card.findViewById(R.id.leftBtn).performClick();
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("ipass/select")).count() > calls);
        SchoolServer.Request sent = server.requests().stream().filter(r -> r.path.endsWith("ipass/select")).skip(calls).findFirst().get();
        assertEquals(YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM")), sent.para.optString("sdate"));
    }
}
