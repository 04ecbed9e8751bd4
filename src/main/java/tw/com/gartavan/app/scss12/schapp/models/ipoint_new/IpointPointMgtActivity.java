/*
 * Shows one points activity to the user in two tabs. The personal tab lists the user's point
 * records. The management tab lists members by department and offers batch give, revoke and zero
 * actions. Launch data arrives as a JSON string extra, and its is_manage and is_giver flags decide
 * which controls appear. Each request shows the shared progress dialog and goes through IpointApi
 * with an api name; onSuccess and onFailure switch on that name to update lists, totals and the
 * top fragment. Member selection lives in selectedMembers, which the adapter, the select-all box
 * and the give and revoke dialogs all share.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.annotation.SuppressLint;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import adapter.PointRecordAdapter;
import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

/**
 * Receives every server response through the ApiCallback methods below, keyed by the api name
 * passed when the request was made. Back navigation arrives through onCancel from ActionListener.
 */
public class IpointPointMgtActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    CardView sendCard;
    CardView retrieveCard;

    /**
     * One dialog is shared by all requests, and every response, success or failure, dismisses it.
     * The click listener ignores taps while it shows.
     */
    private ProgressDialog progressDialog;
    private AccountData userProfile;
    private SchoolApp sessionManager;
    /**
     * Simple class name used as the log tag; the substring starts one past the last dot, so
     * a.b.IpointPointMgtActivity gives IpointPointMgtActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * School of the member list last requested. requestMemberList sets it, and the give, revoke,
     * verify-screen and record-screen flows send it along.
     */
    private String schoolNo;
    /**
     * Launch data parsed from the "data" extra. Its uuid keys every request, and its flags decide
     * whether the management button shows.
     */
    private JSONObject activityData;
    /**
     * Pending applications from getVerifyList. It stays null until that response arrives and is
     * passed as a string to the verify screen.
     */
    private JSONArray verifyList;

    private AlleTextView rationSumText;
    private AlleTextView verifySumText;
    private AlleTextView verifyHintText;

    private CheckBox selectAllCheck;
    private RecyclerView memberRecycler;
    private LinearLayout orderBy1Layout;
    private ImageView orderBy1Icon;
    private LinearLayout orderBy2Layout;
    private ImageView orderBy2Icon;
    private MemberListAdapter memberAdapter;
    /**
     * Each flag mirrors the current direction of its sort column. sortMembers sets them, and the
     * header clicks read them to flip direction.
     */
    private boolean orderBy1Ascending = false;
    private boolean orderBy2Ascending = true;
    /**
     * Members ticked in the current list, held as the same JSONObject instances the adapter shows
     * so that contains and remove match them. The list is replaced with an empty one whenever the
     * department list is rebuilt.
     */
    private List<JSONObject> selectedMembers=new ArrayList<JSONObject>();

    private LinearLayout tagLayout;
    private AlleTextView myPointTab;
    private AlleTextView pointMgtTab;
    /**
     * The highlighted tab. It is null until a tab click sets it, and updateTabStyles only runs
     * after such a click.
     */
    private AlleTextView selectedTab;
    private LinearLayout myPointLayout;
    private LinearLayout pointMgtLayout;

    private AlleTextView applyButton;
    private RecyclerView recordRecycler;
    private PointRecordAdapter pointRecordAdapter;
    private AlleTextView noDataText;
    private LinearLayout pointMgtButtonLayout;

    private AlleTextView schoolSelectText;
    private AlleTextView deptSelectText;
    /**
     * Both start empty, so the picker dialogs list nothing until the school and member responses
     * fill them.
     */
    private JSONArray schoolList = new JSONArray();
    private JSONArray deptList = new JSONArray();

    private AlleTextView listTitleText;

    /**
     * Resets both tabs to the grey idle look and then paints only the selected one blue, so these
     * steps must stay in this order. The personal layout is removed with GONE, while the
     * management layout is only made INVISIBLE and keeps its space.
     */
    private void updateTabStyles() {
        myPointTab.setTextColor(Color.parseColor("#565656"));
        myPointTab.setBackgroundColor(Color.parseColor("#eeeeee"));
        pointMgtTab.setTextColor(Color.parseColor("#565656"));
        pointMgtTab.setBackgroundColor(Color.parseColor("#eeeeee"));
        myPointLayout.setVisibility(selectedTab == myPointTab ? View.VISIBLE : View.GONE);
        pointMgtLayout.setVisibility(selectedTab == myPointTab ? View.INVISIBLE : View.VISIBLE);
        selectedTab.setTextColor(Color.parseColor("#ffffff"));
        selectedTab.setBackgroundColor(Color.parseColor("#5da8ff"));
    }

    /**
     * Back from the personal tab closes the screen; back from the management tab returns to the
     * personal tab. The management button's visibility is worked out again with the same rule as
     * initialize, because pressing the button hid it. The tab switch goes through callOnClick, so
     * it is ignored while the progress dialog shows.
     */
    private void handleBack() {
        if (selectedTab != pointMgtTab) {
            finish();
        } else {
            if (!activityData.optBoolean("is_manage") && activityData.optBoolean("is_giver")) {
                pointMgtButtonLayout.setVisibility(View.GONE);
            } else {
                pointMgtButtonLayout.setVisibility(View.VISIBLE);
            }
            myPointTab.callOnClick();
        }
    }

    /**
     * A missing or blank extra gives an empty object, so later optBoolean and optString calls read
     * false and empty values.
     */
    private void loadActivityData() {
        String data = getIntent().getStringExtra("data");
        try {
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position in deptList whose members are shown. It is kept across reloads; see
     * refreshDeptMembers.
     */
    int selectedDeptIndex=0;
    /**
     * Order matters here: activityData must be loaded before the toolbar and the flag checks read
     * it, and views must be bound before listeners are attached to them.
     */
    private void initialize() {
        sessionManager = SchoolApp.getInstance();
        userProfile = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        loadActivityData();
        this.bindViews();
        this.setupClickListeners();
        this.showTopFragment();

        pointRecordAdapter = new PointRecordAdapter(this, new ArrayList<JSONObject>());
        recordRecycler.setLayoutManager(new LinearLayoutManager(this));
        recordRecycler.setAdapter(pointRecordAdapter);

        // A giver who is not a manager never gets the management button or a member adapter.
        // Everyone else loads members. In education mode this goes through the school list first,
        // whose response picks the first school; otherwise it loads straight from the user's own
        // school.
        if (!activityData.optBoolean("is_manage") && activityData.optBoolean("is_giver")) {
            pointMgtButtonLayout.setVisibility(View.GONE);
        } else {
            pointMgtButtonLayout.setVisibility(View.VISIBLE);
            memberAdapter = new MemberListAdapter(this, new ArrayList<JSONObject>());
            memberRecycler.setLayoutManager(new LinearLayoutManager(this));
            memberRecycler.setAdapter(memberAdapter);
            if(IpointHelper.isEduMode()) {
                requestMatchSchools();
            } else {
                this.requestMemberList(userProfile.getSchno());
                schoolSelectText.setVisibility(View.GONE);
            }
            // The verify hint and the select-all box stay hidden until getVerifyList reports
            // entries and setMembers receives a non-empty list.
            verifyHintText.setVisibility(View.GONE);
            selectAllCheck.setVisibility(View.GONE);
        }

        // The personal tab's records load for every user, whichever branch ran above.
        this.requestPointRecords();
    }

    /**
     * Batch give dialog for the ticked members, with a count, an optional name list and an amount
     * field.
     */
    private void showGivePointDialog() {
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_point_new, null);
        AlertDialog.Builder dialogBuilder =new  AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dView);

        AlertDialog dialog = dialogBuilder.create();

        final CardView lessCard=dView.findViewById(R.id.cardview_less);
        final CardView plusCard=dView.findViewById(R.id.cardview_plus);
        final EditText pointNum=dView.findViewById(R.id.edit_point);
        final CardView cancelCard=dView.findViewById(R.id.cardview_cancel);
        final CardView confirmCard=dView.findViewById(R.id.cardview_confirm);
        TextView choiceCountText=dView.findViewById(R.id.tv_choice_count);
        final AlleTextView namesText=dView.findViewById(R.id.namesText);
        ImageView showBtn=dView.findViewById(R.id.showBtn);

        // The dialog is already built but is shown only when at least one member is ticked.
        // Otherwise a toast asks for a choice and nothing opens.
        if(selectedMembers.size()<=0){
            Toast.makeText(this,"請選擇人員",Toast.LENGTH_SHORT).show();
            return;
        }
        choiceCountText.setText(String.format("已選擇%d人",selectedMembers.size()));
        // Prefixes each name with a comma and then drops the first comma; for example, members A
        // and B give ",A,B" and then "A,B".
        String names="";
        for(int i=0;i<selectedMembers.size();i++){
            String name=selectedMembers.get(i).optString("teaname");
            names=names.concat(",").concat(name);
        }
        if(names.startsWith(","))names=names.substring(1);
        namesText.setText(names);

        // The give amount starts at 500. The minus button stops at 1 and the plus button has no
        // upper bound; text typed by hand is not limited.
        pointNum.setText("500");


        // Toggles the name list and swaps the eye icon to match.
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(namesText.getVisibility()==View.VISIBLE){
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                }else{
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        lessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nowpoint;
                // Text that is not an integer, including empty text, leaves the field unchanged.
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if(nowpoint>1){
                    pointNum.setText(String.valueOf(nowpoint-1));
                }
            }
        });

        plusCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int nowpoint;
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                pointNum.setText(String.valueOf(nowpoint+1));
            }
        });

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Builds one newPoint request that gives the same amount to every ticked member.
        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int point;
                try{
                    // A value that does not parse returns early, which keeps the dialog open so
                    // the user can correct it.
                    point = Integer.parseInt(pointNum.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try{
                    // One hold entry per ticked member. Each entry is stamped with schoolNo, the
                    // school last requested, and the role "sch".
                    JSONArray holdArray = new JSONArray();
                    for (JSONObject holder : selectedMembers) {
                        JSONObject item = new JSONObject();
                        item.put("hold_schno", schoolNo);
                        item.put("hold_role", "sch");
                        item.put("hold_posid", holder.optString("pos_id"));
                        item.put("hold_posname", holder.optString("pos_name"));
                        item.put("hold_idno", holder.optString("idno"));
                        item.put("hold_name", holder.optString("teaname"));
                        holdArray.put(item);
                    }
                    JSONObject parameter = new JSONObject();
                    parameter.put("method", "newPoint");
                    parameter.put("activity_uuid", activityData.optString("uuid"));
                    parameter.put("point", point);
                    parameter.put("hold_array", holdArray);
                    // The method field doubles as the api name, so the response arrives in
                    // onSuccess under "newPoint".
                    sendRequest(parameter);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed after sending, whether or not building the payload
                // succeeded.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the give dialog's layout for an application for points. The member count, dot and eye
     * button are hidden and a hint is shown, because no members are involved.
     */
    private void showRequestPointDialog() {
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_point_new, null);
        AlertDialog.Builder dialogBuilder =new  AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dView);

        AlertDialog dialog = dialogBuilder.create();

        final CardView lessCard=dView.findViewById(R.id.cardview_less);
        final CardView plusCard=dView.findViewById(R.id.cardview_plus);
        final EditText pointNum=dView.findViewById(R.id.edit_point);
        final CardView cancelCard=dView.findViewById(R.id.cardview_cancel);
        final CardView confirmCard=dView.findViewById(R.id.cardview_confirm);
        TextView choiceCountText=dView.findViewById(R.id.tv_choice_count);
        TextView hintText = dView.findViewById(R.id.tv_hint);
        TextView titleText=dView.findViewById(R.id.tv_title);
        ImageView imgDot = dView.findViewById(R.id.img_dot);
        final AlleTextView namesText=dView.findViewById(R.id.namesText);
        ImageView showBtn=dView.findViewById(R.id.showBtn);

        choiceCountText.setVisibility(View.GONE);
        imgDot.setVisibility(View.GONE);
        showBtn.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        // Starts at 100, with the same minus floor of 1 and unbounded plus as the give dialog.
        pointNum.setText("100");
        titleText.setText("申請點數");

        lessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nowpoint;
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if(nowpoint>1){
                    pointNum.setText(String.valueOf(nowpoint-1));
                }
            }
        });

        plusCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int nowpoint;
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                pointNum.setText(String.valueOf(nowpoint+1));
            }
        });

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int point;
                try{
                    point = Integer.parseInt(pointNum.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Only a positive amount is sent; zero or a negative value just closes the dialog.
                // onSuccess has no case for "newVerify", so its response only dismisses the
                // progress dialog, and the pending count refreshes at the next onResume.
                if (point > 0) {
                    requestNewVerify(point);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Batch revoke-or-zero dialog for the ticked members. It has a reason field and a zero-all box
     * that swaps the amount controls for a hint.
     */
    private void showRevokePointDialog() {
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_point_retrieve, null);
        AlertDialog.Builder dialogBuilder =new  AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dView);

        AlertDialog dialog = dialogBuilder.create();

        final CardView lessCard=dView.findViewById(R.id.cardview_less);
        final CardView plusCard=dView.findViewById(R.id.cardview_plus);
        final EditText pointNum=dView.findViewById(R.id.edit_point);
        final CardView cancelCard=dView.findViewById(R.id.cardview_cancel);
        final CardView confirmCard=dView.findViewById(R.id.cardview_confirm);
        TextView choiceCountText=dView.findViewById(R.id.tv_choice_count);
        ImageView showBtn=dView.findViewById(R.id.showBtn);
        final AlleTextView namesText=dView.findViewById(R.id.namesText);
        CheckBox zeroCheck = dView.findViewById(R.id.zeroCheck);
        final TextView hintText=dView.findViewById(R.id.hintText);
        final EditText reasonEdit=dView.findViewById(R.id.reasonEdit);
        final LinearLayout pointLayout=dView.findViewById(R.id.pointLayout);

        if(selectedMembers.size()<=0){
            Toast.makeText(this,"請選擇人員",Toast.LENGTH_SHORT).show();
            return;
        }
        choiceCountText.setText(String.format("已選擇%d人",selectedMembers.size()));
        String names="";
        for(int i=0;i<selectedMembers.size();i++){
            String name=selectedMembers.get(i).optString("teaname");
            names=names.concat(",").concat(name);
        }
        if(names.startsWith(","))names=names.substring(1);
        namesText.setText(names);

        // Starts at 0. The minus button only acts above 1, so from 0 it does nothing, and plus
        // moves the amount to 1.
        pointNum.setText("0");

        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(namesText.getVisibility()==View.VISIBLE){
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                }else{
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Checking zero-all hides the amount controls and shows the hint. The amount is still
        // parsed on confirm, but zero_point replaces it in the payload.
        zeroCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    hintText.setVisibility(View.VISIBLE);
                    pointLayout.setVisibility(View.GONE);
                }else{
                    hintText.setVisibility(View.GONE);
                    pointLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        lessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nowpoint;
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if(nowpoint>1){
                    pointNum.setText(String.valueOf(nowpoint-1));
                }
            }
        });

        plusCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int nowpoint;
                try{
                    nowpoint = Integer.parseInt(pointNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                pointNum.setText(String.valueOf(nowpoint+1));
            }
        });

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reason length is checked first: a reason over 100 characters keeps the
                // dialog open and shows a toast. An empty reason is allowed and is sent as an
                // empty memo.
                String reason = reasonEdit.getText().toString();
                if (reason.length() > 100) {
                    Toast.makeText(IpointPointMgtActivity.this, "原因上限100字", Toast.LENGTH_LONG).show();
                    return;
                }

                // Parsing runs even when zero-all is checked, so an unparsable amount stops the
                // confirm in both modes.
                int point;
                try{
                    point = Integer.parseInt(pointNum.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try{
                    JSONArray holdArray = new JSONArray();
                    for (JSONObject holder : selectedMembers) {
                        JSONObject item = new JSONObject();
                        item.put("hold_schno", schoolNo);
                        item.put("hold_role", "sch");
                        item.put("hold_posid", holder.optString("pos_id"));
                        item.put("hold_posname", holder.optString("pos_name"));
                        item.put("hold_idno", holder.optString("idno"));
                        item.put("hold_name", holder.optString("teaname"));
                        holdArray.put(item);
                    }
                    JSONObject parameter = new JSONObject();
                    parameter.put("method", "revokePoint");
                    parameter.put("activity_uuid", activityData.optString("uuid"));
                    // zero_point "1" takes the place of point, so a zero request never carries an
                    // amount.
                    if (zeroCheck.isChecked()) {
                        parameter.put("zero_point", "1");
                    } else {
                        parameter.put("point", point);
                    }
                    parameter.put("memo", reason);
                    parameter.put("hold_array", holdArray);
                    // The response is handled in onSuccess under "revokePoint".
                    sendRequest(parameter);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Uses selectedDeptIndex as it stands, so a new list reuses the last chosen position unless
     * the list is too short, when the first department is shown. A department without "list"
     * shows as empty.
     */
    private void refreshDeptMembers() {
        JSONObject selectedDept = deptList.optJSONObject(selectedDeptIndex);
        if (selectedDept == null) {
            selectedDeptIndex = 0;
            selectedDept = deptList.optJSONObject(0);
            if (selectedDept == null) selectedDept = new JSONObject();
        }
        JSONArray members;
        if (selectedDept.has("list")) {
            members = selectedDept.optJSONArray("list");
        } else {
            members = new JSONArray();
        }
        // Copies the department's members into a Java list, so sortMembers can sort them in place
        // and hand that same list to the adapter.
        List<JSONObject> memberList = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            memberList.add(members.optJSONObject(i));
        }
        // The selection is cleared because the previously ticked objects are not in the new list.
        selectedMembers = new ArrayList<JSONObject>();
        deptSelectText.setText(selectedDept.optString("dept_name").concat("    ▼"));
        // New lists open sorted by holding ascending (type 3), which also shows the arrow on the
        // holding column.
        sortMembers(memberList, 3);
        // The select-all box restarts unticked to match the empty selection.
        selectAllCheck.setChecked(false);
    }

    /**
     * Must run after setContentView, because every id is looked up in the activity layout. The
     * dialog views are looked up separately in their own inflated layouts.
     */
    private void bindViews() {
        rationSumText = (AlleTextView)findViewById(R.id.tv_count1);
        verifySumText = (AlleTextView)findViewById(R.id.tv_count2);
        verifyHintText = (AlleTextView)findViewById(R.id.tv_verify);
        schoolSelectText = (AlleTextView)findViewById(R.id.tv_select_school);
        deptSelectText = (AlleTextView)findViewById(R.id.tv_select_dept);
        selectAllCheck = (CheckBox)findViewById(R.id.checkBox_all);
        sendCard = (CardView)findViewById(R.id.linear_send);
        retrieveCard = (CardView)findViewById(R.id.linear_retrieve);

        listTitleText = (AlleTextView)findViewById(R.id.tv_list_title);
        orderBy1Layout = (LinearLayout)findViewById(R.id.linear_orderby1);
        orderBy1Icon = (ImageView)findViewById(R.id.img_orderby1);
        orderBy2Layout = (LinearLayout)findViewById(R.id.linear_orderby2);
        orderBy2Icon = (ImageView)findViewById(R.id.img_orderby2);
        memberRecycler = (RecyclerView)findViewById(R.id.recyclerView);
        tagLayout = (LinearLayout)findViewById(R.id.tag_layout);
        myPointTab = (AlleTextView)findViewById(R.id.tag_my_point);
        pointMgtTab = (AlleTextView)findViewById(R.id.tag_point_mgt);
        myPointLayout = (LinearLayout)findViewById(R.id.layout_my_point);
        pointMgtLayout = (LinearLayout)findViewById(R.id.layout_point_mgt);
        applyButton=findViewById(R.id.btn_apply);
        recordRecycler = (RecyclerView)findViewById(R.id.recyclerView2);
        noDataText = (AlleTextView)findViewById(R.id.tv_nodata);
        pointMgtButtonLayout = (LinearLayout)findViewById(R.id.btn_point_mgt);
    }

    /**
     * One listener serves every control and switches on the view id. All taps are ignored while
     * the progress dialog shows, including the callOnClick calls from handleBack and the
     * management button, so a tab switch cannot start during a load.
     */
    private void setupClickListeners() {
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onClick(View view) {
                if(progressDialog.isShowing())return;
                switch(view.getId()){
                    // Hides the button, switches to the management tab and fills the member list
                    // from the deptList already loaded, without a new request.
                    case R.id.btn_point_mgt:
                        pointMgtButtonLayout.setVisibility(View.GONE);
                        pointMgtTab.callOnClick();
                        refreshDeptMembers();
                        break;
                    // The hint becomes visible only when getVerifyList returns entries, and that
                    // same response sets the verifyList passed here.
                    case R.id.tv_verify:
                        Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointVerifyActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("verifyList", verifyList.toString());
                        intent.putExtra("schno", schoolNo);
                        startActivity(intent);
                        break;
                    // Lists schools by name with none preselected (-1). Picking one shows it and
                    // loads that school's members, which also updates schoolNo.
                    case R.id.tv_select_school:
                        String[] schoolNames = new String[schoolList.length()];
                        for (int i = 0; i < schoolList.length(); i++) {
                            schoolNames[i] = schoolList.optJSONObject(i).optString("sname");
                        }
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                                .setTitle("請選擇學校")
                                .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JSONObject selectedSchool = schoolList.optJSONObject(which);
                                        schoolSelectText.setText(selectedSchool.optString("sname").concat("    ▼"));
                                        requestMemberList(selectedSchool.optString("schno"));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("取消", null)
                                .show();
                        break;
                    // Picking a department stores its position and rebuilds the member list from
                    // deptList without a request.
                    case R.id.tv_select_dept:
                        String[] deptNames = new String[deptList.length()];
                        for (int i = 0; i < deptList.length(); i++) {
                            deptNames[i] = deptList.optJSONObject(i).optString("dept_name");
                        }
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                                .setTitle("請選擇處室")
                                .setSingleChoiceItems(deptNames, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedDeptIndex = which;
                                        refreshDeptMembers();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("取消", null)
                                .show();
                        break;
                    case R.id.linear_send:
                        showGivePointDialog();
                        break;
                    case R.id.linear_retrieve:
                        showRevokePointDialog();
                        break;
                    // Given-points column: a first tap, while its icon is hidden, sorts descending
                    // (2). Later taps flip the direction, for example descending, then ascending
                    // (1), then descending again.
                    case R.id.linear_orderby1:
                        if (orderBy1Icon.getVisibility() == View.INVISIBLE) {
                            sortMembers(memberAdapter.getMembers(), 2);
                        } else {
                            if (orderBy1Ascending) {
                                sortMembers(memberAdapter.getMembers(), 2);
                            } else {
                                sortMembers(memberAdapter.getMembers(), 1);
                            }
                        }
                        break;
                    // Holding column: a first tap, while its icon is hidden, sorts ascending (3).
                    // Later taps flip between descending (4) and ascending.
                    case R.id.linear_orderby2:
                        if (orderBy2Icon.getVisibility() == View.INVISIBLE) {
                            sortMembers(memberAdapter.getMembers(), 3);
                        } else {
                            if (orderBy2Ascending) {
                                sortMembers(memberAdapter.getMembers(), 4);
                            } else {
                                sortMembers(memberAdapter.getMembers(), 3);
                            }
                        }
                        break;
                    // The box has already toggled when this click runs, so isChecked is its new
                    // state. Ticking adds each shown member not yet selected; unticking removes
                    // each shown member. The rows then redraw their boxes.
                    case R.id.checkBox_all:
                        List<JSONObject> members = memberAdapter.getMembers();
                        boolean isChecked = selectAllCheck.isChecked();
                        for (JSONObject member : members) {
                            if (isChecked) {
                                if (!selectedMembers.contains(member)) {
                                    selectedMembers.add(member);
                                }
                            } else {
                                selectedMembers.remove(member);
                            }
                        }
                        memberAdapter.notifyMembersChanged();
                        break;
                    // The personal tab reloads the user's holding for the top fragment and the
                    // record list, then becomes the selected tab.
                    case R.id.tag_my_point:
                        requestGiveRecord(IpointHelper.accountInfo.optString("idno"), userProfile.getSchno());
                        requestPointRecords();
                        selectedTab = (AlleTextView) view;
                        updateTabStyles();
                        break;
                    // The management tab reloads the two point sums before it is restyled.
                    case R.id.tag_point_mgt:
                        requestPointByType();
                        selectedTab = (AlleTextView) view;
                        updateTabStyles();
                        break;
                    case R.id.btn_apply:
                        showRequestPointDialog();
                        break;
                }
            }
        };
        verifyHintText.setOnClickListener(onClickListener);
        schoolSelectText.setOnClickListener(onClickListener);
        deptSelectText.setOnClickListener(onClickListener);
        sendCard.setOnClickListener(onClickListener);
        retrieveCard.setOnClickListener(onClickListener);
        orderBy1Layout.setOnClickListener(onClickListener);
        orderBy2Layout.setOnClickListener(onClickListener);
        pointMgtTab.setOnClickListener(onClickListener);
        myPointTab.setOnClickListener(onClickListener);
        applyButton.setOnClickListener(onClickListener);
        // The select-all box uses a click listener rather than a checked-change listener, so
        // setChecked calls from the adapter and refreshDeptMembers do not trigger a bulk change.
        selectAllCheck.setOnClickListener(onClickListener);
        pointMgtButtonLayout.setOnClickListener(onClickListener);
    }
    
    /**
     * Puts a top fragment showing the formatted holding into the ipoint_pub_top container. It is
     * added the first time and replaced on later responses.
     */
    private void showGiveRecordFragment(String holdPoint) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ipoint_pub_top);
        IpointTopFragment topFragment = IpointTopFragment.newInstance("", userProfile, holdPoint, this);
        if (fragment == null) {
            fragmentTransaction.add(R.id.ipoint_pub_top, topFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.ipoint_pub_top, topFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Toolbar titled with the activity name. It is added on first creation and replaced when one
     * is already attached.
     */
    private void showTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment topFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            fragmentTransaction.commit();
        }
    }

    // sortType 1: orderby1 asc, 2: orderby1 desc, 3: orderby2 asc, 4: orderby2 desc
    private void sortMembers(List<JSONObject> members, int sortType) {
        // Sorts the given list in place. Inside compare it also updates the header icons and
        // direction flags, so only the chosen column shows an arrow.
        Collections.sort(members, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int rhsUsedPoint = rhs.optInt("already_give_sum");
                int lhsUsedPoint = lhs.optInt("already_give_sum");
                int rhsHoldPoint = rhs.optInt("hold_sum");
                int lhsHoldPoint = lhs.optInt("hold_sum");

                switch (sortType) {
                    case 1: // orderby1 asc
                        orderBy1Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setVisibility(View.INVISIBLE);
                        orderBy1Icon.setImageResource(R.drawable.icon_order_asc);
                        orderBy1Ascending = true;
                        // Given points ascending, ties broken by holding ascending. For example,
                        // given 10/hold 5 against given 10/hold 3 puts the hold-3 member first.
                        return rhsUsedPoint == lhsUsedPoint ? lhsHoldPoint - rhsHoldPoint : lhsUsedPoint - rhsUsedPoint;

                    case 2: // orderby1 desc
                        orderBy1Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setVisibility(View.INVISIBLE);
                        orderBy1Icon.setImageResource(R.drawable.icon_order_desc);
                        orderBy1Ascending = false;
                        // Given points descending, but ties are still broken by holding ascending.
                        return rhsUsedPoint == lhsUsedPoint ? lhsHoldPoint - rhsHoldPoint : rhsUsedPoint - lhsUsedPoint;

                    case 3: // orderby2 asc
                        orderBy1Icon.setVisibility(View.INVISIBLE);
                        orderBy2Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setImageResource(R.drawable.icon_order_asc);
                        orderBy2Ascending = true;
                        // Holding ascending, ties broken by given points descending. For example,
                        // two members holding 8 with given 2 and given 6 come out as 6, then 2.
                        return rhsHoldPoint == lhsHoldPoint ? rhsUsedPoint - lhsUsedPoint : lhsHoldPoint - rhsHoldPoint;

                    case 4: // orderby2 desc
                        orderBy1Icon.setVisibility(View.INVISIBLE);
                        orderBy2Icon.setVisibility(View.VISIBLE);
                        orderBy2Icon.setImageResource(R.drawable.icon_order_desc);
                        orderBy2Ascending = false;
                        // Holding descending, with ties again broken by given points descending.
                        return rhsHoldPoint == lhsHoldPoint ? rhsUsedPoint - lhsUsedPoint : rhsHoldPoint - lhsHoldPoint;

                    default:
                        return 0;
                }
            }
        });
        // The adapter receives the same list object, now sorted, and redraws.
        memberAdapter.setMembers(members);
    }

    /**
     * Requests a person's given and held totals; the answer updates the top fragment. Unlike the
     * other reads, it goes through selectRecord.
     */
    private void requestGiveRecord(String idno, String schno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getGiveRecord");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            parameter.put("idno", idno);
            parameter.put("schno", schno);
            new IpointApi(this).selectRecord("getGiveRecord", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only in education mode. The response fills schoolList and loads the first school's
     * members.
     */
    private void requestMatchSchools() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getMatchSchool");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            new IpointApi(this).selectPointmgt("getMatchSchool", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the two sum fields shown on the management tab.
     */
    private void requestPointByType() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getPointByType");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            new IpointApi(this).selectPointmgt("getPointByType", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user's records for the personal tab, keyed by the account identity.
     */
    private void requestPointRecords() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getPointRecord");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            parameter.put("idno", userProfile.getIdentity());
            new IpointApi(this).selectPointmgt("getPointRecord", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * schoolNo is set before the request goes out, so give and revoke payloads use this school
     * even before its list returns.
     */
    private void requestMemberList(String schno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            this.schoolNo = schno;
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getPointmgtList");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            parameter.put("schno", schno);
            new IpointApi(this).selectPointmgt("getPointmgtList", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its response drives the pending-application hint and the list handed to the verify screen.
     */
    private void requestVerifyList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getVerifyList");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            new IpointApi(this).selectPointmgt("getVerifyList", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a prepared insert payload, using its method field as the api name so the response
     * reaches the matching onSuccess case.
     */
    private void sendRequest(JSONObject parameter) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            new IpointApi(this).insertPointmgt(parameter.optString("method"), sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits an application for the given amount. The payload carries only the activity and the
     * amount, with no school or member.
     */
    private void requestNewVerify(int point) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "newVerify");
            parameter.put("activity_uuid", activityData.optString("uuid"));
            parameter.put("point", point);
            new IpointApi(this).insertPointmgt("newVerify", sessionManager.getTargetUrlBase(), parameter, userProfile.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the department's members with a tick box, given points and holding. It reads and
     * writes the activity's selectedMembers and selectAllCheck directly, so it depends on being an
     * inner class of this screen.
     */
    public class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JSONObject> members;
        private final LayoutInflater inflater;
        /**
         * Width given to each row's holding text, taken from the holding header so the columns
         * line up.
         */
        private int itemWidth;

        public MemberListAdapter(Context context, List<JSONObject> members) {
            this.inflater = LayoutInflater.from(context);
            this.members = members;
        }

        /**
         * Caches a row's views once per inflated row, so binding does not search the view tree
         * again.
         */
        class MemberViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            CheckBox checkBox;
            RoundedImageView avatarImage;
            AlleTextView nameText;
            AlleTextView usedPointText;
            AlleTextView holdPointText;

            MemberViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                checkBox = itemView.findViewById(R.id.checkBox);
                avatarImage = itemView.findViewById(R.id.img_pic);
                nameText = itemView.findViewById(R.id.tv_name);
                usedPointText = itemView.findViewById(R.id.tv_point_used);
                holdPointText = itemView.findViewById(R.id.tv_point_hold);
            }
        }

        /**
         * Returns the live list, which sortMembers sorts in place.
         */
        public List<JSONObject> getMembers() {
            return members;
        }

        public void notifyMembersChanged() {
            notifyDataSetChanged();
        }

        /**
         * The select-all box appears once a non-empty list arrives.
         */
        public void setMembers(List<JSONObject> members) {
            this.members = members;
            notifyDataSetChanged();
            if (members.size() > 0) selectAllCheck.setVisibility(View.VISIBLE);
            // The width is read on every set, so rows follow the header's current layout width.
            itemWidth = orderBy2Layout.getWidth();
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject member = members.get(position);
            MemberViewHolder memberHolder = (MemberViewHolder) holder;
            try {
                String userName = member.optString("teaname");
                String idno = member.optString("idno");
                final Integer userId = member.optInt("teaid");
                member.optString("pos_id");
                final String posName = member.optString("pos_name");
                int usedPoint = member.optInt("already_give_sum");
                final int holdPoint = member.optInt("hold_sum");

                memberHolder.holdPointText.setWidth(itemWidth);
                memberHolder.nameText.setText(String.format("%s %s", posName, userName));
                memberHolder.usedPointText.setText(IpointHelper.formatPoint(usedPoint));
                memberHolder.holdPointText.setText(IpointHelper.formatPoint(holdPoint));
                // Rows are recycled, so each bind sets the box from the selection rather than
                // keeping the recycled row's old state.
                memberHolder.checkBox.setChecked(selectedMembers.contains(member));
                memberHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles this member, then ticks select-all only when the selection count
                        // equals the list size, for example 3 of 3 ticked. The count matches shown
                        // members because refreshDeptMembers clears the selection whenever the
                        // list changes.
                        if (selectedMembers.contains(member)) {
                            selectedMembers.remove(member);
                        } else {
                            selectedMembers.add(member);
                        }
                        selectAllCheck.setChecked(selectedMembers.size() == members.size());
                        notifyDataSetChanged();
                    }
                });
                // Opens the record screen for this member as another teacher's giving record, with
                // the school of the current list and the member's holding.
                memberHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("permit_idno", idno);
                        intent.putExtra("isGiverRecord", true);
                        intent.putExtra("hold_sum_str", String.valueOf(holdPoint));
                        intent.putExtra("top_sub_name", posName);
                        intent.putExtra("top_name", userName);
                        intent.putExtra("isOtherTea", true);
                        intent.putExtra("top_account_role", "sch");
                        intent.putExtra("top_schno", schoolNo);
                        intent.putExtra("top_userid", userId);
                        intent.setClass(IpointPointMgtActivity.this, IpointRecordActivity.class);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_point_mgt, parent, false);
            return new MemberViewHolder(view);
        }
    }

    /**
     * The back key arrives here through onKeyDown.
     */
    @Override
    public void onCancel() {
        handleBack();
    }

    /**
     * No action on confirm or on the second reset callback.
     */
    @Override
    public void onConfirm() {}
    @Override
    public void onReset2() {}

    /**
     * Every response is logged and closes the shared progress dialog before the api name picks how
     * to apply it. Names with no case, such as "newVerify", stop after that step.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + jsonObject);
        progressDialog.dismiss();
        switch(apiName) {
            // Only the holding total is used; it is formatted and handed to a new top fragment.
            case "getGiveRecord":
                jsonObject.optInt("already_give_sum");
                int holdSum = jsonObject.optInt("hold_sum");
                showGiveRecordFragment(IpointHelper.formatPoint(holdSum));
                break;
            case "newPoint":
                // A "value" above 0 in the first element means success, and the member list then
                // reloads to show the new totals. Otherwise the server's "msg" is shown, or a
                // default text if there is none; an empty result fails the same way.
                if (jsonArray.optJSONObject(0) != null && jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "批次給點成功", Toast.LENGTH_SHORT).show();
                    requestMemberList(schoolNo);
                } else {
                    Toast.makeText(this, jsonObject.optString("msg","批次給點失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
            // The first school is chosen automatically and its members requested. With no schools
            // the member list stays empty.
            case "getMatchSchool":
                schoolList = jsonArray;
                if (schoolList.length() > 0) {
                    JSONObject selectedSchool = schoolList.optJSONObject(0);
                    schoolSelectText.setText(selectedSchool.optString("sname").concat("    ▼"));
                    requestMemberList(selectedSchool.optString("schno"));
                }
                break;
            // With no records the list is hidden and the no-data text shown. The adapter keeps its
            // previous items in that case.
            case "getPointRecord":
                List<JSONObject> records = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject record = jsonArray.optJSONObject(i);
                    records.add(record);
                }
                if (jsonArray.length() > 0) {
                    recordRecycler.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    pointRecordAdapter.setItems(records);
                } else {
                    recordRecycler.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            // Uses the same success test as newPoint: a positive "value" in the first element
            // reloads the member list. Otherwise the server's msg, or a default text, is shown.
            case "revokePoint":
                if (jsonArray.optJSONObject(0) != null && jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "批次收回/歸零成功", Toast.LENGTH_SHORT).show();
                    requestMemberList(schoolNo);
                } else {
                    Toast.makeText(this,jsonObject.optString("msg","批次收回/歸零失敗"),Toast.LENGTH_SHORT).show();
                }
                break;
            // Only the first element is read. An empty result leaves the sums as they were.
            case "getPointByType":
                if (jsonArray.length() > 0) {
                    JSONObject item = jsonArray.optJSONObject(0);
                    int type1Sum = item.optInt("type1_sum");
                    int type2Sum = item.optInt("type2_sum");
                    rationSumText.setText(IpointHelper.formatPoint(type1Sum));
                    verifySumText.setText(IpointHelper.formatPoint(type2Sum));
                }
                break;
            case "getVerifyList":
                verifyList = jsonArray;
                if (verifyList.length() > 0) {
                    // The text starts with the number of pending entries, so 3 entries put a
                    // leading 3.
                    verifyHintText.setText(String.format("%s筆點數申請待審核 >", verifyList.length()));
                    verifyHintText.setVisibility(View.VISIBLE);
                } else {
                    verifyHintText.setVisibility(View.GONE);
                }
                break;
            // Each array element is a department with its member list. The sums come from the
            // extra object, and the list is rebuilt at the stored department index.
            case "getPointmgtList":
                deptList = jsonArray;
                verifySumText.setText(IpointHelper.formatPoint(jsonObject.optInt("verify_sum")));
                rationSumText.setText(IpointHelper.formatPoint(jsonObject.optInt("ration_sum")));
                refreshDeptMembers();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        progressDialog.dismiss();
        try {
            String errorMsg = jsonObject.has("message")
                    ? jsonObject.getString("message")
                    : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "code:text" shows "text". With no colon,
            // indexOf gives -1 and the whole message shows; with no message at all, the app's
            // unknown-error string is used.
            String message = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout must be set before initialize binds the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_mgt_new);
        SchoolApp.getInstance().registerActivity(this);
        this.initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is consumed and routed to onCancel. Repeats from a held key,
        // and all other keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after onCreate and whenever the screen returns, for example from the verify or record
     * screen, so the sums, pending applications and holding refresh. Together with initialize's
     * requests, several loads can be in flight at once, and the first response closes the shared
     * dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestPointByType();
        requestVerifyList();
        requestGiveRecord(IpointHelper.accountInfo.optString("idno"), userProfile.getSchno());
    }
}
