/*
 * Runs a screen that either scans QR codes with the camera or shows the signed-in user's own QR
 * code, and handles two server flows driven by ApiCallback results. A scanned SSO login link of
 * the accepted form makes loginWithNtpcSso request a uuid; the insert_qrcode_sso result then
 * completes the link and requests it on a worker thread. A getReg result opens a two-stage dialog:
 * first a student is picked, then one of that student's parent records, and the result is sent
 * through submitParentReg. The dialog and ParentListAdapter share the students list, stage and the
 * selected flags stored inside the JSONObjects, so changing any of them must be followed by
 * notifyDataSetChanged.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;

import app.api.QrcodeApi;
import barcode.BarcodeGenerator;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class QrcodeCheckActivity extends NetworkStatusActivity implements ActionListener, ApiCallback, CustomScannerView.ScanListener {
    /**
     * Simple class name used as the log tag: a name such as "a.b.QrcodeCheckActivity" gives
     * "QrcodeCheckActivity", because everything up to and including the last dot is cut off.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final Calendar calendar = Calendar.getInstance();
    /**
     * One entry per student, keyed "year_classno_no"; insertion order is kept, so the student list
     * keeps the server's order of first appearance.
     */
    private final LinkedHashMap<String, JSONObject> studentsByKey = new LinkedHashMap();
    private CustomScannerView scannerView;
    private AutoDismissProgressDialog loadingDialog;
    private SchoolApp appSession;
    private AccountData loginInfo;
    /**
     * Rows the dialog list is currently showing; it is replaced, not edited, when the stage
     * changes, and the adapter reads it on every bind.
     */
    private ArrayList<JSONObject> students;
    private JSONObject selectedStudent, basePayload;
    // 1: the list shows students, 2: the list shows the parents of the chosen student
    private int stage = 1;
    /**
     * Scanned SSO link prefix, kept between onScanResult and the later insert_qrcode_sso result
     * that adds the uuid to it.
     */
    private String ssoBaseUrl = "";

    private ConstraintLayout qrcodeLayout;
    private ImageView qrcodePic, backBtn;
    private LinearLayout qrcodeBtn, scanBtn;
    private AlleTextView mailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_check);
        appSession = SchoolApp.getInstance();
        this.loginInfo = AccountRepository.getInstance(this).getAccount();

        // Views must be bound before showMailQrcode and the listeners use them, and listeners must
        // be attached before performClick below triggers them.
        bindViews();
        showMailQrcode();
        bindClickListeners();
        // School accounts open in scan mode; any other role is held on the QR code view, with both
        // mode buttons hidden so it cannot switch.
        if (this.loginInfo.getRole().equals("sch")) {
            scanBtn.performClick();
        } else {
            qrcodeBtn.performClick();
            scanBtn.setVisibility(View.GONE);
            qrcodeBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the screen leaves the foreground and is started again in
        // onResume, where the scan listener is also set again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setScanListener(this);
        scannerView.startCamera();
    }

    @Override
    public void onScanResult(Result result) {
        AppLog.d("test1", result.getText());
        vibrateDevice();
        // The SSO flow starts only when the package, the "sch" role, the link marker and the link
        // prefix all match; any other scan just hands the preview back via resumePreview so
        // scanning can go on.
        String barcode = result.getText();

        if (barcode.contains("qrcode.ashx") && getPackageName().equals("tw.com.ischool.ntpc")
                && loginInfo.getRole().equals("sch") && barcode.startsWith("https://sso.ntpc.edu.tw/")) {
            ssoBaseUrl = barcode;
            loginWithNtpcSso();
        } else {
            scannerView.resumePreview(this);
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObj) throws JSONException {
        AppLog.d(className, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "insertReg":
                loadingDialog.dismiss();
                // Success needs at least one row whose value field equals 1; any other reply only
                // dismisses the progress dialog and shows nothing.
                if (para.length() > 0 && para.getJSONObject(0).optInt("value") == 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("新增成功")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            }).show();
                }
                break;

            case "getReg":
                loadingDialog.dismiss();
                showParentRegDialog(para);
                break;

            case "insert_qrcode_sso":
                loadingDialog.dismiss();
                String uuid = jsonObj.optString("uuid");
                // the scanned URL is completed with the uuid returned by the server
                final String url = ssoBaseUrl + uuid;

                // OkHttp's execute() blocks, and Android refuses network calls on the main thread,
                // so the request runs on its own thread and only the dialog is posted back with
                // runOnUiThread. If the request fails, no message is shown and the screen stays
                // open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (postScanResult(url)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(QrcodeCheckActivity.this)
                                            .setTitle(R.string.notice)
                                            .setMessage("登入成功")
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    onCancel();
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                }).start();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObj, String apiName) {
        AppLog.d(className, "ApiName = " + apiName + " para = " + jsonObj);
        loadingDialog.dismiss();
        switch (apiName) {
        }
        try {
            // Text before the first colon is dropped: "Error: bad token" becomes " bad token";
            // with no colon, indexOf gives -1 and the whole message is kept. Any exception here is
            // only printed.
            String message = jsonObj.has("message") ? jsonObj.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // The back button, the back key and both success dialogs all end the activity here.
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        // Short 100 ms buzz to confirm that a code was read.
        vibrator.vibrate(100);
    }

    private void showMailQrcode() {
        // The user's own QR code is built only for one package; it encodes the account name with a
        // fixed mail domain appended, and the same text is shown under the image.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            String account = AccountRepository.getInstance(QrcodeCheckActivity.this).getAccount().getSamaccountname();
            String email = account.concat("@district.example");
            Bitmap bmp = new BarcodeGenerator(this).createQrcode(email);
            this.qrcodePic.setImageBitmap(bmp);
            this.mailText.setText(email);
        }
    }

    private void bindClickListeners() {
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        this.qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // QR mode shows the code panel over the scanner and pauses the preview; scan mode
                // hides the panel and resumes it.
                qrcodeLayout.setVisibility(View.VISIBLE);
                scannerView.stopPreview();
            }
        });
        this.scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrcodeLayout.setVisibility(View.INVISIBLE);
                scannerView.resumePreview(QrcodeCheckActivity.this);
            }
        });
    }

    private void bindViews() {
        this.scannerView = findViewById(R.id.scannerView);
        this.qrcodeBtn = findViewById(R.id.qrcodeBtn);
        this.scanBtn = findViewById(R.id.scanBtn);
        this.qrcodeLayout = findViewById(R.id.qrcodeLayout);
        this.qrcodePic = findViewById(R.id.qrcodePic);
        this.mailText = findViewById(R.id.mailText);
        this.backBtn = findViewById(R.id.doBack);
    }

    /**
     * Builds the two-stage picker from the getReg rows, where each row is one parent record
     * carrying its student's year, classno and no. Stage 1 lists distinct students; confirm moves
     * to stage 2, listing that student's parents; confirm again sends the chosen parent. Reselect
     * returns to stage 1.
     */
    private void showParentRegDialog(JSONArray jsonArray) throws JSONException {
        this.stage = 1;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode_par_reg, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);

        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        RelativeLayout stdLayout = dialogView.findViewById(R.id.stdLayout);
        AlleTextView noText = dialogView.findViewById(R.id.noText);
        AlleTextView nameText = dialogView.findViewById(R.id.nameText);
        AlleTextView classText = dialogView.findViewById(R.id.classText);
        AlleTextView reselectBtn = dialogView.findViewById(R.id.reselectBtn);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);

        // The prompt names the phone number taken from basePayload.
        String content = String.format("確定把手機號碼：%s，與下列同學進行資料綁定驗證嗎？", basePayload.optString("phone"));
        stdLayout.setVisibility(View.GONE);
        reselectBtn.setVisibility(View.GONE);

        // one entry per student (year, class, number); the first one is preselected
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            // The flag is written into the row object itself; the adapter reads the same object to
            // draw the selection.
            if (i == 0) {
                obj.put("selected", true);
                selectedStudent = obj;
            }
            String key = String.format("%s_%s_%s", obj.optString("year"), obj.optString("classno"), obj.optString("no"));
            // Rows for the same student share a key, so a later row replaces the earlier value
            // while keeping its position. For example, rows (110,01,5,father) and
            // (110,01,5,mother) leave a single entry whose value is the mother row.
            studentsByKey.put(key, obj);
        }
        students = new ArrayList<>(studentsByKey.values());

        ParentListAdapter adapter = new ParentListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        contentText.setText(content);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stage == 1) {
                    stage = 2;
                    // The selection the user made in stage 1 is read back from the flags the row
                    // click handler set.
                    for (int i = 0; i < students.size(); i++) {
                        JSONObject obj = students.get(i);
                        if (obj.optBoolean("selected")) {
                            selectedStudent = obj;
                            break;
                        }
                    }
                    reselectBtn.setVisibility(View.VISIBLE);
                    stdLayout.setVisibility(View.VISIBLE);
                    String studentYear = selectedStudent.optString("year");
                    String studentClassno = selectedStudent.optString("classno");
                    // The class lookup key is year followed by classno, so year "110" and classno
                    // "01" give "11001".
                    String yearClassno = studentYear.concat(studentClassno);
                    String classname = CourseCache.getInstance(QrcodeCheckActivity.this).getClassName(yearClassno);
                    String studentNo = selectedStudent.optString("no");
                    String no = studentNo.concat("號");
                    String studentName = selectedStudent.optString("stdname");

                    noText.setText(no);
                    nameText.setText(studentName);
                    classText.setText(classname);

                    try {
                        // list every parent entry of the chosen student
                        students = new ArrayList<>();
                        // Every row that matches the chosen student on year, classno and no is
                        // listed, one per parent. The chosen row came from jsonArray itself, so
                        // the list is never empty and get(0) below has a row to take.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String tempYear = obj.optString("year");
                            String tempClassno = obj.optString("classno");
                            String tempNo = obj.optString("no");
                            if (tempYear.equals(studentYear) && tempClassno.equals(studentClassno) && tempNo.equals(studentNo)) {
                                students.add(obj);
                            }
                        }
                        // Flags are cleared on the shared row objects, so the same objects keep
                        // these flags if the user goes back to stage 1.
                        for (int i = 0; i < students.size(); i++) {
                            JSONObject obj = students.get(i);
                            obj.put("selected", false);
                        }
                        students.get(0).put("selected", true);
                        selectedStudent = students.get(0);
                        // Any exception in this block is swallowed, and the dialog stays in stage
                        // 2 with whatever was set before it.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        for (int i = 0; i < students.size(); i++) {
                            JSONObject obj = students.get(i);
                            if (obj.optBoolean("selected")) {
                                selectedStudent = obj;
                                break;
                            }
                        }
                        // Copying through toString gives a separate object, so the fields added
                        // below never change basePayload, and a later confirm starts from the same
                        // base.
                        JSONObject payload = new JSONObject(basePayload.toString());
                        payload.put("method", "qrcodeParReg");
                        payload.put("stdid", selectedStudent.opt("stdid"));
                        payload.put("parname", selectedStudent.opt("parname"));
                        payload.put("parlibno", selectedStudent.opt("parlibno"));
                        payload.put("schname", AccountRepository.getInstance(QrcodeCheckActivity.this).getAccount().getSchname());
                        payload.put("server_url", appSession.getTargetUrlBase());
                        payload.put("seyear", AccountRepository.getInstance(QrcodeCheckActivity.this).getAccount().getSeyear());
                        payload.put("sesem", AccountRepository.getInstance(QrcodeCheckActivity.this).getAccount().getSesem());

                        submitParentReg(payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        reselectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stage = 1;
                stdLayout.setVisibility(View.GONE);
                reselectBtn.setVisibility(View.GONE);
                // Rebuilding the list from the map restores the stage 1 student entries; their
                // selected flags are left as they were last set.
                students = new ArrayList<>(studentsByKey.values());
                adapter.notifyDataSetChanged();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        // The window background is made transparent so that only the inflated layout's own
        // background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void submitParentReg(JSONObject jsonObj) {
        // The progress dialog cannot be cancelled, so the user waits until the insertReg result or
        // onFailure dismisses it.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // The API object is built with this activity, which implements ApiCallback, so the reply
        // can come back through onSuccess or onFailure under the insertReg name.
        QrcodeApi qrcodeApi = new QrcodeApi(this);
        qrcodeApi.insertAppRegister(appSession.getTargetUrlBase(), jsonObj, appSession.getAccessToken());
    }

    private void loginWithNtpcSso() {
        // Unlike the registration request, this progress dialog keeps the default cancelable
        // setting.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.loading));
        loadingDialog.show();
        QrcodeApi qrcodeApi = new QrcodeApi(this);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", "ntpc_sso_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply comes back as insert_qrcode_sso, where its uuid completes ssoBaseUrl.
        qrcodeApi.insertQrcodeSso(appSession.getTargetUrlBase(), jsonObj, appSession.getAccessToken());
    }


    /**
     * Sends a plain GET and blocks until the reply arrives, so it must be called off the main
     * thread. It returns true only for a 2xx status; an IOException is printed and gives false.
     */
    public boolean postScanResult(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response okResponse = client.newCall(request).execute();
            AppLog.d(className, "okResponse = " + okResponse);
            return okResponse.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A single adapter serves both stages and reads the activity's students and stage fields
     * directly, so it shows whatever list is current when notifyDataSetChanged is called.
     */
    public class ParentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ParentListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParentItemViewHolder itemHolder = (ParentItemViewHolder) holder;
            JSONObject obj = students.get(position);
            boolean isSelected = obj.optBoolean("selected");
            // The row's selected state comes from the flag stored in its JSON object, not from the
            // adapter.
            itemHolder.layoutItem.setSelected(isSelected);

            if (stage == 1) {
                String year = obj.optString("year");
                String classno = obj.optString("classno");
                String yearClassno = year.concat(classno);
                String classname = CourseCache.getInstance(this.context).getClassName(yearClassno);

                String no = obj.optString("no");
                String showNo = no.concat("號");

                String name = obj.optString("stdname");

                itemHolder.classText.setText(classname);
                itemHolder.noText.setText(showNo);
                itemHolder.nameText.setText(name);
            } else {
                String libno = obj.optString("parlibno");
                String relation = obj.optString("call");
                // Parent codes 1, 2 and 3 are mapped to fixed relation labels; any other code
                // keeps the text from the row's call field.
                switch (libno) {
                    case "1":
                        relation = "父親";
                        break;

                    case "2":
                        relation = "母親";
                        break;

                    case "3":
                        relation = "監護人";
                        break;
                }
                String parName = obj.optString("parname");
                String phone = obj.optString("phone");

                // Stage 2 puts relation, parent name and phone into the same three text views that
                // stage 1 uses for class, number and name.
                itemHolder.classText.setText(relation);
                itemHolder.noText.setText(parName);
                itemHolder.nameText.setText(phone);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.dialog_qrcode_par_reg_item, parent, false);
            return new ParentItemViewHolder(view);
        }

        class ParentItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutItem;
            AlleTextView classText;
            AlleTextView noText;
            AlleTextView nameText;

            ParentItemViewHolder(View itemView) {
                super(itemView);
                this.layoutItem = itemView.findViewById(R.id.layout);
                this.classText = itemView.findViewById(R.id.classText);
                this.noText = itemView.findViewById(R.id.noText);
                this.nameText = itemView.findViewById(R.id.nameText);

                this.layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // getAdapterPosition returns a negative value when the item is no longer
                        // bound to a position, so the click is ignored then.
                        if (position < 0) {
                            return;
                        }

                        try {
                            // Single selection: every flag is cleared before the tapped row is
                            // set, then the whole list is redrawn so the old highlight goes away.
                            for (int i = 0; i < students.size(); i++) {
                                JSONObject obj = students.get(i);
                                obj.put("selected", false);
                            }
                            students.get(position).put("selected", true);

                            notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
