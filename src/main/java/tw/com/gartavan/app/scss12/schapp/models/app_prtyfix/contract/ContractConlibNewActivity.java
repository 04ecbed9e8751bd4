/*
 * Shows a form for creating or editing one contract entry, keyed by the "cnt_no" intent extra, and
 * sends it through PrtyFixApi.insertConlib. onCreate installs the toolbar fragment and then runs
 * initData. initData reads the intent extras, binds the views and fills in defaults, and in update
 * mode it replaces those defaults with the first record of the "eqipData" JSON. The date and time
 * pickers write compact strings back into the shared sdateS/edateS/stimeS/etimeS fields.
 * saveContract reads those fields, together with the name, the radio buttons and the spinner, when
 * onConfirm fires.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.api.PrtyFixApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Acts as the ApiCallback handed to PrtyFixApi in saveContract, so insert results return to
 * onSuccess or onFailure here; its ActionListener methods either finish the screen or save.
 */
public class ContractConlibNewActivity extends AppCompatActivity
        implements ActionListener, ApiCallback {
    private ToolbarFragment toolbarFragment;
    private SchoolApp session;
    private AccountData accountData;
    private EditText mlibnameEdit;
    private LinearLayout sdateBtn;
    private LinearLayout edateBtn;
    private LinearLayout stimeBtn;
    private LinearLayout etimeBtn;
    /**
     * Dates are kept as yyyyMMdd strings, the form showDatePickerDialog parses and saveContract
     * sends; the TextViews only show formatted copies.
     */
    private String sdateS;
    private String edateS;
    /**
     * Times are kept as four-digit HHmm strings such as "0800"; saveContract sends them as they
     * are.
     */
    private String stimeS;
    private String etimeS;
    private TextView sdateText;
    private TextView edateText;

    private TextView stimeText;
    private TextView etimeText;
    private RadioButton v1Radio;
    private RadioButton v2Radio;
    private Spinner daySpin;
    /**
     * Set only from the intent; it decides whether stored values replace the defaults and whether
     * conlib_id is sent.
     */
    private boolean isUpdate;
    /**
     * Holds the first element of the "list" array, or an empty JSONObject when that array is
     * empty; fillDayAndFormFields and saveContract read it only when isUpdate is true.
     */
    private JSONObject eqipData;
    /**
     * Passed straight through as "cnt_no" in every save request.
     */
    private String cnt_no;

    /**
     * Must run before fillDayAndFormFields, which depends on isUpdate and eqipData being set.
     */
    private void loadIntentExtras() {
        cnt_no = getIntent().getStringExtra("cnt_no");
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);

        System.out.println("isUpdate = " + isUpdate);

        if (isUpdate) {
            String eqipJson = getIntent().getStringExtra("eqipData");
            try {
                JSONObject data = new JSONObject(eqipJson);
                // A missing "list" key is treated like an empty list, so eqipData becomes an empty
                // object and every has() check later falls back to a default.
                JSONArray eqip = (data.has("list") ? data.getJSONArray("list") : new JSONArray());
                System.out.println("eqip = " + eqip);
                if (eqip.length()>0){
                    eqipData = eqip.getJSONObject(0);
                }else{
                    eqipData = new JSONObject();
                }
                System.out.println("eqipData = " + eqipData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: bindViews needs the layout set in onCreate, and the defaults are written
     * before fillDayAndFormFields, so that in update mode the stored values overwrite them.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadIntentExtras();
        bindViews();

        setClickListeners();


        setDefaultDateTimes();

        fillDayAndFormFields();
    }

    /**
     * Start date is the current timestamp and end date is one year later; times default to 0800
     * and 1700.
     */
    private void setDefaultDateTimes() {
        sdateS = DateTools.currentTimestamp(8);
        edateS = DateTools.addYears(sdateS, 1);
        stimeS = "0800";
        etimeS = "1700";

        sdateText.setText(DateTools.formatWithPattern(sdateS, false, "7"));
        edateText.setText(DateTools.formatWithPattern(edateS, false, "7"));
        stimeText.setText(DateTools.formatTime(stimeS));
        etimeText.setText(DateTools.formatTime(etimeS));
    }

    /**
     * The spinner position doubles as the "day" value: saveContract sends the selected position,
     * and this method restores it by matching the stored string.
     */
    private void fillDayAndFormFields() {
        String storedDay = "0";
        int selectIdx = 0;
        if (isUpdate) {
            try {
                if (eqipData.has("day")) {
                    storedDay = eqipData.getString("day");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // index 0 means no limit, every other index is a number of days
        String[] spday = new String[31];
        for (int i = 0; i < spday.length; i++) {
            if (i == 0) {
                spday[i] = "無期限";
            } else {
                spday[i] = String.valueOf(i) + "天";
            }
            // The stored "day" is compared as a string against "0" to "30"; for example "7"
            // selects index 7, and a value outside that range leaves index 0 selected.
            if (isUpdate && storedDay.equals(String.valueOf(i))) {
                selectIdx = i;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(this, R.layout.spinner_item2, spday);
        daySpin.setAdapter(spinnerArrayAdapter2);
        daySpin.setSelection(selectIdx);

        if (isUpdate) {
            try {
                mlibnameEdit.setText(eqipData.optString("mlibname"));
                // A missing sdate falls back to now, and a missing edate falls back to one year
                // after whichever sdate was chosen.
                sdateS = (eqipData.has("sdate") ? eqipData.getString("sdate") : DateTools.currentTimestamp(8));
                edateS = (eqipData.has("edate") ? eqipData.getString("edate") : DateTools.addYears(sdateS, 1));
                // Missing times become empty strings, which showTimePickerDialog replaces with the
                // current time when it opens.
                stimeS = (eqipData.has("stime") ? eqipData.getString("stime") : "");
                etimeS = (eqipData.has("etime") ? eqipData.getString("etime") : "");
                sdateText.setText(DateTools.formatWithPattern(sdateS, false, "7"));
                edateText.setText(DateTools.formatWithPattern(edateS, false, "7"));
                stimeText.setText(DateTools.formatTime(stimeS));
                etimeText.setText(DateTools.formatTime(etimeS));

                // Any fixtype other than "2", including a missing one, checks v1Radio;
                // saveContract maps the radios back to "2" or "1".
                String fixtype = eqipData.optString("fixtype");
                if (fixtype.equals("2")) {
                    v2Radio.setChecked(true);
                } else {
                    v1Radio.setChecked(true);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {
        mlibnameEdit = findViewById(R.id.mlibnameEdit);
        sdateBtn = findViewById(R.id.sdateBtn);
        edateBtn = findViewById(R.id.edateBtn);
        stimeBtn = findViewById(R.id.stimeBtn);
        etimeBtn = findViewById(R.id.etimeBtn);
        sdateText = findViewById(R.id.sdateText);
        edateText = findViewById(R.id.edateText);
        stimeText = findViewById(R.id.stimeText);
        etimeText = findViewById(R.id.etimeText);
        v1Radio = findViewById(R.id.v1Radio);
        v2Radio = findViewById(R.id.v2Radio);
        daySpin = findViewById(R.id.daySpin);
    }

    private void setClickListeners() {
        sdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(sdateS, "s");
            }
        });

        edateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(edateS, "e");
            }
        });

        stimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(stimeS, "s");
            }
        });

        etimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(etimeS, "e");
            }
        });
    }

    // DatePickerDialog
    private void showDatePickerDialog(String data, final String field) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        try {
            // If the stored string does not parse as yyyyMMdd, the exception is printed and the
            // picker opens on today's date.
            Date date = sdf.parse(data);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker
                                                  view, int year, int monthOfYear, int dayOfMonth) {
                        String date;
                        String y = String.valueOf(year);
                        String m = String.valueOf(monthOfYear +
                                1);
                        String d = String.valueOf(dayOfMonth);
                        // monthOfYear is zero-based, so a value below 9 means a one-digit month;
                        // for example monthOfYear 2 and dayOfMonth 5 produce "03" and "05".
                        date = y + (monthOfYear < 9 ? "0" + m : m) + (dayOfMonth < 10 ? "0" + d : d);
                        if (field.equals("s")) {
                            sdateS = date;
                            sdateText.setText(DateTools.formatWithPattern(sdateS, false,
                                    "7"));
                        } else if (field.equals("e")) {
                            edateS = date;
                            edateText.setText(DateTools.formatWithPattern(edateS, false,
                                    "7"));
                        }
                    }
                },
                calendar.get(Calendar.YEAR), // initial year
                calendar.get(Calendar.MONTH), // initial month
                calendar.get(Calendar.DAY_OF_MONTH) // initial day
        );

        datePickerDialog.show();
    }

    // TimePickerDialog
    private void showTimePickerDialog(String data, final String field) {
        // Expects data in "HHmm" form with at least four characters; for example "0800" opens the
        // picker at hour 8, minute 0. Shorter data opens the picker at the current time.
        if (data.length() < 4) {
            data = new SimpleDateFormat("HHmm").format(new Date());
        }
        // The first two characters are read as the hour and the next two as the minute; any
        // characters after the fourth are ignored.
        String h = data.substring(0, 2);
        String m = data.substring(2, 4);

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        System.out.println("hourOfDay = " + hourOfDay);
                        System.out.println("minute = " + minute);
                        String date;

                        String h = String.valueOf(hourOfDay);
                        String m = String.valueOf(minute);


                        // Pads both parts to two digits, so hour 9 and minute 5 become "0905",
                        // matching the HHmm form read above.
                        date = (hourOfDay < 10 ? "0" + h : h) + (minute < 10 ? "0" + m : m);
                        if (field.equals("s")) {
                            stimeS = date;
                            stimeText.setText(DateTools.formatTime(stimeS));
                        } else if (field.equals("e")) {
                            etimeS = date;
                            etimeText.setText(DateTools.formatTime(etimeS));
                        }
                    }

                }
                , Integer.parseInt(h) // initial hour
                , Integer.parseInt(m) // initial minute
                , true);

        timePickerDialog.show();
    }


    /**
     * An empty name stops the save with a toast and sends no request; otherwise all current form
     * state is packed into one JSON object.
     */
    private void saveContract() {
        if (mlibnameEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入類別名稱", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("cnt_no", cnt_no);
            params.put("mlibname", mlibnameEdit.getText().toString());
            params.put("malib", "1");
            params.put("sdate", sdateS);
            params.put("edate", edateS);
            params.put("stime", stimeS);
            params.put("etime", etimeS);
            params.put("fixtype", (v2Radio.isChecked() ? "2" : "1"));
            params.put("fixway", 1);
            // Sends the spinner position as a number, where 0 is the no-limit entry and 1 to 30
            // are day counts.
            params.put("day", daySpin.getSelectedItemPosition());
            if (isUpdate) {
                // Only updates carry conlib_id, taken from the record's "id". A JSONException from
                // any put or getInt is printed, and the request below is still sent with the
                // fields added before it.
                params.put("conlib_id", eqipData.getInt("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the session's base URL and access token; onSuccess reacts only to the api name
        // "insertconlib".
        new PrtyFixApi(this)
                .insertConlib(session.getTargetUrlBase(), params, session.getAccessToken());
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // The only path in this class that leads to saveContract.
        saveContract();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        String t;
        Log.e("FixaplyNewActivity", "ApiName = " + apiName + " para = " + response);
        try {
            String msgi;

            if (response.has("message"))
                msgi = response.getString("message");
            else msgi = getString(R.string.unkoown_error);

            // Keeps the text after the first colon; with no colon, indexOf returns -1 and the
            // whole message is shown, so "E01:Bad input" shows as "Bad input".
            t = msgi.substring(msgi.indexOf(":") + 1);
            System.out.println("message = " + t);
            Toast.makeText(this, t, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because bindViews looks up views in it.
        setContentView(R.layout.activity_contract_conlib_new);
        SchoolApp.getInstance().registerActivity(this);
        setupTopFragment();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the screen without a result; repeated events go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extraData) {
        Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + result + " extra = " + extraData);
        switch (apiName) {
            case "insertconlib":
                // RESULT_OK tells the calling activity that the save went through before this
                // screen closes.
                setResult(Activity.RESULT_OK);

                finish();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();

                break;
        }
    }

    public void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbarFragment = ToolbarFragment.newInstance("專案合約新增", 61);
        this.toolbarFragment = toolbarFragment;
        // An empty container gets the toolbar added; an existing one is replaced and the
        // replacement is put on the back stack.
        if (existingFragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }
}
