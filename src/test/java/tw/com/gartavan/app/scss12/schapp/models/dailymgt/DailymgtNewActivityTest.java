/*
 * Tests the daily management event screen. A @Before step opens it through the module home as a
 * signed-in user and waits for the first load. titles() and rowOf() read event rows out of a list
 * that mixes week headers with events. The screen and its list are kept in fields shared by every
 * test. The export test registers DeviceCalendar under the calendar authority, so inserted events
 * can be inspected in the test.
 */
package tw.com.gartavan.app.scss12.schapp.models.dailymgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class DailymgtNewActivityTest extends StandInTest {
    /**
     * Set again by open() before each test. Filtering and searching change the adapter's rows, so
     * row indexes are looked up again each time.
     */
    private DailymgtNewActivity screen;
    private RecyclerView list;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("dailymgt");
    }

    @Before
    public void open() throws Exception {
        screen = ScreenViews.open(server, "t0001", "dailymgt", DailymgtNewActivity.class);
        list = screen.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    /** The month's events under their semester weeks, a department filter, one event opened. */
    @Test
    public void eventsByWeekFilteredByDepartmentAndOpened() throws Exception {
        // The first select request is found by its path, and its date array must carry exactly two
        // entries.
        JSONObject asked = server.requests().stream().filter(r -> r.path.endsWith("web-ical/service/oauth_data/scadat2/select"))
                .findFirst().get().para;
        assertEquals(2, asked.getJSONArray("date").length());
        assertEquals("開學典禮", titles().get(0));
        assertEquals(2, titles().size());
        // Row 1 is a week header rather than an event, and its text carries the semester label and
        // the week number.
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 1)).contains("113(1) 3週"));

        screen.findViewById(R.id.office_layout).performClick();
        // The department picker is a list dialog, and its item 2 leaves only one event.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(List.of("導師會議"), titles());

        // The row is looked up by title because headers shift the positions after filtering.
        ScreenViews.bound(list, rowOf("導師會議")).findViewById(R.id.layout).performClick();
        DailymgtDetailActivity detail = ScreenViews.next(screen, DailymgtDetailActivity.class);
        // The detail screen's whole text is joined and searched, so the layout order of the fields
        // does not matter.
        String shown = ModuleHome.texts(detail.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("導師會議") && shown.contains("地點：會議室") && shown.contains("13:00 - 15:00"));
    }

    /** A keyword search lists the found events by week; an empty keyword sends nothing. */
    @Test
    public void searchByKeyword() {
        screen.findViewById(R.id.searchBtn).performClick();
        // Opening the search bar empties the list straight away.
        assertEquals(0, list.getAdapter().getItemCount());
        int before = server.requests().size();
        screen.findViewById(R.id.searchImg).performClick();
        // An empty keyword is refused on the device, and the request count stays the same.
        assertEquals(before, server.requests().size());

        ((EditText) screen.findViewById(R.id.searchEdit)).setText("典禮");
        screen.findViewById(R.id.searchImg).performClick();
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // The search goes out as method "search" with the typed keyword.
        assertTrue(server.requests().stream().anyMatch(r -> "search".equals(r.para.optString("method"))
                && "典禮".equals(r.para.optString("keyword"))));
        assertTrue(titles().contains("開學典禮"));
    }

    /** Checked events go into the calendar the user picks; none checked gets the code's message. */
    @Test
    public void checkedEventsExportedToDeviceCalendar() {
        // Registering DeviceCalendar under CalendarContract.AUTHORITY routes the app's calendar
        // queries and inserts to it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // Both calendar permissions are granted up front so the export is not stopped by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        View add = screen.findViewById(R.id.addCalendar_layout);
        // With no event checked, export taps end in the code's own toast, checked after the second
        // tap.
        add.performClick();
        add.performClick();
        assertEquals("請選擇欲加入之行事曆", ShadowToast.getTextOfLatestToast());

        // This row tap selects the event for export: the next export tap starts the account picker
        // instead of showing the toast.
        ScreenViews.bound(list, rowOf("開學典禮")).findViewById(R.id.layout).performClick();
        add.performClick();
        // The account picker is started for a result, and the test answers it with an account name
        // and an account type.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "t0001@gmail.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // The calendar choice lists what DeviceCalendar.query returned, which is one row, so item
        // 0 is that calendar.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        // Exactly one ContentValues was inserted, and it carries the chosen event's title.
        assertEquals(1, DeviceCalendar.events.size());
        assertEquals("開學典禮", DeviceCalendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
    }

    /**
     * Collects titles of event rows only. Rows of view type 0 carry a title view, and other types
     * are week headers.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) {
                titles.add(((android.widget.TextView) ScreenViews.bound(list, i).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the adapter position of the first event row whose title matches, binding each row to
     * read it.
     */
    private int rowOf(String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0
                    && title.equals(((android.widget.TextView) ScreenViews.bound(list, i).findViewById(R.id.title)).getText().toString())) {
                return i;
            }
        }
        // Fails the test and names the missing title instead of returning an index.
        throw new AssertionError("no row " + title);
    }

    /** The device's calendar (not part of the app): one Google calendar of the account, and the events written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the provider instance received. onCreate clears it, so
         * each test starts empty.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            events.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the projection the app asks for, so the row below
            // must match that order and width.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The six values line up with the app's projection. args[0] fills two columns and
            // args[1] one, and the access level is owner.
            cursor.addRow(new Object[]{7L, args[0], "學校行事曆", args[0], CalendarContract.Calendars.CAL_ACCESS_OWNER, args[1]});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // Returns the table URI with the event count appended; the first insert ends in /1.
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
