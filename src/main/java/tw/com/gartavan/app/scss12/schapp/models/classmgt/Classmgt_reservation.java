/*
 * Runs a form screen for reserving a room: the user picks a room entry, a time slot, participants,
 * a title and a reason, and then submits the reservation. In onCreate it requests the room list
 * and the lesson periods, and every reply comes back through onSuccess, which dispatches on the
 * apiName tag. The addLsnsub object collects the choices from each dialog and is read by the later
 * steps. For modes 1 and 2 the user picks one date and several lessons, and each lesson gets its
 * own availability check. For modes 3 and 4 the user picks a start date and time and then an end
 * date and time, and one check covers the span. sendApply then posts one insert for each chosen
 * lesson, or a single insert for a span.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import app.util.DensityUtil;
import app.util.DateTools;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.api.ClassMgtApi;
import app.api.ScoreMgtApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.FavoriteCache;
import app.data.PositionStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback so that every ClassMgtApi and ScoreMgtApi reply arrives in onSuccess or
 * onFailure, and ActionListener so that the toolbar actions reach onCancel, onConfirm and
 * onReset2.
 */
public class Classmgt_reservation extends NetworkStatusActivity implements ApiCallback, ActionListener {
	/**
	 * Keeps only the text after the last dot of the class name as the log tag, so
	 * "a.b.Classmgt_reservation" becomes "Classmgt_reservation".
	 */
	private final String className = getClass().getName().substring(
			getClass().getName().lastIndexOf(".") + 1);

	private AccountData accountData;
	private SchoolApp session;
	private LayoutInflater inflater;
	private LinearLayout placeLayout, dateLayout, personLayout, sendLayout,
			recordLayout;
	private AlleTextView placeText, dateText, personText, dateCheckText;
	private ImageView placeImage, dateImage, personImage, titleImage, reasonImage;
	private EditText titleEdit, reasonEdit;
	private RecyclerView recyclerView;
	private ProgressDialog progressDialog;
	private DatePickerDialog datePickerDialog;
	
	private final int CHECK_MODE_TIME = 1;
	/**
	 * Column count of the participant grid, worked out again on each showPple call from the grid
	 * width and the width of one sample item.
	 */
	private int spancount;
	private final JSONArray classmgtcheck = new JSONArray();
	/**
	 * Number of per-lesson availability checks still waiting for a reply; set when lessons are
	 * confirmed and counted down in handleLessonCheck.
	 */
	private int count = 0;
	/**
	 * Lesson names in the order of the "lesson" reply; index i lines up with depItems[i], with the
	 * dialog rows and with the "_i" suffix of each check tag.
	 */
	private String[] lessons;
	/**
	 * Comma-joined names of the lessons whose check reported is_reserved; it is emptied before
	 * each new batch of checks.
	 */
	private String unaccept;
	/**
	 * Shared form state built up across the dialogs: classroom, lsnsubid, mode, dates, hours,
	 * minutes, stime and etime; later steps read these keys with getString/getInt and fail with
	 * JSONException if an earlier step was skipped.
	 */
	private final JSONObject addLsnsub = new JSONObject();
	/**
	 * Taken once when the activity object is built, so every date and time picker opens at that
	 * moment rather than at the current time.
	 */
	private final Calendar c = Calendar.getInstance();
	/**
	 * Department entries appended by loadListDepartmentData; the department dialog reads the
	 * chosen entry back by its index in this list.
	 */
	private final ArrayList<Object> dept = new ArrayList<>();
	/**
	 * Teachers of the chosen department, kept in the same order as the names shown in the person
	 * dialog so that the tapped index selects the matching record.
	 */
	private final ArrayList<Object> psnlist = new ArrayList<>();
	/**
	 * Participants sent as the "sch" list of each reservation; onCreate seeds it with the
	 * signed-in user, the person dialog appends to it and the grid removes from it.
	 */
	private final JSONArray psnfinal = new JSONArray();
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
	/**
	 * Room entries from the "lsnsub" reply; it stays empty until that reply arrives, so the room
	 * dialog shows no tags before then.
	 */
	private JSONArray lsnsub = new JSONArray();
	/**
	 * Lesson rows keyed by name so that a checked dialog item can be traced back to its stime,
	 * etime and absorder.
	 */
	private final HashMap<String, JSONObject> feedback = new HashMap<>();
	/**
	 * Full lesson rows chosen in the last confirmed lesson dialog; sendApply sends one reservation
	 * for each row in modes 1 and 2.
	 */
	private ArrayList<JSONObject> lessonArray = new ArrayList<>();

	/**
	 * Checked state of each lesson row in the multi-choice dialog, the same length as lessons; it
	 * is cleared each time a new date is picked.
	 */
	private boolean[] depItems;

	/**
	 * 用於顯示人員名單
	 */
	private void showPple() {
		// Inflates one throwaway grid item holding a sample class name so that its measured width
		// can size the grid columns.
		LayoutInflater inflaterpre = LayoutInflater.from(this);
		View tempView = inflaterpre.inflate(R.layout.models_classmgt_reservation_item,
				null, false);
		AlleTextView alleTextView = tempView.findViewById(R.id.name_text);
		alleTextView.setText("一年一班");

		int tempwidth = DensityUtil.measureWidth(this, tempView);

		// Columns are the grid width divided by the item width, with at least one; a 1000px grid
		// and a 300px item give 3 columns, and a grid not yet laid out (width 0, as during
		// onCreate) gives 1.
		spancount = recyclerView.getWidth() / tempwidth == 0 ? 1 : (recyclerView.getWidth() / tempwidth);
		AppLog.log(className, String.format(
				"reservation_reason width = %s, text width = %s, spancount = %s",
				recyclerView.getWidth(), tempwidth, spancount));
		// Copies psnfinal into a list for the adapter; an entry that is not a JSONObject is
		// skipped and only its stack trace is printed.
		List<JSONObject> mData = new ArrayList<>();
		for (int i = 0; i < psnfinal.length(); i++) {
			try {
				mData.add(psnfinal.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AppLog.log(className, "data = " + mData);
		ParticipantAdapter recyclerViewAdapter = new ParticipantAdapter(this,
				mData);

		// Sets a new layout manager and a new adapter on every call, so each add or remove
		// rebuilds the whole grid with fresh bind positions.
		recyclerView.setLayoutManager(new GridLayoutManager(this, spancount));
		recyclerView.setAdapter(recyclerViewAdapter);
	}

	/**
	 * 用於計算申請時段總時間
	 */
	private long diff(String sdate, String fdate) throws ParseException {
		long diffmin;
		// Both arguments must be 12-digit yyyyMMddHHmm strings; a string in any other form makes
		// parse throw ParseException, which the caller catches.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm",
				Locale.TAIWAN);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFormat.parse(sdate));
		long stime = calendar.getTimeInMillis();
		calendar.setTime(dateFormat.parse(fdate));
		long etime = calendar.getTimeInMillis();
		// Integer division drops any leftover seconds; a start of 0900 and an end of 1130 on the
		// same day give 9000000 ms, which is 150 minutes.
		diffmin = (etime - stime) / (60 * 1000);
		diffmin = Long.parseLong(String.valueOf(diffmin));
		return diffmin;
	}

	/**
	 * 用於選取申請科別人員
	 */
	private String[] loadDepartmentData(String dept_id) {
		List<RoleInfo> listRoleData = PositionStore.getInstance(this).findByDept(dept_id);
		// Builds a comma-separated list of quoted position ids for the department, such as
		// "'A','B'" for two roles; a department with no roles leaves it empty.
		String deptStr = "";
		for (int i = 0; i < listRoleData.size(); i++) {
			RoleInfo pinfo = listRoleData.get(i);
			String tempDept = pinfo.getPosId();
			if ("".equals(deptStr)) {
				deptStr = "'" + tempDept + "'";
			} else {
				deptStr += ",'" + tempDept + "'";
			}
		}
		// Looks up the teachers of those positions within the user's school and clears psnlist, so
		// that the returned names and psnlist share one index order.
		List<PersonRecord> listPersonRecord = TeacherCache.getInstance(this).getSortedTeachersByKeys(deptStr, accountData.getSchno());
		psnlist.clear();
		String[] depArray = new String[listPersonRecord.size()];
		int index = 0;
		for (PersonRecord pInfo : listPersonRecord) {
			depArray[index] = pInfo.getName();
			psnlist.add(pInfo);
			index++;
		}
		return depArray;
	}

	/**
	 * Returns the names of the enabled departments and appends each entry to dept without clearing
	 * the list first.
	 */
	private String[] loadListDepartmentData() {
		List<DeptInfo> listDeptInfo = DeptStore.getInstance(this).getEnabled();
		String[] depArray = new String[listDeptInfo.size()];
		int index = 0;
		for (DeptInfo pInfo : listDeptInfo) {
			depArray[index] = pInfo.getName();
			dept.add(pInfo);
			index++;
		}
		return depArray;
	}

	private void showModeDialog() {
		// Builds a room picker dialog that has two tag groups, one for modes 1 and 2 and one for
		// modes 3 and 4.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_classmgt, null);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setView(view);
		TagFlowLayout tagFlowLayoutOne = view.findViewById(R.id.tagflow_12);
		TagFlowLayout tagFlowLayoutTwo = view.findViewById(R.id.tagflow_34);
		CardView cancelCardView = view.findViewById(R.id.card_cancel);
		CardView confirmCardView = view.findViewById(R.id.card_confirm);
		// Both card buttons are hidden, so the dialog closes when a tag is tapped or by the usual
		// back or outside dismissal.
		cancelCardView.setVisibility(View.GONE);
		confirmCardView.setVisibility(View.GONE);

		List<JSONObject> type1 = new ArrayList<>();
		List<JSONObject> type2 = new ArrayList<>();
		// Sorts each room entry into a group by its mode string; an entry with any other mode
		// appears in neither group.
		for (int i = 0; i < lsnsub.length(); i++) {
			JSONObject jsonObject = lsnsub.optJSONObject(i);
			String mode = jsonObject.optString("mode");
			if ("1".equals(mode) || "2".equals(mode)) {
				type1.add(jsonObject);
			} else if ("3".equals(mode) || "4".equals(mode)) {
				type2.add(jsonObject);
			}
		}

		tagFlowLayoutOne.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(type1) {
			@Override
			public void onSelected(int position, View view) {
				super.onSelected(position, view);
				// A tapped tag stores the room, its id and its mode in addLsnsub; the mode later
				// decides whether the date flow uses lessons or a time span.
				JSONObject type = type1.get(position);
				try {
					addLsnsub.put("classroom", type.optString("classroom"));
					addLsnsub.put("lsnsubid", type.optInt("id"));
					addLsnsub.put("mode", type.optString("mode"));
					// Shows the classroom name with the entry's mode_str appended, and this text
					// is what the date row checks to see whether a room has been chosen.
					placeText.setText(type.optString("classroom").concat(
							type.optString("mode_str")));
					alertDialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Asks the tag layout to redraw its tags after the selection.
				notifyDataChanged();
			}

			@Override
			public View getView(FlowLayout parent, int position, JSONObject jsonObject) {
				View convertView = inflater.inflate(R.layout.item_type1, parent, false);
				LinearLayout linearLayout = convertView.findViewById(R.id.layout);
				ImageView imageView = convertView.findViewById(R.id.img);
				AlleTextView textV = convertView.findViewById(com.youth.banner.R.id.text);

				imageView.setVisibility(View.GONE);

				int id = jsonObject.optInt("id");
				String classroom = jsonObject.optString("classroom");
				String mode = jsonObject.optString("mode");
				textV.setText(classroom);
				if (addLsnsub.optInt("id") == id) {
					textV.setTextColor(Color.WHITE);
					linearLayout.setBackgroundResource(R.drawable.pub_green_stroke4);
				} else {
					// Entries of mode "1" are drawn green; the rest of this group, mode "2", are
					// drawn red.
					if (mode.equals("1")) {
						textV.setTextColor(Color.parseColor("#2fa041"));
						linearLayout.setBackgroundResource(R.drawable.pub_green_stroke5);
					} else {
						textV.setTextColor(Color.parseColor("#de8375"));
						linearLayout.setBackgroundResource(R.drawable.pub_red_stroke3);
					}
				}
				return convertView;
			}
		});

		tagFlowLayoutTwo.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(type2) {
			@Override
			public void onSelected(int position, View view) {
				super.onSelected(position, view);
				JSONObject type = type2.get(position);
				try {
					addLsnsub.put("classroom", type.optString("classroom"));
					addLsnsub.put("lsnsubid", type.optInt("id"));
					addLsnsub.put("mode", type.optString("mode"));
					placeText.setText(type.optString("classroom").concat(
							type.optString("mode_str")));
					alertDialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyDataChanged();
			}

			@Override
			public View getView(FlowLayout parent, int position, JSONObject jsonObject) {
				View convertView = inflater.inflate(R.layout.item_type1, parent, false);
				LinearLayout linearLayout = convertView.findViewById(R.id.layout);
				ImageView imageView = convertView.findViewById(R.id.img);
				AlleTextView textV = convertView.findViewById(com.youth.banner.R.id.text);

				imageView.setVisibility(View.GONE);

				int id = jsonObject.optInt("id");
				String classroom = jsonObject.optString("classroom");
				String mode = jsonObject.optString("mode");
				textV.setText(classroom);
				if (addLsnsub.optInt("id") == id) {
					textV.setTextColor(Color.WHITE);
					linearLayout.setBackgroundResource(R.drawable.pub_green_stroke4);
				} else {
					// Entries of mode "3" are drawn green; the rest of this group, mode "4", are
					// drawn red.
					if (mode.equals("3")) {
						textV.setTextColor(Color.parseColor("#2fa041"));
						linearLayout.setBackgroundResource(R.drawable.pub_green_stroke5);
					} else {
						textV.setTextColor(Color.parseColor("#de8375"));
						linearLayout.setBackgroundResource(R.drawable.pub_red_stroke3);
					}
				}
				return convertView;
			}
		});

		alertDialog.show();
	}

	/**
	 * 用於選取申請時間
	 */
	private void selectDate() {
		// Second half of the span flow for modes 3 and 4: dateCheck has already stored the start,
		// and this picker collects the end date and then the end time.
		new DatePickerDialog(this, 0,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, so it is moved up by one before
						// padding; index 2 becomes "03", and day 5 becomes "05".
						monthOfYear++;
						String strmonth = String.valueOf(monthOfYear);
						String strday = String.valueOf(dayOfMonth);
						if (monthOfYear < 10)
							strmonth = "0" + strmonth;
						if (dayOfMonth < 10)
							strday = "0" + strday;
						String date = year + strmonth + strday;
						try {
							// Stores the end date under two keys: scadat_date_end goes to the
							// server and end_date is used for the label in handleClassmgtcheck.
							addLsnsub.put("scadat_date_end", date);
							addLsnsub.put("end_date", date);
							new TimePickerDialog(Classmgt_reservation.this, 0,
									new TimePickerDialog.OnTimeSetListener() {

										@Override
										public void onTimeSet(
												TimePicker view, int hours,
												int minutes) {
											String hoursstr = String.valueOf(hours);
											String minutestr = String.valueOf(minutes);
											if (hours < 10)
												hoursstr = "0" + hoursstr;
											if (minutes < 10)
												minutestr = "0" + minutestr;
											try {
												// Joins date, hour and minute into 12-digit numbers
												// and compares them; an end equal to the start
												// passes, and an end earlier than the start shows an
												// error and stores no end time.
												if (Long.parseLong(addLsnsub.getString("start_date")
														+ addLsnsub.getString("start_hr")
														+ addLsnsub.getString("start_min")) <= Long.parseLong(
														date + hoursstr + minutestr)) {
													addLsnsub.put("end_hr", hoursstr);
													addLsnsub.put("end_min", minutestr);
													addLsnsub.put("etime", hoursstr + minutestr);
													// The progress dialog is dismissed in
													// handleClassmgtcheck when the reply tagged
													// "classmgtcheck" arrives.
													progressDialog = new ProgressDialog(Classmgt_reservation.this);
													progressDialog.setMessage(getString(R.string.classmgt_check_dul));
													progressDialog.show();
													JSONObject getClassmgtcheck = new JSONObject();
													getClassmgtcheck.put("method", "format2");
													getClassmgtcheck.put("lsnsubid", addLsnsub.getString("lsnsubid"));
													getClassmgtcheck.put("stime", addLsnsub.getString("stime"));
													getClassmgtcheck.put("etime", addLsnsub.getString("etime"));
													getClassmgtcheck.put("scadat_date", addLsnsub.getString("scadat_date"));
													getClassmgtcheck.put("scadat_date_end", addLsnsub.getString("scadat_date_end"));
													postRequest(getClassmgtcheck, "classmgtcheck");
												} else {
													new AlertDialog.Builder(Classmgt_reservation.this)
															.setTitle(R.string.error)
															.setMessage(R.string.classmgt_sdate_edate_error)
															.setCancelable(false)
															.setPositiveButton(R.string.confirm, null).show();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}, c.get(Calendar.HOUR_OF_DAY),
									c.get(Calendar.MINUTE), false).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DATE)).show();
	}

	/**
	 * 用於送出申請
	 */
	private void sendApply() {
		// The date label still showing its placeholder text means no slot was chosen or checked
		// yet, so nothing is sent.
		if (getString(R.string.select_time).equals(dateText.getText().toString())) {
			Toast.makeText(this, R.string.select_time, Toast.LENGTH_LONG)
					.show();
		} else {
			try {
				// A missing mode makes getInt throw, and the outer catch then skips the whole
				// submission.
				int mode = addLsnsub.getInt("mode");
				if (mode == 1 || mode == 2) {
					// One insert per chosen lesson; each uses that lesson's own times and its
					// absorder as sectno, and they all share the same date, room and participants.
					for (int i = 0; i < lessonArray.size(); i++) {
						JSONObject lesson = lessonArray.get(i);
						JSONObject insertScadat = new JSONObject();
						JSONObject participant = new JSONObject();
						JSONArray std = new JSONArray();
						JSONArray sol = new JSONArray();
						try {
							participant.put("sch", psnfinal);
							participant.put("std", std);
							participant.put("sol", sol);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						insertScadat.put("scadat_date",
								addLsnsub.getString("scadat_date"));
						insertScadat.put("scadat_date_end",
								addLsnsub.getString("scadat_date_end"));
						insertScadat.put("stime", lesson.getString("stime"));
						insertScadat.put("etime", lesson.getString("etime"));
						insertScadat.put("sectno", lesson.getString("absorder"));
						insertScadat.put("lsnsubid",
								addLsnsub.getInt("lsnsubid"));
						// The participant object holds psnfinal as "sch" plus empty "std" and
						// "sol" arrays, and it is sent as a JSON string rather than as a nested
						// object.
						insertScadat.put("participant", participant.toString());
						insertScadat.put("title", titleEdit.getText());
						insertScadat.put("memo", reasonEdit.getText());
						saveReservation(insertScadat);
					}
				} else if (mode == 3 || mode == 4) {
					// The span modes send a single insert that takes its start and end times from
					// the pickers rather than from a lesson row.
					JSONObject insertScadat = new JSONObject();
					JSONObject participant = new JSONObject();
					JSONArray std = new JSONArray();
					JSONArray sol = new JSONArray();
					try {
						participant.put("sch", psnfinal);
						participant.put("std", std);
						participant.put("sol", sol);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					insertScadat.put("scadat_date",
							addLsnsub.getString("scadat_date"));
					insertScadat.put("scadat_date_end",
							addLsnsub.getString("scadat_date_end"));
					insertScadat.put("stime", addLsnsub.getString("stime"));
					insertScadat.put("etime", addLsnsub.getString("etime"));
					insertScadat.put("lsnsubid", addLsnsub.getInt("lsnsubid"));
					insertScadat.put("participant", participant.toString());
					insertScadat.put("title", titleEdit.getText());
					insertScadat.put("memo", reasonEdit.getText());
					saveReservation(insertScadat);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void lesson(JSONArray lessonRows) throws JSONException {
		// Sizes lessons and depItems to the reply so that their indices line up with the dialog
		// rows.
		lessons = new String[lessonRows.length()];
		depItems = new boolean[lessonRows.length()];

		for (int i = 0; i < lessonRows.length(); i++) {
			JSONObject jsonObject = lessonRows.getJSONObject(i);
			lessons[i] = jsonObject.getString("name");
			// A row whose name repeats an earlier one replaces it in feedback, while lessons keeps
			// both names.
			feedback.put(jsonObject.getString("name"), jsonObject);
		}
	}

	private void setOnClick() {
		// Opens the record screen with the chosen date and room; either extra is an empty string
		// when it has not been picked yet.
		recordLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent record = new Intent(Classmgt_reservation.this,
						Classmgt_record.class);
				record.putExtra("date",
						addLsnsub.has("scadat_date") ? addLsnsub
								.optString("scadat_date") : "");
				record.putExtra("place",
						addLsnsub.has("classroom") ? addLsnsub
								.optString("classroom") : "");
				startActivity(record);
			}
		});

		// Asks for confirmation first; sendApply runs only from the positive button.
		sendLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Builder mydialog = new AlertDialog.Builder(
						Classmgt_reservation.this);
				mydialog.setTitle(R.string.notice);
				mydialog.setMessage(R.string.classmgt_apply_check);

				mydialog.setCancelable(false);
				mydialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								sendApply();
							}
						}); // 設定肯定按鈕
				mydialog.setNeutralButton("取消", null);
				mydialog.show(); // 顯示
			}
		});

		placeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});

		// Two single-choice dialogs in a row: pick a department, then pick one of its teachers;
		// the second list is filled by loadDepartmentData for that department.
		personLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new Builder(Classmgt_reservation.this)
						.setTitle(R.string.select_dept)
						.setSingleChoiceItems(loadListDepartmentData(),
								-1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The tapped index is read back from dept, which
										// loadListDepartmentData has just filled for this dialog.
										DeptInfo pinfo = (DeptInfo) dept.get(which);
										try {
											addLsnsub.put("dept_id", pinfo.getDeptId());
											addLsnsub.put("dept_name", pinfo.getName());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										new Builder(Classmgt_reservation.this)
												.setTitle(
														R.string.classmgt_select_dept_person)
												.setSingleChoiceItems(
														loadDepartmentData(pinfo.getDeptId()),
														-1,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
																// The tapped index maps into psnlist because
																// loadDepartmentData filled it in the same order as
																// the shown names.
																PersonRecord pinfo = (PersonRecord) psnlist
																		.get(which);
																JSONObject tempP = new JSONObject();
																try {
																	tempP.put("idno",
																			pinfo.getIdno());
																	tempP.put("name",
																			pinfo.getName());
																	tempP.put(
																			"usertype",
																			"sch");
																	// Appends the person as a "sch" participant with no
																	// check for someone already in the list, then clears
																	// psnlist and redraws the grid.
																	psnfinal.put(tempP);
																	psnlist.clear();
																	showPple();
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														})
												.setNegativeButton("取消", null)
												.show();
									}
								}).setPositiveButton("取消", null).show();
			}
		});

		titleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		reasonEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Built once and reused by the date row for modes 1 and 2; choosing a date leads to the
		// lesson multi-choice dialog.
		datePickerDialog = new DatePickerDialog(this,

				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Acts only while the picker view is visible and the lesson list has loaded;
						// this filters out onDateSet calls made when the dialog is dismissed some
						// other way.
						if (view.isShown() && depItems != null && lessons != null) {
							// The month is zero-based, so indices below 9 (January to September)
							// get a leading zero; index 8 gives "09".
							String strmonth = String.valueOf(monthOfYear + 1);
							String strday = String.valueOf(dayOfMonth);
							if (monthOfYear < 9)
								strmonth = "0" + strmonth;
							if (dayOfMonth < 10)
								strday = "0" + strday;
							// Clears the previous lesson choices so that the new dialog, which
							// opens with nothing checked, agrees with depItems.
							for (int i = 0; i < depItems.length; i++) {
								depItems[i] = false;
							}
							String date = year + strmonth + strday;
							try {
								// The lesson flow covers a single day, so the start and end dates
								// are the same.
								addLsnsub.put("scadat_date", date);
								addLsnsub.put("scadat_date_end", date);
								new AlertDialog.Builder(Classmgt_reservation.this)
										.setTitle(R.string.select_lesson)
										.setMultiChoiceItems(lessons, null, new OnMultiChoiceClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which,
															boolean isChecked) {
														depItems[which] = isChecked;
													}
												})
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																// Resets the batch state before sending the new
																// requests, so replies from this batch count down
																// from the new count.
																lessonArray = new ArrayList<>();
																unaccept = "";
																count = 0;
																progressDialog = new ProgressDialog(Classmgt_reservation.this);
																progressDialog.setMessage(getString(R.string.classmgt_check_dul));
																progressDialog.show();
																// Sends one availability check for each checked
																// lesson; the tag "classmgtcheck_" plus its index
																// lets onSuccess find the lesson that each reply
																// belongs to.
																for (int i = 0; i < lessons.length; i++) {
																	if (depItems[i]) {
																		count++;
																		JSONObject feed = feedback.get(lessons[i]);
																		lessonArray.add(feed);
																		try {
																			JSONObject classmgt = new JSONObject();
																			classmgt.put("method", "format2");
																			classmgt.put("lsnsubid", addLsnsub.getString("lsnsubid"));
																			classmgt.put("stime", feed.getString("stime"));
																			classmgt.put("etime", feed.getString("etime"));
																			classmgt.put("scadat_date", addLsnsub.getString("scadat_date"));
																			classmgt.put("scadat_date_end", addLsnsub.getString("scadat_date_end"));
																			postRequest(classmgt, "classmgtcheck_" + i);
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}
																}
															}
														}).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));
		dateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A room must be chosen first, because the date flow depends on its mode and the
				// checks need its lsnsubid.
				if (getString(R.string.classmgt_select_place).equals(
						placeText.getText().toString())) {
					Toast.makeText(Classmgt_reservation.this,
							R.string.classmgt_select_place, Toast.LENGTH_LONG)
							.show();
				} else {
					try {
						int mod = addLsnsub.getInt("mode");
						AppLog.log(className, "mode = " + mod);
						datePickerDialog.setTitle(getString(R.string.select_date));
						// Modes 1 and 2 use the lesson date picker and modes 3 and 4 use the
						// start/end span pickers; any other mode does nothing.
						switch (mod) {
							case 1:
								datePickerDialog.show();
								break;

							case 2:
								datePickerDialog.show();
								break;

							case 3:
								dateCheck();
								break;

							case 4:
								dateCheck();
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * First half of the span flow: picks the start date and time, then hands over to selectDate
	 * for the end.
	 */
	private void dateCheck() {
		new DatePickerDialog(this, 0,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						monthOfYear++;
						String strmonth = String.valueOf(monthOfYear);
						String strday = String.valueOf(dayOfMonth);
						if (monthOfYear < 10)
							strmonth = "0" + strmonth;
						if (dayOfMonth < 10)
							strday = "0" + strday;
						String date = year + strmonth + strday;
						try {
							// Stores the start date as start_date, used for the comparison and the
							// label, and as scadat_date, sent to the server.
							addLsnsub.put("start_date", date);
							addLsnsub.put("scadat_date", date);
							new TimePickerDialog(Classmgt_reservation.this, 0,
									new TimePickerDialog.OnTimeSetListener() {

										@Override
										public void onTimeSet(
												TimePicker view, int hours,
												int minutes) {
											String hoursstr = String.valueOf(hours);
											String minutestr = String.valueOf(minutes);
											if (hours < 10)
												hoursstr = "0" + hoursstr;
											if (minutes < 10)
												minutestr = "0" + minutestr;
											try {
												addLsnsub.put("start_hr", hoursstr);
												addLsnsub.put("start_min", minutestr);
												// stime is the 4-digit HHmm start, such as "0905"
												// for 9:05, sent as-is in the check and the insert.
												addLsnsub.put("stime", hoursstr + minutestr);
												selectDate();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}, c.get(Calendar.HOUR_OF_DAY),
									c.get(Calendar.MINUTE), false).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DATE)).show();
	}

	private void handleClassmgtcheck(JSONArray response, JSONObject extra)
			throws JSONException {
		progressDialog.dismiss();
		// Every field read here must already exist from the span pickers; a missing key throws
		// JSONException up to onSuccess.
		String sdate = addLsnsub.getString("start_date");
		String edate = addLsnsub.getString("end_date");
		String stime = addLsnsub.getString("stime");
		String endhr = addLsnsub.getString("end_hr");
		String endmin = addLsnsub.getString("end_min");
		String room = addLsnsub.getString("classroom");
		// With no reserve_info in the reply, the status, label and warning are all left unchanged.
		if (extra.has("reserve_info")) {
			JSONObject tempJsonObject = extra.getJSONObject("reserve_info");
			if (tempJsonObject.has("is_reserved")) {
				// A reserved slot shows a red "not bookable" note and reveals the link to the
				// existing records; a free slot shows a green note and hides that link.
				if (tempJsonObject.getBoolean("is_reserved")) {
					dateCheckText.setVisibility(View.VISIBLE);
					dateCheckText.setText("不可預約");
					dateCheckText.setTextColor(Color.parseColor("#ff4b75"));
					recordLayout.setVisibility(View.VISIBLE);
				} else {
					dateCheckText.setVisibility(View.VISIBLE);
					dateCheckText.setText("可預約");
					dateCheckText.setTextColor(Color.parseColor("#1fb28b"));
					recordLayout.setVisibility(View.GONE);
				}
				long totalMinutes = 0;
				try {
					// A parse failure leaves the total at 0; for 0900 to 1130 on one day the total
					// is 150 minutes, shown as 2 hours and 30 minutes.
					totalMinutes = diff(sdate + stime, edate + endhr + endmin);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Builds labels in the form MM-dd(weekday) HH:mm for both ends, taking the month
				// and day from positions 4 to 8 of each yyyyMMdd date.
				String dateLabel = getString(R.string.classmgt_stime)
						+ sdate.substring(4, 6)
						+ "-"
						+ sdate.substring(6, 8)
						+ "("
						+ week(sdate)
						+ ") "
						+ stime.substring(0, 2)
						+ ":"
						+ stime.substring(2, 4)
						+ getString(R.string.classmgt_etime)
						+ edate.substring(4, 6)
						+ "-"
						+ edate.substring(6, 8)
						+ "("
						+ week(edate)
						+ ") "
						+ endhr
						+ ":"
						+ endmin
						+ getString(R.string.classmgt_totle)
						+ totalMinutes / 60
						+ getString(R.string.classmgt_hour)
						+ totalMinutes
						% 60
						+ getString(R.string.classmgt_min);
				dateText.setText(dateLabel);
				dateText.setTextColor(Color.parseColor("#2e76c9"));
			}
			// is_checking brings up an extra error dialog naming the room and the span, and it can
			// appear on top of the reserved or free status.
			if (tempJsonObject.has("is_checking")
					&& tempJsonObject.getBoolean("is_checking")) {
				String msg = room
						+ "的"
						+ sdate.substring(4, 6)
						+ "-"
						+ sdate.substring(6, 8)
						+ "("
						+ week(sdate)
						+ ") "
						+ stime.substring(0, 2)
						+ ":"
						+ stime.substring(2, 4)
						+ "~"
						+ edate.substring(4, 6)
						+ "-"
						+ edate.substring(6, 8)
						+ "("
						+ week(edate)
						+ ") "
						+ endhr
						+ ":" + endmin + getString(R.string.classmgt_many_apply_one_time);
				new AlertDialog.Builder(this).setTitle(R.string.error)
						.setMessage(msg).setCancelable(false)
						.setPositiveButton(R.string.confirm, null).show();
			}
		}
	}

	/**
	 * Handles one per-lesson availability reply; lessonIndex is the lesson index. Rejected lesson names
	 * are collected, and when the last reply arrives the date text and free/taken status are
	 * updated.
	 */
	private void handleLessonCheck(JSONArray response, String lessonIndex,
			JSONObject extra) throws JSONException {
		// A reply with no reserve_info is treated as not reserved.
		JSONObject tempJsonObject;
		if (extra.has("reserve_info")) {
			tempJsonObject = extra.getJSONObject("reserve_info");
		} else {
			tempJsonObject = new JSONObject();
		}
		boolean isreserved = tempJsonObject.optBoolean("is_reserved");
		if (isreserved) {
			if ("".equals(unaccept)) {
				// The index comes from the request tag, so "3" adds lessons[3] to the comma-joined
				// list of rejected lessons.
				unaccept = lessons[Integer.parseInt(lessonIndex)];
			} else {
				unaccept = unaccept.concat(",").concat(
						lessons[Integer.parseInt(lessonIndex)]);
			}
		}
		// Only the last reply of the batch updates the screen; earlier replies only record
		// rejections.
		count--;
		if (count < 1) {
			progressDialog.dismiss();
			String startdate = addLsnsub.getString("scadat_date");
			String selectedLessons = "";
			// The label lists the lessons that are checked in depItems, joined by commas, after
			// the formatted date.
			for (int i = 0; i < lessons.length; i++) {
				if (depItems[i]) {
					if ("".equals(selectedLessons)) {
						selectedLessons = lessons[i];
					} else {
						selectedLessons = selectedLessons.concat(",").concat(lessons[i]);
					}
				}
			}
			AppLog.log(className, "lessonArray = " + lessonArray);
			String dateLabel = DateTools.formatWithPattern(startdate, true,
					"7").concat(selectedLessons);
			dateText.setText(dateLabel);
			dateText.setTextColor(Color.parseColor("#2e76c9"));
			// Any rejected lesson marks the whole choice as not bookable and shows the link to the
			// records.
			if (!unaccept.equals("")) {
				dateCheckText.setVisibility(View.VISIBLE);
				dateCheckText.setText("不可預約");
				dateCheckText.setTextColor(Color.parseColor("#ff4b75"));
				recordLayout.setVisibility(View.VISIBLE);
			} else {
				dateCheckText.setVisibility(View.VISIBLE);
				dateCheckText.setText("可預約");
				dateCheckText.setTextColor(Color.parseColor("#1fb28b"));
				recordLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows each participant name in the grid; tapping a name asks whether to remove that person
	 * from psnfinal.
	 */
	public class ParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;
		private final List<JSONObject> data;

		public ParticipantAdapter(Context context, List<JSONObject> data) {
			inflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ParticipantViewHolder myholder = (ParticipantViewHolder) holder;
			try {
				// The position is fixed at bind time; this holds because showPple swaps in a new
				// adapter after every change to psnfinal.
				final String name = data.get(position).getString("name");
				myholder.name_text.setText(name);
				myholder.layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Builder mydialog = new Builder(
								Classmgt_reservation.this);
						mydialog.setTitle("提示");
						mydialog.setMessage("確定將 " + name + " 移除此通行人員名單？");

						mydialog.setPositiveButton("確定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes the participant at the bound position from
										// psnfinal and then rebuilds the grid.
										psnfinal.remove(position);
										showPple();
									}
								}); // 設定肯定按鈕
						mydialog.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Dialog dd = mydialog.create();
										dd.dismiss();
									}
								}); // 設定否定按鈕
						mydialog.create().show(); // 顯示
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Uses the same item layout that showPple measures to size the columns.
			View view = inflater.inflate(R.layout.models_classmgt_reservation_item,
					parent, false);
			return new ParticipantViewHolder(view);
		}

		class ParticipantViewHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			AlleTextView name_text;
			ImageView pic;

			ParticipantViewHolder(View itemView) {
				super(itemView);
				layout = itemView.findViewById(R.id.layout);
				name_text = itemView.findViewById(R.id.name_text);
				pic = itemView.findViewById(R.id.pic);
			}
		}
	}

	public String week(String date) {
		// Turns a yyyyMMdd string into the short weekday name for the Taiwan locale; text that
		// cannot be parsed gives an empty string.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
		DateFormat dateFormat2 = new SimpleDateFormat("E", Locale.TAIWAN);
		try {
			Date d = dateFormat.parse(date);
			return dateFormat2.format(d);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void onCancel() {
		finish();
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public void onReset2() {
		onCancel();
	}

	@Override
	public void onFailure(JSONObject data, String apiName) {
		AppLog.log("INFO", "Apiname = " + apiName + " para = " + data);
		Toast.makeText(this, data.toString(), Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: inflater is needed by the tag adapters, the two requests start before the
		// views exist, and findView must run before setOnClick attaches listeners to those views.
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_classmgt_reservation);
		session = SchoolApp.getInstance();
		accountData = AccountRepository.getInstance(this).getAccount();

		inflater = LayoutInflater.from(this);

		initTitleFragment();
		loadData();
		loadSemester();
		findView();
		setOnClick();

		// Adds the signed-in user as the first participant so the grid is never empty at start.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("idno", accountData.getIdentity());
			jsonObject.put("name", accountData.getName());
			jsonObject.put("usertype", "sch");
			psnfinal.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showPple();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Requests the lesson periods for the user's school year and term; the "lesson" reply fills
	 * lessons, depItems and feedback.
	 */
	protected void loadSemester() {
		JSONObject getSemester;
		try {
			getSemester = new JSONObject();
			getSemester.put("seyear", accountData.getSeyear());
			getSemester.put("sesem", accountData.getSesem());
			getSemester.put("dbschema", accountData.getSchno());
			new ScoreMgtApi(this).getLesson(session
					.getTargetUrlBase(), getSemester, session.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a loading dialog, which the "lsnsub" reply dismisses, and requests the room list with
	 * empty parameters.
	 */
	protected void loadData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		JSONObject getLsnsub;
		try {
			getLsnsub = new JSONObject();
			new ClassMgtApi(this).selectLsnsub(session
					.getTargetUrlBase(), getLsnsub, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The def tag passed here is what onSuccess dispatches on: "classmgtcheck" for a span and
	 * "classmgtcheck_i" for lesson i.
	 */
	protected void postRequest(JSONObject getClassmgtcheck, String def) {
		try {
			new ClassMgtApi(this).selectIsCheck(def, session
					.getTargetUrlBase(), getClassmgtcheck, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the insert request, and its reply arrives under "classmgt_scadat".
	 */
	protected void saveReservation(JSONObject params) {
		try {
			new ClassMgtApi(this).insertScadat(session
					.getTargetUrlBase(), params, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Saves the chosen room to the user's favorites on every call, before the insert reply
			// is known.
			FavoriteCache.getInstance(this).saveOrUpdate(
					accountData.getIdentity(),
					addLsnsub.getString("classroom"), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		placeLayout = findViewById(R.id.columns_reservation_place);
		dateLayout = findViewById(R.id.columns_reservation_date);
		personLayout = findViewById(R.id.columns_reservation_person);
		placeText = findViewById(R.id.reservation_place);
		dateText = findViewById(R.id.reservation_date);
		personText = findViewById(R.id.reservation_person);
		sendLayout = findViewById(R.id.reservation_send);
		dateCheckText = findViewById(R.id.reservation_date_check);
		recordLayout = findViewById(R.id.reservation_date_record);
		recyclerView = findViewById(R.id.RecyclerView);

		placeImage = findViewById(R.id.image_reservation_place);
		dateImage = findViewById(R.id.image_reservation_date);
		personImage = findViewById(R.id.image_reservation_person);
		titleImage = findViewById(R.id.image_reservation_title);
		reasonImage = findViewById(R.id.image_reservation_reason);
		titleEdit = findViewById(R.id.reservation_title);
		reasonEdit = findViewById(R.id.reservation_reason);

		// Starts the person row with the signed-in user's name.
		personText.setText(accountData.getName());
	}

	private void initTitleFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
		String title = getString(R.string.classmgt_title_reservation).concat(
				"-新增預約");
		// Adds the toolbar fragment when the container is empty, and replaces it when one is
		// already there, as after the activity is recreated.
		if (null == fragment) {
			transaction.add(R.id.modeltopLayout,
					ToolbarFragment.newInstance(title, 4));
			transaction.commit();
		} else {
			transaction
					.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(
							title, 4));
			transaction.commit();
		}
	}

	@Override
	public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
		AppLog.log("INFO", "Apiname = " + apiName + ", para = " + response + ", extra = " + extra);
		switch (apiName) {
			case "lsnsub":
				// The room list has arrived, so the loading dialog from loadData is closed.
				progressDialog.dismiss();
				lsnsub = response;
				break;

			case "lesson":
				lesson(response);
				break;

			case "classmgtcheck":
				handleClassmgtcheck(response, extra);
				break;

			case "classmgt_scadat":
				// A first result with value 0 means the insert failed; the server's error_message
				// is shown if present, otherwise a fixed failure text. Any other value shows
				// success and closes the screen, so with several lesson inserts the first success
				// closes it.
				if (response.getJSONObject(0).getInt("value") == 0) {
					Toast.makeText(this,
							extra.has("error_message") ? extra
									.getString("error_message") : "送出失敗",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.classmgt_apply_success,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			default:
				// Per-lesson check tags split on the underscore: "classmgtcheck_3" gives the
				// lesson index "3". "classmgt_scadat" never gets here because its own case matches
				// first.
				String[] tagParts = apiName.split("_");
				if ("classmgtcheck".equals(tagParts[0])) {
					handleLessonCheck(response, tagParts[1], extra);
				}
				break;
		}
	}
}
