/*
 * Shows and edits per-class home-book settings (a sign flag, a message flag and an
 * auto-notification time) and keeps them on the server through HomeBookApi. onCreate calls
 * initData, which builds the class-specific keys, shows the toolbar, binds the views, wires the
 * time picker and then calls loadSettings. The getText reply arrives in onSuccess, which sets the
 * switches and decides which rows are visible. The toolbar's confirm action calls saveSettings,
 * and a successful insertText triggers a reload. The key strings, selectedTime and calendar are
 * fields shared between these callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.api.HomeBookApi;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.util.DateTools;

import app.base.NetworkStatusActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.AccountData;
import app.model.BaseClassInfo;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class HMBookTeaSettingActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp sessionManager;
    private ToolbarFragment modelFragment;

    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "a.b.HMBookTeaSettingActivity" becomes "HMBookTeaSettingActivity", and uses it as the debug
     * log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private RelativeLayout signLayout;
    private RelativeLayout messageLayout;
    private RelativeLayout autoTimeLayout;

    private Switch signSwitch;
    private Switch messageSwitch;
    private Switch autoTimeSwitch;
    private AlleTextView timeLabel;

    private AccountData teacherInfo;

    /**
     * These are prefixes until initData appends the class id, e.g. id "301" gives
     * "clm2_sign_disable_301". The sign key stores a disable flag, so its switch is inverted on
     * both load and save.
     */
    private String signKey = "clm2_sign_disable_";
    private String messageKey = "clm2_message_enable_";
    private String autoTimeKey = "clm2_auto_time_enable_";
    /**
     * Stays empty until initData sets it.
     */
    private String autoTimeValueKey = "";

    private final String randomId = DateTools.currentTimestamp(8);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = SchoolApp.getInstance();
        sessionManager.registerActivity(this);

        setContentView(R.layout.models_hm_book_tea_setting);
        initData();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen through onCancel; repeat events from a
        // held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData(){
        teacherInfo = AccountRepository.getInstance(this).getAccount();
        BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
        // Without class info, the method returns before any key is built, any view is bound or any
        // request is sent; confirming the dialog closes the activity.
        if (classInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    }).show();
            return;
        }

        // Sent as "clsno" by loadSettings.
        classNo = classInfo.getClassId();
        signKey = signKey + classInfo.getClassId();
        messageKey = messageKey + classInfo.getClassId();
        autoTimeKey = autoTimeKey + classInfo.getClassId();
        // For class id "301" this gives "clm2_auto_time_enable_301_time", which is autoTimeKey
        // with "_time" added.
        autoTimeValueKey = String.format("clm2_auto_time_enable_%s_time",classInfo.getClassId());
        AppLog.debug(tag, "key1 = " + signKey);
        AppLog.debug(tag, "key2 = " + messageKey);

        // bindViews must run before bindAutoTimeSwitch and loadSettings, because both of them use
        // the switch and label fields it fills.
        showFragment("設定");
        bindViews();
        bindAutoTimeSwitch();
        loadSettings();
    }

    private void bindViews(){
        signLayout = findViewById(R.id.layout1);
        messageLayout = findViewById(R.id.layout2);
        autoTimeLayout = findViewById(R.id.layout3);
        signSwitch = findViewById(R.id.switch1);
        messageSwitch = findViewById(R.id.switch2);
        autoTimeSwitch = findViewById(R.id.switch3);
        timeLabel = findViewById(R.id.timeText);
    }

    private void bindAutoTimeSwitch(){
        autoTimeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when the click turns the switch on. Turning it off just
                // leaves it unchecked and does not clear selectedTime. The picker starts from
                // calendar, which holds the creation time until a time is picked.
                if(autoTimeSwitch.isChecked()){
                    // Inside the anonymous listener, this refers to the listener itself, so both
                    // callbacks are its private methods below.
                    timePicker = TimePickerDialog.newInstance(this::onTimePicked, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    // In this picker library, the arguments step hours by 1, minutes by 30 and
                    // seconds by 10. With the limits below, the choices run 14:00, 14:30 and so on
                    // up to 22:00.
                    timePicker.setTimeInterval(1, 30, 10);
                    timePicker.setMinTime(14, 0, 0);
                    timePicker.setMaxTime(22, 0, 0);
                    timePicker.setOnCancelListener(this::onPickerCancelled);
                    timePicker.show(HMBookTeaSettingActivity.this.getSupportFragmentManager(), "sTimePickerDialog");
                }
            }

            private void onTimePicked(TimePickerDialog view, int hourOfDay, int minute, int second) {
                // Zero-pads each part to two digits, so 9:30 becomes "0930" and 14:00 becomes
                // "1400". This matches the "HHmm" pattern used by timeFormat.
                String hourString = String.valueOf(hourOfDay);
                String minuteString = String.valueOf(minute);
                if (hourOfDay < 10)
                    hourString = "0" + hourString;
                if (minute < 10)
                    minuteString = "0" + minuteString;
                selectedTime = hourString + minuteString;

                try {
                    // Parsing "HHmm" gives that clock time on the epoch date, and it becomes the
                    // picker's starting time next time. If parsing fails, the error is printed and
                    // the label keeps its old text.
                    calendar.setTime(timeFormat.parse(selectedTime));
                    timeLabel.setText(DateTools.formatTime(selectedTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void onPickerCancelled(DialogInterface dialogInterface) {
                Log.d("TimePicker", "Dialog was cancelled");
                // The dialog reference is dropped. If no time has been picked or loaded, the switch
                // is turned back off; otherwise it stays checked and selectedTime keeps its value.
                timePicker = null;
                if (selectedTime.isEmpty()) {
                    autoTimeSwitch.setChecked(false);
                }
            }
        });
    }

    /**
     * Adds the toolbar if the container is empty and replaces it otherwise.
     * commitAllowingStateLoss avoids an exception if the activity state has already been saved.
     */
    private void showFragment(String title) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            modelFragment = ToolbarFragment.newInstance(title, 61);
            ft.add(R.id.modeltopLayout, modelFragment);
            ft.commitAllowingStateLoss();
        } else {
            modelFragment = ToolbarFragment.newInstance(title, 61);
            ft.replace(R.id.modeltopLayout, modelFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The toolbar's confirm action sends all three settings.
     */
    @Override
    public void onConfirm() {
        saveSettings();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    private String classNo = "";

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Uses the text after the first colon, e.g. "E01:Denied" shows "Denied". With no
            // colon, indexOf gives -1, so the whole message is kept.
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
            if ("getText".equals(apiName)) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The reply arrives in onSuccess under "getText". Only errors thrown while building the
     * request are caught here.
     */
    protected void loadSettings() {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("clsno", classNo);
            new HomeBookApi(this).getText(sessionManager.getTargetUrlBase(), requestData, sessionManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveSettings() {
        JSONObject requestData = new JSONObject();
        try {
            JSONArray texts = new JSONArray();

            JSONObject signText = new JSONObject();
            // The sign switch means "enabled" while the stored key means "disabled", so checked is
            // saved as "0". The other two switches save checked as "1".
            signText.put("text_content", signSwitch.isChecked() ? "0" : "1");
            signText.put("text_title", signKey);
            texts.put(signText);

            JSONObject messageText = new JSONObject();
            messageText.put("text_content", messageSwitch.isChecked() ? "1" : "0");
            messageText.put("text_title", messageKey);
            texts.put(messageText);

            JSONObject autoTimeText = new JSONObject();
            autoTimeText.put("text_content", autoTimeSwitch.isChecked() ? "1" : "0");
            autoTimeText.put("text_title", autoTimeKey);
            // Combines the school number and the picked time, e.g. "A1" and "1430" give "A1,1430".
            // If no time was picked or loaded, this is "A1,".
            autoTimeText.put("text_content_1",String.format("%s,%s",teacherInfo.getSchno(),selectedTime));
            texts.put(autoTimeText);

            requestData.put("texts", texts);
            // All three entries are sent in one request, including those for rows that are hidden.
            new HomeBookApi(this).insertText(sessionManager.getTargetUrlBase(), requestData, sessionManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker callbacks, onSuccess and saveSettings share these fields.
     */
    private TimePickerDialog timePicker;
    private String selectedTime = "";
    private final Calendar calendar = Calendar.getInstance();
    /**
     * The pattern matches the four-digit selectedTime string.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + jsonObject);
        // Replies from any other API name are ignored.
        switch (apiName) {
            case "getText":
                // optBoolean returns false for a missing key. So with no stored values, the sign
                // switch shows on and the message switch shows off.
                boolean signDisabled = jsonObject.optBoolean(signKey);
                boolean messageEnabled = jsonObject.optBoolean(messageKey);

                signSwitch.setChecked(!signDisabled);
                messageSwitch.setChecked(messageEnabled);
                // These are server flags. Only the sign and auto-time rows change visibility here;
                // the message row keeps its layout default.
                boolean clm2_sign = jsonObject.optBoolean("clm2_teacher_sign");
                boolean clm2_message = jsonObject.optBoolean("clm2_teacher_message");
                boolean clm2_auto_time = jsonObject.optBoolean("clm2_teacher_auto_time");
                if (clm2_sign) {
                    signLayout.setVisibility(View.VISIBLE);
                } else {
                    signLayout.setVisibility(View.GONE);
                }

                // The auto-time row needs three things: the server feature flag, isClassTeacher
                // returning true, and a stored value for this class's key.
                if (clm2_auto_time && AccountRepository.getInstance(this).isClassTeacher()) {
                    if(jsonObject.has(autoTimeKey)){
                        autoTimeLayout.setVisibility(View.VISIBLE);
                        boolean home_book_auto_noti = jsonObject.optBoolean(autoTimeKey);
                        autoTimeSwitch.setChecked(home_book_auto_noti);
                        if(home_book_auto_noti){
                            // The time is read only when the feature is on. When it is off, the
                            // label is cleared but selectedTime keeps any earlier value, which the
                            // next save still sends. optString returns "" if the time key is
                            // missing.
                            selectedTime = jsonObject.optString(autoTimeValueKey);
                            timeLabel.setText(DateTools.formatTime(selectedTime));
                        }
                        else{
                            timeLabel.setText("");
                        }
                    }
                    else{
                        autoTimeLayout.setVisibility(View.GONE);
                    }
                } else {
                    autoTimeLayout.setVisibility(View.GONE);
                }
                break;
            // Reloads from the server so the switches reflect what was stored, then confirms the
            // save with a toast.
            case "insertText":
                loadSettings();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
