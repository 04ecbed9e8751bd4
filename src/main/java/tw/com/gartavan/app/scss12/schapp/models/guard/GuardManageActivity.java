/*
 * Lists personnel groups as a two-column grid of coloured tiles and turns barcode-scanner
 * keystrokes into card lookups. On every onResume, loadManageList shows the shared progress dialog
 * and requests "getManage". onSuccess dismisses the dialog and passes the JSON array to showList,
 * which builds a GuardAdapter, while onFailure dismisses it and shows the server message. Tapping
 * a tile starts GuardManageList with that tile's type. dispatchKeyEvent gathers a code in the
 * barcode field from hardware key-downs and, on Enter, passes it to onBarcodeScanned, which opens
 * GuardCardDialog. When NFC is present and enabled, an NfcFragment is placed in its container.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GuardDataApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.guard.GuardCardDialog;
import app.model.AccountData;
import app.base.NetworkStatusActivity;
import nfc.NfcFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardManageActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, nfc.NfcListener {
    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, for
     * example "GuardManageActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_manage);
        initViews();
    }

    private void initViews() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        // Shared by loadManageList, which shows it, and by onSuccess and onFailure, which dismiss
        // it.
        progressDialog = new ProgressDialog(this);
        findViews();
        initListeners();
        setupToolbar();
        initNfc();
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initListeners() {
    }

    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (toolbarFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("人員管理", 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("人員管理", 4));
            fragmentTransaction.commit();
        }
    }

    private void initNfc() {
        try {
            NfcAdapter mNfc = NfcAdapter.getDefaultAdapter(this);
            // Returns quietly when the device has no NFC adapter or NFC is switched off, so no NFC
            // fragment is shown. Any exception is printed.
            if (mNfc == null || !mNfc.isEnabled()) {
                return;
            } else {
                FrameLayout frameLayout = findViewById(R.id.NFCfragment);
                showNfcFragment();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNfcFragment() {
        try {
            NfcAdapter mNfc = NfcAdapter.getDefaultAdapter(this);
            if (mNfc.isEnabled()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The activity is passed to the fragment's constructor, and each call replaces
                // whatever fragment the NFCfragment container already holds.
                NfcFragment nfcFragment = new NfcFragment(this);
                fragmentTransaction.replace(R.id.NFCfragment, nfcFragment);
                fragmentTransaction.commit();
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 處理返回鍵與條碼掃描器的按鍵輸入
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back finishes the activity through onCancel, and the event still goes to the
            // superclass. A repeat count of 0 limits this to the first press of a held key.
            onCancel();
            return super.dispatchKeyEvent(event);

        } else {
            // Only key-down events with a hardware scan code are counted, which keeps
            // soft-keyboard and synthetic key events out of the barcode. Num Lock is always
            // left out. Key-up events pass straight to the superclass.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {
                // Enter ends a scan: the buffer is passed on, emptied for the next code, and the
                // device vibrates for 100 ms. Example: key-downs for 1, 2 and 3 followed by Enter
                // call onBarcodeScanned("123"). An Enter with an empty buffer passes "". Returning
                // without calling super keeps this Enter from reaching the focused view.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    AppLog.log(tag, "barcode = " + barcode);
                    onBarcodeScanned(barcode);
                    barcode = "";
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    return false;
                } else {
                    AppLog.log("GuardAddVisitor", "dispatchKeyEvent: " + event);
                    // Each scanned key adds its Unicode character to the buffer. A key with no
                    // character mapping gives 0 and adds nothing.
                    char temp = (char) event.getUnicodeChar();
                    if (temp != 0) {
                        barcode += temp;
                    }
                }
            }

            // Key-ups, keys without a scan code, Num Lock and counted character keys all reach the
            // superclass here.
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the counts refresh after coming back from
        // GuardManageList.
        loadManageList();
    }

    protected void loadManageList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            GuardDataApi guardDataApi = new GuardDataApi(this);
            // "getManage" is the api name that onSuccess matches, and the request body is an empty
            // JSON object. Any exception while building the request is printed.
            guardDataApi.selectManage("getManage", session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Characters gathered from scanner key-downs since the last Enter; emptied after each scan.
     */
    private String barcode = "";

    @Override
    public void onBarcodeScanned(String barcode) {
        // Each scanned code opens the card dialog through the shared GuardCardDialog instance.
        GuardCardDialog.getInstance().start(this, barcode);
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getManage":
                progressDialog.dismiss();
                showList(para);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            String errMsg;
            if (response.has("message")) {
                errMsg = response.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            int index = errMsg.indexOf(":");
            errMsg = errMsg.substring(index + 1);
            AlertDialog.Builder errDialog = new AlertDialog.Builder(GuardManageActivity.this);
            // Not cancelable, so only the confirm button closes the error dialog.
            errDialog.setTitle(R.string.error).setMessage(errMsg).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showList(JSONArray data) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject jsonObject = data.optJSONObject(i);
            list.add(jsonObject);
        }
        AppLog.log(tag, "data = " + list);

        GuardAdapter guardAdapter = new GuardAdapter(this, list);
        // Each call installs a new two-column grid and a new adapter, replacing the previous list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(guardAdapter);
    }

    public class GuardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public GuardAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated without attaching, because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.activity_guard_list, viewGroup, false);
            GuardViewHolder holder = new GuardViewHolder(view);
            return holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            JSONObject item = items.get(i);
            GuardViewHolder guardViewHolder = (GuardViewHolder) viewHolder;
            // Missing keys give empty strings. Example: {"name":"A","type":"vol","count":5} shows
            // the title "A人數", the count "5" (optString turns the number into text) and the "vol"
            // colours and icon.
            String title = item.has("name") ? item.optString("name") + "人數" : "";
            String type = item.has("type") ? item.optString("type") : "";
            String count = item.has("count") ? item.optString("count") : "";
            // A missing or unknown type matches no case, so the background, icon and button colour
            // stay as the inflated or previously bound view left them.
            switch (type) {
                case "sol":
                    guardViewHolder.layout.setBackgroundColor(Color.parseColor("#00b491"));
                    guardViewHolder.iconImg.setImageResource(R.drawable.icon_guard_sol);
                    guardViewHolder.btnText.setTextColor(Color.parseColor("#00b491"));
                    break;
                case "vol":
                    guardViewHolder.layout.setBackgroundColor(Color.parseColor("#249800"));
                    guardViewHolder.iconImg.setImageResource(R.drawable.icon_guard_vol);
                    guardViewHolder.btnText.setTextColor(Color.parseColor("#249800"));
                    break;
                case "req":
                    guardViewHolder.layout.setBackgroundColor(Color.parseColor("#6dc318"));
                    guardViewHolder.iconImg.setImageResource(R.drawable.icon_guard_req);
                    guardViewHolder.btnText.setTextColor(Color.parseColor("#6dc318"));
                    break;
            }
            guardViewHolder.titleText.setText(title);
            guardViewHolder.countText.setText(count);
            // The card view is hidden for every item.
            guardViewHolder.cardView.setVisibility(View.GONE);
            // Tapping starts GuardManageList with this item's type under the "type" extra, for
            // example "sol".
            guardViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GuardManageActivity.this, GuardManageList.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One tile for each element copied from the server array.
            return items.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created, so binding does not
         * search the layout again.
         */
        class GuardViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView titleText;
            AlleTextView countText;
            AlleTextView btnText;
            ImageView iconImg;
            CardView cardView;

            GuardViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.title);
                countText = view.findViewById(R.id.count);
                btnText = view.findViewById(R.id.btnText);
                iconImg = view.findViewById(R.id.iconImg);
                cardView = view.findViewById(R.id.cardView);
            }
        }
    }
}
