/*
 * Lists a user's suggestion records from the school API, with a collapsible panel of common
 * questions, a tab strip that filters by status for school-role users, and a menu dialog that
 * opens the statistics and settings screens. onCreate sets up the session and layout, then
 * initState runs the setup in a fixed order: it reads the account, creates the adapters, sets the
 * special-mode flag, attaches the fragments, binds the views and listeners, applies the layout,
 * sends the requests and builds the menu. Each API reply comes back through onSuccess. That method
 * stores the raw suggestion array and calls bindSuggestData or bindQaData. bindSuggestData
 * rebuilds the per-school type map, the tab counts and displayList, which SuggestItemAdapter
 * renders. The chat and new-suggestion screens are opened with request code 100, and any result
 * with that code reloads both lists.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Besides the API callbacks, it takes toolbar actions (onCancel, onConfirm, onReset2), tab
 * selections from the tag fragment, and row clicks from the menu dialog's adapter.
 */
public class SuggestListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, ItemActionListener {

    /**
     * Static, so every instance shares it. checkSpecialMode overwrites it from the account's
     * school number. The menu, the layout mode, loadData and the row binding all read it.
     */
    public static boolean isSpecialMode;

    /**
     * Keeps the text after the last dot of the class name, so "a.b.SuggestListActivity" becomes
     * "SuggestListActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    private AccountData userInfo;
    private SchoolApp session;
    private LayoutInflater inflater;

    /**
     * Rows shown by SuggestItemAdapter, which reads this field on every call. Code replaces the
     * list rather than editing it, and must then notify the adapter.
     */
    private  ArrayList<JSONObject> displayList = new ArrayList<>();
    /**
     * Maps a tab name from buildTabArray to its filtered rows. bindSuggestData clears it after
     * each fetch so the filters run again on fresh data.
     */
    private  HashMap<String, ArrayList<JSONObject>> tabCache = new HashMap<>();
    private  ArrayList<JSONObject> qaList = new ArrayList<>();


    SwipeRefreshLayout refreshLayout;
    ConstraintLayout rootLayout;
    private RelativeLayout listLayout;
    private RecyclerView listRecycle;
    private RecyclerView qaRecycle;

    private CardView qaListLayout;
    private ImageView outerQaMoreBtn;
    private RelativeLayout qaLayout;
    private AlleTextView qaTopBar;
    private AlleTextView qaTitleText;
    private ImageView qaMoreBtn;

    // 適配器放到成員變數
    private SuggestItemAdapter suggestAdapter;
    private QaListAdapter qaAdapter;


    private TagListFragment tabFragment;



    /**
     * School number mapped to a second map, from type id (as a decimal string) to the type's JSON
     * object. The overdue check and the type chips both look up the first id of suggest_type_id
     * here.
     */
    HashMap<String, HashMap<String, JSONObject> > schoolTypeMap = new HashMap<>();
    private String startDate = "";
    private String endDate = "";

    /**
     * The order matches the rows of the more-menu dialog, so onItemAction can use its position as
     * an index into this list.
     */
    private List<JSONObject> menuItems;
    private AlertDialog moreDialog;


    /**
     * The last getSuggest reply. onSuccess must set it before bindSuggestData, which reads it
     * directly for non-school roles and through buildTabSuggestions.
     */
    private JSONArray suggestArray;



    /**
     * Returns the rows for the selected tab. A cached list is reused; otherwise suggestArray is
     * filtered and the result is cached under the tab name.
     */
    private ArrayList<JSONObject> buildTabSuggestions(){
        ArrayList<JSONObject> newArray = new ArrayList<>();
        // Computed once, so every row is compared against the same instant.
        String timeline = DateTools.currentTimestamp(12);
        try {
            JSONArray array = buildTabArray();

            // tabFragment is created only for role "sch", so this path runs only for that role.
            // The selected index must be within the four tabs of buildTabArray.
            String tabname = array.getJSONObject(tabFragment.getSelectedIndex()).optString("tagName");


            AppLog.debug(logTag, "tabname = " + tabname);


            // A cache hit returns the same list instance that was stored earlier.
            if(tabCache.containsKey(tabname)){
                newArray = tabCache.get(tabname);
            }
            else {
                for (int i = 0; suggestArray != null && i < suggestArray.length(); i++) {
                    JSONObject jsonObject = suggestArray.getJSONObject(i);


                    String status = jsonObject.optString("status");

                    // j ends up equal to the tab's index in buildTabArray. If the name matches no
                    // case, j stays -1, no row is added, and the empty list is cached.
                    int j = -1;

                    switch (tabname) {
                        case "\u672a\u7d50\u6848": { // 未結案
                            j = 0;
                            break;
                        }
                        case "\u95dc\u6ce8": { // 關注
                            j = 3;
                            break;
                        }
                        case "\u903e\u671f": { // 逾期
                            j = 1;
                            break;
                        }
                        case "\u5168\u90e8": { // 全部
                            j = 2;
                            break;
                        }
                    }
                    switch (j) {
                        case 0: {
                            // Tab 0 keeps rows whose status is "1". This is the same set that
                            // bindSuggestData counts as finishCount.
                            if (status.equals("1")) {
                                newArray.add(jsonObject);
                            }
                            break;
                        }
                        case 2: {
                            newArray.add(jsonObject);
                            break;
                        }
                        case 3: {
                            // A substring test on the follow field, so a row is kept whenever the
                            // identity text appears anywhere in it.
                            if (jsonObject.optString("follow").contains(userInfo.getIdentity())) {
                                newArray.add(jsonObject);
                            }
                            break;
                        }
                        case 1: {
                            // Overdue rule: the deadline is the first 12 characters of date plus
                            // the first type's overtime in minutes. A row is overdue when that
                            // deadline, parsed as a number, is below the current timestamp and its
                            // status is "1". This must stay in step with bindSuggestData and
                            // onBindViewHolder so the counts match the list.
                            String date = jsonObject.optString("date");
                            String schno = jsonObject.optString("schno");
                            // For "3,5" only "3" decides the overtime. String.split on an empty
                            // field gives [""], which is not a key in the map, so such rows never
                            // count as overdue.
                            String[] typeList = jsonObject.optString("suggest_type_id").split(",");
                            if (typeList.length > 0 && schoolTypeMap.containsKey(schno)) {
                                HashMap<String, JSONObject> map = schoolTypeMap.get(schno);
                                if (map.containsKey(typeList[0])) {
                                    JSONObject typeObject = map.get(typeList[0]);

                                    String overtime = "0";

                                    if (typeObject.has("overtime")) {
                                        overtime = typeObject.optString("overtime");
                                    }
                                    // A date shorter than 12 characters throws
                                    // StringIndexOutOfBoundsException. A non-numeric overtime
                                    // throws NumberFormatException. The JSONException catch below
                                    // handles neither. With an overtime of "0", a row becomes
                                    // overdue as soon as the clock passes its date.
                                    String overtimeline = DateTools.addMinutes(date.substring(0, 12), Integer.parseInt(overtime));

                                    if (Double.parseDouble(overtimeline) < Double.parseDouble(timeline)) {
                                        if (status.equals("1")) {
                                            newArray.add(jsonObject);
                                        }
                                    }

                                }

                            }

                            break;

                        }
                    }
                }

                // Empty results are cached too, so a later selection of the same tab skips the
                // loop.
                tabCache.put(tabname,newArray);
            }


        } catch (JSONException e) {
            // On a JSON error the rows collected so far are returned and nothing is cached.
            e.printStackTrace();
        }


        return newArray;
    }

    private void onPrepare() {
    }

    private void initState() {

        // The account is read once here. Every later role, identity and school check uses this
        // object.
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);
        // The adapters must exist before bindViews attaches them to the RecyclerViews.
        suggestAdapter = new SuggestItemAdapter(this);
        qaAdapter  = new QaListAdapter(this);


        // endDate is today and startDate is 180 days earlier. requestSuggestList sends both as the
        // query window.
        endDate = DateTools.currentTimestamp(8);
        startDate = DateTools.addDays(endDate, -180);

        // Must run before the toolbar choice, applyLayoutMode, loadData and showMoreMenu, because
        // each of them reads isSpecialMode.
        checkSpecialMode();


        // Only school-role users get the tab strip. For other roles tabFragment stays null.
        if(userInfo.getRole().equals("sch")){
            showTabFragment();
        }

        // Outside special mode, users who are not principal or director get toolbar type 21 (role
        // "sch") or 112 (other roles). Special mode, or a principal or director, gets 192.
        if(!SuggestListActivity.isSpecialMode && !AccountRepository.getInstance(this).isPrincipalOrDirector()){
            if(userInfo.getRole().equals("sch")){
                showTopFragment("\u610f\u898b\u53d7\u7406", 21);
            }
            else{
                showTopFragment("\u610f\u898b\u53d7\u7406", 112);
            }

        }
        else{
            showTopFragment("\u610f\u898b\u53d7\u7406", 192);
        }



        onPrepare();

        // bindViews must precede the next two calls. applyLayoutMode fires performClick on the QA
        // views, so their listeners must already be set.
        bindViews();
        setClickListeners();
        applyLayoutMode();
        loadData();


        // Built after checkSpecialMode because that flag decides whether the settings entry is
        // included.
        showMoreMenu();



    }



    /**
     * Builds the more-menu dialog without showing it; onReset2 shows it. The statistics entry is
     * always present. The settings entry is added only outside special mode, so in that mode the
     * statistics entry is the only row.
     */
    private void showMoreMenu(){


        menuItems = new ArrayList<>();

        // A double-brace JSONObject: the instance initializer fills the keys, and any
        // JSONException is only printed.
        menuItems.add(new JSONObject(){{
            try {
                put( "icon", R.drawable.icon_stat_black);  // 統計
                put( "title", "\u7d71\u8a08");  // 統計
                put( "type", "stat");  // 統計
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }});

        if(!isSpecialMode) {
            menuItems.add(new JSONObject() {{
                try {
                    put("icon", R.drawable.icon_setting_black);  // 設定
                    put("title", "\u8a2d\u5b9a");  // 設定
                    put("type", "setting");  // 設定
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_album_more, null);
        moreDialog = new AlertDialog.Builder(this).create();
        moreDialog.setView(dialogView);


        // The dialog's own list, which shadows the activity's listRecycle field within this
        // method.
        RecyclerView listRecycle = dialogView.findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listRecycle.setAdapter(new MoreMenuAdapter(this, menuItems));



    }

    /**
     * Both replies arrive later in onSuccess. The QA request is skipped in special mode, where the
     * QA views are hidden.
     */
    private void loadData() {
        requestSuggestList();
        if(!isSpecialMode){
            requestTopQa();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is used for the chat and new-suggestion screens. Any result code,
        // including a cancel, reloads both lists.
        if (requestCode == 100) {
            loadData();
        }
    }




    private void checkSpecialMode(){
        String schno = userInfo.getSchno();
        // Matches exactly six characters: two letters or digits followed by four nines. "AB9999"
        // matches; "AB1234" and "AB99999" do not.
        Pattern reg = Pattern.compile("^[A-Za-z0-9]{2}[9]{4}$");
        SuggestListActivity.isSpecialMode = reg.matcher(schno).matches();

    }



    /**
     * Resets the display list and the tab cache, rebuilds schoolTypeMap from extra.suggest_type,
     * counts rows per tab, then rebuilds displayList for the user's role.
     */
    private void bindSuggestData(JSONArray para, JSONObject extra) throws JSONException{


        displayList = new ArrayList<>();
        tabCache = new HashMap<>();

        JSONArray typeArray = extra.optJSONArray("suggest_type");


        schoolTypeMap = new HashMap<>();


        if(typeArray != null){
            for(int i = 0 ; i < typeArray.length() ; i++){
                JSONObject object = typeArray.getJSONObject(i);
                String schno ;
                // A type without its own schno is filed under the user's school.
                if(object.has("schno")){
                    schno = object.getString("schno") ;
                }
                else{
                    schno = userInfo.getSchno();
                }

                // optInt gives 0 when id is missing. The key is the decimal text of the int, so id
                // 7 is stored as "7", and a type field written "07" would not match it.
                int id = object.optInt("id");

                HashMap<String, JSONObject> map ;

                // A later type with the same id for the same school replaces the earlier one.
                if(schoolTypeMap.containsKey(schno)){
                    map = schoolTypeMap.get(schno);
                }
                else{
                    map = new HashMap<>();
                }

                map.put(String.valueOf(id),object);
                schoolTypeMap.put(schno,map);
            }
        }

        AppLog.debug(logTag,"schTypeMap = " + schoolTypeMap);



        // Total rows, shown as the count on tab 2, which lists everything.
        int count = para.length();
        int finishCount = 0;
        int failCount = 0;
        int followCount = 0;

        String timeline = DateTools.currentTimestamp(12);

        for(int i = 0 ; i < para.length() ; i++){
            JSONObject jsonObject = para.getJSONObject(i);

            String status = jsonObject.optString("status");
            String follow = jsonObject.optString("follow");

            String date = jsonObject.optString("date");



            String schno = jsonObject.optString("schno");
            String[] typeList = jsonObject.optString("suggest_type_id").split(",");


            // Same overdue rule as in buildTabSuggestions, so failCount matches the size of the
            // tab 1 list.
            if(typeList.length > 0 && schoolTypeMap.containsKey(schno)) {
                HashMap<String, JSONObject> map = schoolTypeMap.get(schno);
                if(map.containsKey(typeList[0])) {
                    JSONObject typeObject = map.get(typeList[0]);

                    String overtime = "0";

                    if(typeObject.has("overtime")){
                        overtime = typeObject.optString("overtime");
                    }
                    String overtimeline = DateTools.addMinutes(date.substring(0,12),Integer.parseInt(overtime));

                    if(Double.parseDouble(overtimeline) < Double.parseDouble(timeline)){
                        if(status.equals("1")) {
                            failCount += 1;
                        }
                    }

                }

            }


            if(status.equals("1") ){
                finishCount += 1;
            }
            // Same substring test as the tab 3 filter, so followCount matches that list.
            if(follow.contains(userInfo.getIdentity())){
                followCount += 1;
            }


        }


        if(userInfo.getRole().equals("sch")) {
            // Labels are the tab name with the count appended, such as the tab 0 name followed by
            // "5". The cache is keyed by the bare names from buildTabArray, so these suffixes do
            // not affect lookups.
            tabFragment.updateTagName(0, "\u672a\u7d50\u6848" + finishCount);  // 未結案
            tabFragment.updateTagName(1, "\u903e\u671f" + failCount);   // 逾期

            tabFragment.updateTagName(2, "\u5168\u90e8" + count);   // 全部
            tabFragment.updateTagName(3, "\u95dc\u6ce8" + followCount);   // 關注

            // Runs after tabCache has been cleared above, so the selected tab is filtered from the
            // new data.
            displayList = buildTabSuggestions();
        }
        else{
            // Other roles see every row, unfiltered and in reply order. suggestArray is the same
            // array as para, because onSuccess assigns it first.
            for(int i = 0 ; i < suggestArray.length() ; i++){
                JSONObject jsonObject = suggestArray.getJSONObject(i);
                displayList.add(jsonObject);


            }
        }




        // A full refresh, because displayList was replaced as a whole.
        suggestAdapter.notifyDataSetChanged();


    }

    /**
     * Renders displayList rows and reads the activity's userInfo, schoolTypeMap and isSpecialMode
     * directly.
     */
    class SuggestItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        private String todayDate = "";
        private String nowTime = "";


        public SuggestItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;

            // Captured once when the adapter is built in initState. Relative date labels and
            // overdue checks use this moment, not the time of each bind.
            todayDate = DateTools.currentTimestamp(8);
            nowTime = DateTools.currentTimestamp(12);

        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }


        // RecyclerView.ViewHolder
        class SuggestItemViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView picView;
            AlleTextView nameText;
            AlleTextView dateText;
            AlleTextView contentText;
            AlleTextView countText;
            AlleTextView schnameText;
            AlleTextView overdueText;
            LinearLayout helpLayout;
            ImageView libEditBtn;
            ImageView followBtn;
            LinearLayout libLayout;
            LinearLayout itemLayout;
            LinearLayout finishLayout;
            LinearLayout overdueLayout;

            SuggestItemViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                countText = itemView.findViewById(R.id.countText);
                schnameText = itemView.findViewById(R.id.schnameText);
                nameText = itemView.findViewById(R.id.nameText);
                overdueText = itemView.findViewById(R.id.overdueText);
                contentText = itemView.findViewById(R.id.contentText);
                dateText = itemView.findViewById(R.id.dateText);
                libLayout = itemView.findViewById(R.id.libLayout);
                overdueLayout = itemView.findViewById(R.id.overdueLayout);
                helpLayout = itemView.findViewById(R.id.helpLayout);


                libEditBtn = itemView.findViewById(R.id.libEditBtn);
                followBtn = itemView.findViewById(R.id.followBtn);
                picView = itemView.findViewById(R.id.picView);
                finishLayout = itemView.findViewById(R.id.finishLayout);


                // Opens the chat screen with the row's JSON as text. Request code 100 makes
                // onActivityResult reload when the user returns.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores repeated taps within session's rapid-click window.
                        if(session.isRapidClick()){return;}

                        // getAdapterPosition is negative while the holder has no position, for
                        // example during an update, so the tap is dropped.
                        if (getAdapterPosition() < 0)
                            return;

                        JSONObject jsonObject  = displayList.get(getAdapterPosition());
                        Intent it = new Intent(context, SuggestChatActivity.class);

                        it.putExtra("data",jsonObject.toString());

                        startActivityForResult(it, 100);
                    }
                });


            }
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);
            JSONObject jsonObject = displayList.get(position);

            SuggestItemViewHolder viewHolder = (SuggestItemViewHolder) holder;


            int stdid = jsonObject.optInt("stdid");
            String schno = jsonObject.optString("schno");
            String title = jsonObject.optString("title");
            String status = jsonObject.optString("status");
            String classname = jsonObject.optString("classname");
            String stdname = jsonObject.optString("stdname");
            String parlibno = jsonObject.optString("parlibno");

            String notitoPrincipal = jsonObject.optString("notito_principal");

            String follow =jsonObject.optString("follow");

            int count = jsonObject.optInt("not_read");

           String subject = "";

           // "1" and "2" pick the two parent labels. Any other value, including an empty or
           // missing field, gets the generic one.
           switch(parlibno){
               case "1": {
                   subject = "\u7238\u7238"; // 爸爸
                   break;
               }
               case "2": {
                   subject = "\u5abd\u5abd"; // 媽媽
                   break;
               }
               default:{
                   subject = "\u5bb6\u9577"; // 家長
                   break;
               }
           }


           // Produces "classname stdname" followed by the joining character and the label from the
           // switch above.
           subject = String.format("%s %s\u7684%s",classname,stdname,subject);

            String date = jsonObject.optString("date");

            String dateStr = "";

            try {
                // Day gap between the first 8 characters of date and today. Below 1 shows the
                // "today" text, below 2 "yesterday", below 7 the weekday, and older dates a full
                // format. For example, a 3-day gap shows the weekday name.
                int days = DateTools.daysBetween(date.substring(0,8),todayDate);

                if(days < 1) {
                    dateStr = "\u30fb\u4eca\u5929"; // 今天
                }
                else if(days < 2){
                    dateStr = "\u30fb\u6628\u5929"; // 昨天
                }
                else if(days < 7){
                    dateStr = DateTools.wrapWeekday(date,"\u661f\u671f",""); // 星期
                }
                else
                {
                    String year = date.substring(0,4);
                    String curYear = todayDate.substring(0,4);
                    // Same-year dates use format "33"; dates from other years use "72".
                    if(year.equals(curYear)){
                        dateStr = DateTools.formatWithPattern(date,false,"33");

                    }
                    else{
                        dateStr = DateTools.formatWithPattern(date,false,"72");
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // A date that cannot be parsed is shown as its raw string.
                dateStr = date;
            }



            PersonalPhotoLoader.showStudentPhoto(viewHolder.picView, schno, stdid);

            viewHolder.nameText.setText(subject);
            viewHolder.dateText.setText(dateStr);


            // optInt returns 0 for a missing not_read field, so the badge is also hidden in that
            // case.
            if(count == 0){
                viewHolder.countText.setVisibility(View.GONE);
            }
            else{
                viewHolder.countText.setVisibility(View.VISIBLE);
                viewHolder.countText.setText(String.valueOf(count));
            }



            viewHolder.contentText.setText(title);

            // Parents see none of the staff controls. They only get the finish tag, which is shown
            // for status "0".
            if(userInfo.getRole().equals("par")){
                viewHolder.libEditBtn.setVisibility(View.GONE);
                viewHolder.followBtn.setVisibility(View.GONE);
                viewHolder.helpLayout.setVisibility(View.GONE);
                viewHolder.schnameText.setVisibility(View.GONE);
                viewHolder.overdueLayout.setVisibility(View.GONE);
                if(status.equals("0")){
                    viewHolder.finishLayout.setVisibility(View.VISIBLE);


                    // Holders are recycled, so the rule is set on every bind. The tag sits left of
                    // the unread badge when the badge shows; otherwise it aligns to the parent's
                    // right edge.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.finishLayout.getLayoutParams();
                    // 清除这个属性，否则无效
                    if(viewHolder.countText.getVisibility() == View.VISIBLE){
                        lp.removeRule(RelativeLayout. ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.LEFT_OF, viewHolder.countText.getId());
                    }
                    else{
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }

                }
                else{
                    viewHolder.finishLayout.setVisibility(View.GONE);

                }


            }
            else{
                // For other roles the finish tag is hidden. The edit button is hidden only in
                // special mode. The star's image reflects whether the user's identity appears in
                // follow.
                viewHolder.finishLayout.setVisibility(View.GONE);
                if(isSpecialMode){
                    viewHolder.libEditBtn.setVisibility(View.GONE);
                }
                else{
                    viewHolder.libEditBtn.setVisibility(View.VISIBLE);
                }
                viewHolder.followBtn.setVisibility(View.VISIBLE);

                if(follow.contains(userInfo.getIdentity())) {
                    viewHolder.followBtn.setImageResource(R.drawable.icon_star_yellow);

                } else {
                    viewHolder.followBtn.setImageResource(R.drawable.icon_star_outline);
                }



                // The help marker needs both notito_principal equal to "1" and a principal or
                // director account.
                if(notitoPrincipal.equals("1") && AccountRepository.getInstance(context).isPrincipalOrDirector()){
                    viewHolder.helpLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.helpLayout.setVisibility(View.GONE);
                }

                if(isSpecialMode) {
                    viewHolder.schnameText.setVisibility(View.VISIBLE);
                    String schname = jsonObject.optString("schname");
                    viewHolder.schnameText.setText(schname);
                }
                else{
                    viewHolder.schnameText.setVisibility(View.GONE);
                }


                // Hidden first because holders are reused. The overdue check below shows it again
                // only for a matching row.
                viewHolder.overdueLayout.setVisibility(View.GONE);
            }

            String[] typeList = jsonObject.optString("suggest_type_id").split(",");


            // Clears the chips left over from the row this holder showed before.
            viewHolder.libLayout.removeAllViews();
            // When the row's school is not in schoolTypeMap, it gets neither chips nor an overdue
            // marker.
            if(typeList.length > 0 && schoolTypeMap.containsKey(schno)) {
                HashMap<String, JSONObject> map = schoolTypeMap.get(schno);
                if(map.containsKey(typeList[0])) {
                    JSONObject typeObject = map.get(typeList[0]);

                    String overtime = "0";

                    if(typeObject.has("overtime")){
                        overtime = typeObject.optString("overtime");
                    }
                    String overtimeline = DateTools.addMinutes(date.substring(0,12),Integer.parseInt(overtime));

                    AppLog.debug(logTag,"overtimeline = " + overtimeline);
                    AppLog.debug(logTag,"nowTime = " + nowTime);
                    // Same overdue rule as in the tab filter, measured against nowTime. The marker
                    // is shown only for status "1" and only to non-parent users.
                    if(Double.parseDouble(overtimeline) < Double.parseDouble(nowTime)){
                        if(status.equals("1")) {
                            if(!userInfo.getRole().equals("par")) {
                                String elapsedTimeStr = DateTools.elapsedTimeText(overtimeline);
                                viewHolder.overdueText.setText(String.format("\u903e\u671f%s", elapsedTimeStr)); // 逾期
                                viewHolder.overdueLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }


                // One params object is shared by all chips in this row and gives each a 2dp end
                // margin.
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                params.setMarginEnd((int)DensityUtil.dpToPx( 2, context));



                // Chips follow the order of the ids in suggest_type_id.
                for(int i = 0 ; i < typeList.length ; i++){

                    // A listed type id missing from the school map gets no chip.
                    if(!map.containsKey(typeList[i])){
                        continue;
                    }
                    String typeName = map.get(typeList[i]).optString("name");
                    AlleTextView optionText = new AlleTextView(context);
                    optionText.setText(typeName);

                    optionText.setBackgroundResource(R.drawable.pub_bg_green4);
                    optionText.setTextColor(Color.WHITE);
                    optionText.setLayoutParams(params);

                    viewHolder.libLayout.addView(optionText);
                }
            }



        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_suggest_list_item, parent, false);
            return new SuggestItemViewHolder(itemView);
        }
    }



    /**
     * Copies the reply into a new qaList, writes the count into the panel title and hands the list
     * to the adapter.
     */
    private void bindQaData(JSONArray para,JSONObject extra) throws JSONException{
        qaList = new ArrayList<>();

        for(int i = 0 ; i < para.length() ; i++){
            JSONObject jsonObject = para.getJSONObject(i);
            qaList.add(jsonObject);
        }


        // For three entries the title ends with "(3)".
        String title = String.format("\u5e38\u898b\u554f\u984c(%d)",qaList.size() ); // 常見問題

        qaTitleText.setText(title);


        qaAdapter.setItems(qaList);

    }



    private void bindViews() {
        refreshLayout = findViewById(R.id.swipeRreshLayout);
        rootLayout = findViewById(R.id.constrainLayout);
        listLayout = findViewById(R.id.listLayout);
        listRecycle = findViewById(R.id.listRecycle);

        qaListLayout = findViewById(R.id.qaListLayout);
        outerQaMoreBtn = findViewById(R.id.outerQaMoreBtn);

        qaLayout = findViewById(R.id.qaLayout);


        qaTopBar = findViewById(R.id.qatopBar);
        qaTitleText = findViewById(R.id.qaTitleText);
        qaMoreBtn = findViewById(R.id.qaMoreBtn);


        // 主列表
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(linearLayoutManager);
        listRecycle.setAdapter(suggestAdapter);


        // 防呆高度 大於原本的一半
        listRecycle.setMinimumHeight(session.getScreenHeight()/2);



        // 問答 QA
        qaRecycle = findViewById(R.id.qaRecycle);
        qaRecycle.setLayoutManager(new LinearLayoutManager(this));
        qaRecycle.setAdapter(qaAdapter);


        // 防呆高度 小於本身大小, 需要滾動
        qaRecycle.setMinimumHeight(session.getScreenHeight()/2);

    }

    private void setClickListeners() {

        // A pull reloads both lists. onSuccess turns the spinner off.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // Tapping the collapsed card expands the QA panel and pins the list's bottom to the
        // panel's top, so the two do not overlap.
        qaListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qaLayout.setVisibility(View.VISIBLE);
                qaListLayout.setVisibility(View.GONE);

                // 宣告條件約束集物件
                ConstraintSet set = new ConstraintSet();
                // 將ConstraintLayout中的子View約束複製到ConstraintSet中
                set.clone(rootLayout);

                // 列表下端約束到問答區塊上端
                set.connect(listLayout.getId(), ConstraintSet.BOTTOM, qaLayout.getId(), ConstraintSet.TOP);

                // 更改之后要調用applyTo()方法生效
                set.applyTo(rootLayout);
            }
        });


        // Tapping the expanded panel collapses it and moves the list's bottom back to the
        // guideline.
        qaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qaLayout.setVisibility(View.GONE);
                qaListLayout.setVisibility(View.VISIBLE);


                // 宣告條件約束集物件
                ConstraintSet set = new ConstraintSet();
                // 將ConstraintLayout中的子View約束複製到ConstraintSet中
                set.clone(rootLayout);

                // 列表下端約束到 guideline 下端
                set.connect(listLayout.getId(), ConstraintSet.BOTTOM, R.id.guideline, ConstraintSet.BOTTOM);

                // 更改之后要調用applyTo()方法生效
                set.applyTo(rootLayout);

            }
        });

        qaMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(SuggestListActivity.this, SuggestQAListActivity.class);

                startActivity(it);
            }
        });

        outerQaMoreBtn.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Reuses the full-list button's handler, so both
                                                  // buttons open the same screen.
                                                  qaMoreBtn.performClick();
                                              }
                                          }
        );
    }

    /**
     * In special mode both QA views are hidden and the list reaches the parent's bottom. Otherwise
     * school users start with the panel expanded and other roles start with it collapsed. This
     * runs through the click listeners, so it must come after setClickListeners.
     */
    private void applyLayoutMode(){
        if(isSpecialMode){
            qaListLayout.setVisibility(View.GONE);
            qaLayout.setVisibility(View.GONE);


            // 宣告條件約束集物件
            ConstraintSet set = new ConstraintSet();
            // 將ConstraintLayout中的子View約束複製到ConstraintSet中
            set.clone(rootLayout);

            // 列表下端約束到父佈局下端
            set.connect(listLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            // 更改之后要調用applyTo()方法生效
            set.applyTo(rootLayout);


        }
        else{
            if(userInfo.getRole().equals("sch")) {
                qaListLayout.performClick();
            } else {
                qaLayout.performClick();
            }
        }
    }

    /**
     * The order here sets the tab indices 0 to 3 that updateTagName, getSelectedIndex and the
     * filter switch in buildTabSuggestions all rely on.
     */
    private JSONArray buildTabArray(){
        JSONArray tabArray = new JSONArray();
        String[] tabs = new String[]{"\u672a\u7d50\u6848", "\u903e\u671f", "\u5168\u90e8", "\u95dc\u6ce8"}; // 未結案,逾期,全部,關注

        for (String tab : tabs) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tagName",tab);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabArray.put(jsonObject);
        }

        return tabArray;
    }

    /**
     * Replaces a fragment that is already in the container, for example after the activity is
     * recreated, instead of stacking a second one. tabFragment always points to the new instance.
     */
    private void showTabFragment(){

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);
        tabFragment = TagListFragment.newInstanceWithType(buildTabArray(), 0, 2);


        if(fragment == null){
            fragmentTransaction.add(R.id.modeltabLayout,tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            fragmentTransaction.replace(R.id.modeltabLayout,tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }


    }

    /**
     * Same add-or-replace pattern as showTabFragment, for the toolbar container.
     */
    private void showTopFragment(String title,int type){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment topFragment = ToolbarFragment.newInstance(title, type);


        if(fragment == null){
            fragmentTransaction.add(R.id.modeltopLayout,topFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            fragmentTransaction.replace(R.id.modeltopLayout,topFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }


    }

    @Override
    public void onCancel() {

        finish();

    }

    /**
     * Only "dialog" actions from the menu list are handled. position indexes menuItems, so in
     * special mode position 0 is the statistics entry.
     */
    @Override
    public void onItemAction(int position,String type) {
        if(session.isRapidClick()){return;}

        if(type.equals("dialog")) {
            AppLog.debug(logTag, "index = " + position);
            AppLog.debug(logTag, "type = " + type);

            String itemType = menuItems.get(position).optString("type");
            switch(itemType){
                case "setting":{

                    Intent settingIntent = new Intent(SuggestListActivity.this, SuggestSettingListActivity.class);
                    startActivity(settingIntent);

                    break;
                }
                case "stat":{

                    Intent intent = new Intent(this, SuggestStatActivity.class);
                    startActivity(intent);
                    break;

                }
            }

        }
    }

    /**
     * School users get the search screen. Parents get the new-suggestion screen with code 100, so
     * the list reloads afterwards. Other roles get no action.
     */
    @Override
    public void onConfirm() {



        if(userInfo.getRole().equals("sch")) {
            // 搜尋
            Intent it = new Intent(SuggestListActivity.this, SuggestSearchActivity.class);
            startActivity(it);
        }
        else if(userInfo.getRole().equals("par")) {

            // 新增
            Intent it = new Intent(SuggestListActivity.this, SuggestNewActivity.class);

            startActivityForResult(it, 100);
        }
    }

    @Override
    public void onReset2() {
        // The dialog was built once in showMoreMenu during initState.
        moreDialog.show();
    }

    @Override
    public void onTagSelected(int position) {
        // Uses the cache when this tab has already been filtered since the last fetch.
        displayList = buildTabSuggestions();
        suggestAdapter.notifyDataSetChanged();
    }


    @Override
    public void onFailure(JSONObject para, String apiName) {

        try {
            String msg = "";

            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, so "code:text" becomes "text". With no colon,
            // indexOf returns -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":")+1);


            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any error while reading or showing the message is only printed.
            e.printStackTrace();

        }



    }

    @Override
    public void onSuccess(JSONArray para, String apiName,JSONObject extra) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + apiName+ " para = " + para);
        AppLog.debug(logTag, "ApiName = " + apiName+ " extra = " + extra);
        refreshLayout.setRefreshing(false);

        // Replies with any other apiName only stop the refresh spinner.
        switch (apiName) {
            case "getSuggestSetting": { // 取得意見設定
                bindQaData(para, extra);


                break;
            }
            case "getSuggest": { // 取得回傳資料

                // Stored before binding, because bindSuggestData and buildTabSuggestions read this
                // field rather than para.
                suggestArray = para;
                bindSuggestData(para, extra);
                break;
            }

        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first press finishes the screen. Repeat events from a held key go to the
        // default handler.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initState. bindViews and the click guards dereference it.
        this.session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before initState, whose fragments and findViewById calls need its
        // containers and views.
        setContentView(R.layout.models_suggest_list);


        initState();


    }



    /**
     * Every request sends the date window and the identity. Parents also send their own method
     * name, creator id and student id, while other roles send no method key. Errors are only
     * printed, and the refresh spinner is then left running.
     */
    protected void requestSuggestList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdate", this.startDate);
            jsonObject.put("edate", this.endDate);
            jsonObject.put("idno", userInfo.getIdentity());
            if(userInfo.getRole().equals("par")){
                jsonObject.put("method", "getParSuggestList");
                jsonObject.put("creator_idno", userInfo.getIdentity());
                jsonObject.put("stdid", userInfo.getParStdid());
            }
            String baseUrl = session.getTargetUrlBase();
            new SuggestApi(this).getSuggest(baseUrl, jsonObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks for the top questions. The onSuccess branch for "getSuggestSetting" is the one that
     * binds QA rows.
     */
    protected void requestTopQa() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","getTopQA");
            String baseUrl = session.getTargetUrlBase();
            new SuggestApi(this).getSuggestSetting(baseUrl, jsonObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
