/*
 * Activity screen where the signed-in teacher fills in a leave request and then saves it as a
 * draft or submits it. Every form value lives in the formData JSONObject. Pickers, dialogs and
 * quick-pick links write into it, and the server replies read from it. All network helpers report
 * back through onSuccess and onFailure with an ApiName, and onSuccess switches on that name to
 * continue each flow. At startup, initialize binds views, restores an existing form from the
 * "data" extra, then starts the lookups; the "tea_statue" reply loads working hours and chains
 * further requests. Any date or type change calls checkDateConflict, whose reply recomputes
 * totalHours, while submitting runs attachment uploads, then the switch request, then the final
 * leave request.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.api.AppServiceApi;
import app.api.UploadService;
import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import config.AppConfig;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.TeacherCache;
import app.data.UserRoleCache;
import files.FilePicker;
import app.model.AccountData;
import app.model.PersonRecord;
import app.util.DateTools;
import app.util.DensityUtil;

public class NewLeaveAgentApply extends NetworkStatusActivity implements ApiCallback, ActionListener {
	private final int defaultRequestCode = 100;
	/**
	 * Request code passed to startActivityForResult when opening the comp-leave picker;
	 * onActivityResult matches it as a case label.
	 */
	private final int compRequestCode = 200;

	/**
	 * Simple class name used as the log tag: the text after the last dot, so
	 * "a.b.NewLeaveAgentApply" becomes "NewLeaveAgentApply".
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private SchoolApp session;
	private AccountData userAccount;
	private FilePicker filePicker;
	private ImageTools imageCapture;
	/**
	 * Set when the camera option is chosen, and read back in onActivityResult under 9981 to append
	 * the photo to the attachments.
	 */
	private File capturedFile = null;
	/**
	 * One dialog shared by every request that shows progress. The click listener ignores all taps
	 * while it is showing, and each reply handler or onFailure dismisses it.
	 */
	private ProgressDialog progressDialog;

	private CardView saveCard, sendCard;
	/**
	 * Six underlined quick-pick links. The first three fill the job agent and the last three fill
	 * the duty agent, from quickPicks slots "1"-"3" and "4"-"6".
	 */
	AlleTextView compText, altQuickText1, altQuickText2, altQuickText3, holdQuickText1, holdQuickText2, holdQuickText3;
	private RoundedImageView accountImage;
	private AlleTextView positionText, nameText, sexText, leaveTypeText, unitText, dateRoleText, startDateText,
			dateText, endDateText, totalText, remindText, altDeptText, altNameText, holdDeptText, holdNameText,
			substitute1Text, substitute2Text,addFileText;
	private CheckBox holidayCheckBox, lunchCheckBox;
	private RadioGroup dateRadioGroup;
	private RadioButton alldayRadio, amRadio, pmRadio, customRadio;
	private RelativeLayout leaveTypeLayout, altDeptLayout, altNameLayout, holdDeptLayout, holdNameLayout;
	private LinearLayout dateLayout, startDateLayout, endDateLayout, substitute1Layout, substitute2Layout, compLayout,
			cardLayout, memoLayout;
	private EditText reasonEdit, locationEdit, documentEdit, memoEdit;
	private ImageView substitute1Image, substitute2Image, compImage;
	private RecyclerView cardRecycler, fileRecycler;
	private CardView summaryCard;

	/**
	 * Leave types from the "reqclassify" reply; the index picked in the type dialog is used
	 * directly as an index into this array.
	 */
	private JSONArray leaveTypes = new JSONArray();
	/**
	 * Departments, each with a "positions" array, from the "schposition" reply; dialogs 2 to 5
	 * list and search it by "dept_name".
	 */
	private JSONArray deptList = new JSONArray();
	/**
	 * Starts as the chosen department's raw positions. showChoiceDialog case 3 then replaces it
	 * with one {posid, posidName, teaid, teaName} object per listed person, in the same order as
	 * the dialog items.
	 */
	private JSONArray altPositions = new JSONArray();
	/**
	 * Duty-agent counterpart of altPositions, rebuilt the same way by showChoiceDialog case 5.
	 */
	private JSONArray holdPositions = new JSONArray();
	/**
	 * One-element array describing the last conflict-free date range: total_day, total_hour,
	 * day_type and dates, plus times for custom mode. It is sent as "date_info" both in the switch
	 * request and in the final form.
	 */
	private JSONArray dateInfoList = new JSONArray();
	/**
	 * The whole form. req_start and req_end are read as 12 characters: an 8-digit date, then 2
	 * hour digits and 2 minute digits. Other keys use the server's field names and go out
	 * unchanged in sendLeaveRequest.
	 */
	private JSONObject formData = new JSONObject();
	/**
	 * Holds at most three entries, which the add-file click enforces. Entries are local file paths
	 * or server paths starting with "/central/webapi/". Position i becomes form key file(i+1) at
	 * submit, so order matters.
	 */
	private final List<String> attachmentPaths = new ArrayList<>();
	/**
	 * From the "reruireAlt" reply. When true, confirmAndSubmit refuses a form that has no job
	 * agent name.
	 */
	private boolean altRequired;
	private Map<String, JSONObject> quickPicks = new HashMap<>(); // key1~key6，value= JSONObject{dept_name:單位名，tea_name：姓名，tea_posid：代碼}
	/**
	 * Working-hour strings from the "tea_statue" reply. They are appended to 8-digit date stamps
	 * to form req_start and req_end, so they must be two digits each to keep the 12-character
	 * layout.
	 */
	private String amAttachHr, amAttachMin, amDetachHr, amDetachMin, pmAttachHr, pmAttachMin, pmDetachHr, pmDetachMin;
	/**
	 * leaveStatue comes from "tea_statue". It filters leaveUnitMap and is sent as "no" in each
	 * conflict check. cpsUnit is the minimum unit used for leave type "17".
	 */
	private String leaveStatue, cpsUnit;
	/**
	 * totalHours counts 8 hours per day and is rebuilt by each "req_cycle_date" reply: 1 day plus
	 * 3 hours gives 11. pendingUploads counts attachment uploads still awaiting a reply.
	 */
	private int totalHours, leaveDayTotal, pendingUploads = 0; // leaveDayTotal=可請假總天數
	/**
	 * True once a non-empty "data" extra was restored; sendLeaveRequest then calls the update API
	 * instead of creating a new request.
	 */
	private boolean editMode = false;
	/**
	 * Consumed by the next "req_cycle_date" reply, which copies it into keepSelection and clears
	 * it. onFailure also clears it, so only the first check after restoring keeps the saved
	 * selections.
	 */
	private boolean restoringDates = false; // 還原假單時的日期檢查，不清除已選擇的補休單與旅遊卡日期
	/**
	 * Per-leave-type usage from the "reqleave_statistic" reply, keyed by the type's "no".
	 * confirmAndSubmit reads it for the quota check.
	 */
	private final HashMap<String, JSONObject> leaveStatistics = new HashMap<>();

	private JSONObject appConfig = new JSONObject();

	/**
	 * Rebuilds the form for editing from the JSON string in the "data" extra. It replaces formData
	 * wholesale and mirrors each field into the views. It must run after bindViews because it
	 * writes into the views, and before setListeners so its setChecked calls do not fire the radio
	 * listener. It ends by re-running the date check with restoringDates set, so the reply keeps
	 * the saved comp selection and card flags.
	 */
	private void restoreFormFromIntent() {
		Intent intent = getIntent();
		String data = intent.hasExtra("data") ? intent.getStringExtra("data") : "";
		AppLog.debug(logTag, "data = " + data);

		// An absent or empty extra means a new form, and formData stays empty; the "tea_statue"
		// reply tests for that emptiness to fill default dates.
		if (!data.equals("")) {
			editMode = true;

			try {
				formData = new JSONObject(data);
				String reqclassify_name = formData.has("reqclassify_name") ? formData.getString("reqclassify_name") : "";
				String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
				String c14_document = formData.has("c14") ? formData.getString("c14") : "";
				String card = formData.has("card") ? formData.getString("card") : "";
				String card_list = formData.has("card_list") ? formData.getString("card_list") : "";
				String allday = formData.has("allday") ? formData.getString("allday") : "";
				String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
				String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
				String req_holiday = formData.has("req_holiday") ? formData.getString("req_holiday") : "";
				String req_lunch = formData.has("req_lunch_break") ? formData.getString("req_lunch_break") : "";
				String alt_dept_name = formData.has("alt_dept_name") ? formData.getString("alt_dept_name") : "";
				String alt_posid = formData.has("alt_posid") ? formData.getString("alt_posid") : "";
				int req_alt = formData.optInt("req_alt");
				String req_alt_name = formData.has("req_alt_name") ? formData.getString("req_alt_name") : "";
				String req_reason = formData.has("req_reason") ? formData.getString("req_reason") : "";
				String hold_dept = formData.has("hold_dept_name") ? formData.getString("hold_dept_name") : "";
				String posid = formData.has("hold_posid") ? formData.getString("hold_posid") : "";
				String hold_no = formData.has("req_hold") ? formData.getString("req_hold") : "";
				String hold_name = formData.has("req_hold_name") ? formData.getString("req_hold_name") : "";
				String req_place = formData.has("req_place") ? formData.getString("req_place") : "";
				String req_supply = formData.has("req_supply") ? formData.getString("req_supply") : "";
				String req_supply_txt = formData.has("req_supply_txt") ? formData.getString("req_supply_txt") : "";
				String req_memo = formData.has("req_memo") ? formData.getString("req_memo") : "";
				String req_total_hour = formData.has("req_total_hour") ? formData.getString("req_total_hour") : "0";
				String req_total_day = formData.has("req_total_day") ? formData.getString("req_total_day") : "0";
				String file1 = formData.has("file1") ? formData.getString("file1") : "";
				String file2 = formData.has("file2") ? formData.getString("file2") : "";
				String file3 = formData.has("file3") ? formData.getString("file3") : "";

				// Type "1" gets a travel suffix on its label. Only c14 "1" opens the per-day card
				// list, matching the domestic branch of the type dialog.
				if (reqclassify_no.equals("1")) {
					if (c14_document.equals("1")) {
						reqclassify_name += "(國內旅遊)";
						cardLayout.setVisibility(View.VISIBLE);

					} else if (c14_document.equals("0")) {
						reqclassify_name += "(國外旅遊)";
					}
				} else if (reqclassify_no.equals("17")) {
					compLayout.setVisibility(View.VISIBLE);
					memoLayout.setVisibility(View.GONE);

					if (req_memo.equals("")) {
						SpannableString compMessage = new SpannableString("選擇補休單");
						compMessage.setSpan(new UnderlineSpan(), 0, compMessage.length(), 0);
						compText.setText(compMessage);
						compText.setTextColor(Color.parseColor("#1c70b7"));
						compImage.setVisibility(View.GONE);

					} else {
						// 顯示已經選擇的補休單
						SpannableString compMessage = new SpannableString(String.format("已選擇補休單(%s時)", Integer.parseInt(req_total_day) * 8 + Integer.parseInt(req_total_hour)));
						compMessage.setSpan(new UnderlineSpan(), 0, compMessage.length(), 0);
						compText.setText(compMessage);
						compText.setTextColor(Color.parseColor("#09b7b7"));
						compImage.setVisibility(View.VISIBLE);
					}
				}

				leaveTypeText.setText(reqclassify_name);

				// allday "3" is the custom time range, which needs the lunch box, the time label
				// and the end row. Modes "0", "1" and "2" cover a single day and show only the
				// start date.
				if (allday.equals("3")) {
					customRadio.setChecked(true);
					lunchCheckBox.setVisibility(View.VISIBLE);
					holidayCheckBox.setVisibility(View.VISIBLE);
					dateText.setVisibility(View.VISIBLE);
					endDateLayout.setVisibility(View.VISIBLE);

					startDateText.setText(DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E)HH:mm"));
					endDateText.setText(DateTools.formatPattern(req_end, true, "yyyy-MM-dd(E)HH:mm"));

				} else {
					if (allday.equals("0")) {
						alldayRadio.setChecked(true);
					} else if (allday.equals("1")) {
						amRadio.setChecked(true);
					} else if (allday.equals("2")) {
						pmRadio.setChecked(true);
					}

					lunchCheckBox.setVisibility(View.GONE);
					holidayCheckBox.setVisibility(View.VISIBLE);
					dateText.setVisibility(View.GONE);
					endDateLayout.setVisibility(View.GONE);
					startDateText.setText(DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E)"));
				}

				if (req_holiday.equals("1")) {
					holidayCheckBox.setChecked(true);
				}

				if (req_lunch.equals("1")) {
					lunchCheckBox.setChecked(true);
				}

				// Agent labels are filled only when both department and name are present, so a
				// half-filled record leaves the placeholders.
				if(!alt_dept_name.equals("")&&!req_alt_name.equals("")) {
					altDeptText.setText(alt_dept_name);
					altNameText.setText(req_alt_name);
				}

				reasonEdit.setText(req_reason);

				if(!hold_dept.equals("")&&!hold_name.equals("")){
					holdDeptText.setText(hold_dept);
					holdNameText.setText(hold_name);
				}

				locationEdit.setText(req_place);

				// req_supply "0" highlights the second option and "1" the first, the same states
				// the two option click handlers produce.
				if (req_supply.equals("0")) {
					substitute2Image.setVisibility(View.VISIBLE);
					substitute2Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
					substitute2Text.setTextColor(Color.parseColor("#ffffff"));

				} else if (req_supply.equals("1")) {
					substitute1Image.setVisibility(View.VISIBLE);
					substitute1Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
					substitute1Text.setTextColor(Color.parseColor("#ffffff"));
				}

				documentEdit.setText(req_supply_txt);
				memoEdit.setText(req_memo);

				// The flag must be set before checkDateConflict, because the reply reads it to
				// decide whether to clear req_memo and reset card_list.
				restoringDates = true;
				checkDateConflict();
				// With false, the card grid is drawn from the saved card_list instead of a fresh
				// all-zero one.
				refreshCardList(false);

				// Blank slots are skipped, so a saved file3 with an empty file2 ends up at index 1
				// and is re-sent as file2.
				if (!file1.equals("")) {
					attachmentPaths.add(file1);
				}
				if (!file2.equals("")) {
					attachmentPaths.add(file2);
				}
				if (!file3.equals("")) {
					attachmentPaths.add(file3);
				}

				refreshFileList();


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the screen state in a fixed order: helpers, then views, then restored data, then
	 * toolbar and listeners. Listeners come after the restore so restored radio states do not
	 * overwrite req_start and req_end. It then fills the header from the account and starts the
	 * initial lookups.
	 */
	private void initialize() {
		session = SchoolApp.getInstance();
		userAccount = AccountRepository.getInstance(this).getAccount();
		filePicker = new FilePicker(this);
		imageCapture = new ImageTools(this);
		progressDialog = new ProgressDialog(this);

		bindViews();
		restoreFormFromIntent();
		setupToolbar();
		setListeners();

		try {
			// A null position or name is shown as an empty label instead of the text "null".
			positionText.setText(userAccount.getPosname() == null ? "" : userAccount.getPosname());
			nameText.setText(userAccount.getName() == null ? "" : userAccount.getName());
			String pic = userAccount.getPic();
			// The picture URL is the base URL followed by the pic path. Nothing is loaded
			// when pic is "".
			if (!"".equals(pic)) {

				String picUrl = session.getTargetUrlBase()+pic;
				AppLog.debug(logTag,"picurl = "+picUrl);
				Glide.with(this).load(picUrl)
						.error(R.drawable.icon_account_default).into(accountImage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		appConfig = AppConfig.getConfig();

		// These four requests run concurrently and their replies reach onSuccess in any order. The
		// progress dialog shown by two of them is dismissed by whichever "schposition",
		// "reqclassify" or failure reply arrives.
		requestAltRequired();
		requestAltAndHoldInfo();
		requestPositionList();
		requestSemesterData();
	}

	/**
	 * Validates and submits the form. category 1 is the save button and 2 the send button, and
	 * only the confirmation text differs. It first copies the free-text boxes into formData. It
	 * then enforces the quota and the required fields, and on confirmation it starts attachment
	 * uploads or goes straight to the switch request.
	 */
	private void confirmAndSubmit(int category) {
		try {
			formData.put("req_reason", reasonEdit.getText().toString());
			formData.put("req_place", locationEdit.getText().toString());
			formData.put("req_supply_txt", documentEdit.getText().toString());

			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
			String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
			String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
			String req_alt_name = formData.has("req_alt_name") ? formData.getString("req_alt_name") : "";
			String req_reason = formData.has("req_reason") ? formData.getString("req_reason") : "";

			// Type "17" must have comp records picked on the comp screen, and its memo box is
			// hidden. Other types take req_memo from the memo text box.
			if (reqclassify_no.equals("17")) {
				String req_memo = formData.has("req_memo") ? formData.getString("req_memo") : "";

				if (req_memo.equals("")) {
					showMessageDialog(getString(R.string.notice), "請選擇補休單");
					return;
				}

			} else {
				formData.put("req_memo", memoEdit.getText().toString());
			}

			// Types "6", "12" and "14" skip the remaining-quota check entirely.
			if (!reqclassify_no.equals("6") && !reqclassify_no.equals("12") && !reqclassify_no.equals("14")) {
				JSONObject reqleave_statistic;
				// A type with no statistics row gets an empty object, so limit_days is "" and the
				// check is skipped, except for type "1".
				if (leaveStatistics.get(reqclassify_no) == null) {
					reqleave_statistic = new JSONObject();
				} else {
					reqleave_statistic = leaveStatistics.get(reqclassify_no);
				}

				AppLog.debug(logTag, "reqleave_statistic = " + reqleave_statistic);
				String limit_days = reqleave_statistic.has("limit_days") ? reqleave_statistic.optString("limit_days") : "";
				String used_days = reqleave_statistic.has("used_days") ? reqleave_statistic.optString("used_days") : "0";
				String used_hours = reqleave_statistic.has("used_hrs") ? reqleave_statistic.optString("used_hrs") : "0";
				String apply_days = reqleave_statistic.has("apply_day") ? reqleave_statistic.optString("apply_day") : "0";
				String apply_hours = reqleave_statistic.has("apply_hrs") ? reqleave_statistic.optString("apply_hrs") : "0";

				// Blank numbers become "0" so the Float.parseFloat calls below do not throw.
				if(used_days.equals("")){
					used_days = "0";
				}
				if(used_hours.equals("")){
					used_hours = "0";
				}
				if(apply_days.equals("")){
					apply_days = "0";
				}
				if(apply_hours.equals("")){
					apply_hours = "0";
				}

				// For type "1" the limit is the leaveday_total from the "teainfo" reply, not the
				// statistics row.
				if (reqclassify_no.equals("1")) {
					limit_days = String.valueOf(leaveDayTotal);
				}

				if (!limit_days.equals("") && !reqclassify_no.equals("17")) {
					// Each value is truncated to whole units before scaling. For limit 7, used 2
					// days 3 hours and applied 1 day 0 hours, remainhour is 56 - (16 + 3 + 8 + 0)
					// = 29.
					int limitday = (int) Float.parseFloat(limit_days);

					// 尚餘可申請時數
					int remainhour = limitday * 8 - ((int) Float.parseFloat(used_days) * 8
							+ (int) Float.parseFloat(used_hours) + (int) Float.parseFloat(apply_days) * 8
							+ (int) Float.parseFloat(apply_hours));

					if (remainhour < 0) {
						remainhour = 0;
					}

					// Compares against totalHours from the last conflict check. With 29 hours left
					// and 32 requested, the dialog reports 3 days and 5 hours left (29 / 8 and 29
					// % 8).
					if ((remainhour - totalHours) < 0) {
						showMessageDialog("提示", "請假天數超出可申請的核定天數，尚餘可申請時數：" + remainhour / 8 + "日" + remainhour % 8
								+ "小時");
						return;
					}

					AppLog.debug(logTag, String.format("limitday:%s, remainhour:%s", limitday, remainhour));
				}
			}

			// Required-field checks run in this order, and only the first missing item is
			// reported. The agent is demanded only when altRequired came back true.
			if (reqclassify_no.equals("")) {
				showMessageDialog(getString(R.string.notice), getString(R.string.leave_agent_select_type));

			} else if (req_start.equals("") || req_end.equals("")) {
				showMessageDialog(getString(R.string.notice), getString(R.string.leave_agent_select_date));

			} else if (req_alt_name.equals("") && altRequired) {
				showMessageDialog(getString(R.string.notice), getString(R.string.leave_agent_select_agent));

			} else if (req_reason.equals("")) {
				showMessageDialog(getString(R.string.notice), getString(R.string.leave_agent_input_reason));

			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.notice);

				if (category == 2) {
					alert.setMessage(R.string.leave_agent_apply_insert_check);

				} else if (category == 1) {
					alert.setMessage(R.string.leave_agent_apply_insert_check2);
				}

				alert.setCancelable(false);
				alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// All three file keys are cleared first, so a removed attachment does not
						// keep its old path in the form.
						try {
							formData.put("file1", "");
							formData.put("file2", "");
							formData.put("file3", "");

							pendingUploads = 0;

							for (int i = 0; i < attachmentPaths.size(); i++) {
								String file_path = attachmentPaths.get(i);
								AppLog.debug(logTag, "file_path = " + file_path);

								/*
								 * 已在伺服器上的附檔（路徑以 /central/webapi/ 開頭）不需再上傳，
								 * 直接將路徑設定到欄位；其餘檔案需先上傳
								 */
								if (file_path.startsWith("/central/webapi/")) {
									formData.put(String.format("file%s", (i + 1)), file_path);

								} else {
									// The index passed here ties the upload to fileN. The default
									// branch of onSuccess reads N from the part of the ApiName
									// after "_".
									uploadAttachment(attachmentPaths.get(i), (i + 1));
									pendingUploads++;
								}
							}

							// With no local files there is no upload reply to wait for, so the
							// switch request starts at once. Otherwise the last upload reply
							// starts it.
							if (pendingUploads == 0) {
								requestSwitchSub();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				alert.setNegativeButton("取消", null);
				alert.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a date picker for the start (pickerIndex 0) or end (1) field. It starts on today, or
	 * on the stored date once both ends are set. Both DatePickerDialog and the substrings use
	 * months counted from 0, hence the -1.
	 */
	private void showDatePicker(final int pickerIndex) {
		String currentDate = DateTools.currentTimestamp(8);
		int year = Integer.parseInt(currentDate.substring(0, 4));
		int month = Integer.parseInt(currentDate.substring(4, 6)) - 1;
		int date = Integer.parseInt(currentDate.substring(6, 8));
		String req_start = formData.has("req_start") ? formData.optString("req_start") : "";
		String req_end = formData.has("req_end") ? formData.optString("req_end") : "";

		if (!req_start.equals("") && !req_end.equals("")) {
			if (pickerIndex == 0) {
				year = Integer.parseInt(req_start.substring(0, 4));
				month = Integer.parseInt(req_start.substring(4, 6)) - 1;
				date = Integer.parseInt(req_start.substring(6, 8));

			} else {
				year = Integer.parseInt(req_end.substring(0, 4));
				month = Integer.parseInt(req_end.substring(4, 6)) - 1;
				date = Integer.parseInt(req_end.substring(6, 8));
			}
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				String timestamp_year = String.valueOf(year);
				String timestamp_month = String.valueOf(month + 1);
				String timestamp_date = String.valueOf(day);

				// The month from the picker counts from 0, so month < 9 means months 1 to 9 need
				// padding: month 2 becomes "03". Day 5 becomes "05", giving an 8-digit stamp.
				timestamp_month = month < 9 ? ("0" + timestamp_month) : timestamp_month;
				timestamp_date = day < 10 ? ("0" + timestamp_date) : timestamp_date;

				String dateStamp = String.format("%s%s%s", timestamp_year, timestamp_month, timestamp_date);

				// In custom mode the date alone is not enough, so the time picker finishes the
				// value. The other modes build both ends from working hours here.
				if(customRadio.isChecked()){
					showTimePicker(pickerIndex, dateStamp);

				}else{
					try {
						String str_start = "", str_end = "";

						// For the single-day modes the picked date sets both ends, whichever field
						// was tapped, so start and end always share one day.
						if (alldayRadio.isChecked()) { // 上下午
							str_start = dateStamp.concat(amAttachHr).concat(amAttachMin);
							str_end = dateStamp.concat(pmDetachHr).concat(pmDetachMin);

							startDateText.setText(DateTools.formatPattern(str_start, true, "yyyy-MM-dd(E)"));
							endDateText.setText(DateTools.formatPattern(str_end, true, "yyyy-MM-dd(E)"));

							formData.put("req_start", str_start);
							formData.put("req_end", str_end);

						} else if (amRadio.isChecked()) { // 早上
							String str_start1 = dateStamp.concat(amAttachHr).concat(amAttachMin);
							String str_end1 = dateStamp.concat(amDetachHr).concat(amDetachMin);

							startDateText.setText(DateTools.formatPattern(str_start1, true, "yyyy-MM-dd(E)"));
							endDateText.setText(DateTools.formatPattern(str_end1, true, "yyyy-MM-dd(E)"));

							formData.put("req_start", str_start1);
							formData.put("req_end", str_end1);

						} else if (pmRadio.isChecked()) { // 下午
							String str_start2 = dateStamp.concat(pmAttachHr).concat(pmAttachMin);
							String str_end2 = dateStamp.concat(pmDetachHr).concat(pmDetachMin);

							startDateText.setText(DateTools.formatPattern(str_start2, true, "yyyy-MM-dd(E)"));
							endDateText.setText(DateTools.formatPattern(str_end2, true, "yyyy-MM-dd(E)"));

							formData.put("req_start", str_start2);
							formData.put("req_end", str_end2);
						}

						// Every date change re-checks conflicts and rebuilds the card grid with
						// fresh all-zero flags.
						checkDateConflict();
						refreshCardList(true);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, year, month, date);

		datePickerDialog.show();
	}

	/**
	 * Shows one single-choice list for type, job-agent department or person, or duty-agent
	 * department or person. It builds the labels for choiceType, and on a pick it writes the
	 * matching formData keys and labels. Person lists are rebuilt each time from the department
	 * currently shown in the label.
	 */
	private void showChoiceDialog(final int choiceType) {
		// choiceType 1:選假別、2:職務代理單位、3:職務代理人員、4:導護代理單位 5:導護代理人員
		String[] items = new String[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (choiceType) {
		case 1:
			builder.setTitle("選擇請假類別");
			items = new String[leaveTypes.length()];

			for (int i = 0; i < leaveTypes.length(); i++) {
				JSONObject item = leaveTypes.optJSONObject(i);
				items[i] = item.has("name") ? item.optString("name") : "";
			}
			break;

		case 2:
			builder.setTitle("選擇職務代理處室");
			items = new String[deptList.length()];

			for (int i = 0; i < deptList.length(); i++) {
				JSONObject item = deptList.optJSONObject(i);
				items[i] = item.has("dept_name") ? item.optString("dept_name") : "";
			}
			break;

		// Finds the department by the name shown in altDeptText, collects its position ids, and
		// looks up the teachers holding them.
		case 3:
			Map<String, String> positionNames = new HashMap<>();
			builder.setTitle("選擇職務代理人員");

			StringBuilder posids = new StringBuilder();
			JSONObject deptItem;

			for (int i = 0; i < deptList.length(); i++) {
				deptItem = deptList.optJSONObject(i);
				String deptName = deptItem.has("dept_name") ? deptItem.optString("dept_name") : "";

				if (deptName.equals(altDeptText.getText().toString())) {
					altPositions = deptItem.has("positions") ? deptItem.optJSONArray("positions") : new JSONArray();

					break;
				}
			}

			JSONObject positionItem;
			for (int i = 0; i < altPositions.length(); i++) {
				positionItem = altPositions.optJSONObject(i);
				String pos_id = positionItem.has("pos_id") ? positionItem.optString("pos_id") : "";
				String pos_name = positionItem.has("pos_name") ? positionItem.optString("pos_name") : "";

				positionNames.put(pos_id, pos_name);
				// Each id is quoted and comma-joined, so ids p1 and p2 give "'p1','p2',"; the
				// trailing comma is cut off below.
				posids.append("'").append(pos_id).append("',");
			}

			if (!posids.toString().equals("")) {
				String posidStr = posids.substring(0, posids.length() - 1);
				posids = new StringBuilder(posidStr);
				List<PersonRecord> positions = TeacherCache.getInstance(NewLeaveAgentApply.this)
						.getSortedTeachersByKeys(posids.toString(), userAccount.getSchno());

				String currentName = userAccount.getName();

				// Drops the entry whose name equals the signed-in user's, so a teacher cannot pick
				// themselves.
				for (int i = 0; i < positions.size(); i++) { // 移除自己的選項
					PersonRecord item = positions.get(i);

					if (item.getName().equals(currentName)) {
						positions.remove(i);
					}
				}

				items = new String[positions.size()];
				// altPositions is rebuilt in the same order as items, so the index picked in the
				// dialog selects the matching person object in case 3 below.
				altPositions = new JSONArray();

				for (int i = 0; i < positions.size(); i++) {
					String teaName = positions.get(i).getName();
					String posid = positions.get(i).getPosId();
					String teaid = String.valueOf(positions.get(i).getTeaId());

					items[i] = teaName;

					JSONObject item = new JSONObject();
					try {
						item.put("posid", posid);
						item.put("posidName", positionNames.get(posid));
						item.put("teaid", teaid);
						item.put("teaName", teaName);

						altPositions.put(item);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;

		case 4:
			builder.setTitle("選擇導護代理處室");
			items = new String[deptList.length()];

			for (int i = 0; i < deptList.length(); i++) {
				JSONObject item = deptList.optJSONObject(i);
				items[i] = item.has("dept_name") ? item.optString("dept_name") : "";
			}
			break;

		// Same steps as case 3, applied to the duty-agent department and holdPositions.
		case 5:
			Map<String, String> positions = new HashMap<>();
			builder.setTitle("選擇導護代理人員");

			StringBuilder tmpIds = new StringBuilder();

			JSONObject dt_item;
			for (int i = 0; i < deptList.length(); i++) {
				dt_item = deptList.optJSONObject(i);

				String deptname = dt_item.has("dept_name") ? dt_item.optString("dept_name") : "";
				if (deptname.equals(holdDeptText.getText().toString())) {
					holdPositions = dt_item.has("positions") ? dt_item.optJSONArray("positions") : new JSONArray();
					break;
				}
			}

			JSONObject pt_item;
			for (int i = 0; i < holdPositions.length(); i++) {
				pt_item = holdPositions.optJSONObject(i);

				String pos_id = pt_item.has("pos_id") ? pt_item.optString("pos_id") : "";
				String pos_name = pt_item.has("pos_name") ? pt_item.optString("pos_name") : "";

				positions.put(pos_id, pos_name);

				tmpIds.append("'").append(pos_id).append("',");
			}

			if (!tmpIds.toString().equals("")) {
				String tmpIds1 = tmpIds.substring(0, tmpIds.length() - 1);
				tmpIds = new StringBuilder(tmpIds1);

				List<PersonRecord> positionList = TeacherCache.getInstance(NewLeaveAgentApply.this)
						.getSortedTeachersByKeys(tmpIds.toString(), userAccount.getSchno());
				String currentName = userAccount.getName();

				for (int i = 0; i < positionList.size(); i++) {
					PersonRecord item = positionList.get(i);
					if (item.getName().equals(currentName)) {
						positionList.remove(i);
					}
				}

				items = new String[positionList.size()];
				holdPositions = new JSONArray();

				for (int j = 0; j < positionList.size(); j++) {
					String name = positionList.get(j).getName();
					String position = positionList.get(j).getPosId();
					String tid = String.valueOf(positionList.get(j).getTeaId());

					items[j] = name;

					JSONObject item = new JSONObject();
					try {
						item.put("posid", position);
						item.put("posidName", positions.get(position));
						item.put("teaid", tid);
						item.put("teaName", name);

						holdPositions.put(item);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			break;

		// An unknown choiceType opens no dialog.
		default:
			return;
		}

		final String[] finalItems = items;
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch (choiceType) {
				case 1:
					// A new type first hides the comp and card sections and shows the memo box.
					// The branches below then re-open whichever section the new type needs.
					compLayout.setVisibility(View.GONE);
					cardLayout.setVisibility(View.GONE);
					memoLayout.setVisibility(View.VISIBLE);

					JSONObject item = leaveTypes.optJSONObject(which);
					String item_no = item.has("no") ? item.optString("no") : "";
					String item_unit = item.has("unit") ? item.optString("unit") : "";
					String item_unit_desc = item.has("unit_desc") ? item.optString("unit_desc") : "";
					String item_name = item.has("name") ? item.optString("name") : "";

					try {
						formData.put("reqclassify_name", item_name);
						formData.put("reqclassify_no", item_no);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The unit shown is overridden for type "17" by cpsUnit, and otherwise by
					// leaveUnitMap when it has this type. Unit "1" means hours, "2" half days and
					// "3" days; any other value keeps the item's own unit_desc.
					if (item_no.equals("17")) {
						item_unit = cpsUnit;

					} else if (leaveUnitMap.containsKey(item_no)) {
						item_unit = leaveUnitMap.get(item_no);
					}

					if ("1".equals(item_unit)) {
						remindText.setText("(不足1小時，以1小時計算)");
						item_unit_desc = "小時";

					} else if ("2".equals(item_unit)) {
						remindText.setText("(不足半天，以半天計算)");
						item_unit_desc = "半天";

					} else if ("3".equals(item_unit)) {
						remindText.setText("(不足1天，以1天計算)");
						item_unit_desc = "天";
					}

					unitText.setText(String.format("最小單位：%s", item_unit_desc));

					// Type "1" asks which travel form applies. Domestic stores c14 "1" and shows
					// the card grid, and overseas stores "2". Both re-check dates only after the
					// choice, not before.
					if (item_no.equals("1")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(NewLeaveAgentApply.this);
						alert.setTitle("提示");
						alert.setMessage("請選擇休假形式，以便確認國民旅遊卡使用形式");

						alert.setPositiveButton("國內旅遊", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								leaveTypeText.setText(String.format("%s(國內旅遊)", item_name));
								cardLayout.setVisibility(View.VISIBLE);

								try {
									formData.put("c14", "1");

									checkDateConflict();
									refreshCardList(true);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

						alert.setNegativeButton("國外旅遊", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								leaveTypeText.setText(String.format("%s(國外旅遊)", item_name));

								try {
									formData.put("c14", "2");

									checkDateConflict();
									refreshCardList(true);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						alert.show();
					} else {
						leaveTypeText.setText(String.format("%s", item_name));

						checkDateConflict();
						refreshCardList(true);
					}
					break;

				case 2:
					// Choosing a department stores its id and name and seeds altPositions with its
					// raw positions. The previously picked person is left in place.
					JSONObject dept_item = deptList.optJSONObject(which);

					String deptid = dept_item.has("dept_id") ? dept_item.optString("dept_id") : "";
					String deptName = dept_item.has("dept_name") ? dept_item.optString("dept_name") : "";

					altDeptText.setText(deptName);

					altPositions = dept_item.has("positions") ? dept_item.optJSONArray("positions") : new JSONArray();

					try {
						formData.put("alt_dept", deptid);
						formData.put("alt_dept_name", deptName);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 3:
					// which indexes both finalItems and the altPositions list rebuilt when this
					// dialog opened, so both refer to the same person.
					altNameText.setText(finalItems[which]);

					try {
						JSONObject alt_pos_item = altPositions.getJSONObject(which);

						String req_alt = "";
						String posidName = "";
						String posid = "";

						if (alt_pos_item.has("teaName")) {
							req_alt = alt_pos_item.getString("teaName");
						}

						if (alt_pos_item.has("posidName")) {
							posidName = alt_pos_item.getString("posidName");
						}

						if (alt_pos_item.has("posid")) {
							posid = alt_pos_item.getString("posid");
						}

						String req_alt_id = alt_pos_item.has("teaid") ? alt_pos_item.getString("teaid") : "";

						formData.put("alt_posid", posid);
						formData.put("alt_posid_name", posidName);
						// teaid is stored as a number; a non-numeric value throws
						// NumberFormatException out of this handler.
						formData.put("req_alt", Integer.parseInt(req_alt_id));
						formData.put("req_alt_name", req_alt);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 4:
					JSONObject dept_item2 = deptList.optJSONObject(which);

					deptid = dept_item2.has("dept_id") ? dept_item2.optString("dept_id") : "";
					deptName = dept_item2.has("dept_name") ? dept_item2.optString("dept_name") : "";

					holdDeptText.setText(deptName);
					holdPositions = dept_item2.has("positions") ? dept_item2.optJSONArray("positions") : new JSONArray();

					try {
						formData.put("hold_dept", deptid);
						formData.put("hold_dept_name", deptName);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 5:
					holdNameText.setText(finalItems[which]);

					try {
						JSONObject pt_item = holdPositions.getJSONObject(which);

						String hold_no = "";
						String posidName = "";
						String posid = "";

						if (pt_item.has("teaName")) {
							hold_no = pt_item.getString("teaName");
						}

						if (pt_item.has("posidName")) {
							posidName = pt_item.getString("posidName");
						}

						if (pt_item.has("posid")) {
							posid = pt_item.getString("posid");
						}

						String req_hold = pt_item.has("teaid") ? pt_item.getString("teaid") : "";

						formData.put("hold_posid", posid);
						formData.put("hold_posid_name", posidName);
						formData.put("req_hold", Integer.parseInt(req_hold));
						formData.put("req_hold_name", hold_no);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				}

			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Completes a custom-range date with a time. The start picker opens on the morning start hour
	 * and the end picker on the afternoon end hour, both in 12-hour mode. Values are zero-padded
	 * to two digits, so the result is the 12-character yyyyMMddHHmm form.
	 */
	private void showTimePicker(final int pickerIndex, final String date) {
		String time_start = amAttachHr;
		String time_end = pmDetachHr;
		String min_start = amAttachMin;
		String min_end = pmDetachMin;

		TimePickerDialog timePicker = new TimePickerDialog(this, 0, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The result is applied only while the picker view is shown.
				if(view.isShown()){
					String hour = String.valueOf(hourOfDay);
					String minute1 = String.valueOf(minute);
					hour = hourOfDay<10? ("0"+hour):hour;
					minute1 = minute<10?("0"+minute1):minute1;

					String time = date.concat(hour).concat(minute1);

					try{
						String strStart = formData.has("req_start")? formData.optString("req_start"):"";
						String strEnd = formData.has("req_end")?formData.optString("req_end"):"";

						if(pickerIndex==0){
							startDateText.setText(DateTools.formatPattern(time,true, "yyyy-MM-dd(E)HH:mm"));
							formData.put("req_start",time);

							// A start later than the stored end drags the end along to the same
							// moment, keeping start <= end.
							if(Long.parseLong(time)>Long.parseLong(strEnd.substring(0,12))){
								endDateText.setText(DateTools.formatPattern(time,true,"yyyy-MM-dd(E)HH:mm"));
								formData.put("req_end",time);
							}

						}else if(pickerIndex==1){
							// An end equal to or before the start is rejected with a toast.
							// Nothing is stored and no conflict check runs.
							if(Long.parseLong(time)<=Long.parseLong(strStart.substring(0,12))){
								Toast.makeText(NewLeaveAgentApply.this,"結束時間必須大於起始時間",Toast.LENGTH_SHORT).show();
								return;

							}else{
								endDateText.setText(DateTools.formatPattern(time,true,"yyyy-MM-dd(E)HH:mm"));
								formData.put("req_end",time);
							}

						}

						checkDateConflict();
						refreshCardList(true);

					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}
		},Integer.parseInt(pickerIndex==0?time_start:time_end),Integer.parseInt(pickerIndex==0?min_start:min_end),false);
		timePicker.show();
	}

	private void showPhotoSourceDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("請選擇照片來源").setSingleChoiceItems(new String[] { "相機", "圖片庫", "上傳附件" }, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch (which) {
				case 0: // 相機
					capturedFile = imageCapture.captureImage();
					break;

				case 1: // 圖片庫
					filePicker.pickFile("image/*");
					break;

				case 2: // 上傳附件
					filePicker.pickFile("application/*");
					break;
				}

			}
		});

		alert.setNeutralButton("取消", null);
		alert.show();
	}

	// 國內旅遊休假時，依請假日數列出國民旅遊卡使用日期
	private void refreshCardList(boolean dateChange) {
		try {
			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
			String c14_document = formData.has("c14") ? formData.getString("c14") : "";

			if (reqclassify_no.equals("1") && c14_document.equals("1")) {

				String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
				String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
				String card_list = formData.has("card_list") ? formData.getString("card_list") : "";
				// dif_day is the day count between the two dates; a three-day range gives 2, and
				// so 3 cells.
				int dif_day = DateTools.daysBetween(req_start.substring(0, 8), req_end.substring(0, 8));

				// With dateChange the flags reset to one "0" per day, e.g. "0,0,0". Without it,
				// the stored card_list is reused as restored.
				if (dateChange) {
					card_list = "";
					for (int i = 0; i <= dif_day; i++) {
						if (i == 0) {
							card_list = card_list.concat("0");
						} else {
							card_list = card_list.concat(",0");
						}
					}

					formData.put("card_list", card_list);
				}

				AppLog.debug(logTag, "card_list = " + card_list);

				View itemView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_apply_list, null);
				int width = DensityUtil.getViewWidth(this, itemView);

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
				float density = dm.density;

				// Columns fit the screen width minus 16dp into item widths: 1080 px at density 3
				// leaves 1032, and 200 px items give 5 columns.
				int parentWidth = screenWidth - (int) (16 * density);
				AppLog.debug(logTag,
						String.format("parentWidth = %s, recyclerViewWidth = %s, width = %s", parentWidth, cardRecycler.getWidth(), width));

				// The split array is handed to the adapter, which changes it in place and writes
				// it back to card_list on each tap.
				String[] cardFlags = card_list.split(",");
				CardListAdapter cardAdapter = new CardListAdapter(this, cardFlags);

				GridLayoutManager layoutManager = new GridLayoutManager(this, parentWidth / width);

				cardRecycler.setLayoutManager(layoutManager);
				cardRecycler.setAdapter(cardAdapter);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds a fresh adapter over the shared attachmentPaths list. Deletions in the adapter remove
	 * from that same list, so the submit loop sees them.
	 */
	private void refreshFileList() {
		AppLog.debug(logTag, "file_path_list = " + attachmentPaths);

		FileListAdapter fileAdapter = new FileListAdapter(this, attachmentPaths);

		fileRecycler.setLayoutManager(new LinearLayoutManager(this));
		fileRecycler.setAdapter(fileAdapter);
	}

	/**
	 * Looks up every view used by the screen. It needs the layout set in onCreate and must run
	 * before anything touches these fields.
	 */
	private void bindViews() {
		accountImage = (RoundedImageView) findViewById(R.id.accountImg);
		positionText = (AlleTextView) findViewById(R.id.positionText);
		nameText = (AlleTextView) findViewById(R.id.nameText);
		sexText = (AlleTextView) findViewById(R.id.sexText);
		saveCard = (CardView) findViewById(R.id.saveCardView);
		sendCard = (CardView) findViewById(R.id.sendCardView);

		leaveTypeLayout = (RelativeLayout) findViewById(R.id.leave_typeRelative);
		leaveTypeText = (AlleTextView) findViewById(R.id.leave_typeText);

		unitText = (AlleTextView) findViewById(R.id.unitText);
		dateRoleText = (AlleTextView) findViewById(R.id.leave_date_roleText);
		dateRadioGroup = (RadioGroup) findViewById(R.id.leave_dateRadioGroup);
		alldayRadio = (RadioButton) findViewById(R.id.leave_date_alldayRadioButton);
		amRadio = (RadioButton) findViewById(R.id.leave_date_amRadioButton);
		pmRadio = (RadioButton) findViewById(R.id.leave_date_pmRadioButton);
		customRadio = (RadioButton) findViewById(R.id.leave_date_customRadioButton);
		dateLayout = (LinearLayout) findViewById(R.id.leave_dateLinear);
		startDateLayout = (LinearLayout) findViewById(R.id.leave_date_startLinear);
		startDateText = (AlleTextView) findViewById(R.id.leave_date_startText);
		dateText = (AlleTextView) findViewById(R.id.leave_dateText);
		endDateLayout = (LinearLayout) findViewById(R.id.leave_date_endLinear);
		endDateText = (AlleTextView) findViewById(R.id.leave_date_endText);
		summaryCard = (CardView) findViewById(R.id.cardView1);
		totalText = (AlleTextView) findViewById(R.id.leave_date_totalText);
		remindText = (AlleTextView) findViewById(R.id.leave_date_remindText);
		holidayCheckBox = (CheckBox) findViewById(R.id.leave_date_holidayCheckbox);
		lunchCheckBox = (CheckBox) findViewById(R.id.leave_date_lunchCheckbox);

		compLayout = (LinearLayout) findViewById(R.id.leave_compLinear);
		compImage = (ImageView) findViewById(R.id.leave_compImg);
		compText = (AlleTextView) findViewById(R.id.leave_compText);
		altDeptLayout = (RelativeLayout) findViewById(R.id.leave_alt_deptRelative);
		altDeptText = (AlleTextView) findViewById(R.id.leave_alt_deptText);
		altNameLayout = (RelativeLayout) findViewById(R.id.leave_alt_nameRelative);
		altNameText = (AlleTextView) findViewById(R.id.leave_alt_nameText);
		altQuickText1 = (AlleTextView) findViewById(R.id.leave_alt_quickText1);
		altQuickText2 = (AlleTextView) findViewById(R.id.leave_alt_quickText2);
		altQuickText3 = (AlleTextView) findViewById(R.id.leave_alt_quickText3);
		reasonEdit = (EditText) findViewById(R.id.leave_reasonEdit);
		holdDeptLayout = (RelativeLayout) findViewById(R.id.leave_hold_deptRelative);
		holdDeptText = (AlleTextView) findViewById(R.id.leave_hold_deptText);
		holdNameLayout = (RelativeLayout) findViewById(R.id.leave_hold_nameRelative);
		holdNameText = (AlleTextView) findViewById(R.id.leave_hold_nameText);
		holdQuickText1 = (AlleTextView) findViewById(R.id.leave_hold_quickText1);
		holdQuickText2 = (AlleTextView) findViewById(R.id.leave_hold_quickText2);
		holdQuickText3 = (AlleTextView) findViewById(R.id.leave_hold_quickText3);
		locationEdit = (EditText) findViewById(R.id.leave_locationEdit);
		cardLayout = (LinearLayout) findViewById(R.id.cardLinear);
		cardRecycler = (RecyclerView) findViewById(R.id.recyclerView);

		substitute1Layout = (LinearLayout) findViewById(R.id.leave_substituteLinear1);
		substitute1Image = (ImageView) findViewById(R.id.leave_substituteImg1);
		substitute1Text = (AlleTextView) findViewById(R.id.leave_substituteText1);
		substitute2Layout = (LinearLayout) findViewById(R.id.leave_substituteLinear2);
		substitute2Image = (ImageView) findViewById(R.id.leave_substituteImg2);
		substitute2Text = (AlleTextView) findViewById(R.id.leave_substituteText2);
		documentEdit = (EditText) findViewById(R.id.leave_documentEdit);
		memoLayout = (LinearLayout) findViewById(R.id.leave_memoLinear);
		memoEdit = (EditText) findViewById(R.id.leave_memoEdit);
		addFileText = (AlleTextView) findViewById(R.id.add_fileText);
		fileRecycler = (RecyclerView) findViewById(R.id.recyclerView_file);
	}

	/**
	 * Wires one click listener that dispatches on view id, plus a radio-group listener that
	 * rebuilds the date range when the day mode changes.
	 */
	private void setListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a request is in progress, which blocks a second save or
				// send before the first reply.
				if (progressDialog.isShowing()) {
					return;
				}

				switch (v.getId()) {
				case R.id.saveCardView: // 儲存
					try {
						// "catagory" is stored in the form so the "reqleave" reply can pick the
						// saved or submitted toast.
						formData.put("catagory", 1);
						confirmAndSubmit(1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case R.id.sendCardView: // 送出
					try {
						formData.put("catagory", 2);
						confirmAndSubmit(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case R.id.leave_typeRelative: // 選擇假別
					showChoiceDialog(1);
					break;

				case R.id.leave_date_startLinear: // 選擇開始日期
					showDatePicker(0);
					break;

				case R.id.leave_date_endLinear: // 選擇結束日期
					showDatePicker(1);
					break;

				case R.id.leave_alt_deptRelative: // 選擇代理單位
					showChoiceDialog(2);
					break;

				case R.id.leave_alt_nameRelative: // 選擇代理人員
					showChoiceDialog(3);
					break;

				case R.id.leave_hold_deptRelative: // 選擇導護處室
					showChoiceDialog(4);
					break;

				case R.id.leave_hold_nameRelative: // 選擇導護人員
					showChoiceDialog(5);
					break;

				// First option cycle: from "0" it switches to "1" and un-highlights the second
				// option; from "1" it goes to "2", with neither chosen; from anything else,
				// including no value, it goes to "1".
				case R.id.leave_substituteLinear1:
					try {
						String req_supply = "";

						if (formData.has("req_supply")) {
							req_supply = formData.getString("req_supply");
						}

						if (req_supply.equals("0")) {
							formData.put("req_supply", "1");

							substitute1Image.setVisibility(View.VISIBLE);
							substitute1Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
							substitute1Text.setTextColor(Color.parseColor("#ffffff"));

							substitute2Image.setVisibility(View.GONE);
							substitute2Layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
							substitute2Text.setTextColor(Color.parseColor("#a8a8a8"));

						} else if (req_supply.equals("1")) {

							formData.put("req_supply", "2");

							substitute1Image.setVisibility(View.GONE);
							substitute1Layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
							substitute1Text.setTextColor(Color.parseColor("#a8a8a8"));

						} else {

							formData.put("req_supply", "1");

							substitute1Image.setVisibility(View.VISIBLE);
							substitute1Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
							substitute1Text.setTextColor(Color.parseColor("#ffffff"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				// Second option cycle: "0" goes to "2", turning it off; "1" goes to "0", moving
				// the highlight here; anything else goes to "0". Together with the first option,
				// "0" and "1" exclude each other.
				case R.id.leave_substituteLinear2:
					try {
						String req_supply = "";

						if (formData.has("req_supply")) {
							req_supply = formData.getString("req_supply");
						}

						if (req_supply.equals("0")) {
							formData.put("req_supply", "2");

							substitute2Image.setVisibility(View.GONE);
							substitute2Layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
							substitute2Text.setTextColor(Color.parseColor("#a8a8a8"));

						} else if (req_supply.equals("1")) {
							formData.put("req_supply", "0");

							substitute1Image.setVisibility(View.GONE);
							substitute1Layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
							substitute1Text.setTextColor(Color.parseColor("#a8a8a8"));

							substitute2Image.setVisibility(View.VISIBLE);
							substitute2Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
							substitute2Text.setTextColor(Color.parseColor("#ffffff"));

						} else {

							formData.put("req_supply", "0");

							substitute2Image.setVisibility(View.VISIBLE);
							substitute2Layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
							substitute2Text.setTextColor(Color.parseColor("#ffffff"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case R.id.add_fileText: // 新增附檔
					// Attachments are capped at three, matching the file1 to file3 keys.
					if (attachmentPaths.size() < 3) {
						showPhotoSourceDialog();
					} else {
						Toast.makeText(NewLeaveAgentApply.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
					}
					break;

				// Both boxes feed "holiday" and "count_break" in the conflict request, so toggling
				// either one recomputes the totals.
				case R.id.leave_date_holidayCheckbox:
				case R.id.leave_date_lunchCheckbox:
					checkDateConflict();
					break;

				// Opens the comp-leave picker with the current selection and totalHours. Its
				// result arrives under compRequestCode.
				case R.id.leave_compLinear:
					Intent intent = new Intent(NewLeaveAgentApply.this, NewLeaveAgentApplyComp.class);
					intent.putExtra("data", formData.has("req_memo") ? formData.optString("req_memo") : "");
					intent.putExtra("total", totalHours);
					intent.putExtra("reqclassify_no", formData.optString("reqclassify_no"));
					startActivityForResult(intent, compRequestCode);

					break;
				}
			}
		};

		saveCard.setOnClickListener(listener);
		sendCard.setOnClickListener(listener);
		leaveTypeLayout.setOnClickListener(listener);
		startDateLayout.setOnClickListener(listener);
		endDateLayout.setOnClickListener(listener);
		altDeptLayout.setOnClickListener(listener);
		altNameLayout.setOnClickListener(listener);
		holdDeptLayout.setOnClickListener(listener);
		holdNameLayout.setOnClickListener(listener);
		substitute1Layout.setOnClickListener(listener);
		substitute2Layout.setOnClickListener(listener);
		compLayout.setOnClickListener(listener);
		addFileText.setOnClickListener(listener);
		holidayCheckBox.setOnClickListener(listener);
		lunchCheckBox.setOnClickListener(listener);

		dateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// Keeps the existing start and end dates, or today when unset, and swaps in
					// new times. A stored value must be at least 8 characters long here.
					String startDay = formData.has("req_start") ? formData.getString("req_start").substring(0, 8)
							: DateTools.currentTimestamp(8);
					String endDay = formData.has("req_end") ? formData.getString("req_end").substring(0, 8)
							: DateTools.currentTimestamp(8);

					if (customRadio.isChecked()) {
						dateText.setVisibility(View.VISIBLE);
						endDateLayout.setVisibility(View.VISIBLE);

						// Custom mode spans from the morning start on the start day to the
						// afternoon end on the end day: with hours "08","00" and "17","00" that is
						// startDay+"0800" to endDay+"1700".
						String str_start = startDay.concat(amAttachHr).concat(amAttachMin);
						String str_end = endDay.concat(pmDetachHr).concat(pmDetachMin);

						startDateText.setText(DateTools.formatPattern(str_start, true, "yyyy-MM-dd(E)HH:mm"));
						endDateText.setText(DateTools.formatPattern(str_end, true, "yyyy-MM-dd(E)HH:mm"));

						formData.put("req_start", str_start);
						formData.put("req_end", str_end);
						formData.put("allday", "3");

					} else {
						dateText.setVisibility(View.GONE);
						endDateLayout.setVisibility(View.GONE);

						// The single-day modes collapse the range onto the start day. allday
						// becomes "0" for a full day, "1" for morning and "2" for afternoon.
						String str_start = startDay, str_end = endDay;

						if (alldayRadio.isChecked()) {
							str_start = startDay.concat(amAttachHr).concat(amAttachMin);
							str_end = startDay.concat(pmDetachHr).concat(pmDetachMin);

							formData.put("allday", "0");

						} else if (amRadio.isChecked()) {
							str_start = startDay.concat(amAttachHr).concat(amAttachMin);
							str_end = startDay.concat(amDetachHr).concat(amDetachMin);

							formData.put("allday", "1");

						} else if (pmRadio.isChecked()) {
							str_start = startDay.concat(pmAttachHr).concat(pmAttachMin);
							str_end = startDay.concat(pmDetachHr).concat(pmDetachMin);
							formData.put("allday", "2");
						}

						startDateText.setText(DateTools.formatPattern(str_start, true, "yyyy-MM-dd(E)"));

						formData.put("req_start", str_start);
						formData.put("req_end", str_end);
					}

					checkDateConflict();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds six quick-pick slots from the "tea_statue" extra: job agents go into "1"-"3" and duty
	 * agents into "4"-"6". Each slot resolves department and teacher names through the local
	 * stores. A lookup that throws leaves that slot as an empty object, and its link shows no
	 * text.
	 */
	private void loadQuickPicks(JSONObject jsonObject) {
		try {
			JSONArray req_holds = jsonObject.has("req_holds") ? jsonObject.getJSONArray("req_holds") : new JSONArray();
			JSONArray req_alts = jsonObject.has("req_alts") ? jsonObject.getJSONArray("req_alts") : new JSONArray();

			this.quickPicks = new HashMap<>();

			// Every slot starts as an empty object, so the get calls below always find an entry
			// even when the server sends fewer names.
			for (int i = 0; i < 6; i++) {
				quickPicks.put(String.valueOf(i + 1), new JSONObject());
			}

			for (int i = 0; i < req_alts.length(); i++) {
				try {
					JSONObject item = req_alts.getJSONObject(i);
					String tea_id = item.has("teaid") ? item.optString("teaid") : "";
					String dept_no = item.has("dept") ? item.optString("dept") : "";
					String dept_name = DeptStore.getInstance(this).getDeptName(dept_no);
					String tea_name = TeacherCache.getInstance(this).findByIdText(tea_id).getName();
					String tea_posid = TeacherCache.getInstance(this).findByIdText(tea_id).getPosId();

					JSONObject object = new JSONObject();
					object.put("dept_name", dept_name);
					object.put("tea_posid", tea_posid);
					object.put("teaid", tea_id);
					object.put("tea_name", tea_name);
					object.put("dept", dept_no);

					quickPicks.put(String.valueOf(i + 1), object);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < req_holds.length(); i++) {
				try {
					JSONObject item = req_holds.getJSONObject(i);
					String tea_id = item.has("teaid") ? item.optString("teaid") : "";
					String dept_no = item.has("dept") ? item.optString("dept") : "";
					String dept_name = DeptStore.getInstance(this).getDeptName(dept_no);
					String tea_name = TeacherCache.getInstance(this).findByIdText(tea_id).getName();
					String tea_posid = TeacherCache.getInstance(this).findByIdText(tea_id).getPosId();

					JSONObject object = new JSONObject();
					object.put("dept_name", dept_name);
					object.put("tea_posid", tea_posid);
					object.put("teaid", tea_id);
					object.put("tea_name", tea_name);
					object.put("dept", dept_no);

					quickPicks.put(String.valueOf(i + 4), object);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			SpannableString altOption1 = new SpannableString(
					quickPicks.get("1").has("tea_name") ? quickPicks.get("1").getString("tea_name") : "");
			altOption1.setSpan(new UnderlineSpan(), 0, altOption1.length(), 0);

			SpannableString altOption2 = new SpannableString(
					quickPicks.get("2").has("tea_name") ? quickPicks.get("2").getString("tea_name") : "");
			altOption2.setSpan(new UnderlineSpan(), 0, altOption2.length(), 0);

			SpannableString altOption3 = new SpannableString(
					quickPicks.get("3").has("tea_name") ? quickPicks.get("3").getString("tea_name") : "");
			altOption3.setSpan(new UnderlineSpan(), 0, altOption3.length(), 0);

			SpannableString holdOption1 = new SpannableString(
					quickPicks.get("4").has("tea_name") ? quickPicks.get("4").getString("tea_name") : "");
			holdOption1.setSpan(new UnderlineSpan(), 0, holdOption1.length(), 0);

			SpannableString holdOption2 = new SpannableString(
					quickPicks.get("5").has("tea_name") ? quickPicks.get("5").getString("tea_name") : "");
			holdOption2.setSpan(new UnderlineSpan(), 0, holdOption2.length(), 0);

			SpannableString holdOption3 = new SpannableString(
					quickPicks.get("6").has("tea_name") ? quickPicks.get("6").getString("tea_name") : "");
			holdOption3.setSpan(new UnderlineSpan(), 0, holdOption3.length(), 0);

			altQuickText1.setText(altOption1);
			altQuickText2.setText(altOption2);
			altQuickText3.setText(altOption3);
			holdQuickText1.setText(holdOption1);
			holdQuickText2.setText(holdOption2);
			holdQuickText3.setText(holdOption3);

			// A quick pick writes the same agent keys as the department and person dialogs and
			// updates both labels.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						switch (v.getId()) {
						case R.id.leave_alt_quickText1:
							String alt_dept_name1 = quickPicks.get("1").has("dept_name")
									? quickPicks.get("1").getString("dept_name")
									: "";
							String req_alt_name1 = quickPicks.get("1").has("tea_name")
									? quickPicks.get("1").getString("tea_name")
									: "";
							String alt_dept1 = quickPicks.get("1").has("dept") ? quickPicks.get("1").getString("dept")
									: "";

							// An empty slot has no "teaid", so optString gives "" and parseInt
							// throws. The catch below then leaves the form unchanged.
							formData.put("req_alt", Integer.parseInt(quickPicks.get("1").optString("teaid")));
							formData.put("alt_dept_name", alt_dept_name1);
							formData.put("alt_posid", quickPicks.get("1").optString("tea_posid"));
							formData.put("req_alt_name", req_alt_name1);
							formData.put("alt_dept", alt_dept1);

							altDeptText.setText(alt_dept_name1);
							altNameText.setText(req_alt_name1);
							break;

						case R.id.leave_alt_quickText2:
							String alt_dept_name2 = quickPicks.get("2").has("dept_name")
									? quickPicks.get("2").getString("dept_name")
									: "";
							String req_alt_name2 = quickPicks.get("2").has("tea_name")
									? quickPicks.get("2").getString("tea_name")
									: "";
							String alt_dept2 = quickPicks.get("2").has("dept") ? quickPicks.get("2").getString("dept")
									: "";

							formData.put("req_alt", Integer.parseInt(quickPicks.get("2").optString("teaid")));
							formData.put("alt_dept_name", alt_dept_name2);
							formData.put("alt_posid", quickPicks.get("2").optString("tea_posid"));
							formData.put("req_alt_name", req_alt_name2);
							formData.put("alt_dept", alt_dept2);

							altDeptText.setText(alt_dept_name2);
							altNameText.setText(req_alt_name2);
							break;

						case R.id.leave_alt_quickText3:
							String alt_dept_name3 = quickPicks.get("3").has("dept_name")
									? quickPicks.get("3").getString("dept_name")
									: "";
							String req_alt_name3 = quickPicks.get("3").has("tea_name")
									? quickPicks.get("3").getString("tea_name")
									: "";
							String alt_dept3 = quickPicks.get("3").has("dept") ? quickPicks.get("3").getString("dept")
									: "";

							formData.put("req_alt", Integer.parseInt(quickPicks.get("3").optString("teaid")));
							formData.put("alt_dept_name", alt_dept_name3);
							formData.put("alt_posid", quickPicks.get("3").optString("tea_posid"));
							formData.put("req_alt_name", req_alt_name3);
							formData.put("alt_dept", alt_dept3);

							altDeptText.setText(alt_dept_name3);
							altNameText.setText(req_alt_name3);
							break;

						case R.id.leave_hold_quickText1:
							String hold_dept_name1 = quickPicks.get("4").has("dept_name")
									? quickPicks.get("4").getString("dept_name")
									: "";
							String req_hold_name1 = quickPicks.get("4").has("tea_name")
									? quickPicks.get("4").getString("tea_name")
									: "";
							String hold_dept_no1 = quickPicks.get("4").has("dept") ? quickPicks.get("4").getString("dept") : "";

							formData.put("req_hold", Integer.parseInt(quickPicks.get("4").optString("teaid")));
							formData.put("hold_dept_name", hold_dept_name1);
							formData.put("hold_posid", quickPicks.get("4").optString("tea_posid"));
							formData.put("req_hold_name", req_hold_name1);
							formData.put("hold_dept", hold_dept_no1);

							holdDeptText.setText(hold_dept_name1);
							holdNameText.setText(req_hold_name1);
							break;

						case R.id.leave_hold_quickText2:
							String hold_dept_name2 = quickPicks.get("5").has("dept_name")
									? quickPicks.get("5").getString("dept_name")
									: "";
							String req_hold_name2 = quickPicks.get("5").has("tea_name")
									? quickPicks.get("5").getString("tea_name")
									: "";
							String hold_dept_no2 = quickPicks.get("5").has("dept") ? quickPicks.get("5").getString("dept") : "";

							formData.put("req_hold", Integer.parseInt(quickPicks.get("5").optString("teaid")));
							formData.put("hold_dept_name", hold_dept_name2);
							formData.put("hold_posid", quickPicks.get("5").optString("tea_posid"));
							formData.put("req_hold_name", req_hold_name2);
							formData.put("hold_dept", hold_dept_no2);

							holdDeptText.setText(hold_dept_name2);
							holdNameText.setText(req_hold_name2);
							break;

						case R.id.leave_hold_quickText3:
							String hold_dept_name3 = quickPicks.get("6").has("dept_name")
									? quickPicks.get("6").getString("dept_name")
									: "";
							String req_hold_name3 = quickPicks.get("6").has("tea_name")
									? quickPicks.get("6").getString("tea_name")
									: "";
							String hold_dept_no3 = quickPicks.get("6").has("dept") ? quickPicks.get("6").getString("dept") : "";

							formData.put("req_hold", Integer.parseInt(quickPicks.get("6").optString("teaid")));
							formData.put("hold_dept_name", hold_dept_name3);
							formData.put("hold_posid", quickPicks.get("6").optString("tea_posid"));
							formData.put("req_hold_name", req_hold_name3);
							formData.put("hold_dept", hold_dept_no3);

							holdDeptText.setText(hold_dept_name3);
							holdNameText.setText(req_hold_name3);
							break;
						}

					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			};

			altQuickText1.setOnClickListener(listener);
			altQuickText2.setOnClickListener(listener);
			altQuickText3.setOnClickListener(listener);
			holdQuickText1.setOnClickListener(listener);
			holdQuickText2.setOnClickListener(listener);
			holdQuickText3.setOnClickListener(listener);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the titled toolbar fragment into its container, replacing one left over from a
	 * recreated activity. commitAllowingStateLoss lets the commit go ahead even after state has
	 * been saved.
	 */
	private void setupToolbar() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
		String toolbarTitle = getString(R.string.leave_agent_title);

		if (toolbarFragment == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(toolbarTitle, 4));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(toolbarTitle, 4));
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * One-button notice that must be dismissed with the confirm button.
	 */
	private void showMessageDialog(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(R.string.confirm, null).show();

	}

	// 檢查日期區間是否有重複請假
	protected void checkDateConflict() {
		try {
			String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
			String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
			String allday = formData.has("allday") ? formData.getString("allday") : "";

			if (reqclassify_no.equals("")) {
				showMessageDialog(getString(R.string.notice), "請選擇假別");
				return;
			}

			holidayCheckBox.setVisibility(View.VISIBLE);

			if (allday.equals("3")) {
				lunchCheckBox.setVisibility(View.VISIBLE);
			} else {
				lunchCheckBox.setVisibility(View.GONE);
			}

			progressDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
			progressDialog.show();

			// This local object is the request body and shadows the field; the form itself is not
			// modified here.
			JSONObject formData = new JSONObject();
			formData.put("start_date", req_start.substring(0, 8));
			formData.put("end_date", req_end.substring(0, 8));
			formData.put("cycle_day_str", "");
			formData.put("day_type", allday);

			// Only custom mode sends hour and minute fields, cut from positions 8-10 and 10-12 of
			// the 12-character values.
			if("3".equals(allday)){
				String start_hr = req_start.substring(8,10);
				String end_hr = req_end.substring(8,10);
				String start_min = req_start.substring(10,12);
				String end_min = req_end.substring(10,12);

				formData.put("start_hr",start_hr);
				formData.put("end_hr",end_hr);
				formData.put("start_min",start_min);
				formData.put("end_min", end_min);
			}

			// A checked box is sent as "1" and an unchecked one as an empty string, not "0".
			formData.put("holiday", holidayCheckBox.isChecked() ? "1" : "");
			formData.put("count_break", lunchCheckBox.isChecked() ? "1" : "");
			formData.put("no", leaveStatue);
			formData.put("teaid", Integer.parseInt(userAccount.getUserid()));
			formData.put("reqclassify_no", reqclassify_no);

			new LeaveAgentApi(this).selectReqCycleDate(session.getTargetUrlBase(), formData, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists attachment file names and deletes one after confirmation. It works directly on the
	 * list it is given, which refreshFileList passes as attachmentPaths.
	 */
	public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final List<String> files;

		class FileViewHolder extends RecyclerView.ViewHolder {
			LinearLayout container;
			AlleTextView fileNameText;
			AlleTextView deleteText;

			FileViewHolder(View itemView) {
				super(itemView);

				this.container = (LinearLayout) itemView.findViewById(R.id.layout);
				this.fileNameText = (AlleTextView) itemView.findViewById(R.id.file_name);
				this.deleteText = (AlleTextView) itemView.findViewById(R.id.delete);
			}
		}

		public FileListAdapter(Context context, List<String> files) {
			this.inflater = LayoutInflater.from(context);
			this.files = files;
		}

		/**
		 * Redraws every row, so positions captured by earlier bindings are refreshed after a
		 * removal.
		 */
		public void refresh() {
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return files.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
			FileViewHolder viewHolder = (FileViewHolder) holder;
			String path = files.get(position);
			final String fileName = path.substring(path.lastIndexOf("/") + 1);

			SpannableString message = new SpannableString(fileName);
			message.setSpan(new UnderlineSpan(), 0, message.length(), 0);

			viewHolder.fileNameText.setText(message);

			viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder alert = new AlertDialog.Builder(NewLeaveAgentApply.this);
					alert.setTitle("確定刪除附檔?");
					alert.setMessage(fileName);
					alert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes by the bound position and then redraws all rows, so the
							// remaining rows get their new positions.
							files.remove(position);
							refresh();
						}
					});
					alert.setNegativeButton("取消", null);
					alert.create().show();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list2, parent, false);
			return new FileViewHolder(view);
		}
	}

	/**
	 * Grid of one cell per leave day whose selected state is a "0"/"1" flag. Each tap flips the
	 * flag and writes the whole array back to card_list.
	 */
	public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final String[] selections;

		class CardViewHolder extends RecyclerView.ViewHolder {
			LinearLayout container;
			AlleTextView dayText;
			ImageView checkIcon;

			CardViewHolder(View itemView) {
				super(itemView);

				this.container = (LinearLayout) itemView.findViewById(R.id.layout);
				this.dayText = (AlleTextView) itemView.findViewById(R.id.text);
				this.checkIcon = (ImageView) itemView.findViewById(R.id.image);
			}
		}

		public CardListAdapter(Context context, String[] selections) {
			this.inflater = LayoutInflater.from(context);
			this.selections = selections;
		}

		@Override
		public int getItemCount() {
			return selections.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			final CardViewHolder viewHolder = (CardViewHolder) holder;
			String strDate = formData.has("req_start") ? formData.optString("req_start") : "";

			if (selections[position].equals("1")) {
				viewHolder.container.setBackgroundResource(R.drawable.pub_btn_green_stroke);
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
				viewHolder.dayText.setTextColor(Color.parseColor("#ffffff"));

			} else {
				viewHolder.container.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
				viewHolder.checkIcon.setVisibility(View.GONE);
				viewHolder.dayText.setTextColor(Color.parseColor("#a8a8a8"));
			}

			// A cell's date is req_start plus its position in days, so cell 0 is the first leave
			// day.
			viewHolder.dayText.setText(DateTools.formatPattern(DateTools.addDays(strDate,position),true,"yyyy-MM-dd(E)"));

			viewHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (selections[position].equals("1")) {
						selections[position] = "0";

						viewHolder.container.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
						viewHolder.checkIcon.setVisibility(View.GONE);
						viewHolder.dayText.setTextColor(Color.parseColor("#a8a8a8"));

					} else {
						selections[position] = "1";

						viewHolder.container.setBackgroundResource(R.drawable.pub_btn_green_stroke);
						viewHolder.checkIcon.setVisibility(View.VISIBLE);
						viewHolder.dayText.setTextColor(Color.parseColor("#ffffff"));
					}

					String card_list = "";

					// Joins the flags with commas, so ["0","1","0"] becomes "0,1,0".
					for (int i = 0; i < selections.length; i++) {
						if (card_list.equals("")) {
							card_list = card_list.concat(selections[i]);

						} else {
							card_list = card_list.concat(",").concat(selections[i]);
						}
					}

					try {
						formData.put("card_list", card_list);
						AppLog.debug(logTag, "card_list = " + card_list);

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
	}

	/**
	 * Maps leave type "no" to its minimum unit, keeping only rows for the user's leaveStatue. It
	 * is built by the "reqclassify" reply.
	 */
	private Map<String, String> leaveUnitMap;

	/**
	 * Single dispatcher for every API reply, keyed by ApiName. Each case updates the state it
	 * owns, and some start the next request in a flow: the switch reply sends the leave,
	 * "tea_statue" starts the limit and statistics requests, and the last upload starts the
	 * switch.
	 */
	@Override
	public void onSuccess(JSONArray data, String ApiName, JSONObject extra) throws JSONException {
		AppLog.debug(logTag, "ApiName = " + ApiName + " para = " + data + " extra = " + extra);

		switch (ApiName) {
		case "req_cycle_date": // 檢查日期是否重複請假
			progressDialog.dismiss();
			// The flag is read once and cleared at once, so only the first check after restoring
			// keeps the saved selections.
			boolean keepSelection = restoringDates;
			restoringDates = false;

			// An empty reply leaves totalHours and the totals label as they were.
			if (data.length() == 0) {
				return;
			}

			this.totalHours = 0;
			String duplicate = "";

			for (int i = 0; i < data.length(); i++) {
				JSONObject timeObj = data.getJSONObject(i);
				String can_leave = timeObj.has("can_leave") ? timeObj.getString("can_leave") : "";
				String date = timeObj.has("date") ? timeObj.getString("date") : "";
				int total_days = timeObj.has("total_days") ? timeObj.getInt("total_days") : 0;
				int total_hours = timeObj.has("total_hours") ? timeObj.getInt("total_hours") : 0;

				// Rows add up per day: rows of (1 day, 0 h) and (0 days, 4 h) give totalHours 12.
				totalHours = totalHours + total_days * 8 + total_hours;

				// Days the server marks with can_leave "false" are joined with "、" into a single
				// conflict message.
				if (can_leave.equals("false")) {
					if (duplicate.equals("")) {
						duplicate = duplicate.concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));

					} else {
						duplicate = duplicate.concat("、").concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
					}
				}
			}

			if (duplicate.equals("")) {// 沒有重複請假
				JSONArray list = new JSONArray();

				JSONObject item2 = new JSONObject();
				String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
				String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
				String allday = formData.has("allday") ? formData.getString("allday") : "";
				String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
				String c14_document = formData.has("c14") ? formData.getString("c14") : "";

				// The total is split back into days and hours: 12 hours become total_day 1 and
				// total_hour 4.
				item2.put("total_day", totalHours / 8);
				item2.put("total_hour", totalHours % 8);
				item2.put("day_type", allday);
				item2.put("start_date", req_start.substring(0, 8));
				item2.put("end_date", req_end.substring(0, 8));

				if("3".equals(allday)){
					String start_hour = req_start.substring(8, 10);
					String end_hour = req_end.substring(8, 10);
					String start_min = req_start.substring(10, 12);
					String end_min = req_end.substring(10, 12);

					item2.put("start_hour",start_hour);
					item2.put("end_hour",end_hour);
					item2.put("start_min",start_min);
					item2.put("end_min",end_min);
				}

				list.put(item2);
				dateInfoList = list;

				totalText.setText(String.format("%d日 %d小時", (totalHours / 8), (totalHours % 8)));

				// A new range changes the hours the comp records must cover, so a type "17"
				// selection is cleared unless this reply follows a restore.
				if (reqclassify_no.equals("17") && !keepSelection) {
					try {
						formData.put("req_memo", "");// 補休須清空已選擇的補休內容
					} catch (JSONException e) {
						e.printStackTrace();
					}

					compLayout.setVisibility(View.VISIBLE);
					memoLayout.setVisibility(View.GONE);

					SpannableString compMessage = new SpannableString("選擇補休單");
					compMessage.setSpan(new UnderlineSpan(), 0, compMessage.length(), 0);
					compText.setText(compMessage);
					compText.setTextColor(Color.parseColor("#1c70b7"));
					compImage.setVisibility(View.GONE);

				} else if (reqclassify_no.equals("1") && c14_document.equals("1")) {
					// The card grid is redrawn, and its flags reset unless this reply follows a
					// restore.
					refreshCardList(!keepSelection);
				}

			} else {// 出現重複請假
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("提示");
				alert.setMessage(duplicate + "重複請假");
				alert.setPositiveButton("確定", null);
				AlertDialog dialog = alert.create();
				dialog.show();
			}
			break;

		case "reqswitchsub": // 送出資訊
			// The reply array is passed on as "switch_info" in the final form.
			sendLeaveRequest(data);
			break;

		case "reqleave":
			progressDialog.dismiss();
			JSONObject object = data.getJSONObject(0);
			int value = object.getInt("value");
			int catagory = formData.getInt("catagory");

			// A value of 1 or more means success and closes the screen with RESULT_OK. A value of
			// 0 shows the server's "error_messages" text. Other values change nothing beyond
			// dismissing the progress dialog.
			if (value >= 1) {
				if (catagory == 1) {
					Toast.makeText(NewLeaveAgentApply.this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(NewLeaveAgentApply.this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
				}
				setResult(RESULT_OK);
				onCancel();

			} else if (value == 0) {
				String errorMessage = extra.has("error_messages") ? extra.getString("error_messages") : getString(R.string.unkoown_error);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.error);
				alert.setMessage(errorMessage);
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.confirm, null);
				alert.show();
			}
			break;

		case "tea_statue": // 老師狀態
			if (data.length() == 0) {
				return;
			}

			JSONObject statue_item = data.getJSONObject(0);
			// Loads the working hours and units that every later date value and unit label depends
			// on.
			amAttachHr = statue_item.has("am_attatch_hr") ? statue_item.optString("am_attatch_hr") : "";
			amAttachMin = statue_item.has("am_attatch_min") ? statue_item.optString("am_attatch_min") : "";
			amDetachHr = statue_item.has("am_detatch_hr") ? statue_item.optString("am_detatch_hr") : "";
			amDetachMin = statue_item.has("am_detatch_min") ? statue_item.optString("am_detatch_min") : "";
			pmAttachHr = statue_item.has("pm_attatch_hr") ? statue_item.optString("pm_attatch_hr") : "";
			pmAttachMin = statue_item.has("pm_attatch_min") ? statue_item.optString("pm_attatch_min") : "";
			pmDetachHr = statue_item.has("pm_detatch_hr") ? statue_item.optString("pm_detatch_hr") : "";
			pmDetachMin = statue_item.has("pm_detatch_min") ? statue_item.optString("pm_detatch_min") : "";
			cpsUnit = statue_item.has("cps_unit") ? statue_item.optString("cps_unit") : "";
			leaveStatue = statue_item.has("leavestatue") ? statue_item.optString("leavestatue") : "";
			String name = statue_item.has("name") ? statue_item.optString("name") : "";

			dateRoleText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)",
					name, amAttachHr, amAttachMin,
					amDetachHr, amDetachMin, pmAttachHr, pmAttachMin, pmDetachHr, pmDetachMin));

			// Leave limits are requested only now, because the "reqclassify" reply filters by
			// leaveStatue, which was just set above.
			requestLeaveLimits();
			requestLeaveStatus(data);

			if (formData.length() == 0) { // formData 已有資料（編輯既有假單）時，不重設開始/結束日期
				startDateText.setText(DateTools.formatPattern(DateTools.currentTimestamp(8),true,"yyyy-MM-dd(E)"));
				try {
					formData.put("req_start", DateTools.currentTimestamp(8).concat(amAttachHr).concat(amAttachMin));
					formData.put("req_end", DateTools.currentTimestamp(8).concat(pmDetachHr).concat(pmDetachMin));
					formData.put("allday", "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The extra carries "req_alts" and "req_holds" because the request asked for agent
			// info.
			loadQuickPicks(extra);
			break;

		case "reqclassify":
			progressDialog.dismiss();
			// "reqlimitdays" is present because requestLeaveLimits set "getreqlimitday".
			JSONArray limit_days = extra.getJSONArray("reqlimitdays");
			leaveUnitMap = new HashMap<String, String>();

			for (int i = 0; i < limit_days.length(); i++) {
				JSONObject limit_day_item = limit_days.getJSONObject(i);
				String no = limit_day_item.has("no") ? limit_day_item.getString("no") : "";
				String statue_no = limit_day_item.has("statue_no") ? limit_day_item.getString("statue_no") : "";
				String unit = limit_day_item.has("unit") ? limit_day_item.getString("unit") : "";

				// Only rows that carry a unit and match the user's leaveStatue enter the map; if a
				// "no" appears twice, the last row wins.
				if (limit_day_item.has("unit") && leaveStatue.equals(statue_no)) {
					leaveUnitMap.put(no, unit);
				}
			}

			AppLog.debug(logTag, "假別最小單位Map:" + leaveUnitMap);
			String reqclassify_no = "";
			this.leaveTypes = data;

			// When editing, the restored type's unit and reminder labels are filled here, since
			// the type list was not available during the restore.
			if (formData.length() != 0) {
				reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";

				for (int i = 0; i < leaveTypes.length(); i++) {
					JSONObject data4 = leaveTypes.getJSONObject(i);
					String no = data4.has("no") ? data4.getString("no") : "";
					String name1 = data4.has("name") ? data4.getString("name") : "";
					String unit1 = data4.has("unit") ? data4.getString("unit") : "";

					String unit_desc1 = "", limit_desc1 = "";

					if (no.equals("17")) {
						unit1 = cpsUnit;

					} else if (leaveUnitMap.containsKey(no)) {
						unit1 = leaveUnitMap.get(no);
					}

					if ("1".equals(unit1)) {
						unit_desc1 = "小時";
						limit_desc1 = "(不足1小時，以1小時計算)";

					} else if ("2".equals(unit1)) {
						unit_desc1 = "半天";
						limit_desc1 = "(不足半天，以半天計算)";

					} else if ("3".equals(unit1)) {
						unit_desc1 = "天";
						limit_desc1 = "(不足1天，以1天計算)";
					}

					if (reqclassify_no.equals(no)) {
						unitText.setText(String.format("最小單位：%s", unit_desc1));
						remindText.setText(limit_desc1);
					}
				}
			}
			break;

		case "schposition":
			progressDialog.dismiss();
			deptList = data;
			break;

		case "teainfo":
			JSONObject teaInfo = data.optJSONObject(0) == null ? new JSONObject() : data.optJSONObject(0);
			// Missing or absent "leaveday_total" gives 0, which makes the type "1" limit 0 days.
			leaveDayTotal = teaInfo.optInt("leaveday_total");
			break;

		case "reqleave_statistic": // 申請統計
			// Rows are keyed by "no", so a later row with the same number replaces an earlier one.
			for (int i = 0; i < data.length(); i++) {
				JSONObject reqleave_statistic = data.optJSONObject(i);

				String no = reqleave_statistic.optString("no");

				leaveStatistics.put(no, reqleave_statistic);
				AppLog.debug(logTag, "no = " + no + ", object = " + reqleave_statistic);
			}
			break;

		case "reruireAlt":
			this.altRequired = data.optJSONObject(0).optBoolean("is_req_alt_essential");
			break;

		default:
			// Upload replies are named "uploadData_N", so "uploadData_2" gives key "2" and fills
			// form key file2.
			String[] array = ApiName.split("_");
			String fileFullPath;
			String key = array[1];

			if (array[0].equals("uploadData")) {
				// Each finished upload decrements the counter. The switch step (requestSwitchSub)
				// starts only after the last pending upload reports back, so every fileN is filled
				// first.
				pendingUploads--;

				if (data.length() > 0) {
					JSONObject data5 = data.getJSONObject(0);
					if (!data5.isNull("file_list")) {
						JSONArray file_list = data5.getJSONArray("file_list");
						if (file_list.length() > 0) {
							JSONObject data6 = file_list.getJSONObject(0);
							if (!data6.isNull("filefullpath")) {
								fileFullPath = data6.getString("filefullpath");
								// The returned path is trimmed to start at "/central", e.g.
								// "prefix/central/webapi/a.pdf" becomes "/central/webapi/a.pdf".
								// That matches the prefix test at submit, so the file is not
								// uploaded again on a later edit.
								int index = fileFullPath.indexOf("/central");

								fileFullPath = fileFullPath.substring(index);

								formData.put("file" + key, fileFullPath);
							}
						}
					}
				}

				if (pendingUploads == 0) {
					requestSwitchSub();
				}
			}
			break;
		}
	}

	/**
	 * Requests the teacher's info for the current school year and semester; the "teainfo" reply
	 * sets leaveDayTotal for the type "1" limit.
	 */
	protected void requestSemesterData() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("seyear", userAccount.getSeyear());
			jsonObject.put("sesem", userAccount.getSesem());
			jsonObject.put("teaid", Integer.parseInt(userAccount.getUserid()));

			AppServiceApi api = new AppServiceApi(this);
			api.getTeaInfo(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last step of submitting. It adds account, semester and date fields to formData, defaults the
	 * optional agent and option keys to "", derives the card flag, and then creates or updates the
	 * request depending on editMode. The reply arrives as "reqleave".
	 */
	protected void sendLeaveRequest(JSONArray switchInfo) {
		try {
			formData.put("agency_tea", "");
			formData.put("dept", "");
			formData.put("posid", userAccount.getPosid());
			formData.put("country", userAccount.getCountry());
			formData.put("date_info", dateInfoList);
			// schooltype comes from the first role returned for the user's identity; an empty
			// result throws and is caught below, so nothing is sent.
			formData.put("schooltype", UserRoleCache.getInstance(this).findByIdnoOrdered(userAccount.getIdentity())
					.get(0).getSchoolType());
			formData.put("seyear", userAccount.getSeyear());
			formData.put("sesem", userAccount.getSesem());
			formData.put("switch_info", switchInfo);
			formData.put("teaid", Integer.parseInt(userAccount.getUserid()));
			formData.put("teaname", userAccount.getName());
			formData.put("leavestatue", leaveStatue);
			formData.put("req_holiday", holidayCheckBox.isChecked() ? "1" : "");
			formData.put("req_lunch_break", lunchCheckBox.isChecked() ? "1" : "");

			if (!formData.has("hold_dept"))
				formData.put("hold_dept", "");
			if (!formData.has("hold_posid"))
				formData.put("hold_posid", "");
			if (!formData.has("req_supply"))
				formData.put("req_supply", "");
			if (!formData.has("c14"))
				formData.put("c14", "");

			String c14 = formData.getString("c14");

			// Without a travel choice, card and card_list are both forced to "0"; otherwise card
			// is "1" when any day flag in card_list is "1".
			if (c14.equals("")) { // c14 無資料時，card 與 card_list 皆設為 0
				formData.put("card", "0");
				formData.put("card_list", "0");

			} else {
				if (formData.has("card_list") && formData.getString("card_list").contains("1")) {
					formData.put("card", "1"); // card='1'代表有使用國民旅遊卡
				} else {
					formData.put("card", "0");
				}
			}

			LeaveAgentApi api = new LeaveAgentApi(this);
			if (editMode) {
				api.updateReqleaveRecord(session.getTargetUrlBase(), formData, session.getAccessToken());

			} else {
				api.requestLeave(session.getTargetUrlBase(), formData, session.getAccessToken());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the leave types together with per-type limit rows, both handled in the
	 * "reqclassify" case.
	 */
	protected void requestLeaveLimits() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("getreqlimitday", "1");

			new LeaveAgentApi(this).reqclassify(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests usage statistics for the user's leave status and year system, taken from the first
	 * "tea_statue" row, as of today. The rows fill leaveStatistics for the quota check.
	 */
	protected void requestLeaveStatus(JSONArray teaStatue) throws JSONException {
		if (teaStatue.length() < 1) {
			return;
		}

		JSONObject item = teaStatue.getJSONObject(0);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("con_time", DateTools.currentTimestamp(8));
			jsonObject.put("leavestatue", item.getString("leavestatue"));
			jsonObject.put("year_system", item.getString("year_system"));
			jsonObject.put("teaid", Integer.parseInt(userAccount.getUserid()));

			new LeaveAgentApi(this).reqleaveStatistic(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current dateInfoList. Its "reqswitchsub" reply calls sendLeaveRequest, so the
	 * submission order is uploads, then this call, then the leave request.
	 */
	protected void requestSwitchSub() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("seyear", userAccount.getSeyear());
			jsonObject.put("sesem", userAccount.getSesem());
			jsonObject.put("teaid", Integer.parseInt(userAccount.getUserid()));
			jsonObject.put("date_info", dateInfoList);

			new LeaveAgentApi(this).reqSwitchSub(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks whether a job agent is mandatory; the answer arrives as "reruireAlt" and sets
	 * altRequired.
	 */
	protected void requestAltRequired() {
		try {
			JSONObject jsonObject = new JSONObject();

			new LeaveAgentApi(this).requireAlt(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads departments and their positions for the agent dialogs; the "schposition" reply stores
	 * them and dismisses the progress dialog.
	 */
	protected void requestPositionList() {
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		try {
			JSONObject jsonObject = new JSONObject();

			AppServiceApi api = new AppServiceApi(this);
			api.getSchPosition(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the teacher's status with agent info included. Its "tea_statue" reply drives working
	 * hours, unit filtering, the follow-up requests and the quick picks.
	 */
	protected void requestAltAndHoldInfo() {
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("atschool", "1");
			jsonObject.put("getAltAndHoldInfo", "1");
			jsonObject.put("teaid", Integer.parseInt(userAccount.getUserid()));

			new LeaveAgentApi(this).teaStatue(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads one attachment, tagging it with count so the reply fills the matching fileN. Without
	 * a network only a toast is shown and no upload starts.
	 */
	protected void uploadAttachment(String photoPath, int count) {
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		try {
			if (session.isNetworkAvailable(this)) {
				UploadService uploader = new UploadService(this);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("file", photoPath);
				uploader.uploadDataWithIndex(session.getTargetUrlBase(), jsonObject, session.getAccessToken(), photoPath, count);
			} else {
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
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

	}

	@Override
	public void onFailure(JSONObject data, String ApiName) {
		progressDialog.dismiss();
		restoringDates = false;

		try {
			String errorMessage = data.has("message") ? data.getString("message") : getString(R.string.unkoown_error);

			errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

			// A message mentioning the file allow-list is replaced by a notice listing the
			// permitted extensions.
			if (errorMessage.contains("白名單")) {
				errorMessage = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
			}

			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage)
					.setPositiveButton(R.string.confirm, null).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case compRequestCode:
			// Only positive result codes are taken. The returned total_need hours are shown as
			// days and hours, so 11 reads as 1 day 3 hours.
			if (resultCode > 0) {
				try {
					String req_memo = data.getStringExtra("req_memo");
					int total_need = data.getIntExtra("total_need", 0);

					formData.put("req_memo", req_memo);

					SpannableString compMessage = new SpannableString(String.format("已選擇補休單(%d日%d時)", (total_need / 8), (total_need % 8)));

					compMessage.setSpan(new UnderlineSpan(), 0, compMessage.length(), 0);
					compText.setText(compMessage);
					compText.setTextColor(Color.parseColor("#09b7b7"));
					compImage.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		case 9973:
			// The returned Uri is resolved to a file path, and it is added only if that file
			// exists on the device.
			if (data != null) {
				String file_path = FilePicker.getPath(this, data.getData());
				File file = new File(file_path);

				if (file.exists()) {
					AppLog.debug(logTag, "file exist!");

					attachmentPaths.add(file_path);

					refreshFileList();

				} else {
					new AlertDialog.Builder(this).setTitle("錯誤").setMessage("找不到檔案")
							.setPositiveButton(R.string.confirm, null).show();
				}
			}
			break;

		case 9981:
			// The photo's orientation is fixed before its path joins the attachment list.
			if (resultCode == RESULT_OK) {
				if (capturedFile != null) {
					imageCapture.fixOrientation(capturedFile);
					attachmentPaths.add(capturedFile.getAbsolutePath());

					refreshFileList();

				} else {
					new AlertDialog.Builder(this).setTitle("錯誤").setMessage("請重新嘗試")
							.setPositiveButton(R.string.confirm, null).show();
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.activity_new_leave_agent_apply);

		initialize();
	}

}
