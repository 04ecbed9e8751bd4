/*
 * Screen for creating or editing one medication record for the signed-in account's student: a
 * start and end date, a list of administration times, a meal choice, a memo and an optional photo.
 * onCreate hands off to initData, which reads any edit payload from the Intent, binds and wires
 * the views, fills them, and asks the server for settings that decide whether each time is picked
 * from a preset list or from a clock dialog. onConfirm checks that at least one time is set and
 * joins the times into a comma-separated string. It then either saves the record directly through
 * insertMedicine, or first uploads the photo and saves from the uploadData callback with the
 * returned server path. Every API reply comes back through onSuccess or onFailure, keyed by API
 * name, and the submitting flag blocks repeat confirms until a failure clears it or a successful
 * save closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.api.UploadService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class MedicineNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Log tag built from the simple class name: everything after the last dot of the fully
     * qualified name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater layoutInflater;
    private TimeAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Backing list shared with the inner TimeAdapter; each entry is one row, and its optional
     * "time" key holds either an HHmm string or one of the preset custom times.
     */
    private final ArrayList<JSONObject> timeList = new ArrayList<>();
    private FilePicker photoPicker;
    private ImageTools imageCapture;
    /**
     * Non-null only after the user picks or captures a photo in this session; onConfirm uses it to
     * choose between uploading first and saving directly.
     */
    private File photoFile = null;

    private AccountData userData;

    private String photoMimeType = "";

    AlleTextView sdateText, edateText, newBtn, beforeMealText, afterMealText;
    /**
     * "0" is set by the before-meal button and "1" by the after-meal button; it is sent as the
     * "meal" field.
     */
    private String mealType = "1";
    /**
     * Both dates are kept as strings that the date pickers parse with the pattern yyyyMMdd, and
     * every picker result is written back in that same form.
     */
    private String startDate = DateTools.currentTimestamp(8);
    private String endDate = DateTools.currentTimestamp(8);
    LinearLayout sdateBtn, edateBtn, beforeMealBtn, afterMealBtn, picBtn;
    RecyclerView listRecycle;
    ImageView beforeMealIcon, afterMealIcon, selPic;
    EditText memoEdit;
    /**
     * Holds the record being edited, parsed from the "data" extra; it supplies the initial values
     * and, on save, the uuid and the existing photo path.
     */
    private JSONObject editData;
    private boolean isEdit;

    /**
     * Filled from the getText reply; until that reply arrives it is false, so rows use the clock
     * dialog and customTimes is not read.
     */
    private boolean customTimeEnabled;
    private String[] customTimes;
    /**
     * Guards against repeated confirms while a save or upload is in flight; every early return and
     * failure path sets it back to false.
     */
    private boolean submitting = false;

    /**
     * Puts a ToolbarFragment into the top container, adding it on first use and replacing whatever
     * fragment is already there after that.
     */
    private void setTopTitle(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            Fragment fragment = ToolbarFragment.newInstance(title, 16);
            ft.add(R.id.modeltopLayout, fragment);
            ft.commit();
        } else {
            Fragment fragment = ToolbarFragment.newInstance(title, 16);
            ft.replace(R.id.modeltopLayout, fragment);
            ft.commit();
        }
    }

    /**
     * Shows the preset times as a list; the chosen entry is written into this row's JSON object
     * and the whole list is redrawn. The dialog can only be closed by a choice or by cancel.
     */
    private void showTimePicker(final JSONObject timeObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle("請選擇時段")
                .setItems(customTimes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores taps that come too close together, as judged by the shared
                        // session.
                        if (session.isRapidClick()) return;
                        try {
                            timeObject.put("time", customTimes[which]);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Edit mode is set only when the Intent carries isEdit=true; the record itself arrives as a
     * JSON string under "data".
     */
    private void readEditData() {
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        if (isEdit) {
            String data = getIntent().getStringExtra("data");
            try {
                editData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters: readEditData must set isEdit first, bindViews must run before
     * setListeners, and setListeners must run before loadEditData, whose performClick calls depend
     * on the meal listeners already being attached.
     */
    private void initData() {
        AccountRepository accountRepo = AccountRepository.getInstance(this);
        userData = accountRepo.getAccount();
        layoutInflater = LayoutInflater.from(this);
        adapter = new TimeAdapter(this);
        photoPicker = new FilePicker(this);
        imageCapture = new ImageTools(this);
        progressDialog = new ProgressDialog(this);

        readEditData();
        setTopTitle("餵藥");
        bindViews();
        setListeners();
        loadEditData();
        // Sends the settings request; its reply arrives later in onSuccess under "getText".
        loadMedicineData();
    }

    /**
     * In edit mode, copies the stored record into the fields and the list. In both modes it then
     * applies the meal selection and shows the two dates.
     */
    private void loadEditData() {
        if (isEdit) {
            startDate = editData.optString("sdate");
            endDate = editData.optString("edate");

            // Each comma-separated stored time becomes one row; for example "0800,1230" gives two
            // rows. An empty string still gives one row with the time "".
            String[] times = editData.optString("times").split(",");
            for (String time : times) {
                JSONObject timeObject = new JSONObject();
                try {
                    timeObject.put("time", time);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timeList.add(timeObject);
            }
            adapter.notifyDataSetChanged();

            // A stored meal value other than "0" ends up as "1", because the click below goes to
            // the after-meal button and that listener overwrites mealType.
            mealType = editData.optString("meal");
            String memo = editData.optString("memo");
            memoEdit.setText(memo);

            String photo = editData.optString("photo");
            if (!photo.equals("")) {
                // The stored photo value is a relative path, so it is appended to the session's
                // server base URL to form the load URL.
                String photoUrl = session.getTargetUrlBase().concat(photo);
                Glide.with(this)
                        .load(photoUrl)
                        .into(selPic);
            }
        }

        // performClick runs the real listener, so the button styling and mealType stay in step
        // through the same code the user triggers.
        if (mealType.equals("0")) {
            beforeMealBtn.performClick();
        } else {
            afterMealBtn.performClick();
        }

        showDate(startDate, sdateText);
        showDate(endDate, edateText);
    }

    /**
     * Shows a date as the formatted date followed by its weekday label, both derived from the same
     * timestamp string.
     */
    private void showDate(String timestamp, AlleTextView dateText) {
        String displayText = DateTools.formatWithPattern(timestamp, true, "7") + DateTools.weekdayLabel(timestamp);
        dateText.setText(String.format("%s", displayText));
    }

    /**
     * Binds the layout views and attaches the adapter; the memo field is bound from the replyEdit
     * id.
     */
    private void bindViews() {
        sdateText = (AlleTextView) findViewById(R.id.sdateText);
        edateText = (AlleTextView) findViewById(R.id.edateText);
        newBtn = (AlleTextView) findViewById(R.id.newBtn);

        sdateBtn = (LinearLayout) findViewById(R.id.sdateBtn);
        edateBtn = (LinearLayout) findViewById(R.id.edateBtn);
        beforeMealBtn = (LinearLayout) findViewById(R.id.beforeMealBtn);
        afterMealBtn = (LinearLayout) findViewById(R.id.afterMealBtn);
        beforeMealText = (AlleTextView) findViewById(R.id.beforeMealText);
        afterMealText = (AlleTextView) findViewById(R.id.afterMealText);
        picBtn = (LinearLayout) findViewById(R.id.picBtn);
        beforeMealIcon = (ImageView) findViewById(R.id.beforeMealIcon);
        afterMealIcon = (ImageView) findViewById(R.id.afterMealIcon);
        selPic = (ImageView) findViewById(R.id.selPic);
        memoEdit = (EditText) findViewById(R.id.replyEdit);
        listRecycle = (RecyclerView) findViewById(R.id.listRecycle);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(layoutManager);
        listRecycle.setAdapter(adapter);
    }

    /**
     * Wires the date pickers, the meal toggles, the add-row button and the photo source chooser.
     */
    private void setListeners() {
        sdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;
                // A new formatter is created on each tap; the picker opens on the date currently
                // held in startDate, and if parsing fails only a stack trace is logged and no
                // dialog appears.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                try {
                    Date date = dateFormat.parse(startDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    new DatePickerDialog(MedicineNewActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            String sYear = String.valueOf(year);
                            String sMonth = String.valueOf(month + 1);
                            String sDay = String.valueOf(dayOfMonth);
                            // DatePicker months run from 0, so month+1 is shown, and values below
                            // 9 (January to September) get a leading zero. For example, year 2024,
                            // month 2 and day 5 give "20240305".
                            if (month < 9) {
                                sMonth = "0".concat(sMonth);
                            }
                            if (dayOfMonth < 10) {
                                sDay = "0".concat(sDay);
                            }
                            startDate = sYear + sMonth + sDay;
                            showDate(startDate, sdateText);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the start-date button, but it reads and writes endDate and edateText.
        edateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                try {
                    Date date = dateFormat.parse(endDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    new DatePickerDialog(MedicineNewActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            String sYear = String.valueOf(year);
                            String sMonth = String.valueOf(month + 1);
                            String sDay = String.valueOf(dayOfMonth);
                            if (month < 9) {
                                sMonth = "0".concat(sMonth);
                            }
                            if (dayOfMonth < 10) {
                                sDay = "0".concat(sDay);
                            }
                            endDate = sYear + sMonth + sDay;
                            showDate(endDate, edateText);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Before-meal and after-meal work as an exclusive pair: each one selects itself, shows its
        // icon and white text, greys out the other, and sets mealType.
        beforeMealBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beforeMealBtn.setSelected(true);
                beforeMealIcon.setVisibility(View.VISIBLE);
                beforeMealText.setTextColor(Color.WHITE);
                afterMealBtn.setSelected(false);
                afterMealIcon.setVisibility(View.GONE);
                afterMealText.setTextColor(Color.parseColor("#a8a8a8"));
                mealType = "0";
            }
        });

        afterMealBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beforeMealBtn.setSelected(false);
                beforeMealIcon.setVisibility(View.GONE);
                beforeMealText.setTextColor(Color.parseColor("#a8a8a8"));
                afterMealBtn.setSelected(true);
                afterMealIcon.setVisibility(View.VISIBLE);
                afterMealText.setTextColor(Color.WHITE);
                mealType = "1";
            }
        });

        // Adds an empty row; its time stays "" until a time is chosen, and onConfirm skips such
        // rows when it joins the times.
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeList.add(new JSONObject());
                adapter.notifyDataSetChanged();
            }
        });
        // Choosing an item closes the dialog. Index 0 calls captureImage and keeps the file it
        // returns; index 1 opens the gallery for any image type. The result is handled in
        // onActivityResult.
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MedicineNewActivity.this);
                builder.setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        photoFile = imageCapture.captureImage();
                                        break;
                                    case 1:
                                        photoMimeType = "image/*";
                                        photoPicker.pickFromGallery(photoMimeType);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * Requests the custom-time settings with an empty form; any exception while building the call
     * is only logged.
     */
    protected void loadMedicineData() {
        JSONObject form = new JSONObject();
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.getText(session.getTargetUrlBase(), form, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the record form to insertMedicine; the outcome comes back through onSuccess or
     * onFailure under that API name.
     */
    protected void saveMedicine(JSONObject form) {
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.insertMedicine(session.getTargetUrlBase(), form, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the photo to the "medicine" folder. Without a network a toast is shown, and the
     * progress dialog and submitting flag are cleared.
     */
    protected void uploadPhoto(String fileName) {
        // The form fields are sent as string flags together with the local file path; the server
        // reply is handled in onSuccess under "uploadData".
        if (session.isNetworkAvailable(this)) {
            JSONObject form = new JSONObject();
            try {
                form.put("db", "false");
                form.put("file", "true");
                form.put("overwrite", "false");
                form.put("folder_name", "medicine");
                form.put("scope", "public");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UploadService fileUploader = new UploadService(this);
            fileUploader.uploadData(session.getTargetUrlBase(), form, session.getAccessToken(), fileName);

        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            submitting = false;
        }
    }

    /**
     * Closing the screen leaves any result set earlier in place, so a successful save returns
     * RESULT_OK to the caller.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Validates the input, shows the progress dialog, and starts either the photo upload or a
     * direct save.
     */
    @Override
    public void onConfirm() {
        // Setting the flag before any check means a second tap during validation or a network call
        // does nothing.
        if (submitting) return;
        submitting = true;
        // No rows at all: the flag is cleared and a notice dialog asks the user to add a time.
        if (timeList.size() < 1) {
            submitting = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice)
                    .setMessage("請新增餵藥時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // The student id comes from the account as a string and is parsed here; the student lookup
        // may return null, and in that case "clsno" is left out of the form.
        int stdid = Integer.parseInt(userData.getParStdid());
        StudentInfo studentInfo = StudentStore.getInstance(this).findById(stdid);
        String times = "";
        // Joins the non-empty times with commas; rows with time "" are skipped wherever they fall.
        // For example, times "0800" and "" give "0800," and the trailing comma is then removed,
        // leaving "0800".
        for (int i = 0; i < timeList.size(); i++) {
            JSONObject json = timeList.get(i);
            String time = json.optString("time");
            if (times.equals("")) {
                times = time;
            } else {
                times = times.concat(",").concat(time);
            }
        }
        if (times.endsWith(",")) {
            times = times.substring(0, times.length() - 1);
        }
        // This catches the case where rows exist but none has a time chosen, and it shows the same
        // notice as an empty list.
        if (times.equals("")) {
            submitting = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice)
                    .setMessage("請新增餵藥時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        // With a new photo, the upload runs first and the record is saved later in the uploadData
        // callback; otherwise the record is saved now.
        if (photoFile != null) {
            uploadPhoto(photoFile.getAbsolutePath());
        } else {
            try {
                JSONObject form = new JSONObject();
                form.put("sdate", startDate);
                form.put("edate", endDate);
                if (studentInfo != null) {
                    form.put("clsno", studentInfo.getGrade().concat(studentInfo.getClassNo()));
                }
                form.put("stdid", stdid);
                form.put("times", times);
                form.put("lib", "10");
                form.put("meal", mealType);
                form.put("memo", memoEdit.getText().toString());
                // A new record without a photo sends an empty photo path; when editing, it is
                // replaced below by the stored path so the existing picture is kept.
                form.put("photo", "");
                if (isEdit) {
                    form.put("uuid", editData.optString("uuid"));
                    form.put("photo", editData.optString("photo"));
                }
                saveMedicine(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Runs on the UI thread because API callbacks may arrive off it. It shows the error, hides the
     * progress dialog and re-enables confirm.
     */
    @Override
    public void onFailure(final JSONObject json, String apiName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg;
                    if (json.has("message")) {
                        msg = json.getString("message");
                    } else {
                        msg = getString(R.string.unkoown_error);
                    }
                    // Keeps only the text after the first colon; for example "E1:Failed" becomes
                    // "Failed". With no colon, indexOf gives -1 and the whole message is kept.
                    int pos = msg.indexOf(":");
                    msg = msg.substring(pos + 1);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MedicineNewActivity.this);
                    builder.setTitle(R.string.error)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                    submitting = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only RESULT_OK replies are processed. Request code 9973 takes the first picked file from
     * photoPicker. Request code 9981 fixes the orientation of the file already held in photoFile.
     * The preview is then loaded from photoFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            try {
                if (requestCode == 9973) {
                    photoPicker.handleActivityResult(requestCode, resultCode, data);
                    File[] files = photoPicker.getFiles();
                    // If the picker returns no files, the method returns before the preview is
                    // touched.
                    if (files == null) return;
                    photoFile = files[0];
                } else if (requestCode == 9981) {
                    if (photoFile != null) {
                        imageCapture.fixOrientation(photoFile);
                    }
                }
                Glide.with(this)
                        .load(Uri.fromFile(photoFile))
                        .into(selPic);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The session must be set before initData, because the listeners and loadEditData use it;
     * setContentView must come before the views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_medicine_new);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press goes through onCancel to finish the screen; auto-repeated key events
        // are passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches API replies by name. An uploaded photo leads to the record save, the save result
     * closes the screen or re-enables confirm, and the settings reply switches the time rows
     * between preset and clock mode.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            // Proceeds only when the reply has a non-null file_list whose first entry has a
            // filefullpath; otherwise nothing is saved and the progress dialog stays up.
            case "uploadData": {
                try {
                    if (jsonArray.length() > 0) {
                        JSONObject json = jsonArray.getJSONObject(0);
                        if (!json.isNull("file_list")) {
                            JSONArray fileList = json.getJSONArray("file_list");
                            if (fileList.length() > 0) {
                                JSONObject fileObject = fileList.getJSONObject(0);
                                if (!fileObject.isNull("filefullpath")) {
                                    // Photo is uploaded; save the record with its server-side path
                                    String fileName = fileObject.getString("filefullpath");
                                    // Keeps the path from "/central" onward; for example
                                    // "/data/www/central/medicine/a.jpg" becomes
                                    // "/central/medicine/a.jpg".
                                    int pos = fileName.indexOf("/central");

                                    fileName = fileName.substring(pos);

                                    int stdid = Integer.parseInt(userData.getParStdid());
                                    StudentInfo studentInfo = StudentStore.getInstance(this).findById(stdid);
                                    // Rebuilds the joined time string from the current rows in the
                                    // same way onConfirm does, because only the file path reaches
                                    // this callback.
                                    String times = "";
                                    for (int i = 0; i < timeList.size(); i++) {
                                        JSONObject object = timeList.get(i);
                                        String time = object.optString("time");
                                        if (times.equals("")) {
                                            times = time;
                                        } else {
                                            times = times.concat(",").concat(time);
                                        }
                                    }
                                    if (times.endsWith(",")) {
                                        times = times.substring(0, times.length() - 1);
                                    }
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("sdate", startDate);
                                        object.put("edate", endDate);
                                        if (studentInfo != null) {
                                            object.put("clsno", studentInfo.getGrade().concat(studentInfo.getClassNo()));
                                        }
                                        object.put("stdid", stdid);
                                        object.put("times", times);
                                        object.put("lib", "10");
                                        object.put("meal", mealType);
                                        object.put("memo", memoEdit.getText().toString());
                                        object.put("photo", fileName);
                                        // When editing, the uuid is added so the existing record
                                        // is targeted; the photo is always the newly uploaded
                                        // path.
                                        if (isEdit) {
                                            object.put("uuid", editData.optString("uuid"));
                                        }
                                        saveMedicine(object);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case "insertMedicine": {
                // A "value" above 0 counts as success; on failure the submitting flag is
                // reset.
                progressDialog.dismiss();
                String action = isEdit ? "修改" : "新增";
                JSONObject json = jsonArray.getJSONObject(0);
                // The first element's "value" decides the outcome; a missing value counts as 0 and
                // is treated as a failure.
                if (json.optInt("value") > 0) {
                    setResult(RESULT_OK);
                    Toast.makeText(this, action + "成功", Toast.LENGTH_LONG)
                            .show();
                    onCancel();
                } else {
                    submitting = false;
                    Toast.makeText(this, action + "失敗", Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            // Reads the feature flag and the comma-separated preset list from the extra object,
            // then redraws the rows so they switch to the new display and picker mode.
            case "getText": {
                customTimeEnabled = extra.optBoolean("medicine_custom_time_enable");
                String timeStr = extra.optString("medicine_custom_times");
                // For example, "Morning,Noon" gives two choices; an empty string gives a single
                // empty choice.
                customTimes = timeStr.split(",");
                adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Adapter that reads timeList directly, so every change to that list must be followed by a
     * notify call.
     */
    class TimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public TimeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return timeList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row's JSON object is captured by the click listener, so the chosen time is
            // written straight into the shared list entry.
            final JSONObject timeObject = timeList.get(position);
            TimeViewHolder viewHolder = (TimeViewHolder) holder;

            String time = timeObject.optString("time");
            // In preset mode the raw value is shown; otherwise the HHmm value is formatted by
            // DateTools. In both modes an empty result shows the placeholder prompt.
            if (customTimeEnabled) {
                if (time.equals("")) {
                    viewHolder.dateText.setText("請選擇時間");
                } else {
                    viewHolder.dateText.setText(time);
                }
            } else {
                String showTime = DateTools.formatTime(time);
                if (showTime.equals("")) {
                    viewHolder.dateText.setText("請選擇時間");
                } else {
                    viewHolder.dateText.setText(showTime);
                }
            }

            // The listener is set again on each bind so that it captures the current row's object
            // and position.
            viewHolder.dateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (session.isRapidClick()) return;
                    if (customTimeEnabled) {
                        showTimePicker(timeObject);
                    } else {
                        // The clock dialog opens at the current time in 24-hour mode; it does not
                        // open at the row's existing value.
                        new TimePickerDialog(MedicineNewActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String hour = String.valueOf(hourOfDay);
                                String min = String.valueOf(minute);
                                // Pads hour and minute to two digits and joins them without a
                                // separator; for example 7:05 becomes "0705".
                                if (hourOfDay < 10) {
                                    hour = "0".concat(hour);
                                }
                                if (minute < 10) {
                                    min = "0".concat(min);
                                }
                                String time = hour.concat(min);
                                try {
                                    timeObject.put("time", time);
                                    adapter.notifyItemChanged(position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true).show();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = inflater.inflate(R.layout.models_medicine_new_item, parent, false);
            return new TimeViewHolder(view);
        }

        /**
         * Holds the views of one time row; the delete listener is attached once here instead of in
         * onBindViewHolder.
         */
        class TimeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout dateBtn;
            ImageView delBtn;
            AlleTextView dateText;

            TimeViewHolder(View view) {
                super(view);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                dateBtn = (LinearLayout) view.findViewById(R.id.dateBtn);
                delBtn = (ImageView) view.findViewById(R.id.delBtn);
                dateText = (AlleTextView) view.findViewById(R.id.dateText);

                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while the layout is pending, so such a
                        // tap is ignored.
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        timeList.remove(pos);
                        // Rebinding every row refreshes the listeners that onBindViewHolder
                        // captured with their old positions.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
