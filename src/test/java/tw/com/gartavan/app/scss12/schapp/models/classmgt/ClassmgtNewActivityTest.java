/*
 * Exercises room booking, starting from ClassmgtNewActivity and the screens it starts, against
 * servers seeded from the classmgt and classmgt_user data folders. Each test calls open, which
 * starts a fresh server, signs in through the home page and taps the web-classmgt entry; @After
 * stops that server. Screens are chained by building each started Intent. Assertions read both the
 * rows shown, through Rows and the recursive textShown search, and the requests and rows the
 * server recorded. The tests reveal booking status codes: 1 for approved, 2 for returned and 3 for
 * cancelled.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** 場地預約: the day's bookings, cancelling, reserving, a day's record, approvals, rooms and iBeacons. */
@RunWith(RobolectricTestRunner.class)
public class ClassmgtNewActivityTest {
    /**
     * Set by open for each test and stopped after it, so every test works against its own server.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the server for the given data folder and opens the signed-in home page for username
     * with the web-classmgt entry. It then builds ClassmgtNewActivity from the Intent that tapping
     * that entry yields.
     */
    private ClassmgtNewActivity open(String data, String username) throws Exception {
        server = AppTest.server(data);
        HomePageNewActivity home = SignedInHome.open(server, username, "web-classmgt");
        return Robolectric.buildActivity(ClassmgtNewActivity.class, SignedInHome.tap(home, "web-classmgt")).setup().get();
    }

    /**
     * Months are passed 1-based and converted to DatePickerDialog's 0-based month, so
     * pickDate(2099, 3, 1) sets March 1, 2099 before confirming.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
    }

    /** The pending count, a day's bookings by room, and cancelling one's own booking. */
    @Test
    public void managerSeesDayFiltersAndCancels() throws Exception {
        ClassmgtNewActivity list = open("classmgt", "t0002");
        TextView pending = list.findViewById(R.id.review_text);
        // The pending-count text is the first sign that the list has loaded; the classmgt data
        // gives two pending bookings.
        AppTest.waitUntil(() -> "您有2筆預約待審核".equals(pending.getText().toString()));

        // Tapping the title opens the date picker that pickDate then drives.
        list.findViewById(R.id.titleText).performClick();
        pickDate(2099, 3, 1);
        RecyclerView day = list.findViewById(R.id.RecyclerView);
        // two bookings and the blank row that pads the end
        AppTest.waitUntil(() -> day.getAdapter().getItemCount() == 3);
        View first = Rows.view(day, 0);
        assertEquals("電腦教室 第一節", ((TextView) first.findViewById(R.id.preclassname_text)).getText().toString());
        assertEquals("已核准", ((TextView) first.findViewById(R.id.status_text)).getText().toString());

        // The filter dialog lists rooms as tags. Tapping the first tag and confirming narrows the
        // day to that room, named in tv_choose, and the row count drops from 3 to 2.
        list.findViewById(R.id.img_filter).performClick();
        AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) rooms.findViewById(R.id.tagflow_34)).getChildAt(0).performClick();
        rooms.findViewById(R.id.card_confirm).performClick();
        assertEquals("視聽教室", ((TextView) list.findViewById(R.id.tv_choose)).getText().toString());
        assertEquals(2, day.getAdapter().getItemCount());

        // Clearing the filter brings back the full day before the first row's delete is pressed.
        list.findViewById(R.id.img_cancel_choose).performClick();
        Rows.view(day, 0).findViewById(R.id.delete_btn).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        // A cancellation is sent as an update to classmgt_scadat_by_check, and the first such
        // request is the one checked for the booking id and status 3.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("classmgt_scadat_by_check/update")));
        JSONObject cancel = server.requests().stream().filter(r -> r.path.endsWith("classmgt_scadat_by_check/update")).findFirst().get().para;
        assertEquals(1, cancel.getJSONArray("scadat_ids").getInt(0));
        assertEquals("3", cancel.getString("status"));
    }

    /** Reserving a room for a lesson of a day, after its availability check. */
    @Test
    public void reservesRoomForLesson() throws Exception {
        ClassmgtNewActivity list = open("classmgt", "t0002");
        list.findViewById(R.id.add_btn).performClick();
        Classmgt_reservation form = Robolectric.buildActivity(Classmgt_reservation.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The form fetches nabslsn and lsnsub2 data when it starts, and both requests are awaited
        // before the test interacts with it.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("nabslsn/select")));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("lsnsub2/select")));

        // Sending before a time is chosen passes the confirm dialog but is then refused with the
        // select_time toast.
        form.findViewById(R.id.reservation_send).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.select_time), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.columns_reservation_place).performClick();
        ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tagflow_12)).getChildAt(0).performClick();
        assertEquals("電腦教室(節次)", ((TextView) form.findViewById(R.id.reservation_place)).getText().toString());
        form.findViewById(R.id.columns_reservation_date).performClick();
        pickDate(2099, 3, 9);
        // the lessons of that day, once they are fetched
        AlertDialog[] lessons = new AlertDialog[1];
        AppTest.waitUntil(() -> (lessons[0] = ShadowAlertDialog.getLatestAlertDialog()).isShowing() && lessons[0].getListView() != null);
        // Item 1 is the day's second lesson; the check request below shows it starting at 0905,
        // and it is saved as sectno 2.
        shadowOf(lessons[0]).clickOnItem(1);
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        TextView free = form.findViewById(R.id.reservation_date_check);
        // The availability check runs after the lesson pick, and the test waits for the
        // availability text to show the bookable state.
        AppTest.waitUntil(() -> "可預約".equals(free.getText().toString()));
        // The check request carries the start time as HHmm and the date as yyyyMMdd, here 0905 and
        // 20990309 for the pick above.
        JSONObject check = server.requests().stream().filter(r -> r.path.endsWith("classmgt_scadat_ischeck/select")).findFirst().get().para;
        assertEquals("0905", check.getString("stime"));
        assertEquals("20990309", check.getString("scadat_date"));

        ((EditText) form.findViewById(R.id.reservation_title)).setText("科展練習");
        ((EditText) form.findViewById(R.id.reservation_reason)).setText("科展隊練習");
        // With the title and reason set, sending passes and the form finishes after the save.
        form.findViewById(R.id.reservation_send).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(form::isFinishing);
        assertEquals(form.getString(R.string.classmgt_apply_success), ShadowToast.getTextOfLatestToast());
        // The saved row is found by its title rather than its position, because the table holds
        // other bookings.
        JSONObject saved = server.rows("classmgt_scadat").stream().filter(r -> "科展練習".equals(r.optString("title"))).findFirst().get();
        assertEquals("20990309", saved.getString("scadat_date"));
        assertEquals(11, saved.getInt("lsnsubid"));
        assertEquals("2", saved.getString("sectno"));
        // participant is checked by containment, so only the presence of that ID number matters,
        // not how the field is formatted.
        assertTrue(saved.getString("participant").contains("A100000005"));
    }

    /** The bookings of a room's day, as the reservation form opens them. */
    @Test
    public void showsDayRecordOfPlace() throws Exception {
        // open is called only to start the server and sign in. The record screen is built directly
        // with the date and place extras that the reservation form passes.
        open("classmgt", "t0002");
        Classmgt_record record = Robolectric.buildActivity(Classmgt_record.class, new Intent()
                .putExtra("date", "20990301").putExtra("place", "電腦教室")).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("classmgt_scadat/select")
                && "20990301".equals(r.para.optString("scadat_date"))));
        // The bookings may appear in any kind of list, so textShown searches the whole view tree
        // until the text appears.
        AppTest.waitUntil(() -> textShown(record, "資訊課"));
    }

    /** Approving a pending booking; one that clashes offers to return it. */
    @Test
    public void managerApprovesAndReturnsOnClash() throws Exception {
        ClassmgtNewActivity list = open("classmgt", "t0002");
        View review = list.findViewById(R.id.review_layout);
        // The review layout becomes visible here because bookings are waiting for this manager;
        // for the plain teacher in the last test it stays GONE.
        AppTest.waitUntil(() -> review.getVisibility() == View.VISIBLE);
        review.performClick();
        Classmgt_verification verify = Robolectric.buildActivity(Classmgt_verification.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView pending = verify.findViewById(R.id.listView);
        // a date header and the two bookings of 2099-03-02
        AppTest.waitUntil(() -> pending.getAdapter().getCount() == 3);
        // Position 0 is the date header, so the first booking is at position 1.
        View first = pending.getAdapter().getView(1, null, pending);
        assertEquals("程式社", ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.findViewById(R.id.approve).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> verify.getString(R.string.classmgt_review_success).equals(ShadowToast.getTextOfLatestToast()));
        // Approval is stored as status 1, and the approved booking leaves the list, so three
        // entries become two.
        assertEquals("1", server.rows("classmgt_scadat_by_check").get(0).getString("status"));
        assertEquals(2, pending.getAdapter().getCount());

        // Approving the remaining booking clashes with an existing one. The clash dialog is found
        // by AppTest.dialog's predicate on its reject button, not as the latest dialog, because a
        // confirm dialog came just before it.
        pending.getAdapter().getView(1, null, pending).findViewById(R.id.approve).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog clash = AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.reject) != null);
        assertEquals("電腦教室", ((TextView) clash.findViewById(R.id.place)).getText().toString());
        clash.findViewById(R.id.reject).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        // Returning the booking sends status 2, and the first request with that status must name
        // booking 6.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "2".equals(r.para.optString("status"))));
        assertEquals(6, server.requests().stream().filter(r -> "2".equals(r.para.optString("status"))).findFirst().get()
                .para.getJSONArray("scadat_ids").getInt(0));
    }

    /** The rooms managed, a remote door opening and a room's use record. */
    @Test
    public void managesRoomsOpensDoorAndSeesUse() throws Exception {
        ClassmgtNewActivity list = open("classmgt", "t0002");
        ScreenViews.pause();
        // The menu dialog offers room management and iBeacon settings; btn_toMgt starts
        // ClassmgtActivity.
        list.findViewById(R.id.doMenuText).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_toMgt).performClick();
        ClassmgtActivity rooms = Robolectric.buildActivity(ClassmgtActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView roomList = rooms.findViewById(R.id.listView_administration);
        AppTest.waitUntil(() -> roomList.getAdapter() != null && roomList.getAdapter().getCount() == 1);
        View room = roomList.getAdapter().getView(0, null, roomList);
        // The classmgt data holds a single managed room whose row shows its manager and an
        // open-door button.
        assertEquals("管理人：李主任", ((TextView) room.findViewById(R.id.administration_people)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.administration_openDoor).getVisibility());
        // Opening the door asks for confirmation; the server then records openmode 03 and a
        // success dialog appears.
        room.findViewById(R.id.administration_openDoor).performClick();
        SignedInHome.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> SignedInHome.dialog("遠端開門成功") != null);
        assertEquals("03", server.rows("remote_open_door").get(0).getString("openmode"));

        room.findViewById(R.id.administration_passRecord).performClick();
        Intent use = shadowOf(rooms).getNextStartedActivity();
        // The use-record Intent carries the room's lsnsub_id, 11, the same value that
        // reservesRoomForLesson saves as lsnsubid.
        assertEquals(11, use.getIntExtra("lsnsub_id", 0));
        ClassmgtUseRecordActivity record = Robolectric.buildActivity(ClassmgtUseRecordActivity.class, use).setup().get();
        // The record list is found by its adapter class rather than by a view ID.
        RecyclerView entries = Rows.find(record.getWindow().getDecorView(), ClassmgtUseRecordActivity.RecordAdapter.class);
        AppTest.waitUntil(() -> entries.getAdapter().getItemCount() == 2);
        assertTrue(textShown(record, "王大明"));
    }

    /** Naming the school's iBeacons; a blank name is refused. */
    @Test
    public void namesBeacons() throws Exception {
        ClassmgtNewActivity list = open("classmgt", "t0002");
        ScreenViews.pause();
        list.findViewById(R.id.doMenuText).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_toIbeacon).performClick();
        ClassmgtIBeaconSetting beacons = Robolectric.buildActivity(ClassmgtIBeaconSetting.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        LinearLayout rows = beacons.findViewById(R.id.IbeaconList);
        // The classmgt data yields two beacon rows, and the first is edited below.
        AppTest.waitUntil(() -> rows.getChildCount() == 2);
        EditText first = rows.getChildAt(0).findViewById(R.id.edit_device_location);
        first.setText("");
        ScreenViews.pause();
        beacons.findViewById(R.id.doMenuText).performClick();
        // Saving with the first name blank is refused with a toast.
        assertEquals("場地名稱請勿空白", ShadowToast.getTextOfLatestToast());

        first.setText("自然教室");
        ScreenViews.pause();
        beacons.findViewById(R.id.doMenuText).performClick();
        // The save is asynchronous, so the success toast is waited for; the first ibeacon row then
        // holds the new name for group B01.
        AppTest.waitUntil(() -> "儲存完成".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = server.rows("ibeacon").get(0);
        assertEquals("B01", saved.getString("group_number"));
        assertEquals("自然教室", saved.getString("beacon_location"));
    }

    /** A teacher sees no approvals of others' rooms and cannot cancel others' bookings. */
    @Test
    public void teacherCannotCancelOthersBookings() throws Exception {
        ClassmgtNewActivity list = open("classmgt_user", "t0001");
        // Visibility is read only after the list's first request carrying that date has reached
        // the server.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "19110101".equals(r.para.optString("scadat_date"))));
        assertEquals(View.GONE, list.findViewById(R.id.review_layout).getVisibility());
        list.findViewById(R.id.titleText).performClick();
        pickDate(2099, 3, 1);
        RecyclerView day = list.findViewById(R.id.RecyclerView);
        AppTest.waitUntil(() -> day.getAdapter().getItemCount() == 3);
        // On others' bookings the delete button is INVISIBLE, so it keeps its space but cannot be
        // tapped.
        assertEquals(View.INVISIBLE, Rows.view(day, 0).findViewById(R.id.delete_btn).getVisibility());
    }

    /**
     * Searches the activity's whole decor view for the text, including rows that adapters can
     * build.
     */
    private static boolean textShown(android.app.Activity screen, String text) {
        return contains(screen.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a TextView whose text contains the given string. ListView rows are
     * built through getView with no convertView, and RecyclerView rows through Rows.view, so rows
     * not on screen are searched too. A RecyclerView with an adapter returns false after its rows
     * without scanning its children, while a ListView falls through to the ViewGroup scan as well.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // The adapter is checked in the loop condition, so a ListView without one contributes
            // no rows.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (contains(list.getAdapter().getView(i, null, list), text)) {
                    return true;
                }
            }
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (contains(Rows.view(list, i), text)) {
                    return true;
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
