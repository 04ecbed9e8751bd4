/*
 * Shows one day of a class contact book as a scrolling list of cards, and lets teachers, parents
 * and students act on it. Setup first fixes the layout by role, then loads per-school switches
 * through getText. Only when that setup succeeded does it request the day's cards with
 * getHomeBook. Replies handled in onSuccess are told apart by API name. GroupAdapter turns each
 * entry into a card and stamps a libno code on its child rows, which buildChildItem maps to a row
 * layout. Parent actions post to the server and reload the list, and child screens started for a
 * result reload it on return.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import app.api.EduPointService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;
import app.util.DensityUtil;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageRecyclerViewAdapter;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class HMBookListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener, DownloadCallback {
	/**
	 * Keeps only the simple class name for log tags, taking the text after the last dot, so a name
	 * ending in .HMBookListActivity gives HMBookListActivity.
	 */
	private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Cards currently shown. updateList swaps in a new list, and GroupAdapter reads this field by
	 * position, so the adapter always sees the latest reference.
	 */
	private ArrayList<JSONObject> items = new ArrayList<>();
	private SchoolApp app;
	private AccountData account;
	private LayoutInflater inflater;
	private String classId;
	private List<BaseClassInfo> classes;
	private StudentInfo student;
	/**
	 * Selected day as an eight-digit string. sendParRead parses it as an int, so it must stay
	 * digits only. onKeyInput changes it, and most requests send it.
	 */
	private String nowDate = DateTools.currentTimestamp(8);
	/**
	 * School-year bounds filled by setupByRole. onKeyInput refuses dates outside them.
	 */
	private String startDate = "";
	private String endDate = "";
	/**
	 * Whether communicate cards list their messages. Tapping a card's message header toggles it.
	 */
	private boolean replyExpanded = false;
	/**
	 * Whether the parent comment panel is open. It is reset to false whenever the panel is hidden
	 * or a comment is sent.
	 */
	private boolean commentsExpanded = false;
	/**
	 * Lets teachers pick any class. It is first read from the intent, then replaced by the
	 * clm2_teacher_public switch in the getText reply.
	 */
	private boolean teacherPublic;
	/**
	 * Parallel to classes, so index which from the class dialog picks classes.get(which).
	 */
	private String[] classNames;
	private ProgressDialog progressDialog;
	private JSONObject hmReply = new JSONObject();
	/**
	 * Cleared when setupByRole shows a blocking alert. The getText branch then skips requesting
	 * the list.
	 */
	private boolean loadable = true;
	private boolean signDisabled;
	private boolean messageEnabled;
	/**
	 * Module authorization level, which checkAppMode may replace. With "4", readIntentExtras takes
	 * the class from the intent and setupByRole shows the class row without the parent bar.
	 */
	private String appMode = "3";
	private GroupAdapter adapter;

	/**
	 * Keys into the getText reply. For parents, setupByRole appends the student's grade and class
	 * number; for other roles they stay as these bare prefixes.
	 */
	private String signDisableKey = "clm2_sign_disable_";
	private String messageEnableKey = "clm2_message_enable_";

	/**
	 * Grade plus class number of the parent's student. setupByRole sets it, and requestMainData
	 * sends it as clsno.
	 */
	private String stdClassNo = "";

	private AlleTextView noDataText;
	/**
	 * Medicine detail dialog, kept so a successful edit (request 233) or delete can dismiss it.
	 */
	private AlertDialog dialog;

	private boolean downloadAreaEnabled;

	/**
	 * Lazy cache of temperature labels built by buildTempOptions. showTempPicker reads it by the
	 * chosen index.
	 */
	private String[] tempOptions;

	/**
	 * Whole getText reply. buildChildItem and the class picker read per-class and teacher flags
	 * from it later.
	 */
	private JSONObject enableJson = new JSONObject();
	private boolean tempTeaEnabled;
	/**
	 * Parent temperature switch from getText. It gates the add button, the edit and delete buttons
	 * on parent temperature rows, and the time picker.
	 */
	private boolean tempParEnabled;

	private RelativeLayout clsLayout;
	private AlleTextView clsText;
	private AlleTextView statButton;
	private RecyclerView recyclerView;
	private ImageView clsPic;
	private LinearLayout commentLayout;
	private EditText commentEdit;
	private ImageView sendBtn;
	private ImageView closeBtn;
	private LinearLayout parActionLayout;
	private LinearLayout commentBtnLayout;
	private LinearLayout signBtn;
	private LinearLayout hasSignedLayout;
	private AlleTextView signedNameText;
	private AlleTextView signedTimeText;

	/**
	 * Deletes a medicine record by its uuid. The deleteMedicine reply closes the detail dialog and
	 * reloads the list. Any exception while building or sending is only printed.
	 */
	protected void sendUuid(String uuid) {
		try {
			JSONObject para = new JSONObject();
			para.put("uuid", uuid);
			new HomeBookApi(this).deleteMedicine(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The blocking alerts in setupByRole and showMedicineDetail call this, so confirming them
	 * closes the screen.
	 */
	@Override
	public void onCancel() {
		this.finish();
	}

	/**
	 * Packs the day's homework, remind and communicate cards into a compact array for
	 * HMBookEditActivity. It starts that screen with request 1005, so the list reloads on return.
	 * A card missing hm_name, hm_type or libno throws before it is added, and is left out.
	 */
	@Override
	public void onConfirm() {
		JSONArray array = new JSONArray();

		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.get(i);
			try {
				String hmType = "";

				if (item.has("hm_type")) {
					hmType = item.getString("hm_type");
				}

				// For homework, only subjects whose subno is "00" are sent, each reduced to the
				// first entry of its sublist. A subject with an empty or missing sublist adds
				// nothing to the list.
				if (hmType.equals("homework")) {
					JSONArray list = new JSONArray();
					JSONArray subjects = item.getJSONArray("list");

					for (int j = 0; j < subjects.length(); j++) {
						JSONObject obj = subjects.getJSONObject(j);
						String subno = "";

						if (obj.has("subno")) {
							subno = obj.getString("subno");
						}

						if (subno.equals("00")) {
							JSONArray sublist;

							if (obj.has("sublist")) {
								sublist = obj.getJSONArray("sublist");
							} else {
								sublist = new JSONArray();
							}

							if (sublist.length() > 0) {
								list.put(sublist.get(0));
							}
						}
					}

					JSONObject obj = new JSONObject();
					obj.put("hm_name", item.get("hm_name"));
					obj.put("hm_type", item.get("hm_type"));
					obj.put("libno", item.get("libno"));
					obj.put("list", list);

					array.put(obj);
				} else if (hmType.equals("remind") || hmType.equals("communicate")) {
					JSONObject obj = new JSONObject();
					obj.put("hm_name", item.get("hm_name"));
					obj.put("hm_type", item.get("hm_type"));
					obj.put("libno", item.get("libno"));
					obj.put("list", item.get("list"));

					array.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent(this, HMBookEditActivity.class);
		intent.putExtra("nowDate", nowDate);
		intent.putExtra("array", array.toString());
		startActivityForResult(intent, 1005);
	}

	protected void sendDeleteTemperature(JSONObject para) {
		try {
			new HomeBookApi(this).deleteTemperature(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toolbar action. When the app's nav index is 1, it resets the index to 0 and opens the
	 * download list for app-clm2. Otherwise it starts HMBookTeaSettingActivity with request 1002,
	 * whose return reloads the getText switches.
	 */
	@Override
	public void onReset2() {
		if (SchoolApp.getInstance().getNavIndex() == 1) {
			SchoolApp.getInstance().setNavIndex(0);
			Intent intent = new Intent(this, DownloadListActivity.class);
			intent.putExtra("program_name", "app-clm2");
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, HMBookTeaSettingActivity.class);
			startActivityForResult(intent, 1002);
		}
	}

	/**
	 * Posts the comment box text as a parent message for the selected day. The insertCommunicate
	 * reply reloads the list and closes the panel. A non-numeric user id makes parseInt throw,
	 * which is caught, so nothing is sent.
	 */
	protected void sendCommunicate() {
		try {
			JSONObject para = new JSONObject();
			para.put("date", nowDate);
			para.put("msglib", "00");
			para.put("sendto", student.getGrade().concat(student.getClassNo()));
			para.put("libno", "03");
			para.put("parid", Integer.parseInt(account.getUserid()));
			para.put("parname", account.getName());
			para.put("stdid", student.getStdId());
			para.put("stdname", student.getName());
			para.put("content", commentEdit.getText().toString());
			new HomeBookApi(this).selectHmrplyInsert("insertCommunicate", app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the temperature request built by showTempPicker or showTimePicker. Its reply shows a
	 * toast and reloads the list.
	 */
	protected void sendInsertTemperature(JSONObject para) {
		try {
			new HomeBookApi(this).insertTemperature(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the parent's signature for nowDate with parsign "1". The insertHmrply reply then
	 * also runs sendParSign and refreshes the sign list.
	 */
	protected void sendSign() {
		try {
			JSONObject para = new JSONObject();
			para.put("date", nowDate);
			para.put("msglib", "00");
			para.put("sendto", student.getGrade().concat(student.getClassNo()));
			para.put("libno", "");
			para.put("parid", Integer.parseInt(account.getUserid()));
			para.put("parname", account.getName());
			para.put("stdid", student.getStdId());
			para.put("stdname", student.getName());
			para.put("parsign", "1");
			new HomeBookApi(this).insertHmrply(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 監聽點擊事件
	 */
	private void setListeners() {
		// The class picker opens only for school accounts when the public switch lets teachers
		// view any class; otherwise the tap does nothing.
		clsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (teacherPublic && account.getRole().equals("sch")) {
					new AlertDialog.Builder(HMBookListActivity.this)
							.setTitle(R.string.select_class)
							.setSingleChoiceItems(classNames, -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// classId changes before the reload so requestHomeBook sends
									// the new class. The toolbar mode is then recomputed with the
									// same rules as setupByRole, because it depends on the chosen
									// class.
									BaseClassInfo classInfo = classes.get(which);
									classId = classInfo.getClassId();
									clsText.setText(classInfo.getClassName());

									requestHomeBook();
									dialog.dismiss();
									// 班級改變時要判斷是否具備交聰簿管理權限
									if (account.getRole().equals("sch") && !appMode.equals("4")) {
										int mode;
										if (downloadAreaEnabled) {
											if (CourseCache.getInstance(HMBookListActivity.this).containsId(account.getUserid(), classId) && AccountRepository.getInstance(HMBookListActivity.this).isClassTeacher()) {
												if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
													mode = 411;
												} else {
													mode = 412;
												}
											} else {
												mode = 41;
											}
										} else {
											if (CourseCache.getInstance(HMBookListActivity.this).containsId(account.getUserid(), classId) && AccountRepository.getInstance(HMBookListActivity.this).isClassTeacher()) {
												if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
													mode = 13;
												} else {
													mode = 34;
												}
											} else {
												mode = 4;
											}
										}
										showTopFragment("電子聯絡簿", mode);
									}
								}
							})
							.setNeutralButton(R.string.cancel, null)
							.show();
				}
			}
		});
		clsPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon next to the class label forwards to the label's handler.
				clsText.performClick();
			}
		});
		signBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSign();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty comment box sends nothing.
				if (commentEdit.getText().length() < 1) return;
				sendCommunicate();
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCommentPanel();
			}
		});
		statButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HMBookListActivity.this, HMBookStatActivity.class);
				intent.putExtra("nowDate", nowDate);
				intent.putExtra("classid", classId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Asks for the class's parent replies for nowDate. The answer arrives as getHmrply and drives
	 * updateReplyState. It reads student, so only parent paths call it.
	 */
	protected void requestParSignList() {
		JSONObject para = new JSONObject();
		try {
			para.put("method", "getParsignList");
			para.put("date", nowDate);
			para.put("clsno", student.getGrade().concat(student.getClassNo()));
			new HomeBookApi(this).getHmrply(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a second signature record through EduPointService under op code clm2_parsign. Its
	 * reply is not among the names onSuccess handles.
	 */
	protected void sendParSign() {
		try {
			JSONObject para = new JSONObject();
			para.put("op_code", "clm2_parsign");

			JSONObject op_data = new JSONObject();
			op_data.put("date", nowDate);
			op_data.put("stdid", student.getStdId());

			op_data.put("clsno", student.getGrade().concat(student.getClassNo()));
			para.put("op_data", op_data);
			new EduPointService(this).insertRecord(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the selected day as read by this parent. updateReplyState calls it when no read time
	 * is recorded. The parread reply refreshes the sign list, which then carries a read time.
	 */
	protected void sendParRead() {
		// Skips marking when nowDate lies after today. Both are eight-digit numbers, so a later
		// day gives a larger value.
		if (Integer.parseInt(DateTools.currentTimestamp(8)) < Integer.parseInt(nowDate)) return;

		try {
			JSONObject para = new JSONObject();
			para.put("date", nowDate);
			para.put("msglib", "00");
			para.put("sendto", student.getGrade().concat(student.getClassNo()));
			para.put("libno", "");
			para.put("parid", Integer.parseInt(account.getUserid()));
			para.put("parname", account.getName());
			para.put("stdid", student.getStdId());
			para.put("stdname", student.getName());
			para.put("parread", "1");
			new HomeBookApi(this).selectHmrplyInsert("parread", app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the day's cards for the current role. Teachers send the selected class; parents and
	 * students send class, seat and student id; any other role sends only date and multiple. A new
	 * progress dialog is shown, and the getHomeBook reply dismisses it.
	 */
	protected void requestHomeBook() {
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("資料處理中");
			progressDialog.show();

			JSONObject para = new JSONObject();
			para.put("method", "getHomeBook");
			para.put("date", nowDate);

			if (account.getRole().equals("sch")) {
				para.put("clsno", classId);
			} else if (account.getRole().equals("par")) {
				para.put("clsno", account.getClsno());
				para.put("seatno", student.getSeatNo());
				para.put("stdid", student.getStdId());
			} else if (account.getRole().equals("std")) {
				para.put("clsno", account.getClsno());
				para.put("seatno", student.getSeatNo());
				para.put("stdid", student.getStdId());
			}
			para.put("multiple", "1");

			new HomeBookApi(this).getHomeBook(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 請求電子聯絡簿資料
	 */
	protected void requestMainData() {
		// Loads the per-school switches through getText. Parents add their student's class so
		// class-specific keys come back. The reply dismisses this dialog, reruns setupByRole, then
		// loads the list.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("資料處理中");
		progressDialog.show();

		JSONObject para = new JSONObject();
		try {
			if (account.getRole().equals("par")) {
				para.put("clsno", stdClassNo);
			}

			new HomeBookApi(this).getText(app.getTargetUrlBase(), para, app.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters here. The adapter must exist before findViews attaches it, and appMode must be
	 * known before readIntentExtras checks it. Views must be found before the intent fills
	 * clsText. Parents run setupByRole early so stdClassNo is set before requestMainData sends it;
	 * getText runs it again with the server switches.
	 */
	private void initScreen() {
		account = AccountRepository.getInstance(this).getAccount();
		AppLog.log(logTag, "accountData = " + account);
		inflater = LayoutInflater.from(this);
		adapter = new GroupAdapter(this);

		// Toolbar with mode 4 until setupByRole picks the final mode.
		showTopFragment("電子聯絡簿", 4);
		checkAppMode();

		findViews();

		readIntentExtras();
		showDateBar();
		setListeners();
		if (account.getRole().equals("par")) setupByRole();

		requestMainData();
	}

	/**
	 * 體溫選項（35.0°C 至 43.9°C）
	 */
	private String[] buildTempOptions() {
		// Built once and reused. i=0 gives (float)350/10 = 35.0 and i=89 gives 43.9, each with °C
		// appended. So index which is 35.0 plus which tenths of a degree.
		if (tempOptions != null && tempOptions.length > 0) return tempOptions;
		tempOptions = new String[90];
		for (int i = 0; i < 90; i++) {
			tempOptions[i] = String.valueOf((float) (i + 350) / 10).concat("°C");
		}
		return tempOptions;
	}

	/**
	 * Refreshes after child screens return. 233 (medicine edit) closes the detail dialog and
	 * reloads, only on RESULT_OK. 1002 reloads the switches on any result, 1003 reloads on
	 * RESULT_OK, and 1005 reloads plus the parent sign list. 1991 and 1006 reload on any result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 233) {
			if (resultCode == RESULT_OK) {
				dialog.dismiss();
				requestHomeBook();
			}
		} else if (requestCode == 1002) {
			requestMainData();
		} else if (requestCode == 1003) {
			if (resultCode == RESULT_OK) {
				requestHomeBook();
			}
		} else if (requestCode == 1005) {
			if (account.getRole().equals("par")) {
				requestParSignList();
			}

			requestHomeBook();
		} else if (requestCode == 1991 || requestCode == 1006) {
			requestHomeBook();
		}
	}

	/**
	 * Registers this activity with SchoolApp and inflates the layout before initScreen, which
	 * needs the views to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		(app = SchoolApp.getInstance()).addActivity(this);
		setContentView(R.layout.models_hm_book_list);
		initScreen();
	}

	/**
	 * Routes server replies by API name; names not listed here are ignored.
	 */
	@Override
	public void onSuccess(JSONArray array, String apiName, JSONObject data) throws JSONException {
		AppLog.log(logTag, "ApiName = " + apiName + " para = " + array);

		switch (apiName) {
			case "getHomeBook":
				try {
					// The progress dialog is dismissed first, and errors inside updateList are
					// caught here so a bad reply leaves the old list in place.
					progressDialog.dismiss();
					updateList(array);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A sent comment reloads the list, clears the box, hides the keyboard and closes the
			// panel.
			case "insertCommunicate":
				requestHomeBook();
				commentEdit.setText("");
				hideKeyboard(commentEdit);
				hideCommentPanel();
				commentsExpanded = false;
				adapter.notifyDataSetChanged();
				break;
			case "getHmrply":
				updateReplyState(array);
				break;
			case "deleteMedicine":
				dialog.dismiss();
				Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
				requestHomeBook();
				break;
			// There is no break here, so after sendParSign and the toast, control continues into
			// the parread case and refreshes the sign list.
			case "insertHmrply":
				sendParSign();
				Toast.makeText(this, "簽名完成", Toast.LENGTH_LONG).show();
			case "parread":
				requestParSignList();
				break;
			// Switches are stored before setupByRole runs again, so it sees downloadAreaEnabled
			// and the teacher flags. For parents, signDisableKey and messageEnableKey are already
			// class-specific from the first setupByRole.
			case "getText":
				progressDialog.dismiss();

				enableJson = data;

				teacherPublic = data.optBoolean("clm2_teacher_public");
				signDisabled = data.optBoolean(signDisableKey);

				AppLog.log(logTag, "clm2_sign_disable = " + signDisabled);

				messageEnabled = data.optBoolean(messageEnableKey);

				AppLog.log(logTag, "clm2_message_enable = " + messageEnabled);

				tempTeaEnabled = data.optBoolean("clm2_temp_tea_enable");
				tempParEnabled = data.optBoolean("clm2_temp_par_enable");
				downloadAreaEnabled = data.optBoolean("clm2_download_area_enable");

				setupByRole();

				// loadable is false when setupByRole showed a blocking alert, so nothing more is
				// requested.
				if (loadable) {
					if (account.getRole().equals("par")) {
						requestParSignList();
					}

					requestHomeBook();
				}
				break;
			case "insertTemperature":
				Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
				requestHomeBook();
				break;
			case "deleteTemperature":
				// The delete counts as done when the first reply object has a positive value.
				// Otherwise only a failure toast appears and the list is not reloaded.
				if (array.optJSONObject(0).optInt("value") > 0) {
					requestHomeBook();
					Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "刪除失敗", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * 處理資料錯誤時呼叫
	 */
	@Override
	public void onFailure(JSONObject error, String apiName) {
		try {
			String errorMessageRaw;
			if (error.has("message")) errorMessageRaw = error.getString("message");
			else errorMessageRaw = getString(R.string.unkoown_error);

			// Shows the text after the first colon. "E1:timeout" shows "timeout". A message with
			// no colon shows whole, because indexOf gives -1 and the cut starts at 0. Without a
			// message, a generic string resource is used.
			String message = errorMessageRaw.substring(errorMessageRaw.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					})
					.setCancelable(false)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隱藏鍵盤
	 */
	public void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Asks for the keyboard only when the view actually takes focus.
	 */
	public void showSoftKeyboard(View view) {
		if (view.requestFocus()) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * 更新主要資料
	 *
	 * @param array HomeBook 資料
	 */
	private void updateList(JSONArray array) throws JSONException {
		// Builds a fresh list instead of clearing, then notifies the adapter once the filtered
		// entries are in place.
		items = new ArrayList<>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// Parent message cards are hidden from parents when the school number starts with 17
			// or messages are off for the class. Temperature cards are hidden for everyone when
			// the app's enabled features lack clm2_temperature.
			if ((account.getSchno().startsWith("17") || !messageEnabled) && account.getRole().equals("par") && item.optString("hm_type").equals("parmsg")) {
				continue;
			}

			if (!SchoolApp.getInstance().getEnabledFeatures().containsKey("clm2_temperature") && item.optString("hm_type").equals("temperature")) {
				continue;
			}

			items.add(item);
		}

		// An empty result shows the no-data text.
		if (items.size() < 1) {
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.GONE);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads this parent's entry from the first reply object, keyed by the student id as text after
	 * a trip through parseInt, so "0123" looks up "123". It sets read state, the sign button and
	 * the signed-by line. It then disables the button for days after today.
	 */
	private void updateReplyState(JSONArray array) throws JSONException {
		int parentStudentId = Integer.parseInt(account.getParStdid());
		JSONObject val = array.length() > 0 ? array.getJSONObject(0) : new JSONObject();

		if (val.has(String.valueOf(parentStudentId))) {
			hmReply = val.getJSONObject(String.valueOf(parentStudentId));

			String signTime = hmReply.has("hmrply") ? hmReply.getString("hmrply") : "";
			// No read time means this parent's view of the day has not been recorded yet, so it is
			// sent now.
			if (hmReply.optString("readtime").equals("")) sendParRead();
			if (signTime.equals("")) {
				hasSignedLayout.setVisibility(View.GONE);

				// 設定可簽名
				if (signDisabled) signBtn.setVisibility(View.GONE);
				else signBtn.setVisibility(View.VISIBLE);
			} else {
				signBtn.setVisibility(View.GONE);
				hasSignedLayout.setVisibility(View.VISIBLE);

				String parName = hmReply.has("parname") ? hmReply.getString("parname") : "";
				String parLibno = hmReply.has("parlibno") ? hmReply.getString("parlibno") : "";
				String title;
				// parlibno "1" and "2" pick the father and mother labels; any other value gives
				// the generic parent label.
				switch (parLibno) {
					case "1":
						title = "爸爸";
						break;
					case "2":
						title = "媽媽";
						break;
					default:
						title = "家長";
						break;
				}

				signTime = DateTools.formatWithPattern(signTime, false, "6");

				String signInfo = String.format("%s(%s)", parName, title);
				signedNameText.setText(signInfo);
				signedTimeText.setText(signTime);
			}
		} else {
			// With no entry for this student, signing is offered unless the class switch disables
			// it, and the day is marked as read.
			hasSignedLayout.setVisibility(View.GONE);

			// 設定可簽名
			if (signDisabled) signBtn.setVisibility(View.GONE);
			else signBtn.setVisibility(View.VISIBLE);

			sendParRead();
		}

		// For a day after today the button is disabled and marked selected.
		if (DateTools.isBefore(DateTools.currentTimestamp(8), nowDate)) {
			signBtn.setEnabled(false);
			signBtn.setSelected(true);
		} else {
			signBtn.setEnabled(true);
			signBtn.setSelected(false);
		}
	}

	/**
	 * 判斷開啟的頁面
	 */
	private void checkAppMode() {
		// The module permission wins. Head or IT staff without it get "4", and everyone else keeps
		// the default "3".
		if (app.getPermissions().containsKey("app-clm2")) {
			appMode = ModuleAuthStore.getInstance(this).getAuth("app-clm2");
		} else if (AccountRepository.getInstance(this).isHeadOrItStaff()) {
			appMode = "4";
		}
	}

	/**
	 * The list uses a vertical LinearLayoutManager, with GroupAdapter binding rows from items.
	 */
	private void findViews() {
		clsLayout = findViewById(R.id.clsLayout);
		clsText = findViewById(R.id.clsText);
		statButton = findViewById(R.id.statBtn);
		noDataText = findViewById(R.id.nodata);
		recyclerView = findViewById(R.id.listRecycle);
		clsPic = findViewById(R.id.clsPic);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		commentLayout = findViewById(R.id.commentLayout);
		commentEdit = findViewById(R.id.commentEdit);
		sendBtn = findViewById(R.id.sendBtn);
		closeBtn = findViewById(R.id.closeBtn);
		parActionLayout = findViewById(R.id.parActionLayout);
		commentBtnLayout = findViewById(R.id.commentbtn);
		signBtn = findViewById(R.id.signbtn);
		hasSignedLayout = findViewById(R.id.hasSignedLayout);
		signedNameText = findViewById(R.id.signedNameText);
		signedTimeText = findViewById(R.id.signedTimeText);
	}

	/**
	 * 讀取意圖
	 */
	private void readIntentExtras() {
		// A missing nowDate falls back to today.
		nowDate = getIntent().getStringExtra("nowDate");
		if (nowDate == null) nowDate = DateTools.currentTimestamp(8);

		teacherPublic = getIntent().getBooleanExtra("clm2_teacher_public", false);

		// In mode "4" the class comes from a JSON string extra named data, holding classid and
		// classname.
		if (appMode.equals("4")) {
			String data = getIntent().getStringExtra("data");
			try {
				JSONObject obj = new JSONObject(data);
				classId = obj.optString("classid");
				clsText.setText(obj.optString("classname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 顯示日期列
	 */
	private void showDateBar() {
		// Adds the date bar the first time and replaces it later. commitAllowingStateLoss lets the
		// commit run even after state is saved, at the cost of that change not being restored.
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if (manager.findFragmentById(R.id.modeldatebarLayout) == null) {
			transaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * 顯示標題列
	 */
	private void showTopFragment(String title, int mode) {
		// Same add-or-replace pattern for the toolbar. It is called again whenever the mode
		// changes, so only the latest mode is shown.
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if (manager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Date picked in the date bar. Outside the school-year window the list hides and nowDate keeps
	 * its old value. Inside it, nowDate changes and the list reloads, plus the sign list for
	 * parents.
	 */
	@Override
	public void onKeyInput(String date) {
		if (DateTools.isBefore(date, startDate) || DateTools.isAfter(date, endDate)) {
			noDataText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			noDataText.setText("本日不開放查詢");
		} else {
			noDataText.setVisibility(View.GONE);
			noDataText.setText("查無資料");
			recyclerView.setVisibility(View.VISIBLE);
			nowDate = date;
			requestHomeBook();

			if (account.getRole().equals("par")) {
				requestParSignList();
			}
		}
	}

	/**
	 * Applies the role's layout, toolbar mode and identity, and may run twice. It fills startDate
	 * and endDate, the class name list and, for parents, the class-specific switch keys. A teacher
	 * without a class, a missing student or an unknown role shows an alert and clears loadable.
	 * For teachers this happens only while the activity is not finishing.
	 */
	private void setupByRole() {
		int mode = 4;

		// School year window from the current year Y: after Y0801 it runs Y0801 to (Y+1)0731,
		// otherwise (Y-1)0801 to Y0731. onKeyInput uses it to refuse other days.
		String currentYear = DateTools.currentTimestamp(4);
		String boundary = currentYear.concat("0801");
		if (DateTools.isAfter(DateTools.currentTimestamp(8), boundary)) {
			startDate = currentYear.concat("0801");
			endDate = String.valueOf(Integer.parseInt(currentYear) + 1).concat("0731");
		} else {
			startDate = String.valueOf(Integer.parseInt(currentYear) - 1).concat("0801");
			endDate = currentYear.concat("0731");
		}

		// classNames follows classes index by index for the class picker.
		classes = CourseCache.getInstance(this).getAll();
		classNames = new String[classes.size()];
		for (int i = 0; i < classes.size(); i++) {
			classNames[i] = classes.get(i).getClassName();
		}

		if (teacherPublic && account.getRole().equals("sch")) {
			clsPic.setVisibility(View.VISIBLE);
		}

		// Mode "4" shows the class row and hides the comment box and parent bar. The toolbar mode
		// depends only on the download-area switch.
		if (appMode.equals("4")) {
			showTopFragment("電子聯絡簿", downloadAreaEnabled ? 41 : mode);
			commentLayout.setVisibility(View.GONE);
			clsLayout.setVisibility(View.VISIBLE);
			parActionLayout.setVisibility(View.GONE);
		} else if (account.getRole().equals("sch")) { // 教師模式
			// The teacher's class is the account's own class first. Failing that, it is the first
			// cached class when any class may be viewed.
			BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
			if (classInfo != null) {
				classId = classInfo.getClassId();
			}
			if (teacherPublic && classId == null) {
				if (classes.size() > 0) {
					BaseClassInfo firstClass = classes.get(0);
					if (firstClass != null) {
						classId = firstClass.getClassId();
						classInfo = firstClass;
					}
				}
			}
			// Needs a class id plus either class-teacher status or the public switch; otherwise
			// the screen is blocked. The toolbar mode depends on the download switch, on
			// CourseCache holding this class for the user with class-teacher status, and on the
			// sign and message switches.
			if (classId != null && (AccountRepository.getInstance(this).isClassTeacher() || teacherPublic)) {
				if (classInfo != null) {
					if (downloadAreaEnabled) {
						if (CourseCache.getInstance(this).containsId(account.getUserid(), classId) && AccountRepository.getInstance(this).isClassTeacher()) {
							if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
								mode = 411;
							} else {
								mode = 412;
							}
						} else {
							mode = 41;
						}
					} else {
						if (CourseCache.getInstance(this).containsId(account.getUserid(), classId) && AccountRepository.getInstance(this).isClassTeacher()) {
							if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
								mode = 13;
							} else{
								mode = 34;
							}
						}
					}

					showTopFragment("電子聯絡簿", mode);
					commentLayout.setVisibility(View.GONE);
					clsLayout.setVisibility(View.VISIBLE);
					parActionLayout.setVisibility(View.GONE);
					clsText.setText(classInfo.getClassName());
				}
			} else {
				if (!isFinishing()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.notice)
							.setMessage("本校尚未開放所有教師查看聯絡簿")
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									onCancel();
								}
							})
							.setCancelable(false)
							.show();
					loadable = false;
				}
				return;
			}
		} else if (account.getRole().equals("par")) { // 家長模式
			// The parent's student is looked up by the id text on the account. Without a match,
			// the alert's confirm closes the screen.
			StudentInfo possible = StudentStore.getInstance(this).findByIdText(account.getParStdid());
			student = possible;
			if (student == null) {
				if (!isFinishing()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.error)
							.setMessage("家長身分找不到對應的學生資料")
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							})
							.show();
				}
				loadable = false;
				return;
			} else {
				// stdClassNo is assigned inside the expression. Both keys then get the same
				// grade-plus-class suffix, so getText's switches are read per class.
				signDisableKey = "clm2_sign_disable_".concat(stdClassNo = student.getGrade().concat(student.getClassNo()));
				messageEnableKey = "clm2_message_enable_".concat(stdClassNo);

				AppLog.log(logTag, "key1 = " + signDisableKey);
				AppLog.log(logTag, "key2 = " + messageEnableKey);

				showTopFragment("電子聯絡簿", downloadAreaEnabled ? 41 : mode);
				commentLayout.setVisibility(View.GONE);
				clsLayout.setVisibility(View.GONE);
				parActionLayout.setVisibility(View.VISIBLE);
				// The list is anchored above the parent action bar.
				RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
				paras.addRule(RelativeLayout.ABOVE, parActionLayout.getId());
				recyclerView.setLayoutParams(paras);
				hasSignedLayout.setVisibility(View.GONE);
			}
		} else if (account.getRole().equals("std")) { // 學生模式
			int possible = Integer.parseInt(account.getUserid());
			StudentInfo info = StudentStore.getInstance(this).findById(possible);
			student = info;
			if (student == null) {
				if (!isFinishing()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.error)
							.setMessage("找不到學生資料")
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							})
							.show();
				}
				loadable = false;
				return;
			} else {
				showTopFragment("電子聯絡簿", downloadAreaEnabled ? 41 : mode);
				commentLayout.setVisibility(View.GONE);
				clsLayout.setVisibility(View.GONE);
				parActionLayout.setVisibility(View.GONE);
				hasSignedLayout.setVisibility(View.GONE);
			}
		} else {
			if (!isFinishing()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.notice)
						.setMessage("登入身分非教師、家長、學生")
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onCancel();
							}

						}).setCancelable(false)
						.show();
			}
			loadable = false;
		}
	}

	/**
	 * Clears the target layout and adds one row per file entry. Tapping a row downloads the base
	 * URL plus filepath under filename, passing this activity, which implements DownloadCallback.
	 * Student views hide the delete button. An entry that fails to parse is skipped.
	 */
	private void addFileItems(JSONArray files, LinearLayout layout, boolean isStd) {
		layout.removeAllViews();
		for (int i = 0; i < files.length(); i++) {
			try {
				JSONObject obj = files.getJSONObject(i);
				View item = inflater.inflate(R.layout.models_hm_book_file_item, null);

				LinearLayout itemLayout = item.findViewById(R.id.layout);
				AlleTextView nameText = item.findViewById(R.id.nameText);
				ImageView delBtn = item.findViewById(R.id.delBtn);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
				item.setLayoutParams(params);

				String name = obj.has("filename") ? obj.getString("filename") : "";
				String filepath = obj.has("filepath") ? obj.getString("filepath") : "";
				if (obj.has("isNew")) obj.getBoolean("isNew");

				nameText.setText(name);

				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = app.getTargetUrlBase().concat(filepath);

						FileDownloader.download(HMBookListActivity.this, url, name);
					}
				});

				if (isStd) delBtn.setVisibility(View.GONE);

				layout.addView(item);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as addFileItems but for photos. New items load filepath as given and open through
	 * showImageDialog. Server items load the base URL plus filepath and open full screen.
	 */
	private void addPicItems(JSONArray files, LinearLayout layout, boolean isStd) {
		layout.removeAllViews();
		for (int i = 0; i < files.length(); i++) {
			try {
				JSONObject obj = files.getJSONObject(i);

				String name = obj.has("filename") ? obj.getString("filename") : "";
				String filepath = obj.has("filepath") ? obj.getString("filepath") : "";
				boolean isNew = obj.has("isNew") && obj.getBoolean("isNew");

				View item = inflater.inflate(R.layout.models_hm_book_pic_item, null);

				RelativeLayout itemLayout = item.findViewById(R.id.layout);
				ImageView picView = item.findViewById(R.id.picView);
				ImageView delBtn = item.findViewById(R.id.delBtn);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
				item.setLayoutParams(params);

				// 調整圖片寬高
				ViewGroup.LayoutParams picParams = picView.getLayoutParams();
				// Thumbnails are square with a side of one fifth of the screen width, e.g.
				// 100 px gives 20 px.
				picParams.height = app.getScreenWidth() / 5;
				picParams.width = app.getScreenWidth() / 5;

				if (isNew) {
					Glide.with(this).load(filepath).into(picView);
					picView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImageDialog(filepath);
						}
					});
				} else {
					String url = app.getTargetUrlBase().concat(filepath);
					Glide.with(this).load(url)
							.into(picView);
					picView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FullScreenPicDialog dialog = new FullScreenPicDialog(HMBookListActivity.this, url);
							dialog.show();
						}
					});
				}

				if (isStd) delBtn.setVisibility(View.GONE);

				layout.addView(item);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showImageDialog(String url) {
		FullScreenPicDialog dialog = new FullScreenPicDialog(this, url);
		dialog.show();
	}

	/**
	 * Swaps the parent bar for the comment box and anchors the list above it. addRule replaces the
	 * earlier ABOVE anchor.
	 */
	private void showCommentPanel() {
		commentLayout.setVisibility(View.VISIBLE);
		parActionLayout.setVisibility(View.GONE);
		commentEdit.requestFocus();

		RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
		paras.addRule(RelativeLayout.ABOVE, commentLayout.getId());
		recyclerView.setLayoutParams(paras);

		showSoftKeyboard(commentEdit);
	}

	/**
	 * Reverses showCommentPanel. It also resets commentsExpanded so the next tap on the comment
	 * button opens the panel.
	 */
	private void hideCommentPanel() {
		commentsExpanded = false;
		commentLayout.setVisibility(View.GONE);
		parActionLayout.setVisibility(View.VISIBLE);
		commentEdit.clearFocus();

		RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
		paras.addRule(RelativeLayout.ABOVE, parActionLayout.getId());
		recyclerView.setLayoutParams(paras);

		hideKeyboard(commentEdit);
	}

	/**
	 * Inflates one child row by the libno code GroupAdapter set, fills it from the entry, and
	 * appends it to layout. An unknown libno leaves the empty placeholder View, which is still
	 * added. Missing keys mostly fall back to empty or zero through opt calls.
	 */
	private void buildChildItem(LinearLayout layout, final JSONObject item) throws JSONException {
		String libno = item.optString("libno");
		View listItem = new View(this);

		switch (libno) {
			case "01":
				String subname = "";
				String content = "";

				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item1, null);

				TextView tName = listItem.findViewById(R.id.titleText);
				AlleTextView tSubject = listItem.findViewById(R.id.subtitleText);
				TextView tListContent = listItem.findViewById(R.id.contentText);
				LinearLayout tListFileLayout = listItem.findViewById(R.id.fileLayout);
				LinearLayout tListPicLayout = listItem.findViewById(R.id.picLayout);

				// Sub-entry contents join with newlines. Empty ones after the first are skipped,
				// so "a", "" and "b" give a and b on two lines.
				subname = item.optString("subname");

				JSONArray sublist = item.optJSONArray("sublist");
				if (sublist != null) {
					for (int n = 0; n < sublist.length(); n++) {
						JSONObject subItem = sublist.getJSONObject(n);

						String contentItem = subItem.has("content") ? subItem.getString("content") : "";

						if (content.equals("")) {
							content += contentItem;
						} else {
							if (!contentItem.equals("")) {
								content += ("\n" + contentItem);
							}
						}

						JSONObject attfile = subItem.has("attfile") ? subItem.getJSONObject("attfile") : new JSONObject();
						JSONArray attachment = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
						JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();

						addFileItems(attachment, tListFileLayout, true);
						addPicItems(photo, tListPicLayout, true);
					}
				}

				tName.setText(subname);
				tListContent.setText(content);

				break;
			case "02":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item2, null);

				TextView tName2 = listItem.findViewById(R.id.titleText);
				LinearLayout tListFileLayout2 = listItem.findViewById(R.id.fileLayout);
				LinearLayout tListPicLayout2 = listItem.findViewById(R.id.picLayout);

				// Remind rows and teacher message rows show the content as the title, with their
				// files and photos.
				String content1 = item.has("content") ? item.getString("content") : "";

				JSONObject attfile1 = item.has("attfile") ? item.getJSONObject("attfile") : new JSONObject();
				JSONArray attachment1 = attfile1.has("attachment") ? attfile1.getJSONArray("attachment") : new JSONArray();
				JSONArray photo1 = attfile1.has("photo") ? attfile1.getJSONArray("photo") : new JSONArray();

				addFileItems(attachment1, tListFileLayout2, true);
				addPicItems(photo1, tListPicLayout2, true);

				tName2.setText(content1);
				break;
			case "03":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item3, null);

				AlleTextView withdrawTitle = listItem.findViewById(R.id.titleText);
				LinearLayout withdrawLayout = listItem.findViewById(R.id.msgLayout);
				AlleTextView withdrawMsg = listItem.findViewById(R.id.countText);
				ImageView withdrawIcon = listItem.findViewById(R.id.chevIcon);

				break;
			case "04":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);

				TextView signTitleText = listItem.findViewById(R.id.titleText);
				TextView signSubtitleText = listItem.findViewById(R.id.subtitleText);
				LinearLayout signMsgLayout = listItem.findViewById(R.id.msgLayout);

				LinearLayout signSubtitleLayout = listItem.findViewById(R.id.subtitleLayout);

				AppLog.log(logTag, "enableJson = " + enableJson);

				// The sign switch is looked up for the selected class. When it is set, the title
				// shows only the class size, without the signed count.
				String signDisableKey = "clm2_sign_disable_".concat(classId);

				AppLog.log(logTag, "clm2_sign_disable_key = " + signDisableKey);

				boolean signDisableValue = enableJson.optBoolean(signDisableKey);

				AppLog.log(logTag, "clm2_sign_disable_value = " + signDisableValue);

				String messageEnableKey = "clm2_message_enable_".concat(classId);

				boolean messageEnableValue = enableJson.optBoolean(messageEnableKey);

				int signCount = item.has("sign_count") ? item.getInt("sign_count") : 0;
				int parCount = item.has("par_count") ? item.getInt("par_count") : 0;
				int totalParCount = item.optInt("total_msg_count");

				// Class size comes from StudentStore by the first character of classId and the
				// next two characters, so classId needs at least three characters.
				List<StudentInfo> singTotalInfos = StudentStore.getInstance(this).listByNames(classId.substring(0, 1), classId.substring(1, 3));

				String signTitle = String.format("共%d名學生，%d名學生家長已簽名", singTotalInfos.size(), signCount);

				if (signDisableValue) {
					signTitle = String.format("共%d名學生", singTotalInfos.size());
				}

				String signSubtitle = String.format("有 %d 則家長留言", totalParCount);
				signTitleText.setText(signTitle);
				signSubtitleText.setText(signSubtitle);

				signMsgLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HMBookListActivity.this, HMBookSignListActivity.class);
						intent.putExtra("data", item.toString());
						intent.putExtra("nowDate", nowDate);
						intent.putExtra("classid", classId);
						startActivity(intent);
					}
				});

				signSubtitleLayout.setVisibility(View.GONE);

				break;
			case "05":
				String role = item.optString("role");
				TextView replyTitleText = null;
				TextView replySubtitleText = null;
				TextView replyTimeText = null;
				AlleTextView replyBtn = null;
				TextView replyFileNameText = null;
				ImageView replyPic = null;
				LinearLayout replyFileLayout = null;
				// A message written by a parent uses the tea_item layout; any other writer uses
				// the par_item layout.
				if (role.equals("par")) {
					listItem = inflater.inflate(R.layout.models_hm_book_reply_list_tea_item, null);
				} else {
					listItem = inflater.inflate(R.layout.models_hm_book_reply_list_par_item, null);
				}

				replyTitleText = listItem.findViewById(R.id.titleText);
				replySubtitleText = listItem.findViewById(R.id.subtitleText);
				replyTimeText = listItem.findViewById(R.id.timeText);
				replyBtn = listItem.findViewById(R.id.replyBtn);
				replyFileLayout = listItem.findViewById(R.id.fileLayout);
				replyFileNameText = listItem.findViewById(R.id.fileNameText);
				replyPic = listItem.findViewById(R.id.pic);

				String replyContent = item.optString("content");
				String parLibno = "";
				String replyTime = DateTools.timeAgo(item.optString("rplytime"));

				String rplyFile = item.optString("filename");
				String rplyFilePath = item.optString("filepath");
				String url = SchoolApp.getInstance().getTargetUrlBase().concat(rplyFilePath);

				// With a file attached, the text is hidden. Names ending in png, jpeg or jpg (any
				// case) show a thumbnail, with a camera icon on load error. Other files show a
				// tappable name that downloads.
				if (!rplyFile.isEmpty()) {
					replySubtitleText.setVisibility(View.GONE);
					if (rplyFile.toLowerCase().endsWith("png") || rplyFile.toLowerCase().endsWith("jpeg") || rplyFile.toLowerCase().endsWith("jpg")) {
						replyPic.setVisibility(View.VISIBLE);
						Glide.with(this).load(url)
								.error(R.drawable.icon_camera_w)
								.into(replyPic);

						replyPic.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								FullScreenPicDialog dialog = new FullScreenPicDialog(HMBookListActivity.this, url);
								dialog.show();
							}
						});
					} else {
						replyFileLayout.setVisibility(View.VISIBLE);
						replyFileNameText.setText(rplyFile);


						replyFileLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								FileDownloader.download(HMBookListActivity.this, url, rplyFile);
							}
						});
					}
				} else {
					replyFileLayout.setVisibility(View.GONE);
					replyPic.setVisibility(View.GONE);
					replySubtitleText.setVisibility(View.VISIBLE);
				}

				replySubtitleText.setText(replyContent);
				replyTimeText.setText(replyTime);
				replyBtn.setVisibility(View.GONE);

				// Parent messages are titled with the student name plus the relation from
				// parlibno; others with the teacher name plus the teacher suffix.
				if (role.equals("par")) {
					parLibno = item.optString("parlibno");
					String parName;
					switch (parLibno) {
						case "1":
							parName = "爸爸";
							break;
						case "2":
							parName = "媽媽";
							break;
						default:
							parName = "家長";
							break;
					}

					String name = String.format("%s的%s", item.optString("stdname"), parName);

					replyTitleText.setText(name);
				} else {
					String name = String.format("%s老師", item.optString("teaname"));
					replyTitleText.setText(name);
				}
				break;
			case "06":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item6, null);

				TextView doneText = (TextView) listItem.findViewById(R.id.doneText);
				TextView yetText = (TextView) listItem.findViewById(R.id.yetText);
				LinearLayout msgLayout2 = (LinearLayout) listItem.findViewById(R.id.msgLayout);

				int medicine_total = item.optInt("medicine_total");
				int medicine_notyet = item.optInt("medicine_notyet");

				// The done count is total minus pending, so 10 total with 3 pending shows 7 and 3.
				doneText.setText(String.format("%d筆", medicine_total - medicine_notyet));
				yetText.setText(String.format("%d筆", medicine_notyet));

				break;
			case "07":
				TextView teaTimeText = null;
				TextView memoText = null;
				TextView libText = null;

				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item7, null);

				final LinearLayout replyLayout = listItem.findViewById(R.id.replyLayout);

				ImageView parPic = (ImageView) listItem.findViewById(R.id.parIcon);

				teaTimeText = (AlleTextView) listItem.findViewById(R.id.timeText);
				libText = (AlleTextView) listItem.findViewById(R.id.libText);
				memoText = (TextView) listItem.findViewById(R.id.memoText);

				//回復
				ImageView replyPic2 = (ImageView) listItem.findViewById(R.id.teaIcon);

				AlleTextView replyContentText = (AlleTextView) listItem.findViewById(R.id.replyText);

				TextView timeText = (AlleTextView) listItem.findViewById(R.id.timeText);
				TextView teanameText = (AlleTextView) listItem.findViewById(R.id.teanameText);

				int stdId = item.optInt("stdid");
				boolean isOverdue = item.optBoolean("isOverdue");
				String status = item.optString("status"); //0=處理中 1=已完成
				String time = item.optString("time");

				String formattedTime = DateTools.formatTime(time);

				String memo = item.optString("memo"); //說明
				String replyContent2 = item.optString("reply_content"); //回復內容
				String parIcon = item.optString("photo");
				String replyIcon = item.optString("reply_photo");
				String meal = item.optString("meal");

				String teacher = String.format("%s %s", item.optString("reply_teaname"), item.optString("reply_posname"));

				// A four-digit time such as 0930 is reformatted by DateTools.formatTime; anything
				// else is shown raw.
				if (TextUtil.matches("[0-9]{4}", time)) {
					teaTimeText.setText(formattedTime);
				} else {
					teaTimeText.setText(time);
				}
				// Status "0" is pending: no reply block, and a meal tag coloured by before or
				// after meal. Finished rows show the teacher reply and a grey tag.
				if (status.equals("0")) {
					replyLayout.setVisibility(View.GONE);

					if (meal.equals("0")) {
						libText.setText("飯前");
						libText.setBackgroundResource(R.drawable.pub_bg_orange3);
					} else {
						libText.setText("飯後");
						libText.setBackgroundResource(R.drawable.pub_bg_blue8);
					}
				} else {
					replyLayout.setVisibility(View.VISIBLE);

					replyContentText.setText(replyContent2);

					if (replyIcon.equals("")) {
						replyPic2.setVisibility(View.GONE);
					} else {
						replyPic2.setVisibility(View.VISIBLE);
					}

					boolean parRead = !item.optString("notify_par_readtime").equals("");

					if (meal.equals("0")) {
						libText.setText("飯前");
					} else {
						libText.setText("飯後");
					}

					libText.setBackgroundResource(R.drawable.pub_bg_grey11);
				}

				memoText.setText(memo);
				if (parIcon.equals("")) {
					parPic.setVisibility(View.GONE);
				} else {
					parPic.setVisibility(View.VISIBLE);
				}
				LinearLayout.LayoutParams childLinePara = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				childLinePara.setMargins(0, (int) DensityUtil.dpToPx(16, this), 0, 0);
				listItem.setLayoutParams(childLinePara);

				// Tapping the row opens the full medicine detail dialog.
				listItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMedicineDetail(item);
					}
				});

				teanameText.setText(teacher);

				break;
			// Teacher summary of parent messages, with total and unread counts.
			case "parmsg_tea": // 教師需顯示所有留言
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);

				signTitleText = listItem.findViewById(R.id.titleText);
				signSubtitleText = listItem.findViewById(R.id.subtitleText);
				signMsgLayout = listItem.findViewById(R.id.msgLayout);
				signSubtitleLayout = listItem.findViewById(R.id.subtitleLayout);

				AppLog.log(logTag, "enableJson = " + enableJson);

				signDisableKey = "clm2_sign_disable_".concat(classId);

				AppLog.log(logTag, "clm2_sign_disable_key = " + signDisableKey);

				signDisableValue = enableJson.optBoolean(signDisableKey);

				AppLog.log(logTag, "clm2_sign_disable_value = " + signDisableValue);

				messageEnableKey = "clm2_message_enable_".concat(classId);

				messageEnableValue = enableJson.optBoolean(messageEnableKey);

				int totalMsgCount = item.has("total_msg_count") ? item.getInt("total_msg_count") : 0;
				int totalUnreadCount = item.optInt("total_unread_par_count");

				String signTitle2 = String.format("共 %d 則留言，有 %d 則未讀", totalMsgCount, totalUnreadCount);

				signTitleText.setText(signTitle2);

				signSubtitleLayout.setVisibility(View.GONE);

				break;
			case "bringback_sch":
			case "learning_status_sch":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);

				signTitleText = listItem.findViewById(R.id.titleText);
				signSubtitleText = listItem.findViewById(R.id.subtitleText);
				signMsgLayout = listItem.findViewById(R.id.msgLayout);
				signSubtitleLayout = listItem.findViewById(R.id.subtitleLayout);

				int bringBackCount = item.optInt("bringback_count");
				int learningStatusCount = item.optInt("learning_status_count");
				List<StudentInfo> bringBackTotalInfos = StudentStore.getInstance(HMBookListActivity.this)
						.listByNames(classId.substring(0, 1), classId.substring(1, 3));

				// Take-home and learning-status summaries share this layout; only the filled-count
				// field differs.
				String bringTitle = String.format("共%d名學生，%d名已填寫", bringBackTotalInfos.size(), bringBackCount);

				if (libno.equals("learning_status_sch")) {
					bringTitle = String.format("共%d名學生，%d名已填寫", bringBackTotalInfos.size(), learningStatusCount);
				}

				signTitleText.setText(bringTitle);

				signSubtitleLayout.setVisibility(View.GONE);
				break;
			case "bringback_par":
			case "learning_status_par":
				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);

				signTitleText = listItem.findViewById(R.id.titleText);
				signSubtitleText = listItem.findViewById(R.id.subtitleText);
				signMsgLayout = listItem.findViewById(R.id.msgLayout);
				signSubtitleLayout = listItem.findViewById(R.id.subtitleLayout);

				// Builds one line per option. Checkbox options list their checked names joined by
				// 、 and are skipped when none is checked. Date and money options appear only when
				// checked. Checked names A and B under option X give X：A、B.
				JSONArray contentList = item.optJSONArray("content");
				String itemString = "";
				if (contentList != null) {
					for (int i = 0; i < contentList.length(); i++) {
						JSONObject obj = contentList.getJSONObject(i);
						String optionType = obj.optString("option_type");
						boolean checked = obj.optBoolean("checked");
						String descString = "";
						switch (optionType) {
							case "checkbox": // 選單選項
								String optionName = "";
								JSONArray options = obj.optJSONArray("options");
								if (options != null) {
									for (int j = 0; j < options.length(); j++) {
										JSONObject opt = options.getJSONObject(j);
										String name = opt.optString("name");
										boolean _checked = opt.optBoolean("checked");

										if (_checked) {
											if (optionName.isEmpty()) {
												optionName = name;
											} else {
												optionName = String.format("%s、%s", optionName, name);
											}
										}
									}
								}
								if (optionName.isEmpty()) {
									continue;
								}
								descString = String.format("%s：%s", obj.optString("option_name"), optionName);
								break;
							case "date": // 日期選項
								if (!checked) {
									continue;
								}
								descString = String.format("帶回%s，請於%s前繳回", obj.optString("option_name"), DateTools.formatWithPattern(obj.optString("date"),false, "7"));
								break;
							case "money": // 費用選項
								if (!checked) {
									continue;
								}
								descString = String.format("%s，找回%d元", obj.optString("option_name"), obj.optInt("money"));
								break;
						}
						if (itemString.isEmpty()) {
							itemString = descString;
						} else {
							itemString = String.format("%s\n%s", itemString, descString);
						}
					}
				}

				signTitleText.setText(itemString);


				signSubtitleLayout.setVisibility(View.GONE);
				signMsgLayout.setVisibility(View.GONE);
				break;
			case "temperature_par":
				JSONArray tempDataList = item.optJSONArray("temp_data_list");

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);

				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item_temperature_par, null);

				LinearLayout parLayout = listItem.findViewById(R.id.parLayout);
				LinearLayout teaLayout = listItem.findViewById(R.id.teaLayout);

				LinearLayout noDataLayout = listItem.findViewById(R.id.nonLayout);

				parLayout.removeAllViews();
				teaLayout.removeAllViews();

				String stdname = item.optString("stdname");
				String clsno = item.optString("clsno");
				String seatno = item.optString("seatno");
				boolean hot = item.optBoolean("hot");
				boolean isTempTea = false, isTempPar = false;

				LinearLayout tealistItem = null;

				// Teacher readings get one read-only row per entry that has a temperature_tea
				// value.
				teaLayout.setVisibility(View.VISIBLE);
				if (tempDataList != null) {
					for (int j = 0; j < tempDataList.length(); j++) {
						String tempTea = tempDataList.optJSONObject(j).optString("temperature_tea");
						String timeTea = tempDataList.optJSONObject(j).optString("time_tea");

						timeTea = DateTools.formatWithPattern(timeTea, true, "4");

						if (!tempTea.equals("")) {
							isTempTea = true;

							View listItem1 = inflater.inflate(R.layout.models_temp_reply_list_item2, null);
							tealistItem = (LinearLayout) listItem1.findViewById(R.id.tealistItem);
							teaLayout.addView(tealistItem);
							LinearLayout.LayoutParams childLinePara1 = (LinearLayout.LayoutParams) tealistItem.getLayoutParams();
							childLinePara1.setMargins(0, 20, 0, 0);

							TextView teaTempTimeText = (AlleTextView) tealistItem.findViewById(R.id.teaTimeText);
							TextView teaText = (AlleTextView) tealistItem.findViewById(R.id.teaText);
							AlleTextView teaLibText = (AlleTextView) tealistItem.findViewById(R.id.teaLibText);
							AlleTextView teaTempText = (AlleTextView) tealistItem.findViewById(R.id.teaTempText);

							ImageView teaEditBtn = (ImageView) tealistItem.findViewById(R.id.teaEditBtn);
							ImageView teaDeleteBtn = (ImageView) tealistItem.findViewById(R.id.teaDeleteBtn);

							teaTempTimeText.setText(timeTea);
							teaText.setText("導師量測");
							teaLibText.setVisibility(View.VISIBLE);
							// 37.5 or more is tagged as fever, anything lower as normal. A teacher
							// reading of 0 hides the number.
							if (Double.parseDouble(tempTea) >= 37.5) {
								teaLibText.setText("發燒");
								teaLibText.setBackgroundResource(R.drawable.pub_bg_red6);
								teaTempText.setVisibility(View.VISIBLE);
							} else {
								teaLibText.setText("正常");
								teaLibText.setBackgroundResource(R.drawable.pub_bg_yellow);

								if (Double.parseDouble(tempTea) == 0) {
									teaTempText.setVisibility(View.GONE);
								} else {
									teaTempText.setVisibility(View.VISIBLE);
								}
							}
							teaTempText.setText(tempTea.concat("°C"));

							teaEditBtn.setVisibility(View.GONE);
							teaDeleteBtn.setVisibility(View.GONE);
						}
					}
				} else {
					teaLayout.setVisibility(View.GONE);
				}

				LinearLayout parlistItem = null;

				parLayout.setVisibility(View.VISIBLE);
				if (tempDataList != null) {
					for (int j = 0; j < tempDataList.length(); j++) {
						String tempPar = tempDataList.optJSONObject(j).optString("temperature_par");
						String timePar = tempDataList.optJSONObject(j).optString("time_par");
						String timeParText = DateTools.formatWithPattern(timePar, true, "4");
						// The record id defaults to 0 when missing; showTempPicker treats 0 as a
						// new reading.
						final int id = tempDataList.optJSONObject(j).optInt("id", 0);

						if (!tempPar.equals("")) {
							isTempPar = true;

							View listItem1 = inflater.inflate(R.layout.models_temp_reply_list_item3, null);
							parlistItem = (LinearLayout) listItem1.findViewById(R.id.parlistItem);
							parLayout.addView(parlistItem);
							LinearLayout.LayoutParams childLinePara2 = (LinearLayout.LayoutParams) parlistItem.getLayoutParams();
							childLinePara2.setMargins(0, 20, 0, 0);

							AlleTextView parTimeText = (AlleTextView) parlistItem.findViewById(R.id.parTimeText);
							TextView parText = (AlleTextView) parlistItem.findViewById(R.id.parText);
							AlleTextView parLibText = (AlleTextView) parlistItem.findViewById(R.id.parLibText);
							TextView parTempText = (AlleTextView) parlistItem.findViewById(R.id.parTempText);

							ImageView parEditBtn = (ImageView) parlistItem.findViewById(R.id.parEditBtn);
							ImageView parDeleteBtn = (ImageView) parlistItem.findViewById(R.id.parDeleteBtn);

							// The time label edits the time, the edit button the temperature.
							// Delete removes the record after a rapid-click guard and sends
							// today's date, not nowDate, with classId.
							parTimeText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showTimePicker(item, id, tempPar, timePar);
								}
							});
							parEditBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showTempPicker(item, id, timePar);
								}
							});
							parDeleteBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (app.isRapidClick()) return;
									JSONObject para = new JSONObject();
									try {
										para.put("method", "deleteTemperature");
										para.put("id", id);
										para.put("date", DateTools.currentTimestamp(8));
										para.put("clsno", classId);
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
									sendDeleteTemperature(para);
								}
							});

							parTimeText.setText(timeParText);
							parText.setText("家長量測");
							parLibText.setVisibility(View.VISIBLE);
							if (Double.parseDouble(tempPar) >= 37.5) {
								parLibText.setText("發燒");
								parLibText.setBackgroundResource(R.drawable.pub_bg_red6);
							} else {
								parLibText.setText("正常");
								parLibText.setBackgroundResource(R.drawable.pub_bg_yellow);
							}
							parTempText.setText(tempPar.concat("°C"));

							// Edit and delete appear only when the parent temperature switch is
							// on.
							if (!tempParEnabled) {
								parEditBtn.setVisibility(View.GONE);
								parDeleteBtn.setVisibility(View.GONE);
							} else {
								parEditBtn.setVisibility(View.VISIBLE);
								parDeleteBtn.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				// The no-data block shows only when neither loop produced a row.
				if (!(isTempPar || isTempTea)) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.GONE);
				}

				break;
			case "temperature_tea":
				TextView doneText2 = null;
				TextView doneText3 = null;
				TextView yetText2 = null;
				TextView yetText3 = null;
				TextView parText = null;

				listItem = inflater.inflate(R.layout.models_hm_book_list_child_item_temperature, null);

				doneText2 = (AlleTextView) listItem.findViewById(R.id.doneText);
				doneText3 = (AlleTextView) listItem.findViewById(R.id.doneText2);
				yetText2 = (AlleTextView) listItem.findViewById(R.id.yetText);
				yetText3 = (AlleTextView) listItem.findViewById(R.id.yetText2);
				parText = (AlleTextView) listItem.findViewById(R.id.parText);

				// These switches come from the row data, not from getText. The teacher count shows
				// only with the teacher switch on. Without the parent switch, the teacher label
				// drops its leading slash.
				boolean tempParEnable = item.optBoolean("clm2_temp_par_enable");
				boolean tempTeaEnable = item.optBoolean("clm2_temp_tea_enable");

				int temperature_par_count = item.optInt("temperature_par_count");
				int temperature_tea_count = item.optInt("temperature_tea_count");

				// 填寫狀況

				doneText2.setText(String.format("%d位", temperature_par_count));

				if (tempTeaEnable) {
					yetText2.setVisibility(View.VISIBLE);
					yetText3.setVisibility(View.VISIBLE);
					doneText3.setVisibility(View.VISIBLE);
					yetText2.setText(" / 導師已量測");
					doneText3.setText(String.format("%d位", temperature_tea_count));
				} else {
					yetText2.setVisibility(View.GONE);
				}

				if (tempParEnable) {
					doneText2.setVisibility(View.VISIBLE);
					parText.setVisibility(View.VISIBLE);
				} else {
					doneText2.setVisibility(View.GONE);
					parText.setVisibility(View.GONE);
					if (tempTeaEnable) {
						yetText2.setText("導師已量測");
					}
				}

				break;
		}

		layout.addView(listItem);
	}

	/**
	 * Opens the detail dialog for one medicine record and stores it in dialog for later dismissal.
	 * Student info comes from StudentStore by stdid. If it is missing, an error alert appears
	 * instead, and its confirm closes the screen. Which blocks show depends on role and on status
	 * "0" (pending) or "1" (done).
	 */
	private void showMedicineDetail(final JSONObject item) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_medicine_detail, null);

		dialog = new AlertDialog.Builder(this).create();

		dialog.setView(view);

		RoundedImageView headshot = view.findViewById(R.id.headshot);
		AlleTextView nameText = view.findViewById(R.id.nameText);
		AlleTextView clsText = view.findViewById(R.id.clsText);
		AlleTextView statusText = view.findViewById(R.id.statusText);

		// 本身
		TextView timeText = view.findViewById(R.id.timeText);
		TextView memoText = view.findViewById(R.id.memoText);
		AlleTextView sendBtn = view.findViewById(R.id.sendBtn);
		AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);

		// 回復
		TextView replyTimeText = view.findViewById(R.id.replyTimeText);
		TextView replyTeanameText = view.findViewById(R.id.replyTeanameText);
		AlleTextView libText = view.findViewById(R.id.libText);
		TextView replyText = view.findViewById(R.id.replyText);

		LinearLayout teaLayout = view.findViewById(R.id.teaLayout);
		LinearLayout replyLayout = view.findViewById(R.id.replyLayout);
		LinearLayout detailLayout = view.findViewById(R.id.detailLayout);
		LinearLayout btnLayout = view.findViewById(R.id.btnLayout);

		LinearLayout picBtn = view.findViewById(R.id.picBtn);
		LinearLayout editBtn = view.findViewById(R.id.editBtn);
		LinearLayout parEditBtn = view.findViewById(R.id.parEditBtn);
		LinearLayout parDelBtn = view.findViewById(R.id.parDelBtn);

		TagFlowLayout flowLayout = view.findViewById(R.id.flowLayout);

		ImageView parPic = view.findViewById(R.id.parPic);
		ImageView teaPic = view.findViewById(R.id.teaPic);

		String status = item.optString("status"); //0=處理中 1=已完成
		int stdId = item.optInt("stdid");

		StudentInfo stdInfo = StudentStore.getInstance(this).findById(stdId);

		if (stdInfo == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage("找不到對應的學生資料")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onCancel();
						}
					})
					.show();
			return;
		}

		String grade = stdInfo.getGrade();
		String clsno = stdInfo.getClassNo();
		String stdClassId = grade.concat(clsno);
		String seatNo = stdInfo.getSeatNo(); //座號
		// The class label is the cached class name for grade plus class number, then the seat
		// number.
		String classLabel = String.format("%s %s號", CourseCache.getInstance(this).getClassName(stdClassId), seatNo);


		boolean isOverdue = item.optBoolean("isOverdue");
		String time = item.optString("time");

		String formattedTime = DateTools.formatTime(time);

		String memo = item.optString("memo"); //說明
		String parIcon = item.optString("photo");
		String photo = app.getTargetUrlBase().concat(parIcon);

		String replyIcon = item.optString("reply_photo");
		String reply_photo = app.getTargetUrlBase().concat(replyIcon);

		String replyContent = item.optString("reply_content"); //回復內容
		String teacher = String.format("%s %s", item.optString("reply_teaname"), item.optString("reply_posname"));

		String replyTime = item.optString("reply_time"); //老師回復時間
		replyTime = DateTools.formatWithPattern(replyTime, false, "8");

		String meal = item.optString("meal");

		//顯示大頭貼,姓名,班級座號
		PersonalPhotoLoader.showStudentPhoto(headshot, account.getSchno(), stdId);
		nameText.setText(stdInfo.getName());
		clsText.setText(classLabel);

		if (TextUtil.matches("[0-9]{4}", time)) {
			timeText.setText(formattedTime);
		} else {
			timeText.setText(time);
		}

		memoText.setText(memo); //說明

		if (!parIcon.equals("")) {
			Glide.with(this).load(photo).into(parPic); //照片
			parPic.setVisibility(View.VISIBLE);
		} else {
			parPic.setVisibility(View.GONE);
		}

		if (meal.equals("0")) {
			libText.setText("飯前");
			libText.setBackgroundResource(R.drawable.pub_bg_orange3);
		} else {
			libText.setText("飯後");
			libText.setBackgroundResource(R.drawable.pub_bg_blue8);
		}

		if (!replyIcon.equals("")) {
			Glide.with(this).load(reply_photo).into(teaPic);
			teaPic.setVisibility(View.VISIBLE);
		} else {
			teaPic.setVisibility(View.GONE);
		}

		replyText.setText(replyContent); //回復內容

		// Pending records show as overdue or waiting; any other status shows as done.
		if (status.equals("0")) {
			if (isOverdue) {
				statusText.setText("已逾期");
				statusText.setTextColor(Color.parseColor("#fd6363"));
			} else {
				statusText.setText("待處理");
				statusText.setTextColor(Color.parseColor("#818181"));
			}
		} else {
			statusText.setText("已完成");
			statusText.setTextColor(Color.parseColor("#13b5bc"));
		}

		// Teachers see the reply form while a record is pending, and the finished detail when
		// done. Other roles get edit and delete only while pending, and the teacher block only
		// when done.
		if (account.getRole().equals("sch")) { // 教師模式
			if (status.equals("1")) {
				teaLayout.setVisibility(View.VISIBLE);
				replyLayout.setVisibility(View.GONE);
				detailLayout.setVisibility(View.VISIBLE);
				btnLayout.setVisibility(View.GONE);
			} else {
				teaLayout.setVisibility(View.VISIBLE);
				replyLayout.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.GONE);
				btnLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (status.equals("0")) {
				parEditBtn.setVisibility(View.VISIBLE);
				parDelBtn.setVisibility(View.VISIBLE);
			}
			editBtn.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);

			if (status.equals("1")) {
				teaLayout.setVisibility(View.VISIBLE);
				replyLayout.setVisibility(View.GONE);
				detailLayout.setVisibility(View.VISIBLE);
			} else {
				teaLayout.setVisibility(View.GONE);
			}
		}

		replyTimeText.setText(replyTime); //老師回復時間
		replyTeanameText.setText(teacher); //回復老師

		//編輯用藥紀錄
		parEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit starts MedicineNewActivity with request 233. An OK result closes this
				// dialog and reloads the list.
				Intent intent = new Intent(HMBookListActivity.this, MedicineNewActivity.class);
				intent.putExtra("data", item.toString());
				intent.putExtra("isEdit", true);
				startActivityForResult(intent, 233);
			}
		});

		//刪除用藥紀錄
		parDelBtn.setOnClickListener(new DeleteClickListener(this, item));

		dialog.show();
	}

	/**
	 * Asks for confirmation, then deletes the record through sendUuid using the item's id field.
	 * Cancelling does nothing.
	 */
	class DeleteClickListener implements View.OnClickListener {
		private Context context;
		private JSONObject item;

		public DeleteClickListener(Context ctx, JSONObject item) {
			this.context = ctx;
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.notice)
					.setMessage("刪除後無法復原，是否刪除？")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							try {
								sendUuid(item.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
	}

	/**
	 * Lists temperatures from buildTempOptions and sends the choice for the parent's student. An
	 * id of 0 means a new reading. Any other id also sends med_date, plus med_time taken from
	 * timePar without colons.
	 */
	private void showTempPicker(JSONObject item1, final int id, final String timePar) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("請選擇體溫")
				.setItems(buildTempOptions(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (app.isRapidClick()) return;
						JSONObject para = new JSONObject();
						try {
							para.put("date", nowDate);
							para.put("clsno", account.getClsno());
							JSONArray stds = new JSONArray();

							JSONObject core = new JSONObject();
							// Sends the label without its unit, so "36.5°C" sends 36.5.
							core.put("temperature", tempOptions[which].replace("°C", ""));
							core.put("stdid", Integer.parseInt(account.getParStdid()));
							if (id != 0) {
								core.put("id", id);
								core.put("med_date", nowDate);
								core.put("med_time", DateTools.formatWithPattern(timePar, true, "4").replace(":", ""));
							}
							stds.put(core);

							para.put("stds", stds);
							para.put("multiple", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						AppLog.log(logTag, "insert params = " + para);

						sendInsertTemperature(para);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Prefills a 24-hour picker from timePar. On set, it writes id, date, time and temperature
	 * into item1 in place, drops temperature_tea, and sends item1 as the only entry of stds. A
	 * parsing failure is only printed, and no picker opens.
	 */
	private void showTimePicker(final JSONObject item1, final int id, final String tempPar, String timePar) {
		if (!tempParEnabled) return;

		try {
			DateTools dt = new DateTools();
			dt.parse2(timePar);
			int hour = Integer.parseInt(dt.getHour());
			int minute = Integer.parseInt(dt.getMinute());

			TimePickerDialog timePicker = new TimePickerDialog(HMBookListActivity.this, TimePickerDialog.THEME_HOLO_LIGHT,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if (app.isRapidClick()) return;
							// Pads to two digits, so hour 9 and minute 5 give med_time 0905.
							String ofHour = hourOfDay / 10 == 0 ? String.format("0%s", hourOfDay) : String.format("%s", hourOfDay);
							String ofMinute = minute / 10 == 0 ? String.format("0%s", minute) : String.format("%s", minute);

							JSONObject para = new JSONObject();
							try {
								para.put("date", nowDate);
								para.put("clsno", account.getClsno());
								JSONArray stds = new JSONArray();

								item1.put("id", id);
								item1.put("med_date", nowDate);
								item1.put("med_time", String.format("%s%s", ofHour, ofMinute));
								item1.put("temperature", tempPar);
								item1.remove("temperature_tea");

								stds.put(item1);

								para.put("stds", stds);
								para.put("multiple", "1");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							AppLog.log(logTag, "insert params = " + para);

							sendInsertTemperature(para);
						}
					}, hour, minute, true);
			timePicker.setTitle("請選擇時間");
			timePicker.show();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast on the UI thread, then opens the file. From Android Q on, the path is parsed
	 * as a Uri; before that, it is turned into a File.
	 */
	@Override
	public void onDownloadComplete(JSONObject file, String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(HMBookListActivity.this, "下載完成", Toast.LENGTH_LONG).show();

				AppLog.log(logTag, "path = " + path);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Uri uri = Uri.parse(path);
					FilePicker.openUri(HMBookListActivity.this, uri);
				} else {
					File file = null;
					try {
						file = FilePicker.toFile(path);
						FilePicker.openFile(HMBookListActivity.this, file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * One card per entry in items. Each bind stamps a libno code onto the child objects, changing
	 * the shared JSON, and rebuilds the card's child rows through buildChildItem.
	 */
	class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final Context context;

		public GroupAdapter(Context ctx) {
			this.inflater = LayoutInflater.from(ctx);
			this.context = ctx;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.models_hm_book_list_group_item, parent, false);
			return new GroupViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final JSONObject item = items.get(position);
			JSONArray jsonArray;
			GroupViewHolder vHolder = (GroupViewHolder) holder;
			try {
				String hm_type = item.has("hm_type") ? item.getString("hm_type") : "";
				String hm_name = item.has("hm_name") ? item.getString("hm_name") : "";
				jsonArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();

				// Recycled holders keep their old visibility, so optional parts are hidden first
				// and each case shows what it needs.
				vHolder.msgLayout.setVisibility(View.GONE);
				vHolder.msgListView.setVisibility(View.GONE);
				vHolder.newBtn.setVisibility(View.GONE);

				switch (hm_type) {
					// Messages become 05 rows in the nested list, shown only while replyExpanded.
					// Teacher notices in list become 02 rows.
					case "communicate": {
						JSONArray messages = item.has("messages") ? item.getJSONArray("messages") : new JSONArray();
						jsonArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject obj = messages.getJSONObject(i);
							obj.put("libno", "05");
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							obj.put("libno", "02");
						}
						vHolder.iconView.setImageResource(R.drawable.icon_tea);
						vHolder.msgLayout.setVisibility(View.VISIBLE);
						vHolder.msgListView.setVisibility(View.VISIBLE);
						String title = String.format("有%d則留言", messages.length());
						vHolder.countText.setText(title);

						vHolder.msgLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles every communicate card at once and rebinds all cards.
								replyExpanded = !replyExpanded;
								adapter.notifyDataSetChanged();
							}
						});
						if (replyExpanded) {
							vHolder.msgListView.setAdapter(new ChildAdapter(context, messages));
						} else {
							vHolder.msgListView.setAdapter(new ChildAdapter(context, new JSONArray()));
						}
						HomePageRecyclerViewAdapter.setListViewHeightBasedOnChildren(vHolder.msgListView);
						break;
					}
					case "remind":
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							obj.put("libno", "02");
						}

						vHolder.iconView.setImageResource(R.drawable.icon_exclamation_mark);
						break;
					case "homework":
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							obj.put("libno", "01");
						}

						vHolder.iconView.setImageResource(R.drawable.icon_note);
						break;
					// The summary object under data becomes a 04 row, appended after any list
					// entries.
					case "signback": {
						JSONObject obj = item.has("data") ? item.getJSONObject("data") : new JSONObject();
						obj.put("libno", "04");

						jsonArray.put(obj);

						vHolder.iconView.setImageResource(R.drawable.icon_comment_blue);
						break;
					}
					// Parents see only their own student's messages. Teachers get one parmsg_tea
					// summary. Other roles get no rows.
					case "parmsg":
						jsonArray = new JSONArray();
						if (account.getRole().equals("par")) {
							JSONArray list = item.has("list") ? item.getJSONArray("list") : new JSONArray();
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								obj.put("libno", "05");

								int objStdId = obj.getInt("stdid");

								// Each parent sees only messages for their own student, compared
								// as numbers so that forms like "007" match 7.
								if (objStdId == Integer.parseInt(account.getParStdid())) {
									jsonArray.put(obj);
								}
							}
							vHolder.msgLayout.setVisibility(View.VISIBLE);
						} else if (account.getRole().equals("sch")) {
							JSONObject obj = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj.put("libno", "parmsg_tea");
							jsonArray.put(obj);
						}

						vHolder.iconView.setImageResource(R.drawable.icon_comment_blue_sqaure);
						break;
					// Teachers get the 06 summary. Parents get each record as a 07 row, plus an
					// add button whose screen returns with request 1006.
					case "medicine":
						if (account.getRole().equals("sch")) { // 教師端
							JSONObject obj = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj.put("libno", "06");
							jsonArray.put(obj);
						} else if (account.getRole().equals("par")) { // 家長端
							vHolder.newBtn.setVisibility(View.VISIBLE);
							vHolder.newBtnText.setText("新增");
							jsonArray = new JSONArray();
							JSONArray list = item.has("list") ? item.getJSONArray("list") : new JSONArray();
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								obj.put("libno", "07");
								jsonArray.put(obj);
							}

							vHolder.newBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, MedicineNewActivity.class);
									startActivityForResult(intent, 1006);
								}
							});
						}

						AppLog.log(logTag, "jsonArray = " + jsonArray);

						vHolder.iconView.setImageResource(R.drawable.icon_medicine_blue);
						break;
					case "temperature":
						JSONObject obj = item.has("data") ? item.getJSONObject("data") : new JSONObject();
						if (account.getRole().equals("sch")) {
							obj.put("libno", "temperature_tea");
						} else if (account.getRole().equals("par")) {
							obj.put("libno", "temperature_par");

							// No add button for days after today. Otherwise the button appears
							// only with the parent switch on, and opens showTempPicker as a new
							// reading (id 0).
							if (DateTools.isBefore(DateTools.currentTimestamp(8), nowDate)) {
								vHolder.newBtn.setVisibility(View.GONE);
							} else {
								if (tempParEnabled) {
									vHolder.newBtn.setVisibility(View.VISIBLE);
									vHolder.newBtnText.setText("量體溫");
									vHolder.newBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											showTempPicker(obj, 0, null);
										}
									});
								} else {
									vHolder.newBtn.setVisibility(View.GONE);
								}
							}
						}

						jsonArray.put(obj);

						vHolder.iconView.setImageResource(R.drawable.icon_thermometer);
						break;
					// Take-home and learning-status cards pick the sch or par row by role; other
					// roles get no row.
					case "bringback": {
						if (account.getRole().equals("sch")) { // 教師端
							JSONObject obj2 = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj2.put("libno", "bringback_sch");
							jsonArray.put(obj2);
						} else if (account.getRole().equals("par")) { // 家長端
							JSONObject obj2 = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj2.put("libno", "bringback_par");
							jsonArray.put(obj2);
						}

						vHolder.iconView.setImageResource(R.drawable.icon_bag_blue);
						break;
					}
					case "learning_status": {
						if (account.getRole().equals("sch")) { // 教師端
							JSONObject obj2 = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj2.put("libno", "learning_status_sch");
							jsonArray.put(obj2);
						} else if (account.getRole().equals("par")) { // 家長端
							JSONObject obj2 = item.has("data") ? item.getJSONObject("data") : new JSONObject();
							obj2.put("libno", "learning_status_par");
							jsonArray.put(obj2);
						}

						vHolder.iconView.setImageResource(R.drawable.icon_smile_blue);
						break;
					}
				}

				vHolder.titleText.setText(hm_name);
				// Child rows are rebuilt from scratch. A row that throws is skipped, and the rest
				// still show.
				vHolder.listLayout.removeAllViews();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item1 = jsonArray.getJSONObject(i);
					try {
						buildChildItem(vHolder.listLayout, item1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Holds a card's views and sets their click handlers once, at creation. The secret comment
		 * button uses messageEnabled as it stands when the holder is created.
		 */
		class GroupViewHolder extends RecyclerView.ViewHolder {
			ImageView iconView;
			AlleTextView titleText;
			ListView listView;
			CardView cardView;

			LinearLayout msgLayout;
			AlleTextView countText;
			ListView msgListView;

			//家長留言按鈕
			LinearLayout pubCommentBtn;
			LinearLayout secretCommentBtn;

			LinearLayout listLayout;

			LinearLayout newBtn;
			AlleTextView newBtnText;

			GroupViewHolder(View itemView) {
				super(itemView);

				iconView = (ImageView) itemView.findViewById(R.id.icon);
				titleText = (AlleTextView) itemView.findViewById(R.id.title);
				listView = (ListView) itemView.findViewById(R.id.listview);
				cardView = (CardView) itemView.findViewById(R.id.cardview);

				msgLayout = (LinearLayout) itemView.findViewById(R.id.msgLayout);
				countText = (AlleTextView) itemView.findViewById(R.id.countText);
				msgListView = (ListView) itemView.findViewById(R.id.msglistview);

				pubCommentBtn = (LinearLayout) itemView.findViewById(R.id.pubCommentBtn);
				secretCommentBtn = (LinearLayout) itemView.findViewById(R.id.secretCommentBtn);

				listLayout = (LinearLayout) itemView.findViewById(R.id.listLayout);

				newBtn = (LinearLayout) itemView.findViewById(R.id.newBtn);
				newBtnText = (AlleTextView) itemView.findViewById(R.id.newBtnText);

				// The secret comment button shows only for parents whose school number does not
				// start with 17 and whose class has messages on. INVISIBLE keeps its space in the
				// layout.
				if (account.getRole().equals("par")) {
					if (account.getSchno().startsWith("17")) {
						secretCommentBtn.setVisibility(View.INVISIBLE);
					} else {
						if (messageEnabled) {
							secretCommentBtn.setVisibility(View.VISIBLE);
						} else {
							secretCommentBtn.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					secretCommentBtn.setVisibility(View.INVISIBLE);
				}

				// Opens HMBookEditActivity in replyToTea mode with request 1991, which reloads the
				// list on return.
				secretCommentBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HMBookListActivity.this, HMBookEditActivity.class);
						intent.putExtra("nowDate", nowDate);
						intent.putExtra("method", "replyToTea");
						startActivityForResult(intent, 1991);
					}
				});

				// Only parents toggle the bottom comment panel.
				pubCommentBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (account.getRole().equals("par")) {
							commentsExpanded = !commentsExpanded;
							if (commentsExpanded) {
								showCommentPanel();
							} else {
								hideCommentPanel();
							}
						}
					}
				});

				cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A position of -1 (no position, during layout changes) is ignored.
						if (getAdapterPosition() < 0) return;
						if (account.getRole().equals("sch")) {
							// Outside mode "4", a teacher whose CourseCache lacks this class gets
							// a notice and no navigation.
							if (!appMode.equals("4") && !CourseCache.getInstance(HMBookListActivity.this).containsId(account.getUserid(), classId)) {
								Toast.makeText(HMBookListActivity.this, "本功能開放對象：管理權、班級導師，謝謝", Toast.LENGTH_LONG).show();
								return;
							}

							// The card type picks the detail screen. Signback, parmsg and the
							// take-home types pass the entry through SchoolApp.setUserProfile
							// rather than the intent.
							JSONObject item = items.get(getAdapterPosition());
							String hm_type = item.optString("hm_type");
							if ("medicine".equals(hm_type)) {
								Intent intent = new Intent(HMBookListActivity.this, MedicineListActivity.class);
								intent.putExtra("nowDate", nowDate);
								intent.putExtra("classid", classId);
								intent.putExtra("isCls", true);
								startActivityForResult(intent, 1006);
							}

							if ("temperature".equals(hm_type)) {
								Intent intent = new Intent(HMBookListActivity.this, TempReplyListActivity.class);
								intent.putExtra("nowDate", nowDate);
								intent.putExtra("classid", classId);
								startActivityForResult(intent, 1003);
							}

							if ("signback".equals(hm_type)) {
								SchoolApp.getInstance().setUserProfile(item);
								Intent intent = new Intent(HMBookListActivity.this, HMBookSignListActivity.class);
								intent.putExtra("nowDate", nowDate);
								intent.putExtra("classid", classId);
								startActivity(intent);
							}

							if ("parmsg".equals(hm_type)) {
								SchoolApp.getInstance().setUserProfile(item);
								Intent intent = new Intent(HMBookListActivity.this, HMBookReplyListActivity.class);
								intent.putExtra("nowDate", nowDate);
								intent.putExtra("classid", classId);
								startActivity(intent);
							}

							if ("bringback".equals(hm_type) || "learning_status".equals(hm_type)) {
								SchoolApp.getInstance().setUserProfile(item);
								Intent intent = new Intent(HMBookListActivity.this, HMBookKindergartenListActivity.class);
								intent.putExtra("nowDate", nowDate);
								intent.putExtra("classid", classId);
								startActivity(intent);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Adapter for the message list inside a communicate card. Its items field is the message
	 * JSONArray and hides the activity's items list within this class. Only rows stamped 05 are
	 * bound.
	 */
	class ChildAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final JSONArray items;
		private final SchoolApp app = SchoolApp.getInstance();

		public ChildAdapter(Context ctx, JSONArray items) {
			this.inflater = LayoutInflater.from(ctx);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View viewConvert, ViewGroup viewGroup) {
			ReplyViewHolder holder;
			String libno;
			try {
				JSONObject obj = items.getJSONObject(position);
				libno = obj.has("libno") ? obj.getString("libno") : "";
				switch (libno) {
					case "05": // 家長留言
						// Holder pattern: a new row stores its views in the tag, and a recycled
						// row reads them back.
						if (viewConvert == null) {
							holder = new ReplyViewHolder();
							viewConvert = inflater.inflate(R.layout.models_hm_book_list_child_item5, viewGroup, false);
							holder.titleText = viewConvert.findViewById(R.id.titleText);
							holder.subtitleText = viewConvert.findViewById(R.id.subtitleText);
							holder.timeText = viewConvert.findViewById(R.id.timeText);
							holder.replyBtn = viewConvert.findViewById(R.id.replyBtn);
							holder.picView = viewConvert.findViewById(R.id.picView);

							viewConvert.setTag(holder);
						} else {
							holder = (ReplyViewHolder) viewConvert.getTag();
						}

						String content = obj.has("content") ? obj.getString("content") : ""; // 留言內容
						String rplytime = obj.has("rplytime") ? obj.getString("rplytime") : ""; // 留言時間
						String parLibno = obj.has("parlibno") ? obj.getString("parlibno") : ""; // 訊息留言者稱謂代碼
						String title;
						switch (parLibno) {
							case "1":
								title = "爸爸";
								break;
							case "2":
								title = "媽媽";
								break;
							default:
								title = "家長";
								break;
						}
						String name = String.format("%s的%s", obj.has("stdname") ? obj.getString("stdname") : "", title);
						String timeAgo = DateTools.timeAgo(rplytime);

						holder.titleText.setText(name);
						holder.subtitleText.setText(content);
						holder.timeText.setText(timeAgo);

						// The reply button is hidden for anyone but teachers.
						if (!account.getRole().equals("sch")) {
							holder.replyBtn.setVisibility(View.GONE);
						}
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return viewConvert;
		}

		class ReplyViewHolder {
			AlleTextView titleText;
			AlleTextView subtitleText;
			AlleTextView timeText;
			AlleTextView replyBtn;
			ImageView picView;
		}
	}
}
