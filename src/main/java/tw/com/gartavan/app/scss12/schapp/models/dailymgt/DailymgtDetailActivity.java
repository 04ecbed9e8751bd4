/*
 * Shows one schedule entry, received as a JSON string in the intent extra "data", and lets the
 * user copy it into a Google calendar on the device. onCreate sets the layout, then init parses
 * the JSON into detailJson, finds the views, adds the toolbar and fills the text fields from that
 * one object. Tapping the add-calendar row starts a chain: pickGoogleAccount opens the account
 * picker, onActivityResult stores the chosen account name, chooseCalendar lists that account's
 * owned calendars, and picking one sets calendarId before insertEvent writes the event. calendarId
 * and accountName are the shared state passed between these steps, so they must run in that order.
 */
package tw.com.gartavan.app.scss12.schapp.models.dailymgt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class DailymgtDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Holds the simple class name, taken after the last dot of the full name, and is used as the
     * log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private AlleTextView headerText,titleText,officeText,timeText,contentText, deptText, headerTextRight;;
    private JSONObject detailJson = new JSONObject();
    private LinearLayout addCalendarLayout;
    private String accountName,  accountType;
    /**
     * Set only by setCalendarId from the calendar dialog; insertEvent writes it as the event's
     * CALENDAR_ID, so it is null until a calendar has been chosen.
     */
    private Integer calendarId;
    // text color of the department label, indexed by dept_id
    private final String[] deptColors = new String[] {"#24BB9D", "#8186E2", "#8BA6C0", "#D1475C", "#3493D8", "#FFCA28",
        "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#CB8D94", "#C9B16B", "#768ECD", "#FD7C6A", "#9F95DB",
        "#FFBB2F", "#CC66FF", "#527CD3", "#688505", "#AF60FF", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D",
        "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};

    /**
     * The order matters: loadData must fill detailJson before bindData reads it, and findViews
     * must run before bindClickListeners and bindData touch the views, or they would hit null
     * references.
     */
    private void init(){
        session = SchoolApp.getInstance();
        session.attach(this);
        // The account is fetched and logged here but is not read again in this class.
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.debug(logTag, "accountData = " + accountData);
        loadData();
        findViews();
        showTopFragment("行事曆", 21);
        bindClickListeners();
        bindData();
    }

    /**
     * Each field falls back to a default when its key is missing, so a partial or empty detailJson
     * still binds without error. A JSONException thrown partway stops the rest of the binding, and
     * views set before it keep their values.
     */
    private void bindData(){
        try{
            String scadat_date = detailJson.has("scadat_date") ? detailJson.getString("scadat_date") : "";
            String scadat_date_end = detailJson.has("scadat_date_end") ? detailJson.getString("scadat_date_end") : "";
            String scheduledate = detailJson.has("scheduledate") ? detailJson.getString("scheduledate") : "";
            String stime = detailJson.has("stime") ? detailJson.getString("stime") : "";
            String etime = detailJson.has("etime") ? detailJson.getString("etime") : "";
            String title = detailJson.has("title") ? detailJson.getString("title") : "";
            // A missing preclassname defaults to "-", so the location line still shows with its
            // prefix; only an empty string clears it.
            String preclassname = detailJson.has("preclassname") ? detailJson.getString("preclassname") : "-";
            String dept_name = detailJson.has("dept_name") ? detailJson.getString("dept_name") : "-";
            String dept_id = detailJson.has("dept_id") ? detailJson.getString("dept_id") : "";
            String memo = detailJson.has("memo") ? detailJson.getString("memo") : "";
            String seyear = detailJson.has("seyear") ? detailJson.getString("seyear") : "0";
            String sesem = detailJson.has("sesem") ? detailJson.getString("sesem") : "0";
            String weekno = detailJson.has("weekno") ? detailJson.getString("weekno") : "0";

            String dateStr = String.format("%s %s", DateTools.formatWithPattern(scheduledate, false, "7"),
                    DateTools.wrapWeekday(scheduledate, "週", ""));
            // Assumes stime and etime hold at least four digits in HHmm form; for example "0830"
            // and "1000" become "08:30 - 10:00". A missing or shorter time leaves the range empty.
            String timeRange = stime.length() >= 4 && etime.length() >= 4
                    ? String.format("%s:%s - %s:%s", stime.substring(0, 2), stime.substring(2, 4),
                    etime.substring(0, 2), etime.substring(2, 4)) : "";
            // For example seyear "112", sesem "1" and weekno "5" give "112(1) 5週".
            String headerRightText = String.format("%s(%s) %s週", seyear, sesem, weekno);
            int deptIdInt = 0;
            // The header's right part is hidden only when all three values are "0", which is the
            // case when all three keys are missing.
            if (seyear.equals("0") && sesem.equals("0") && weekno.equals("0"))
                headerTextRight.setVisibility(View.GONE);
            headerText.setText(dateStr);
            headerTextRight.setText(headerRightText);
            titleText.setText(title);
            officeText.setText(preclassname.equals("") ? "" : "地點：" + preclassname);
            deptText.setText(dept_name);
            // An empty dept_id skips coloring, so the label keeps its layout color. For example
            // dept_id "3" picks the fourth entry, "#D1475C".
            if (!dept_id.equals("")) {
                try {
                    deptIdInt = Integer.parseInt(dept_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // deptIdInt indexes deptColors, so only 0..32 set a color; others keep the default. If
                // dept_id cannot be parsed, deptIdInt stays 0 and the first color is used.
                if (deptIdInt >= 0 && deptIdInt < deptColors.length)
                    deptText.setTextColor(Color.parseColor(deptColors[deptIdInt]));
            }
            timeText.setText(timeRange);
            contentText.setText(memo);
        }catch (JSONException e){ e.printStackTrace(); }
    }

    /**
     * If the extra cannot be parsed, detailJson keeps the empty object it was initialized with, so
     * bindData shows only defaults rather than failing.
     */
    private void loadData(){
        String data = getIntent().getStringExtra("data");
        AppLog.debug(logTag, "data = " + data);
        try {
            detailJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews(){
        headerText = (AlleTextView) findViewById(R.id.header_text);
        headerTextRight = (AlleTextView) findViewById(R.id.header_text_right);
        titleText = (AlleTextView) findViewById(R.id.title_text);
        officeText = (AlleTextView) findViewById(R.id.office);
        timeText = (AlleTextView) findViewById(R.id.time);
        contentText = (AlleTextView) findViewById(R.id.content);
        addCalendarLayout = (LinearLayout) findViewById(R.id.add_calendarLayout);
        deptText = (AlleTextView) findViewById(R.id.dept_id);
    }

    private void bindClickListeners(){
        addCalendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickGoogleAccount();
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a repeat
     * call never stacks two toolbars. commitAllowingStateLoss lets the commit go through even
     * after the activity state has been saved.
     */
    private void showTopFragment(String title, int iconMode){
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(fragmentManager.findFragmentById(R.id.modeltopLayout)==null){
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, iconMode));
                fragmentTransaction.commitAllowingStateLoss();
            }else{
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, iconMode));
                fragmentTransaction.commitAllowingStateLoss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {

    }

    @Override
    public void onFailure(JSONObject error, String apiName) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailymgt_detail);
        init();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onCancel() {
        // Closing the activity is the only response to a cancel from the toolbar listener.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * The picker is limited to accounts of type "com.google", and its fourth argument, false,
     * means it does not insist on prompting when the choice is obvious. If no activity can handle
     * the intent, the exception is only logged and nothing else happens.
     */
    public void pickGoogleAccount() {
        try {
            // request code 1 is handled in onActivityResult
            Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null,
                    null, null, null);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled account picker leaves the account
        // fields unchanged and shows no calendar choice.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // "authAccount" and "accountType" are the standard account-manager extra keys for the
            // picked account. accountType is stored here, while chooseCalendar filters on the
            // literal "com.google".
            accountName = data.getStringExtra("authAccount");
            accountType = data.getStringExtra("accountType");
            AppLog.debug(logTag, "accountName = " + accountName);
            AppLog.debug(logTag, "accountType = " + accountType);
            AppLog.debug(logTag, "data = " + data);
            chooseCalendar();
        }
    }

    /**
     * Joins scheduledate with stime and etime and parses each as yyyyMMddHHmm, so an 8-digit date
     * plus a 4-digit time gives the 12 characters the pattern expects. A missing or short time
     * makes parse throw ParseException, which is not caught here and reaches the dialog listener
     * in chooseCalendar.
     */
    public void insertEvent() throws java.text.ParseException{
            try {
                String scheduledate = detailJson.has("scheduledate") ? detailJson.getString("scheduledate") : "";
                String stime = detailJson.has("stime") ? detailJson.getString("stime") : "";
                String etime = detailJson.has("etime") ? detailJson.getString("etime") : "";
                String title = detailJson.has("title") ? detailJson.getString("title") : "";
                String memo = detailJson.has("memo") ? detailJson.getString("memo") : "";
                String dateStartStr = scheduledate + stime;
                String dateEndStr = scheduledate + etime;
                // SimpleDateFormat reads the text in the device's default time zone, and the same
                // zone ID is written as EVENT_TIMEZONE below, so the stored instant and zone
                // agree. The pattern is digits only, so the locale does not change the result.
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
                java.util.Date startDate = df.parse(dateStartStr);
                java.util.Date endDate = df.parse(dateEndStr);

                long startDateLong = startDate.getTime(), endDateLong = endDate.getTime();
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startDateLong);
                values.put(CalendarContract.Events.DTEND, endDateLong);
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, memo);
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                // Without WRITE_CALENDAR nothing is inserted and no message is shown.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    if (uri != null) {
                        // The content provider returns a URI whose last segment is the new event's
                        // ID.
                        long eventID = Long.parseLong(uri.getLastPathSegment());
                        AppLog.debug(logTag, "eventID = " + eventID);
                        Toast.makeText(DailymgtDetailActivity.this, "新增成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DailymgtDetailActivity.this, "新增失敗", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DailymgtDetailActivity.this, "新增失敗", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Reads only calendars whose account name is the picked account, whose type is "com.google"
     * and whose access level is owner, needing READ_CALENDAR. Each match adds its display name and
     * ID to two parallel lists, so the dialog's item index maps straight to ids. With no match, a
     * dialog offers one button that closes the activity.
     */
    public void chooseCalendar() {
        String[] EVENT_PROJECTION = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.ACCOUNT_TYPE};
        ContentResolver cr = getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" +
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ?))";
        // Access level is compared as a string because selection arguments are always strings.
        String[] selectionArgs = new String[]{accountName, "com.google", Integer.toString(CalendarContract.CalendarEntity.CAL_ACCESS_OWNER)};
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
        final List<String> calendarNames = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    long calID = 0;
                    String displayName = null;
                    // These locals shadow the accountName and accountType fields only inside the
                    // loop; the fields are not changed.
                    String accountName = null;
                    String ownerName = null;
                    int accessLevel = 0;
                    String accountType = null;

                    calID = cur.getLong(0);
                    accountName = cur.getString(1);
                    displayName = cur.getString(2);
                    ownerName = cur.getString(3);
                    accessLevel = cur.getInt(4);
                    accountType = cur.getString(5);
                    AppLog.debug("query_calendar", String.format("calendarId=%s", calID));
                    AppLog.debug("query_calendar", String.format("accountName=%s", accountName));
                    AppLog.debug("query_calendar", String.format("displayName=%s", displayName));
                    AppLog.debug("query_calendar", String.format("ownerAccount=%s", ownerName));
                    AppLog.debug("query_calendar", String.format("accessLevel=%s", accessLevel));
                    AppLog.debug("query_calendar", String.format("accountType=%s", accountType));
                    calendarNames.add(displayName);
                    // The calendar ID is narrowed from long to int to fit the Integer list and the
                    // calendarId field.
                    ids.add((int) calID);
                }
                cur.close();
            }
            if (ids.size() != 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                // Item 0 is only shown as checked; nothing is inserted until an item is tapped,
                // and each tap sets the ID, inserts at once and closes the dialog.
                b.setSingleChoiceItems(calendarNames.toArray(new CharSequence[calendarNames.size()]), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                            setCalendarId(ids.get(which));
                        try {
                            insertEvent();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

                // CANCEL has no listener, so it only closes the dialog and leaves calendarId as it
                // was.
                b.setNegativeButton("CANCEL", null);
                b.show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("找不到日曆");
                alertDialog.setMessage("請至設定-帳戶確認google帳戶之行事曆功能是否同步完成");
                alertDialog.setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                alertDialog.create().show();
            }
        } else {
            Toast.makeText(DailymgtDetailActivity.this, "沒有所需的權限", Toast.LENGTH_LONG).show();
            // Asks for read and write access together with request code 100, since the insert step
            // needs write access as well.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 100);
        }
    }

    /**
     * Called only from the calendar dialog, just before insertEvent, which reads the value.
     */
    private void setCalendarId(Integer id) {
        this.calendarId = id;
    }
}
