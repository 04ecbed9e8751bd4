/*
 * Shows, for one class and one day, each student's parent-signature status, and lets the user send
 * a signing reminder for that day. onCreate calls initComponents, which builds the views, toolbar,
 * date bar and list adapter and then loads the current day's list. A date picked in the date bar
 * arrives in onKeyInput, which stores it in signDate and reloads the list; tapping the notice card
 * sends a reminder for signDate. Both requests go through ClassBookApi with this activity as
 * callback, and the replies come back in onSuccess or onFailure, tagged "getSignSch" or
 * "notiSign", where the shared progress dialog is dismissed.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.model.AccountData;
import toolbar.TabCallback;
import toolbar.ToolbarFragment;
import app.util.DateTools;

import app.api.ClassBookApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;

public class CommSignActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, KeyInputListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.CommSignActivity" becomes
     * "CommSignActivity"; used as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData userData;
    private ProgressDialog pd;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private SignAdapter adapter;
    private AlleTextView clsNameText;
    private CardView notiCard;

    /**
     * Set to the initial date on first load and updated whenever the date bar reports a date, so a
     * reminder always carries the date of the day shown.
     */
    private String signDate = "";

    /**
     * The order matters: pd and the view fields must exist before setupListeners, the adapter
     * setup and loadSignList use them, and signDate is set before the first load so a reminder
     * sent before any date change uses the same day.
     */
    private void initComponents() {
        session = SchoolApp.getInstance();
        userData = AccountRepository.getInstance(this).getAccount();
        pd = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        findViews();
        setupListeners();
        setupTopFragment();
        setupDatePicker();

        adapter = new SignAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        clsNameText.setText(getIntent().getStringExtra("duty_clsname"));

        // The same DateTools.currentTimestamp(8) call gives the date bar its starting date, so the
        // first list and the bar begin on the same day.
        signDate = DateTools.currentTimestamp(8);
        loadSignList(signDate);
    }

    /**
     * Passes this activity to the DateBarFragment so that picked dates reach onKeyInput. If the
     * container already holds a fragment, for example after the activity is recreated, it is
     * replaced rather than added, so only one date bar sits in the container.
     */
    private void setupDatePicker() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment datePickerFragment = fragmentManager.findFragmentById(R.id.modelDatePickerLayout);

        if(datePickerFragment == null){
            datePickerFragment = new DateBarFragment(this, DateTools.currentTimestamp(8), "#5951cd", "1", true, "yyyy-MM-dd(E)");
            fragmentTransaction.add(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        }else{
            datePickerFragment = new DateBarFragment(this, DateTools.currentTimestamp(8), "#5951cd", "1", true, "yyyy-MM-dd(E)");
            fragmentTransaction.replace(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        }
    }

    private void findViews() {
        clsNameText = (AlleTextView) findViewById(R.id.tv_clsname);
        notiCard = (CardView) findViewById(R.id.cardview_noti);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
        notiCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotiSign();
            }
        });
    }

    /**
     * The toolbar gets this activity as its TabCallback, so its close action reaches onClose. Any
     * exception is caught and printed, so a toolbar failure does not stop initComponents.
     */
    private void setupTopFragment(){
        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

            ToolbarFragment toolbarFragment = new ToolbarFragment(this);

            if (fragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
                fragmentTransaction.commit();
            }

            toolbarFragment.setNavIcon(R.drawable.icon_chevron_left)
                    .setTitle("家長簽名");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog, which onSuccess or onFailure dismisses. The body is
     * {"method":"list","sign_date":date}. The name "getSignSch" comes back as apiName, which
     * onSuccess uses to route the reply. If filling the JSON fails, the request is still sent with
     * whatever fields were set.
     */
    private void loadSignList(String date) {
        pd.setMessage(getString(R.string.loading));
        pd.show();

        JSONObject jPara = new JSONObject();
        try {
            jPara.put("method", "list");
            jPara.put("sign_date", date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClassBookApi api = new ClassBookApi(this);
        api.selectClassSign("getSignSch", session.getTargetUrlBase(), jPara, session.getAccessToken());
    }

    /**
     * Reads the signDate field rather than taking a parameter, so the reminder always refers to
     * the day currently shown in the date bar.
     */
    private void sendNotiSign() {
        pd.setMessage(getString(R.string.loading));
        pd.show();

        JSONObject jPara = new JSONObject();
        try {
            jPara.put("sign_date", signDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClassBookApi api = new ClassBookApi(this);
        api.notifyClassSign("notiSign", session.getTargetUrlBase(), jPara, session.getAccessToken());
    }

    /**
     * Only dismisses the progress dialog. No error message is shown for either request.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_sign);

        SchoolApp.getInstance().registerActivity(this);

        initComponents();
    }

    @Override
    public void onSubmit() {

    }

    @Override
    public void onTabSelected(String title, int Index) {

    }

    /**
     * Called by the DateBarFragment with the picked date. signDate is updated before the reload so
     * that a later reminder matches the list on screen.
     */
    @Override
    public void onKeyInput(String date) {
        signDate = date;
        loadSignList(date);
    }

    @Override
    public void onSuccess(final JSONArray dataArray, final String apiName, final JSONObject extraInfo) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + dataArray +", extra = " + extraInfo);
        // Dismissed for every apiName, including "notiSign", which needs no other handling.
        pd.dismiss();

        switch (apiName) {
            case "getSignSch":
                // An empty result clears the adapter, so no rows from a previous day stay on
                // screen when the new date has no data.
                if (dataArray.length() > 0) {
                    adapter.updateData(dataArray);
                } else {
                    adapter.updateData(new JSONArray());
                }
                break;
            case "notiSign":

                break;
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * Holds the rows as one JSONArray. updateData swaps in the whole array and redraws every row,
     * so there is no per-row diffing.
     */
    public class SignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONArray signData = new JSONArray();

        private final LayoutInflater inflater;

        public SignAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void updateData(JSONArray dataArray) {
            signData = dataArray;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return signData.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            SignViewHolder holder = (SignViewHolder) genericHolder;

            try {
                JSONObject signObj = signData.optJSONObject(position);
                String seatNoStr = signObj.optString("seat_no");
                String stdNameStr = signObj.optString("name");
                String signTime = signObj.optString("sign_time");
                String parNameStr = signObj.optString("par_name");

                holder.nameText.setText(String.format("%s號 %s", seatNoStr, stdNameStr));

                // A blank sign_time, meaning empty or only whitespace, marks the row as unsigned.
                // Any other value is treated as a timestamp, formatted as MM/dd HH:mm and shown
                // with par_name in the status text.
                if (StringUtil.isBlank(signTime)) {
                    holder.statusText.setText("未簽名");
                    holder.statusText.setTextColor(Color.parseColor("#de8375"));
                    // Holders are recycled, so the time must be cleared here. Otherwise a time
                    // left from a signed row would appear on an unsigned one.
                    holder.timeText.setText("");
                } else {
                    holder.statusText.setText(String.format("%s已簽名", parNameStr));
                    holder.statusText.setTextColor(Color.parseColor("#4e46b4"));
                    holder.timeText.setText(DateTools.formatPattern(signTime, true, "MM/dd HH:mm"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_comm_sign, parent, false);
            return new SignViewHolder(view);
        }

        class SignViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, statusText, timeText;

            SignViewHolder(View itemView) {
                super(itemView);

                nameText = (AlleTextView) itemView.findViewById(R.id.tv_name);
                statusText = (AlleTextView) itemView.findViewById(R.id.tv_sign);
                timeText = (AlleTextView) itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
