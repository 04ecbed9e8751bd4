/*
 * Shows one class's RFID card-swipe attendance for a chosen day, lets staff filter it, amend a
 * student's record and look up the student's contacts. onCreate reads the class and day from the
 * launching intent and asks AttendanceRfidApi for the roll; every server reply comes back through
 * onSuccess or onFailure, which route it by API name. The full reply is kept in attendArray, and
 * filterAttendance copies the rows matching the spinner choice into attendList, which
 * AttendanceAdapter draws under a header row. A row's action area opens a menu that either
 * collects a time and posts an update, after which the roll is fetched again, or loads contacts
 * into a reusable dialog. The shared date string, parsed and written as yyyyMMdd, is both the day
 * queried and the prefix of every time sent.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.api.AttendanceRfidApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the ApiCallback for every AttendanceRfidApi request started here and as the
 * ActionListener whose cancel and reset hooks close the screen.
 */
public class AbsentRfidClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    // User and App Info
    private SchoolApp    session;
    private AccountData  userInfo;
    /**
     * Shown by each fetch and submit call and dismissed when attendance or contacts arrive or a
     * request fails, so an update stays covered until the refetched roll lands.
     */
    private ProgressDialog loadingDialog;

    // View
    private ListView           listView;
    private Spinner            spinner;
    /**
     * dateView shows the selected day and opens the date picker when tapped; noDataView is hidden
     * once a non-empty roll arrives.
     */
    private AlleTextView       dateView, noDataView;
    /**
     * Built once in initContactDialog and shown again with a new title each time contacts are
     * loaded.
     */
    private AlertDialog  contactDialog;

    // Adapter
    private AttendanceAdapter  attendanceAdapter;
    /**
     * Bound to the contact dialog's list; it reads contactList on every call, so replacing that
     * list and notifying is enough to refresh the dialog.
     */
    private StudentContactAdapter  contactAdapter;

    // Data
    private String classNo, year;
    /**
     * Rows currently displayed, the subset of attendArray chosen by the spinner; adapter positions
     * index it directly, while ListView positions are one higher because of the header.
     */
    private ArrayList<JSONObject>  attendList = new ArrayList<>();
    /**
     * Contacts of the student last chosen from the menu, replaced whole on each contact reply.
     */
    private ArrayList<JSONObject>  contactList = new ArrayList<>();
    /**
     * Class record from the intent extra "data"; supplies the toolbar title and the year and class
     * number sent with each attendance query.
     */
    private JSONObject classInfo = new JSONObject();
    /**
     * Row whose menu was opened last; the contact reply reads its class name and name for the
     * dialog title, so contacts must be requested through showStudentMenu.
     */
    private JSONObject selectedStudent;
    /**
     * Unfiltered roll from the latest attendance reply, kept so the spinner can refilter without
     * another request.
     */
    private JSONArray  attendArray = new JSONArray();
    /**
     * Day being viewed, as yyyyMMdd text when set from the intent or the picker; sent as the query
     * date and used as the prefix of complement and missing times.
     */
    private String date;
    /**
     * Simple class name, taken as everything after the last dot of the full name, e.g.
     * AbsentRfidClassActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private final ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper(this);

    /**
     * Holds the picked day; readIntentExtras seeds it from the intent date so the date dialog
     * opens on the day being shown.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Gives date a value before onCreate runs; readIntentExtras overwrites it with the intent's
     * date.
     */
    public AbsentRfidClassActivity() {
        date = DateTools.currentTimestamp(8);
    }

    // 日期選擇器
    private void showDatePicker() {
        // Calendar.set takes the same zero-based month the picker reports, so no adjustment is
        // needed before updateDateLabel turns it back into yyyyMMdd and refetches.
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                updateDateLabel();
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                0,
                datePickerListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setTitle(getString(R.string.absent_select_date));

        datePickerDialog.show();
    }

    // 時間選擇器
    private void showTimePicker(final int signType, final int id) {
        // signType 1 sends a sign-in complement time and any other value a sign-out one; id is the
        // attendance record id from the row's "id" field.
        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {

                String hrartStr  = String.valueOf(hour);   // 點P
                String minuteStr = String.valueOf(minute); // 分P

                // 未滿十前+"0"
                if (hour < 10)
                    hrartStr = "0" + hrartStr;
                if (minute < 10)
                    minuteStr = "0" + minuteStr;

                // Builds a full timestamp from the viewed day plus HHmm and zero seconds; picking
                // 9:05 gives the date followed by "090500".
                String tn = date + hrartStr + minuteStr + "00";

                // 更新資料
                submitComplementTime(signType, id, tn);
            }
        };

        // 預設為現在的時間
        Calendar nowTime = Calendar.getInstance();
        // The picker opens at the device's current time in 24-hour mode, not at any stored swipe
        // time.
        int nowHour = nowTime.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nowTime.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog( this, timePickerListener, nowHour, nowMinute, true);
        timePickerDialog.show();
    }

    /**
     * Asks for confirmation first, then collects a time sent as the missing-card time; dismissing
     * either dialog without setting a time sends nothing.
     */
    private void showMissingConfirm(final int id, final String name) {
        new AlertDialog.Builder( this )
                .setTitle( R.string.notice )
                .setMessage( getString( R.string.absent_let ) + name
                        + getString( R.string.absent_student_miss_dialog_content ) )
                .setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet( TimePicker view, int hour, int minute ) {
                                String hrartStr  = String.valueOf( hour );   // 點P
                                String minuteStr = String.valueOf( minute ); // 分P
                                // 未滿十前+"0"
                                if ( hour < 10 ) {
                                    hrartStr = "0" + hrartStr;
                                }
                                if ( minute < 10 ) {
                                    minuteStr = "0" + minuteStr;
                                }
                                // Same padding as showTimePicker, so the request carries yyyyMMdd
                                // followed by HHmmss with zero seconds.
                                String t = date + hrartStr + minuteStr + "00";
                                // 更新資料
                                submitMissingTime( id, t );
                            }
                        };
                        // 預設為現在的時間
                        Calendar nowTime = Calendar.getInstance();
                        int nowHour   = nowTime.get( Calendar.HOUR_OF_DAY );
                        int nowMinute = nowTime.get( Calendar.MINUTE );
                        TimePickerDialog timePickerDialog = new TimePickerDialog(
                                AbsentRfidClassActivity.this,
                                timePickerListener,
                                nowHour,
                                nowMinute, true);
                        timePickerDialog.show();
                    }
                })
                .setNeutralButton( "取消", null )
                .setCancelable( false )
                .show();
    }

    // 取得學生通訊錄
    private void fetchStudentContact( int stdId ) {
        // stdId is the row's "stdid", not the attendance record id used by the update calls; the
        // loading dialog stays up until a success or failure callback dismisses it.
        loadingDialog.show();

        JSONObject para = new JSONObject();

        try {
            para.put( "appid", session.getAppId() );
            para.put( "stdid", stdId );
            AttendanceRfidApi api = new AttendanceRfidApi( this );
            api.fetchAppStdContact( session.getTargetUrlBase(), para, session.getAccessToken() );
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    // 取得班級出缺席資訊
    private void fetchAttendance(){
        // The whole class is always requested and status filtering happens locally in
        // filterAttendance, so changing the spinner never triggers a request.
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put ("date", date );
            para.put ("year", year);
            para.put ("classid", classNo );
            para.put ("attend_status", "all");         // 撈全班

            AttendanceRfidApi  api = new AttendanceRfidApi( this );
            api.fetchRfidAttend( session.getTargetUrlBase(), para, session.getAccessToken() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 修改學生補遲到、退時間
    private void submitComplementTime(int signType, int id, String remissTime){
        // Sends the day along with the record id; exactly one of the two complement fields is set
        // per call, chosen by signType.
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put ("date", date );
            para.put ("id", id);

            if ( signType == 1 )
                para.put ("sign1_complement_time", remissTime);    // 設定補遲到
            else
                para.put ("sign2_complement_time", remissTime);    // 設定補退時間

            AttendanceRfidApi api = new AttendanceRfidApi( this );
            api.updateRfidAbsentComplement( session.getTargetUrlBase(), para, session.getAccessToken() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 修改學生缺卡時間
    private void submitMissingTime(int id, String missingTime){
        // Unlike the complement update, this request carries no separate date field; the day
        // travels only inside missingTime.
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put ("id", id);
            para.put ("sign1_missing_time", missingTime);

            AttendanceRfidApi api = new AttendanceRfidApi( this );
            api.updateRfidAbsentMissing( session.getTargetUrlBase(), para, session.getAccessToken() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 取出intent資料
    private void readIntentExtras(){
        // Expects "data" to hold the class as JSON text with classname, year and classno, and
        // "date" as yyyyMMdd; if any of these throws, the remaining steps, including the fetch,
        // are skipped.
        Bundle extras = getIntent().getExtras();
        try {
            classInfo = new JSONObject( extras.getString( "data") );

            date = extras.getString( "date" );

            // The toolbar title is set here, before initViews, since it only needs the fragment
            // container from setContentView.
            setTopTitle( classInfo.getString( "classname" ) );

            year = classInfo.getString("year");

            classNo = classInfo.getString("classno");

            Date dateTime;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd", Locale.TAIWAN );
            dateTime = simpleDateFormat.parse( date );

            // Seeds the picker calendar with the intent's day.
            calendar.setTime(dateTime);

            // The fetch starts here, so loadingDialog and session must already exist; onCreate
            // creates both before calling this method.
            fetchAttendance();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    // 打電話
    private void showCallDialog( final String phone ){
        // ACTION_DIAL only opens the dialer with the number filled in and leaves placing the call
        // to the user.
        new AlertDialog.Builder( this )
                .setTitle( R.string.notice )
                .setMessage( getString( R.string.absent_make_a_call ) + phone + "?" )
                .setPositiveButton( R.string.absent_call, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onClick( DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent( Intent.ACTION_DIAL );
                            // 設定呼出號碼
                            intent.setData( Uri.parse( "tel:" + phone ) );
                            startActivity( intent );
                        } catch ( Exception e ){
                            e.printStackTrace();
                            // Reached when the dial intent cannot be started, for example when no
                            // app handles it; the user gets a toast instead.
                            Toast.makeText( AbsentRfidClassActivity.this, R.string.absent_device_cant_call, Toast.LENGTH_LONG ).show();
                        }
                    }
                }).setNeutralButton( "取消", null )
                .setCancelable( false )
                .show();
    }

    /**
     * Runs after a date is picked: the new day replaces date, so later complement and missing
     * times use it too, then the label is rebuilt and the roll refetched.
     */
    private void updateDateLabel() {

        Date fr = calendar.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd", Locale.TAIWAN );

        date = simpleDateFormat.format( fr );

        // The label is the formatted day followed by its weekday in parentheses, the same form
        // initViews sets at start.
        String displayDate = DateTools.formatWithPattern( date, false, "7" ) + DateTools.wrapWeekday( date, "(", ")" );

        dateView.setText( displayDate );

        fetchAttendance();

    }

    /**
     * The header row reuses the data-row layout with column titles and its action column hidden,
     * and it occupies ListView position 0.
     */
    private void initViews() {
        spinner = findViewById( R.id.spinner );
        listView = findViewById( R.id.listview );
        noDataView = findViewById( R.id.noData );

        // ListView Header
        LayoutInflater inflater = LayoutInflater.from( this );
        View v = inflater.inflate( R.layout.models_absent_rfid_class_item, null );

        AlleTextView tv = v.findViewById( R.id.no );
        tv.setText( R.string.absent_seatno );

        tv = v.findViewById( R.id.name );
        tv.setText( R.string.absent_name );

        tv = v.findViewById( R.id.stime );
        tv.setText( R.string.absent_goto_school );

        tv = v.findViewById( R.id.etime );
        tv.setText( R.string.absent_out_of_school );

        v.findViewById( R.id.actionLayout ).setVisibility( View.GONE );
        v.setBackgroundColor( Color.parseColor("#D5EED7") );

        // Added before setAdapter, which ListView needs for header views on older API levels.
        listView.addHeaderView( v );

        // Spinner init
        String[] arr = getResources().getStringArray( R.array.absent_array );
        // Spinner positions map to filterAttendance cases 0 to 7, so the order of absent_array
        // must match those cases.
        ArrayAdapter<String> adapter = new ArrayAdapter<>( this, R.layout.spinner_item, arr );
        spinner.setAdapter( adapter );

        // 顯示目前選擇的日期
        dateView = findViewById( R.id.date );

        String today = DateTools.formatWithPattern( date, false, "7" );
        String weekDay = DateTools.wrapWeekday( date, "(", ")" );

        dateView.setText( String.format( "%s%s", today, weekDay ) );
    }

    private void setListeners() {

        // Any selection, including the initial one the spinner reports once laid out, rebuilds
        // attendList from the stored attendArray without a network call.
        spinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                try {
                    filterAttendance(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dateView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showDatePicker();
            }
        });

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // 點到 Header 時不處理
                if ( position < 1 )
                    return;
                // attendList is read at click time, so after subtracting the header the index
                // matches the currently filtered rows.
                JSONObject stu = attendList.get( position - 1 );    // ListView加了Header
                AppLog.log( logTag, "stu = " + stu );
                // Passes the student's row JSON as text under "data" to the per-student record
                // screen.
                Intent intent = new Intent( AbsentRfidClassActivity.this, AbsentRfidStdRecordActivity.class );
                Bundle bundle = new Bundle();
                bundle.putString( "data", stu.toString() );
                intent.putExtras( bundle );
                startActivity( intent );
            }
        });
    }

    // 初始化通訊錄 Dialog
    private void initContactDialog() {
        contactAdapter = new StudentContactAdapter( this );

        ListView lv = new ListView( this );
        // The header is an unfilled inflation of the contact row layout; ListView handles the
        // header offset, so adapter positions still index contactList directly.
        lv.addHeaderView( LayoutInflater.from( this ).inflate( R.layout.models_absent_rfid_stdmem_item, null ) );

        lv.setAdapter( contactAdapter );

        // Created but not shown; the contact reply sets its title and shows it, and the close
        // button only dismisses, so the same dialog can be reused.
        contactDialog = new AlertDialog.Builder( this )
                .setView( lv )
                .setPositiveButton( R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                    }
                } ).setCancelable( false )
                .create();
    }

    // 收到勤惰資料
    private void onAttendanceLoaded(JSONArray response) throws JSONException {
        // An empty reply leaves noDataView's visibility as it was.
        if( response.length() > 0 )
            noDataView.setVisibility( View.GONE );

        attendArray = response; // 保留原始資料

        // Each new roll is shown through case 0, all rows, independent of the spinner's current
        // position.
        filterAttendance( 0 );

    }

    // 依選取的條件過濾名單
    private void filterAttendance(int index) throws JSONException {

        AppLog.log( logTag, "index = " + index );

        // A fresh list is built on each call, so nothing from an earlier filter survives.
        attendList = new ArrayList<>();

        for ( int i = 0; i < attendArray.length(); i++ ) {
            JSONObject item = attendArray.getJSONObject( i );

            String data;

            switch ( index ) {
                case 0:     // 顯示全部
                    attendList.add( item );
                    break;

                case 1:     // 晚到
                    // Cases 1 and 2 read sign1_late and sign2_early with getString, so they expect
                    // those keys on every row, while cases 5 to 7 treat an absent flag as "0".
                    if ( "1".equals( item.getString( "sign1_late" ) ) )
                        attendList.add( item );

                    break;

                case 2:     // 早退
                    if ( "1".equals( item.getString( "sign2_early" ) ) )
                        attendList.add( item );

                    break;

                case 3:     // 沒有到校刷卡時間
                    // Absence of the key, not an empty value, marks a row with no sign-in swipe.
                    if ( !item.has( "sign1_time" ) )
                        attendList.add( item );

                    break;

                case 4:     // 沒有離校刷卡時間
                    if ( !item.has( "sign2_time" ) )
                        attendList.add( item );

                    break;

                case 5:     // 到校請假

                    // For a row without sign1_leave, data stays "0" and the row is left out; only
                    // the string "1" includes it.
                    data = "0";

                    if ( item.has( "sign1_leave" ) )
                        data = item.getString( "sign1_leave" );

                    if ( "1".equals(data ) )
                        attendList.add( item );

                    break;

                case 6:     // 離校請假

                    data = "0";

                    if ( item.has( "sign2_leave" ) )
                        data = item.getString( "sign2_leave" );

                    if ( "1".equals( data ) )
                        attendList.add( item );

                    break;

                case 7:     // 缺卡

                    data = "0";

                    if ( item.has( "sign1_missing" ) )
                        data = item.getString( "sign1_missing" );

                    if ( "1".equals( data ) )
                        attendList.add( item );

                    break;
            }
        }

        // A new adapter is set after every filter, which redraws the list from the new attendList
        // and returns it to the top.
        attendanceAdapter = new AttendanceAdapter( this );
        listView.setAdapter( attendanceAdapter );
    }

    /**
     * Adds the toolbar fragment on the first call and replaces it afterwards;
     * commitAllowingStateLoss lets the transaction go through even after the activity's state has
     * been saved.
     */
    private void setTopTitle( String title ){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if( fm.findFragmentById( R.id.modeltopLayout ) == null ) {
            ft.add( R.id.modeltopLayout, ToolbarFragment.newInstance( title, 4 ) );
            ft.commitAllowingStateLoss();
        } else {
            ft.replace( R.id.modeltopLayout, ToolbarFragment.newInstance( title, 4 ) );
            ft.commitAllowingStateLoss();
        }
    }

    // 點擊這一格
    private void showStudentMenu( JSONObject data ) {

        // Stored so the contact reply can title its dialog with this student.
        selectedStudent = data;

        AppLog.log( logTag, "data = " + data );

        try {
            // id is the attendance record id used by the update calls and stdid the student id for
            // the contact lookup; a row missing either, or classname or name, throws and no menu
            // appears.
            final int id = data.getInt( "id" );
            final int stdId = data.getInt( "stdid" );
            String classStr = data.getString( "classname" );
            final String name = data.getString( "name" );
            String title = classStr + " " + name;

            // Dialog選單
            String[] menuItems = getResources().getStringArray( R.array.absent_array2 );

            new AlertDialog.Builder( AbsentRfidClassActivity.this )
                    .setTitle( title )
                    .setItems( menuItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            dialog.dismiss();
                            // Menu indices follow the order of absent_array2: 0 and 1 collect
                            // sign-in and sign-out complement times, 2 loads contacts, 3 marks a
                            // missing card.
                            switch ( which ) {
                                case 0: // 補遲到
                                    showTimePicker(1, id );
                                    break;

                                case 1: // 補退

                                    showTimePicker(2, id );
                                    break;

                                case 2: // 查看通訊錄

                                    fetchStudentContact(stdId );
                                    break;

                                case 3: // 缺卡
                                    showMissingConfirm( id, name );
                                    break;
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws attendList rows; getItem and getItemId return null and 0, and the list's click handler
     * reads attendList itself instead.
     */
    public class AttendanceAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public AttendanceAdapter(Context context) {

            this.inflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return attendList.size();
        }   //  有幾個選項

        @Override
        public Object getItem( int position ) {
            return null;
        }

        @Override
        public long getItemId( int position ) {
            return 0;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            View v;
            final AttendanceViewHolder holder;

            // 準備要顯示的view，視情況拿決定專用的view
            if ( convertView == null ) {
                // New rows inflate the row layout and cache its views in the tag; recycled rows
                // reuse that holder.
                holder = new AttendanceViewHolder();

                v = inflater.inflate( R.layout.models_absent_rfid_class_item, parent, false );

                holder.noView = v.findViewById( R.id.no );
                holder.nameView = v.findViewById( R.id.name );
                holder.signInView = v.findViewById( R.id.stime );
                holder.signOutView = v.findViewById( R.id.etime );
                holder.actionTextView = v.findViewById( R.id.actionText );
                holder.actionLayout = v.findViewById( R.id.actionLayout );
                v.setTag( holder );
            } else {
                v = convertView;
                holder = (AttendanceViewHolder) v.getTag();
            }

            // 資料對應到view的呈現方式
            final JSONObject stu = attendList.get( position );

            try {
                String no = stu.getString( "no" );
                String name = stu.getString( "name" );

                String signIn;
                String signOut;

                // A missing swipe key shows the not-tagged text, which the two checks below then
                // leave unformatted.
                if ( stu.has( "sign1_time" ) ) {
                    signIn = stu.getString( "sign1_time" );
                } else {
                    signIn = getString( R.string.absent_not_tag );
                }

                if ( stu.has( "sign2_time" ) ) {
                    signOut = stu.getString( "sign2_time" );
                } else {
                    signOut = getString( R.string.absent_not_tag );
                }

                if ( !getString( R.string.absent_not_tag ).equals( signIn ) ) {
                    signIn = DateTools.formatWithPattern( signIn, false, "4" );
                }

                if ( !getString( R.string.absent_not_tag ).equals( signOut ) ) {
                    signOut = DateTools.formatWithPattern( signOut, false, "4" );
                }

                // The colour is set in both branches because a recycled view would otherwise keep
                // the red of an earlier late row.
                if ( stu.has( "sign1_late" ) && "1".equals( stu.getString( "sign1_late" ) ) ) {
                    signIn += getString( R.string.absent_late2 );
                    holder.signInView.setTextColor( Color.parseColor("#FF0000") );
                } else {
                    holder.signInView.setTextColor( Color.parseColor("#000000") );
                }

                if ( stu.has( "sign2_early" ) && "1".equals( stu.getString( "sign2_early" ) ) ) {
                    signOut += getString( R.string.absent_early2 );
                    holder.signOutView.setTextColor( Color.parseColor("#FF0000") );
                } else {
                    holder.signOutView.setTextColor( Color.parseColor("#000000") );
                }

                // Absent flags default to "0". Leave and missing override the shown text after the
                // late and early colours are chosen; missing is applied last, so it replaces a
                // sign-in leave label.
                String sign1_leave = "0";
                if ( stu.has( "sign1_leave" ) )
                    sign1_leave = stu.getString( "sign1_leave" );

                String sign2_leave = "0";
                if ( stu.has( "sign2_leave" ) )
                    sign2_leave = stu.getString( "sign2_leave" );

                String sign1_miss = "0";
                if ( stu.has( "sign1_missing" ) )
                    sign1_miss = stu.getString( "sign1_missing" );

                // 到校請假
                if ( sign1_leave.equals("1") ) {
                    signIn = getString( R.string.absent_leave );
                }

                // 離校請假
                if ( sign2_leave.equals("1") ) {
                    signOut = getString( R.string.absent_leave );
                }

                // 缺卡
                if ( sign1_miss.equals("1") ) {
                    signIn = getString( R.string.absent_miss );
                }

                // The background below alternates by adapter position, which excludes the header,
                // so the first data row is white and the second shaded.
                holder.noView.setText( no );
                holder.nameView.setText( name );
                holder.signInView.setText( signIn );
                holder.signOutView.setText( signOut );
                holder.actionTextView.setVisibility( View.GONE );

                // The listener is reset on every bind so a recycled row opens the menu for the
                // student it now shows.
                holder.actionLayout.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        showStudentMenu( stu );
                    }
                });

                // 單數偶數顯示不同顏色
                if ( position % 2 == 1 )
                    v.setBackgroundColor( Color.parseColor("#D5EED7") );
                else
                    v.setBackgroundColor( Color.parseColor("#FFFFFF") );

            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            return v;
        }

        // 固定listview不會每次都要findviewbyid，加快程式執行效能
        public final class AttendanceViewHolder {
            AlleTextView noView, nameView, signInView, signOutView, actionTextView;
            LinearLayout actionLayout;
        }
    }

    /**
     * Draws contactList rows in the contact dialog; tapping a phone or mobile field opens the call
     * dialog for that number.
     */
    public class StudentContactAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public StudentContactAdapter(Context context) {
            this.inflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return contactList.size();
        }  //  有幾個選項

        @Override
        public Object getItem( int position ) {
            return null;
        }

        @Override
        public long getItemId( int position ) {
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            final View v;
            final ContactViewHolder holder;

            // 準備要顯示的view，視情況拿決定專用的view
            if ( convertView == null ) {
                holder = new ContactViewHolder();

                v = inflater.inflate( R.layout.models_absent_rfid_stdmem_item, parent, false );
                holder.nameView = v.findViewById( R.id.name );
                holder.phoneView = v.findViewById( R.id.phone );
                holder.mobileView = v.findViewById( R.id.mobile );
                holder.statusView = v.findViewById( R.id.status );

                v.setTag( holder );
            } else {
                v = convertView;
                holder = (ContactViewHolder) v.getTag();
            }

            // 資料對應到view的呈現方式
            final JSONObject stu = contactList.get( position );

            try {
                // Expects name, call, gsm, tel and an integer app_registed on every contact; all
                // are read before any view is updated.
                final String name = stu.getString( "name" );
                final String call = stu.getString( "call" );
                final String mobile = stu.getString( "gsm" );
                final String phone = stu.getString( "tel" );

                // Shows name and relation together, e.g. name "A" and call "B" give "A(B)".
                String nameStr = name + "(" + call + ")";

                final int registered = stu.getInt( "app_registed" );

                holder.nameView.setText( nameStr );
                holder.phoneView.setText( phone );
                holder.mobileView.setText( mobile );

                // Only app_registed 1 counts as registered and shows in black; any other value
                // shows in red.
                String isRegistered = "否";
                holder.statusView.setTextColor(getResources().getColor( android.R.color.holo_red_light ));

                if( registered == 1 ) {
                    isRegistered = "是";
                    holder.statusView.setTextColor( getResources().getColor( android.R.color.black ) );
                }

                holder.statusView.setText( isRegistered );

                holder.phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        showCallDialog( phone );
                    }
                });

                holder.mobileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        showCallDialog( mobile );
                    }
                });


            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            return v;
        }

        // 固定listview不會每次都要findviewbyid，加快程式執行效能
        public final class ContactViewHolder {
            AlleTextView nameView, phoneView, mobileView, statusView;
        }
    }

    /**
     * Closes the screen; the back key and onReset2 route here too.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure( JSONObject para, String apiName ) {
        // Dismisses the loading dialog first, then shows para's "message"; if that key is absent,
        // the exception is caught and no dialog appears.
        AppLog.log( logTag, "ApiName = " + apiName + " para = " + para );

        loadingDialog.dismiss();

        try {

            final String message = para.getString( "message" );

            new AlertDialog.Builder( this )
                    .setTitle( R.string.notice )
                    .setMessage( message )
                    .setPositiveButton( R.string.confirm, null )
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        SchoolApp.getInstance().registerActivity( this );

        setContentView( R.layout.models_absent_rfid_class );

        session = SchoolApp.getInstance();

        // Created before readIntentExtras, whose fetch shows it.
        loadingDialog = new ProgressDialog( this );
        loadingDialog.setMessage( getString( R.string.loading ) );

        userInfo = AccountRepository.getInstance( this ).getAccount();

        // Must follow the session and loadingDialog setup; initViews comes after because it
        // formats the date read here into the label.
        readIntentExtras();

        initViews();

        setListeners();

        initContactDialog();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only the first press of a held back key is handled, and it finishes through onCancel
        // instead of the default back behaviour.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
            onCancel();

            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Only request code 1234 is handled here; other codes go to the superclass.
        if ( requestCode != 1234 ) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            return;
        }

        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {

        } else {
            // After a denial, a false rationale result means the system will not show the prompt
            // again, so the user is offered the app's settings page instead.
            if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CALL_PHONE) ) {
                new AlertDialog.Builder( this )
                        .setMessage( R.string.absent_get_auth_call )
                        .setPositiveButton( R.string.go, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                Intent goSetting = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts( "package", getPackageName(), null ) );

                                // The settings screen is opened in its own task.
                                goSetting.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                                startActivity( goSetting );
                            }
                        }).setNegativeButton("取消", null )
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject requestObject) throws JSONException {
        String s;
        int i;

        AppLog.log( logTag, "ApiName = " + apiName + " para = " + response );

        // Routes by apiName. The attendance branch hides the loader after the list is rebuilt,
        // while both update branches only refetch, leaving the loader up until that refetch
        // answers.
        switch ( apiName ) {
            case "rfid_attend":
                onAttendanceLoaded( response );
                loadingDialog.dismiss();
                break;

            case "getappstdcontact":

                contactList = new ArrayList<>();

                for ( i = 0; i < response.length(); i++ ) {
                    contactList.add( response.getJSONObject( i ) );
                }

                contactAdapter.notifyDataSetChanged();

                // Reads selectedStudent, so this branch relies on showStudentMenu having run
                // first.
                s = selectedStudent.getString( "classname" ) + " " + selectedStudent.getString( "name" ) + getString( R.string.absent_title_class );

                contactDialog.setTitle(s);
                contactDialog.show();
                loadingDialog.dismiss();

                break;

            case "updateRfid_absent_complement":    // 修改補退補遲

                fetchAttendance();

                break;

            case "updateRfid_absent_missing":    // 修改缺卡

                fetchAttendance();

                break;

        }
    }
}
