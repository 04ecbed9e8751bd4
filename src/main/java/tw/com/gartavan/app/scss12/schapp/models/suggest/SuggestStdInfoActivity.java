/*
 * Shows one student's photo, name and class, the parent contacts for that student, and the parent
 * suggestions filed over the last 180 days. onCreate calls initData, which builds the adapter and
 * the date range, parses the student JSON from the intent, sets up the toolbar and views, then
 * sends two SuggestApi requests. Both replies arrive in onSuccess, which dispatches by API name to
 * loadSuggests or showParContacts; failures show an error dialog instead. The inner
 * SuggestListAdapter reads the activity's suggestList and typeMap directly, so loadSuggests
 * rebuilds both before notifying it.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class SuggestStdInfoActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

	/**
	 * Takes the class name after the last dot and uses it as the log tag; for this class that is
	 * SuggestStdInfoActivity.
	 */
	private final String simpleName = this.getClass().getName()
			.substring(this.getClass().getName().lastIndexOf(".") + 1);
	private AccountData accountData;
	private SuggestListAdapter suggestAdapter;
	/**
	 * loadSuggests replaces this list wholesale. The inner adapter reads the field on every call,
	 * so it always sees the current list.
	 */
	private ArrayList<JSONObject> suggestList = new ArrayList<>();
	private RecyclerView recyclerView;
	private RoundedImageView photoView;
	private AlleTextView nameView;
	private AlleTextView classNameView;
	private LinearLayout parentLayout;
	private LayoutInflater inflater;
	/**
	 * Student JSON from the intent's "data" extra. bindStudentInfo and both requests read it.
	 */
	private JSONObject stdInfo;
	// suggestion types keyed by school number, then by type id
	HashMap<String, HashMap<String, JSONObject>> typeMap = new HashMap<>();
	private SchoolApp session;
	/**
	 * Set from "stdid" in parseIntentData; it stays 0 if the key is missing or parsing fails.
	 */
	int stdId = 0;
	/**
	 * Query range for the suggestion list. initData sets endDate from
	 * DateTools.currentTimestamp(8) and startDate to 180 days before it.
	 */
	private String startDate = "";
	private String endDate = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SchoolApp.getInstance();
		session.registerActivity(this);
		setContentView(R.layout.models_suggest_std_info);
		initData();
	}

	private void parseIntentData() {
		String data = getIntent().getStringExtra("data");
		// Any parse failure is only logged, which leaves stdInfo unset and stdId at 0.
		try {
			stdInfo = new JSONObject(data);
			stdId = stdInfo.optInt("stdid");
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private void initData() {
		accountData = AccountRepository.getInstance(this).getAccount();
		inflater = LayoutInflater.from(this);
		// The adapter must exist before initViews runs, because initViews attaches it to the
		// RecyclerView.
		suggestAdapter = new SuggestListAdapter(this);
		endDate = DateTools.currentTimestamp(8);
		startDate = DateTools.addDays(endDate,-180);
		// Must run before bindStudentInfo and the two requests, since all of them read stdInfo and
		// stdId.
		parseIntentData();
		setTopFragment("意見受理", 1);
		initViews();
		setupListeners();
		bindStudentInfo();
		requestSuggestList();
		requestParInfo();
	}

	private void bindStudentInfo() {
		int stdId = stdInfo.optInt("stdid");
		String schno = stdInfo.optString("schno");
		String classname = stdInfo.optString("classname");
		String stdname = stdInfo.optString("stdname");

		PersonalPhotoLoader.showStudentPhoto(photoView, schno, stdId);
		nameView.setText(stdname);
		classNameView.setText(classname);
	}


	private void loadSuggests(JSONArray para,JSONObject extra) throws  JSONException{
		// Creates a fresh list and map on every call, so a repeated response replaces the earlier
		// data instead of adding to it.
		suggestList = new ArrayList<>();
		JSONArray suggestTypeArray = extra.optJSONArray("suggest_type");
		typeMap = new HashMap<>();
		if(suggestTypeArray != null){
			for (int i=0;i<suggestTypeArray.length();i++){
				JSONObject obj = suggestTypeArray.getJSONObject(i);
				String schno;
				// Types without their own "schno" are filed under the logged-in account's school
				// number.
				if(obj.has("schno")){
					schno = obj.getString("schno");
				}else{
					schno = accountData.getSchno();
				}
				HashMap<String, JSONObject> typeincityMap;
				int suggestTypeId = obj.optInt("id");
				if(typeMap.containsKey(schno)){
					typeincityMap = typeMap.get(schno);
				}else{
					typeincityMap = new HashMap<>();
				}
				// Keys are the type id as a string, so they match the comma-separated ids in each
				// suggestion's "suggest_type_id". For example, a type with id 3 and schno S lands
				// in typeMap[S]["3"]. A repeated id within the same school overwrites the earlier
				// entry.
				typeincityMap.put(String.valueOf(suggestTypeId),obj);
				// Storing the map back is needed when it was just created and does no harm when it
				// already existed.
				typeMap.put(schno,typeincityMap);
			}
		}

		AppLog.debug(simpleName,"schTypeMap = " + typeMap);
		for (int i=0;i<para.length();i++){
			JSONObject obj = para.getJSONObject(i);
			suggestList.add(obj);
		}
		// Notifies only after both the type map and the list are rebuilt, so rows bind against
		// matching type data.
		suggestAdapter.notifyDataSetChanged();
	}

	private void initViews() {
		photoView = (RoundedImageView)findViewById(R.id.picView);

		parentLayout = (LinearLayout)findViewById(R.id.parLayout);
		nameView = (AlleTextView)findViewById(R.id.nameText);
		classNameView = (AlleTextView)findViewById(R.id.clsnameText);
		recyclerView = (RecyclerView)findViewById(R.id.qaRecycle);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(suggestAdapter);
	}

	private void setupListeners() {

	}



	private void showParContacts(JSONArray para, JSONObject extra) throws  JSONException{
		// Rows are appended to parentLayout without clearing it, so each getParInfo reply adds to
		// the rows already shown.
		for (int i=0 ; i<para.length() ; i++){
			JSONObject contact = para.getJSONObject(i);
			View itemView = inflater.inflate(R.layout.models_suggest_std_info_list_item,null);
			TextView libText = (AlleTextView)itemView.findViewById(R.id.libText);
			TextView nameText = (AlleTextView)itemView.findViewById(R.id.nameText);
			AlleTextView telText = (AlleTextView)itemView.findViewById(R.id.telText);
			ImageView icon = (ImageView)itemView.findViewById(R.id.icon);
			// Only lib "m" swaps the icon; any other value keeps the layout's default icon.
			if(contact.optString("lib").equals("m")){
				icon.setImageResource(R.drawable.icon_par_mom);
			}
			libText.setText(contact.optString("call"));
			nameText.setText(contact.optString("name"));
			telText.setText(contact.optString("tel"));
			telText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call, so no call permission is involved.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.optString("tel")));
					startActivity(intent);
				}
			});
			parentLayout.addView(itemView);
		}

	}

	private void setTopFragment(String titleStr, int type) {
		FragmentManager fmanager = getSupportFragmentManager();
		FragmentTransaction ftransaction = fmanager.beginTransaction();
		Fragment topFragment = fmanager.findFragmentById(R.id.modeltopLayout);
		ToolbarFragment titleFragment = ToolbarFragment.newInstance(titleStr, type);
		// Adds the toolbar the first time and replaces it on later calls, so the container holds a
		// single fragment.
		if (topFragment == null) {
			ftransaction.add(R.id.modeltopLayout, titleFragment);
			ftransaction.commit();
		} else {
			ftransaction.replace(R.id.modeltopLayout, titleFragment);
			ftransaction.commit();
		}
	}

	@Override
	public void onCancel() {
		// Both the toolbar's cancel callback and the back key close the screen through here.
		finish();
	}

	@Override
	public void onReset2() {

	}

	@Override
	public void onConfirm() {

	}


	protected void requestParInfo(){
		try{
			JSONObject json = new JSONObject();

			// Asks for the student's parent contacts by stdid and school number. onSuccess routes
			// the reply to showParContacts, and exceptions are only logged.
			json.put("method","getParInfo");
			json.put("stdid",stdId);
			json.put("schno",stdInfo.optString("schno"));
			SuggestApi api = new SuggestApi(this);
			api.selectSuggest("getParInfo", session.getTargetUrlBase(), json, session.getAccessToken());
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back-key event. Auto-repeated events and other keys fall through
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class SuggestListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final Context context;
		private final LayoutInflater inflater;
		private String todayDate = "";
		private String timeStr = "";
		public SuggestListAdapter(final Context context) {

			inflater = LayoutInflater.from(context);
			this.context = context;
			// Today's date is captured once, when the adapter is built, so the day labels stay
			// relative to that day even if the screen stays open past midnight.
			todayDate = DateTools.currentTimestamp(8);
			timeStr = DateTools.currentTimestamp(12);
		}

		@Override
		public int getItemCount() {
			return suggestList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			JSONObject obj = suggestList.get(position);
			SuggestViewHolder viewHolder = (SuggestViewHolder) holder;
			String schno = obj.optString("schno");
			String title = obj.optString("title");
			String status = obj.optString("status");
			String classname = obj.optString("classname");
			String stdname = obj.optString("stdname");
			String parLibno = obj.optString("parlibno");
			String notitoPrincipal = obj.optString("notito_principal");
			String follow = obj.optString("follow");
			int notRead = obj.optInt("not_read");
			// Picks the parent label from parlibno: "1" gives 爸爸 (dad), "2" gives 媽媽 (mom), and
			// anything else gives the generic 家長 (parent). The row then reads as "classname
			// stdname的媽媽".
			String libName = "家長";
			switch (parLibno){
				case "1":{
					libName = "爸爸";
					break;
				}
				case "2":{
					libName = "媽媽";
					break;
				}
			}
			String nameText = String.format("%s %s的%s",classname,stdname,libName);
			//更改日期顯示格式
			String dateStr = obj.optString("date");
			try {
				// Compares the first eight characters against todayDate. A diff of 0 or less shows
				// ・今天 (today), 1 shows ・昨天 (yesterday), 2 to 6 shows a weekday label, and 7 or
				// more shows a formatted date whose pattern depends on whether the leading four
				// characters match today's.
				String ymdDate = dateStr.substring(0,8);

				int diff = DateTools.daysBetween(ymdDate, todayDate);
				if(diff<1){
					dateStr = "・今天";
				}else if(diff<2){
					dateStr = "・昨天";
				}else if(diff<7){
					dateStr = DateTools.wrapWeekday(dateStr,"星期","");
				}else{
					if(dateStr.substring(0,4).equals(todayDate.substring(0,4))){
						dateStr = DateTools.formatWithPattern(dateStr, false, "33");
					}else{
						dateStr = DateTools.formatWithPattern(dateStr, false, "72");
					}
				}
			} catch (ParseException e) {
				// On a ParseException the raw date string is displayed unchanged.
				e.printStackTrace();
			}
			viewHolder.nameText.setText(nameText);
			viewHolder.dateText.setText(dateStr);
			// These parts of the shared item layout are hidden on every bind, so recycled holders
			// never show them on this screen.
			viewHolder.countText.setVisibility(View.GONE);
			viewHolder.contentText.setText(title);
			viewHolder.libEditBtn.setVisibility(View.GONE);
			viewHolder.followBtn.setVisibility(View.GONE);
			viewHolder.helpLayout.setVisibility(View.GONE);
			viewHolder.schoolNameText.setVisibility(View.GONE);
			viewHolder.overdueLayout.setVisibility(View.GONE);
			// Status "0" shows the finish marker; any other status hides it.
			if(status.equals("0")){
				viewHolder.finishLayout.setVisibility(View.VISIBLE);
			}else{
				viewHolder.finishLayout.setVisibility(View.GONE);
			}
			String suggestTypeStr = obj.optString("suggest_type_id");
			String[] suggestTypes = suggestTypeStr.split(",");
			// Clears the chips from the previous binding; because holders are recycled, addView
			// would otherwise stack new chips on the old ones.
			viewHolder.libLayout.removeAllViews();
			if(suggestTypes.length > 0){
				// Rows whose school has no entry in typeMap get no type chips.
				if(typeMap.containsKey(schno)){
					HashMap<String,JSONObject> suggestTypeMap = typeMap.get(schno);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					);
					// One params object is shared by every chip, giving each a 2dp end margin.
					params.setMarginEnd((int) DensityUtil.dpToPx(2,context));
					// For example, suggest_type_id "3,5", with only "3" known for this school,
					// adds one chip showing type 3's name; unknown ids are skipped.
					for (int i=0;i<suggestTypes.length;i++){
						JSONObject suggestType = suggestTypeMap.get(suggestTypes[i]);
						if(suggestType == null){
							continue;
						}
						String typeName = suggestType.optString("name");
						AlleTextView typeText = new AlleTextView(context);
						typeText.setText(typeName);
						typeText.setBackgroundResource(R.drawable.pub_bg_green4);
						typeText.setTextColor(Color.WHITE);
						typeText.setLayoutParams(params);
						viewHolder.libLayout.addView(typeText);
					}
				}
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.models_suggest_list_item, parent, false);
			return new SuggestViewHolder(itemView);
		}

		class SuggestViewHolder extends RecyclerView.ViewHolder {

			AlleTextView countText;
			AlleTextView nameText;
			AlleTextView schoolNameText;
			AlleTextView contentText;
			AlleTextView dateText;
			AlleTextView overdueText;
			ImageView libEditBtn;
			ImageView followBtn;
			RoundedImageView picView;
			LinearLayout libLayout;
			LinearLayout overdueLayout;
			LinearLayout finishLayout;
			LinearLayout layout;
			LinearLayout helpLayout;
			SuggestViewHolder(View itemView) {
				super(itemView);
				layout = (LinearLayout)itemView.findViewById(R.id.layout);
				countText = (AlleTextView)itemView.findViewById(R.id.countText);
				schoolNameText = (AlleTextView)itemView.findViewById(R.id.schnameText);
				nameText = (AlleTextView)itemView.findViewById(R.id.nameText);
				overdueText = (AlleTextView)itemView.findViewById(R.id.overdueText);
				contentText = (AlleTextView)itemView.findViewById(R.id.contentText);
				dateText = (AlleTextView)itemView.findViewById(R.id.dateText);
				libLayout = (LinearLayout)itemView.findViewById(R.id.libLayout);
				overdueLayout = (LinearLayout)itemView.findViewById(R.id.overdueLayout);
				helpLayout = (LinearLayout)itemView.findViewById(R.id.helpLayout);
				libEditBtn = (ImageView)itemView.findViewById(R.id.libEditBtn);
				followBtn = (ImageView)itemView.findViewById(R.id.followBtn);
				picView = (RoundedImageView)itemView.findViewById(R.id.picView);
				// Hides the per-row photo and gives the text blocks a 16dp left margin by editing
				// their existing layout params. This happens once, when the holder is created.
				picView.setVisibility(View.GONE);
				finishLayout = (LinearLayout)itemView.findViewById(R.id.finishLayout);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)schoolNameText.getLayoutParams();
				params.leftMargin = (int)DensityUtil.dpToPx(16,context);
				params = (ViewGroup.MarginLayoutParams)nameText.getLayoutParams();
				params.leftMargin = (int)DensityUtil.dpToPx(16,context);
				params = (ViewGroup.MarginLayoutParams)contentText.getLayoutParams();
				params.leftMargin = (int)DensityUtil.dpToPx(16,context);
				params = (ViewGroup.MarginLayoutParams)libLayout.getLayoutParams();
				params.leftMargin = (int)DensityUtil.dpToPx(16,context);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores rapid repeat taps as judged by session.isRapidClick, and also
						// ignores taps on a row whose position is NO_POSITION (-1).
						if(session.isRapidClick()){
							return;
						}
						int position = getAdapterPosition();
						if(position < 0){
							return;
						}
						JSONObject obj = suggestList.get(position);
						Intent intent = new Intent(context,SuggestChatActivity.class);
						// The chat screen receives the whole suggestion JSON as its "data" extra
						// and is started with request code 100.
						intent.putExtra("data",obj.toString());
						startActivityForResult(intent,100);

					}
				});
			}
		}
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
		AppLog.debug(simpleName,"ApiName = "+ apiName + " para = " + para);
		AppLog.debug(simpleName,"ApiName = "+ apiName + " extra = " + extra);
		// Dispatches on the API name; replies under any other name are only logged.
		switch (apiName){
			case "getSuggest":{
				loadSuggests(para,extra);
				break;
			}
			case "getParInfo":{
				showParContacts(para,extra);
				break;
			}
		}
	}

	@Override
	public void onFailure(JSONObject result, String apiName) {
		try {
			// Falls back to the app's unknown-error string when the result carries no "message".
			String message = getString(R.string.unkoown_error);
			if (result.has("message")){
				message = result.getString("message");
			}
			// Keeps only the text after the first colon, so "code:timeout" shows "timeout". With
			// no colon, indexOf returns -1 and substring(0) keeps the whole message.
			int at = message.indexOf(":");
			message = message.substring(at+1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	protected void requestSuggestList() {
		try {
			JSONObject json = new JSONObject();
			// The query covers startDate to endDate for the student's stdid and the creator_idno
			// from the intent JSON. Any exception while building or sending it is only logged.
			json.put("sdate",startDate);
			json.put("edate",endDate);
			json.put("method","getParSuggestList");
			json.put("creator_idno",stdInfo.optString("creator_idno"));
			json.put("stdid",stdId);
			SuggestApi api = new SuggestApi(this);
			api.getSuggest(session.getTargetUrlBase(), json, session.getAccessToken());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
