/*
 * Shows the guard-management settings as a list of rows with checkboxes and takes card or barcode
 * input from a hardware scanner or an NFC fragment. On creation it builds the toolbar and list,
 * then asks GuardDataApi for the settings, with this activity as the callback. onSuccess routes
 * each reply by API name, and a "getGuardSetting" reply fills the list. Ticking a row flips that
 * item's status locally, redraws the list and sends the new value through updateGuardSetting.
 * Scanned codes, whether typed in as key events or delivered by the NFC listener, all end in
 * submitBarcode, which opens GuardCardDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.GuardDataApi;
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
import nfc.NfcListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardSetting extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {

    /**
     * Takes the text after the last dot of the class name, so "a.b.GuardSetting" gives
     * "GuardSetting". With no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private ProgressDialog progressDialog;

    private SchoolApp session;
    private AccountData accountData;

    private RecyclerView recyclerView;

    /**
     * Holds the characters of a scan as they arrive. dispatchKeyEvent clears it after each Enter.
     */
    private String barcodeBuffer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_setting);

        initViews();
    }

    private void setupNfc() {

        try {
            NfcAdapter nfcAdapter;
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // A device without NFC returns a null adapter, and the fragment is only added when NFC
            // is present and switched on. Any exception is printed and the screen works without
            // NFC.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                FrameLayout frameLayout = findViewById(R.id.NFCfragment);
                showNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showGuardList(JSONArray jsonArray) throws JSONException {

        // An empty array leaves the list as it was; no adapter is attached or replaced.
        if (jsonArray.length() > 0) {
            List<JSONObject> data = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                data.add(jsonArray.getJSONObject(i));
            }

            AppLog.verbose(tag, "data = " + data);

            // A new adapter and layout manager are made on each successful load, so the list is
            // rebuilt from the latest reply.
            GuardListAdapter adapter = new GuardListAdapter(this, data);
            LinearLayoutManager layoutManager = new LinearLayoutManager(GuardSetting.this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

    }

    private void initViews() {

        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);

        // The recycler view and the progress dialog must exist before loadGuardSetting runs,
        // because that call shows the dialog and its reply fills recyclerView through
        // showGuardList.
        initRecyclerView();
        initToolbar();
        initExtras();

        loadGuardSetting();
        setupNfc();

    }

    private void initExtras() {

    }

    private void showNfcFragment() {

        try {
            NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);

            // Only reached from setupNfc after the null and enabled checks, but the adapter is
            // fetched again here.
            if (defaultAdapter.isEnabled()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.NFCfragment, new NfcFragment(this));
                // commitAllowingStateLoss still commits when the activity's state has already been
                // saved; the fragment may then be absent after a restore.
                transaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initToolbar() {

        FragmentManager FM = getSupportFragmentManager();
        FragmentTransaction transaction = FM.beginTransaction();

        FragmentTransaction fragmentTransaction;

        // If the container already holds a fragment it is replaced, otherwise a new toolbar is
        // added, so the container never holds two toolbars.
        if (FM.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction = transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("訪客管理 設定", 4));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction = transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("訪客管理 設定", 4));
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the first press of Back finishes the activity. Held-down repeats skip this branch,
        // and the event is still passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        }

        // A hardware barcode scanner types the code as key events and ends it with Enter
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {

            // Enter marks the end of a scanned code. Returning false stops
            // Enter from reaching the views.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.verbose(tag, "barcode = " + barcodeBuffer);
                submitBarcode(barcodeBuffer);
                barcodeBuffer = "";
                // A 100 ms vibration confirms each code that was sent.
                Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                return false;
            } else {

                AppLog.verbose("GuardAddVisitor", "dispatchKeyEvent: " + event);

                // Keys with no Unicode mapping give 0 and are skipped, so no NUL character
                // enters the buffer.
                char scan_code = (char) event.getUnicodeChar();
                if (scan_code != 0) {
                    barcodeBuffer += scan_code;
                }

                return super.dispatchKeyEvent(event);

            }

        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    @Override
    public void onBarcodeScanned(String data) {
        // The NFC path skips the key buffer and hands its data straight to submitBarcode.
        submitBarcode(data);
    }

    @Override
    public void onReset2() {

    }

    protected void loadGuardSetting() {

        try {

            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject data = new JSONObject();
            GuardDataApi api = new GuardDataApi(this);
            // An empty request body is sent. The session's base URL and access token identify
            // the caller.
            api.fetchGuardSetting(session.getTargetUrlBase(), data, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends {"id": id, "status": status} where status is "0" or "1". The reply, "setGuardSetting",
     * triggers no UI change, because the row was already updated locally.
     */
    protected void updateGuardSetting(int id, String status) {

        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("status", status);
            GuardDataApi api = new GuardDataApi(this);
            api.setGuardSetting(session.getTargetUrlBase(), data, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {

        AppLog.verbose(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);

        // Dismissed before the reply is routed, so the dialog shown by either request closes on
        // every successful reply.
        progressDialog.dismiss();

        switch (apiName) {
            case "setGuardSetting":
                break;
            case "getGuardSetting":
                showGuardList(jsonArray);
                break;
        }

    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {

            progressDialog.dismiss();

            String errMsg;

            if (jsonObject.has("message")) {
                errMsg = jsonObject.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }


            // Keeps only the text after the first colon, so "Error: timeout" becomes " timeout".
            // With no colon, indexOf gives -1 and the whole message is kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitBarcode(String data) {

        // Every scanned code, from the key buffer or from NFC, ends up in GuardCardDialog.
        GuardCardDialog.getInstance().start(this, data);

    }

    public class GuardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        /**
         * Shares the list built in showGuardList. The checkbox handler writes new status values
         * into these objects.
         */
        private final List<JSONObject> items;

        public GuardListAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void refreshList() {
            AppLog.verbose(tag, "list = " + items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_guard_setting_list, parent, false);
            return new GuardItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // A missing "id" gives 0 from optInt. A missing "status" stays "0", so the row shows
            // unchecked.
            final JSONObject item = items.get(position);

            GuardItemHolder holder = (GuardItemHolder) viewHolder;

            int temp_id = item.optInt("id");
            String temp_name = "";
            String temp_status = "0";

            if (item.has("name")) {
                temp_name = item.optString("name");
            }
            if (item.has("status")) {
                temp_status = item.optString("status");
            }

            final int id = temp_id;
            final String status = temp_status;

            // Exact matches on these two names get extra text added for display only; the id and
            // status are not changed.
            if (temp_name.equals("訪客在校")) {
                temp_name += " + 我的訪客";
            }

            if (temp_name.equals("包裹代收")) {
                temp_name += " + 我的包裹";
            }

            holder.text.setText(temp_name);
            holder.checkBox.setChecked(status.equals("1"));

            // The last row hides its divider. With 3 items, only position 2 hides it.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // status is the value captured when the row was bound. After refreshList
                        // rebinds the row, the new listener sees the flipped value, so clicks
                        // alternate between "0" and "1".
                        if (status.equals("1")) {
                            items.get(position).put("status", "0");
                            updateGuardSetting(id, "0");
                        } else {
                            items.get(position).put("status", "1");
                            updateGuardSetting(id, "1");
                        }
                        refreshList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        class GuardItemHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView text;
            CheckBox checkBox;
            View divider;

            GuardItemHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                // The text view is looked up with an id from the banner library's R class, not
                // from the app's R.
                text = itemView.findViewById(com.youth.banner.R.id.text);
                checkBox = itemView.findViewById(R.id.checkBox);
                divider = itemView.findViewById(R.id.view);

            }
        }

    }

}
