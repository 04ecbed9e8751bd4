/*
 * Shows the signed-in user the venue bookings still awaiting review, grouped under date headers,
 * and lets them approve or reject each one. onCreate sends two requests: one for the pending
 * booking records (scadat) and one for the semester's lesson periods. onSuccess routes each answer
 * by API name, and the shared fields scadats, displayItems, lessons and selectedId carry data
 * between those answers and the two list adapters. An approve or reject tap records selectedId,
 * asks for confirmation and sends updateCheck. A "classmgt_scadat_by_check" answer of "1" rebuilds
 * the list locally; any other answer opens a dialog listing the conflicting reservations, from
 * which the booking can still be rejected.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassMgtApi;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class Classmgt_verification extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag, taken after the last dot; for example
     * "a.b.Classmgt_verification" becomes "Classmgt_verification".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final JSONArray pendingArray = new JSONArray();
    private SchoolApp session;
    private AlleTextView noDataView;
    private ListView listView;
    private ScheduleAdapter scheduleAdapter;
    /**
     * Keeps the whole last scadat response, so refreshAfterReview can filter it again without a
     * new request.
     */
    private JSONArray scadats;
    private ProgressDialog loadingDialog;
    private AccountData userInfo;
    /**
     * Two row kinds: 0 for booking rows and 1 for date headers. This must cover every value
     * getItemViewType returns.
     */
    private final int maxViewTypes = 2;
    /**
     * Holds header objects and booking records mixed together, in display order. It is replaced on
     * each rebuild rather than cleared; ScheduleAdapter reads the field on every call, so it
     * always sees the current list.
     */
    private ArrayList<JSONObject> displayItems = new ArrayList<>();
    /**
     * Backs ReservedAdapter in the conflict dialog; it is refilled each time that dialog opens.
     */
    private final ArrayList<JSONObject> reservedItems = new ArrayList<>();
    /**
     * Access value for "web-classmgt". It is always compared as "4".equals(roleCode), so a null
     * value from the store simply fails the comparison.
     */
    private String roleCode = "";
    /**
     * Id of the booking whose approve or reject button was tapped last. refreshAfterReview and the
     * conflict dialog's reject button both read it, and it stays 0 until a button is tapped.
     */
    private int selectedId;
    /**
     * Lesson periods from the "lesson" answer. Rows bound before that answer arrives get no lesson
     * name.
     */
    private JSONArray lessons = new JSONArray();


    /**
     * Closes the screen; the back key and onReset2 both end up here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Opens ClassmgtActivity on top of this screen without finishing it.
     */
    @Override
    public void onConfirm() {
        Intent intent = new Intent(Classmgt_verification.this, ClassmgtActivity.class);
        startActivity(intent);
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Only logs the failed call and its parameters; no view state changes here.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log("fail", "ApiName = " + apiName + " para = " + para);
    }

    /**
     * The order of steps matters here. The loading dialog shows first and is dismissed only in
     * onScadatsLoaded. initViews runs before any request, so scheduleAdapter and noDataView exist
     * when the answers arrive. userInfo and roleCode are loaded before the requests, because both
     * the request body and the list filter read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_classmgt_verification);
        session = SchoolApp.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        initViews();
        setupTitleFragment();

        // Any exception from the repositories or the requests is only printed; the screen stays as
        // initialised, with the loading dialog still showing.
        try {
            AccountRepository accountRepository = AccountRepository.getInstance(this);
            userInfo = accountRepository.getAccount();

            ModuleAuthStore moduleAuthStore = ModuleAuthStore.getInstance(this);
            roleCode = moduleAuthStore.getAuth("web-classmgt");
            // Two requests are in flight at once, and their answers may arrive in either order.
            // onSuccess handles each on its own.
            requestVerifyList();
            requestSemesterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first back press (repeat count 0) goes to onCancel and is consumed. Held-key
     * repeats and all other keys go to the default handling.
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
     * Asks for the lesson periods of the account's school year and semester (seyear, sesem,
     * dbschema); the answer comes back as "lesson" and fills lessons.
     */
    protected void requestSemesterInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("seyear", userInfo.getSeyear());
            jsonObject.put("sesem", userInfo.getSesem());
            jsonObject.put("dbschema", userInfo.getSchno());
            new ScoreMgtApi(this).getLesson(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on apiName. The declared JSONException lets a malformed answer, such as an empty
     * array under "classmgt_scadat_by_check", leave this method before any view is touched.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {
        AppLog.log("success", "ApiName = " + apiName + " para = " + response + " extra = " + para);
        switch (apiName) {
            case "lesson":
                lessons = response;
                break;
            case "classmgt_scadat":
                onScadatsLoaded(response);
                break;
            case "classmgt_scadat_by_check":
                // Reads "value" from the first element; if the key is missing the value is "",
                // which takes the conflict branch.
                String value = response.getJSONObject(0).has("value") ? response.getJSONObject(0).getString("value") : "";
                // Only the exact string "1" counts as success. The list is rebuilt before the
                // toast appears.
                if (value.equals("1")) {
                    refreshAfterReview();
                    Toast.makeText(this, R.string.classmgt_review_success, Toast.LENGTH_SHORT).show();
                } else {
                    // the review was refused because of conflicting reservations
                    showReservedDialog(para);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the conflict dialog from para. The first entry of error_scadats supplies the time
     * range, and the first of its reserved_scadats supplies the place. Every reserved entry is
     * listed through ReservedAdapter. Reject opens a second confirmation with status "2" for
     * selectedId and closes this dialog; cancel only closes it.
     */
    private void showReservedDialog(JSONObject para) {

        View mView = LayoutInflater.from(Classmgt_verification.this).inflate(R.layout.dialog_models_classmgt_verification, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Declared final and created before the listeners are set, so the click handlers can
        // capture it and dismiss it.
        final AlertDialog dialog;

        builder.setCancelable(true);
        builder.setView(mView);


        AlleTextView time = mView.findViewById(com.youth.banner.R.id.time);
        AlleTextView place = mView.findViewById(R.id.place);
        ListView reservedList = mView.findViewById(R.id.listview);
        LinearLayout rejectButton = mView.findViewById(R.id.reject);
        LinearLayout cancelButton = mView.findViewById(R.id.cancel);

        dialog = builder.create();

        try {
            JSONArray errorScAdats = para.getJSONArray("error_scadats");
            JSONObject errorScAdat = errorScAdats.optJSONObject(0);
            JSONArray reservedScAdats = errorScAdat.getJSONArray("reserved_scadats");
            String stime = errorScAdats.getJSONObject(0).has("stime") ? errorScAdats.getJSONObject(0).getString("stime") : "";
            String endTime = errorScAdats.getJSONObject(0).has("etime") ? errorScAdats.getJSONObject(0).getString("etime") : "";
            String placeValue = reservedScAdats.getJSONObject(0).has("preclassname") ? reservedScAdats.getJSONObject(0).getString("preclassname") : "";
            // stime and etime must be HHMM strings of at least four characters; for example,
            // "0810" and "0930" become "08:10-09:30".
            time.setText(String.format("%s:%s-%s:%s", stime.substring(0, 2), stime.substring(2, 4), endTime.substring(0, 2), endTime.substring(2, 4)));
            place.setText(placeValue);
            // Cleared before refilling, so opening the dialog again does not stack entries from an
            // earlier conflict.
            reservedItems.clear();
            for (int i = 0; i < reservedScAdats.length(); i++) {
                reservedItems.add(reservedScAdats.getJSONObject(i));
            }
            reservedList.setAdapter(new ReservedAdapter(Classmgt_verification.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects the same booking that started this flow, since selectedId was set when
                // its row button was tapped.
                confirmReview("2", selectedId);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Updates the list without a new request. The selected record is marked lsnsubchk "1" in
     * scadats, and the same filter used by onScadatsLoaded is run again, so the record no longer
     * passes and drops out. Both filters must stay identical, or the list will differ after a
     * review.
     */
    private void refreshAfterReview() throws JSONException {
        displayItems = new ArrayList<>();
        // mark the reviewed item so it drops out of the pending list
        for (int i = 0; i < scadats.length(); i++) {
            JSONObject data = scadats.getJSONObject(i);
            if (selectedId == data.getInt("id")) {
                data.put("lsnsubchk", "1");
                scadats.put(i, data);
            }
        }
        // A header is added only when the date changes between consecutive kept records, so
        // grouping depends on the order of the response. Dates A, A, B, A give header A, two
        // records, header B, one record, then header A again.
        String dateHeader = "";
        for (int i = 0; i < scadats.length(); i++) {
            JSONObject data = scadats.getJSONObject(i);
            // Keeps a record only if lsnsubchk is "0" and the role code is "4", or chkteaid equals
            // the user id as text. For example, chkteaid 57 becomes "57" and matches a user id of
            // "57". A missing chkteaid becomes "0".
            if ("0".equals(data.getString("lsnsubchk")) && ("4".equals(roleCode)
                    || String.valueOf(data.has("chkteaid") ? data.getInt("chkteaid") : 0).equals(userInfo.getUserid()))) {
                if (!dateHeader.equals(data.getString("scadat_date"))) {
                    dateHeader = data.getString("scadat_date");
                    JSONObject header = new JSONObject();
                    // getItemViewType only checks that the key exists, so the value true itself is
                    // never read.
                    header.put("isHeader", true);
                    header.put("date", data.getString("scadat_date"));
                    displayItems.add(header);
                }
                displayItems.add(data);
            }
        }
        // An empty list shows the no-data view instead of an empty list.
        if (displayItems.size() < 1) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the first load. It keeps the response in scadats for later local refreshes and
     * builds displayItems with the same filter and header rule as refreshAfterReview. Dismissing
     * the loading dialog happens only here.
     */
    private void onScadatsLoaded(JSONArray response) throws JSONException {
        displayItems = new ArrayList<>();
        this.scadats = response;
        String dateHeader = "";
        for (int i = 0; i < response.length(); i++) {
            JSONObject data = response.getJSONObject(i);
            if ("0".equals(data.getString("lsnsubchk")) && ("4".equals(roleCode)
                    || String.valueOf(data.has("chkteaid") ? data.getInt("chkteaid") : 0).equals(userInfo.getUserid()))) {
                if (!dateHeader.equals(data.getString("scadat_date"))) {
                    dateHeader = data.getString("scadat_date");
                    JSONObject header = new JSONObject();
                    header.put("isHeader", true);
                    header.put("date", data.getString("scadat_date"));
                    displayItems.add(header);
                }
                displayItems.add(data);
            }
        }
        if (displayItems.size() < 1) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        scheduleAdapter.notifyDataSetChanged();
        loadingDialog.dismiss();
    }

    private void initViews() {
        noDataView = findViewById(R.id.nodata);
        listView = findViewById(R.id.listView);

        scheduleAdapter = new ScheduleAdapter(this);
        listView.setAdapter(scheduleAdapter);
    }

    /**
     * Adds the toolbar fragment the first time, or replaces one already in the container, so two
     * toolbars never stack. The label is the title string with a fixed suffix.
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentContainer = fm.findFragmentById(R.id.modeltopLayout);
        String label = getString(R.string.classmgt_title_verify).concat("-預約審核");
        if (fragmentContainer == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment
                    .newCustomInstanceWithMenuText(label, 0, "管理"));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment
                    .newCustomInstanceWithMenuText(label, 0, "管理"));
            ft.commit();
        }
    }

    /**
     * Asks before sending anything. Only the positive button calls updateCheck, with a one-element
     * scadat_ids array and the given status. The negative button has no listener and just closes
     * the dialog. The message text depends on whether status is "1"; any other value gets the
     * second message. The answer is handled in onSuccess.
     */
    private void confirmReview(final String status, final int scadatId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(status.equals("1") ? "確定要核准此場地申請？" : "確定要退回此場地申請？");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray scadatIds = new JSONArray();
                    scadatIds.put(scadatId);
                    jsonObject.put("scadat_ids", scadatIds);
                    jsonObject.put("status", status);
                    new ClassMgtApi(Classmgt_verification.this).updateCheck(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Builds the query for pending records: constant scadat_date and scadat_date_end bounds,
     * lsnsubchk "0", chkstatus "1" and is_unsigned "1". The answer, "classmgt_scadat", is filtered
     * again on the client in onScadatsLoaded.
     */
    private void requestVerifyList() throws JSONException {
        JSONObject query = new JSONObject();
        DateTools.currentTimestamp(8);
        query.put("scadat_date", "19110101");
        query.put("scadat_date_end", "29991231");
        query.put("lsnsubchk", "0");
        query.put("chkstatus", "1");
        query.put("is_unsigned", "1");
        new ClassMgtApi(this).selectScadat(session.getTargetUrlBase(), query, session.getAccessToken());
    }

    /**
     * Renders displayItems, which is read from the outer class on every call. The two view types
     * keep a recycled header view from being reused for a booking row, and the other way round.
     */
    class ScheduleAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return maxViewTypes;
        }

        @Override
        public int getItemViewType(int position) {
            // A row is a header (type 1) exactly when its object has an "isHeader" key; every
            // other row is a booking (type 0).
            return ((JSONObject) getItem(position)).has("isHeader") ? 1 : 0;
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int i) {
            return displayItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates a layout only when no recycled view is given, and caches the looked-up children
         * in an ItemHolder kept as the view's tag. Because recycling respects view types, the tag
         * always holds a holder for the matching row kind.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int viewType = getItemViewType(i);
            ItemHolder holder;
            switch (viewType) {
                case 0:
                    if (view == null) {
                        holder = new ItemHolder();
                        view = inflater.inflate(R.layout.models_classmgt_list_item, viewGroup, false);
                        holder.setStartTime(view.findViewById(R.id.stime));
                        holder.setEndTime(view.findViewById(R.id.etime));
                        holder.setPlace(view.findViewById(R.id.place));
                        holder.setApplicant(view.findViewById(R.id.applicant));
                        holder.setApplicantPhone(view.findViewById(R.id.applicant_phone_extension));
                        holder.setApplicationTime(view.findViewById(R.id.application_time));
                        holder.setTitle(view.findViewById(com.youth.banner.R.id.title));
                        holder.setPassList(view.findViewById(R.id.passlist));
                        holder.setManager(view.findViewById(R.id.manager));
                        holder.setStatus(view.findViewById(R.id.status));
                        holder.setController(view.findViewById(R.id.controller));
                        holder.setRejectButton(view.findViewById(R.id.reject));
                        holder.setApproveButton(view.findViewById(R.id.approve));
                        holder.setMemo(view.findViewById(R.id.memo));

                        view.setTag(holder);
                    } else {
                        holder = (ItemHolder) view.getTag();
                    }
                    // Captured by the button listeners below, so each listener acts on the record
                    // bound in this call.
                    JSONObject data = (JSONObject) getItem(i);
                    AppLog.log(tag, "data = " + data);
                    try {
                        String startTime = "";
                        if (data.has("stime")) {
                            // Cuts an HHMM value into HH:MM; for example, "1330" becomes "13:30".
                            // The result is also used below to match lesson start times.
                            startTime = data.getString("stime").substring(0, 2).concat(":").concat(data.getString("stime").substring(2, 4));
                        }
                        String endTime = "";
                        if (data.has("etime")) {
                            endTime = data.getString("etime").substring(0, 2).concat(":").concat(data.getString("etime").substring(2, 4));
                        }
                        String place = "";
                        if (data.has("preclassname")) {
                            place = data.getString("preclassname");
                        }
                        String applicant = "";
                        if (data.has("creator")) {
                            applicant = data.getString("creator");
                        }
                        String applicantPhone = "";
                        if (data.has("schextn")) {
                            applicantPhone = data.getString("schextn");
                        }
                        String applyTime = "";
                        if (data.has("con_time")) {
                            applyTime = DateTools.formatWithPattern(data.getString("con_time"), false, "8");
                        }
                        String title = "";
                        if (data.has("title")) {
                            title = data.getString("title");
                        }
                        String memo = "";
                        if (data.has("memo")) {
                            memo = data.getString("memo");
                        }
                        String con_module = "";
                        if (data.has("con_module")) {
                            con_module = data.getString("con_module");
                        }
                        // Starts as the "none" string. The first school name replaces it, and each
                        // later name is appended after "、"; names A then B give "A、B". Names are
                        // collected from the schs list of every participant.
                        String passList = getString(R.string.classmgt_none);
                        if (applicantPhone.length() > 0) {
                            // The bracketed extension label is added only when an extension
                            // exists, so an empty extension stays blank.
                            applicantPhone = "【".concat(getString(R.string.classmgt_ext_phone)).concat(applicantPhone).concat("】");
                        }
                        if (data.has("participants")) {
                            JSONArray participants = data.getJSONArray("participants");
                            if (participants.length() > 0) {
                                for (int ki = 0; ki < participants.length(); ki++) {
                                    JSONObject participant = participants.getJSONObject(ki);
                                    if (participant.has("schs")) {
                                        JSONArray schs = participant.getJSONArray("schs");
                                        for (int li = 0; li < schs.length(); li++) {
                                            JSONObject sch = schs.getJSONObject(li);
                                            if (sch.has("name")) {
                                                passList = passList.equals(getString(R.string.classmgt_none)) ?
                                                        sch.getString("name") : passList.concat("、").concat(sch.getString("name"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String manager = getString(R.string.classmgt_unset);
                        if (data.has("manage_teaname")) {
                            manager = data.getString("manage_teaname");
                        }
                        String status = "";
                        // Maps lsnsubchk values "0" to "3" to status strings; any other value
                        // leaves the status blank.
                        if (data.has("lsnsubchk")) {
                            switch (data.getString("lsnsubchk")) {
                                case "0":
                                    status = getString(R.string.classmgt_application);
                                    break;
                                case "1":
                                    status = getString(R.string.classmgt_approved);
                                    break;
                                case "2":
                                    status = getString(R.string.classmgt_returned);
                                    break;
                                case "3":
                                    status = getString(R.string.classmgt_logout);
                                    break;
                            }
                        }
                        String lessonName = "";
                        // Visibility is set on every bind, because a recycled row may still carry
                        // the previous record's visibility.
                        if (memo.equals("")) {
                            holder.getMemo().setVisibility(View.GONE);
                        } else {
                            holder.getMemo().setVisibility(View.VISIBLE);
                        }
                        // bookings from the lesson module show the name of the lesson period starting at the same time
                        if (con_module.equals("web-lsnmgt")) {
                            // Compares each lesson's stime, in HH:MM form, with the row's start
                            // time. The last matching lesson wins, and its name gets a leading
                            // space to separate it from the place.
                            for (int li = 0; li < lessons.length(); li++) {
                                String st = lessons.getJSONObject(li).getString("stime");
                                String start = st.substring(0, 2).concat(":").concat(st.substring(2, 4));
                                if (start.equals(startTime)) {
                                    lessonName = " " + lessons.getJSONObject(li).getString("name");

                                }
                            }
                        }
                        holder.getStartTime().setText(startTime);
                        holder.getEndTime().setText(endTime);
                        // Puts the place in bold and the lesson name underlined, followed by the
                        // manager, and renders the result as HTML.
                        String htmlText = String.format("<strong>%s</strong><u>%s</u> - 管理人%s", place, lessonName, manager);
                        holder.getPlace().setText(Html.fromHtml(htmlText));
                        holder.getApplicant().setText(applicant);
                        holder.getApplicantPhone().setText(applicantPhone);
                        holder.getApplicationTime().setText(applyTime.concat(" 申請"));
                        holder.getTitle().setText(title);
                        holder.getMemo().setText(memo);
                        holder.getPassList().setText(passList);
                        holder.getManager().setText(manager);
                        holder.getStatus().setText(status);
                        holder.getController().setVisibility(View.VISIBLE);
                        // Listeners are bound again on every bind, so a recycled row acts on its
                        // current record. selectedId is set before the confirmation, so a later
                        // refresh or conflict dialog knows which record was acted on.
                        holder.getRejectButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    selectedId = data.getInt("id");
                                    confirmReview("2", data.getInt("id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        holder.getApproveButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    selectedId = data.getInt("id");
                                    confirmReview("1", data.getInt("id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    if (view == null) {
                        holder = new ItemHolder();
                        view = inflater.inflate(R.layout.models_classmgt_verification_item, viewGroup, false);
                        holder.setDateHeader(view.findViewById(R.id.lsn_date));
                        view.setTag(holder);
                    } else {
                        holder = (ItemHolder) view.getTag();
                    }
                    try {
                        String unixTime = ((JSONObject) getItem(i)).getString("date");
                        // An empty date stays empty; any other value is formatted by DateTools
                        // before it is shown.
                        unixTime = unixTime.equals("") ? "" : DateTools.formatWithPattern(unixTime, false, "92");
                        holder.getDateHeader().setText(unixTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return view;
        }

        /**
         * One holder class serves both row kinds; header rows fill only dateHeader, and booking
         * rows fill the rest.
         */
        class ItemHolder {
            private LinearLayout controller, rejectButton, approveButton;
            private AlleTextView startTime, endTime, place,
                    applicant, applicantPhone, applicationTime, title, passList,
                    dateHeader, manager, status, memo;

            LinearLayout getController() {
                return controller;
            }

            void setController(LinearLayout controller) {
                this.controller = controller;
            }

            LinearLayout getRejectButton() {
                return rejectButton;
            }

            void setRejectButton(LinearLayout rejectButton) {
                this.rejectButton = rejectButton;
            }

            LinearLayout getApproveButton() {
                return approveButton;
            }

            void setApproveButton(LinearLayout approveButton) {
                this.approveButton = approveButton;
            }

            AlleTextView getStartTime() {
                return startTime;
            }

            void setStartTime(AlleTextView startTime) {
                this.startTime = startTime;
            }

            AlleTextView getEndTime() {
                return endTime;
            }

            void setEndTime(AlleTextView endTime) {
                this.endTime = endTime;
            }

            AlleTextView getPlace() {
                return place;
            }

            void setPlace(AlleTextView place) {
                this.place = place;
            }

            AlleTextView getApplicant() {
                return applicant;
            }

            void setApplicant(AlleTextView applicant) {
                this.applicant = applicant;
            }

            AlleTextView getApplicantPhone() {
                return applicantPhone;
            }

            void setApplicantPhone(AlleTextView applicantPhone) {
                this.applicantPhone = applicantPhone;
            }

            AlleTextView getApplicationTime() {
                return applicationTime;
            }

            void setApplicationTime(AlleTextView applicationTime) {
                this.applicationTime = applicationTime;
            }

            AlleTextView getTitle() {
                return title;
            }

            void setTitle(AlleTextView title) {
                this.title = title;
            }

            AlleTextView getPassList() {
                return passList;
            }

            void setPassList(AlleTextView passList) {
                this.passList = passList;
            }

            AlleTextView getDateHeader() {
                return dateHeader;
            }

            void setDateHeader(AlleTextView dateHeader) {
                this.dateHeader = dateHeader;
            }

            AlleTextView getManager() {
                return manager;
            }

            void setManager(AlleTextView manager) {
                this.manager = manager;
            }

            AlleTextView getStatus() {
                return status;
            }

            void setStatus(AlleTextView status) {
                this.status = status;
            }

            AlleTextView getMemo() {
                return memo;
            }

            void setMemo(AlleTextView memo) {
                this.memo = memo;
            }
        }
    }

    /**
     * Lists the conflicting reservations in the dialog, reading the shared reservedItems on every
     * call.
     */
    class ReservedAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ReservedAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return reservedItems.size();
        }

        @Override
        public Object getItem(int i) {
            return reservedItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ReservedHolder holder;
            // Inflates a layout only when no recycled view is given, and keeps the found children
            // in a ReservedHolder stored as the view's tag.
            if (view == null) {
                holder = new ReservedHolder();
                view = inflater.inflate(R.layout.models_classmgt_list_item2, viewGroup, false);
                holder.setTime(view.findViewById(com.youth.banner.R.id.time));
                holder.setStatus(view.findViewById(R.id.status));
                holder.setPlace(view.findViewById(R.id.place));
                holder.setSubtitle(view.findViewById(R.id.subtitle));
                view.setTag(holder);
            } else {
                holder = (ReservedHolder) view.getTag();
            }

            JSONObject data = (JSONObject) getItem(i);
            AppLog.log(tag, "data = " + data);
            try {
                // Each reserved entry is expected to carry HHMM stime and etime values of at least
                // four characters, because both are cut into an HH:MM-HH:MM range below.
                String stime = data.has("stime") ? data.getString("stime") : "";
                String etime = data.has("etime") ? data.getString("etime") : "";
                String place = data.has("preclassname") ? data.getString("preclassname") : "";
                String creator = data.has("creator") ? data.getString("creator") : "";
                // A missing extension is shown as the literal "無" inside the bracketed suffix
                // after the creator's name.
                String schextn = data.has("schextn") ? data.getString("schextn") : "無";
                holder.getTime().setText(String.format("%s:%s-%s:%s", stime.substring(0, 2), stime.substring(2, 4), etime.substring(0, 2), etime.substring(2, 4)));
                holder.getPlace().setText(place);

                holder.getSubtitle().setText(String.format("%s【分機：%s】", creator, schextn));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Caches the row's child views so a recycled row does not look them up again.
         */
        class ReservedHolder {
            private AlleTextView time;
            private AlleTextView status;
            private AlleTextView place;
            private AlleTextView subtitle;


            AlleTextView getPlace() {
                return place;
            }

            void setPlace(AlleTextView place) {
                this.place = place;
            }

            AlleTextView getSubtitle() {
                return subtitle;
            }

            void setSubtitle(AlleTextView subtitle) {
                this.subtitle = subtitle;
            }

            AlleTextView getTime() {
                return time;
            }

            void setTime(AlleTextView time) {
                this.time = time;
            }

            void setStatus(AlleTextView status) {
                this.status = status;
            }
        }
    }
}
