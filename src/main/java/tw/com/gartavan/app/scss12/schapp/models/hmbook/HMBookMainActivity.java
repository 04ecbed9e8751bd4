/*
 * Builds the landing list of the electronic contact book and opens the detail screens from it. On
 * create it reads the account, installs the date bar and toolbar, settles the module authority
 * level and calls getText. A getText success stores the teacher-public flag and requests the
 * teacher's class/subject list. handleTeaSubList turns that list into rows (an optional header
 * entry plus one row per distinct class/subject), opens the only row directly when just one
 * exists, and sends one getHomeBook request per class. Each getHomeBook reply fills subjectData,
 * which the adapter reads for content previews and attachment icons. A new date from the date bar
 * repeats the subject-list request.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.api.HomeBookApi;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class HMBookMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    /**
     * Simple class name, taken as the text after the last dot, e.g. "a.b.HMBookMainActivity"
     * becomes "HMBookMainActivity"; used as the log tag in onSuccess.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AccountData userInfo;

    private RecyclerView recyclerView;
    BookAdapter adapter;
    /**
     * Rows shown by the adapter; handleTeaSubList replaces the whole list, and the adapter reads
     * this field on every bind, so the new list shows after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> bookItems = new ArrayList<>();

    /**
     * Sent in each getHomeBook request and passed to child screens; onKeyInput overwrites it.
     */
    private String nowDate = DateTools.currentTimestamp(8);
    /**
     * Set from the getText reply; lets teachers without a homeroom class get the "view each class"
     * entry, and is passed on to HMBookListActivity.
     */
    private boolean teacherPublic;

    /**
     * Authority level as a string; stays "1" unless loadClm2Level changes it, and "4" produces the
     * school-wide entry.
     */
    private String clm2Level = "1";

    /**
     * Keyed "clsno_subno" to the lesson object from getHomeBook; written per class in
     * handleHomeBook and read in onBindViewHolder.
     */
    private HashMap<String, JSONObject> subjectData = new HashMap<>();
    private SchoolApp session;
    private ToolbarFragment topFragment;
    /**
     * Created and shown in requestGetText, closed in handleTeaSubList.
     */
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before setupContent, because bindRecyclerView looks up views in
        // it.
        setContentView(R.layout.models_hm_book_main);

        setupContent();
    }

    /**
     * The adapter must exist before bindRecyclerView attaches it, and loadClm2Level runs before
     * the request chain that ends in handleTeaSubList, where clm2Level picks the header entry.
     */
    private void setupContent() {
        userInfo = AccountRepository.getInstance(this).getAccount();

        adapter = new BookAdapter(this);
        setupDateBar();
        bindRecyclerView();
        reserveHook();
        loadClm2Level();
        setupTopBar("電子聯絡簿", 4);
        requestGetText();
    }

    /**
     * A permission entry for "app-clm2" in the session's program filter takes priority; without
     * one, head or IT staff get "4", and everyone else keeps "1".
     */
    private void loadClm2Level() {
        if (session.getProgramFilterMap().containsKey("app-clm2")) {
            clm2Level = ModuleAuthStore.getInstance(this).getAuth("app-clm2");
        } else if (AccountRepository.getInstance(this).isHeadOrItStaff()) {
            clm2Level = "4";
        }
    }

    /**
     * Handles a getHomeBook reply. The class number comes from the API name, e.g.
     * "getHomeBook_701" gives "701". Only library "01" is read, and each lesson in its list is
     * stored as "701_05" for subno "05".
     */
    private void handleHomeBook(String apiName, JSONArray itemArray) throws JSONException {
        if (apiName.startsWith("getHomeBook")) {
            String clsno = apiName.split("_")[1];
            // Drop only this class's earlier entries; other classes' entries stay
            String prefix = clsno + "_";
            Iterator<String> keys = subjectData.keySet().iterator();
            while (keys.hasNext()) {
                if (keys.next().startsWith(prefix)) {
                    keys.remove();
                }
            }
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject item = itemArray.getJSONObject(i);
                if (item.optString("libno").equals("01")) {
                    JSONArray lsnArray = item.optJSONArray("list");

                    if (lsnArray != null) {
                        for (int ii = 0; ii < lsnArray.length(); ii++) {
                            JSONObject lsnObj = lsnArray.getJSONObject(ii);
                            String subno = lsnObj.optString("subno");
                            String key = String.format("%s_%s", clsno, subno);
                            subjectData.put(key, lsnObj);
                        }
                    }
                }
            }
        }

        // Runs for every call, so visible rows re-bind and pick up the new preview data.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the date bar on first creation and replaces it otherwise; the fragment gets this
     * activity and the current date. commitAllowingStateLoss lets the commit go through even after
     * state has been saved.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            ft.commitAllowingStateLoss();

        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            ft.commitAllowingStateLoss();
        }
    }

    private void bindRecyclerView() {
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    private void reserveHook() {

    }


    private void handleTeaSubList(JSONArray itemArray) throws JSONException {
        // The dialog was shown in requestGetText. onFailure routes a failed subject list here with
        // an empty array, so the dialog is closed on both paths.
        progressDialog.dismiss();
        // A fresh list, so a repeat after a date change does not duplicate rows.
        bookItems = new ArrayList<>();
        // At most one header row (type 1) is added. Level "4" gives the school-wide entry "sch".
        // Otherwise a class teacher with class info gets their homeroom class "cls". Otherwise
        // teacherPublic gives "other". A class teacher with no class info and teacherPublic false
        // gets no header.
        JSONObject itemObj2 = new JSONObject();
        itemObj2.put("type", 1);

        if(clm2Level.equals("4")) {
            itemObj2.put("clsname", "全校聯絡簿");
            itemObj2.put("click", "sch");
            bookItems.add(itemObj2);
        } else if (AccountRepository.getInstance(this).isClassTeacher()) {
            BaseClassInfo classinfo = AccountRepository.getInstance(this).getClassInfo(this);
            if (classinfo != null) {
                itemObj2.put("clsname", String.format("導師班-%s", classinfo.getClassName()));
                itemObj2.put("click", "cls");
                bookItems.add(itemObj2);
            } else if (teacherPublic) {
                itemObj2.put("clsname", "查看各班聯絡簿");
                itemObj2.put("click", "other");
                bookItems.add(itemObj2);
            }
        } else if (teacherPublic) {
            itemObj2.put("clsname", "查看各班聯絡簿");
            itemObj2.put("click", "other");
            bookItems.add(itemObj2);
        }

        // classMap collects distinct class numbers and is used as a set; classSub makes sure each
        // class/subject pair yields only one row.
        HashMap<String, String> classMap = new HashMap<>();
        HashMap<String, String> classSub = new HashMap<>();
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);

            String chklib = itemObj.optString("chklib");
            JSONArray teaList;
            if (itemObj.has("tealist")) {
                teaList = itemObj.getJSONArray("tealist");
            } else {
                teaList = new JSONArray();
            }

            int teasubGroups;
            // org.json's isNull is true both for a missing key and for JSON null, so either case
            // stores 0.
            if (itemObj.isNull("teasub_groups")) {
                teasubGroups = 0;
            } else {
                teasubGroups = itemObj.getInt("teasub_groups");
            }

            String clsno = itemObj.optString("clsno");
            String key = String.format("%s_%s", clsno, itemObj.optString("subno"));
            // Every class is recorded, including those whose class/subject row is skipped as a
            // duplicate, so each class still gets its home-book request.
            classMap.put(clsno, clsno);

            // Only the first item for each class/subject key becomes a row; later duplicates are
            // dropped.
            if (!classSub.containsKey(key)) {
                classSub.put(key, key);

                // teaid starts as the item's own value (0 if absent). A tealist entry matching the
                // logged-in user's id overrides it. Names are joined with commas, e.g. A and B
                // give "A,B"; an empty first name is replaced by the next one.
                int teaid = itemObj.optInt("teaid");
                String teaname = "";
                for (int ii = 0; ii < teaList.length(); ii++) {
                    JSONObject tempObj = teaList.getJSONObject(ii);
                    String _teaname = tempObj.has("teaname") ? tempObj.getString("teaname") : "";
                    int _teaid = tempObj.has("teaid") ? tempObj.getInt("teaid") : 0;

                    if (String.valueOf(_teaid).equals(userInfo.getUserid())) {
                        teaid = _teaid;
                    }

                    if (teaname.equals("")) {
                        teaname = _teaname;
                    } else {
                        teaname = teaname.concat(",").concat(_teaname);
                    }
                }
                // With no match and a zero teaid, the first listed teacher's id is used.
                if (teaid == 0 && teaList.length() > 0) {
                    JSONObject tempObj = teaList.getJSONObject(0);
                    teaid = tempObj.has("teaid") ? tempObj.getInt("teaid") : 0;
                }

                itemObj.put("teaid", teaid);
                itemObj.put("teaStr", teaname);
                itemObj.put("teasub_groups", teasubGroups);

                // Items without chklib take their row fields from classname, lcname (or scname if
                // lcname is empty) and teaname. This overwrites the joined teaStr built above, and
                // chklib is set to "30".
                if (chklib.isEmpty()) {
                    itemObj.put("clsname", itemObj.get("classname"));
                    String subname = itemObj.optString("lcname");
                    if (subname.isEmpty()) {
                        subname = itemObj.optString("scname");
                    }
                    itemObj.put("subname", subname);
                    itemObj.put("teaStr", itemObj.get("teaname"));
                    itemObj.put("chklib", "30");
                }
                // Type 0 marks a subject row; the adapter and the single-row jump use it to pick
                // style and target screen.
                itemObj.put("type", 0);

                bookItems.add(itemObj);
            }
        }
        adapter.notifyDataSetChanged();

        if (bookItems.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // With exactly one row it is opened directly. "sch" goes to the group list, a subject row
        // to the lesson list, and a "cls" or "other" header to the book list. The home-book
        // requests below are still sent.
        if (bookItems.size() == 1) {
            JSONObject itemObj = bookItems.get(0);
            String click = itemObj.optString("click");

            String progName = getIntent().getStringExtra("prog_name_en");
            if (click.equals("sch")) {
                Intent it = new Intent(this, HMBookGroupListActivity.class);
                Bundle bundle = new Bundle();
                it.putExtra("nowDate", nowDate);
                bundle.putString("prog_name_en", progName);
                it.putExtra("prog_name_en", progName);
                // The bundle holds the same key and value as the extra above, so merging it leaves
                // one prog_name_en.
                it.putExtras(bundle);
                startActivity(it);
            } else if (itemObj.optInt("type") == 0) {
                Intent it = new Intent(this, HMBookLessonListActivity.class);
                it.putExtra("data", itemObj.toString());
                startActivity(it);
            } else {
                Intent it = new Intent(this, HMBookListActivity.class);
                it.putExtra("nowDate", nowDate);
                it.putExtra("data", itemObj.toString());
                it.putExtra("clm2_teacher_public", teacherPublic);
                it.putExtra("prog_name_en", progName);
                startActivity(it);
            }
        }

        // One request per distinct class; replies come back through the default branch of
        // onSuccess into handleHomeBook.
        ArrayList<String> toArray = new ArrayList<>(classMap.values());
        for (int i = 0; i < toArray.size(); i++) {
            requestHomeBook(toArray.get(i));
        }
    }

    /**
     * Adds or replaces the toolbar fragment with the given title and level 4, and keeps a
     * reference in topFragment.
     */
    private void setupTopBar(String name, int authLevel) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            topFragment = ToolbarFragment.newInstance(name, authLevel);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        } else {
            topFragment = ToolbarFragment.newInstance(name, authLevel);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        // The back key and the getHomeBook error dialog also close the screen through here.
        finish();
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent(this, HMBookSettingActivity.class);
        // Opens the settings screen with request code 1002.
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onReset2() {
        String progName = getIntent().getStringExtra("prog_name_en");
        // Opens the download list for the program name this screen was started with.
        Intent intent = new Intent(this, DownloadListActivity.class);
        intent.putExtra("program_name", progName);
        startActivity(intent);
    }

    @Override
    public void onFailure(JSONObject response, final String apiName) {
        // A failed subject list is handled as an empty one: the progress dialog closes and only
        // the header row, if any, is shown. Other failures show the text after the first colon of
        // "message", e.g. "E01:Timeout" gives "Timeout". With no colon, indexOf returns -1 and the
        // whole text is kept.
        try {
            if (apiName.equals("get_teasub_lsnsub")) {
                handleTeaSubList(new JSONArray());
            } else {
                String error = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
                error = error.substring(error.indexOf(":") + 1);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming closes the screen only when the API name is exactly
                                // "getHomeBook".
                                if (apiName.equals("getHomeBook")) {
                                    onCancel();
                                }
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void requestHomeBook(String clsno) {
        JSONObject itemObj = new JSONObject();

        try {
            itemObj.put("method", "getHomeBook");
            itemObj.put("date", nowDate);
            itemObj.put("clsno", clsno);

            // The class number is put into the API name so handleHomeBook can recover it by
            // splitting on "_".
            String apiName = String.format("getHomeBook_%s", clsno);
            new HomeBookApi(this).selectHomeBook(apiName, session.getTargetUrlBase(), itemObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestGetText() {
        // Shown before the request chain starts; handleTeaSubList is where it closes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject itemObj = new JSONObject();
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.getText(session.getTargetUrlBase(), itemObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; repeats from a held key and all other
        // keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * Asks for this teacher's class/subject list for the account's school year and semester; the
     * reply arrives as "get_teasub_lsnsub".
     */
    protected void requestTeaSubs() {
        JSONObject para = new JSONObject();

        try {
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());
            para.put("school_type", userInfo.getSchoolType());
            para.put("show_classtype", "1");
            para.put("teaname", userInfo.getName());
            ScoreMgtApi api = new ScoreMgtApi(this);

            api.getTeasubLsnsub(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyInput(String date) {
        // The new date is stored first, so the rebuilt list and the getHomeBook requests that
        // follow use it.
        nowDate = date;
        requestTeaSubs();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + response);

        // getText only sets the flag and chains to the subject list; the subject list builds the
        // rows; any other name is treated as a per-class home-book reply.
        switch (apiName) {
            case "getText":

                teacherPublic = extra.optBoolean("clm2_teacher_public");
                requestTeaSubs();
                break;

            case "get_teasub_lsnsub":
                handleTeaSubList(response);
                break;

            default:
                handleHomeBook(apiName, response);
                break;
        }
    }

    /**
     * Binds rows straight from the outer bookItems and subjectData, so the activity only has to
     * call notifyDataSetChanged after changing them.
     */
    class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public BookAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_hm_book_main_list_item, parent, false);
            BookViewHolder viewHolder = new BookViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            final JSONObject item = bookItems.get(i);
            BookViewHolder viewHolder = (BookViewHolder) holder;
            int type = item.optInt("type");
            String clsname = item.optString("clsname");
            String subname = item.optString("subname");
            String title = String.format("%s %s", clsname, subname);

            // A header row has no clsno or subno, so its key is "_".
            final String key = String.format("%s_%s", item.optString("clsno"), item.optString("subno"));

            final JSONObject dataObj;
            if (subjectData.containsKey(key)) {
                dataObj = subjectData.get(key);
            } else {
                dataObj = new JSONObject();
            }

            // Recycled holders keep their old visibility, so both branches hide the preview views
            // first and the preview step below shows them again.
            if (type == 1) {
                viewHolder.titleText.setTextColor(Color.parseColor("#347b9d"));
                viewHolder.filePicView.setVisibility(View.GONE);
                viewHolder.photoPicView.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.GONE);
                final String click = item.optString("click");
                final String progName = getIntent().getStringExtra("prog_name_en");
                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "sch" opens the group list; "cls" and "other" open the book list with
                        // this row's data and the teacher-public flag.
                        if (click.equals("sch")) {
                            Intent it = new Intent(HMBookMainActivity.this, HMBookGroupListActivity.class);
                            Bundle bundle = new Bundle();
                            it.putExtra("nowDate", nowDate);
                            bundle.putString("prog_name_en", progName);
                            it.putExtra("prog_name_en", progName);
                            it.putExtras(bundle);
                            startActivity(it);
                        } else {
                            Intent it = new Intent(HMBookMainActivity.this, HMBookListActivity.class);
                            it.putExtra("nowDate", nowDate);
                            it.putExtra("data", item.toString());
                            it.putExtra("clm2_teacher_public", teacherPublic);
                            it.putExtra("prog_name_en", progName);
                            startActivity(it);
                        }
                    }
                });
            } else {
                viewHolder.titleText.setTextColor(Color.BLACK);
                viewHolder.filePicView.setVisibility(View.GONE);
                viewHolder.photoPicView.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.GONE);

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Subject rows open the lesson list with the row's own JSON.
                        Intent it = new Intent(HMBookMainActivity.this, HMBookLessonListActivity.class);
                        it.putExtra("data", item.toString());
                        startActivity(it);
                    }
                });
            }

            viewHolder.titleText.setText(title);

            try {
                // The preview comes from the first sublist entry only. An empty sublist makes
                // getJSONObject(0) throw; the catch leaves the views hidden. With no attfile both
                // icons stay hidden from the reset above.
                JSONArray sublist = dataObj.optJSONArray("sublist");

                if (sublist != null) {
                    JSONObject subObj = sublist.getJSONObject(0);
                    String content = subObj.optString("content");
                    viewHolder.contentText.setText(content);
                    viewHolder.contentText.setVisibility(View.VISIBLE);

                    JSONObject attfile = subObj.optJSONObject("attfile");
                    if (attfile != null) {
                        JSONArray attachment = attfile.optJSONArray("attachment");
                        JSONArray photo = attfile.optJSONArray("photo");

                        // The photo icon shows only for a non-empty photo array, and the file icon
                        // likewise for attachments.
                        if (photo != null && photo.length() > 0) {
                            viewHolder.photoPicView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.photoPicView.setVisibility(View.GONE);
                        }

                        if (attachment != null && attachment.length() > 0) {
                            viewHolder.filePicView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.filePicView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    viewHolder.contentText.setVisibility(View.GONE);
                    viewHolder.photoPicView.setVisibility(View.GONE);
                    viewHolder.filePicView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return bookItems.size();
        }

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            CardView cardView;
            AlleTextView contentText;
            ImageView filePicView;
            ImageView photoPicView;

            BookViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                cardView = itemView.findViewById(R.id.cardview);
                contentText = itemView.findViewById(R.id.contentText);
                filePicView = itemView.findViewById(R.id.filePic);
                photoPicView = itemView.findViewById(R.id.photoPic);
            }
        }

    }
}
