/*
 * Builds the library home screen as a three-column grid, but fills the grid only after two server
 * calls have run in a fixed chain. onCreate sends check_insert_to_read. Its answer, or its
 * failure, sets LibraryHelper's base url and then sends lauth_check. That answer, or its failure,
 * assigns the static LibraryHelper.schoolWide and bookCheckEnabled flags and only then calls
 * showMenu, so the menu is always built after both flags are set on every path. A tapped entry is
 * dispatched by its display name in openMenu, so the names there must match the names the menu
 * list carries.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.library.LibraryHelper;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Library home of the newer library module (the "national_lib_new" permission): the menu of
 * LibraryHelper.getLibraryMenu, leading to the Lib* screens. As National_libMainNewActivity does,
 * it first asks whether the school reads its covers from the national library
 * (check_insert_to_read, which sets LibraryHelper's base url) and what the account may do
 * (lauth_check: school-wide overdue list, inventory). A push message ("fromMsg") opens the overdue
 * list.
 */
public class LibActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Used only to label the verbose log of each successful answer.
     */
    private final String tag = getClass().getSimpleName();
    private SchoolApp appSession;
    private AccountData userInfo;
    private MenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_lib);
        appSession = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the activity is recreated, the fragment manager can still hold the old toolbar in
        // this container, so it is replaced instead of adding a second one on top.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("圖書館", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("圖書館", 4));
        }
        // commitAllowingStateLoss lets the commit run even after state has been saved; the toolbar
        // is rebuilt by every onCreate, so a lost commit is made good on the next creation.
        ft.commitAllowingStateLoss();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter starts with an empty list, so the grid shows nothing until showMenu runs at
        // the end of the server chain.
        adapter = new MenuAdapter(this);
        recyclerView.setAdapter(adapter);

        // Starts the chain; nothing else in onCreate fills the menu.
        checkInsertToRead();
    }

    /**
     * Sends only the school number; the answer comes back to onSuccess or onFailure under the
     * method name check_insert_to_read.
     */
    protected void checkInsertToRead() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "check_insert_to_read");
            jsonObject.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This call goes to the school's target url base, while lauth_check in requestLauthCheck
        // goes to the account's own ip.
        new LibraryApi(this).selectLibraryPhoto("check_insert_to_read", appSession.getTargetUrlBase(), jsonObject, appSession.getAccessToken());
    }

    /**
     * posid is sent only when usePosid is true. onSuccess passes true when the answered value is
     * not 1, and onFailure always passes true. So a value of 1 leaves posid out, while 0 or a
     * missing value puts it in.
     */
    protected void requestLauthCheck(boolean usePosid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", "oauth_data/service/web-library/lauth_check/select");
            jsonObject.put("idno", userInfo.getIdentity());
            jsonObject.put("role_type", userInfo.getRole());
            if (usePosid) {
                jsonObject.put("posid", userInfo.getPosid());
            }
            jsonObject.put("schno", userInfo.getSchno());
            jsonObject.put("seyear", userInfo.getSeyear());
            jsonObject.put("sesem", userInfo.getSesem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(this).queryOrUpdateAppPath("lauth_check", userInfo.getIp(), jsonObject, appSession.getAccessToken());
    }

    /**
     * Replaces the whole menu each time it runs; it runs once per lauth_check answer, success or
     * failure.
     */
    private void showMenu() {
        adapter.setItems(LibraryHelper.getLibraryMenu(this));
        if (getIntent().getBooleanExtra("fromMsg", false)) {
            // Opened once; a later pass through here does not reopen it.
            getIntent().putExtra("fromMsg", false);
            LibraryHelper.openOverdueList(this);
        }
    }

    /**
     * Only the listed names do anything; a name with no matching case falls through the switch and
     * is ignored.
     */
    private void openMenu(String name) {
        switch (name) {
            case "書展活動":
                startActivity(new Intent(this, LibFairActivity.class));
                break;
            case "圖書館":
                startActivity(new Intent(this, LibIntroActivity.class));
                break;
            case "借閱統計":
                startActivity(new Intent(this, LibStatisticActivity.class));
                break;
            case "SR書目":
                chooseSrGrade();
                break;
            case "逾期推播":
                LibraryHelper.openOverdueList(this);
                break;
            case "班級借閱紀錄":
                startActivity(new Intent(this, LibClsListActivity.class));
                break;
            case "書籍盤點":
                startActivity(new Intent(this, National_libActivity.class));
                break;
            case "電子書資源":
                // The chosen index into libraryNames is reused as the index into libraryUrls, so
                // the two arrays must have the same length and order.
                new AlertDialog.Builder(this)
                        .setTitle(name)
                        .setItems(LibraryHelper.libraryNames, (dialog, which) ->
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LibraryHelper.libraryUrls[which]))))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
    }

    /**
     * The SR lists are kept per suitable grade; index 0 of LibraryHelper.schoolSr is no grade.
     */
    private void chooseSrGrade() {
        // Copies from index 1 to the end. For example, a schoolSr of length 4 gives three grades,
        // shown at dialog positions 0 to 2.
        final List<String> grades = new ArrayList<>(Arrays.asList(LibraryHelper.schoolSr).subList(1, LibraryHelper.schoolSr.length));
        new AlertDialog.Builder(this)
                .setTitle("SR書目")
                .setItems(grades.toArray(new String[0]), (dialog, which) -> {
                    try {
                        Intent intent = new Intent(this, LibSrListActivity.class);
                        // which + 1 maps the dialog position back to the schoolSr index: the first
                        // grade shown (which 0) is sent as book_sr "1". The value is sent as a
                        // string.
                        intent.putExtra("obj", new JSONObject().put("book_sr", String.valueOf(which + 1)).toString());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onSuccess(JSONArray objs, String method, JSONObject extra) throws JSONException {
        AppLog.verbose(tag, "ApiName = " + method + " para = " + objs + " extra = " + extra);
        switch (method) {
            case "check_insert_to_read":
                // An empty result, or a first element that is not an object, gives value 0 and is
                // handled as value not 1.
                JSONObject result = objs.optJSONObject(0);
                int value = result == null ? 0 : result.optInt("value");
                LibraryHelper.setBaseUrl(value == 1);
                requestLauthCheck(value != 1);
                break;
            case "lauth_check":
                // Both flags are read from extra, not from objs. optString turns a JSON number 1
                // into "1", so either form counts; a missing key falls back to "0", which gives
                // false.
                LibraryHelper.schoolWide = "1".equals(extra.optString("overdue", "0"));
                // Inventory stays off for the one package name tested here, whatever the server
                // answers.
                LibraryHelper.bookCheckEnabled = "1".equals(extra.optString("inventory", "0"))
                        && !getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp");
                showMenu();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject obj, String method) {
        // Each failure still moves the chain on. A failed check falls back to setBaseUrl(false)
        // and a posid request, so lauth_check is always asked.
        switch (method) {
            case "check_insert_to_read":
                LibraryHelper.setBaseUrl(false);
                requestLauthCheck(true);
                break;
            case "lauth_check":
                // Without the check the account gets the entries every user has.
                LibraryHelper.schoolWide = false;
                LibraryHelper.bookCheckEnabled = false;
                showMenu();
                break;
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen through onCancel; repeats from a held
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given list reference instead of a copy, then redraws every cell.
         */
        void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuHolder(inflater.inflate(R.layout.item_lib_menu, parent, false));
        }

        @Override
        public void onBindViewHolder(MenuHolder holder, int position) {
            final JSONObject item = items.get(position);
            holder.nameText.setText(item.optString("name"));
            // "icon" holds a drawable resource id; a missing key gives 0.
            holder.iconView.setImageResource(item.optInt("icon"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When appSession.isRapidClick() reports true, the tap is dropped before any
                    // screen or dialog opens.
                    if (appSession.isRapidClick()) return;
                    openMenu(item.optString("name"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class MenuHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            AlleTextView nameText;

            MenuHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.icon);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
