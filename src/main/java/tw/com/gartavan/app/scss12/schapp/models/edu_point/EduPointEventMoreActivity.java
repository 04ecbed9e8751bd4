/*
 * Fetches and lists the points events in a RecyclerView, with an end-side navigation drawer beside
 * the list. initPage shows a progress dialog, attaches the toolbar, finds the views, wires the
 * drawer close button and then calls loadEvents. loadEvents sends a selectEvent request with
 * status "1" through EduPointService, with this activity as the callback. A "select_event" success
 * goes to bindEventList, which dismisses the dialog, updates the count text and rebuilds
 * eventList. The inner EventAdapter reads that list to draw each card. A failure dismisses the
 * dialog and shows the server message instead.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EduPointService;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import adapter.ClsListAdapter;

import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EduPointEventMoreActivity extends AppCompatActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name (the text after the last dot), used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private AccountData accountData;
    private EventAdapter eventAdapter;
    private ProgressDialog progressDialog;

    private int selectedIndex = 0;
    /**
     * This list is replaced, not cleared, on each load. EventAdapter reads the field on every
     * call, so it always sees the current list.
     */
    private ArrayList<JSONObject> eventList = new ArrayList<>();

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ClsListAdapter navAdapter;
    private ImageView closeButton;
    private RecyclerView navRecycler;
    private RecyclerView eventRecycler;

    /**
     * Shows the number of events in the last loaded result.
     */
    TextView countText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with the shared SchoolApp before inflating the layout.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_event_more);

        initPage();

    }

    @Override
    public void onSuccess(JSONArray result, String serviceName, JSONObject logData) throws JSONException {
        AppLog.log(className, "ApiName = " + serviceName + " para = " + result);
        AppLog.log(className, "ApiName = " + serviceName + " extra = " + logData);
        // Only results tagged "select_event" are bound; other service names are logged and
        // ignored. A JSONException from binding goes back to the caller.
        switch (serviceName) {
            case "select_event":
                bindEventList(result);
                break;
        }
    }


    @Override
    public void onFailure(JSONObject result, String serviceName) {
        try {
            // Dismisses the dialog opened in initPage so the error dialog is not hidden behind it.
            progressDialog.dismiss();
            String errorString = (result.has("message")) ? result.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. "E01:Bad token" becomes "Bad token", and a
            // message with no colon stays whole because indexOf gives -1.
            errorString = errorString.substring(errorString.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Errors while showing the dialog are only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {
        // ActionListener confirm opens the end-side drawer.
        drawerLayout.openDrawer(GravityCompat.END);
    }


    private void initPage() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        // Both adapters are created before findViews so the recycler views can be given them
        // straight away.
        eventAdapter = new EventAdapter(this);
        navAdapter = new ClsListAdapter(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // The dialog stays up until bindEventList or onFailure dismisses it.
        progressDialog.show();

        // The views must be found before setupDrawerToggle uses closeButton. loadEvents runs last
        // so the result has views and an adapter to update.
        setupTopFragment();
        findViews();
        setupDrawerToggle();
        loadEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the "index" extra on each resume and passes it to the drawer adapter for
        // highlighting.
        loadSelectedIndex();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reuses the close button's handler so the drawer is closed whenever the activity leaves
        // the foreground.
        closeButton.performClick();
    }

    private void loadSelectedIndex() {
        selectedIndex = getIntent().getIntExtra("index", 0);
        navAdapter.setSelectedIndex(selectedIndex);
    }

    private void bindEventList(JSONArray data) throws JSONException {
        // Dismissing first clears the spinner even if a row below throws a JSONException.
        progressDialog.dismiss();

        // For three events the header reads "積點活動(3)".
        String countString = String.format("積點活動(%d)", data.length());
        countText.setText(countString);

        // A fresh list avoids duplicating rows when a new result is bound.
        eventList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject newRow = data.getJSONObject(i);
            eventList.add(newRow);
        }
        // A full refresh is used because the whole list has been replaced.
        eventAdapter.notifyDataSetChanged();
    }


    private void findViews() {
        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.navigationView);
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;
        closeButton = findViewById(R.id.nav_closeBtn);

        navRecycler = findViewById(R.id.nav_RecyclerView);
        navRecycler.setLayoutManager(new LinearLayoutManager(this));
        navRecycler.setAdapter(navAdapter);

        eventRecycler = findViewById(R.id.eventRecyclerView);
        // The event list gets its own vertical layout manager, separate from the drawer list.
        eventRecycler.setLayoutManager(new LinearLayoutManager(this));
        eventRecycler.setAdapter(eventAdapter);

        countText=findViewById(R.id.eventCountText);
    }

    private void setupDrawerToggle() {
        // A click closes the drawer only if it is open; onPause triggers this same handler.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

    }

    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar fragment to an empty container and replaces an existing one.
        // commitAllowingStateLoss still commits after state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("我的 i 點", 401));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("我的 i 點", 401));
            ft.commitAllowingStateLoss();
        }
    }


    protected void loadEvents() {
        try {
            JSONObject para = new JSONObject();
            // Only the "status" filter, set to "1", is sent. The base URL and access token come
            // from SchoolApp.
            para.put("status", "1");
            EduPointService service = new EduPointService(this);
            service.selectEvent(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            // If building or sending the request fails, the exception is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled: it finishes the activity and is consumed. Repeat
        // events from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();  // 執行上一頁
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner, non-static class, so it reads the enclosing activity's eventList field directly
     * instead of keeping its own copy.
     */
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {

            // Reads the live field, so the count matches whichever list bindEventList last
            // assigned.
            return eventList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            EventViewHolder holder = (EventViewHolder) rawHolder;
            JSONObject currentRow = eventList.get(position);

            String actTitle = currentRow.optString("name");

            String sdate = currentRow.optString("sdate");
            String edate = currentRow.optString("edate");

            // Both ends of the date range use pattern "72" and are joined with "~".
            String datePeriod = String.format("%s~%s", DateTools.formatWithPattern(sdate, true, "72"), DateTools.formatWithPattern(edate, true, "72"));

            int points = currentRow.optInt("points");

            String actContent = currentRow.optString("memo");

            String pointRole = currentRow.optString("point_role");

            holder.titleText.setText(actTitle);

            // the "new" tag is shown only for events that started within the last 7 days
            try {
                // Compares the first eight characters of sdate with an eight-character current
                // timestamp.
                if (DateTools.daysBetween(sdate.substring(0, 8), DateTools.currentTimestamp(8)) > 7) {
                    holder.newTagText.setVisibility(View.GONE);
                } else {
                    holder.newTagText.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                // On a ParseException the tag keeps whatever visibility the recycled view already
                // had.
                e.printStackTrace();
            }

            // An empty point_role shows all four role tags. Otherwise each tag is set to visible
            // or gone on its own, because recycled holders keep the state of earlier rows.
            if (pointRole.equals("")) {
                holder.parTagText.setVisibility(View.VISIBLE);
                holder.stdTagText.setVisibility(View.VISIBLE);
                holder.teaTagText.setVisibility(View.VISIBLE);
                holder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                // The role tests are substring checks. "std,sch" shows the student and teacher
                // tags and hides the parent and public ones. The "sch" code drives teaTagText.
                if (pointRole.contains("par")) {
                    holder.parTagText.setVisibility(View.VISIBLE);
                } else {
                    holder.parTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("std")) {
                    holder.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    holder.stdTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("sch")) {
                    holder.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    holder.teaTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("crd")) {
                    holder.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    holder.crdTagText.setVisibility(View.GONE);
                }
            }

            holder.dateText.setText(datePeriod);
            holder.pointText.setText(String.valueOf(points));
            holder.contentText.setText(actContent);

            // The go button is always hidden on this list.
            holder.goCard.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself. The parent
            // is passed only for layout parameters.
            View v = inflater.inflate(R.layout.models_edu_point_self_event_item, parent, false);

            return new EventViewHolder(v);
        }

        /**
         * Looks up each card view once per holder so binding does no further findViewById calls.
         */
        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView layoutCard;
            TextView titleText;
            TextView newTagText;
            TextView dateText;
            TextView pointText;
            TextView contentText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            CardView goCard;

            EventViewHolder(View itemView) {
                super(itemView);
                layoutCard = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                newTagText = itemView.findViewById(R.id.newTagText);
                dateText = itemView.findViewById(R.id.dateText);
                pointText = itemView.findViewById(R.id.pointText);
                contentText = itemView.findViewById(R.id.contentText);
                stdTagText = itemView.findViewById(R.id.stdTagText);
                parTagText = itemView.findViewById(R.id.parTagText);
                teaTagText = itemView.findViewById(R.id.teaTagText);
                crdTagText = itemView.findViewById(R.id.crdTagText);
                goCard = itemView.findViewById(R.id.goBtn);
            }
        }
    }
}
