package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.HomeGrid;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** IPoint for a parent whose child earns points (data folder ipoint_new/par: child 1002 has 100 points left). */
@RunWith(RobolectricTestRunner.class)
public class IpointMainActivityTest extends StandInTest {
    /**
     * Supplies the server that StandInTest exposes as server; every test in the class reads the
     * same data folder.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("ipoint_new/par");
    }

    /** The only activity opens at once: the child's points of the month. */
    private IpointMainActivity openMain() {
        // The grid item web-ipoint opened as user p0001 yields the Intent for the list screen.
        Intent open = HomeGrid.open(server, "p0001", "web-ipoint");
        IpointListActivity list = Robolectric.buildActivity(IpointListActivity.class, open).setup().get();
        // The list screen starts the main screen only after a reply, so this waits until something
        // was started; peek leaves it queued for the get below.
        AppTest.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        IpointMainActivity main = Robolectric.buildActivity(IpointMainActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView month = main.findViewById(R.id.tv_point_record);
        // The month's total arrives after setup; 120 is the figure the data folder gives for this
        // month.
        AppTest.waitUntil(() -> "120".equals(month.getText().toString()));
        assertEquals("本月獲得", ((TextView) main.findViewById(R.id.tv_point_record_title)).getText().toString());
        return main;
    }

    /** A parent gives the child points for a reason open to parents. */
    @Test
    public void parentGivesChildPoints() throws Exception {
        IpointMainActivity main = openMain();
        assertEquals("家長給點", ((TextView) main.findViewById(R.id.tv_btn_red)).getText().toString());
        // btn_red is the parent's give key, labelled just above.
        main.findViewById(R.id.btn_red).performClick();
        IpointReasonActivity reasons = Robolectric.buildActivity(IpointReasonActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = reasons.findViewById(R.id.recyclerView);
        // The data offers one reason open to parents, and the list is empty until the reply comes.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        HomeGrid.row(list, 0).findViewById(R.id.layout).performClick();
        // Tapping the row itself must leave the list at one row before its own give key is used.
        assertEquals(1, list.getAdapter().getItemCount());
        HomeGrid.row(list, 0).findViewById(R.id.btn_give).performClick();
        IpointGiveActivity give = Robolectric.buildActivity(IpointGiveActivity.class,
                shadowOf(reasons).getNextStartedActivity()).setup().get();
        give.findViewById(R.id.linear_send).performClick();
        // The confirm dialog names the child and the total of 5 points to be given.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定將點數核發給張志明？\n總計將核發出5點。", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The give screen finishes only after the server accepts the give, so the toast and the
        // stored row are checked after this.
        AppTest.waitUntil(give::isFinishing);
        assertEquals("給點成功", ShadowToast.getTextOfLatestToast());
        // Row 1 of the server's record table is expected to hold the new give, with the permitting
        // and giving ids.
        JSONObject given = server.rows("record").get(1);
        assertEquals("C100000003", given.optString("permit_idno"));
        assertEquals("E100000005", given.optString("give_idno"));
    }

    /** The blue key 查詢學生 opens the student search, as the search key does. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void blueKeySearchesStudents() {
        IpointMainActivity main = openMain();
        View blue = main.findViewById(R.id.btn_blue);
        // Scrolls the key into view, so the touch lands on it and not outside the visible area.
        blue.requestRectangleOnScreen(new Rect(0, 0, blue.getWidth(), blue.getHeight()), true);
        // A real touch at the key's place, not performClick, so the screen's own touch handling is
        // what opens the search.
        ScreenViews.touchAt(main, blue);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(IpointSearchActivity.class.getName(), search.getComponent().getClassName());
    }

    /** The class's students to pick for a prize, started as the blue key on duty would (class 101). */
    @Test
    public void classStudentsAreListed() throws Exception {
        // Its returned Intent is not used; the call is made for what it sets up before the choose
        // screen is built directly.
        HomeGrid.open(server, "p0001", "web-ipoint");
        // The first ipoint row, as JSON, stands for the item the blue key would pass, with class
        // 101.
        Intent open = new Intent().putExtra("data", server.rows("ipoint").get(0).toString()).putExtra("classid", "101");
        IpointClsTeaChooseActivity choose = Robolectric.buildActivity(IpointClsTeaChooseActivity.class, open).setup().get();
        assertEquals("學生兌換", ((TextView) choose.findViewById(R.id.tv_title)).getText().toString());
        // Row 1 is the class's second student.
        View second = ScreenViews.row(choose.findViewById(R.id.recyclerView), 1);
        assertEquals("一年一班 2號 張志明 男", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
    }

    /**
     * Opens the prize screen with func_btn2 and waits for its two gifts and for the request with
     * get_valid_point set to 1, so the points left are known before any exchange.
     */
    private IpointAwdActivity openPrizes(IpointMainActivity main) {
        main.findViewById(R.id.func_btn2).performClick();
        IpointAwdActivity prizes = Robolectric.buildActivity(IpointAwdActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView gifts = prizes.findViewById(R.id.recyclerViewGift);
        AppTest.waitUntil(() -> gifts.getAdapter().getItemCount() == 2);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "1".equals(r.para.optString("get_valid_point"))));
        AppTest.waitUntil(() -> true);
        return prizes;
    }

    /** A prize is exchanged with the child's points; more than the points left is refused. */
    @Test
    public void parentExchangesPrize() {
        IpointAwdActivity prizes = openPrizes(openMain());
        RecyclerView gifts = prizes.findViewById(R.id.recyclerViewGift);
        // At the second gift, one press of plus already costs more than the 100 points left, so
        // confirm is refused with the shortage message.
        HomeGrid.row(gifts, 1).findViewById(R.id.btn_exchange).performClick();
        AlertDialog book = ShadowAlertDialog.getLatestAlertDialog();
        book.findViewById(R.id.btn_plus).performClick();
        book.findViewById(R.id.cardview_confirm).performClick();
        assertEquals("您的點數不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        book.dismiss();

        // With the first gift, two presses bring the quantity to the 2 that is stored; the cost of
        // 60 then works out to 30 a piece.
        HomeGrid.row(gifts, 0).findViewById(R.id.btn_exchange).performClick();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        box.findViewById(R.id.btn_plus).performClick();
        box.findViewById(R.id.btn_plus).performClick();
        // The first confirm shows the cost and the second one sends the exchange.
        box.findViewById(R.id.cardview_confirm).performClick();
        assertEquals("60點", ((TextView) box.findViewById(R.id.confirm_cost)).getText().toString());
        box.findViewById(R.id.cardview_confirm).performClick();
        AppTest.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // Row 3 of the exch table is expected to be this exchange.
        JSONObject exchange = server.rows("exch").get(3);
        assertEquals("C1", exchange.optString("commodity_uuids"));
        assertEquals("2", exchange.optString("exchange_quantitys"));
        assertEquals("C100000003", exchange.optString("exchange_idno"));
    }

    /** The bid dialog of the one prize on the bid tab. */
    private AlertDialog openBid() {
        IpointAwdActivity prizes = openPrizes(openMain());
        // tv_awd_bid switches to the bid tab, whose list shows only after its own reply.
        prizes.findViewById(R.id.tv_awd_bid).performClick();
        RecyclerView bids = prizes.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> bids.getVisibility() == View.VISIBLE && bids.getAdapter().getItemCount() == 1);
        HomeGrid.row(bids, 0).findViewById(R.id.tv_bid).performClick();
        AlertDialog bid = ShadowAlertDialog.getLatestAlertDialog();
        return bid;
    }

    /** A bid for a prize, which must beat the highest bid. */
    @Test
    public void parentBidsForPrize() {
        AlertDialog bid = openBid();
        ((EditText) bid.findViewById(R.id.edit_point)).setText("60");
        bid.findViewById(R.id.cardview_confirm).performClick();
        assertEquals("競標點數不可低於60", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) bid.findViewById(R.id.edit_point)).setText("70");
        bid.findViewById(R.id.cardview_confirm).performClick();
        AppTest.waitUntil(() -> "競標成功".equals(ShadowToast.getTextOfLatestToast()));
        // The accepted bid lands in row 3 of the exch table with its 70 points.
        assertEquals(70, server.rows("exch").get(3).optInt("bid_point"));
    }

    /** The bid's plus and minus keys leave an emptied point field as it is. */
    @Test
    public void bidKeysOnEmptyField() {
        AlertDialog bid = openBid();
        ((EditText) bid.findViewById(R.id.edit_point)).setText("");
        // Both keys must leave an empty field empty rather than fill in a number or fail on the
        // empty text.
        bid.findViewById(R.id.cardview_plus).performClick();
        bid.findViewById(R.id.cardview_less).performClick();
        assertEquals("", ((EditText) bid.findViewById(R.id.edit_point)).getText().toString());
    }

    /** The child's records; the point header, rebuilt by the balance reply, reloads the point record. */
    @Test
    public void recordHeaderRefreshesAfterBalance() {
        IpointMainActivity main = openMain();
        main.findViewById(R.id.func_btn1).performClick();
        // mypoint is forced to 0, so the 100 shown below can only come from the balance reply.
        IpointRecordActivity record = Robolectric.buildActivity(IpointRecordActivity.class,
                shadowOf(main).getNextStartedActivity().putExtra("mypoint", 0)).setup().get();
        AppTest.waitUntil(() -> "100".equals(((TextView) record.findViewById(R.id.tv_point_total)).getText().toString()));
        // Tapping the point header must send a getPointRecord request again.
        record.findViewById(R.id.layout_point).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getPointRecord".equals(r.para.optString("method"))));
    }
}
