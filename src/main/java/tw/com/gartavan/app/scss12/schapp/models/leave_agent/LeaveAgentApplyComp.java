/*
 * Lets the user choose which compensatory-leave records cover a required number of hours, counting
 * 8 hours as one day. onCreate sets the layout and calls setupPage, which binds views, then parses
 * the earlier selection and required total from the launching Intent, then asks LeaveAgentApi for
 * the user's records. onSuccess merges the earlier selection into each record and hands the rows
 * to the inner LeaveAgentAdapter. Taps in the adapter move hours in and out of the shared
 * returnList and selected count. The confirm card returns the choice as a req_memo string only
 * when the chosen hours equal the required total.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

//補休單
public class LeaveAgentApplyComp extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "tw.com...leave_agent.LeaveAgentApplyComp" becomes "LeaveAgentApplyComp", for use as the log
     * tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData user;
    private ProgressDialog loading_view;
    private RoundedImageView accountImg;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;
    private AlleTextView chooseText, needText;
    /**
     * Required hours, read from the "total" extra; 0 when that extra is absent.
     */
    private int total_need;

    /**
     * Sum of use_hour over all rows. showLeaveList adds to it, and the adapter's refreshItems
     * recomputes it from scratch after each tap.
     */
    private int selected = 0;
    /**
     * Earlier selection parsed from the Intent, one {id, hour} object per record, with hours
     * already converted from days and hours.
     */
    private final List<JSONObject> record_list = new ArrayList<>();

    private CardView correctCard;

    /**
     * Rows shown in the list, each holding id, reason, limited_day, use_hour and not_use_hour. The
     * adapter edits these objects in place and reads this same list.
     */
    private final List<JSONObject> returnList = new ArrayList<>();

    /**
     * Reads the "data" extra, which is expected to be set, in the form "id,days,hours/" repeated.
     * An empty string means nothing was chosen earlier.
     */
    private void readIntent() {

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        total_need = intent.getIntExtra("total", 0);
        AppLog.debug(tag, "data = " + data + "      total_need = " + total_need);
        // Splits hours into days and hours, e.g. a total of 11 shows "1日3時".
        needText.setText(String.format("%s日%s時", total_need / 8, total_need % 8));
        chooseText.setText("0日0時");

        if (!data.equals("")) {

            // Drops the trailing "/" before splitting. For example, "12,1,3/15,,4/" yields records
            // {id 12, hour 11} and {id 15, hour 4}, since an empty field counts as 0.
            String temp = data.substring(0, data.length() - 1);
            String[] item = temp.split("/");

            for (int c = 0; c < item.length; c++) {
                String[] element = item[c].split(",");
                try {

                    JSONObject jsonObject = new JSONObject();

                    int days = Integer.parseInt(element[1].equals("") ? "0" : element[1]);
                    int hours = Integer.parseInt(element[2].equals("") ? "0" : element[2]);

                    jsonObject.put("id", element[0]);
                    jsonObject.put("hour", hours + 8 * days);

                    record_list.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            AppLog.debug(tag, "record_list = " + record_list);

        }
    }


    private void setupPage() {

        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();

        // bindViews must run first, because readIntent writes to needText and chooseText.
        bindViews();
        // record_list has to be filled before the request, because showLeaveList matches server
        // records against it.
        readIntent();

        setupTitleFragment();
        setupConfirmButton();

        // Any exception while filling the profile views, such as a null account, is printed and
        // the page still goes on to request data.
        try {
            positionText.setText(user.getPosname() == null? "": user.getPosname());
            nameText.setText(user.getName() == null? "": user.getName());

            String picPath = user.getPic();
            // Glide loads the server base URL joined with the picture path. An empty path leaves
            // the default image in place.
            if (!"".equals(picPath)) {
                String baseUrl = session.getTargetUrlBase();
                String picurl = baseUrl + picPath;
                AppLog.debug(tag, "picurl = "+ picurl);
                Glide.with(this)
                        .load(picurl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request is sent before the loading dialog is created. Both onSuccess and
        // onFailure dismiss loading_view, so a callback that arrived before line 139 would hit a
        // null dialog.
        requestLeaveData();

        loading_view = new ProgressDialog(this);
        loading_view.setMessage(getString(R.string.loading));
        loading_view.show();
    }

    /**
     * Turns each server record into a row. The remaining hours are rest_day * 8 + rest_hour. If
     * the record's id appears in record_list, that many hours are marked used and taken from the
     * remainder.
     */
    private void showLeaveList(JSONArray list) throws JSONException {
        for (int o = 0; o < list.length(); o++) {
            JSONObject json = list.getJSONObject(o);
            String id = json.has("id") ? json.getString("id") : "";
            String day = json.has("rest_day") ? json.getString("rest_day") : "0";
            String hour = json.has("rest_hour") ? json.getString("rest_hour") : "0";
            String reason = json.has("reason") ? json.getString("reason") : "";
            String max_dead_line = json.has("limited_day") ? json.getString("limited_day") : "";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("reason", reason);
            jsonObject.put("limited_day", max_dead_line);

            // e.g. rest_day "2" and rest_hour "1" give 17 hours. A matching earlier selection of
            // 11 makes use_hour 11, not_use_hour 6, and adds 11 to selected.
            int not_use_hour = Integer.parseInt(day) * 8 + Integer.parseInt(hour);
            int use_hour = 0;
            for (int i = 0; i < record_list.size(); i++) {
                JSONObject obj = record_list.get(i);

                String id_s = obj.has("id") ? obj.getString("id") : "";

                String hours = obj.has("hour") ? obj.getString("hour") : "0";

                if (id.equals(id_s)) {
                    use_hour = Integer.parseInt(hours);
                    selected += use_hour;
                    not_use_hour += -use_hour;
                    // Only the first entry with a matching id is applied.
                    break;
                }
            }

            jsonObject.put("use_hour", use_hour);
            jsonObject.put("not_use_hour", not_use_hour);

            returnList.add(jsonObject);
        }

        // needText shows the hours still to be chosen, not the full requirement.
        needText.setText(String.format("%s日%s時", (total_need - selected) / 8, (total_need - selected) % 8));
        chooseText.setText(String.format("%s日%s時", selected / 8, selected % 8));

        AppLog.debug(tag, "return_list = " + returnList);

        // The adapter gets returnList itself, so its click handlers and this activity work on the
        // same row objects.
        LeaveAgentAdapter adapter = new LeaveAgentAdapter(this, returnList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        accountImg = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        chooseText = findViewById(R.id.chooseText);
        needText = findViewById(R.id.needText);
        correctCard = findViewById(R.id.correctCardView);
    }

    /**
     * Builds req_memo in the same "id,days,hours/" form that readIntent parses. The days field is
     * always "0", all hours go in the hours field, and rows with no hours chosen are left out. For
     * example, 11 hours from id 12 gives "12,0,11/".
     */
    private void setupConfirmButton() {

        correctCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact match is accepted. Fewer hours than needed shows a short toast and
                // keeps the screen open.
                if (total_need == selected) {
                    String req_memo = "";
                    for (int c = 0; c < returnList.size(); c++) {
                        JSONObject obj = returnList.get(c);
                        String id = obj.has("id") ? obj.optString("id") : "";
                        int hour = obj.optInt("use_hour");
                        if (hour != 0) {
                            String temp = String.format("%s,%s,%s/", id, "0", hour);
                            req_memo = req_memo.concat(temp);
                        }
                    }

                    AppLog.debug(tag, "補休單 = " + req_memo);

                    Intent intent = new Intent();

                    intent.putExtra("req_memo", req_memo);
                    intent.putExtra("total_need", total_need);
                    // RESULT_FIRST_USER (1) means confirmed, and the caller reads req_memo. onCancel
                    // returns RESULT_CANCELED (0) with no data.
                    setResult(RESULT_FIRST_USER, intent);
                    finish();

                } else {
                    Toast.makeText(LeaveAgentApplyComp.this, "補休時數不足",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Puts the toolbar fragment into modeltopLayout. It adds the fragment when the container is
     * empty and replaces it when one is already there, e.g. a fragment restored after the activity
     * is recreated. commitAllowingStateLoss lets the commit run even after state has been saved.
     */
    private void setupTitleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }



    /**
     * Also reached from the back key. The caller gets RESULT_CANCELED with no data.
     */
    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Does nothing on this screen.
     */
    @Override
    public void onConfirm() {

    }
    
    /**
     * Does nothing on this screen.
     */
    @Override
    public void onReset2() {

    }

    /**
     * Dismisses the loading dialog and shows the server's "message", or a generic error string
     * when none is given. Any exception here is only printed.
     */
    @Override
    public void onFailure(JSONObject object, String apiName) {
        try {
            loading_view.dismiss();

            String message;
            if (object.has("message")) {
                message = object.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, e.g. "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user id as an integer along with the string flags "time_over" and
     * "show_visible_only". The reply comes back through onSuccess or onFailure. If the id is not
     * numeric, parseInt throws, the error is only printed, and no request is sent.
     */
    protected void requestLeaveData() {
        try {

            JSONObject json = new JSONObject();
            json.put("teaid", Integer.parseInt(user.getUserid()));
            json.put("time_over", "0");
            json.put("show_visible_only", "1");

            String baseUrl = session.getTargetUrlBase();
            String accessToken = session.getAccessToken();
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.cpsleaveData(baseUrl, json, accessToken);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The content view must be set before setupPage, because bindViews looks the views up in this
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply_comp);
        setupPage();
    }

    /**
     * Only the first back press is handled, not key repeats. It returns a cancelled result and
     * consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only "cpsleave_data" is handled. An empty array leaves the list empty, and the counters keep
     * the values set by readIntent.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extras) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + response + " extra = " + extras);
        loading_view.dismiss();

        switch (apiName) {
            case "cpsleave_data": {

                if (response.length() < 1) break;
                showLeaveList(response);
                break;
            }
        }
    }


    /**
     * A non-static inner class, so it reads and writes the activity's selected, total_need,
     * returnList, needText and chooseText directly.
     */
    public class LeaveAgentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public LeaveAgentAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;

        }

        class LeaveAgentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, contentText, chooseText, deadlineText;
            CardView cardView;
            RelativeLayout layout;

            LeaveAgentViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                // The title view's id comes from the R class of the com.youth.banner library, not
                // from the app's own R.
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                contentText = itemView.findViewById(R.id.content);
                chooseText = itemView.findViewById(R.id.choose);
                deadlineText = itemView.findViewById(R.id.deadline);
                cardView = itemView.findViewById(R.id.cardview);

            }
        }
        /**
         * Recounts selected from every row instead of adjusting it by the tapped amount. The
         * totals therefore stay consistent whichever rows were toggled, and the whole list is
         * rebound afterwards.
         */
        public void refreshItems(List<JSONObject> return_list) {
            selected = 0;
            for (int c = 0; c < return_list.size(); c++) {
                int hour = return_list.get(c).optInt("use_hour");
                selected += hour;
            }
            AppLog.debug(tag, String.format("return_list = %s", returnList));
            needText.setText(String.format("%s日%s時", (total_need - selected) / 8, (total_need - selected) % 8));
            chooseText.setText(String.format("%s日%s時", selected / 8, selected % 8));
            this.items = return_list;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * getInt throws if use_hour or not_use_hour is missing. showLeaveList always sets both.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final JSONObject item = items.get(position);
            final LeaveAgentViewHolder leaveAgentViewHolder = (LeaveAgentViewHolder) holder;
            try {

                String id = item.has("id") ? item.getString("id") : "";
                String reason = item.has("reason") ? item.getString("reason") : "";
                String limit_day = item.has("limited_day") ? item.getString("limited_day") : "";
                final int use_hour = item.getInt("use_hour");
                final int not_use_hour = item.getInt("not_use_hour");


                leaveAgentViewHolder.titleText.setText(reason);
                // The deadline text is set only when limited_day is non-empty.
                if (!limit_day.equals(""))
                    leaveAgentViewHolder.deadlineText.setText(String.format("%s 到期",DateTools.formatPattern(limit_day,true, "yyyy-MM-dd")));

                // A chosen row shows red text and the "chosen" card, with its remainder written as
                // 0 days plus all hours, e.g. "0日10時". Other rows show grey text split into days
                // and hours, and hide the card.
                if (use_hour > 0) {
                    leaveAgentViewHolder.contentText.setTextColor(Color.parseColor("#ff6969"));
                    leaveAgentViewHolder.contentText.setText(String.format("剩餘 0日%s時", not_use_hour));
                    leaveAgentViewHolder.cardView.setVisibility(View.VISIBLE);
                    leaveAgentViewHolder.chooseText.setText(String.format("已選擇%s時", use_hour));

                } else {
                    leaveAgentViewHolder.contentText.setTextColor(Color.parseColor("#bdbdbd"));
                    leaveAgentViewHolder.contentText.setText(String.format("剩餘 %s日%s時", not_use_hour / 8, not_use_hour % 8));
                    leaveAgentViewHolder.cardView.setVisibility(View.GONE);

                }
                // use_hour, not_use_hour and position are captured at bind time. Each tap ends in
                // notifyDataSetChanged, which rebinds every row, so these values stay current.
                leaveAgentViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Deselecting returns all used hours to the row's remainder. For
                            // example, use 7 and remainder 10 becomes use 0 and remainder 17.
                            if (use_hour > 0) {
                                item.put("use_hour", 0);
                                item.put("not_use_hour", not_use_hour + use_hour);
                                // item is already the object at this index, so the
                                // remove-and-insert keeps it in the same place. The real change is
                                // the put calls above.
                                returnList.remove(position);
                                returnList.add(position, item);
                                refreshItems(returnList);

                            } else {
                                // Selecting takes the smaller of the hours still needed and the
                                // row's remainder. With total 11 and 4 already chosen, a row with
                                // 17 left gets 7 and keeps 10, while a row with 5 left gives all
                                // 5. Once the total is met, a tap adds nothing.
                                if (total_need - selected < not_use_hour) {
                                    item.put("use_hour", total_need - selected);
                                    item.put("not_use_hour", not_use_hour - (total_need - selected));

                                } else {
                                    item.put("use_hour", not_use_hour);
                                    item.put("not_use_hour", 0);

                                }

                                returnList.remove(position);
                                returnList.add(position, item);
                                refreshItems(returnList);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        /**
         * Inflates with the parent for its layout params but does not attach the view, because
         * RecyclerView attaches it itself.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_new_leave_agent_apply_comp_list, parent, false);
            return new LeaveAgentViewHolder(itemView);
        }
    }

}
