/*
 * Shows one student's honor records as cards grouped by semester and filtered by tabs. onCreate
 * reads the student id from the launching intent and looks up the student and class in local
 * stores. It then fills the header views and asks HeroMgtApi for the records. The response arrives
 * in onSuccess, which sorts each record by its unitlib code into an all-records list and one
 * category list, then builds one tab per non-empty list. Choosing a tab hands the matching list to
 * PersonalAdapter, which inserts semester header rows before binding cards, so the adapter must
 * exist before the response arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.HeroMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as the API callback, the tab listener and the toolbar action listener, so request results,
 * tab clicks and the cancel action all land in methods of this activity.
 */
public class SrvhroPersonalActivity extends NetworkStatusActivity implements ActionListener, ApiCallback, TabSelectListener {


    private TabFragment myFragment;
    /**
     * Created in setupContent and dismissed in onFailure before the error dialog is shown.
     */
    private ProgressDialog pd;
    private SchoolApp session;
    private AccountData user;

    private PersonalAdapter adapter;
    private RecyclerView recyclerView;

    private LinearLayout linearLayout;
    private RoundedImageView imgPic;
    private AlleTextView tvName, tvClass, noData;
    /**
     * Student id text taken from the launching intent; it keys the local student lookup, the photo
     * load (parsed as an int there) and the records request.
     */
    private String stdid;
    /**
     * Log tag made of the class name after its last dot, so this activity logs as
     * SrvhroPersonalActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);


    /**
     * Visible tabs in display order, each a JSON string with name, value (record count) and index.
     * The index, not the tab position, picks the list in onTabSelected, because categories with no
     * records get no tab.
     */
    private String tabarray[] = new String[0];//TabSelectListener

    /**
     * Tab labels; each position matches the index stored in a tab entry and the case handled for
     * it in onTabSelected.
     */
    private final static String tabnames[] = new String[]{"全部", "國際", "全國", "縣市", "鄉鎮市區", "校內", "其他"};

    /**
     * Handles the records response. Every record is appended to allList and, by its unitlib code,
     * to at most one category list: codes 10, 20, 40, 50, 60 and 99 map to tabnames positions 1 to
     * 6. Any other code stays in allList only. An empty response changes nothing on screen.
     */
    @Override
    public void onSuccess(JSONArray data, String ApiName, JSONObject para) throws JSONException {

        AppLog.log(tag, "ApiName = " + ApiName + " para = " + data);

        switch (ApiName) {

            case "getNsrvhro":
                if (data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        String unitlib = object.optString("unitlib");

                        allList.add(object);
                        switch (unitlib) {
                            case "10":
                                internationalList.add(object);
                                break;
                            case "20":
                                nationalList.add(object);
                                break;
                            case "40":
                                countyList.add(object);
                                break;
                            case "50":
                                townList.add(object);
                                break;
                            case "60":
                                schoolList.add(object);
                                break;
                            case "99":
                                otherList.add(object);
                                break;
                        }

                    }
                    // Only non-empty lists get a tab. For example, three records with codes 20, 20
                    // and 60 give tabs tabnames[0] (value 3, index 0), tabnames[2] (value 2, index
                    // 2) and tabnames[5] (value 1, index 5).
                    List<JSONObject> tabarray = new ArrayList<>();
                    JSONObject obj = new JSONObject();
                    // allList is non-empty whenever data is, so inside this branch the first tab
                    // is the all-records tab.
                    if (allList.size() > 0) {
                        obj.put("name", tabnames[0]);
                        obj.put("value", allList.size());
                        obj.put("index", 0);
                        tabarray.add(obj);
                    }
                    if (internationalList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[1]);
                        obj.put("value", internationalList.size());
                        obj.put("index", 1);
                        tabarray.add(obj);
                    }
                    if (nationalList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[2]);
                        obj.put("value", nationalList.size());
                        obj.put("index", 2);
                        tabarray.add(obj);
                    }
                    if (countyList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[3]);
                        obj.put("value", countyList.size());
                        obj.put("index", 3);
                        tabarray.add(obj);
                    }
                    if (townList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[4]);
                        obj.put("value", townList.size());
                        obj.put("index", 4);
                        tabarray.add(obj);
                    }
                    if (schoolList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[5]);
                        obj.put("value", schoolList.size());
                        obj.put("index", 5);
                        tabarray.add(obj);
                    }
                    if (otherList.size() > 0) {
                        obj = new JSONObject();
                        obj.put("name", tabnames[6]);
                        obj.put("value", otherList.size());
                        obj.put("index", 6);
                        tabarray.add(obj);
                    }
                    AppLog.log(tag, "tabarray = "+ tabarray);

                    // Entries are kept as JSON text because showTabs hands a String array to
                    // TabFragment and onTabSelected parses each entry back.
                    this.tabarray = new String[tabarray.size()];
                    for (int i = 0; i < tabarray.size(); i++) {
                        this.tabarray[i] = tabarray.get(i).toString();
                    }
                    showTabs(this.tabarray);
                    // Selects position 0, the all-records tab, so the list is filled without
                    // waiting for a tap; adapter must already be set by setupContent.
                    onTabSelected(0);
                    // Hidden only here, after at least one record arrived.
                    noData.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Dismisses the progress dialog and shows the server's message, or the unknown-error string
     * when the error has no message key. Any exception raised while doing so is only printed.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        String message;
        try {
            pd.dismiss();
            if (error.has("message"))
                message = error.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // Drops everything up to the first colon, so "E1: timeout" becomes " timeout" with its
            // leading space. With no colon, indexOf gives -1 and substring(0) keeps the whole
            // text.
            int p = message.indexOf(":");
            message = message.substring(p + 1);
            showAlert(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //生成TabFragment
    private void showTabs(String[] tabarray) {
        // Builds a new TabFragment from the tab entries on each call. If the container already
        // holds a fragment it is replaced, so a repeated response does not stack a second tab bar;
        // otherwise the new one is added.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tab = fm.findFragmentById(R.id.switchTabLayout);
        myFragment = TabFragment.newInstanceWithType(tabarray, 0, tabarray.length, 5);
        if (tab == null) {//新增
            ft.add(R.id.switchTabLayout, myFragment);
            ft.commit();
        } else {//取代
            ft.replace(R.id.switchTabLayout, myFragment);
            ft.commit();
        }
    }

    private void showAlert(String title, String message) {

        // Not cancelable, so the user must press confirm; the button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupContent must follow setContentView, since bindViews looks up views in this layout.
        setContentView(R.layout.activity_srvhro_personal);

        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);

        setupContent();
    }

    /**
     * Runs once from onCreate in a fixed order: session and account first, then the intent extra,
     * then the views, the toolbar and the role color. The local lookups come last and either end
     * in a notice dialog or start the request. Each not-found dialog's confirm calls onCancel,
     * which finishes the activity.
     */
    private void setupContent() {
        this.session = SchoolApp.getInstance();
        this.user = AccountRepository.getInstance(this).getAccount();
        pd = new ProgressDialog(this);

        readIntentExtras();

        bindViews();

        InitTitle();

        // Picks the header background from the palette by account role; sch and sol share index 0
        // and unmatched roles fall to index 5.
        switch (user.getRole()) {
            case "tourist":
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[4]));
                break;
            case "sch":
            case "sol":
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[0]));
                break;
            case "par":
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[1]));
                break;
            case "std":
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[2]));
                break;
            case "crd":
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[3]));
                break;
            default:
                linearLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[5]));
                break;
        }

        // Looks the student up by the id text. On a miss, return stops setup, so no views are
        // filled and no request is sent.
        StudentInfo std = StudentStore.getInstance(this).findByIdText(stdid);
        if (std == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }
        BaseClassInfo cls;
        {
            CourseCache cc = CourseCache.getInstance(this);
            // The class key is the grade text followed by the class number text; for example,
            // grade "3" and class "05" give "305".
            cls = cc.findByName(std.getGrade().concat(std.getClassNo()));
        }

        // A missing class shows the same kind of notice; the request below runs only when both
        // lookups succeed.
        if (cls == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到班級資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        } else {
            // stdid must be numeric text here, since Integer.valueOf throws NumberFormatException
            // otherwise.
            PersonalPhotoLoader.showStudentPhoto(imgPic, user.getSchno(), Integer.valueOf(stdid));
            tvName.setText(std.getName());
            // Joins the class name and seat number with a space and the 號 suffix, so seat 7 ends
            // in "7號".
            tvClass.setText(String.format("%s %s號", cls.getClassName(), std.getSeatNo()));

            // The adapter exists only on this branch. onTabSelected uses it, so it must be set
            // before requestNsrvhro starts the request whose success builds the tabs.
            adapter = new PersonalAdapter(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
            requestNsrvhro(stdid);
        }
    }

    /**
     * Looks up the views of the content layout; it must run after setContentView, or each lookup
     * returns null.
     */
    private void bindViews() {
        linearLayout = (LinearLayout) findViewById(R.id.linear_view);
        imgPic = (RoundedImageView) findViewById(R.id.img_pic);
        tvName = (AlleTextView) findViewById(R.id.tv_name);
        tvClass = (AlleTextView) findViewById(R.id.tv_class);
        noData = (AlleTextView) findViewById(R.id.noData);

        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment titled 榮譽榜 to its container, or replaces the one already there.
     * Any failure is only printed, and the screen goes on without a toolbar.
     */
    private void InitTitle() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment tool = fm.findFragmentById(R.id.modeltopLayout);
            if (tool == null) {//新增
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("榮譽榜", 4));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("榮譽榜", 4));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the records for one tab. setItems replaces the shown rows with the given list plus
     * semester header rows. Both row kinds share ItemViewHolder, and the view type tells which
     * layout was inflated.
     */
    public class PersonalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * View type of header rows; record rows use 0.
         */
        private final int headerViewType = 1;

        public PersonalAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(List<JSONObject> items) {
            // Works on a new list built by insertSemesterHeaders, so the category lists passed in
            // are not changed by the added headers.
            this.items = SrvhroPersonalActivity.this.insertSemesterHeaders(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers carry isHeader true; records lack the key, so optBoolean returns false for
            // them.
            if (items.get(position).optBoolean("isHeader")) {
                return headerViewType;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder returns an ItemViewHolder for both view
            // types.
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            int viewType = getItemViewType(position);
            JSONObject obj = items.get(position);
            boolean isHeader = viewType == headerViewType;
            if (isHeader) {
                try {
                    String seyear = obj.optString("seyear");
                    String sesem = obj.optString("sesem");
                    // Reads the semester pair copied into the header by insertSemesterHeaders; for
                    // example, seyear 112 and sesem 1 give 112學年第1學期.
                    holder.headerTextView.setText(String.format("%s學年第%s學期", seyear, sesem));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    String hrotitle, grade, hrodate, unitlib;

                    // The grade text is matched below in a fixed order and the first match wins,
                    // so a grade naming both first and second place shows as first place. A grade
                    // matching none of the seven checks gets the 優 badge and its own color.
                    grade = obj.optString("grade");
                    unitlib = obj.optString("unitlib");
                    hrotitle = obj.optString("hrotitle");
                    hrodate = obj.optString("hrodate");

                    //排序文字顏色
                    if (grade.contains("冠軍") || grade.contains("第一名")) {
                        // Only this branch shows the crown. Every other branch hides it
                        // explicitly, since a recycled holder may still show it from an earlier
                        // first-place row.
                        holder.crownView.setVisibility(View.VISIBLE);
                        holder.honorWordView.setText("冠軍");
                        holder.cardView.setCardBackgroundColor(Color.parseColor("#d66c67"));
                    } else {
                        if (grade.contains("亞軍") || grade.contains("第二名")) {
                            holder.crownView.setVisibility(View.GONE);
                            holder.honorWordView.setText("亞軍");
                            holder.cardView.setCardBackgroundColor(Color.parseColor("#e0994d"));
                        } else {
                            if (grade.contains("季軍") || grade.contains("第三名")) {
                                holder.crownView.setVisibility(View.GONE);
                                holder.honorWordView.setText("季軍");
                                holder.cardView.setCardBackgroundColor(Color.parseColor("#689245"));
                            } else {
                                if (grade.contains("殿軍") || grade.contains("第四名")) {
                                    holder.crownView.setVisibility(View.GONE);
                                    holder.honorWordView.setText("殿軍");
                                    holder.cardView.setCardBackgroundColor(Color.parseColor("#5385ba"));
                                } else {
                                    if (grade.contains("佳作")) {
                                        holder.crownView.setVisibility(View.GONE);
                                        holder.honorWordView.setText("佳作");
                                        holder.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                                    } else {
                                        if (grade.contains("優等")) {
                                            holder.crownView.setVisibility(View.GONE);
                                            holder.honorWordView.setText("優等");
                                            holder.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                                        } else {
                                            if (grade.contains("特優")) {
                                                holder.crownView.setVisibility(View.GONE);
                                                holder.honorWordView.setText("特優");
                                                holder.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                                            } else {
                                                holder.crownView.setVisibility(View.GONE);
                                                holder.honorWordView.setText("優");
                                                holder.cardView.setCardBackgroundColor(Color.parseColor("#40C5F7"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Uses the same unitlib codes as onSuccess and labels the card with the same
                    // text as the matching tabnames entry.
                    switch (unitlib) {
                        case "10":
                            holder.titleView.setText("國際");
                            break;
                        case "20":
                            holder.titleView.setText("全國");
                            break;
                        case "40":
                            holder.titleView.setText("縣市");
                            break;
                        case "50":
                            holder.titleView.setText("鄉鎮市區");
                            break;
                        case "60":
                            holder.titleView.setText("校內");
                            break;
                        case "99":
                            holder.titleView.setText("其他");
                            break;
                    }
                    holder.contentView.setText(hrotitle);
                    // Shows the record date in yyyy-MM-dd form via DateTools.
                    holder.dateView.setText(DateTools.formatPattern(hrodate, true, "yyyy-MM-dd"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Header rows inflate item_seyear and records inflate item_srvhro, and both are
            // wrapped in ItemViewHolder.
            if (viewType == headerViewType) {
                View headerView = inflater.inflate(R.layout.item_seyear, parent, false);
                return new ItemViewHolder(headerView);
            } else {
                View itemView = inflater.inflate(R.layout.item_srvhro, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        /**
         * Looks up every id in whichever layout was inflated; findViewById leaves null any id the
         * layout lacks. onBindViewHolder touches only headerTextView for headers and only the card
         * views for records.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutRoot;
            CardView cardView;
            ImageView crownView;
            AlleTextView honorWordView;
            AlleTextView titleView;
            AlleTextView contentView;
            AlleTextView dateView;

            // header
            AlleTextView headerTextView;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutRoot = itemView.findViewById(R.id.layout);
                cardView = itemView.findViewById(R.id.cardview);
                crownView = itemView.findViewById(R.id.img_crown);
                honorWordView = itemView.findViewById(R.id.tv_hroword);
                titleView = itemView.findViewById(R.id.tv_title);
                contentView = itemView.findViewById(R.id.tv_content);
                dateView = itemView.findViewById(R.id.tv_date);

                // header
                headerTextView = itemView.findViewById(R.id.header_text);
            }
        }

    }

    /**
     * Records from the response in arrival order: allList holds every record and each other list
     * holds one category. They are filled in onSuccess and handed to the adapter by onTabSelected.
     */
    private final List<JSONObject> allList = new ArrayList<>();
    private final List<JSONObject> internationalList = new ArrayList<>();
    private final List<JSONObject> nationalList = new ArrayList<>();
    private final List<JSONObject> countyList = new ArrayList<>();
    private final List<JSONObject> townList = new ArrayList<>();
    private final List<JSONObject> schoolList = new ArrayList<>();
    private final List<JSONObject> otherList = new ArrayList<>();

    /**
     * Returns a new list with a header object before each run of records sharing seyear and sesem.
     * For example, records from (111,2), (111,2), (112,1) give header 111/2, record, record,
     * header 112/1, record. Only consecutive runs are grouped, so the result keeps the input
     * order.
     */
    private List<JSONObject> insertSemesterHeaders(List<JSONObject> items) {
        List<JSONObject> result = new ArrayList<>();
        String lastseyear = "";
        String lastsesem = "";

        for (JSONObject item : items) {
            String seyear;
            String sesem;
            try {
                seyear = item.optString("seyear");
                sesem = item.optString("sesem");
                // A new header starts whenever the year or the semester differs from the last
                // header's values; both are then remembered for the next item.
                if (!lastseyear.equals(seyear) || !lastsesem.equals(sesem)) {
                    JSONObject headerObj = new JSONObject();
                    headerObj.put("isHeader", true);
                    headerObj.put("seyear", seyear);
                    headerObj.put("sesem", sesem);
                    result.add(headerObj);
                    lastseyear = seyear;
                    lastsesem = sesem;
                }
                result.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void readIntentExtras() {
        Intent it = getIntent();
        // getStringExtra gives null when the extra is absent.
        stdid = it.getStringExtra("stdid");
    }

    /**
     * Builds the request body and sends it with the session's base URL and access token. The api
     * name "getNsrvhro" passed first is the name onSuccess switches on, so the two must match.
     */
    private void requestNsrvhro(String stdid) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getNsrvhro");
            para.put("stdid", stdid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HeroMgtApi heroMgtApi = new HeroMgtApi(this);
        heroMgtApi.fetchNsrvHro("getNsrvhro", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    //TabSelectListener
    @Override
    public void onTabSelected(int index) {
        // Parses the entry at the tab position and switches on its stored index rather than on the
        // position. With tabs tabnames[0], tabnames[2] and tabnames[5], position 2 holds index 5
        // and shows schoolList.
        try {
            JSONObject obj = new JSONObject(tabarray[index]);
            switch (obj.optInt("index")) {
                case 0:
                    adapter.setItems(allList);
                    break;
                case 1:
                    adapter.setItems(internationalList);
                    break;
                case 2:
                    adapter.setItems(nationalList);
                    break;
                case 3:
                    adapter.setItems(countyList);
                    break;
                case 4:
                    adapter.setItems(townList);
                    break;
                case 5:
                    adapter.setItems(schoolList);
                    break;
                case 6:
                    adapter.setItems(otherList);
                    break;
            }

        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {
    }

    //ActionListener
    @Override
    public void onCancel() {
        // Called by the confirm button of the not-found dialogs in setupContent, and closes the
        // screen.
        finish();
    }

    //ActionListener
    @Override
    public void onConfirm() {
    }

}
