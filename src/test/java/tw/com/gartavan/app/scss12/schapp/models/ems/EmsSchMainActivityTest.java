/*
 * Walks the school energy module as its manager, against the "ems" server data. The open helpers
 * chain dashboard, then schedules, then lesson timetable. Each helper taps a card, rebuilds the
 * activity that the tap recorded as started, and waits for that screen's asynchronous data before
 * returning, so tests start from filled screens. Assertions then read the screens and the requests
 * or rows the server recorded. The last test covers the home-screen widget fed by the polling
 * service.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import app.core.SchoolApp;
import app.ems.schedule.EmsScheduleSheet;
import app.ems.schedule.GroupAcSheet;
import app.ems.schedule.EmsWidget;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EmsSchMainActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("ems");
    }

    /** The school's energy dashboard, opened from the home grid by the module's manager. */
    private EmsSchMainActivity openDashboard() {
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        Intent intent = FacilityHome.open(home, "app-ems");
        // The home grid's tile intent carries the module's English program name.
        assertEquals("app-ems", intent.getStringExtra("prog_name_en"));
        EmsSchMainActivity main = Robolectric.buildActivity(EmsSchMainActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> "124".equals(text(main, R.id.allCountText)) && "1".equals(text(main, R.id.workingText)));
        return main;
    }

    /**
     * Reads a TextView from an activity's own tree; the View overload below does the same for list
     * rows and sheets.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The schedules, opened from the dashboard's schedule card. */
    private EmsScheduleMainActivity openSchedules() {
        EmsSchMainActivity main = openDashboard();
        FacilityHome.tap(main.findViewById(R.id.scheduleCardView));
        return Robolectric.buildActivity(EmsScheduleMainActivity.class,
                FacilityHome.started(main, EmsScheduleMainActivity.class)).setup().get();
    }

    /** The timetable switch-on's slots and classes, opened from the dashboard's schedules. */
    private EmsLsnScheduleActivity openLessons() {
        EmsScheduleMainActivity schedules = openSchedules();
        // The schedules screen shows the timetable switch-on as active before the test enters it.
        AppTest.waitUntil(() -> "已啟動依學校課表開啟冷氣".equals(text(schedules, R.id.lsnScheduleText)));
        FacilityHome.tap(schedules.findViewById(R.id.lsnScheduleLayout));
        return Robolectric.buildActivity(EmsLsnScheduleActivity.class,
                FacilityHome.started(schedules, EmsLsnScheduleActivity.class)).setup().get();
    }

    /** The list of classrooms and their air conditioners, opened from the dashboard. */
    private EmsAirListActivity openAirList(EmsSchMainActivity main) {
        FacilityHome.tap(main.findViewById(R.id.airCardView));
        EmsAirListActivity list = Robolectric.buildActivity(EmsAirListActivity.class,
                FacilityHome.started(main, EmsAirListActivity.class)).setup().get();
        RecyclerView rooms = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rooms.getAdapter().getItemCount() == 2);
        return list;
    }

    /** The dashboard shows the school's power, the air conditioning share and the demand notice. */
    @Test
    public void dashboardShowsThePower() {
        EmsSchMainActivity main = openDashboard();
        assertEquals("45.50", text(main, R.id.airCountText));
        assertEquals("12.35", text(main, R.id.renewCountText));
        assertEquals("用電將達契約容量", text(main, R.id.notifyText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.notifyText).getVisibility());
        // The dashboard data comes from this exact path, so an equality test is used instead of a
        // suffix match.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("web-ems/res/oauth_data/dashboard/eschno")));
    }

    /** The rooms with their units; a running unit is switched off from the list. */
    @Test
    public void airListSwitchesAUnitOff() throws Exception {
        EmsAirListActivity list = openAirList(openDashboard());
        assertEquals("2間", text(list, R.id.totalText));
        assertEquals("1間", text(list, R.id.openText));
        RecyclerView rooms = list.findViewById(R.id.recyclerView);
        View first = ScreenViews.bound(rooms, 0);
        assertEquals("一年一班", text(first, R.id.clsText));
        ViewGroup units = first.findViewById(R.id.clsAirLayout);
        // The first room's first unit shows the mode name with the set temperature.
        assertEquals("冷氣26°C", text(units.getChildAt(0), R.id.modText));

        // Tapping a running unit in the list sends a control_by_array request turning it off.
        FacilityHome.tap(units.getChildAt(0));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("ems_air_conditioner/control_by_array")));
        // The request's first ac_settings entry names the unit by uuid and carries the new power
        // state.
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("control_by_array")).findFirst().get().para
                .getJSONArray("ac_settings").getJSONObject(0);
        assertEquals("A1", sent.optString("uuid"));
        assertEquals("0", sent.optString("power_state"));
    }

    /** A classroom opened from the list shows its units and balance; the unit's mode is changed. */
    @Test
    public void classroomUnitIsControlled() throws Exception {
        EmsAirListActivity list = openAirList(openDashboard());
        // A tap on the first row's layout opens that classroom's page.
        FacilityHome.tap(ScreenViews.bound(list.findViewById(R.id.recyclerView), 0).findViewById(R.id.layout));
        EmsClsMainActivity room = Robolectric.buildActivity(EmsClsMainActivity.class,
                FacilityHome.started(list, EmsClsMainActivity.class)).setup().get();
        RecyclerView devices = room.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> devices.getAdapter().getItemCount() == 1 && "520".equals(text(room, R.id.balanceText)));
        // The day's use is shown to two decimals.
        assertEquals("8.25", text(room, R.id.todayText));
        View unit = ScreenViews.bound(devices, 0);
        assertEquals("前冷氣", text(unit, R.id.nameText));

        // The dry-mode button sends "DRY" for the same unit through control_by_array.
        FacilityHome.tap(unit.findViewById(R.id.dryBtn));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("control_by_array")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("control_by_array")).findFirst().get().para
                .getJSONArray("ac_settings").getJSONObject(0);
        assertEquals("DRY", sent.optString("mode"));
        assertEquals("A1", sent.optString("uuid"));
    }

    /** The groups with their running rooms; a group is switched off, its rooms are listed, and its sheet switches it on. */
    @Test
    public void groupIsSwitchedOff() throws Exception {
        EmsSchMainActivity main = openDashboard();
        FacilityHome.tap(main.findViewById(R.id.groupCardView));
        EmsGroupMainActivity groups = Robolectric.buildActivity(EmsGroupMainActivity.class,
                FacilityHome.started(main, EmsGroupMainActivity.class)).setup().get();
        RecyclerView list = groups.findViewById(R.id.groupRecyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View group = ScreenViews.bound(list, 0);
        assertEquals("一年級", text(group, R.id.groupNameText));
        assertEquals("共2間教室", text(group, R.id.clsCountText));
        assertEquals("有1間運轉中", text(group, R.id.airCountText));
        assertEquals("今日有1筆排程", text(groups, R.id.scheduleCountText));

        // Switching a group off asks first, and only the confirm button sends
        // control_by_group_uuids.
        FacilityHome.tap(group.findViewById(R.id.closeBtn));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("control_by_group_uuids")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("control_by_group_uuids")).findFirst().get().para;
        assertEquals("0", sent.optString("power_state"));
        // Groups are sent as the _group_uuids array, even for a single group.
        assertEquals("G1", sent.getJSONArray("_group_uuids").getString(0));

        FacilityHome.tap(group.findViewById(R.id.layout));
        Intent intent = FacilityHome.started(groups, EmsGroupListActivity.class);
        EmsGroupListActivity rooms = Robolectric.buildActivity(EmsGroupListActivity.class, intent).setup().get();
        RecyclerView roomList = rooms.findViewById(R.id.recyclerView);
        // The room list may have no adapter until its data arrives, so the adapter is null-checked
        // first.
        AppTest.waitUntil(() -> roomList.getAdapter() != null && roomList.getAdapter().getItemCount() == 2);

        FacilityHome.tap(rooms.findViewById(R.id.editCardView));
        // The group sheet is reached through its static instance, since it is not a separate
        // activity.
        View sheet = GroupAcSheet.instance.getView();
        FacilityHome.tap(sheet.findViewById(R.id.openBtn));
        FacilityHome.tap(sheet.findViewById(R.id.sendCardView));
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("control_by_group_uuids")).count() == 2);
        // skip(1) takes the second group request, the switch-on sent by the sheet, after the
        // earlier switch-off.
        sent = server.requests().stream().filter(r -> r.path.endsWith("control_by_group_uuids")).skip(1).findFirst().get().para;
        assertEquals("1", sent.optString("power_state"));
        assertEquals("G1", sent.getJSONArray("_group_uuids").getString(0));
    }

    /** The schedules; a new one-day schedule that switches a group off is added, an old one deleted. */
    @Test
    public void scheduleIsAddedAndDeleted() {
        EmsScheduleMainActivity schedules = openSchedules();
        AppTest.waitUntil(() -> "共有1筆排程".equals(text(schedules, R.id.scheduleCountText)));

        // The add button is found with FacilityHome.own, which looks the id up on the schedules
        // screen.
        FacilityHome.tap(FacilityHome.own(schedules, R.id.addBtn));
        View sheet = EmsScheduleSheet.instance.getView();
        ((android.widget.EditText) sheet.findViewById(R.id.nameEdit)).setText("午休關冷氣");
        // Picking the first group and the close button make a schedule that switches the group
        // off.
        FacilityHome.tap(((ViewGroup) sheet.findViewById(R.id.groupLayout)).getChildAt(0));
        FacilityHome.tap(sheet.findViewById(R.id.closeBtn));
        FacilityHome.tap(sheet.findViewById(R.id.sendCardView));
        AppTest.waitUntil(() -> "共有2筆排程".equals(text(schedules, R.id.scheduleCountText)));
        // The new schedule is the second stored row, after the one already present; its group and
        // action "0" come from the sheet's choices.
        JSONObject added = server.rows("ems_schedule").get(1);
        assertEquals("午休關冷氣", added.optString("schedule_name"));
        assertEquals("G1", added.optString("group_uuids"));
        assertEquals("0", added.optString("schedule_action"));

        // Deleting row 0 removes the older schedule, so the new one becomes the first stored row.
        FacilityHome.tap(ScreenViews.bound(schedules.findViewById(R.id.recyclerView), 0).findViewById(R.id.delIcon));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "共有1筆排程".equals(text(schedules, R.id.scheduleCountText)));
        assertEquals("午休關冷氣", server.rows("ems_schedule").get(0).optString("schedule_name"));
    }

    /** A schedule keeps its time when its day is picked: the 16:30 schedule made a one-day one stays at 16:30. */
    @Test
    public void pickedDayKeepsTheScheduleTime() {
        EmsScheduleMainActivity schedules = openSchedules();
        AppTest.waitUntil(() -> "共有1筆排程".equals(text(schedules, R.id.scheduleCountText)));

        FacilityHome.tap(ScreenViews.bound(schedules.findViewById(R.id.recyclerView), 0).findViewById(R.id.editIcon));
        View sheet = EmsScheduleSheet.instance.getView();
        // The edit sheet opens with the stored schedule's time.
        assertEquals("16:30", text(sheet, R.id.timeText));
        // Choosing one-time mode and then a day from the date picker must not reset the time; the
        // same text is checked again after the pick.
        FacilityHome.tap(sheet.findViewById(R.id.oneTimeText));
        FacilityHome.tap(sheet.findViewById(R.id.dateBtn));
        DatePickerDialog day = AppTest.dialog(DatePickerDialog.class);
        day.updateDate(2025, 5, 20);
        FacilityHome.tap(day.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("16:30", text(sheet, R.id.timeText));
    }

    /** The timetable switch-on: today's classes by grade; a common time slot is added and one removed. */
    @Test
    public void lessonTimetableSlots() {
        EmsLsnScheduleActivity lessons = openLessons();
        RecyclerView classes = lessons.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> classes.getAdapter().getItemCount() == 1);
        assertEquals("國語", text(ScreenViews.bound(classes, 0), R.id.lsnText));
        // The time line shows the current lesson slot.
        assertEquals("第一節", text(lessons, R.id.timeText));
        SchoolServer.Request asked = server.requests().stream().filter(r -> r.path.startsWith("web-ems/res/oauth_data/lsnadm/whereby")).findFirst().get();
        // The timetable request filters classes with the "2@clsno" value "1%", matching the one
        // grade shown.
        assertEquals("1%", asked.para.optString("2@clsno"));

        ViewGroup slots = lessons.findViewById(R.id.flexbox);
        // The flexbox holds one existing slot followed, at index 1, by the add tile.
        assertEquals(2, slots.getChildCount());
        FacilityHome.tap(slots.getChildAt(1));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        FacilityHome.tap(add.findViewById(R.id.confirmBtn));
        // Confirming with no name is stopped with a toast before anything is sent.
        assertEquals("請輸入時段名稱", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.clsEdit)).setText("午休");
        FacilityHome.tap(add.findViewById(R.id.stimeText));
        TimePickerDialog start = AppTest.dialog(TimePickerDialog.class);
        start.updateTime(12, 10);
        start.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(add.findViewById(R.id.etimeText));
        TimePickerDialog end = AppTest.dialog(TimePickerDialog.class);
        end.updateTime(13, 20);
        end.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        FacilityHome.tap(add.findViewById(R.id.confirmBtn));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("lsnadm/add_schedule")));
        JSONObject added = server.requests().stream().filter(r -> r.path.endsWith("lsnadm/add_schedule")).findFirst().get().para;
        assertEquals("午休", added.optString("schedule_name"));
        // Times picked as hour and minute are sent as four digits without a separator, so 12:10
        // becomes "1210".
        assertEquals("1210", added.optString("stime"));
        assertEquals("1320", added.optString("etime"));

        // Deleting the first slot after confirming sends delete_schedule with that slot's uuid,
        // L1.
        FacilityHome.tap(slots.getChildAt(0).findViewById(R.id.delBtn));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("lsnadm/delete_schedule")
                && "L1".equals(r.para.optString("uuid"))));
    }

    /** A slot with a name and no times picked asks for the start time and is not sent. */
    @Test
    public void slotWithoutTimesAsksForTheStart() {
        EmsLsnScheduleActivity lessons = openLessons();
        ViewGroup slots = lessons.findViewById(R.id.flexbox);
        AppTest.waitUntil(() -> slots.getChildCount() == 2);
        // Both the tile and the dialog's confirm are reached by touches at their drawn places, not
        // by performClick.
        ScreenViews.touchAt(lessons, slots.getChildAt(1));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.clsEdit)).setText("午休");
        ScreenViews.touchAt(add, add.findViewById(R.id.confirmBtn));
        assertEquals("請選擇起始時間", ShadowToast.getTextOfLatestToast());
        // Pausing gives any background send a chance to happen, so the absence of add_schedule is
        // checked after it could have appeared.
        ScreenViews.pause();
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("lsnadm/add_schedule")));
    }

    /** The stored value of each class and teacher; a class's daily use and its top-ups. */
    @Test
    public void storedValueHistory() {
        EmsSchMainActivity main = openDashboard();
        FacilityHome.tap(main.findViewById(R.id.addValueCardView));
        EmsAddValueMainActivity values = Robolectric.buildActivity(EmsAddValueMainActivity.class,
                FacilityHome.started(main, EmsAddValueMainActivity.class)).setup().get();
        RecyclerView classes = values.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> classes.getAdapter().getItemCount() == 2);
        RecyclerView teachers = values.findViewById(R.id.teaRecyclerView);
        AppTest.waitUntil(() -> teachers.getAdapter().getItemCount() == 1);
        // The hint states the balance at which the class teacher is sent a push notification.
        assertEquals("當儲值金低於100元時，系統將會自動推播通知班導師", text(values, R.id.hintText));
        View first = ScreenViews.bound(classes, 0);
        assertEquals("一年一班", text(first, R.id.clsText));

        FacilityHome.tap(first.findViewById(R.id.layout));
        EmsAddValueClsActivity history = Robolectric.buildActivity(EmsAddValueClsActivity.class,
                FacilityHome.started(values, EmsAddValueClsActivity.class)).setup().get();
        // The class history screen shows the balance with its decimal, unlike the rounded balance
        // on the classroom page.
        assertEquals("520.5", text(history, R.id.moneyText));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.startsWith("web-ems/res/oauth_data/ems_stored_value/watt_day")));
        SchoolServer.Request day = server.requests().stream().filter(r -> r.path.startsWith("web-ems/res/oauth_data/ems_stored_value/watt_day")).findFirst().get();
        assertEquals("C101", day.para.optString("classroom_uuid"));
        // The daily-use request names the classroom and sends the month as two digits.
        assertEquals("01", day.para.optString("vmonth"));
    }

    /** The classrooms ranked by their use of the day, then of the month. */
    @Test
    public void electricityRanking() {
        EmsSchMainActivity main = openDashboard();
        FacilityHome.tap(main.findViewById(R.id.elecStatCardView));
        Intent intent = FacilityHome.started(main, EmsElectronicMainActivity.class);
        // The statistics screen receives the school's energy code in the "eschno" extra.
        assertEquals("E074601", intent.getStringExtra("eschno"));
        EmsElectronicMainActivity stats = Robolectric.buildActivity(EmsElectronicMainActivity.class, intent).setup().get();
        RecyclerView ranking = stats.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> ranking.getAdapter() != null && ranking.getAdapter().getItemCount() == 2);
        // The daily ranking lists two rooms, the first showing its use with three decimals.
        assertEquals("35.125度", text(ScreenViews.bound(ranking, 0), R.id.valueText));
        ViewGroup tabs = stats.findViewById(R.id.switchTabLayout);
        // Item 2 of the switch tabs shows the monthly ranking, which has one room.
        FacilityHome.tap(FacilityHome.shown((RecyclerView) tabs.findViewById(R.id.recyclerView), 2).findViewById(R.id.layout));
        AppTest.waitUntil(() -> ranking.getAdapter().getItemCount() == 1);
        assertEquals("電腦教室", text(ScreenViews.bound(ranking, 0), R.id.clsText));
    }

    /** The air conditioning map of the school opens in the web view with the school's energy code. */
    @Test
    public void mapShowsTheSchool() {
        EmsSchMainActivity main = openDashboard();
        FacilityHome.tap(main.findViewById(R.id.mapCardView));
        EmsMapActivity map = Robolectric.buildActivity(EmsMapActivity.class, FacilityHome.started(main, EmsMapActivity.class)).setup().get();
        String url = shadowOf((WebView) map.findViewById(R.id.webViewSub)).getLastLoadedUrl();
        // The web view loads the plan page from the app's target base with the energy code and the
        // access token as the sat parameter.
        assertEquals(SchoolApp.getInstance().getTargetUrlBase() + "web-ems/plan.jsp?eschno=E074601&sat="
                + SchoolApp.getInstance().getAccessToken(), url);
        // Starting with the server's base URL shows the page is requested from the test server.
        assertTrue(url.startsWith(server.getBaseUrl()));
    }

    /** The home-screen widget gets the school's power from the polling service and opens the air list. */
    @Test
    public void widgetShowsPowerAndOpensTheAirList() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A widget is created before sign-in so the service has a view to update.
        int widget = widgets.createWidget(EmsWidget.class, R.layout.ems_widget);
        Intent intent = FacilityHome.signIn(server, "t0001");
        // The emswidget extra makes the home screen start the polling service and pass the flag on
        // to the dashboard.
        intent.putExtra("emswidget", true);
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, intent).setup().get();

        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(EmsService.class.getName(), service.getComponent().getClassName());
        // The recorded service intent is run through one create and start by hand, because
        // Robolectric does not start services on its own.
        Robolectric.buildService(EmsService.class, service).create().startCommand(0, 1);
        // Waits until the service has fetched the power and pushed it into the widget's views.
        AppTest.waitUntil(() -> "123".equals(text(widgets.getViewFor(widget), R.id.elecText)));
        assertEquals("1", text(widgets.getViewFor(widget), R.id.openText));
        assertEquals("用電將達契約容量", text(widgets.getViewFor(widget), R.id.messageText));

        Intent ems = FacilityHome.started(home, EmsSchMainActivity.class);
        assertTrue(ems.getBooleanExtra("emswidget", false));
        EmsSchMainActivity main = Robolectric.buildActivity(EmsSchMainActivity.class, ems).setup().get();
        // The dashboard opened with the flag goes straight on to the air list.
        FacilityHome.started(main, EmsAirListActivity.class);

        // A tap on the widget background launches the app's main activity, still carrying the
        // emswidget flag.
        widgets.getViewFor(widget).findViewById(R.id.bg).performClick();
        Intent start = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("emswidget", false));
    }
}
