/*
 * Builds, saves or sends a staff leave request, either new or as an edit of a record passed in the
 * intent. onCreate calls initData, which binds the views, restores any passed record, adds the
 * toolbar, wires the listeners and fires the first server requests. Every reply comes back through
 * onSuccess or onFailure and is dispatched by its api name; the tea_statue reply in turn starts
 * the leave-type and statistics loads. All of the user's choices collect in the shared
 * requestJson. Each date or type change posts a duplicate-leave check, whose reply sets totalHours
 * and dateInfo. Sending validates the form, uploads local attachments, asks for switch info once
 * the uploads are done, and only then submits the record.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.AppServiceApi;
import app.api.UploadService;
import app.api.LeaveAgentApi;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.TeacherCache;
import app.data.UserRoleCache;

import app.model.AccountData;
import app.model.PersonRecord;

import app.util.DateTools;
import app.util.DensityUtil;

import files.FilePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * As an ApiCallback the activity receives every server reply in onSuccess or onFailure, so the
 * replies for all the loads below share one dispatcher keyed by api name; onCancel from
 * ActionListener is also used to close the screen after a successful submit.
 */
public class LeaveAgentApply extends NetworkStatusActivity implements ApiCallback, ActionListener {
	
	/**
	 * These four radios stand for the allday codes written to requestJson: whole day "0", morning
	 * "1", afternoon "2" and custom range "3".
	 */
	private RadioButton allDayRadio, amRadio, pmRadio, customRadio;
	/**
	 * Keeps only the simple class name for log lines, e.g. "a.b.LeaveAgentApply" becomes
	 * "LeaveAgentApply".
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
	private CheckBox holidayCheckbox, lunchCheckbox;
	private RelativeLayout leaveTypeRelative, holdDeptRelative, altDeptRelative, holdNameRelative, altNameRelative;
	private RecyclerView recyclerView, recyclerViewFile;
	private AlleTextView dateText, dateRemindText, dateTotalText, unitText;
	AlleTextView compText;
	/**
	 * leaveDayTotal comes from the teainfo reply and becomes the limit for type "1"; totalHours is
	 * the requested span in hours, counting 8 hours per day, as summed in the req_cycle_date
	 * reply.
	 */
	private int leaveDayTotal, totalHours;
	AlleTextView altQuickText1, altQuickText2, altQuickText3, holdQuickText1;
	AlleTextView holdQuickText2, holdQuickText3;

    /**
     * Two-digit hour and minute strings from the tea_statue reply; they are appended to a yyyyMMdd
     * date to make the 12-character req_start and req_end values.
     */
    private String amAttachHr, amAttachMin, amDetachHr, amDetachMin, pmAttachHr, pmAttachMin;
    /**
     * cpsUnit replaces the server's minimum unit for type "17"; leaveStatus is sent with the
     * duplicate check and the submit, and it filters the limit entries in the reqclassify reply.
     */
    private String pmDetachHr, pmDetachMin, cpsUnit, leaveStatus;
	private RadioGroup dateRadioGroup;
	private LinearLayout dateLinear, dateStartLinear, cardLinear, memoLinear;
	private LinearLayout substituteLinear1, substituteLinear2, compLinear;
	private LinearLayout dateEndLinear;
	private ImageView substituteImg1, substituteImg2, compImg;

	private AlleTextView leaveDateRoleText, nameText, sexText, addFileText;
	private AlleTextView leaveTypeText, dateStartText, dateEndText;
	private AlleTextView altDeptText, altNameText, holdDeptText, holdNameText;
	private AlleTextView substituteText1, substituteText2;
	
	private EditText reasonEdit, locationEdit, documentEdit, memoEdit;
	private RoundedImageView accountImg;
	private AlleTextView positionText;
	
	private SchoolApp session;
	private AccountData currentUser;
	private FilePicker fileChooser;
	private ImageTools imageHelper;
	private ProgressDialog progressDialog;
	private CardView saveCardView, sendCardView, cardView1;

	private final int requestCodeBase = 100;
	/**
	 * Request code for the compensatory-sheet screen; onActivityResult matches it to read back
	 * req_memo and total_need.
	 */
	private final int requestCodeComp = 200;
	
	/**
	 * Set when the camera option is chosen and read back when the camera returns, so the photo's
	 * path can be added to the attachments.
	 */
	private File cameraFile = null;
	/**
	 * Leave types from the reqclassify reply; the type dialog lists them in this order, so a
	 * dialog index picks the same entry here.
	 */
	private JSONArray leaveTypes = new JSONArray();
	/**
	 * School departments from the schposition reply; each entry carries dept_id, dept_name and a
	 * positions array that the agent dialogs search.
	 */
	private JSONArray departments = new JSONArray();
	/**
	 * First holds a department's raw positions, then showSelectDialog case 3 replaces it with one
	 * teacher object per dialog row, so a tapped row index selects the matching teacher.
	 */
	private JSONArray altPositions = new JSONArray();
	/**
	 * Minimum-unit codes by leave type number, taken only from limit entries whose statue_no
	 * equals leaveStatus.
	 */
	private Map<String, String> minUnitMap;
	private JSONArray holdPositions = new JSONArray();
	/**
	 * One-element array with the computed totals and the date range; it is written only when the
	 * duplicate check finds no clash, and it is sent with both the switch lookup and the final
	 * submit.
	 */
	private JSONArray dateInfo = new JSONArray();
	/**
	 * The request body being built; an empty object means a new request on which nothing has been
	 * chosen yet, which is what tea_statue checks before filling in default dates.
	 */
	private JSONObject requestJson = new JSONObject();
	/**
	 * At most three attachments, one per file1 to file3 slot; entries starting with
	 * "/central/webapi/" are already on the server, and any other entry is a local path that must
	 * be uploaded before submitting.
	 */
	private final List<String> filePaths = new ArrayList<>();
	/**
	 * Quick-pick agent slots "1" to "6" filled by loadAgents; the tap handlers copy a slot's
	 * fields into requestJson.
	 */
	private Map<String, JSONObject> agentMap = new HashMap<>();
	/**
	 * Number of uploads still in flight; each upload reply lowers it, and reaching zero starts the
	 * switch lookup.
	 */
	private int pendingUploads = 0;
	/**
	 * isEdit picks an update instead of an insert in submitLeave; requireAlt, from the server,
	 * makes an agent name mandatory in saveOrSend.
	 */
	private boolean isEdit = false, requireAlt;
	private boolean restoringDates = false; // the restore's date check keeps the chosen compensatory sheets and card days
    /**
     * Leave statistics keyed by leave type number from the reqleave_statistic reply; saveOrSend
     * reads limits, used time and pending time from it.
     */
    private final HashMap<String, JSONObject> statisticsMap = new HashMap<>();

    /** Reads the leave record passed in through the intent */
    private void readIntentData(){
        String data;
        Intent reapply = this.getIntent();
        // A missing "data" extra is treated the same as an empty one: the screen stays in
        // new-request mode.
        if(reapply.hasExtra("data")) {
            data = reapply.getStringExtra("data");
        }else {
            data = "";
        }

        AppLog.log(tag, "data = " + data);
        // Only a non-empty record switches to edit mode; all later choices and the final submit
        // then work on the restored keys.
        if(!data.equals("")) {
            isEdit = true;
            try {
                // The passed record replaces requestJson whole, so keys this screen never edits,
                // such as ids already in the record, are sent back unchanged.
                requestJson = new JSONObject(data);
                String reqclassify_name = requestJson.has("reqclassify_name") ? requestJson.getString("reqclassify_name") : "";
                String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
                String c14 = requestJson.has("c14") ? requestJson.getString("c14") : "";
                String card = requestJson.has("card") ? requestJson.getString("card") : "";
                String card_list = requestJson.has("card_list") ? requestJson.getString("card_list") : "";
                String allday = requestJson.has("allday") ? requestJson.getString("allday") : "";
                String req_start = requestJson.has("req_start") ? requestJson.getString("req_start") : "";
                String req_end = requestJson.has("req_end") ? requestJson.getString("req_end") : "";
                String req_holiday = requestJson.has("req_holiday") ? requestJson.getString("req_holiday") : "";
                String req_lunch_break = requestJson.has("req_lunch_break") ? requestJson.getString("req_lunch_break") : "";
                String alt_dept_name = requestJson.has("alt_dept_name") ? requestJson.getString("alt_dept_name") : "";
                String alt_posid = requestJson.has("alt_posid") ? requestJson.getString("alt_posid") : "";
                int req_alt = requestJson.optInt("req_alt");
                String req_alt_name = requestJson.has("req_alt_name") ? requestJson.getString("req_alt_name") : "";
                String req_reason = requestJson.has("req_reason") ? requestJson.getString("req_reason") : "";
                String hold_dept_name = requestJson.has("hold_dept_name") ? requestJson.getString("hold_dept_name") : "";
                String hold_posid = requestJson.has("hold_posid") ? requestJson.getString("hold_posid") : "";
                String req_hold = requestJson.has("req_hold") ? requestJson.getString("req_hold") : "";
                String req_hold_name = requestJson.has("req_hold_name") ? requestJson.getString("req_hold_name") : "";
                String req_place = requestJson.has("req_place") ? requestJson.getString("req_place") : "";
                String req_supply = requestJson.has("req_supply") ? requestJson.getString("req_supply") : "";
                String req_supply_txt = requestJson.has("req_supply_txt") ? requestJson.getString("req_supply_txt") : "";
                String req_memo = requestJson.has("req_memo") ? requestJson.getString("req_memo") : "";
                // The totals default to "0" so that the hour sum for type "17" below can parse
                // even when a key is absent.
                String req_total_hour = requestJson.has("req_total_hour") ? requestJson.getString("req_total_hour") : "0";
                String req_total_day = requestJson.has("req_total_day") ? requestJson.getString("req_total_day") : "0";
                String file1 = requestJson.has("file1") ? requestJson.getString("file1") : "";
                String file2 = requestJson.has("file2") ? requestJson.getString("file2") : "";
                String file3 = requestJson.has("file3") ? requestJson.getString("file3") : "";

                // For type "1" the c14 value picks which suffix goes after the type name, and only
                // c14 "1" shows the card section.
                if (reqclassify_no.equals("1")) {
                    if (c14.equals("1")) {
                        reqclassify_name = reqclassify_name.concat("(\u570b\u5167\u65c5\u904a)");
                        cardLinear.setVisibility(View.VISIBLE);
                    } else if (c14.equals("0")) {
                        reqclassify_name = reqclassify_name.concat("(\u570b\u5916\u65c5\u904a)");
                    }
                } else if (reqclassify_no.equals("17")) {
                    // Type "17" swaps the memo box for the compensatory-sheet row, because for
                    // this type req_memo holds the chosen sheets and is not free text.
                    compLinear.setVisibility(View.VISIBLE);
                    memoLinear.setVisibility(View.GONE);

                    // With no sheets chosen the row shows a prompt in link colour; otherwise it
                    // shows the total hours in a second colour with the check icon.
                    if (req_memo.equals("")) {
                        SpannableString content = new SpannableString("\u9078\u64c7\u88dc\u4f11\u55ae");
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        compText.setText(content);
                        compText.setTextColor(Color.parseColor("#1c70b7"));
                        compImg.setVisibility(View.GONE);
                    } else {
                        // Total hours are days times 8 plus hours, e.g. req_total_day "2" and
                        // req_total_hour "3" give 19.
                        SpannableString content = new SpannableString(String.format("\u5df2\u9078\u64c7\u88dc\u4f11\u55ae(%s\u6642)",
                                Integer.parseInt(req_total_day) * 8 + Integer.parseInt(req_total_hour)));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        compText.setText(content);
                        compText.setTextColor(Color.parseColor("#09b7b7"));
                        compImg.setVisibility(View.VISIBLE);
                    }
                }

                leaveTypeText.setText(reqclassify_name);
                // Custom range "3" shows the end row and the lunch checkbox and prints both ends
                // with the time; other codes show only the start date.
                if(allday.equals("3")){
                    customRadio.setChecked(true);
                    lunchCheckbox.setVisibility(View.VISIBLE);
                    holidayCheckbox.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.VISIBLE);
                    dateEndLinear.setVisibility(View.VISIBLE);
                    dateStartText.setText(DateTools.formatPattern(req_start,true,"yyyy-MM-dd(E)HH:mm"));
                    dateEndText.setText(DateTools.formatPattern(req_end,true,"yyyy-MM-dd(E)HH:mm"));
                }
                else{
                    // allday: 0 whole day, 1 morning, 2 afternoon
                    if(allday.equals("0")) {
                        allDayRadio.setChecked(true);
                    }
                    else if(allday.equals("1")) {
                        amRadio.setChecked(true);
                    }
                    else if(allday.equals("2")) {
                        pmRadio.setChecked(true);
                    }
                    // Whole-day and half-day modes cover a single day, so the end row and the time
                    // line are hidden.
                    lunchCheckbox.setVisibility(View.GONE);
                    holidayCheckbox.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                    dateEndLinear.setVisibility(View.GONE);
                    dateStartText.setText(DateTools.formatPattern(req_start,true,"yyyy-MM-dd(E)"));
                }
                if(req_holiday.equals("1")) {
                    holidayCheckbox.setChecked(true);
                }
                if (req_lunch_break.equals("1")){
                    lunchCheckbox.setChecked(true);
                }
                // Agent labels are filled only when both the department and the person are
                // present, leaving the layout's default text otherwise.
                if (!alt_dept_name.equals("") && !req_alt_name.equals("")) {
                    altDeptText.setText(alt_dept_name);
                    altNameText.setText(req_alt_name);
                }
                reasonEdit.setText(req_reason);
                if (!hold_dept_name.equals("") && !req_hold_name.equals("")) {
                    holdDeptText.setText(hold_dept_name);
                    holdNameText.setText(req_hold_name);
                }
                locationEdit.setText(req_place);
                // req_supply "0" highlights the second option and "1" the first; any other value
                // leaves both unmarked, matching the three-state toggle in bindListeners.
                if(req_supply.equals("0")){
                    substituteImg2.setVisibility(View.VISIBLE);
                    substituteLinear2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    substituteText2.setTextColor(Color.parseColor("#ffffff"));
                }
                else if(req_supply.equals("1")){
                    substituteImg1.setVisibility(View.VISIBLE);
                    substituteLinear1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    substituteText1.setTextColor(Color.parseColor("#ffffff"));
                }
                documentEdit.setText(req_supply_txt);
                memoEdit.setText(req_memo);
                // Set before the check, so the first req_cycle_date reply keeps the restored
                // compensatory sheets and card days instead of clearing them.
                restoringDates = true;
                checkDuplicateLeave();
                // false keeps the record's card_list, so the grid shows the days already marked
                // rather than all zeros.
                setupCardGrid(false);
                // Empty slots are skipped, so a record with only file3 becomes a one-item list,
                // and it is resent as file1.
                if(!file1.equals("")) filePaths.add(file1);
                if(!file2.equals("")) filePaths.add(file2);
                if(!file3.equals("")) filePaths.add(file3);
                // Runs once after the restore so the attachment rows appear even when no file is
                // ever added.
                setupFileList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/** Initializes data */
	private void initData() {
		// The order matters: views must exist before readIntentData writes into them, and
		// listeners are attached after the restore, so setting radio checks during the restore
		// does not fire the radio group listener.
		session = SchoolApp.getInstance();
		currentUser = AccountRepository.getInstance(this).getAccount();
		fileChooser = new FilePicker(this);
		imageHelper = new ImageTools(this);
		progressDialog = new ProgressDialog(this);
		bindViews();
		readIntentData();
		setupFragment();
		bindListeners();

		// Any failure while showing the account header is only printed, so a missing picture or
		// name does not stop the loads below.
		try{
			positionText.setText(currentUser.getPosname() == null ? "" : currentUser.getPosname());
			nameText.setText(currentUser.getName() == null ? "" : currentUser.getName());
            String imgUrl = currentUser.getPic();
            // An empty picture path skips Glide; otherwise the URL is the server base plus the
            // relative path, with a default icon on error.
            if(!"".equals(imgUrl)) {
                String photoUrl = session.getTargetUrlBase() + imgUrl;
				AppLog.log(tag, "picurl = " + photoUrl);
				Glide.with(this).load(photoUrl).error(R.drawable.icon_account_default).into(accountImg);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The four requests run in parallel and their replies can arrive in any order;
        // loadAltAndHold and loadSchoolPositions share the one progress dialog.
        loadAltRequired();
        loadAltAndHold();
        loadSchoolPositions();
		loadSemesterInfo();
	}

	/** Checks the input and asks before saving or sending the leave request */
	private void saveOrSend(final int whatFor) {
		// The free-text fields are copied in first, so the checks below and the eventual submit
		// use what is on screen now.
		try {
			requestJson.put("req_reason", reasonEdit.getText().toString());
			requestJson.put("req_place", locationEdit.getText().toString());
			requestJson.put("req_supply_txt", documentEdit.getText().toString());
			
			String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
			String req_start = requestJson.has("req_start") ? requestJson.getString("req_start") : "";
			String req_end = requestJson.has("req_end") ? requestJson.getString("req_end") : "";
			String req_alt_name = requestJson.has("req_alt_name") ? requestJson.getString("req_alt_name") : "";
            String req_reason = requestJson.has("req_reason") ? requestJson.getString("req_reason") : "";

			// For type "17" the selected sheets in req_memo are required, and sending stops with a
			// notice if none are chosen; other types take the memo from the text box.
			if (reqclassify_no.equals("17")){
				String req_memo = requestJson.has("req_memo") ? requestJson.getString("req_memo") : "";
				if (req_memo.equals("")){
					showMessage(getString(R.string.notice), "\u8acb\u9078\u64c7\u88dc\u4f11\u55ae");
					return;
				}
			} else {
				requestJson.put("req_memo", memoEdit.getText().toString());
			}
			String limitday = "",usedday = "",usedhour = "",applyday = "",applyhr = "";

			// Types "6", "12" and "14" skip the quota check entirely.
			if(!reqclassify_no.equals("6") && !reqclassify_no.equals("12") && !reqclassify_no.equals("14")) {
				JSONObject statObj;
				
				// A type with no statistics entry uses an empty object, which gives no limit, so
				// the check below is skipped for it.
				if (statisticsMap.get(reqclassify_no) == null) {
					statObj = new JSONObject();
				} else {
					statObj = statisticsMap.get(reqclassify_no);
				}
				AppLog.log(tag, "reqleave_statistic = " + statObj);
				
				limitday = statObj.has("limit_days") ? statObj.optString("limit_days") : "";
				usedday = statObj.has("used_days") ? statObj.optString("used_days") : "0";
				usedhour = statObj.has("used_hrs") ? statObj.optString("used_hrs") : "0";
				applyday = statObj.has("apply_day") ? statObj.optString("apply_day") : "0";
				applyhr = statObj.has("apply_hrs") ? statObj.optString("apply_hrs") : "0";

				// Empty strings from the server become "0" so Float.parseFloat does not throw on
				// them.
				if (usedday.equals("")) usedday = "0";
				if (usedhour.equals("")) usedhour = "0";
				if (applyday.equals("")) applyday = "0";
				if (applyhr.equals("")) applyhr = "0";

				// Type "1" ignores the statistics limit and uses leaveday_total from the teainfo
				// reply.
				if (reqclassify_no.equals("1")) {
					limitday = String.valueOf(leaveDayTotal);
				}
				if(!limitday.equals("") && !reqclassify_no.equals("17")){
					// All values are truncated to whole numbers and counted in hours; usedminutes
					// and applyminutes hold hours despite their names. Example: limit "7" gives
					// 56; used 2 days 3 hours gives 19; pending 1 day gives 8; remaining is 56 -
					// 27 = 29. A request of 32 hours is then refused, and the notice shows 29/8 =
					// 3 days and 29%8 = 5 hours.
					int limitdays = (int) Float.parseFloat(limitday);
					int limithours = limitdays * 8;
					int usedminutes = ((int) Float.parseFloat(usedday))*8 + (int) Float.parseFloat(usedhour);
					int applyminutes = ((int) Float.parseFloat(applyday))*8 + (int) Float.parseFloat(applyhr);
					int remainhours = limithours - (usedminutes + applyminutes);
					// An overdrawn balance is clamped to zero, so any positive request is then
					// refused.
					if (remainhours < 0) remainhours = 0;
					if(remainhours - totalHours < 0){
						showMessage("\u63d0\u793a", "\u8acb\u5047\u5929\u6578\u8d85\u51fa\u53ef\u7533\u8acb\u7684\u6838\u5b9a\u5929\u6578\uff0c\u5c1a\u9918\u53ef\u7533\u8acb\u6642\u6578\uff1a"+remainhours/8+"\u65e5"+remainhours%8+"\u5c0f\u6642");
						return;
					}
					AppLog.log(tag, String.format("limitday:%s, remainhour:%s", limitdays, remainhours));
				}
			}
			
			// The checks run in a fixed order and only the first missing item is reported; the
			// agent is required only when the server said so.
			if (reqclassify_no.equals("")) {
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_type));
			} else if (req_start.equals("") || req_end.equals("")){
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_date));
			} else if (req_alt_name.equals("") && requireAlt) {
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_agent));
			} else if (req_reason.equals("")) {
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_input_reason));
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.notice);
				// whatFor 2 is send and 1 is save; each gets its own confirmation text, and
				// catagory was already stored by the click handler.
				if (whatFor == 2){
					alert.setMessage(R.string.leave_agent_apply_insert_check);
				}else if(whatFor == 1){
					alert.setMessage(R.string.leave_agent_apply_insert_check2);
				}
				// Not cancelable, so the user must answer either button.
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// All three slots are cleared, then refilled in list order;
									// slot i+1 always matches position i in filePaths.
									requestJson.put("file1", "");
									requestJson.put("file2", "");
									requestJson.put("file3", "");
									pendingUploads = 0;
									
									// Server paths go straight into their slot, while local files
									// are uploaded with their slot number and counted; each upload
									// reply fills its slot and lowers the count.
									for (int i = 0; i < filePaths.size(); i++) {
										String file_path = filePaths.get(i);
										AppLog.log(tag, "file_path = " + file_path);
										if (file_path.startsWith("/central/webapi/")) {
											requestJson.put(String.format("file%s", i+1), file_path);
										} else {
											uploadFile(filePaths.get(i), i+1);
											pendingUploads++;
										}
									}
									// With nothing to upload the switch lookup starts at once;
									// otherwise the last upload reply starts it.
									if(pendingUploads == 0) {
										loadSwitchSub();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				alert.setNegativeButton("\u53d6\u6d88", null);
				alert.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * whatFor 0 edits the start and 1 edits the end; in the non-custom modes both pickers set the
	 * whole single-day range.
	 */
	private void showDatePicker(final int whatFor){
		// The 8-character timestamp is yyyyMMdd, so the substrings give year, month and day.
		String timestamp = DateTools.currentTimestamp(8);
		int calendarYear = Integer.parseInt(timestamp.substring(0, 4));
		// DatePicker months are zero-based, so 1 is subtracted here and added back in the
		// listener.
		int calendarMonth = Integer.parseInt(timestamp.substring(4, 6)) - 1;
		int calendarDay = Integer.parseInt(timestamp.substring(6, 8));

		String req_start = requestJson.has("req_start") ? requestJson.optString("req_start") : "";
		String req_end = requestJson.has("req_end") ? requestJson.optString("req_end") : "";

		// The picker opens on the stored start or end date when both exist, and on today
		// otherwise.
		if(!req_start.equals("") && !req_end.equals("")){
			if(whatFor == 0){
				calendarYear = Integer.parseInt(req_start.substring(0, 4));
				calendarMonth = Integer.parseInt(req_start.substring(4, 6)) - 1;
				calendarDay = Integer.parseInt(req_start.substring(6, 8));
			}
			else{
				calendarYear = Integer.parseInt(req_end.substring(0, 4));
				calendarMonth = Integer.parseInt(req_end.substring(4, 6)) - 1;
				calendarDay = Integer.parseInt(req_end.substring(6, 8));
			}
		}
		DatePickerDialog datePickerDialog;
		datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						String yearString = String.valueOf(year);
						String monthString = String.valueOf(month+1);
						String dayString = String.valueOf(dayOfMonth);
						// month is zero-based, so month < 9 means a displayed month below 10 that
						// needs a leading zero, e.g. month 2 becomes "03".
						if (month < 9)
							monthString = "0".concat(monthString);
						if (dayOfMonth < 10)
							dayString = "0".concat(dayString);
						String pickerTime = String.format("%s%s%s", yearString, monthString, dayString);
						// In custom mode the date alone is passed on to the time picker; the other
						// modes append the fixed working hours, e.g. amAttachHr "08" and
						// amAttachMin "00" add "0800" to the date.
						if (customRadio.isChecked()) {
							showTimePicker(whatFor, pickerTime);
						} else {
							try {
								if (allDayRadio.isChecked()) {
									String pickerTime1 = pickerTime.concat(amAttachHr).concat(amAttachMin);
									String pickerTime2 = pickerTime.concat(pmDetachHr).concat(pmDetachMin);
									dateStartText.setText(DateTools.formatPattern(pickerTime1, true, "yyyy-MM-dd(E)"));
									dateEndText.setText(DateTools.formatPattern(pickerTime2, true, "yyyy-MM-dd(E)"));
									requestJson.put("req_start", pickerTime1);
									requestJson.put("req_end", pickerTime2);
								} else if (amRadio.isChecked()) {
									String pickerTime1 = pickerTime.concat(amAttachHr).concat(amAttachMin);
									String pickerTime2 = pickerTime.concat(amDetachHr).concat(amDetachMin);
									dateStartText.setText(DateTools.formatPattern(pickerTime1, true, "yyyy-MM-dd(E)"));
									dateEndText.setText(DateTools.formatPattern(pickerTime2, true, "yyyy-MM-dd(E)"));
									requestJson.put("req_start", pickerTime1);
									requestJson.put("req_end", pickerTime2);
								} else if (pmRadio.isChecked()) {
									String pickerTime1 = pickerTime.concat(pmAttachHr).concat(pmAttachMin);
									String pickerTime2 = pickerTime.concat(pmDetachHr).concat(pmDetachMin);
									dateStartText.setText(DateTools.formatPattern(pickerTime1, true, "yyyy-MM-dd(E)"));
									dateEndText.setText(DateTools.formatPattern(pickerTime2, true, "yyyy-MM-dd(E)"));
									requestJson.put("req_start", pickerTime1);
									requestJson.put("req_end", pickerTime2);
								}
								// A new date range needs a fresh duplicate check, and true
								// rebuilds the card list as all zeros sized to the new range.
								checkDuplicateLeave();
								setupCardGrid(true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, calendarYear, calendarMonth, calendarDay);
		datePickerDialog.show();
	}
	
	/**
	 * whatFor picks the list: 1 leave type, 2 agent department, 3 agent person, 4 second-agent
	 * department, 5 second-agent person; the click handler below reads the same arrays by the
	 * tapped index, so both must keep the same order.
	 */
	private void showSelectDialog(final int whatFor) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Any other value returns before a dialog is built.
		String[] items = {};

		switch(whatFor) {
			case 1:
				alert.setTitle("\u9078\u64c7\u8acb\u5047\u985e\u5225");
				items = new String[leaveTypes.length()];
				for(int i = 0; i < leaveTypes.length(); i++) {
					JSONObject obj = leaveTypes.optJSONObject(i);
					items[i] = obj.has("name") ? obj.optString("name") : "";
				}
				break;
			case 2:
				alert.setTitle("\u9078\u64c7\u8077\u52d9\u4ee3\u7406\u8655\u5ba4");
				items = new String[departments.length()];
                String deptName;
                for(int i = 0; i < departments.length(); i++) {
					JSONObject obj = departments.optJSONObject(i);
                    deptName = obj.has("dept_name") ? obj.optString("dept_name") : "";
                    items[i] = deptName;
				}
				break;
			case 3:
				// posidMap links position ids to position names so that each teacher row can carry
				// its position name.
				Map<String, String> posidMap = new HashMap<>();
				alert.setTitle("\u9078\u64c7\u8077\u52d9\u4ee3\u7406\u4eba\u54e1");
                StringBuilder keys = new StringBuilder();
				String deptName2;
					// The department is found by its displayed name, so a person can only be
					// listed after a department is chosen; without a match altPositions keeps its
					// current content.
					for (int i = 0; i < departments.length(); i++) {
						JSONObject obj = departments.optJSONObject(i);
						deptName2 = obj.has("dept_name") ? obj.optString("dept_name") : "";
						if (deptName2.equals(altDeptText.getText().toString())) {
							altPositions = (obj.has("positions") ? obj.optJSONArray("positions") : new JSONArray());
							break;
						}
					}
					// Position ids are quoted and joined, e.g. ids A and B give "'A','B',", and
					// the trailing comma is cut below.
					for(int j = 0; j < altPositions.length(); j++) {
						JSONObject obj2 = altPositions.optJSONObject(j);
						String posid = obj2.has("pos_id") ? obj2.optString("pos_id") : "";
						String posid_name = obj2.has("pos_name") ? obj2.optString("pos_name") : "";
						posidMap.put(posid, posid_name);
						keys.append("'");
						keys.append(posid);
						keys.append("',");
					}
                String sqlArgs = keys.toString();
				if(!sqlArgs.equals("")) {
					sqlArgs = (new StringBuilder(sqlArgs.substring(0, sqlArgs.length() - 1))).toString();
					// The cache is queried with the quoted id list and the user's school number,
					// and returns teachers sorted for display.
					List<PersonRecord> teacherList = TeacherCache.getInstance(this).getSortedTeachersByKeys(sqlArgs, currentUser.getSchno());
					String name = currentUser.getName();
					// The applicant is removed by name so they cannot pick themselves as agent.
					for (int i=0;i<teacherList.size();i++){
						if ((teacherList.get(i).getName()).equals(name)){
							teacherList.remove(i);
						}
					}
					// altPositions is rebuilt as one teacher object per item in the same order, so
					// the tapped index in case 3 selects the same person.
					items = new String[teacherList.size()];
					altPositions = new JSONArray();

					for(int i = 0; i < teacherList.size(); i++) {
						String teaName = teacherList.get(i).getName();
						String teaPosid = teacherList.get(i).getPosId();
						String teaid = String.valueOf(teacherList.get(i).getTeaId());
						items[i] = teaName;

						JSONObject obj = new JSONObject();
						try {
							obj.put("posid", teaPosid);
							obj.put("posidName", posidMap.get(teaPosid));
							obj.put("teaid", teaid);
							obj.put("teaName", teaName);
							altPositions.put(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
				}
				break;
			case 4:
				alert.setTitle("\u9078\u64c7\u5c0e\u8b77\u4ee3\u7406\u8655\u5ba4");
				items = new String[departments.length()];
				for(int i = 0; i < departments.length(); i++) {
					JSONObject obj = departments.optJSONObject(i);
					items[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
				}
				break;

			case 5:
                // Same flow as case 3, but for the second agent, using holdDeptText and
                // holdPositions.
                Map<String, String> posidMap2 = new HashMap<>();
                alert.setTitle("\u9078\u64c7\u5c0e\u8b77\u4ee3\u7406\u4eba\u54e1");
                String holdDeptName2;
                for(int i = 0; i < departments.length(); i++) {
					JSONObject obj = departments.optJSONObject(i);
                    holdDeptName2 = obj.has("dept_name") ? obj.optString("dept_name") : "";
					if(holdDeptName2.equals(holdDeptText.getText().toString())) {
						holdPositions = obj.has("positions") ? obj.optJSONArray("positions") : new JSONArray();
						break;
					}
				}
                StringBuilder keys2 = new StringBuilder();
                for(int j = 0; j < holdPositions.length(); j++) {
                    JSONObject obj = holdPositions.optJSONObject(j);
                    String posid = obj.has("pos_id") ? obj.optString("pos_id") : "";
                    String posid_name = obj.has("pos_name") ? obj.optString("pos_name") : "";
					posidMap2.put(posid, posid_name);
					keys2.append("'");
					keys2.append(posid);
					keys2.append("',");
				}
                String sqlArgs2 = keys2.toString();
				if(!sqlArgs2.equals("")) {
					sqlArgs2 = new StringBuilder(sqlArgs2.substring(0, sqlArgs2.length() - 1)).toString();
					List<PersonRecord> teacherList2 = TeacherCache.getInstance(this).getSortedTeachersByKeys(sqlArgs2, currentUser.getSchno());
					String name = currentUser.getName();
					for (int i=0;i<teacherList2.size();i++){
						if ((teacherList2.get(i).getName()).equals(name)){
							teacherList2.remove(i);
						}
					}
					items = new String[teacherList2.size()];
					holdPositions = new JSONArray();
					for(int i = 0; i < teacherList2.size(); i++) {
						String teaName2 = teacherList2.get(i).getName();
						String teaPosid2 = teacherList2.get(i).getPosId();
						String teaid2 = String.valueOf(teacherList2.get(i).getTeaId());
						items[i] = teaName2;

						JSONObject obj2 = new JSONObject();
						try {
							obj2.put("posid", teaPosid2);
							obj2.put("posidName", posidMap2.get(teaPosid2));
							obj2.put("teaid", teaid2);
							obj2.put("teaName", teaName2);
							holdPositions.put(obj2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			// Unknown whatFor values show nothing.
			default:
				return;
		}
		
		// The item array is captured so the handler can show the tapped name.
		final String[] choices = items;
		alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String deptName = "";
                String deptId = "";
                JSONObject obj;
				// The dialog is dismissed first; the follow-up work below may open other dialogs.
				dialog.dismiss();
				switch(whatFor) {
					case 1:
						
						// Picking a type resets the type-specific rows to the memo layout; type
						// "1" with c14 "1" brings the card row back.
						compLinear.setVisibility(View.GONE);
						cardLinear.setVisibility(View.GONE);
						memoLinear.setVisibility(View.VISIBLE);

						obj = leaveTypes.optJSONObject(which);
						String no = obj.has("no") ? obj.optString("no") : "";
						String unit = obj.has("unit") ? obj.optString("unit") : "";
						String unitdesc = obj.has("unit_desc") ? obj.optString("unit_desc") : "";
						deptName = obj.has("name") ? obj.optString("name") : "";
                        try {
                            requestJson.put("reqclassify_name", deptName);
							requestJson.put("reqclassify_no", no);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Type "17" takes its unit from cpsUnit, other types from minUnitMap when
						// it has an entry, and otherwise the unit sent with the type.
						if (no.equals("17")){
							unit = cpsUnit;
						}
						else if (minUnitMap.containsKey(no)){
							unit = minUnitMap.get(no);
						}
						// Unit codes 1, 2 and 3 each set a matching reminder and unit label; any
						// other code keeps the server's unit_desc and leaves the reminder
						// unchanged.
						if("1".equals(unit)) {
							dateRemindText.setText("(\u4e0d\u8db31\u5c0f\u6642\uff0c\u4ee51\u5c0f\u6642\u8a08\u7b97)");
							unitdesc = "\u5c0f\u6642";
						}
						else if("2".equals(unit)) {
							dateRemindText.setText("(\u4e0d\u8db3\u534a\u5929\uff0c\u4ee5\u534a\u5929\u8a08\u7b97)");
							unitdesc = "\u534a\u5929";
						}
						else if("3".equals(unit)) {
							dateRemindText.setText("(\u4e0d\u8db31\u5929\uff0c\u4ee51\u5929\u8a08\u7b97)");
							unitdesc = "\u5929";
						}
						unitText.setText(String.format("\u6700\u5c0f\u55ae\u4f4d\uff1a%s", unitdesc));

                        // Type "1" asks a second question; the duplicate check and grid rebuild
                        // run only after one of its two buttons is pressed.
                        if(no.equals("1")){
                            AlertDialog.Builder alert = new AlertDialog.Builder(LeaveAgentApply.this);
							alert.setTitle("\u63d0\u793a");
							alert.setMessage("\u8acb\u9078\u64c7\u4f11\u5047\u5f62\u5f0f\uff0c\u4ee5\u4fbf\u78ba\u8a8d\u570b\u6c11\u65c5\u904a\u5361\u4f7f\u7528\u5f62\u5f0f");
							final String name = deptName;
							// The positive button sets c14 "1", which shows the card row and makes
							// setupCardGrid build a grid.
							alert.setPositiveButton("\u570b\u5167\u65c5\u904a", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									leaveTypeText.setText(String.format("%s(\u570b\u5167\u65c5\u904a)", name));
									cardLinear.setVisibility(View.VISIBLE);
									try {
										requestJson.put("c14", "1");
										checkDuplicateLeave();
										setupCardGrid(true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							// The negative button sets c14 "2", so no card grid is built and
							// submitLeave sends card "0".
							alert.setNegativeButton("\u570b\u5916\u65c5\u904a", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
                                    leaveTypeText.setText(String.format("%s(\u570b\u5916\u65c5\u904a)", name));
                                    try {
									    requestJson.put("c14", "2");
                                        checkDuplicateLeave();
                                        setupCardGrid(true);
                                    }catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							alert.show();
						}
                        else{
							leaveTypeText.setText(String.format("%s", deptName));
							checkDuplicateLeave();
							setupCardGrid(true);
						}
						break;
                    case 2:
						// A department pick stores its id and name and takes its positions for the
						// person dialog.
						obj = departments.optJSONObject(which);
						deptId = obj.has("dept_id") ? obj.optString("dept_id") : "";
						deptName = obj.has("dept_name") ? obj.optString("dept_name") : "";
                        altDeptText.setText(deptName);
                        altPositions = (obj.has("positions") ? obj.optJSONArray("positions") : new JSONArray());
				        try {
                            requestJson.put("alt_dept", deptId);
                            requestJson.put("alt_dept_name", deptName);
				        } catch (JSONException e) {
				            e.printStackTrace();
                        }
                        break;
					case 3:
						// The person's details come from the rebuilt altPositions at the same
						// index as the tapped row.
						altNameText.setText(choices[which]);
						try {
							obj = altPositions.getJSONObject(which);
							String teaName = obj.has("teaName") ? obj.getString("teaName") : "";
							String posidName = obj.has("posidName") ? obj.getString("posidName") : "";
							String posId = obj.has("posid") ? obj.getString("posid") : "";
							String teaId = obj.has("teaid") ? obj.getString("teaid") : "";
							requestJson.put("alt_posid", posId);
							requestJson.put("alt_posid_name", posidName);
							// The teacher id is sent as a number; a non-numeric id throws before
							// req_alt is stored.
							requestJson.put("req_alt", Integer.parseInt(teaId));
							requestJson.put("req_alt_name", teaName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 4:
						obj = departments.optJSONObject(which);
						deptId = obj.has("dept_id") ? obj.optString("dept_id") : "";
						deptName = obj.has("dept_name") ? obj.optString("dept_name") : "";
						holdDeptText.setText(deptName);
						holdPositions = (obj.has("positions") ? obj.optJSONArray("positions") : new JSONArray());
						try {
							requestJson.put("hold_dept", deptId);
							requestJson.put("hold_dept_name", deptName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 5:
						holdNameText.setText(choices[which]);
						try {
							obj = holdPositions.getJSONObject(which);
							String teaName = obj.has("teaName") ? obj.getString("teaName") : "";
							String posidName = obj.has("posidName") ? obj.getString("posidName") : "";
							String posId = obj.has("posid") ? obj.getString("posid") : "";
							String teaId = obj.has("teaid") ? obj.getString("teaid") : "";
							requestJson.put("hold_posid", posId);
							requestJson.put("hold_posid_name", posidName);
							requestJson.put("req_hold", Integer.parseInt(teaId));
							requestJson.put("req_hold_name", teaName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
				}
			}
		});
		alert.setNegativeButton("\u53d6\u6d88", null);
		alert.show();
	}

	/**
	 * Receives the yyyyMMdd chosen in the date picker and appends HHmm to form the 12-character
	 * value stored in req_start or req_end.
	 */
	private void showTimePicker(final int whatFor, final String datePickerTime){
		TimePickerDialog timePickerDialog;
		// Style 0 and false give the default theme and a 12-hour clock; the start picker opens at
		// the morning start time and the end picker at the afternoon end time.
		timePickerDialog = new TimePickerDialog(this, 0, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				// The value is used only while the picker view is on screen.
				if (timePicker.isShown()) {
					String time = datePickerTime;
					String hour = String.valueOf(hourOfDay);
					String minu = String.valueOf(minute);
					if (hourOfDay < 10) {
						hour = "0".concat(hour);
					}
					if (minute < 10) {
						minu = "0".concat(minu);
					}
					// Hour and minute are zero-padded, so 9:05 becomes "0905" and the value stays
					// 12 digits for the numeric comparisons below.
					time = time.concat(hour).concat(minu);
					try {
						String start = requestJson.has("req_start") ? requestJson.optString("req_start") : "";
						String end = requestJson.has("req_end") ? requestJson.optString("req_end") : "";
						// A new start that is later than the current end moves the end to the same
						// moment, keeping start <= end.
						if(whatFor==0){
							dateStartText.setText(DateTools.formatPattern(time, true, "yyyy-MM-dd(E)HH:mm"));
							requestJson.put("req_start", time);
							// Only the first 12 characters of the stored end are compared, so any
							// longer stored form still compares as yyyyMMddHHmm.
							if(Long.parseLong(time) > Long.parseLong(end.substring(0,12))) {
								dateEndText.setText(DateTools.formatPattern(time, true, "yyyy-MM-dd(E)HH:mm"));
								requestJson.put("req_end", time);
							}
						}
						else if(whatFor==1) {
							// The end must be strictly later than the start; an equal or earlier
							// end, e.g. 0730 against a start at 0800 on the same day, is refused
							// with a toast and nothing is rechecked.
							if (Long.parseLong(time) > Long.parseLong(start.substring(0, 12))) {
								dateEndText.setText(DateTools.formatPattern(time, true, "yyyy-MM-dd(E)HH:mm"));
								requestJson.put("req_end", time);
							}
							else {
							    Toast.makeText(LeaveAgentApply.this, "\u7d50\u675f\u6642\u9593\u5fc5\u9808\u5927\u65bc\u8d77\u59cb\u6642\u9593",Toast.LENGTH_SHORT).show();
							    return;
                            }
						}
						// Each accepted time triggers a new duplicate check and resets the card
						// grid to all zeros.
						checkDuplicateLeave();
						setupCardGrid(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, Integer.parseInt(whatFor == 0 ? amAttachHr : pmDetachHr), Integer.parseInt(whatFor == 0 ? amAttachMin : pmDetachMin), false);
		timePickerDialog.show();
	}

	/** Lets the user choose where the attachment comes from */
	private void showPhotoSourceDialog() {
		// The first option opens the camera through imageHelper and keeps the target file; the
		// second opens the picker for images, the third for application files; results come back
		// in onActivityResult.
		new AlertDialog.Builder(this).setTitle("\u8acb\u9078\u64c7\u7167\u7247\u4f86\u6e90")
				.setSingleChoiceItems(new String[]{"\u76f8\u6a5f", "\u5716\u7247\u5eab", "\u4e0a\u50b3\u9644\u4ef6"}, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
						switch (i) {
							case 0:
								cameraFile = imageHelper.captureImage();
								break;
							case 1:
								fileChooser.openPicker("image/*");
								break;
							case 2:
								fileChooser.openPicker("application/*");
								break;
						}
					}
				})
				.setNeutralButton("\u53d6\u6d88", null).show();
	}

	/** Sets up the travel card grid, one cell per leave day */
	private void setupCardGrid(boolean edit) {
		try {
			// The grid is built only for type "1" with c14 "1"; for every other case the recycler
			// view is left as it was.
			String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
			String c14 = requestJson.has("c14") ? requestJson.getString("c14") : "";
			if (reqclassify_no.equals("1") && c14.equals("1")) {
				String start = requestJson.has("req_start") ? requestJson.getString("req_start") : "";
				String end = requestJson.has("req_end") ? requestJson.getString("req_end") : "";
				String cardList = requestJson.has("card_list") ? requestJson.getString("card_list") : "";

				// The count is inclusive: start and end two days apart give total_days 2 and three
				// cells.
				int total_days = DateTools.daysBetween(start.substring(0, 8), end.substring(0, 8));
				// edit true replaces card_list with all zeros, e.g. "0,0,0" for three days; false
				// keeps the stored list from a restored record.
				if (edit == true) {
					String str = "";
					for (int i = 0; i <= total_days; i++) {
						str = i == 0 ? str.concat("0") : str.concat(",0");
					}
					requestJson.put("card_list", str);
					cardList = str;
				}

				AppLog.log(tag, "card_list = " + cardList);

				LayoutInflater inflater = LayoutInflater.from(this);
				// The item layout is inflated without a parent only to measure one cell's width
				// for the column count.
				@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list, null);
				int width = DensityUtil.getItemWidth(this, view);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The usable width is the screen width minus 16dp of padding, e.g. 1080px at
				// density 3 gives 1032.
				int parentWidth = dm.widthPixels - (int) (16 * dm.density);

				AppLog.log(tag, String.format("parentWidth = %s, recyclerViewWidth = %s, width = %s", parentWidth, recyclerView.getWidth(), width));
				CardListAdapter adapter = new CardListAdapter(this, cardList.split(","));
				// The column count is the usable width divided by the cell width, e.g. 1032 / 200
				// gives 5 columns.
				RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, parentWidth / width);
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setAdapter(adapter);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Sets up the attachment list */
	private void setupFileList() {
	    AppLog.log(tag, "file_path_list = " + filePaths);
		// The adapter gets the same filePaths list object, so a delete in the adapter removes that
		// attachment from what will be sent.
		FileListAdapter adapter = new FileListAdapter(this, filePaths);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerViewFile.setLayoutManager(layoutManager);
		recyclerViewFile.setAdapter(adapter);
	}

	/** Finds the views */
	private void bindViews() {
		// Must run before any other method touches these fields; initData calls it first.
		accountImg = findViewById(R.id.accountImg);
		positionText = findViewById(R.id.positionText);
		nameText = findViewById(R.id.nameText);
		sexText = findViewById(R.id.sexText);

		saveCardView = findViewById(R.id.saveCardView);
		sendCardView = findViewById(R.id.sendCardView);

		leaveTypeRelative = findViewById(R.id.leave_typeRelative);
		leaveTypeText = findViewById(R.id.leave_typeText);

		unitText = findViewById(R.id.unitText);
		leaveDateRoleText = findViewById(R.id.leave_date_roleText);
		dateRadioGroup = findViewById(R.id.leave_dateRadioGroup);
		allDayRadio = findViewById(R.id.leave_date_alldayRadioButton);
		amRadio = findViewById(R.id.leave_date_amRadioButton);
		pmRadio = findViewById(R.id.leave_date_pmRadioButton);
		customRadio = findViewById(R.id.leave_date_customRadioButton);
		dateLinear = findViewById(R.id.leave_dateLinear);
		dateStartLinear = findViewById(R.id.leave_date_startLinear);
		dateStartText = findViewById(R.id.leave_date_startText);
		dateText = findViewById(R.id.leave_dateText);
		dateEndLinear = findViewById(R.id.leave_date_endLinear);
		dateEndText = findViewById(R.id.leave_date_endText);
		cardView1 = findViewById(R.id.cardView1);
		dateTotalText = findViewById(R.id.leave_date_totalText);
		dateRemindText = findViewById(R.id.leave_date_remindText);
		holidayCheckbox = findViewById(R.id.leave_date_holidayCheckbox);
		lunchCheckbox = findViewById(R.id.leave_date_lunchCheckbox);

		compLinear = findViewById(R.id.leave_compLinear);
		compImg = findViewById(R.id.leave_compImg);
		compText = findViewById(R.id.leave_compText);

		altDeptRelative = findViewById(R.id.leave_alt_deptRelative);
		altDeptText = findViewById(R.id.leave_alt_deptText);
		altNameRelative = findViewById(R.id.leave_alt_nameRelative);
		altNameText = findViewById(R.id.leave_alt_nameText);

		altQuickText1 = findViewById(R.id.leave_alt_quickText1);
		altQuickText2 = findViewById(R.id.leave_alt_quickText2);
		altQuickText3 = findViewById(R.id.leave_alt_quickText3);

		reasonEdit = findViewById(R.id.leave_reasonEdit);

		holdDeptRelative = findViewById(R.id.leave_hold_deptRelative);
		holdDeptText = findViewById(R.id.leave_hold_deptText);
		holdNameRelative = findViewById(R.id.leave_hold_nameRelative);
		holdNameText = findViewById(R.id.leave_hold_nameText);

		holdQuickText1 = findViewById(R.id.leave_hold_quickText1);
		holdQuickText2 = findViewById(R.id.leave_hold_quickText2);
		holdQuickText3 = findViewById(R.id.leave_hold_quickText3);

		locationEdit = findViewById(R.id.leave_locationEdit);
		cardLinear = findViewById(R.id.cardLinear);
		recyclerView = findViewById(R.id.recyclerView);
		substituteLinear1 = findViewById(R.id.leave_substituteLinear1);
		substituteImg1 = findViewById(R.id.leave_substituteImg1);
		substituteText1 = findViewById(R.id.leave_substituteText1);
		substituteLinear2 = findViewById(R.id.leave_substituteLinear2);
		substituteImg2 = findViewById(R.id.leave_substituteImg2);
		substituteText2 = findViewById(R.id.leave_substituteText2);
		documentEdit = findViewById(R.id.leave_documentEdit);
		memoLinear = findViewById(R.id.leave_memoLinear);
		memoEdit = findViewById(R.id.leave_memoEdit);
		addFileText = findViewById(R.id.add_fileText);
		recyclerViewFile = findViewById(R.id.recyclerView_file);
	}

	/** Sets the event listeners */
	private void bindListeners() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored while a request's progress dialog is showing, which blocks
				// double submits and overlapping dialogs.
				if(progressDialog.isShowing()) {
					return;
				}
				switch(view.getId()) {
					case R.id.saveCardView:
						try {
							// catagory 1 marks a save and 2 a send; the reqleave reply reads it
							// back to pick the success toast.
							requestJson.put("catagory", 1);
							saveOrSend(1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					case R.id.sendCardView:
						try {
							requestJson.put("catagory", 2);
							saveOrSend(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					case R.id.leave_typeRelative:
						showSelectDialog(1);
						break;

					case R.id.leave_date_startLinear:
						showDatePicker(0);
						break;
					case R.id.leave_date_endLinear:
						showDatePicker(1);
						break;
					// Both checkboxes change the holiday and count_break flags sent with the
					// check, so the span is checked again.
					case R.id.leave_date_lunchCheckbox:
					case R.id.leave_date_holidayCheckbox:
						checkDuplicateLeave();
						break;
					case R.id.leave_alt_deptRelative:
						showSelectDialog(2);
						break;
					case R.id.leave_alt_nameRelative:
						showSelectDialog(3);
						break;
					case R.id.leave_hold_deptRelative:
						showSelectDialog(4);
						break;
					case R.id.leave_hold_nameRelative:
						showSelectDialog(5);
						break;


					// req_supply has three states: "0" second option, "1" first option, "2" or
					// missing neither. Tapping the first option goes "0" to "1", "1" to "2", and
					// anything else to "1".
					case R.id.leave_substituteLinear1:
						try {
							String req_supply = requestJson.has("req_supply") ? requestJson.getString("req_supply") : "";
							if (req_supply.equals("0")){
								requestJson.put("req_supply", "1");
								substituteImg1.setVisibility(View.VISIBLE);
								substituteLinear1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText1.setTextColor(Color.parseColor("#ffffff"));
								substituteImg2.setVisibility(View.GONE);
								substituteLinear2.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText2.setTextColor(Color.parseColor("#a8a8a8"));
							} else if (req_supply.equals("1")){
								requestJson.put("req_supply", "2");
								substituteImg1.setVisibility(View.GONE);
								substituteLinear1.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText1.setTextColor(Color.parseColor("#a8a8a8"));
							} else {
								requestJson.put("req_supply", "1");
								substituteImg1.setVisibility(View.VISIBLE);
								substituteLinear1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText1.setTextColor(Color.parseColor("#ffffff"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					// Tapping the second option goes "0" to "2", "1" to "0", and anything else to
					// "0".
					case R.id.leave_substituteLinear2:
						try {
							String req_supply = requestJson.has("req_supply") ? requestJson.getString("req_supply") : "";
							if (req_supply.equals("0")){
								requestJson.put("req_supply", "2");
								substituteImg2.setVisibility(View.GONE);
								substituteLinear2.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText2.setTextColor(Color.parseColor("#a8a8a8"));
							} else if (req_supply.equals("1")){
								requestJson.put("req_supply", "0");
								substituteImg1.setVisibility(View.GONE);
								substituteLinear1.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText1.setTextColor(Color.parseColor("#a8a8a8"));
								substituteImg2.setVisibility(View.VISIBLE);
								substituteLinear2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText2.setTextColor(Color.parseColor("#ffffff"));
							} else {
								requestJson.put("req_supply", "0");
								substituteImg2.setVisibility(View.VISIBLE);
								substituteLinear2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText2.setTextColor(Color.parseColor("#ffffff"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.leave_compLinear:
						// The compensatory screen gets the current selection, the hours needed and
						// the type, and returns under requestCodeComp.
						Intent intent = new Intent(LeaveAgentApply.this, LeaveAgentApplyComp.class);
						intent.putExtra("data", requestJson.has("req_memo") ? requestJson.optString("req_memo") : "");
						intent.putExtra("total", totalHours);
						intent.putExtra("reqclassify_no", requestJson.optString("reqclassify_no"));
						startActivityForResult(intent, requestCodeComp);
						break;


					case R.id.add_fileText:
						// The cap of three matches the file1 to file3 slots.
						if(filePaths.size()>=3){
							Toast.makeText(LeaveAgentApply.this, "\u5df2\u9054\u9644\u6a94\u4e0a\u9650", Toast.LENGTH_SHORT).show();
							return;
						}
						showPhotoSourceDialog();
						break;
				}
			}
		};
		saveCardView.setOnClickListener(onClickListener);
		sendCardView.setOnClickListener(onClickListener);
		leaveTypeRelative.setOnClickListener(onClickListener);
		dateStartLinear.setOnClickListener(onClickListener);
		dateEndLinear.setOnClickListener(onClickListener);
		altDeptRelative.setOnClickListener(onClickListener);
		altNameRelative.setOnClickListener(onClickListener);
		holdDeptRelative.setOnClickListener(onClickListener);
		holdNameRelative.setOnClickListener(onClickListener);
		substituteLinear1.setOnClickListener(onClickListener);
		substituteLinear2.setOnClickListener(onClickListener);
		compLinear.setOnClickListener(onClickListener);
		addFileText.setOnClickListener(onClickListener);
		holidayCheckbox.setOnClickListener(onClickListener);
		lunchCheckbox.setOnClickListener(onClickListener);
		dateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// Existing dates keep only their yyyyMMdd part, and missing ones fall back to
					// today, before the mode's times are appended.
					String start = requestJson.has("req_start") ? requestJson.getString("req_start").substring(0,8) : DateTools.currentTimestamp(8);
					String end = requestJson.has("req_end") ? requestJson.getString("req_end").substring(0,8) : DateTools.currentTimestamp(8);
					// Custom mode keeps separate start and end dates, starting at the morning
					// start time and ending at the afternoon end time.
					if (customRadio.isChecked()){
						dateText.setVisibility(View.VISIBLE);
						dateEndLinear.setVisibility(View.VISIBLE);
						start = start.concat(amAttachHr).concat(amAttachMin);
						end = end.concat(pmDetachHr).concat(pmDetachMin);
						dateStartText.setText(DateTools.formatPattern(start, true, "yyyy-MM-dd(E)HH:mm"));
						dateEndText.setText(DateTools.formatPattern(end, true, "yyyy-MM-dd(E)HH:mm"));
						requestJson.put("req_start", start);
						requestJson.put("req_end", end);
						requestJson.put("allday", "3");
					}
					else{
						dateText.setVisibility(View.GONE);
						dateEndLinear.setVisibility(View.GONE);
						if (allDayRadio.isChecked()){
							// The end is built from the start date before start gets its hour
							// and minute, so both fall on the same day.
							end = start.concat(pmDetachHr).concat(pmDetachMin);
							start = start.concat(amAttachHr).concat(amAttachMin);
							requestJson.put("allday", "0");
						}
						else if (amRadio.isChecked()){
							end = start.concat(amDetachHr).concat(amDetachMin);
							start = start.concat(amAttachHr).concat(amAttachMin);
							requestJson.put("allday", "1");
						}
						else if (pmRadio.isChecked()){
							end = start.concat(pmDetachHr).concat(pmDetachMin);
							start = start.concat(pmAttachHr).concat(pmAttachMin);
							requestJson.put("allday", "2");
						}
						dateStartText.setText(DateTools.formatPattern(start, true, "yyyy-MM-dd(E)"));
						requestJson.put("req_start", start);
						requestJson.put("req_end", end);
					}
					// Changing the mode changes the span, so the duplicate check runs again; the
					// card grid is not rebuilt here.
					checkDuplicateLeave();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Fills the quick-pick agents: keys 1-3 from req_alts, keys 4-6 from req_holds */
	private void loadAgents(JSONObject obj){
		try {
			// Empty arrays are used when a list is missing, so the slots just stay blank.
			JSONArray quicks = obj.has("req_holds") ? obj.getJSONArray("req_holds") : new JSONArray();
			JSONArray frequents = obj.has("req_alts") ? obj.getJSONArray("req_alts") : new JSONArray();

			// All six slots start as empty objects, so the lookups below never return null and
			// blank slots show empty text.
			agentMap = new HashMap<>();
			for(int i = 0; i < 6; i++) {
				agentMap.put(String.valueOf(i+1), new JSONObject());
			}

			for(int i = 0; i < frequents.length(); i++) {
				// Each entry has its own try, so an id the cache cannot resolve leaves only that
				// slot blank.
				try {
					JSONObject obj2 = frequents.getJSONObject(i);
					String teaId = obj2.has("teaid") ? obj2.optString("teaid") : "";
					String dept = obj2.has("dept") ? obj2.optString("dept") : "";
					// The server sends only ids; the department name comes from DeptStore and the
					// name and position id from TeacherCache.
					String deptName = DeptStore.getInstance(this).getDeptName(dept);
					String teaName = TeacherCache.getInstance(this).findByIdText(teaId).getName();
					String posId = TeacherCache.getInstance(this).findByIdText(teaId).getPosId();

					JSONObject obj3 = new JSONObject();
					obj3.put("dept_name", deptName);
					obj3.put("tea_posid", posId);
					obj3.put("teaid", teaId);
					obj3.put("tea_name", teaName);
					obj3.put("dept", dept);
					agentMap.put(String.valueOf(i+1), obj3);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			for(int i = 0; i < quicks.length(); i++) {
				try {
					JSONObject obj2 = quicks.getJSONObject(i);
					String teaId = obj2.has("teaid") ? obj2.optString("teaid") : "";
					String dept = obj2.has("dept") ? obj2.optString("dept") : "";
					String deptName = DeptStore.getInstance(this).getDeptName(dept);
					String teaName = TeacherCache.getInstance(this).findByIdText(teaId).getName();
					String posId = TeacherCache.getInstance(this).findByIdText(teaId).getPosId();

					JSONObject obj3 = new JSONObject();
					obj3.put("dept_name", deptName);
					obj3.put("tea_posid", posId);
					obj3.put("teaid", teaId);
					obj3.put("tea_name", teaName);
					obj3.put("dept", dept);
					agentMap.put(String.valueOf(i+4), obj3);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			// Each name is underlined to look like a link; a blank slot gets an empty span.
			SpannableString content = new SpannableString(agentMap.get("1").has("tea_name") ? agentMap.get("1").getString("tea_name") : "");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			SpannableString content2 = new SpannableString(agentMap.get("2").has("tea_name") ? agentMap.get("2").getString("tea_name") : "");
			content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
			SpannableString content3 = new SpannableString(agentMap.get("3").has("tea_name") ? agentMap.get("3").getString("tea_name") : "");
			content3.setSpan(new UnderlineSpan(), 0, content3.length(), 0);
			SpannableString content4 = new SpannableString(agentMap.get("4").has("tea_name") ? agentMap.get("4").getString("tea_name") : "");
			content4.setSpan(new UnderlineSpan(), 0, content4.length(), 0);
			SpannableString content5 = new SpannableString(agentMap.get("5").has("tea_name") ? agentMap.get("5").getString("tea_name") : "");
			content5.setSpan(new UnderlineSpan(), 0, content5.length(), 0);
			SpannableString content6 = new SpannableString(agentMap.get("6").has("tea_name") ? agentMap.get("6").getString("tea_name") : "");
			content6.setSpan(new UnderlineSpan(), 0, content6.length(), 0);

			altQuickText1.setText(content);
			altQuickText2.setText(content2);
			altQuickText3.setText(content3);
			holdQuickText1.setText(content4);
			holdQuickText2.setText(content5);
			holdQuickText3.setText(content6);
			// A tap copies the slot's department, position and teacher into the agent fields of
			// requestJson and the labels; a blank slot fails parsing the empty teaid before
			// anything is stored, so the tap changes nothing.
			View.OnClickListener onClickListener2 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						switch (v.getId()) {
							case R.id.leave_alt_quickText1:
								String alt_dept_name1 = agentMap.get("1").has("dept_name") ? agentMap.get("1").getString("dept_name") : "";
								String tea_name1 = agentMap.get("1").has("tea_name") ? agentMap.get("1").getString("tea_name") : "";
								String dept = agentMap.get("1").has("dept") ? agentMap.get("1").getString("dept") : "";
								requestJson.put("req_alt", Integer.parseInt(agentMap.get("1").optString("teaid")));
								requestJson.put("alt_dept_name", alt_dept_name1);
								requestJson.put("alt_posid", agentMap.get("1").optString("tea_posid"));
								requestJson.put("req_alt_name", tea_name1);
								requestJson.put("alt_dept",dept);
								altDeptText.setText(alt_dept_name1);
								altNameText.setText(tea_name1);
								break;
							case R.id.leave_alt_quickText2:
								String alt_dept_name2 = agentMap.get("2").has("dept_name") ? agentMap.get("2").getString("dept_name") : "";
								String tea_name2 = agentMap.get("2").has("tea_name") ? agentMap.get("2").getString("tea_name") : "";
								String dept2 = agentMap.get("2").has("dept") ? agentMap.get("2").getString("dept") : "";
								requestJson.put("req_alt", Integer.parseInt(agentMap.get("2").optString("teaid")));
								requestJson.put("alt_dept_name", alt_dept_name2);
								requestJson.put("alt_posid", agentMap.get("2").optString("tea_posid"));
								requestJson.put("req_alt_name", tea_name2);
								requestJson.put("alt_dept",dept2);
								altDeptText.setText(alt_dept_name2);
								altNameText.setText(tea_name2);
								break;
							case R.id.leave_alt_quickText3:
								String alt_dept_name3 = agentMap.get("3").has("dept_name") ? agentMap.get("3").getString("dept_name") : "";
								String tea_name3 = agentMap.get("3").has("tea_name") ? agentMap.get("3").getString("tea_name") : "";
								String dept3 = agentMap.get("3").has("dept") ? agentMap.get("3").getString("dept") : "";
								requestJson.put("req_alt", Integer.parseInt(agentMap.get("3").optString("teaid")));
								requestJson.put("alt_dept_name", alt_dept_name3);
								requestJson.put("alt_posid", agentMap.get("3").optString("tea_posid"));
								requestJson.put("req_alt_name", tea_name3);
								requestJson.put("alt_dept",dept3);
								altDeptText.setText(alt_dept_name3);
								altNameText.setText(tea_name3);
								break;

							case R.id.leave_hold_quickText1:
								String hold_dept_name1 = agentMap.get("4").has("dept_name") ? agentMap.get("4").getString("dept_name") : "";
								String hold_tea_name1 = agentMap.get("4").has("tea_name") ? agentMap.get("4").getString("tea_name") : "";
                                String dept4 = agentMap.get("4").has("dept") ? agentMap.get("4").getString("dept") : "";
								requestJson.put("req_hold", Integer.parseInt(agentMap.get("4").optString("teaid")));
                                requestJson.put("hold_dept_name", hold_dept_name1);
								requestJson.put("hold_posid", agentMap.get("4").optString("tea_posid"));
								requestJson.put("req_hold_name", hold_tea_name1);
								requestJson.put("hold_dept",dept4);
								holdDeptText.setText(hold_dept_name1);
								holdNameText.setText(hold_tea_name1);
								break;
							case R.id.leave_hold_quickText2:
								String hold_dept_name2 = agentMap.get("5").has("dept_name") ? agentMap.get("5").getString("dept_name") : "";
								String hold_tea_name2 = agentMap.get("5").has("tea_name") ? agentMap.get("5").getString("tea_name") : "";
                                String dept5 = agentMap.get("5").has("dept") ? agentMap.get("5").getString("dept") : "";
								requestJson.put("req_hold", Integer.parseInt(agentMap.get("5").optString("teaid")));
                                requestJson.put("hold_dept_name", hold_dept_name2);
								requestJson.put("hold_posid", agentMap.get("5").optString("tea_posid"));
								requestJson.put("req_hold_name", hold_tea_name2);
								requestJson.put("hold_dept",dept5);
								holdDeptText.setText(hold_dept_name2);
								holdNameText.setText(hold_tea_name2);
								break;
							case R.id.leave_hold_quickText3:
								String hold_dept_name3 = agentMap.get("6").has("dept_name") ? agentMap.get("6").getString("dept_name") : "";
								String hold_tea_name3 = agentMap.get("6").has("tea_name") ? agentMap.get("6").getString("tea_name") : "";
                                String dept6 = agentMap.get("6").has("dept") ? agentMap.get("6").getString("dept") : "";
								requestJson.put("req_hold", Integer.parseInt(agentMap.get("6").optString("teaid")));
                                requestJson.put("hold_dept_name", hold_dept_name3);
								requestJson.put("hold_posid", agentMap.get("6").optString("tea_posid"));
								requestJson.put("req_hold_name", hold_tea_name3);
								requestJson.put("hold_dept",dept6);
								holdDeptText.setText(hold_dept_name3);
								holdNameText.setText(hold_tea_name3);
								break;
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			};
			altQuickText1.setOnClickListener(onClickListener2);
			altQuickText2.setOnClickListener(onClickListener2);
			altQuickText3.setOnClickListener(onClickListener2);

			holdQuickText1.setOnClickListener(onClickListener2);
			holdQuickText2.setOnClickListener(onClickListener2);
			holdQuickText3.setOnClickListener(onClickListener2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the toolbar into modeltopLayout, or replaces the one already there, as after a
	 * re-creation; commitAllowingStateLoss lets the commit go through even after the state is
	 * saved.
	 */
	private void setupFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment ft2 = fm.findFragmentById(R.id.modeltopLayout);
		String titleString = getString(R.string.leave_agent_title);
		if (ft2 == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(titleString, 4));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(titleString, 4));
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Modal notice with a single confirm button that only closes it.
	 */
	private void showMessage(String title, String message) {
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.confirm, null)
			.show();
	}
	
	/**
	 * Sends the span to the server, which marks clashing dates and counts the days and hours; the
	 * reply is handled under req_cycle_date in onSuccess.
	 */
	protected void checkDuplicateLeave() {
		try {
			String start = requestJson.has("req_start") ? requestJson.getString("req_start") : "";
			String end = requestJson.has("req_end") ? requestJson.getString("req_end") : "";
			String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
			String allday = requestJson.has("allday") ? requestJson.getString("allday") : "";

			// Without a leave type nothing is sent, and a notice asks for one.
			if( reqclassify_no.equals("")) {
				showMessage(getString(R.string.notice), "\u8acb\u9078\u64c7\u5047\u5225");
				return;
			} else {
				// The holiday checkbox shows for every mode, the lunch checkbox only for the
				// custom range.
				holidayCheckbox.setVisibility(View.VISIBLE);
				if (allday.equals("3")){
					lunchCheckbox.setVisibility(View.VISIBLE);
				}
				else{
					lunchCheckbox.setVisibility(View.GONE);
				}
			}
			// The dialog is dismissed by the req_cycle_date reply or by onFailure.
			progressDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
			progressDialog.show();
			
			// Dates are sent as yyyyMMdd; hours and minutes are added only for custom ranges,
			// taken from positions 8 to 12 of the stored values.
			JSONObject obj = new JSONObject();
			obj.put("start_date", start.substring(0, 8));
			obj.put("end_date", end.substring(0, 8));
			obj.put("cycle_day_str", "");
			obj.put("day_type", allday);
			if ("3".equals(allday)) {// custom time range: send hours and minutes as well
				obj.put("start_hr", start.substring(8, 10));
				obj.put("end_hr", end.substring(8, 10));
				obj.put("start_min", start.substring(10, 12));
				obj.put("end_min", end.substring(10, 12));
			}
			// Unchecked boxes send an empty string, not "0".
			obj.put("holiday", holidayCheckbox.isChecked() ? "1" : "");
			obj.put("count_break", lunchCheckbox.isChecked() ? "1" : "");
			obj.put("no", leaveStatus);
			obj.put("teaid", Integer.parseInt(currentUser.getUserid()));
			obj.put("reqclassify_no", reqclassify_no);
			// Any exception, such as a missing user id, is only printed.
			new LeaveAgentApi(this).selectReqCycleDate(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The layout must be set before initData, because bindViews looks the views up in it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.activity_new_leave_agent_apply);
		initData();
	}

	/**
	 * Dispatches each reply by the api name its request produced; extra carries side data for some
	 * replies.
	 */
	@Override
	public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
		AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
		switch(apiName) {
			// The flag decides whether saveOrSend requires an agent name.
			case "reruireAlt":
				JSONObject requireObj = jsonArray.optJSONObject(0);
				requireAlt = requireObj.optBoolean("is_req_alt_essential");
				break;
            // Each statistics row is stored under its leave type number, and a later row with the
            // same number replaces the earlier one.
            case "reqleave_statistic":
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject statResult = jsonArray.optJSONObject(i);
                    String stat_no = statResult.optString("no");
                    statisticsMap.put(stat_no, statResult);
					AppLog.log(tag, "no = " + stat_no + ", object = " + statResult);
				}
				break;
			// A missing first row becomes an empty object, so leaveDayTotal becomes 0.
			case "teainfo":
				JSONObject teaInfo = jsonArray.optJSONObject(0) == null ? new JSONObject() : jsonArray.optJSONObject(0);
				leaveDayTotal = teaInfo.optInt("leaveday_total");
				break;
			// Closes the progress dialog opened for this load and keeps the department list for
			// the agent dialogs.
			case "schposition":
				progressDialog.dismiss();
				departments = jsonArray;
				break;
			// An empty reply leaves the working hours unset and starts none of the follow-up
			// loads.
			case "tea_statue":
				if(jsonArray.length() == 0) return;
				JSONObject obj = jsonArray.getJSONObject(0);
				amAttachHr = obj.has("am_attatch_hr") ? obj.optString("am_attatch_hr") : "";
				amAttachMin = obj.has("am_attatch_min") ? obj.optString("am_attatch_min") : "";
				amDetachHr = obj.has("am_detatch_hr") ? obj.optString("am_detatch_hr") : "";
				amDetachMin = obj.has("am_detatch_min") ? obj.optString("am_detatch_min") : "";
				pmAttachHr = obj.has("pm_attatch_hr") ? obj.optString("pm_attatch_hr") : "";
				pmAttachMin = obj.has("pm_attatch_min") ? obj.optString("pm_attatch_min") : "";
				pmDetachHr = obj.has("pm_detatch_hr") ? obj.optString("pm_detatch_hr") : "";
				pmDetachMin = obj.has("pm_detatch_min") ? obj.optString("pm_detatch_min") : "";
				cpsUnit = obj.has("cps_unit") ? obj.optString("cps_unit") : "";
				leaveStatus = obj.has("leavestatue") ? obj.optString("leavestatue") : "";
				String name = obj.has("name") ? obj.optString("name") : "";
				leaveDateRoleText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)", name, amAttachHr, amAttachMin, amDetachHr, amDetachMin, pmAttachHr, pmAttachMin, pmDetachHr, pmDetachMin));
				// The leave-type load runs only now, because its reply filters limits by
				// leaveStatus set just above.
				loadLimitDays();
                loadLeaveStatus(jsonArray);
				// Defaults apply only on a new request with nothing stored yet: today as a whole
				// day, from the morning start to the afternoon end.
				if(requestJson.length() == 0) {
					dateStartText.setText(DateTools.formatPattern(DateTools.currentTimestamp(8), true, "yyyy-MM-dd(E)"));
					try {
                    	requestJson.put("req_start", DateTools.currentTimestamp(8).concat(amAttachHr).concat(amAttachMin));
                    	requestJson.put("req_end", DateTools.currentTimestamp(8).concat(pmDetachHr).concat(pmDetachMin));
                    	requestJson.put("allday", "0");
					} catch (JSONException e) {
                    	e.printStackTrace();
                	}
				}
				// extra carries the usual-agent lists used for the quick picks.
				loadAgents(extra);
				break;
			
			// Clears the restore flag after reading it, so only the first reply after a restore
			// keeps the saved selections.
			case "req_cycle_date":
				progressDialog.dismiss();
				boolean keepSelection = restoringDates;
				restoringDates = false;
				if(jsonArray.length() == 0) return;
				// Hours are summed over every returned day, e.g. one row with 1 day and another
				// with 4 hours give 12 hours, shown as 1 day 4 hours.
				totalHours = 0;
				String dateStr = "";
				for(int i = 0; i < jsonArray.length(); i++) {
					obj = jsonArray.getJSONObject(i);
					String canLeave = obj.has("can_leave") ? obj.getString("can_leave") : "";
					String date = obj.has("date") ? obj.getString("date") : "";
					int total_days = obj.has("total_days") ? obj.getInt("total_days") : 0;
					int total_hours = obj.has("total_hours") ? obj.getInt("total_hours") : 0;
					
					totalHours += (total_days*8) + total_hours;
					
					// Only days whose can_leave is the string "false" are listed, joined with a
					// separator, as clashes with existing leave.
					if(canLeave.equals("false")) {
						if(dateStr.equals(""))
                            dateStr = dateStr.concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
						else
                            dateStr = dateStr.concat("\u3001").concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
					}
				}
				// With no clashes the totals and range are saved to dateInfo for the switch lookup
				// and the submit; with clashes dateInfo keeps its last value and an alert lists
				// the days.
				if(dateStr.equals("")) {
					JSONArray array = new JSONArray();
					obj = new JSONObject();
					String start = requestJson.has("req_start") ? requestJson.getString("req_start") : "";
					String end = requestJson.has("req_end") ? requestJson.getString("req_end") : "";
					String allday = requestJson.has("allday") ? requestJson.getString("allday") : "";
					String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
					String c14 = requestJson.has("c14") ? requestJson.getString("c14") : "";

					// The day and hour split uses 8-hour days, e.g. 19 hours gives total_day 2 and
					// total_hour 3.
					obj.put("total_day", totalHours/8);
					obj.put("total_hour", totalHours%8);
					obj.put("day_type", allday);
					obj.put("start_date", start.substring(0, 8));
					obj.put("end_date", end.substring(0, 8));
					if ("3".equals(allday))
					{
						obj.put("start_hour", start.substring(8, 10));
						obj.put("end_hour", end.substring(8, 10));
						obj.put("start_min", start.substring(10, 12));
						obj.put("end_min", end.substring(10, 12));
					}
					array.put(obj);
					dateInfo = array;
					dateTotalText.setText(String.format("%d%s %d%s", totalHours/8, "\u65e5", totalHours%8, "\u5c0f\u6642"));

					// Outside a restore, a changed span clears the chosen type "17" sheets,
					// because they were chosen for the old total, and shows the prompt again.
					if (reqclassify_no.equals("17") && !keepSelection){
						try {
							requestJson.put("req_memo", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						compLinear.setVisibility(View.VISIBLE);
						memoLinear.setVisibility(View.GONE);
						SpannableString content = new SpannableString("\u9078\u64c7\u88dc\u4f11\u55ae");
						content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
						compText.setText(content);
						compText.setTextColor(Color.parseColor("#1c70b7"));
						compImg.setVisibility(View.GONE);
					}
					else if(reqclassify_no.equals("1") && c14.equals("1")) {
						// The card grid is rebuilt with zeros, unless this reply follows a
						// restore, in which case the saved marks are kept.
						setupCardGrid(!keepSelection);
					}
				} else {
					// The dialog lists each clashing day followed by a fixed notice.
					AlertDialog.Builder alert = new AlertDialog.Builder(LeaveAgentApply.this);
					alert.setTitle("\u63d0\u793a");
					alert.setMessage(dateStr + "\u91cd\u8907\u8acb\u5047");
					alert.setPositiveButton("\u78ba\u5b9a", null);
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
				break;
			
			// The submit result: a value of 1 or more is success, and 0 shows the server's
			// error_messages or a generic error.
			case "reqleave":
                progressDialog.dismiss();
                int result = jsonArray.getJSONObject(0).getInt("value");
                int catagory = requestJson.getInt("catagory");
                // On success the caller gets RESULT_OK and the screen closes through onCancel.
                if(result >= 1) {
                    if(catagory == 1)
                        Toast.makeText(LeaveAgentApply.this,R.string.leave_agent_leave_save_success,Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(LeaveAgentApply.this,R.string.leave_agent_leave_insert_success,Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    onCancel();
                }
                else if(result == 0) {
                    String errorString = extra.has("error_messages") ? extra.getString("error_messages") : getString(R.string.unkoown_error);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(errorString)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
			// The minimum-unit map is rebuilt on every reply, keeping only limit entries that have
			// a unit and match the user's leaveStatus.
			case "reqclassify":
				progressDialog.dismiss();
                JSONArray reqlimitdays = extra.getJSONArray("reqlimitdays");
				String no = "";
				String statuse_no = "";
				String unit = "";
                minUnitMap = new HashMap<>();

				for (int i = 0;i < reqlimitdays.length(); i++){
					JSONObject limit = reqlimitdays.getJSONObject(i);
                    no = limit.has("no") ? limit.getString("no") : "";
					statuse_no = limit.has("statue_no") ? limit.getString("statue_no") : "";
                    unit = limit.has("unit") ? limit.getString("unit") : "";
                    if(limit.has("unit")&&leaveStatus.equals(statuse_no)){
						minUnitMap.put(no,unit);
                    }
				}
				AppLog.log(tag, "\u5047\u5225\u6700\u5c0f\u55ae\u4f4dMap:" + minUnitMap);
				leaveTypes = jsonArray;
                // When a record is already present, the type list is scanned for its type to
                // restore the unit label and reminder; deptName here holds the unit label.
                if(requestJson.length() != 0) {
                    String reqclassify_no = requestJson.has("reqclassify_no") ? requestJson.getString("reqclassify_no") : "";
                    String deptName = "";
                    String remindStr = "";
                    for(int i = 0; i < leaveTypes.length(); i++) {
                        obj = leaveTypes.getJSONObject(i);
                        no = obj.has("no") ? obj.getString("no") : "";
                        deptName = obj.has("name") ? obj.getString("name") : "";
                        unit = obj.has("unit") ? obj.getString("unit") : "";
						// The same unit override as in the type dialog: cpsUnit for type "17",
						// then minUnitMap, then the type's own unit.
						if (no.equals("17")){
							unit = cpsUnit;
						}
						else if (minUnitMap.containsKey(no)){
							unit = minUnitMap.get(no);
						}
                        if("1".equals(unit)) {
                            remindStr = "(\u4e0d\u8db31\u5c0f\u6642\uff0c\u4ee51\u5c0f\u6642\u8a08\u7b97)";
                            deptName = "\u5c0f\u6642";
                        }
                        else if("2".equals(unit)) {
                            remindStr = "(\u4e0d\u8db3\u534a\u5929\uff0c\u4ee5\u534a\u5929\u8a08\u7b97)";
                            deptName = "\u534a\u5929";
                        }
                        else if("3".equals(unit)) {
                            remindStr = "(\u4e0d\u8db31\u5929\uff0c\u4ee51\u5929\u8a08\u7b97)";
                            deptName = "\u5929";
                        }
                        else {
                            remindStr = "";
                            deptName = "";
                        }
                        if(reqclassify_no.equals(no)) {
							unitText.setText(String.format("\u6700\u5c0f\u55ae\u4f4d\uff1a%s", deptName));
							dateRemindText.setText(remindStr);
                        }
                    }
                }
				break;
                // The switch info is the last step before the record is sent.
                case "reqswitchsub":
				submitLeave(jsonArray);
                break;
            default:
                // Upload replies are named "uploadData_<slot>", so "uploadData_2" fills file2.
                String transId = apiName.split("_")[1];
                if(apiName.split("_")[0].equals("uploadData")) {
                    pendingUploads--;
                    if(jsonArray.length() > 0) {
                        obj = jsonArray.getJSONObject(0);
                        if(!obj.isNull("file_list")) {
                            JSONArray fileList = obj.getJSONArray("file_list");
                            if(fileList.length() > 0) {
                                JSONObject item = fileList.getJSONObject(0);
                                if(!item.isNull("filefullpath")) {
                                    String filePath = item.getString("filefullpath");
                                    // The server path is cut from "/central" onward, e.g.
                                    // "x/central/webapi/a.pdf" becomes "/central/webapi/a.pdf",
                                    // the prefix saveOrSend treats as already uploaded.
                                    int begin = filePath.indexOf("/central");
                                    String trimmedPath = filePath.substring(begin);
                                    requestJson.put("file"+transId, trimmedPath);
                                }
                            }
                        }
                    }
                    // The last upload to finish starts the switch lookup.
                    if(pendingUploads == 0) {
                        loadSwitchSub();
                    }
                }
		}
	}
	/**
	 * Loads the teacher info
	 */
    protected void loadSemesterInfo(){
		try {
			JSONObject obj = new JSONObject();
			// Sends school year, semester and teacher id; the teainfo reply supplies
			// leaveday_total.
			obj.put("seyear", currentUser.getSeyear());
			obj.put("sesem", currentUser.getSesem());
			obj.put("teaid", Integer.parseInt(currentUser.getUserid()));
			new AppServiceApi(this).getTeaInfo(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the leave request, as a new record or as an update of the edited one
	 */
	protected void submitLeave(JSONArray switchCatac){
		try {
			// The applicant's own fields are filled in from the account, and dateInfo and
			// switch_info come from the earlier replies.
			requestJson.put("agency_tea", "");
			requestJson.put("dept", "");
			requestJson.put("posid", currentUser.getPosid());
			requestJson.put("country", currentUser.getCountry());
			requestJson.put("date_info", dateInfo);
			// The school type is taken from the first role record found for the user's identity.
			requestJson.put("schooltype", UserRoleCache.getInstance(this).findByIdnoOrdered(currentUser.getIdentity()).get(0).getSchoolType());
			requestJson.put("seyear", currentUser.getSeyear());
			requestJson.put("sesem", currentUser.getSesem());
			requestJson.put("switch_info", switchCatac);
			requestJson.put("teaid", Integer.parseInt(currentUser.getUserid()));
			requestJson.put("teaname", currentUser.getName());
			requestJson.put("leavestatue", leaveStatus);
			requestJson.put("req_holiday",holidayCheckbox.isChecked() ? "1" : "");
			requestJson.put("req_lunch_break",lunchCheckbox.isChecked() ? "1" : "");


			// Keys the form may never have set are sent as empty strings.
			if(!requestJson.has("hold_dept")) requestJson.put("hold_dept", "");
			if(!requestJson.has("hold_posid")) requestJson.put("hold_posid", "");
			if(!requestJson.has("req_supply")) requestJson.put("req_supply", "");
			if(!requestJson.has("c14")) requestJson.put("c14", "");
			// card and card_list are derived from the stored values: no c14 gives card "0" and
			// card_list "0"; otherwise card is "1" when any day is marked, e.g. "0,1,0", and "0"
			// when none is.
			if(requestJson.getString("c14").equals("")){// no travel type chosen: clear the card fields
				requestJson.put("card", "0");
				requestJson.put("card_list", "0");
			}
			else{
				if(requestJson.has("card_list") && requestJson.getString("card_list").contains("1")) {
					requestJson.put("card", "1");
				}
				else{
					requestJson.put("card", "0");
				}
			}
			LeaveAgentApi api = new LeaveAgentApi(this);
			// A restored record is updated in place, while a new one is inserted; the reply comes
			// back as reqleave.
			if(isEdit) {
                api.updateReqleaveRecord(session.getTargetUrlBase(), requestJson, session.getAccessToken());
            }
			else
                api.requestLeave(session.getTargetUrlBase(), requestJson, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the leave types and their limits
	 */
	protected void loadLimitDays(){
		try {
			JSONObject obj = new JSONObject();
			// getreqlimitday "1" makes the reply carry reqlimitdays in extra, which the
			// reqclassify branch turns into minUnitMap.
			obj.put("getreqlimitday", "1");
			new LeaveAgentApi(this).reqclassify(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the leave statistics
	 */
	protected void loadLeaveStatus(JSONArray array) throws JSONException {
		// Takes leavestatue and year_system from the first tea_statue row, with today's date as
		// the reference time.
		if(array.length() < 1) return;
		JSONObject obj = array.getJSONObject(0);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("con_time", DateTools.currentTimestamp(8));
			jsonObj.put("leavestatue", obj.getString("leavestatue"));
			jsonObj.put("year_system", obj.getString("year_system"));
			jsonObj.put("teaid", Integer.parseInt(currentUser.getUserid()));
			new LeaveAgentApi(this).reqleaveStatistic(session.getTargetUrlBase(), jsonObj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the chosen dates to get the switch info
	 */
	protected void loadSwitchSub(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("seyear", currentUser.getSeyear());
			obj.put("sesem", currentUser.getSesem());
			obj.put("teaid", Integer.parseInt(currentUser.getUserid()));
			// Sends dateInfo, so the span must have passed a duplicate check first.
			obj.put("date_info", dateInfo);
			new LeaveAgentApi(this).reqSwitchSub(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks whether an agent must be chosen
	 */
	protected void loadAltRequired(){
		try {
			// Sends an empty body; the reply only carries whether an agent is required.
			final JSONObject extra = new JSONObject();
			new LeaveAgentApi(this).requireAlt(session.getTargetUrlBase(), extra, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads the school departments
	 */
	protected void loadSchoolPositions() {
		// Shares the progress dialog with loadAltAndHold; the schposition reply dismisses it.
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		try {
			JSONObject obj = new JSONObject();
			new AppServiceApi(this).getSchPosition(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the working hours together with the usual agents
	 */
	protected void loadAltAndHold() {
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		try {
			JSONObject obj = new JSONObject();
			// Asks for working hours plus the usual-agent lists in one call; the tea_statue reply
			// handles both.
			obj.put("atschool", "1");
			obj.put("getAltAndHoldInfo", "1");
			obj.put("teaid", Integer.parseInt(currentUser.getUserid()));
			new LeaveAgentApi(this).teaStatue(session.getTargetUrlBase(), obj, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uploads an attachment; the index comes back in the api name
	 */
	protected void uploadFile(String file_path, int transID) {
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		try {
			// Without a network only a toast is shown and no request is made.
			if(session.isNetworkAvailable(this)) {
				UploadService fileuploader = new UploadService(this);
				JSONObject obj = new JSONObject();
				obj.put("file", file_path);
				// transID is the 1-based slot number that comes back in the reply's api name.
				fileuploader.uploadDataWithIndex(session.getTargetUrlBase(), obj ,session.getAccessToken(), file_path, transID);
			}
			else {
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel() {
		// Also used after a successful submit to close the screen.
		finish();
	}
	@Override
	public void onConfirm() {
		
	}
	@Override
	public void onReset2() {
		
	}

	@Override
	public void onFailure(JSONObject jsonObj, String apiName) {
		// Closes the shared progress dialog and clears the restore flag, so the next check after
		// any failure resets selections normally.
		progressDialog.dismiss();
		restoringDates = false;
		String message;
		try {
			message = jsonObj.has("message") ? jsonObj.getString("message") : getString(R.string.unkoown_error);
			// Only the text after the first colon is shown, e.g. "Error: bad" shows " bad".
			message = message.substring(message.indexOf(":")+1);

			// A message containing one specific server phrase is replaced by a notice that only
			// pdf, xls, xlsx, doc and docx files can be uploaded.
			if (message.contains("\u767d\u540d\u55ae")) {
				message = "\u53ea\u63d0\u4f9b\u526f\u6a94\u540d\u70bapdf, xls, xlsx, doc, docx\u7684\u6a94\u6848\u4e0a\u50b3";
			}
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 9981: // photo taken with the camera
				if(resultCode == RESULT_OK) {
					// The photo is rotated upright before its path is added; a missing target file
					// shows an error asking the user to try again.
					if(cameraFile != null) {
						imageHelper.fixOrientation(cameraFile);
						filePaths.add(cameraFile.getAbsolutePath());
						setupFileList();
					} else {
						new AlertDialog.Builder(this)
								.setTitle("\u932f\u8aa4")
								.setMessage("\u8acb\u91cd\u65b0\u5617\u8a66")
								.setPositiveButton(R.string.confirm, null)
								.show();
					}
				}
				break;
			case requestCodeComp:
				// Only positive result codes are accepted; RESULT_OK is -1, so the sheet screen
				// must return a custom code.
				if (resultCode > 0){
					try {
						String memo = data.getStringExtra("req_memo");
						// total_need is in hours and is shown as days and hours, e.g. 19 gives 2
						// days 3 hours.
						int totalNeed = data.getIntExtra("total_need", 0);
						requestJson.put("req_memo", memo);
						SpannableString content = new SpannableString(String.format("\u5df2\u9078\u64c7\u88dc\u4f11\u55ae(%d\u65e5%d\u6642)", totalNeed/8, totalNeed%8));
						content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
						compText.setText(content);
						compText.setTextColor(Color.parseColor("#09b7b7"));
						compImg.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 9973: { // file chosen with the picker
			    if(data != null) {
                    // The content URI is resolved to a file path, and the file is added only when
                    // it exists on disk.
                    String filePath = FilePicker.getFilePath(this, data.getData());
                    File tmpFile = new File(filePath);
                    if (tmpFile.exists()) {
                        AppLog.log(tag, "file exist!");
                        filePaths.add(filePath);
                        setupFileList();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("\u932f\u8aa4")
                                .setMessage("\u627e\u4e0d\u5230\u6a94\u6848")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
			}
		}
	}

	/** Travel card days; a cell toggles between "0" and "1" */
	public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		/**
		 * The same array the grid edits; every tap writes it back into card_list.
		 */
		private final String[] cards;

		public CardListAdapter(Context context, String[] cards) {
			inflater = LayoutInflater.from(context);
			this.cards = cards;
		}

		@Override
		public int getItemCount() {
			return cards.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			final CardViewHolder viewHolder = (CardViewHolder) holder;
			// Each cell's date is the start date plus its position, so cell 0 is the first day.
			String start = requestJson.has("req_start") ? requestJson.optString("req_start") : "";
			if (cards[position].equals("1")) {
				viewHolder.layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.text.setTextColor(Color.parseColor("#ffffff"));
			} else {
				viewHolder.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
				viewHolder.image.setVisibility(View.GONE);
				viewHolder.text.setTextColor(Color.parseColor("#a8a8a8"));
			}
			viewHolder.text.setText(DateTools.formatPattern(DateTools.addDays(start, position), true, "yyyy-MM-dd(E)"));
			viewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Flips the tapped day between "0" and "1", then rewrites the whole list, e.g.
					// cells 0, 1, 0 give "0,1,0".
					if (cards[position].equals("1")) {
						cards[position] = "0";
						viewHolder.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
						viewHolder.image.setVisibility(View.GONE);
						viewHolder.text.setTextColor(Color.parseColor("#a8a8a8"));
					} else {
						cards[position] = "1";
						viewHolder.layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
						viewHolder.image.setVisibility(View.VISIBLE);
						viewHolder.text.setTextColor(Color.parseColor("#ffffff"));
					}
					String cardList = "";
					for (int i = 0; i < cards.length; i++) {
						if (cardList.equals("")) {
							cardList = cardList.concat(cards[i]);
						} else {
							cardList = cardList.concat(",").concat(cards[i]);
						}
					}
					try {
						requestJson.put("card_list", cardList);
						AppLog.log(tag, "card_list = " + cardList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list, parent, false);
			return new CardViewHolder(view);
		}

		class CardViewHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			AlleTextView text;
			ImageView image;

			CardViewHolder(View view) {
				super(view);
				layout = (LinearLayout) view.findViewById(R.id.layout);
				text = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
				image = (ImageView) view.findViewById(R.id.image);
			}
		}
	}

	/** Attachment list; each row can be deleted */
	public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		/**
		 * The activity's filePaths list itself, so removals here change the attachments that are
		 * sent.
		 */
		private final List<String> files;

		public FileListAdapter(Context context, List<String> files) {
			inflater = LayoutInflater.from(context);
			this.files = files;
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return files.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			FileViewHolder viewHolder = (FileViewHolder) holder;
			String path = files.get(position);
			// Only the part after the last slash is shown.
			final String fileName = path.substring(path.lastIndexOf("/") + 1);
			SpannableString content = new SpannableString(fileName);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			viewHolder.fileName.setText(content);
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder alert = new AlertDialog.Builder(LeaveAgentApply.this);
					alert.setTitle("\u78ba\u5b9a\u522a\u9664\u9644\u6a94?");
					alert.setMessage(fileName);
					alert.setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row is removed by the position captured when it was bound;
							// refresh rebinds all rows so the remaining positions match again.
							files.remove(position);
							refresh();
						}
					});
					alert.setNegativeButton("\u53d6\u6d88", null);
					alert.create().show();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list2, parent, false);
			return new FileViewHolder(view);
		}

		class FileViewHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			AlleTextView fileName;
			AlleTextView delete;

			FileViewHolder(View view) {
				super(view);
				layout = (LinearLayout) view.findViewById(R.id.layout);
				fileName = (AlleTextView) view.findViewById(R.id.file_name);
				delete = (AlleTextView) view.findViewById(R.id.delete);
			}
		}
	}
}
