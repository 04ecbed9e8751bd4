/*
 * Lists the signed-in user's saved favorite students from a local store and lets the user narrow
 * them with a server keyword search, open a student's details, or remove a favorite. onCreate
 * loads the account, toolbar, views and class number, and every onResume rebuilds the list with an
 * empty filter so all favorites show. A search click sends a keySearch request, and a queryStd
 * success passes the returned rows to showStudents, which then keeps only favorites whose student
 * number appears in that result. The adapter holds rows as JSONObjects keyed by the StdFavorite
 * getter names and calls back into the activity to open details or to reload after a deletion.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.StdBasicApi;

import app.data.AccountRepository;
import app.data.StdFavoriteStore;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.core.ActionListener;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StdFavorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class stdFavoriteActivity extends NetworkStatusActivity implements ActionListener, ApiCallback, TagSelectListener {

    private AccountData accountData;
    private SearchAdapter adapter;
    private final ArrayList<JSONObject> favorites = new ArrayList<>();
    /**
     * Short class name used as the log tag: everything after the last dot of the fully qualified
     * name, so this class yields "stdFavoriteActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private LinearLayout basicLayout;
    private SchoolApp session;
    private EditText searchEdit;

    private ImageView searchButton;
    private LayoutInflater inflater;
    /**
     * Starts as "recv" and is switched between "recv" and "send" by onTagSelected.
     */
    private String mode = "recv";
    private final String recordType = "3";
    private String modelName, clsNo;
    private final boolean pending = false;

    private AlleTextView emptyText;
    private final int retryCount = 0;

    /**
     * Reads the title the caller passed under "modelName" and shows it in the toolbar with style
     * 4; a missing extra gives a null title.
     */
    private void readModelName() {
        modelName = this.getIntent().getStringExtra("modelName");
        showModelFragment(modelName, 4);
    }

    private void openStudentInfo(String idno) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idno);
        intent.putExtra("isFromFavorite", true);
        startActivity(intent);
    }

    /**
     * Runs once from onCreate after setContentView, so the view lookups succeed. findViews must
     * come before setupSearch, which attaches a listener to the button it finds. clsNo stays null
     * when the repository returns no class info.
     */
    private void initData() {
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.debug(tag, "accountData = " + accountData);
        inflater = LayoutInflater.from(this);
        readModelName();
        findViews();
        setupSearch();
        BaseClassInfo baseClassInfo = AccountRepository.getInstance(this).getClassInfo(this);
        if (baseClassInfo != null) {
            clsNo = baseClassInfo.getClassId();
        }
    }

    /**
     * Favorites last loaded for the current user, reloaded on every showStudents call.
     */
    List<StdFavorite> classList;

    /**
     * Rebuilds the whole list from the local store on each call. An empty array means no filter,
     * so every favorite of the user is shown. A non-empty array, such as a search result, keeps a
     * favorite once for each element whose "stdno" equals its getStdID value. Example: favorites
     * 101 and 102 with one result row of stdno 102 leave only 102. A fresh adapter replaces the
     * old one each time.
     */
    private void showStudents(JSONArray array) {
        List<JSONObject> data = new ArrayList<>();

        classList = StdFavoriteStore.getInstance(this).findByUserId(accountData.getUserid());

        if (classList != null) {
            for (int i = 0; i < classList.size(); i++) {
                JSONObject object = new JSONObject();
                StdFavorite favorite = classList.get(i);

                // A JSON failure here, including an element without "stdno", is logged and ends
                // the matching for this favorite; the remaining favorites are still processed.
                try {
                    object.put("getId", favorite.getId());
                    object.put("getStdID", favorite.getStdId());
                    object.put("getUserID", favorite.getUserId());
                    object.put("getIdno", favorite.getIdno());
                    object.put("getStdcontent", favorite.getStdContent());
                    object.put("getStdSex", favorite.getStdSex());
                    object.put("getStdapp", favorite.getStdApp());

                    if (array.length() > 0) {
                        for (int j = 0; j < array.length(); j++) {

                            if (array.getJSONObject(j).getString("stdno").equals(object.getString("getStdID"))) {
                                data.add(object);
                            }
                        }
                    } else {
                        data.add(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // When a filter matches nothing, the empty-data text shows even though the user has
        // favorites.
        if (data.size() == 0) {
            /* 暫無數據顯示 */
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        AppLog.debug(tag, "data = " + data);
        adapter = new SearchAdapter(this, data);
        // A one-column grid, so rows stack vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);

    }

    private void findViews() {
        recyclerView = findViewById(R.id.std_basicRecyclerView1);
        searchEdit = findViewById(R.id.std_basicEdit1);
        searchButton = findViewById(R.id.std_basicImgBtn1);
        basicLayout = findViewById(R.id.std_basicLayout1);
        emptyText = findViewById(R.id.nodata);
    }

    /**
     * Empty input is ignored. Any non-empty text, including only spaces, is sent as the keyword
     * together with the class number read in initData.
     */
    private void setupSearch() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEdit.getText().toString().length() > 0) {
                    searchStudents(searchEdit.getText().toString(), clsNo);
                }
            }
        });
    }

    /**
     * Adds the toolbar fragment into modeltopLayout the first time and replaces it after that, so
     * repeated calls never stack two toolbars.
     */
    private void showModelFragment(String name, int style) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentById(R.id.modeltopLayout);
        if (frag == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(name, style));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name, style));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Handled the same way as cancel, so the screen closes.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Position 0 selects "recv" and position 1 selects "send". Any other position leaves mode
     * unchanged.
     */
    @Override
    public void onTagSelected(int position) {
        switch (position) {
            case 0:
                mode = "recv";
                break;
            case 1:
                mode = "send";
                break;
            default:
                break;
        }
    }

    /**
     * Shows the server's "message", or a generic error text when there is none, with everything up
     * to and including the first colon removed. Example: "E12:No data" becomes "No data". A
     * message without a colon is shown whole, because indexOf returns -1 and substring then starts
     * at 0. Any exception while building the dialog is only logged.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        String msg = "";
        try {
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a keySearch request. The result comes back later through onSuccess as "queryStd", or
     * through onFailure. session is set in onCreate, before any click can arrive.
     */
    protected void searchStudents(String keyStr, String clsNo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "keySearch");
            obj.put("keyword", keyStr);
            obj.put("clsno", clsNo);
            obj.put("app", "true");
            new StdBasicApi(this).queryStd(session.getTargetUrlBase(), obj, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be assigned before initData so that later searches can read the target URL
        // and the access token from it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.activity_std_basic_list_favorite);
        initData();
    }

    /**
     * 重寫返回事件 包括系統返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key closes the screen. Auto-repeated back events go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads from the store each time the screen comes back, so store changes made while another
     * screen was in front show up. It also drops any active search filter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        JSONArray array = new JSONArray();
        showStudents(array);

    }

    /**
     * Only "queryStd" results are handled. Other API names are logged and ignored.
     */
    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + array);
        switch (apiName) {

            case "queryStd":
                showStudents(array);
                break;
        }

    }

    /**
     * Binds the favorite rows. The list it is given is only read here: deletions go through the
     * store, followed by a full rebuild.
     */
    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        private final List<JSONObject> items;

        public SearchAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Values are read with optString, which returns an empty string for a missing key, so an
         * absent field hides its icon instead of throwing.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            SearchViewHolder holder = (SearchViewHolder) viewHolder;

            try {
                final JSONObject object = items.get(i);

                String Id = object.optString("getId");
                String std_id = object.optString("getStdID");
                String getUserID = object.optString("getUserID");
                String stdcontent = object.optString("getStdcontent");
                String getStdSex = object.optString("getStdSex");
                final String idno = object.optString("getIdno");
                final String stdapp = object.optString("getStdapp");

                final String acc = object.optString("acc");

                holder.nameText.setText(stdcontent);
                holder.sexText.setText(getStdSex);
                if (getStdSex.equals("男")) {
                    holder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                }
                holder.avatarImage.setImageResource(R.drawable.icon_account_default);
                holder.favoriteIcon.setImageResource(R.drawable.icon_favorite);

                // The badge is shown only for a student whose value is "1".
                if (stdapp.equals("1")) {
                    holder.badgeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeImage.setVisibility(View.GONE);
                }

                if (acc.equals("1")) {
                    holder.accIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.accIcon.setVisibility(View.GONE);
                }

                // Tapping a row opens the details screen for this row's idno. openStudentInfo
                // marks the launch as coming from favorites.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openStudentInfo(idno);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Deletes the stored favorite whose id is this row's "getId", then rebuilds with
                // an empty filter. After a deletion, all remaining favorites show even if a search
                // had narrowed the list.
                holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 1. 刪除資料
                        StdFavoriteStore.getInstance(stdFavoriteActivity.this).deleteById(Long.parseLong(items.get(i).optString("getId")));

                        /* 2. 展示數據 */
                        showStudents(new JSONArray());
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every row uses the same search-item layout, so the view type argument is ignored.
            View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, viewGroup, false);
            return new SearchViewHolder(view);
        }

        /**
         * Holds a row's views, looked up once per inflated layout so binding skips repeated
         * lookups.
         */
        class SearchViewHolder extends RecyclerView.ViewHolder {

            final RoundedImageView avatarImage;
            LinearLayout itemLayout;
            final AlleTextView nameText, sexText;
            final ImageView favoriteIcon, badgeImage;
            AlleTextView accIcon;

            SearchViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.search_itemLayout1);
                nameText = itemView.findViewById(R.id.search_itemText1);
                sexText = itemView.findViewById(R.id.search_itemText2);
                avatarImage = itemView.findViewById(R.id.search_itemImg1);
                favoriteIcon = itemView.findViewById(R.id.search_itemImg2);
                badgeImage = itemView.findViewById(R.id.search_itemImg3);
                accIcon = itemView.findViewById(R.id.tv_acc);
            }
        }

    }

}
