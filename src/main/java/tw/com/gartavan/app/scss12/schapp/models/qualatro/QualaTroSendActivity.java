/*
 * Lets the signed-in user write a titled message, pick recipients from a staff list grouped by
 * department, and submit it to the message API. loadRecipients builds one flat list in which each
 * department header row is followed by that department's people. It then asks the server which of
 * those ids have the app registered, and the reply only changes how GroupedAdapter draws the rows.
 * Selection lives on the shared JSONObject rows as a "selected" flag; confirmSelection copies it
 * into selectedIdnos and selectedItems, which feed the SelectedAdapter strip and sendMessage. The
 * recipient panel (recvLayout) works as a mode: while it is visible, confirm and cancel act on it,
 * and otherwise on the message form.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.AppMessageApi;
import app.api.AppServerApi;

import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import app.callback.ApiCallback;

import app.base.NetworkStatusActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

public class QualaTroSendActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
	@Override
	public void onCancel() {
		// Back and cancel close the recipient panel first; the screen finishes only when the panel
		// is already hidden.
		if(recvLayout.getVisibility()==View.VISIBLE){
			recvLayout.setVisibility(View.GONE);
		}else{
			finish();
		}
	}
	@Override
	public void onConfirm() {
		// While the panel is open, confirm commits the picked rows instead of sending. The checks
		// then run in the order recipients, title, content, and only the first missing one is
		// reported.
		if(recvLayout.getVisibility()==View.VISIBLE){
			confirmSelection();
		}else{
			if(selectedItems.size()<1){
				Toast.makeText(QualaTroSendActivity.this,"請選擇發送對象", Toast.LENGTH_SHORT).show();
			}else if(titleEdit.getText().length()<1){
				Toast.makeText(QualaTroSendActivity.this,"請輸入標題", Toast.LENGTH_SHORT).show();
			}else if(contentEdit.getText().length()<1){
				Toast.makeText(QualaTroSendActivity.this,"請輸入內容", Toast.LENGTH_SHORT).show();
			}else{
				// Sending starts only after the user accepts this dialog; the neutral button just
				// dismisses it.
				AlertDialog dialog = new AlertDialog.Builder(QualaTroSendActivity.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.qualatro_send_message_check)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialoginterface, int i) {
								sendMessage();
							}
						})
						.setNeutralButton("取消", null)
						.show();
			}
		}
	}
    @Override
    public void onReset2() {

    }
    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.log(this.tag, "失敗 = >  " + error);
        // Dismisses the progress dialog opened by sendMessage so a failed send does not leave the
        // screen blocked. A failed device lookup also lands here, and dismissing a dialog that is
        // not showing has no effect.
        this.progressDialog.dismiss();
    }
	private LinearLayout actionButton;
	private AlleTextView recvTitleText;
	private EditText searchEdit;
	private LinearLayout recvLayout;
	private EditText titleEdit;
	private EditText contentEdit;
	private RecyclerView recyclerView;
	private RecyclerView horiRecyclerView;
	private SelectedAdapter selectedAdapter;
	/**
	 * Simple class name used as the log tag, e.g. "a.b.QualaTroSendActivity" becomes
	 * "QualaTroSendActivity".
	 */
	final private String tag = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Rows currently shown by GroupedAdapter. They are the same JSONObject instances held in
	 * allItems, so a flag written through this list also changes allItems.
	 */
	private ArrayList<JSONObject> displayList = new ArrayList<>();
	/**
	 * Every department header (item_type 0) and person (item_type 1) row in display order. The
	 * same idno can appear under several departments, which is why selection is matched by idno
	 * throughout.
	 */
	private ArrayList<JSONObject> allItems = new ArrayList<>();
	/**
	 * Confirmed recipients, one row per idno, shown by SelectedAdapter and sent by sendMessage;
	 * only confirmSelection replaces this list.
	 */
	private ArrayList<JSONObject> selectedItems = new ArrayList<>();
	/**
	 * Set of confirmed idnos, with key and value equal. Entries for people hidden by a search are
	 * left alone, so those people keep their earlier choice.
	 */
	private final HashMap<String,String> selectedIdnos = new HashMap<>();
	/**
	 * Last device-check reply, read as a map from lowercase idno to whether the app is installed;
	 * it stays empty until the reply arrives.
	 */
	private JSONObject userDevice = new JSONObject();
	private SchoolApp session;
	private ProgressDialog progressDialog;
	private AccountData userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_qualatro_send);
		SchoolApp.getInstance().registerActivity(this);
		initialize();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is routed through onCancel, so back closes the
		// panel before leaving the screen. Repeat events fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void initialize() {
		session = SchoolApp.getInstance();
		userInfo = AccountRepository.getInstance(this).getAccount();
		progressDialog = new ProgressDialog(this);
		// The toolbar is built with mode 14 on the form and 15 while the recipient panel is open;
		// ToolbarFragment interprets the number.
		setToolbarTitle(14);
		bindViews();
		setListeners();
		// Recipients load before the selected-strip adapter exists, which works because
		// loadRecipients never touches selectedAdapter.
		loadRecipients();
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false);
		horiRecyclerView.setLayoutManager(layoutManager);
		selectedAdapter = new SelectedAdapter(this);
		horiRecyclerView.setAdapter(selectedAdapter);
	}
	private void bindViews() {
		actionButton = findViewById(R.id.actionBtn);
		titleEdit = findViewById(R.id.titleEdit);
		contentEdit = findViewById(R.id.contentEdit);
		horiRecyclerView = findViewById(R.id.horiRecyclerView);
		recvTitleText = findViewById(R.id.recvTitleText);

		recyclerView = findViewById(R.id.recyclerView);
		recvLayout = findViewById(R.id.recvLayout);
		searchEdit = findViewById(R.id.searchEdit);
	}
	private void setListeners() {
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRecipientListView();
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onSearchTextChanged(s);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	private void onSearchTextChanged(CharSequence s){
		// Both branches pass the text on unchanged, so clearing the search box shows every row
		// again.
		if(s.toString().length()>0){
			applyFilter(s.toString());
		}else{
			applyFilter("");
		}
	}
	private void loadRecipients(){
		allItems = new ArrayList<>();
		JSONArray idnoList = new JSONArray();
		List<DeptInfo> depts = DeptStore.getInstance(this).getEnabled();
		for(int a=0;a<depts.size();a++){
			JSONObject deptJson = new JSONObject();
			DeptInfo deptInfo = depts.get(a);
			try {
				deptJson.put("title",deptInfo.getName());
				deptJson.put("dept_id",deptInfo.getDeptId());
				deptJson.put("all",false);
				deptJson.put("item_type",0);
//				第二層 產生人員
				List<RoleInfo> positionRoles = PositionStore.getInstance(this).getAll();
				// Builds a quoted, comma-separated list of this department's position ids. For
				// example, ids P1 and P2 give "'P1','P2'," and the trim below makes it
				// "'P1','P2'". A department with no positions passes an empty string.
				StringBuilder rolesCondition = new StringBuilder();
				for(int p=0;p<positionRoles.size();p++){
					RoleInfo roleInfo = positionRoles.get(p);
					if(!roleInfo.getDeptId().equals(deptInfo.getDeptId()))
						continue;
					rolesCondition.append("'").append(roleInfo.getPosId()).append("',");
				}
				String roleStr = rolesCondition.toString();
				if(!roleStr.equals("")){
					roleStr = roleStr.substring(0,roleStr.length()-1);
				}
				List<PersonRecord> personRecords = TeacherCache.getInstance(this).getSortedTeachersByKeys(roleStr,userInfo.getSchno());
				// count is the department's full headcount and does not change when a search hides
				// some of its people.
				deptJson.put("count",personRecords.size());
				// The header is added before its people, so each department's rows follow it
				// directly in allItems.
				allItems.add(deptJson);
				for(int b=0;b<personRecords.size();b++){
					PersonRecord teacher = personRecords.get(b);
					JSONObject studentJson = new JSONObject();
					studentJson.put("idno",teacher.getIdno());
					studentJson.put("name",teacher.getName());
					studentJson.put("pic",teacher.getPic());
					studentJson.put("dept_id",deptInfo.getDeptId());
					// Pre-checks anyone already confirmed; on the first load selectedIdnos is
					// empty, so every row starts unchecked.
					studentJson.put("selected",selectedIdnos.containsKey(teacher.getIdno()));
					studentJson.put("item_type",1);
					allItems.add(studentJson);
					// Collects every listed idno, duplicates included, for the device check.
					idnoList.put(teacher.getIdno());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Renders right away, then asks the server about app registrations; the reply re-renders
		// the list through handleUserDevice.
		applyFilter("");
		checkRegistration(idnoList);
	}

	/**
	 * Header rows always pass, so a search can leave a department header with no people under it.
	 * A person row passes when its name contains the text as a case-sensitive substring: searching
	 * "Lin" keeps "Lin Ya" but drops "lin ya".
	 */
	private void applyFilter(String searchText) {
		displayList = new ArrayList<>();
		for(int a=0;a<allItems.size();a++){
			JSONObject item = allItems.get(a);
			if(item.optInt("item_type")==1){
				if(searchText.length()>0){
					String nameStr = item.optString("name");
					if(nameStr.contains(searchText)) {
						displayList.add(item);
					}
				}else{
					displayList.add(item);
				}
			}else{
				displayList.add(item);
			}
		}
		// A new layout manager and adapter are created on every call, so the list is redrawn from
		// scratch and returns to the top.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		GroupedAdapter groupedAdapter = new GroupedAdapter(this);
		recyclerView.setAdapter(groupedAdapter);
	}
	/**
	 * Works in two passes. First, each visible person row's flag is copied into selectedIdnos
	 * (added or removed), while entries for hidden rows are left untouched. Second, allItems is
	 * walked in order and the first row for each selected idno is taken, so a person listed under
	 * two departments appears only once.
	 */
	private void confirmSelection() {
		selectedItems = new ArrayList<>();
		for(int a=0;a<displayList.size();a++){
			JSONObject item = displayList.get(a);
			if(item.optInt("item_type")==1){
				String idno = item.optString("idno");
				if(!idno.equals("")){
					if(item.optBoolean("selected")){
						selectedIdnos.put(idno,idno);
					}else{
						selectedIdnos.remove(idno);
					}
				}
			}
		}
		Map<String, JSONObject> selectedMap = new HashMap<>();
		for(int a=0;a<allItems.size();a++){
			JSONObject item = allItems.get(a);
			String idno = item.optString("idno");
			if(!idno.equals("")){
				if(selectedIdnos.containsKey(idno)){
					if(!selectedMap.containsKey(idno)){
						selectedMap.put(idno,item);
						selectedItems.add(item);
					}
				}
			}
		}
		selectedAdapter.notifyDataSetChanged();
		setToolbarTitle(14);
		recvLayout.setVisibility(View.GONE);
		// The header shows the number of confirmed people; three recipients give "對象 (3)".
		String count = String.format("對象 (%d)",selectedItems.size());
		recvTitleText.setText(count);
	}
	/**
	 * Adds the toolbar fragment on first use and replaces it after that. commitAllowingStateLoss
	 * lets the swap run even after the activity state is saved, but such a change may be lost on
	 * restore.
	 */
	private void setToolbarTitle(int back) {
		FragmentTransaction tran;
		FragmentManager fm = getSupportFragmentManager();
		tran = fm.beginTransaction();
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			tran.add(R.id.modeltopLayout, ToolbarFragment.newInstance("發送訊息通知", back));
			tran.commitAllowingStateLoss();
		}else {
			ToolbarFragment fragment = ToolbarFragment.newInstance("發送訊息通知",back);
			tran.replace(R.id.modeltopLayout,fragment);
			tran.commitAllowingStateLoss();
		}
	}
	private void showRecipientListView() {
		setToolbarTitle(15);
		recvLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onSuccess(JSONArray data, String apiName, JSONObject extra) throws JSONException {
		AppLog.log(this.tag, "ApiName = " + apiName + " para = " + data);
		switch (apiName) {
			case "insertappmessage":{
				this.progressDialog.dismiss();
				boolean sent = false;
				// A send counts as successful only when extra carries send_tag set to true. In
				// both cases the server's send_desc text is shown (empty if absent), and only
				// success closes the screen.
				if (extra.has("send_tag") && extra.getBoolean("send_tag")){
					sent = true;
				}
				String msg = "";
				if (extra.has("send_desc")){
					msg = extra.getString("send_desc");
				}
				if (sent){
					Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case "getUserDevice": {
				try {
					handleUserDevice(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	private void handleUserDevice(JSONArray para) throws JSONException {
		// An empty reply keeps the previous device map. Otherwise only the first element is used,
		// and the list is rebuilt so the app markers appear.
		if(para.length()<1)
			return;
		this.userDevice = para.getJSONObject(0);
		applyFilter("");
	}
	protected void sendMessage() {
		// The progress dialog stays up until onSuccess or onFailure dismisses it.
		this.progressDialog.show();
		JSONObject obj = new JSONObject();
		try {
			// The payload lists only the idno of each confirmed recipient, with "APP" as the
			// single message type and an empty rawdata object; the user id must parse as an
			// integer.
			JSONArray sendList = new JSONArray();
			for(int a=0;a<selectedItems.size();a++) {
				JSONObject studentJson = selectedItems.get(a);
				JSONObject studentObj = new JSONObject();
				studentObj.put("idno",studentJson.optString("idno"));
				sendList.put(studentObj);
			}
			JSONArray msgType = new JSONArray();
			msgType.put("APP");
			int userId = Integer.parseInt(userInfo.getUserid());
			String userIdno = userInfo.getIdentity();
			String userSchno = userInfo.getSchno();
			obj.put("teaid",userId);
			obj.put("tea_idno", userIdno);
			obj.put("schno", userSchno);
			obj.put("msg_type", msgType);
			obj.put("send_list", sendList);
			obj.put("title", titleEdit.getText().toString());
			obj.put("content", contentEdit.getText().toString());
			obj.put("rawdata",new JSONObject());
			new AppMessageApi(this).insertAppMessage(this.session.getTargetUrlBase(), obj,this.session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void checkRegistration(JSONArray idnoList) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("idnolist", idnoList);
			obj.put("appid", this.session.getAppId());
			obj.put("method","checkRegist");
			// The full idno list goes to the fixed server base URL rather than getTargetUrlBase,
			// under method checkRegist; the answer comes back to onSuccess as getUserDevice.
			new AppServerApi(this).fetchUserDevice(this.session.getFixedTargetUrlBase(), obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Draws displayList with two view types: 0 for department headers with a select-all button,
	 * and 1 for people with a checkbox.
	 */
	public class GroupedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		public GroupedAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		class ChildViewHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			RoundedImageView image;
			AlleTextView nameText;
			CheckBox selectCheck;
			ChildViewHolder(View itemView) {
				super(itemView);
				layout = itemView.findViewById(R.id.layout);
				image = itemView.findViewById(R.id.image);
				nameText = itemView.findViewById(R.id.nameText);
				selectCheck = itemView.findViewById(R.id.selectCheck);
				// A tap anywhere on the row is forwarded to the checkbox, so one change listener
				// handles both kinds of tap.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectCheck.performClick();
					}
				});
//				選取
				selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int position = getAdapterPosition();
						// A negative position means the holder is detached or waiting for layout,
						// so nothing is changed.
						if(position<0)
							return;
						JSONObject selectedJson = displayList.get(position);
						String idno = selectedJson.optString("idno");
						try {
							selectedJson.put("selected",isChecked);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Writes the same flag to every visible row with this idno, so someone
						// listed under two departments stays consistent. Nothing notifies the
						// adapter here, so the other rows only update when they are next bound.
						for(int a=0;a<displayList.size();a++){
							JSONObject json = displayList.get(a);
							if(!idno.equals(json.optString("idno")))
								continue;
							try {
								json.put("selected",isChecked);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
		class GroupViewHolder extends RecyclerView.ViewHolder {
			AlleTextView titleText;
			AlleTextView allButton;
			GroupViewHolder(View itemView) {
				super(itemView);
				titleText = itemView.findViewById(R.id.titleText);
				allButton = itemView.findViewById(R.id.allBtn);
				allButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = getAdapterPosition();
						if(position<0)
							return;
						JSONObject groupJson = displayList.get(position);
						String deptId = groupJson.optString("dept_id");
						// "all" is this header's own toggle: the first tap selects everyone and
						// the next clears them, whatever the individual boxes were set to in
						// between.
						boolean isAll = groupJson.optBoolean("all");
						try {
							groupJson.put("all",!isAll);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						HashMap<String,String> idnoList = new HashMap<>();
//						全選
						for(int a=0;a<displayList.size();a++){
							JSONObject json = displayList.get(a);
							if(deptId.equals(json.optString("dept_id")) && json.optInt("item_type")==1){
								try {
									json.put("selected",!isAll);
									idnoList.put(json.optString("idno"), "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// The second pass copies the flag onto the same people's rows under other
						// departments.
						for(int b=0;b<displayList.size();b++) {
							JSONObject json2 = displayList.get(b);
							if(idnoList.containsKey(json2.optString("idno"))){
								try {
									json2.put("selected",!isAll);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return displayList.size();
		}
		@Override
		public int getItemViewType(int position) {
			try {
				JSONObject json = displayList.get(position);
				// A row without item_type is treated as a person.
				return json.has("item_type") ? json.getInt("item_type") : 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 1;
		}
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
			int viewType = getItemViewType(position);
			JSONObject json = displayList.get(position);
			if(viewType == 0) {
				GroupViewHolder gHolder = (GroupViewHolder) holder;
				// Header text is the department name plus its headcount, for example "Admin (4)".
				String title = String.format("%s (%d)",json.optString("title"),json.optInt("count"));
				gHolder.titleText.setText(title);
			}else if(viewType == 1) {
				ChildViewHolder sHolder = (ChildViewHolder) holder;
				String idno = json.optString("idno");
				// optBoolean gives false for an idno missing from userDevice, so until the device
				// reply arrives every person is greyed out and marked 無APP.
				boolean isInstallApp = userDevice.optBoolean(idno.toLowerCase());
				String name = json.optString("name");
				if(!isInstallApp){
					name = String.format("%s   無APP",json.optString("name"));
					sHolder.nameText.setTextColor(Color.parseColor("#989898"));
				}else{
					sHolder.nameText.setTextColor(Color.parseColor("#000000"));
				}
				sHolder.nameText.setText(name);
				sHolder.selectCheck.setChecked(json.optBoolean("selected"));
				String pic = json.optString("pic");
				// Image address is the string from getTargetUrlBase with the stored picture path
				// appended.
				String imageUrl = session.getTargetUrlBase().concat(pic);
				Glide.with(QualaTroSendActivity.this).load(imageUrl).error(R.drawable.icon_account_default).into(sHolder.image);
			}
		}
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			if(viewType==0) {
				View view = inflater.inflate(R.layout.models_qualatro_send_group_item, parent, false);
				return new GroupViewHolder(view);
			}else{
				View view = inflater.inflate(R.layout.models_qualatro_send_child_item, parent, false);
				return new ChildViewHolder(view);
			}
		}
	}

	/**
	 * Horizontal strip of confirmed recipients taken from selectedItems. It redraws only when
	 * confirmSelection notifies it, and tapping an entry reopens the recipient picker.
	 */
	public class SelectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		public SelectedAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public int getItemCount() {
			return selectedItems.size();
		}
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
			JSONObject json = selectedItems.get(position);
			SelectedViewHolder sHolder = (SelectedViewHolder) holder;
			sHolder.nameText.setText(json.optString("name"));
			String pic = json.optString("pic");
			String imageUrl = session.getTargetUrlBase().concat(pic);
			Glide.with(QualaTroSendActivity.this).load(imageUrl).error(R.drawable.icon_account_default).into(sHolder.image);
		}
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.models_qualatro_selected_item, parent, false);
			return new SelectedViewHolder(view);
		}
		class SelectedViewHolder extends RecyclerView.ViewHolder{
			LinearLayout layout;
			RoundedImageView image;
			AlleTextView nameText;
			SelectedViewHolder(View itemView) {
				super(itemView);
				layout = itemView.findViewById(R.id.layout);
				image = itemView.findViewById(R.id.image);
				nameText = itemView.findViewById(R.id.nameText);

				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRecipientListView();
					}
				});
			}
		}
	}


}
