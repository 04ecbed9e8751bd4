/*
 * Android screen that creates or edits a saved recipient group, where each row names a role plus
 * optional area, city, school type, school, position, grade or class filters. On create it reads
 * edit mode, takes the existing group from SchoolApp's user profile in edit mode, builds the
 * toolbar and asks the server for option lists. When onSuccess receives getOption, parseOptions
 * fills parallel list/map pairs and turns the group's existing sendto entries into rows of
 * personList, which the inner adapter renders and lets the user delete. The add dialog appends
 * rows built from the chosen role and spinners. saveGroup posts the name and the rows' ids through
 * insertGroup, then sets RESULT_OK and finishes on success.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.askjeffreyliu.flexboxradiogroup.FlexBoxSingleCheckableGroup;

import app.api.AnnPushApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AppChannelGroupEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

	/**
	 * Keeps only the simple class name for logging: the text after the last dot, so
	 * "a.b.AppChannelGroupEditActivity" gives "AppChannelGroupEditActivity"; with no dot,
	 * lastIndexOf gives -1 and the whole name is kept.
	 */
	private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

	private RecyclerView recyclerView;
	private PersonAdapter adapter;
	private EditText groupNameEdit;
	private CardView addBtn;
	private CardView cancelBtn, confirmBtn;
	private AccountData accountData;
	private ProgressDialog progressDialog;
	private boolean isEdit;
	/**
	 * Starts as an empty object, so in add mode optString("group_name") yields "" and
	 * optJSONArray("sendto") yields null, which leaves the row list empty.
	 */
	private JSONObject groupData = new JSONObject();
	/**
	 * Sent by saveGroup only when isEdit is true.
	 */
	private String groupUuid = "";

	/**
	 * Each option list keeps the server's order and is indexed by spinner position in the add
	 * dialog; the matching map below holds the same objects keyed by value, used to rebuild
	 * display names for rows loaded from an existing group.
	 */
	private final ArrayList<JSONObject> schposList = new ArrayList<>();
	private final ArrayList<JSONObject> gradeList = new ArrayList<>();
	private final ArrayList<JSONObject> personBackupList = new ArrayList<>();
	/**
	 * Rows shown in the list, shared by the adapter, the add dialog, parseOptions and saveGroup;
	 * each holds ids plus *_name fields used only for display.
	 */
	private final ArrayList<JSONObject> personList = new ArrayList<>();
	private final ArrayList<JSONObject> areaList = new ArrayList<>();
	private final ArrayList<JSONObject> cityList = new ArrayList<>();
	private final ArrayList<JSONObject> schtypeList = new ArrayList<>();
	private final ArrayList<JSONObject> schoolList = new ArrayList<>();
	private final ArrayList<JSONObject> clsstdList = new ArrayList<>();
	/**
	 * Replaced as a whole by parseOptions; radio button ids in the add dialog are indexes into
	 * this array.
	 */
	private JSONArray roleList = new JSONArray();

	private final HashMap<String, JSONObject> roleMap = new HashMap<>();
	private final HashMap<String, JSONObject> schoolMap = new HashMap<>();
	private final HashMap<String, JSONObject> schposMap = new HashMap<>();
	private final HashMap<String, JSONObject> gradeMap = new HashMap<>();
	private final HashMap<String, JSONObject> areaMap = new HashMap<>();
	/**
	 * City and class maps are keyed by the int value, with the catch-all entry stored under key 0.
	 */
	private final HashMap<Integer, JSONObject> cityMap = new HashMap<>();
	private final HashMap<String, JSONObject> schtypeMap = new HashMap<>();
	private final HashMap<Integer, JSONObject> clsstdMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().addActivity(this);
		setContentView(R.layout.models_survey_group_edit);
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back (repeat count 0) is consumed and treated as cancel; repeats
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadIntentExtras() {
		// A missing extra means add mode.
		isEdit = getIntent().getBooleanExtra("isedit", false);
		if (isEdit) {
			// In edit mode the group to edit is the object SchoolApp's getUserProfile returns, and
			// its uuid is kept for saving.
			groupData = SchoolApp.getInstance().getUserProfile();
			groupUuid = groupData.optString("uuid");
		}
	}

	private void initData() {
		accountData = AccountRepository.getInstance(this).getAccount();
		adapter = new PersonAdapter(this);

		// Order matters: isEdit must be known before setupTopFragment picks the title, views must
		// be bound before listeners are attached and the name is filled in, and the adapter is
		// created first because bindViews attaches it.
		loadIntentExtras();
		bindViews();
		setupTopFragment();
		bindListeners();
		// Options arrive later; rows of an existing group appear only after they are parsed, while
		// the name is filled in right away.
		requestOptions();
		groupNameEdit.setText(groupData.optString("group_name")); // 新增時可能為空字串
	}

	private void bindViews() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		groupNameEdit = (EditText) findViewById(R.id.nameEdit);

		addBtn = (CardView) findViewById(R.id.addBtn);
		cancelBtn = (CardView) findViewById(R.id.cancelBtn);
		confirmBtn = (CardView) findViewById(R.id.confirmBtn);
	}

	private void bindListeners() {
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// showAddDialog can throw while reading roleList entries; the failure is only
				// printed and no dialog appears.
				try {
					showAddDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveGroup();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancel();
			}
		});
	}

	@Override
	public void onTabSelected(int index) {

	}

	@Override
	public void onCancel() {
		// Closes without setting a result, so the caller sees no RESULT_OK unless insertGroup
		// succeeded first.
		finish();
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public void onReset2() {
		// Reset from the toolbar is handled the same as cancel.
		onCancel();
	}

	// 將陣列中的資料放置於試窗物件中
	private void populateSpinner(ArrayList<JSONObject> androidArrayList, Spinner spinner) {
		// Names are placed in list order, so spinner position i always refers to element i of the
		// same list, which the add handler relies on; an entry without a name shows as an empty
		// string.
		String[] androidArray = new String[androidArrayList.size()];
		for (int i = 0; i < androidArrayList.size(); i++) {
			JSONObject jsonObject = androidArrayList.get(i);
			androidArray[i] = jsonObject.optString("name");
		}
		ArrayAdapter myAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, androidArray);
		spinner.setAdapter(myAdapter);
	}

	// 將Json中對應的option放置於相應的陣列中
	private void parseOptions(JSONObject json) throws JSONException {
		// 解析職別選單
		JSONArray arr = (json.has("schpos_list")) ? json.optJSONArray("schpos_list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject schpos = arr.getJSONObject(i);
			String value = schpos.optString("value");
			if (value.equals("")) {
				schpos.put("name", "全部職別");
			}
			schposMap.put(value, schpos);
			schposList.add(schpos);
		}

		// 解析年級選單
		arr = (json.has("grade_list")) ? json.optJSONArray("grade_list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject grade = arr.getJSONObject(i);
			String value = grade.optString("value");
			if (value.equals("")) {
				grade.put("name", "全部年級");
			}
			gradeMap.put(value, grade);
			gradeList.add(grade);
		}

		// 解析角色選單
		roleList = (json.has("role_list")) ? json.optJSONArray("role_list") : new JSONArray();
		for (int i = 0; i < roleList.length(); i++) {
			JSONObject role = roleList.getJSONObject(i);
			String value = role.optString("value");
			roleMap.put(value, role);
		}

		// 解析學校選單
		arr = json.optJSONArray("school_list");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject schoolJson = arr.getJSONObject(i);
				String schno = schoolJson.optString("value");
				if (schno.equals("")) {
					schoolJson.put("name", "全部學校");
				}
				schoolMap.put(schno, schoolJson);
				schoolList.add(schoolJson);
			}
		}

		// 解析區域選單
		arr = json.optJSONArray("area_list");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject areaJson = arr.getJSONObject(i);
				String area = areaJson.optString("value");
				if (area.equals("")) {
					areaJson.put("name", "全部行政區");
				}
				areaMap.put(area, areaJson);
				areaList.add(areaJson);
			}
		}

		// 解析城市選單
		arr = json.optJSONArray("city_list");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject cityJson = arr.getJSONObject(i);
				// City entries are keyed by their int value, except the one named "全部", which is
				// relabelled and stored under key 0 whatever its value, so lookups with a positive
				// city id never reach it.
				int cityId = cityJson.optInt("value");
				String name = cityJson.optString("name");
				if (name.equals("全部")) {
					cityJson.put("name", "全部鄉鎮市");
					cityId = 0;
				}
				cityMap.put(cityId, cityJson);
				cityList.add(cityJson);
			}
		}

		// 解析學制選單
		arr = json.optJSONArray("schtype_list");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject schtypetJson = arr.getJSONObject(i);
				String schtype = schtypetJson.optString("value");
				if (schtype.equals("")) {
					schtypetJson.put("name", "全部學制");
				}
				schtypeMap.put(schtype, schtypetJson);
				schtypeList.add(schtypetJson);
			}
		}

		// 解析班級選單
		arr = json.optJSONArray("clsstd_list");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject clsstdJson = arr.getJSONObject(i);
				int clsstd = clsstdJson.optInt("value");
				String name = clsstdJson.optString("name");
				// Class entries follow the city rule: the one named "全部" goes under key 0.
				if (name.equals("全部")) {
					clsstdJson.put("name", "全部");
					clsstd = 0;
				}
				clsstdMap.put(clsstd, clsstdJson);
				clsstdList.add(clsstdJson);
			}
		}

		// 將原本設置的資料載入到下方的清單中
		JSONArray longtermData = groupData.optJSONArray("sendto");
		if (longtermData != null) {
			for (int i = 0; i < longtermData.length(); i++) {
				try {
					JSONObject longtermTemp = longtermData.getJSONObject(i);
					JSONObject longtermJson = new JSONObject(longtermTemp.toString());
					String role = longtermTemp.optString("role");
					JSONObject roleValue = roleMap.get(role);
					String roleOpt = "";
					if (roleValue != null) {
						roleOpt = roleValue.optString("sub_option"); // 選取的角色中需要的次選單
						longtermJson.put("role_name", roleValue.optString("name"));
					}
					if (roleOpt.contains("school")) {
						String schoolId = longtermTemp.optString("schno");
						if (schoolId.length() > 0) {
							JSONObject value = schoolMap.get(schoolId);
							if (value != null) {
								longtermJson.put("school_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("area")) {
						String areaId = longtermTemp.optString("area_no");
						if (areaId.length() > 0) {
							JSONObject value = areaMap.get(areaId);
							if (value != null) {
								longtermJson.put("area_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("city")) {
						int cityId = longtermTemp.optInt("city_id");
						// City and class ids count only when positive; string ids count only when
						// non-empty.
						if (cityId > 0) {
							JSONObject value = cityMap.get(cityId);
							if (value != null) {
								longtermJson.put("city_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("schtype")) {
						String schtypeId = longtermTemp.optString("schtype");
						if (schtypeId.length() > 0) {
							JSONObject value = schtypeMap.get(schtypeId);
							if (value != null) {
								longtermJson.put("schtype_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("schpos")) { // 選單中有要顯示職別選單
						String schposId = longtermTemp.optString("pos_id");
						if (schposId.length() > 0) {
							JSONObject value = schposMap.get(schposId);
							if (value != null) {
								longtermJson.put("schpos_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("grade")) {
						String gradeId = longtermTemp.optString("grade");
						if (gradeId.length() > 0) {
							JSONObject value = gradeMap.get(gradeId);
							if (value != null) {
								longtermJson.put("grade_name", value.optString("name"));
							}
						}
					}
					if (roleOpt.contains("clsstd")) {
						int clsstdId = longtermTemp.optInt("stdid");
						if (clsstdId > 0) {
							JSONObject value = clsstdMap.get(clsstdId);
							if (value != null) {
								longtermJson.put("std_name", value.optString("name"));
							}
						}
					}
					personList.add(longtermJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			AppLog.d(logTag, "personList = " + personList);
			// One refresh after all rows are added.
			adapter.notifyDataSetChanged();
		}
	}

	private void setupTopFragment() {
		FragmentManager mFM = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFM.beginTransaction();
		// A toolbar already in the container, as after the activity is recreated, is replaced
		// rather than added a second time; both paths use commitAllowingStateLoss.
		Fragment fragment = mFM.findFragmentById(R.id.modeltopLayout);
		String titleName = (isEdit) ? "編輯常用群組" : "新增常用群組";
		if (fragment == null) {
			fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(titleName, 4));
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(titleName, 4));
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onSuccess(JSONArray para, String ApiName, JSONObject json) throws JSONException {
		AppLog.d(logTag, "ApiName = " + ApiName + " para = " + para);
		// Dispatches by API name; any other name is only logged.
		switch (ApiName) {
			case "getOption":
				parseOptions(json);
				break;

			case "insertGroup":
				// progressDialog was created by saveGroup before insertGroup was sent, so it is
				// set here.
				progressDialog.dismiss();
				setResult(Activity.RESULT_OK);
				onCancel();
				break;
		}
	}

	@Override
	public void onFailure(JSONObject json, String ApiName) {
		// The null check covers failures of getOption, which can arrive before any save has
		// created the dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		try {
			String message = (json.has("message")) ? json.getString("message") :
					getString(R.string.unkoown_error);
			// Keeps the text after the first colon: "E01:bad" gives "bad"; with no colon indexOf
			// gives -1, so the whole message stays.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAddDialog() throws JSONException {
		// Returns silently while SchoolApp reports clicks locked.
		if (SchoolApp.getInstance().isClickLocked())
			return;
		final LayoutInflater dialogInflater = LayoutInflater.from(this);
		View addView = dialogInflater.inflate(R.layout.dialog_app_channel_edit_person, null);
		AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
		myDialog.setView(addView);
		ImageView closeBtn = (ImageView) addView.findViewById(R.id.closeBtn);
		FlexBoxSingleCheckableGroup radioGroup = (FlexBoxSingleCheckableGroup) addView.findViewById(R.id.radioGroup);
		// One radio button per role, with id set to the role's index, so a checked id can be
		// turned back into its roleList entry.
		for (int i = 0; i < roleList.length(); i++) {
			JSONObject json = roleList.getJSONObject(i);
			String name = json.optString("name");
			RadioButton radioButton = new RadioButton(this);
			radioButton.setTextColor(Color.parseColor("#00586e"));
			radioButton.setText(name);
			radioButton.setId(i); // 將爆選選取時勾選的順序編號
			radioGroup.addView(radioButton);
		}
		AlleTextView schnameText = (AlleTextView) addView.findViewById(R.id.schnameText); // 將校名帶入至Text中
		Spinner spinner = (Spinner) addView.findViewById(R.id.spinner);
		Spinner areaSpinner = (Spinner) addView.findViewById(R.id.areaSpinner);
		Spinner citySpinner = (Spinner) addView.findViewById(R.id.citySpinner);
		Spinner schtypeSpinner = (Spinner) addView.findViewById(R.id.schtypeSpinner);
		Spinner schoolSpinner = (Spinner) addView.findViewById(R.id.schoolSpinner);
		CardView resetBtn = (CardView) addView.findViewById(R.id.resetBtn);
		CardView addDialogBtn = (CardView) addView.findViewById(R.id.addBtn);
		// Shows the school name taken from the stored account.
		schnameText.setText(accountData.getSchname());

		radioGroup.setOnCheckedChangeListener(new FlexBoxSingleCheckableGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(FlexBoxSingleCheckableGroup group, int checkedId) { // 勾選並執行option解析
				// All spinners are hidden first so that switching roles leaves only the ones the
				// new role's sub_option names. Each change repopulates them, resetting their
				// selection to the first entry.
				areaSpinner.setVisibility(View.GONE);
				citySpinner.setVisibility(View.GONE);
				schtypeSpinner.setVisibility(View.GONE);
				schoolSpinner.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				// With no valid check, optJSONObject returns null for an out-of-range index and
				// every spinner stays hidden.
				JSONObject role = roleList.optJSONObject(checkedId);
				if (role != null) {
					String roleOpt = role.optString("sub_option");
					if (roleOpt.contains("area")) {
						areaSpinner.setVisibility(View.VISIBLE);
						populateSpinner(areaList, areaSpinner);
					}
					if (roleOpt.contains("city")) {
						citySpinner.setVisibility(View.VISIBLE);
						populateSpinner(cityList, citySpinner);
					}
					if (roleOpt.contains("schtype")) {
						schtypeSpinner.setVisibility(View.VISIBLE);
						populateSpinner(schtypeList, schtypeSpinner);
					}
					if (roleOpt.contains("school")) {
						schoolSpinner.setVisibility(View.VISIBLE);
						populateSpinner(schoolList, schoolSpinner);
					}
					// Position, grade and class share one spinner; when a sub_option names more
					// than one of them, the list populated last (class, then grade, then position)
					// is the one shown.
					if (roleOpt.contains("schpos")) {
						spinner.setVisibility(View.VISIBLE);
						populateSpinner(schposList, spinner);
					}
					if (roleOpt.contains("grade")) {
						spinner.setVisibility(View.VISIBLE);
						populateSpinner(gradeList, spinner);
					}
					if (roleOpt.contains("clsstd")) {
						spinner.setVisibility(View.VISIBLE);
						populateSpinner(clsstdList, spinner);
					}
				}
			}
		});

		// The dialog is created before the button listeners because they dismiss it; the
		// transparent window background leaves only the inflated layout visible.
		final AlertDialog dialog = myDialog.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the check hides all sub-option spinners through the listener above.
				radioGroup.clearCheck(); // 勾選清除
			}
		});
		addDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The checked id is the role's roleList index; with nothing checked
					// optJSONObject gives null and no row is added, though the dialog still
					// closes.
					int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId(); // 獲取勾選的Id值
					JSONObject role = roleList.optJSONObject(checkedRadioButtonId);
					if (role != null) {
						String rolePos = role.optString("value");
						String roleOpt = role.optString("sub_option");
						JSONObject newLongtermJson = new JSONObject();
						// For each sub-option of the role, the spinner position picks the entry
						// from the matching list. A catch-all entry (empty value, or for city and
						// class a value not above 0) adds no key, so "all" is saved by leaving the
						// filter out. For example, area position 0 on an entry with value "" adds
						// neither area_no nor area_name.
						if (roleOpt.contains("area")) { // 選單中有要顯示行政區選單
							JSONObject areaJson = areaList.get(areaSpinner.getSelectedItemPosition());
							String areaId = areaJson.optString("value");
							if (!areaId.equals("")) {
								newLongtermJson.put("area_no", areaJson.opt("value"));
								newLongtermJson.put("area_name", areaJson.opt("name"));
							}
						}
						if (roleOpt.contains("city")) {
							JSONObject cityJson = cityList.get(citySpinner.getSelectedItemPosition());
							int cityId = cityJson.optInt("value");
							if (cityId > 0) {
								newLongtermJson.put("city_id", cityJson.opt("value"));
								newLongtermJson.put("city_name", cityJson.opt("name"));
							}
						}
						if (roleOpt.contains("schtype")) {
							JSONObject schtypeJson = schtypeList.get(schtypeSpinner.getSelectedItemPosition());
							String schtypeId = schtypeJson.optString("value");
							if (!schtypeId.equals("")) {
								newLongtermJson.put("schtype", schtypeJson.opt("value"));
								newLongtermJson.put("schtype_name", schtypeJson.opt("name"));
							}
						}
						if (roleOpt.contains("school")) { // 選單中有要顯示學校清單
							JSONObject schoolJson = schoolList.get(schoolSpinner.getSelectedItemPosition());
							String schoolId = schoolJson.optString("value");
							if (!schoolId.equals("")) {
								newLongtermJson.put("schno", schoolJson.opt("value"));
								newLongtermJson.put("school_name", schoolJson.opt("name"));
							}
						}
						if (roleOpt.contains("schpos")) { // 選單中有要顯示職別選單
							JSONObject schposJson = schposList.get(spinner.getSelectedItemPosition());
							String schposId = schposJson.optString("value");
							if (!schposId.equals("")) {
								newLongtermJson.put("pos_id", schposJson.opt("value"));
								newLongtermJson.put("schpos_name", schposJson.opt("name"));
							}
						}
						if (roleOpt.contains("grade")) {
							JSONObject gradeJson = gradeList.get(spinner.getSelectedItemPosition());
							AppLog.d(logTag, "data = " + gradeJson);
							String gradeId = gradeJson.optString("value");
							if (!gradeId.equals("")) {
								newLongtermJson.put("grade", gradeJson.opt("value"));
								newLongtermJson.put("grade_name", gradeJson.opt("name"));
							}
						}
						if (roleOpt.contains("clsstd")) {
							JSONObject clsstdJson = clsstdList.get(spinner.getSelectedItemPosition());
							AppLog.d(logTag, "data = " + clsstdJson);
							int clsstdId = clsstdJson.optInt("value");
							if (clsstdId > 0) {
								newLongtermJson.put("stdid", clsstdJson.opt("value"));
								newLongtermJson.put("std_name", clsstdJson.opt("name"));
							}
							// The account's class id is added whenever the role has a class
							// sub-option, even when the class choice is the catch-all.
							newLongtermJson.put("clsno", accountData.getProClassid());
						}
						newLongtermJson.put("role", rolePos);
						newLongtermJson.put("role_name", role.opt("name"));
						// The row keeps display names alongside ids; saveGroup later copies only
						// the ids.
						personList.add(newLongtermJson);
					}
					adapter.notifyDataSetChanged();
					AppLog.d(logTag, "personList = " + personList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog closes whether or not a row was added or an error was printed.
				dialog.dismiss();
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected void requestOptions() {
		// Each option category to fetch is flagged with "1"; the returned lists are parsed only
		// when onSuccess handles getOption.
		JSONObject json = new JSONObject();
		try {
			json.put("area", "1");
			json.put("city", "1");
			json.put("role", "1");
			json.put("relation", "1");
			json.put("schtype", "1");
			json.put("school", "1");
			json.put("grade", "1");
			json.put("schpos", "1");
			json.put("return_type", "webapi");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new AnnPushApi(this).fetchOption(SchoolApp.getInstance().getTargetUrlBase(), json, SchoolApp.getInstance().getAccessToken());
	}

	/**
	 * Inner class reading the activity's personList directly, with no copy, so code that changes
	 * the list must call notifyDataSetChanged itself.
	 */
	class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final Context context;

		public PersonAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.models_app_channel_edit_person_item, parent, false);
			return new PersonViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The label joins the non-empty names in a fixed order (area, city, school type,
			// school, position, grade, role, class), each preceded by a space, so school_name "A"
			// and role_name "B" give " A B".
			JSONObject json = personList.get(position);
			PersonViewHolder personViewHolder = (PersonViewHolder) holder;
			String areaName = json.optString("area_name");
			String cityName = json.optString("city_name");
			String schtypeName = json.optString("schtype_name");
			String schoolName = json.optString("school_name");
			String schposName = json.optString("schpos_name");
			String gradeName = json.optString("grade_name");
			String roleName = json.optString("role_name");
			String stdName = json.optString("std_name");
			String name = "";
			if (!areaName.isEmpty()) {
				name += " ".concat(areaName);
			}
			if (!cityName.isEmpty()) {
				name += " ".concat(cityName);
			}
			if (!schtypeName.isEmpty()) {
				name += " ".concat(schtypeName);
			}
			if (!schoolName.isEmpty()) {
				name += " ".concat(schoolName);
			}
			if (!schposName.isEmpty()) {
				name += " ".concat(schposName);
			}
			if (!gradeName.isEmpty()) {
				name += " ".concat(gradeName);
			}
			if (!roleName.isEmpty()) {
				name += " ".concat(roleName);
			}
			if (!stdName.isEmpty()) {
				name += " ".concat(stdName);
			}
			personViewHolder.titleText.setText(name);
		}

		@Override
		public int getItemCount() {
			return personList.size();
		}

		class PersonViewHolder extends RecyclerView.ViewHolder {
			AlleTextView titleText;
			ImageView deleteBtn;

			PersonViewHolder(@NonNull View itemView) {
				super(itemView);
				titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
				deleteBtn = (ImageView) itemView.findViewById(R.id.delBtn);

				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the row at the holder's current adapter position and refreshes
						// the whole list.
						personList.remove(getAdapterPosition());
						PersonAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}
	}

	public void saveGroup() {
		// Shown before the request is built; onSuccess for insertGroup or onFailure dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("資料處理中");
		progressDialog.show();
		try {
			JSONObject json = new JSONObject();
			json.put("group_name", groupNameEdit.getText().toString());
			JSONArray sendTo = new JSONArray();
			// Only ids are copied into each sendto entry; the *_name display fields are dropped.
			// String ids are kept only when non-empty, while city_id and stdid are kept whenever
			// present: dialog rows carry them only when above 0, while loaded rows keep whatever
			// the server sent.
			for (int i = 0; i < personList.size(); i++) {
				JSONObject temp = personList.get(i);
				JSONObject personJson = new JSONObject();
				if (temp.has("area_no") && temp.optString("area_no").length() > 0) {
					personJson.put("area_no", temp.opt("area_no"));
				}
				if (temp.has("city_id")) {
					personJson.put("city_id", temp.opt("city_id"));
				}
				if (temp.has("schtype") && temp.optString("schtype").length() > 0) {
					personJson.put("schtype", temp.opt("schtype"));
				}
				if (temp.has("schno") && temp.optString("schno").length() > 0) {
					personJson.put("schno", temp.opt("schno"));
				}
				if (temp.has("pos_id") && temp.optString("pos_id").length() > 0) {
					personJson.put("pos_id", temp.opt("pos_id"));
				}
				if (temp.has("grade") && temp.optString("grade").length() > 0) {
					personJson.put("grade", temp.opt("grade"));
				}
				if (temp.has("role") && temp.optString("role").length() > 0) {
					personJson.put("role", temp.opt("role"));
				}
				if (temp.has("clsno") && temp.optString("clsno").length() > 0) {
					personJson.put("clsno", temp.opt("clsno"));
				}
				if (temp.has("stdid")) {
					personJson.put("stdid", temp.opt("stdid"));
				}
				sendTo.put(personJson);
			}
			json.put("sendto", sendTo);
			// Add and edit use the same insertGroup request; the uuid, added only in edit mode, is
			// the only difference between them.
			if (isEdit)
				json.put("uuid", groupUuid);
			new AnnPushApi(this).insertGroup(SchoolApp.getInstance().getTargetUrlBase(), json, SchoolApp.getInstance().getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
