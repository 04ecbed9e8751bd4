/*
 * Renders the home screen as a RecyclerView of cards, one per JSON item, each holding a nested
 * ListView whose rows come from that item's dataList. onBindViewHolder picks the card's title and
 * icon from prog_name_en, fills the inner list through AnnounceChildAdapter, then sizes that list
 * to its full content height with setListViewHeightBasedOnChildren. Taps on a card, its more
 * button or a single row open the matching feature screen, report the program key to the host
 * through HomePageCallback and log the click to the server through sendProgramClick. The context
 * passed in must implement both HomePageCallback and ApiCallback, since both are cast from it.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.AppServerApi;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import home.HomePageCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentToday;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtListNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 首頁各功能卡片(訊息、行事曆、課表、請假)的列表
 */
public class HomePageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Used for inflating, string lookup and starting activities, and cast to HomePageCallback here
     * and to ApiCallback in sendProgramClick, so it must implement both interfaces.
     */
    private final Context context;
    /**
     * This is the caller's own list instance, not a copy; setItems clears and refills it in place,
     * so the caller's list changes along with the adapter.
     */
    private final List<JSONObject> items;
    /**
     * Read once at construction, so later account changes are not seen by the click handlers.
     * sendProgramClick, by contrast, rereads the account on every call.
     */
    private final AccountData userInfo;
    private final HomePageCallback listener;
    private final SchoolApp appData;

    /**
     * The listener cast throws ClassCastException during construction if the context does not
     * implement HomePageCallback.
     */
    HomePageRecyclerViewAdapter(Context context,List<JSONObject> items ){
        this.context = context;
        this.items = items;
        this.userInfo = AccountRepository.getInstance(context).getAccount();
        this.listener = (HomePageCallback)context;
        appData = SchoolApp.getInstance();
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    public void setItems(List<JSONObject> items){
        // Copying first matters when the argument is the very list held in items: clearing before
        // copying would empty both lists and leave the adapter with no cards.
        List<JSONObject> copy = new ArrayList<>(items);
        this.items.clear();
        this.items.addAll(copy);
        // Rebinds every card, because no finer information about which items changed is kept.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position){
        try{
            // Each item must carry dataList, list_size and prog_name_en. A missing one throws
            // JSONException, caught below, which leaves the holder with the text and listeners
            // from its last bind.
            JSONObject object = items.get(position);
            JSONArray dataList = object.getJSONArray("dataList");
            int listSize = object.getInt("list_size");
            final String progName = object.getString("prog_name_en");
            String title = "";
            int cardIndex = -1;
            // The cast holds because onCreateViewHolder only ever creates CellViewHolder.
            CellViewHolder cellHolder = (CellViewHolder) holder;
            // Maps the program key to a card index. Both the title switch and the more button
            // switch below rely on this numbering: 0 messages, 1 calendar, 2 lessons, 3 leave
            // approval, 4 today's leave.
            switch (progName) {
                case "web-msg_hub":
                    cardIndex = 0;
                    break;
                case "dailymgt":
                    cardIndex = 1;
                    break;
                case "web-lsnmgt":
                    cardIndex = 2;
                    break;
                case "web-leave_agent":
                    cardIndex = 3;
                    break;
                case "web-leave_agent2":
                    cardIndex = 4;
                    break;
            }

            // An unknown prog_name_en leaves cardIndex at -1, so no case matches: the title stays
            // empty and the icon keeps whatever a recycled holder last showed.
            switch (cardIndex){
                case 0:
                    title = context.getString(R.string.homepage_qualatro_title);
                    ((CellViewHolder)holder).iconView.setImageResource(R.drawable.icon_msg_h);
                    break;
                case 1:
                    title = context.getString(R.string.homepage_calendar);
                    ((CellViewHolder)holder).iconView.setImageResource(R.drawable.icon_calendar_h);
                    break;
                case 2:
                    title = context.getString(R.string.homepage_today_lsn);
                    ((CellViewHolder)holder).iconView.setImageResource(R.drawable.icon_lsn_h);
                    break;
                case 3:
                    title = context.getString(R.string.homepage_leave_approve);
                    ((CellViewHolder)holder).iconView.setImageResource(R.drawable.icon_tea_leave_h2);
                    break;
                case 4:
                    title = context.getString(R.string.homepage_leave_list);
                    ((CellViewHolder)holder).iconView.setImageResource(R.drawable.icon_tea_leave_list_h);
                    break;
            }
            // A count suffix is added only when there are more than three entries, and never on
            // today's leave card. For example, list_size 5 on the calendar card gives its title
            // plus "(5)", while list_size 3 adds nothing.
            if(listSize > 3 && !progName.equals("web-leave_agent2")){
                title = title.concat("("+listSize+")");
            }
            cellHolder.titleView.setText(title);
            // A new inner adapter is built on every bind, so a recycled holder never keeps rows
            // from an earlier card.
            cellHolder.listView.setAdapter(new AnnounceChildAdapter(context,dataList));
            // This must follow setAdapter, because the height helper returns without changing
            // anything when the ListView has no adapter.
            setListViewHeightBasedOnChildren(cellHolder.listView);
            // Copied to a final local so the anonymous listener can capture it.
            final int finalCardIndex = cardIndex;
            cellHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The log key defaults to the card's program name and each case overwrites it.
                    // For an unmatched card (index -1), no screen opens, but the click is still
                    // logged with this key and an empty program name.
                    String progKey = progName;
                    String programName = "";
                    switch (finalCardIndex) {
                        case 0:
                            intent = new Intent(context, QualaTroActivity.class);
                            context.startActivity(intent);

                            progKey = "web-msg_hub";
                            programName = "訊息通知";
                            //訊息通知
                            break;
                        case 1:
                            intent = new Intent(context, DailymgtNewActivity.class);
                            context.startActivity(intent);
                            progKey = "dailymgt";
                            programName = "行事曆";
                            //行事曆
                            break;
                        case 2:
                            intent = new Intent(context, LsnmgtListNewActivity.class);
                            context.startActivity(intent);
                            progKey = "web-lsnmgt";
                            programName = "教學課表";
                            //教學課表
                            break;
                        case 3:
                            intent = new Intent();
                            intent.putExtra("action", "approve");
                            // Leave approval opens the staff attendance screen when the feature is
                            // on for the account's school number, and the older approval screen
                            // otherwise. The log key follows that choice, while the "approve"
                            // action extra is set in both branches.
                            if(appData.isStaffAttendanceEnabled(context,userInfo.getSchno())){
                                intent.setClass(context, NewLeaveAgentActivity.class);
                                progKey = "app-staff-attendance";
                            }else{
                                intent.setClass(context, LeaveAgentApprove.class);
                                progKey = "web-leave_agent";
                            }
                            context.startActivity(intent);
                            programName = "教師請假";
                            //請假代理審核
                            break;
                        case 4:
                            intent = new Intent();
                            // Same choice as the approval card, but here the "today" action extra
                            // is added only for the staff attendance screen.
                            if(appData.isStaffAttendanceEnabled(context,userInfo.getSchno())){
                                intent.putExtra("action", "today");
                                intent.setClass(context, NewLeaveAgentActivity.class);
                                progKey = "app-staff-attendance";
                            }else{
                                intent.setClass(context, LeaveAgentToday.class);
                                progKey = "web-leave_agent";
                            }
                            context.startActivity(intent);
                            programName = "教師請假";
                            //請假代理
                            break;
                    }
                    // The logged key may be app-staff-attendance, while the host callback always
                    // receives the card's original prog_name_en.
                    sendProgramClick(progKey,programName);
                    listener.onProgramClick(progName);
                }
            });
            cellHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes card taps through the more button, so both share one navigation and
                    // logging path.
                    cellHolder.moreButton.performClick();
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false, RecyclerView attaches the inflated view itself.
        View holderView = inflater.inflate(R.layout.cell_listview_in_cardview,parent,false);
        return new CellViewHolder(holderView);
    }

    /**
     * Holds the views of one cell_listview_in_cardview card. They are looked up once when the
     * holder is created, so binds avoid repeated findViewById calls.
     */
    class CellViewHolder extends RecyclerView.ViewHolder{
        ImageView iconView;
        ImageView moreButton;
        AlleTextView titleView;
        ListView listView;
        CardView cardView;
        CellViewHolder(View holderView){
            super(holderView);
            iconView = (ImageView)holderView.findViewById(R.id.icon);
            moreButton = (ImageView)holderView.findViewById(R.id.moreBtn);
            titleView = (AlleTextView)holderView.findViewById(R.id.title);
            listView = (ListView)holderView.findViewById(R.id.listview);
            cardView = holderView.findViewById(R.id.cardview);
        }
    }

    /**
     * @param listView 塞入adapter的ListView
     * 依子項目的高度二次調整listview的高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;

        // Each row is built fresh (null convertView) and measured with measure(0,0), which means
        // unspecified width and height, so the sum is every row's natural height.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);

            listItem.measure(0,0);

            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is added between each pair of rows. For example, three rows of 40px with 2px
        // dividers give 120 + 2×2 = 124px, a fixed height that lets every row lay out inside the
        // card.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    //卡片內的公告小欄位布局
    class AnnounceChildAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * The card's dataList, one JSONObject per row. These are the same objects held in the
         * card's JSON item, so changes made to them here persist there.
         */
        private final JSONArray announcements;
        /**
         * Holds the same singleton as the outer appData field and shadows it, so the row click
         * code below resolves appData to this field.
         */
        private final SchoolApp appData = SchoolApp.getInstance();


        public AnnounceChildAdapter(Context context,JSONArray announcements){
            this.inflater = LayoutInflater.from(context);
            this.announcements = announcements;
        }

        @Override
        public int getCount(){
            // The row count comes straight from the JSON array length.
            return announcements.length();
        }

        @Override
        public Object getItem(int pos){
            return null;
        }

        @Override
        public long getItemId(int pos){
            return 0;
        }

        /**
         * Cached on each row view through setTag, so a recycled convertView skips the findViewById
         * lookups.
         */
        class ChildViewHolder{
            AlleTextView titleView;
            AlleTextView contentView;
            AlleTextView leftTitleView;
            AlleTextView rightTitleView;
            AlleTextView rightContentView;
            ImageView leftIconView;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent){
            try{
                // A missing row object, title or content throws JSONException. The catch logs it
                // and returns convertView in whatever state it had reached.
                final JSONObject jsonObject = announcements.getJSONObject(pos);
                ChildViewHolder holder = null;

                // A recycled view brings back the holder that was tagged when it was first
                // inflated below.
                if(convertView != null) {
                    holder = (ChildViewHolder) convertView.getTag();
                } else {
                    holder = new ChildViewHolder();
                    convertView = inflater.inflate(R.layout.homepage_announcechild, parent, false);
                    holder.titleView = convertView.findViewById(R.id.child_title);
                    holder.contentView = convertView.findViewById(R.id.child_content);
                    holder.leftTitleView = convertView.findViewById(R.id.left_title);
                    holder.leftIconView = convertView.findViewById(R.id.left_icon);
                    holder.rightTitleView = convertView.findViewById(R.id.right_title);
                    holder.rightContentView = convertView.findViewById(R.id.right_content);
                    convertView.setTag(holder);
                }
                final String title = jsonObject.getString("title");
                final String content = jsonObject.getString("content");
                // type and prog_name_en are optional and fall back to empty strings, which match
                // none of the cases below.
                String type = jsonObject.has("type") ? jsonObject.getString("type") : "";
                final String progName = jsonObject.has("prog_name_en") ? jsonObject.getString("prog_name_en") : "";
                holder.titleView.setText(title);
                holder.contentView.setText(content);
                // An empty string hides the view. The VISIBLE branches are needed because a
                // recycled view may have been hidden by an earlier row.
                if(content.equals("")){
                    holder.contentView.setVisibility(View.GONE);
                }else{
                    holder.contentView.setVisibility(View.VISIBLE);
                }

                if(title.equals("")){
                    holder.titleView.setVisibility(View.GONE);
                }else{
                    holder.titleView.setVisibility(View.VISIBLE);
                }
                // Row layout kind. Its numbering differs from the outer cardIndex (here 4 is
                // messages and 0 is today's leave), so the two are not interchangeable. An unknown
                // program leaves -1 and every side view keeps its previous visibility.
                int rowKind = -1;
                switch (progName) {
                    case "web-msg_hub":   //最新訊息
                        rowKind = 4;
                        break;
                    case "dailymgt":  //本日行事
                        rowKind = 1;
                        break;
                    case "web-lsnmgt":  //今日節次
                        rowKind = 2;
                        break;
                    case "web-leave_agent":   //請假處理
                        rowKind = 3;
                        break;
                    case "web-leave_agent2":  //今日請假
                        rowKind = 0;
                        break;
                }
                final String finalType = type;
                switch (rowKind){
                    case 0:  //今日請假
                        // Today's leave rows hide every side view, showing only title and content.
                        holder.leftIconView.setVisibility(View.GONE);
                        holder.leftTitleView.setVisibility(View.GONE);
                        holder.rightTitleView.setVisibility(View.GONE);
                        holder.rightContentView.setVisibility(View.GONE);

                        break;
                    case 1:    //本日行事
                        holder.leftIconView.setVisibility(View.GONE);
                        holder.leftTitleView.setVisibility(View.VISIBLE);
                        // A missing scheduledate throws JSONException and aborts the whole row
                        // binding. Otherwise the date is reformatted by DateTools before display.
                        String date = jsonObject.getString("scheduledate");
                        date = DateTools.formatWithPattern(date,false,"3");
                        holder.leftTitleView.setText(date);
                        holder.rightTitleView.setVisibility(View.GONE);
                        holder.rightContentView.setVisibility(View.GONE);
                        break;
                    case 2: //今日節次
                        holder.leftIconView.setVisibility(View.GONE);
                        holder.leftTitleView.setVisibility(View.VISIBLE);
                        holder.rightContentView.setVisibility(View.GONE);
                        // The rollcall link is shown only to role "sch"; others see only the
                        // lesson label.
                        if(userInfo.getRole().equals("sch")){
                            holder.rightTitleView.setVisibility(View.VISIBLE);
                        }else{
                            holder.rightTitleView.setVisibility(View.GONE);
                        }

                        // status "0", "1" or "2" selects previous, current or next lesson, and
                        // only the current lesson is blue. Any other value leaves the label empty
                        // and the right text as the view last had it.
                        String status = jsonObject.getString("status");
                        final JSONObject data = jsonObject.getJSONObject("data");
                        final String rollcall = data.optString("rollcall");
                        String titleIn = "";
                        int statusIn = -1;
                        switch (status) {
                            case "1":
                                statusIn = 1;
                                break;
                            case "2":
                                statusIn = 2;
                                break;
                            case "0":
                                statusIn = 0;
                                break;
                        }
                        switch (statusIn){
                            case 0:
                                titleIn = "上一節";
                                holder.leftTitleView.setTextColor(Color.BLACK);
                                // absent0Loaded, absent1Loaded and absent2Loaded are static flags
                                // on HomePageNewActivity, read only at bind time, so the label
                                // changes only when the list is rebound.
                                if(HomePageNewActivity.absent0Loaded) {
                                    holder.rightTitleView.setText("已點名");
                                    holder.rightTitleView.setTextColor(Color.BLACK);
                                }else {
                                    holder.rightTitleView.setText("前往點名");
                                    holder.rightTitleView.setTextColor(Color.RED);
                                }
                                break;
                            case 1:
                                titleIn = "本節課";
                                holder.leftTitleView.setTextColor(Color.BLUE);
                                if(HomePageNewActivity.absent1Loaded) {
                                    holder.rightTitleView.setText("已點名");
                                    holder.rightTitleView.setTextColor(Color.BLACK);
                                }else {
                                    holder.rightTitleView.setText("前往點名");
                                    holder.rightTitleView.setTextColor(Color.RED);
                                }
                                break;
                            case 2:
                                titleIn = "下一節";

                                holder.leftTitleView.setTextColor(Color.BLACK);
                                if(HomePageNewActivity.absent2Loaded) {
                                    holder.rightTitleView.setText("已點名");
                                    holder.rightTitleView.setTextColor(Color.BLACK);
                                }else {
                                    holder.rightTitleView.setText("前往點名");
                                    holder.rightTitleView.setTextColor(Color.RED);
                                }
                                // A next-lesson row with an empty title also hides the rollcall
                                // text, even if the role check above showed it.
                                if (title.equals("")) {
                                    holder.rightTitleView.setVisibility(View.GONE);
                                }
                                break;
                        }
                        // rollcall "0" overrides whatever status text was set above. The click
                        // handler below acts only when rollcall is "1".
                        if(rollcall.equals("0")){
                            holder.rightTitleView.setText("不需點名");
                            holder.rightTitleView.setTextColor(Color.BLACK);
                        }
                        holder.leftTitleView.setText(titleIn);
                        holder.rightTitleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(rollcall.equals("1")){
                                    try {
                                        // data is the same object held inside announcements, so
                                        // the name copied from subname stays on the row for later
                                        // binds. It is then stored as the app's user profile
                                        // before the rollcall screen opens.
                                        data.put("name", data.optString("subname"));
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    SchoolApp.getInstance().setUserProfile(data);

                                    String lesson = data.optString("lesson");
                                    // A missing or non-numeric lesson leaves -1 and shows a toast
                                    // instead of navigating. For example, lesson "3" opens the
                                    // rollcall screen with absorder 3.
                                    int lessonNumber = -1;
                                    try{
                                        lessonNumber = Integer.parseInt(lesson);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if(lessonNumber < 0){
                                        Toast.makeText(context,"節次資料異常",Toast.LENGTH_LONG).show();
                                    }else{
                                        ModuleAuthStore store = ModuleAuthStore.getInstance(context);
                                        // The web-absent permission, the class number and the
                                        // current timestamp go along as extras, and rollcall_type
                                        // is fixed at "2" for this entry point.
                                        String auth = store.getAuth("web-absent");
                                        Intent intent = new Intent(context, MorningAbsentClassActivity.class);
                                        intent.putExtra("nowDate",DateTools.currentTimestamp(8));
                                        intent.putExtra("classid",data.optString("clsno"));
                                        intent.putExtra("auth",auth);
                                        intent.putExtra("rollcall_type","2");
                                        intent.putExtra("absorder",lessonNumber);
                                        context.startActivity(intent);
                                    }

                                }
                            }
                        });
                        //教學課表
                        break;
                    case 3:  //請假處理
                        // Leave processing and message rows look the same: a check icon on the
                        // left, with no left text and no right side.
                        holder.leftIconView.setVisibility(View.VISIBLE);
                        holder.leftTitleView.setVisibility(View.GONE);
                        holder.leftIconView.setImageResource(R.drawable.icon_msg_check_h);
                        holder.rightTitleView.setVisibility(View.GONE);
                        holder.rightContentView.setVisibility(View.GONE);
                        break;
                    case 4: //最新訊息
                        holder.leftIconView.setVisibility(View.VISIBLE);
                        holder.leftTitleView.setVisibility(View.GONE);
                        holder.leftIconView.setImageResource(R.drawable.icon_msg_check_h);
                        holder.rightTitleView.setVisibility(View.GONE);
                        holder.rightContentView.setVisibility(View.GONE);
                        break;
                }

                final String finalProgName = progName;
                // The listener is replaced on every getView, so a recycled view never keeps
                // another row's target.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Unlike the card's more button, this notifies the host before navigating,
                        // so the host is told even when the lesson case returns early below.
                        listener.onProgramClick(finalProgName);
                        String key = finalProgName;
                        String programName = "";
                        switch (finalProgName) {
                            case "web-msg_hub":   //最新訊息
                                // optInt yields 0 when id is absent, in which case the detail
                                // screen receives messageid "0".
                                int id = jsonObject.optInt("id");
                                intent.setClass(context, QualaTroDetailActivity.class);
                                Bundle messageBundle = new Bundle();
                                messageBundle.putString("messageid", String.valueOf(id));
                                intent.putExtras(messageBundle);
                                context.startActivity(intent);
                                key = "web-msg_hub";
                                programName = "訊息通知";
                                //詳情
                                break;
                            case "dailymgt":  //本日行事
                                intent.setClass(context, DailymgtNewActivity.class);
                                Bundle bundle = new Bundle();
                                // A missing id leaves the bundle without it, but the calendar
                                // screen still opens.
                                try {
                                    bundle.putInt("id", jsonObject.getInt("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                key = "dailymgt";
                                programName = "行事曆";
                                break;
                            case "web-lsnmgt":  //今日節次
                                // Lesson rows with an empty title open nothing and are not logged.
                                if (title.equals("")) {
                                    return;
                                }
                                intent.setClass(context, LsnmgtListNewActivity.class);
                                Bundle lessonBundle = new Bundle();
                                try {
                                    // The lesson's data object travels as a JSON string, with
                                    // fromHome true, inside an extra named "bundle" rather than as
                                    // the intent's own extras. If data is missing, nothing opens,
                                    // but the click is still logged.
                                    JSONObject object = jsonObject.getJSONObject("data");
                                    AppLog.log("HomePageRecyclerViewAdapter", "object = " + object);
                                    lessonBundle.putString("object", object.toString());
                                    lessonBundle.putBoolean("fromHome", true);
                                    intent.putExtra("bundle", lessonBundle);
                                    context.startActivity(intent);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //教學課表
                                key = "web-lsnmgt";
                                programName = "教學課表";
                                break;
                            case "web-leave_agent":   //請假處理
                                intent.putExtra("action", "approve");
                                if(appData.isStaffAttendanceEnabled(context,userInfo.getSchno())){
                                    intent.setClass(context, NewLeaveAgentActivity.class);
                                    key = "app-staff-attendance";
                                }else{
                                    intent.setClass(context, LeaveAgentApprove.class);
                                    key = "web-leave_agent";
                                }

                                context.startActivity(intent);
                                programName = "教師請假";
                                //審核
                                break;
                            case "web-leave_agent2":  //今日請假
                                // Record rows open the leave record screen whatever the staff
                                // attendance setting is. The break inside this branch skips the
                                // shared startActivity below.
                                if (finalType.equals("record")){
                                    intent.setClass(context, LeaveAgentRecordActivity.class);
                                    context.startActivity(intent);
                                    key = "web-leave_agent2";
                                    programName = "教師請假";
                                    break;
                                }else if(appData.isStaffAttendanceEnabled(context,userInfo.getSchno())){
                                    intent.putExtra("action", "today");
                                    intent.setClass(context, NewLeaveAgentActivity.class);
                                    key = "app-staff-attendance";
                                }else{
                                    intent.setClass(context, LeaveAgentToday.class);
                                    key = "web-leave_agent2";
                                }

                                context.startActivity(intent);
                                programName = "教師請假";
                                break;
                        }
                        // Reached in every case except the early lesson return, including unknown
                        // program names, which are logged with an empty program name.
                        sendProgramClick(key,programName);
                    }
                });
            }catch (JSONException e){
                e.printStackTrace();
            }

            return convertView;
        }
    }
    /**
     * Rereads the account on each call. When there is none, the account fields are put as null,
     * which org.json treats as removing the key, so the entry then carries only progid and
     * progname.
     */
    private void sendProgramClick(String program,String programName){
        JSONObject object = new JSONObject();
        AccountData data = AccountRepository.getInstance(context).getAccount();
        try {
            object.put("schno",data == null ? null : data.getSchno());
            object.put("name",data == null ? null : data.getName());
            object.put("posid",data == null ? null : data.getPosid());
            object.put("posname",data == null ? null : data.getPosname());
            object.put("progid",program);
            object.put("progname",programName);
            object.put("idno",data == null ? null : data.getIdentity());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // A new AppServerApi is made per click, reporting to the context cast as ApiCallback; the
        // cast throws ClassCastException if the context does not implement it. The log is sent to
        // the app's fixed target base URL.
        AppServerApi api = new AppServerApi((ApiCallback)context);
        api.insertModuleLog(appData.getFixedTargetUrlBase(),object);
    }
}
