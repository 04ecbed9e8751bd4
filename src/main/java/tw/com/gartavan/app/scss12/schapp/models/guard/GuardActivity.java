/*
 * Shows the visitor and guard summary tiles in a two-column grid and refreshes them by polling the
 * server every ten seconds while the screen is in front. It takes scanned codes from three
 * sources: an NFC fragment, the camera QR scanner and an external scanner that types keys. Each
 * code ends up in GuardCardDialog. The user's role, worked out once in setupGuard, sets the
 * toolbar mode and decides which action panels appear. The lookup arrays from the latest poll are
 * kept in fields and passed to child screens and the card dialog. setupGuard must run in onCreate
 * before onResume shows loadingDialog, and the sound pool and timer exist only between onResume
 * and onPause.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.api.GuardDataApi;
import barcode.BarcodeGenerator;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.guard.GuardCardDialog;
import app.model.AccountData;
import nfc.NfcFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 訪客紀錄主頁（含列表、NFC掃描、快速授權等功能）。
 */
public class GuardActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, nfc.NfcListener {
    /**
     * Simple class name used as a log tag, taken as the text after the last dot of the full name;
     * for example "a.b.GuardActivity" becomes "GuardActivity".
     */
    private final String className =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData user;
    private GuardAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout rootLayout, functionLayout, visitorLayout;
    private LinearLayout packageLayout, manageLayout, nfcLayout;
    private AlleTextView nfcText;
    private FrameLayout nfcContainer;
    private ProgressDialog loadingDialog;
    private Timer timer;
    private SoundPool soundPool;
    private int soundId;
    private int role;
    /**
     * Static, so it is shared by every instance and readable from other classes through
     * getNfcHint; bindViews sets it each time the screen is built.
     */
    public static String nfcHint;
    /**
     * Starts as an empty array so that child screens opened before the first poll response still
     * get "[]"; bindGuardData replaces it on every getGuard response.
     */
    private JSONArray reasonData = new JSONArray();
    private JSONArray pkgTypeData = new JSONArray();
    private JSONArray pkgStorageData = new JSONArray();
    /**
     * Maps a package type code to its display name and is handed to GuardCardDialog; entries build
     * up across polls, and a repeated code overwrites the older name.
     */
    private final HashMap<String, String> pkgTypeMap = new HashMap<>();
    private final HashMap<String, String> pkgStorageMap = new HashMap<>();
    /**
     * Collects characters from an external key-typing scanner until Enter arrives;
     * dispatchKeyEvent clears it after each submit.
     */
    private String barcodeBuffer = "";

    /**
     * Runs on a worker thread started by onBarcodeScanned and posts the feedback straight back to the UI
     * thread, so the sound, vibration and dialog for an NFC read always run on the main thread.
     */
    class ScanFeedbackTask implements Runnable {
        final String code;

        ScanFeedbackTask(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            // Hops back to the UI thread because VibrateTask uses soundPool and opens a dialog.
            runOnUiThread(new VibrateTask(this));
        }
    }

    /**
     * Gives the physical and audible feedback for an NFC read, then hands the code on. It relies
     * on soundPool having been created in onResume.
     */
    class VibrateTask implements Runnable {
        final ScanFeedbackTask task;

        VibrateTask(ScanFeedbackTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            // Loop 0 plays the sound once and rate 1 plays it at normal speed; priority 1 only
            // matters when more than the pool's three streams compete.
            soundPool.play(soundId, 15, 15, 1, 0, 1);
            handleScanCode(task.code);
        }
    }

    /**
     * Each JSON object in the list becomes one tile. An empty object is drawn as an invisible
     * placeholder that still takes up its grid cell.
     */
    public class GuardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> list;

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView btnText;
            AlleTextView countText;
            AlleTextView titleText;
            AlleTextView cardReserveCount;
            ImageView iconImg;
            CardView cardView;
            CardView cardReserve;

            ViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                countText = itemView.findViewById(R.id.count);
                btnText = itemView.findViewById(R.id.btnText);
                iconImg = itemView.findViewById(R.id.iconImg);
                cardView = itemView.findViewById(R.id.cardView);
                cardReserve = itemView.findViewById(R.id.card_reserve);
                cardReserveCount = itemView.findViewById(R.id.card_reserve_count);
            }
        }

        public GuardAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            list = data;
        }

        /**
         * Keeps the given list by reference and redraws every tile; callers pass a freshly built
         * list on each poll.
         */
        public void setData(List<JSONObject> data) {
            list = data;
            AppLog.debug(className, "list = " + data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(
                    inflater.inflate(R.layout.activity_guard_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            final JSONObject obj = list.get(pos);
            ViewHolder vh = (ViewHolder) holder;
            // INVISIBLE rather than GONE, so the blank cell keeps the two-column layout aligned.
            if (obj.length() == 0) {
                AppLog.debug(className, "flag");
                vh.layout.setVisibility(View.INVISIBLE);
            } else {
                vh.layout.setVisibility(View.VISIBLE);
                // Missing keys fall back to empty strings, reservation_count to 0 and my_self to
                // false.
                final String title = obj.has("name")
                        ? obj.optString("name") : "";
                String countStr = obj.has("count")
                        ? obj.optString("count") : "";
                int reservationCount = obj.optInt("reservation_count");
                final String classify = obj.has("classify")
                        ? obj.optString("classify") : "";
                boolean mySelf = obj.optBoolean("my_self");

                // The classify code picks the colour and icon. "00" and "07" use a lighter
                // background for the user's own records, and binding them also reveals the
                // add-visitor or add-package shortcut that bindGuardData hid.
                switch (classify) {
                    case "00":
                        if (mySelf) {
                            vh.layout.setBackgroundColor(Color.parseColor("#06B8D2"));
                        } else {
                            vh.layout.setBackgroundColor(Color.parseColor("#0692a5"));
                        }
                        vh.iconImg.setImageResource(R.drawable.icon_guard_vis);
                        vh.btnText.setTextColor(Color.parseColor("#0692a5"));
                        visitorLayout.setVisibility(View.VISIBLE);
                        break;
                    case "01":
                        vh.layout.setBackgroundColor(Color.parseColor("#00b491"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_sol);
                        vh.btnText.setTextColor(Color.parseColor("#00b491"));
                        break;
                    case "02":
                        vh.layout.setBackgroundColor(Color.parseColor("#6dc318"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_req);
                        vh.btnText.setTextColor(Color.parseColor("#6dc318"));
                        break;
                    case "03":
                        vh.layout.setBackgroundColor(Color.parseColor("#249800"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_vol);
                        vh.btnText.setTextColor(Color.parseColor("#249800"));
                        break;
                    case "04":
                        vh.layout.setBackgroundColor(Color.parseColor("#fc960b"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_std_come2);
                        vh.btnText.setTextColor(Color.parseColor("#fc960b"));
                        break;
                    case "05":
                        vh.layout.setBackgroundColor(Color.parseColor("#f5c600"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_tea_leave2);
                        vh.btnText.setTextColor(Color.parseColor("#f5c600"));
                        break;
                    case "06":
                        vh.layout.setBackgroundColor(Color.parseColor("#ff8181"));
                        vh.iconImg.setImageResource(R.drawable.icon_guard_tea_leave);
                        vh.btnText.setTextColor(Color.parseColor("#ff8181"));
                        break;
                    case "07":
                        if (mySelf) {
                            vh.layout.setBackgroundColor(Color.parseColor("#DD6234"));
                        } else {
                            vh.layout.setBackgroundColor(Color.parseColor("#ba522b"));
                        }
                        vh.iconImg.setImageResource(R.drawable.icon_guard_package3);
                        vh.btnText.setTextColor(Color.parseColor("#ba522b"));
                        packageLayout.setVisibility(View.VISIBLE);
                        break;
                }

                vh.titleText.setText(title);
                // Only other people's visitor tiles add the reservation count; for example count
                // "5" with reservation_count 2 shows "5(2)", while an own "00" tile shows just
                // "5".
                if (classify.equals("00") && !mySelf) {
                    vh.countText.setText(String.format("%s(%s)", countStr, reservationCount));
                } else {
                    vh.countText.setText(countStr);
                }

                vh.cardView.setVisibility(View.GONE);
                // Opens the record list for this category and passes the lookup arrays from the
                // last poll as JSON text; for the user's own tiles it also adds the user's
                // identity as interview_idno.
                vh.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GuardActivity.this, GuardRecord.class);
                        intent.putExtra("title", title);
                        intent.putExtra("classify", classify);
                        intent.putExtra("reason", String.valueOf(reasonData));
                        intent.putExtra("pkg_type", String.valueOf(pkgTypeData));
                        intent.putExtra("pkg_storage", String.valueOf(pkgStorageData));
                        if (mySelf) {
                            intent.putExtra("interview_idno", user.getIdentity());
                        }
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    // ---- Lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard);
        // Asks for the vibration permission with request code 100, the same code the camera
        // request uses.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.VIBRATE}, 100);
        }
        // Must run here, because onResume uses loadingDialog, which setupGuard creates.
        setupGuard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both the sound pool and the timer are rebuilt in onResume, so polling and scan sounds
        // only run while the activity is in the foreground.
        soundPool.release();
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog stays up until the first poll response reaches onSuccess or onFailure, and
        // taps on the panels are ignored until then.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        soundId = soundPool.load(this, R.raw.card, 1);
        // A cancelled Timer cannot be scheduled again, which is why each resume creates a new one.
        timer = new Timer();
        // A delay of 0 and a period of 10000 ms poll at once and then every ten seconds;
        // pollInterview runs on the Timer's background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollInterview();
            }
        }, 0, 10000);
    }

    // ---- Init ----

    private void setupGuard() {
        // session and user must be set before bindViews, which reads session.isNfcEnabled, and
        // before the role check, which reads user.getPosname.
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        bindViews();
        setupClickListeners();
        String posname = user.getPosname();
        // Role: 4 = admin account, 3 = staff by position title, 1 = others (only own records are listed)
        if (AccountRepository.getInstance(this).isHeadOrItStaff()) {
            role = 4;
        } else if (posname.contains("組長") || posname.contains("警衛")
                || posname.contains("工友") || posname.contains("幹事")) {
            role = 3;
        } else {
            role = 1;
        }
        // Role 1 gets toolbar mode 32 with the function and NFC panels hidden. Role 3 gets the
        // same mode with the panels shown and NFC started. Role 4 gets mode 321 with the panels
        // shown and NFC started.
        switch (role) {
            case 1:
                showModeFragment(32);
                functionLayout.setVisibility(View.GONE);
                nfcLayout.setVisibility(View.GONE);
                break;
            case 3:
                showModeFragment(32);
                initNfcIfEnabled();
                functionLayout.setVisibility(View.VISIBLE);
                nfcLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                showModeFragment(321);
                initNfcIfEnabled();
                functionLayout.setVisibility(View.VISIBLE);
                nfcLayout.setVisibility(View.VISIBLE);
                break;
            case 0:
                showAlert("提示", "請先取得訪客管理管理模組權限");
                finish();
                break;
        }
        // Starts with an empty list; the first getGuard response fills it through bindGuardData.
        adapter = new GuardAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.layout);
        functionLayout = findViewById(R.id.functionLinear);
        visitorLayout = findViewById(R.id.visitorLinear);
        packageLayout = findViewById(R.id.packageLinear);
        manageLayout = findViewById(R.id.manageLinear);
        nfcText = findViewById(R.id.nfcText);
        nfcLayout = findViewById(R.id.nfcLinear);
        recyclerView = findViewById(R.id.recyclerView);
        // The hint wording depends on whether NFC is switched on in the session. It is stored in
        // the static field so that other screens can show the same text.
        if (session.isNfcEnabled()) {
            setNfcHint("請直接感應數位證或點擊掃描QRcode或感應外接RFID讀取裝置");
        } else {
            setNfcHint("點擊掃描QRcode或感應外接RFID讀取裝置");
        }
        nfcText.setText(getNfcHint());
    }

    private void setupClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the loading dialog is visible, so nothing opens before the
                // lookup arrays have arrived.
                if (loadingDialog.isShowing()) return;
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.nfcLinear:
                        // With camera permission granted, it opens the scanner for result code
                        // 100, which onActivityResult handles. Otherwise it only asks for
                        // permission, and the user has to tap again once it is granted.
                        if (ContextCompat.checkSelfPermission(GuardActivity.this,
                                android.Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            intent.setClass(GuardActivity.this, QRCodeScannerView.class);
                            startActivityForResult(intent, 100);
                        } else {
                            ActivityCompat.requestPermissions(GuardActivity.this,
                                    new String[]{android.Manifest.permission.CAMERA}, 100);
                        }
                        break;
                    case R.id.visitorLinear:
                        intent.setClass(GuardActivity.this, GuardAddVisitor.class);
                        // Passes the visit reason list from the last poll so the add-visitor form
                        // can offer it.
                        intent.putExtra("reason", String.valueOf(reasonData));
                        startActivity(intent);
                        break;
                    case R.id.packageLinear:
                        intent.setClass(GuardActivity.this, GuardAddPackage.class);
                        intent.putExtra("pkg_type", String.valueOf(pkgTypeData));
                        intent.putExtra("pkg_storage", String.valueOf(pkgStorageData));
                        startActivity(intent);
                        break;
                    case R.id.manageLinear:
                        intent.setClass(GuardActivity.this, GuardManageActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        visitorLayout.setOnClickListener(clickListener);
        packageLayout.setOnClickListener(clickListener);
        manageLayout.setOnClickListener(clickListener);
        nfcLayout.setOnClickListener(clickListener);
    }

    private void initNfcIfEnabled() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // The fragment is added only when the device has an NFC adapter and it is switched on;
            // any exception is printed and the screen carries on without NFC.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcContainer = findViewById(R.id.NFCfragment);
                showNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- NFC ----

    private void showNfcFragment() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Checks the adapter state again before swapping in a new NfcFragment, which gets this
            // activity as its listener.
            if (nfcAdapter.isEnabled()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction tx = fm.beginTransaction();
                NfcFragment nfcFragment = new NfcFragment(this);
                tx.replace(R.id.NFCfragment, nfcFragment);
                tx.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBarcodeScanned(String tag) {
        // Starts a thread that at once posts the feedback back to the UI thread through
        // ScanFeedbackTask and VibrateTask.
        new Thread(new ScanFeedbackTask(tag)).start();
    }

    private void handleScanCode(String code) {
        // The NFC, camera and external-scanner paths all meet here, so scanned codes are handled
        // the same way whatever their source.
        GuardCardDialog.getInstance().start(this, code);
    }

    // ---- Toolbar ----

    private void showModeFragment(int mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar the first time and replaces it on later calls, so the container never
        // holds more than one toolbar fragment.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("訪客管理", mode));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("訪客管理", mode));
            ft.commit();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(GuardActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // ---- ActionListener callbacks ----

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // Role 4 opens the settings screen; every other role gets the dialog with the web sign-up
        // QR code.
        if (role == 4) {
            Intent intent = new Intent();
            intent.setClass(GuardActivity.this, GuardSetting.class);
            startActivity(intent);
        } else {
            onReset2();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first press of Back counts (repeat count 0), so holding the key does not call
        // finish over and over; the event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        }
        // External scanners type the code key by key and finish with Enter
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.debug(className, "barcode = " + barcodeBuffer);
                handleScanCode(barcodeBuffer);
                barcodeBuffer = "";
                ((Vibrator) getApplication().getSystemService(
                        Context.VIBRATOR_SERVICE)).vibrate(100);
            } else {
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                char unicodeChar = (char) event.getUnicodeChar();
                // Keys that produce no character, such as modifier keys, return 0 and are not
                // added.
                if (unicodeChar != 0) {
                    barcodeBuffer += unicodeChar;
                }
            }
        }
        // Every key event is still passed to the normal dispatch after it has been collected.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onReset2() {
        // The web sign-up link is the school server's base URL followed by the page path and the school
        // number. The same text is used for the QR code and the clipboard.
        final String url = String.format("%sweb-guard/templates/pub_add_visitor.html?schno=%s",
                session.getTargetUrlBase(), user.getSchno());
        AppLog.debug(className, "url = " + url);
        final BarcodeGenerator qr = new BarcodeGenerator(this);
        // Builds the QR bitmap once with a text logo in the middle; the same bitmap is shown and,
        // on request, saved.
        final Bitmap bitmapLogo = qr.createQrCode(url, qr.createLogo("訪", 72));
        View layout = LayoutInflater.from(this)
                .inflate(R.layout.dialog_guard_qrcode, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        ImageView imgView = layout.findViewById(R.id.img_qrcode);
        AlleTextView tvSave = layout.findViewById(R.id.tv_save);
        AlleTextView tvCopy = layout.findViewById(R.id.tv_copy);
        AlleTextView tvConfirm = layout.findViewById(R.id.tv_confirm);
        imgView.setImageBitmap(bitmapLogo);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the bitmap shown in the dialog under a fixed file title and confirms with
                // a toast.
                qr.saveBitmap(bitmapLogo, "訪客網頁登記QRcode");
                Toast.makeText(GuardActivity.this, "儲存成功", Toast.LENGTH_SHORT).show();
            }
        });
        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the plain URL text, the same text that is encoded in the QR code.
                clipboardManager.setText(url);
                Toast.makeText(GuardActivity.this, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // ---- API callbacks ----

    @Override
    public void onFailure(JSONObject response, String ApiName) {
        try {
            // Dismisses the loading dialog first so the panels respond again even when reading the
            // message fails.
            loadingDialog.dismiss();
            String msg = response.has("message")
                    ? response.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:timeout" becomes "timeout"; with no
            // colon, indexOf returns -1 and the whole message is kept.
            String errorMsg = msg.substring(msg.indexOf(":") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only results from the scanner request (code 100) that carry data.
        if (requestCode == 100 && intent != null) {
            String qrcode = intent.getStringExtra("scan_code");
            AppLog.debug(className, "qrcode = " + qrcode);
            // Codes that contain setting_approve_1 are read as JSON with an id. When
            // setting_approve_2 is true the visit is approved at once through setGuard; otherwise
            // the record is fetched and opened for editing. JSON parse errors are only printed.
            if (qrcode.contains("setting_approve_1")) {
                try {
                    JSONObject json = new JSONObject(qrcode);
                    int id = json.optInt("id");
                    if (json.optBoolean("setting_approve_2")) {
                        requestQuickVerify(id);
                    } else {
                        requestGuardById(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other scanned text goes to the card dialog, just like NFC and
                // external-scanner reads.
                handleScanCode(qrcode);
            }
        }
    }

    @Override
    public void onSuccess(@NonNull JSONArray para, String ApiName,
                          @NonNull JSONObject extra) {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        // Dismissed for every API name, so the first poll response also unlocks the panels.
        loadingDialog.dismiss();
        switch (ApiName) {
            case "setGuard":
                // A value above 0 means the quick approval went through; otherwise the server's
                // msg from extra is shown, or an empty message if there is none.
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    showAlert(getString(R.string.notice), "審核成功，訪客已可入校");
                } else {
                    String msg = extra.has("msg")
                            ? extra.optString("msg") : "";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            case "getGuard":
                bindGuardData(para, extra);
                break;
            case "getGuardById":
                // Opens the add-visitor form in edit and reservation mode, filled with the fetched
                // record and the current reason list.
                if (para.length() > 0) {
                    JSONObject object = para.optJSONObject(0);
                    Intent intent = new Intent(GuardActivity.this, GuardAddVisitor.class);
                    intent.putExtra("object", object.toString());
                    intent.putExtra("reason", reasonData.toString());
                    intent.putExtra("reservation", true);
                    intent.putExtra("edit_mode", true);
                    intent.putExtra("fromRest", true);
                    startActivity(intent);
                } else {
                    showAlert(getString(R.string.error), "找不到訪客資料");
                }
                break;
            default:
                break;
        }
    }

    private void bindGuardData(JSONArray para, JSONObject extra) {
        // Replaces the three lookup arrays on every poll, so child screens opened later get the
        // newest lists.
        reasonData = extra.optJSONArray("reason_data");
        pkgTypeData = extra.optJSONArray("pkg_type_data");
        pkgStorageData = extra.optJSONArray("pkg_storage_method_data");
        // Null array entries are treated as empty objects, which puts a "" to "" entry into the
        // map.
        for (int i = 0; i < pkgTypeData.length(); i++) {
            final JSONObject jsonObject = pkgTypeData.optJSONObject(i) == null
                    ? new JSONObject() : pkgTypeData.optJSONObject(i);
            String key = jsonObject.has("pkg_type")
                    ? jsonObject.optString("pkg_type") : "";
            String value = jsonObject.has("pkg_type_name")
                    ? jsonObject.optString("pkg_type_name") : "";
            pkgTypeMap.put(key, value);
        }
        AppLog.debug(className, String.valueOf(pkgTypeMap));
        for (int i = 0; i < pkgStorageData.length(); i++) {
            final JSONObject jsonObject = pkgStorageData.optJSONObject(i) == null
                    ? new JSONObject() : pkgStorageData.optJSONObject(i);
            String key = jsonObject.has(
                    "pkg_storage_method")
                    ? jsonObject.optString(
                    "pkg_storage_method") : "";
            String value = jsonObject.has(
                    "pkg_storage_method_name")
                    ? jsonObject.optString(
                    "pkg_storage_method_name") : "";
            pkgStorageMap.put(key, value);
        }
        // Pushes the lookups into the shared card dialog so that later scans can show type and
        // storage names.
        GuardCardDialog.getInstance().setPackages(reasonData);
        GuardCardDialog.getInstance().setPkgTypeNames(pkgTypeMap);
        GuardCardDialog.getInstance().setStorageMethodNames(pkgStorageMap);
        // An empty response leaves the tiles from the previous poll on screen.
        if (para.length() > 0) {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < para.length(); i++) {
                JSONObject obj = para.optJSONObject(i);
                String classify = obj.has("classify")
                        ? obj.optString("classify") : "";
                boolean mySelf = obj.optBoolean("my_self");
                // Role 1 keeps only items flagged my_self; every other role keeps all items.
                if (role == 1 && mySelf) {
                    list.add(para.optJSONObject(i));
                } else if (role != 1) {
                    list.add(para.optJSONObject(i));
                }
            }
            // Hides both shortcuts before the redraw; onBindViewHolder shows them again when it
            // binds a "00" or "07" tile.
            visitorLayout.setVisibility(View.GONE);
            packageLayout.setVisibility(View.GONE);
            AppLog.debug(className, "data = " + list);
            adapter.setData(list);
        }
    }

    // ---- Network requests ----

    protected void pollInterview() {
        // Runs on the Timer thread and sends the user's identity as interview_idno; the response
        // comes back through this activity's ApiCallback methods.
        try {
            final JSONObject json = new JSONObject();
            json.put("interview_idno", user.getIdentity());
            new GuardDataApi(this)
                    .fetchGuard(session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestGuardById(int id) {
        try {
            JSONObject json = new JSONObject();
            // The "getGuardById" tag passed below is the ApiName that onSuccess switches on to
            // open the edit form.
            json.put("method", "getGuard");
            json.put("id", id);
            new GuardDataApi(this).selectGuardManage("getGuardById",
                    session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestQuickVerify(int id) {
        try {
            JSONObject json = new JSONObject();
            // Sends a quickVerify request through setGuard; onSuccess reads the returned value to
            // report whether the visitor may enter.
            json.put("method", "quickVerify");
            json.put("id", id);
            new GuardDataApi(this)
                    .setGuard(session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- NFC hint ----

    public static String getNfcHint() {
        // Returns the hint that bindViews last stored, and null if no instance has built its views
        // yet.
        return nfcHint;
    }

    public static void setNfcHint(String hint) {
        nfcHint = hint;
    }
}
