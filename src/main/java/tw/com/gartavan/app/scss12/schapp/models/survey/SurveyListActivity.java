/*
 * Shows surveys from the survey API as a tabbed, paged list, and opens a selected survey either in
 * a detail screen or in a sheet dialog. The user's survey auth level decides which tabs appear and
 * how the server's per-tab counts map onto them. After start-up, each tab switch, filter choice or
 * page move runs the same cycle: loadSurveyList sends a request, onSuccess updates the page
 * arrows, and handleListResult refills surveyList, the counts and the tabs. The adapter and the
 * click handlers all read shared fields: switchItems, nowIndex, currentTitle, currentPage and
 * statusFilter. A screen that returns RESULT_OK reloads the current tab.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SurveyListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

	/**
	 * Keeps only the text after the last dot of the full class name for log output, so this class
	 * logs as "SurveyListActivity".
	 */
	private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

	private RecyclerView recyclerView;
    /**
     * The UK locale groups thousands with commas, so a total of 1234 shows as "1,234"; the
     * fraction-digit limit is set in initSurvey.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
	private SurveyAdapter adapter;
	private ProgressDialog progressDialog;
	private LayoutInflater inflater;
	/**
	 * Replaced by a new list on every response rather than cleared, and the adapter reads this
	 * field each time, so it always sees the latest page.
	 */
	private ArrayList<JSONObject> surveyList = new ArrayList<>();
	/**
	 * One JSON object per tab, each with a "title" and a "value" count; rebuilt by updateTabs and
	 * indexed by nowIndex.
	 */
	private ArrayList<JSONObject> switchItems;
	private TabFragment tabFragment;
	private AccountData accountData;
	private LinearLayout addBtn;
	private boolean fromMsg;
	private String surveyUuid;
	private AlleTextView noDataText, reviewCountText, statusText, pageText;
	private ConstraintLayout statusBtn;
	private ImageView leftPageBtn, rightPageBtn;
	/**
	 * Server counts per tab, in the order the tabs appear: three slots for managers and two for
	 * others. updateTabs resets it after reading it, so handleListResult must refill it before
	 * each rebuild.
	 */
	private Integer[] counts = new Integer[]{0, 0, 0};
	private int nowIndex = 0, currentPage = 1;
	/**
	 * surveyMode keeps "1" when the auth lookup fails, which gives the non-manager layout.
	 * statusFilter "" means no status is sent.
	 */
	private String surveyMode = "1", currentTitle, statusFilter = "";
	private String[] statusOptions;
    private LinearLayout pageLayout;
    /**
     * Sent as page_size on every list request; totalPages comes back from the server and bounds
     * the page arrows and the page dialog.
     */
    private final int pageSize = 10;
    private int totalPages = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_list);
		initSurvey();
	}

	/**
	 * The order matters here: readIntent reads surveyMode, setListeners needs the views bound by
	 * bindViews, and onTabSelected reads switchItems, which updateTabs has to build first.
	 */
	private void initSurvey() {
		accountData = AccountRepository.getInstance(this).getAccount();
		adapter = new SurveyAdapter(this);
		inflater = LayoutInflater.from(this);
		numberFormat.setMaximumFractionDigits(3);
		loadSurveyMode();
		readIntent();
		bindViews();
		setListeners();
		updateTabs();
		// Management rights mean auth level "4" or "3", or isClassTeacher() returning true. These users
		// get three tabs, the add button and toolbar type 1151. Only level "4" also loads the
		// pending-review count.
		if (surveyMode.equals("4") || surveyMode.equals("3") || AccountRepository.getInstance(this).isClassTeacher()) {
			if (surveyMode.equals("4")) {
				requestApproveList();
			}
			showTopFragment(1151);
		} else {
            addBtn.setVisibility(View.GONE);
			showTopFragment(115);
		}
		// Loads the first list for the tab chosen by readIntent, which is index 0 unless a message
		// switched it to 1.
		onTabSelected(nowIndex);
	}

	private void readIntent() {
		Intent intent = getIntent();
		fromMsg = intent.getBooleanExtra("fromMsg", false);
		if (fromMsg) {
			surveyUuid = intent.getStringExtra("survey_uuid");
			// A missing action counts as "survey", so a message without one still switches
			// managers to the list tab.
			String action = intent.getStringExtra("action");
			if (action == null) {
				action = "survey";
			}
			// 由訊息開啟問卷時，有管理權限者切到「問卷列表」分頁
			if ((surveyMode.equals("4") || surveyMode.equals("3") || AccountRepository.getInstance(this).isClassTeacher()) && action.equals("survey")) {
				nowIndex = 1;
			}
		}
		AppLog.debug(tag, "nowIndex = " + nowIndex);
	}

	/**
	 * Any failure here, including a missing module entry, is only logged, and surveyMode keeps its
	 * default.
	 */
	private void loadSurveyMode() {
		try {
			surveyMode = ModuleAuthStore.getInstance(this).findByModule("app-survey123").getAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindViews() {
		addBtn = findViewById(R.id.addBtn);
		recyclerView = findViewById(R.id.recyclerView);
		noDataText = findViewById(R.id.nodata);
		reviewCountText = findViewById(R.id.reviewCountText);
		statusBtn = findViewById(R.id.statusBtn);
		statusText = findViewById(R.id.statusText);
		pageText = findViewById(R.id.pageText);
		leftPageBtn = findViewById(R.id.leftPageBtn);
		rightPageBtn = findViewById(R.id.rightPageBtn);

        pageLayout = findViewById(R.id.pageLayout);

		recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	private void setListeners() {
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SurveyListActivity.this, SurveyEditActivity.class);
				startActivityForResult(intent, 100);
			}
		});

		// Opens the pending-review screen, whose RESULT_OK comes back through onActivityResult
		// with request code 101.
		reviewCountText.setOnClickListener(this::openReviewList);

		statusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores taps that come too quickly after an earlier one, so only one chooser
				// dialog opens.
				if (SchoolApp.getInstance().isRapidClick()) {
					return;
				}
				new AlertDialog.Builder(SurveyListActivity.this)
						.setTitle("請選擇")
						.setItems(loadStatusOptions(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								statusText.setText(statusOptions[which]);
								// Maps the dialog position to the status code the server expects.
								// For example, picking 待審核 (position 3) sends status "5", and 全部
								// sends nothing.
								switch (which) {
									case 0:
										statusFilter = "";
										break;
									case 1:
										statusFilter = "1";
										break;
									case 2:
										statusFilter = "0";
										break;
									case 3:
										statusFilter = "5";
										break;
									case 4:
										statusFilter = "3";
										break;
								}
								// A new filter always restarts at page 1, because the old page
								// number may not exist in the filtered result.
								currentPage = 1;
								pageText.setText(String.format("第 %d 頁", currentPage));
								loadSurveyList();
								dialog.dismiss();
							}
						})
						.setNegativeButton("取消", null)
						.show();
			}
		});

		rightPageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only moves forward while a later page exists; totalPages is refreshed by each
				// getList response.
				if (totalPages > currentPage) {
					currentPage += 1;
					loadSurveyList();
					pageText.setText(String.format("第 %d 頁", currentPage));
				}
			}
		});

		leftPageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage > 1) {
					currentPage -= 1;
					loadSurveyList();
					pageText.setText(String.format("第 %d 頁", currentPage));
				}
			}
		});

		pageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showPageDialog();
			}
		});
	}

	/**
	 * Builds the labels once and caches them. setItems positions index into this same array, so
	 * the order of labels must match the case numbers in the chooser's switch.
	 */
	private String[] loadStatusOptions() {
		if (statusOptions == null || statusOptions.length <= 0) {
			statusOptions = new String[5];
			statusOptions[0] = "全部";
			statusOptions[1] = "填寫中";
			statusOptions[2] = "草稿";
			statusOptions[3] = "待審核";
			statusOptions[4] = "下架";
		}
		return statusOptions;
	}

	/**
	 * Tabs are rebuilt from scratch each time, and the counts are read as they are at the time of
	 * the call. At start-up every count is still 0; after a response they hold the server totals.
	 */
	public void updateTabs() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Fragment tf = manager.findFragmentById(R.id.switchTabLayout);
		switchItems = new ArrayList<>();
		try {
			if (surveyMode.equals("4") || surveyMode.equals("3") || AccountRepository.getInstance(this).isClassTeacher()) {
				JSONObject obj1 = new JSONObject();
				obj1.put("title", "我的問卷");
				obj1.put("value", counts[0].toString());
				switchItems.add(obj1);
				JSONObject obj2 = new JSONObject();
				obj2.put("title", "問卷列表");
				obj2.put("value", counts[1].toString());
				switchItems.add(obj2);
				JSONObject obj3 = new JSONObject();
				obj3.put("title", "不記名問卷");
				obj3.put("value", counts[2].toString());
				switchItems.add(obj3);
				// Resets after reading so the next rebuild shows zeros unless a response has
				// filled the slots again.
				counts = new Integer[]{0, 0, 0};
			} else {
				JSONObject obj1 = new JSONObject();
				obj1.put("title", "問卷列表");
				obj1.put("value", counts[0].toString());
				switchItems.add(obj1);
				JSONObject obj2 = new JSONObject();
				obj2.put("title", "不記名問卷");
				obj2.put("value", counts[1].toString());
				switchItems.add(obj2);
				counts = new Integer[]{0, 0};
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String[] tabs = new String[switchItems.size()];
		for (int i = 0; i < switchItems.size(); i++) {
			// TabFragment receives each tab as the string form of its JSON object, which carries
			// both the title and the count.
			tabs[i] = switchItems.get(i).toString();
		}
		// Caps the visible tab count at 5; with the two or three tabs built here, every tab is
		// shown.
		int showNum = (tabs.length >= 5) ? 5 : tabs.length;
		// Passes nowIndex as the selected tab so the current selection survives each rebuild after
		// a list response.
		tabFragment = TabFragment.newInstanceWithType(tabs, nowIndex, showNum, 11);
		if (tf == null) {
			ft.add(R.id.switchTabLayout, tabFragment);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.switchTabLayout, tabFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Adds the toolbar the first time and replaces it later, so only one toolbar fragment sits in
	 * the container. The int is passed straight through as the toolbar type.
	 */
	private void showTopFragment(int i) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Fragment tf = manager.findFragmentById(R.id.modeltopLayout);
		if (tf == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", i));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", i));
			ft.commitAllowingStateLoss();
		}
	}

	public void requestApproveList() {
		try {
			JSONObject para = new JSONObject();
			para.put("method", "approve_list");
			// The response comes back to onSuccess under the name "approve_list", where only the
			// length of the array is used.
			new SurveyApi(this).selectSurveyList("approve_list", SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call shows a new progress dialog, which handleListResult or onFailure dismisses when
	 * the response arrives.
	 */
	public void loadSurveyList() {
		try {
			progressDialog = new ProgressDialog(SurveyListActivity.this);
			progressDialog.setMessage("資料處理中");
			progressDialog.show();

			JSONObject para = new JSONObject();
            para.put("page_size", pageSize);
            para.put("get_page", currentPage);
			// The 問卷列表 tab sends no method key, so the server's default list is returned.
			switch (currentTitle) {
				case "我的問卷":
					para.put("method", "mylist");
					break;
				case "問卷列表":
					break;
				case "不記名問卷":
					para.put("method", "open");
					break;
			}
			// statusFilter is not cleared when tabs change, but it is sent only on 我的問卷, the
			// one tab that shows the filter button.
			if (currentTitle.equals("我的問卷") && !statusFilter.equals("")) {
				para.put("status", statusFilter);
			}
			new SurveyApi(this).getSurveyList(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, 3 pending items show "您有 3則問卷待審核>"; with an empty array the banner is hidden.
	 */
	private void updateReviewCount(JSONArray array) {
		if (array.length() > 0) {
			reviewCountText.setText(String.format("您有 %d則問卷待審核>", array.length()));
			reviewCountText.setVisibility(View.VISIBLE);
		} else {
			reviewCountText.setVisibility(View.GONE);
		}
	}

	private void handleListResult(JSONArray array, JSONObject secondArg) throws JSONException {
		progressDialog.dismiss();
		surveyList = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			// fromMsg is true only until openSurvey runs, and openSurvey clears it. So only the
			// first row matching the message's uuid is opened, and only on the first load that
			// contains it.
			if (fromMsg) {
				String uuid = obj.optString("uuid");
				if (uuid.equals(surveyUuid)) {
					AppLog.debug(tag, "uuid = " + uuid);
					openSurvey(obj);
				}
			}
			surveyList.add(obj);
		}
		if (surveyList.size() > 0) {
			noDataText.setVisibility(View.GONE);
		} else {
			noDataText.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();

		// The count keys map to tab slots by role: managers fill mylist, normal and open in slots
		// 0 to 2, while others fill normal and open in slots 0 and 1.
		if (surveyMode.equals("4") || surveyMode.equals("3") || AccountRepository.getInstance(this).isClassTeacher()) {
			counts[0] = secondArg.optInt("mylist_count");
			counts[1] = secondArg.optInt("normal_count");
			counts[2] = secondArg.optInt("open_count");
		} else {
			counts[0] = secondArg.optInt("normal_count");
			counts[1] = secondArg.optInt("open_count");
		}
		// Rebuilds the tabs so their badges show the counts just read.
		updateTabs();
	}

	class SurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;

		public SurveyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.models_survey_list_item, parent, false);
			return new SurveyViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			SurveyViewHolder vh = (SurveyViewHolder) holder;
			JSONObject obj = surveyList.get(position);
			String resultStatus = obj.optString("result_status");
			String status = obj.optString("status");
			String name = obj.optString("name");
			String stime = obj.optString("stime");
			String etime = obj.optString("etime");
			String stimeText = DateTools.formatWithPattern(stime, false, "8");
			String etimeText = DateTools.formatWithPattern(etime, false, "8");
			String schname = obj.optString("schname");
			String teaname = obj.optString("teaname");
			String imptname = obj.optString("impt_name");
			JSONObject calc = obj.optJSONObject("calc");
			String registered = obj.optString("registered");
			String title = switchItems.get(nowIndex).optString("title");
			vh.allCountCard.setBackgroundColor(Color.parseColor("#909090"));
			vh.doneCountCard.setBackgroundColor(Color.parseColor("#909090"));
			vh.undoneCountCard.setBackgroundColor(Color.parseColor("#909090"));
			vh.regText.setVisibility(View.GONE);
			// The tab decides which field drives the badge: 我的問卷 uses the survey's own status, and
			// the other tabs use the user's result_status. An unknown value keeps whatever text
			// and color the holder had last.
			switch (title) {
				case "我的問卷":
					vh.regText.setVisibility(View.VISIBLE);
					if (status.equals("0")) {
						vh.statusText.setText("草稿");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#19a6e5"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#e6f7ff"));
					} else if (status.equals("1")) {
						vh.statusText.setText("填寫中");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#12a38c"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#f0fff0"));
						vh.allCountCard.setBackgroundColor(Color.parseColor("#66ad47"));
						vh.doneCountCard.setBackgroundColor(Color.parseColor("#4888d3"));
						vh.undoneCountCard.setBackgroundColor(Color.parseColor("#f57368"));
					} else if (status.equals("2")) {
						vh.statusText.setText("已截止");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#909090"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#fafbfd"));
					} else if (status.equals("3")) {
						vh.statusText.setText("已下架");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#f57368"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#fff1f0"));
					} else if (status.equals("5")) {
						vh.statusText.setText("待審核");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#ff9d23"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#fffeef"));
					}
					break;
				case "問卷列表":
				case "不記名問卷":
					if (resultStatus.equals("1")) {
						vh.statusText.setText("填寫中");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#09a38c"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#f0fff0"));
					} else if (resultStatus.equals("2")) {
						vh.statusText.setText("已填寫");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#868686"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#fafbfd"));
					} else if (resultStatus.equals("3")) {
						vh.statusText.setText("已截止");
						vh.statusCard.setCardBackgroundColor(Color.parseColor("#ff5797"));
						vh.layoutView.setBackgroundColor(Color.parseColor("#fff5f5"));
					}
					break;
			}
			vh.titleText.setText(name);
			vh.startText.setText(stimeText);
			vh.endText.setText(etimeText);
			vh.imptText.setText(imptname);
			String infoText;
			if (currentTitle.equals("我的問卷")) {
				vh.statLayout.setVisibility(View.VISIBLE);
				// Without a calc object the count texts keep whatever the recycled holder showed
				// last.
				if (calc != null) {
					int total = calc.optInt("total");
					int finished = calc.optInt("finished");
					int unfinished = calc.optInt("unfinished");
					vh.allCountText.setText(String.format("全部%s人", numberFormat.format(total)));
					vh.doneCountText.setText(String.format("已填寫%s人",  numberFormat.format(finished)));
					vh.undoneCountText.setText(String.format("未填寫%s人", numberFormat.format(unfinished)));
				}
				infoText = String.format("%s%s 發布", schname, teaname);
			} else {
				vh.statLayout.setVisibility(View.GONE);
				infoText = String.format("%s 發布", schname);
			}
			vh.publisherText.setText(infoText);
			// Unregistered surveys hide the all and unfinished cards, leaving only the finished
			// count. regText is set in both cases but is visible only on 我的問卷.
			if (registered.equals("1")) {
				vh.allCountCard.setVisibility(View.VISIBLE);
				vh.undoneCountCard.setVisibility(View.VISIBLE);
				vh.regText.setText("記名問卷");
			} else {
				vh.allCountCard.setVisibility(View.GONE);
				vh.undoneCountCard.setVisibility(View.GONE);
				vh.regText.setText("不記名問卷");
			}

		}

		@Override
		public int getItemCount() {
			return surveyList.size();
		}

		class SurveyViewHolder extends RecyclerView.ViewHolder {

			LinearLayout layoutView;
			CardView statusCard, allCountCard, doneCountCard, undoneCountCard;
			AlleTextView statusText, titleText, startText, endText, publisherText, imptText,
                    allCountText, doneCountText, undoneCountText, regText;
			FlexboxLayout statLayout;

			SurveyViewHolder(View itemView) {
				super(itemView);
				layoutView = itemView.findViewById(R.id.layout);
				statusCard = itemView.findViewById(R.id.statusLayout);
				statusText = itemView.findViewById(R.id.statusText);
				titleText = itemView.findViewById(R.id.titleText);
				startText = itemView.findViewById(R.id.stimeText);
				endText = itemView.findViewById(R.id.etimeText);
				publisherText = itemView.findViewById(R.id.publisherText);
				imptText = itemView.findViewById(R.id.imptText);
				allCountText = itemView.findViewById(R.id.allCountText);
				doneCountText = itemView.findViewById(R.id.doneCountText);
				undoneCountText = itemView.findViewById(R.id.undoneCountText);
				regText = itemView.findViewById(R.id.regText);
				allCountCard = itemView.findViewById(R.id.allCountCard);
				doneCountCard = itemView.findViewById(R.id.doneCountCard);
				undoneCountCard = itemView.findViewById(R.id.undoneCountCard);
				statLayout = itemView.findViewById(R.id.statLayout);
				layoutView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int position = getAdapterPosition();
						// getAdapterPosition returns a negative value when the row is no longer
						// bound, for example during a data change, so the tap is ignored.
						if (position < 0) {
							return;
						}
						JSONObject obj = surveyList.get(getAdapterPosition());
						openSurvey(obj);
					}
				});
			}
		}

	}

	/**
	 * 我的問卷 opens the detail screen and passes the row through setUserProfile. The other tabs open
	 * the sheet dialog with a URL built on the value returned by getTargetUrlBase().
	 */
	private void openSurvey(JSONObject obj) {
		// Cleared first so a later list load does not open the message's survey again.
		fromMsg = false;
		AppLog.debug(tag, "object = " + obj);
		switch (switchItems.get(nowIndex).optString("title")) {
			case "我的問卷":
				Intent intent = new Intent(SurveyListActivity.this, SurveyDetailActivity.class);
				// The detail screen gets its row through the shared app object rather than through
				// the Intent.
				SchoolApp.getInstance().setUserProfile(obj);
				startActivityForResult(intent, 100);
				break;
			case "問卷列表":
			case "不記名問卷":
				String result_uuid = obj.optString("result_uuid");
				String param = obj.optString("param");
				SurveySheetDialog sheetDialog = SurveySheetDialog.newInstance();
				Bundle bundle = new Bundle();
				// By default the survey is opened by result_uuid. A non-empty param takes
				// priority, and when both are empty the user sees an alert instead of a sheet.
				String url = String.format("%smodule/survey123/module/survey123/a4/welcome?uuid=%s", SchoolApp.getInstance().getTargetUrlBase(), result_uuid);
				if (!param.isEmpty()) {
					url = String.format("%smodule/survey123/module/survey123/a4/welcome?param=%s", SchoolApp.getInstance().getTargetUrlBase(), param);
				} else if (result_uuid.isEmpty()) {
					// 沒有uuid無法開啟
					new AlertDialog.Builder(this)
							.setTitle(R.string.notice)
							.setMessage("找不到問卷")
							.setPositiveButton(R.string.confirm, null)
							.show();
					return;
				}
				AppLog.debug(tag, "url = " + url);
				bundle.putString("url", url);
				sheetDialog.setArguments(bundle);
				sheetDialog.show(getSupportFragmentManager(), "surveySheetDialog");
				break;
		}
	}

	/**
	 * Uses request code 101, which is separate from the 100 used by the add and detail screens;
	 * onActivityResult treats both codes the same.
	 */
	private void openReviewList(View view) {
		Intent intent = new Intent(this, SurveyReviewListActivity.class);
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(tag, "requestCode = " + requestCode);
        // Any screen that returns RESULT_OK reloads the current tab from page 1. Level-"4" users
        // also get a fresh pending-review count.
        if (resultCode == RESULT_OK) {
			onTabSelected(nowIndex);
			if (surveyMode.equals("4")) {
				requestApproveList();
			}
        }
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject returnObj) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        JSONObject pageControl;
        int totalPage;
        switch (apiName) {
            case "getList":
				// A missing page_control or total_page means a single page. For example, with
				// total_page 3 and currentPage 1 the left arrow is hidden and the right arrow is
				// shown; on page 3 it is the other way round.
				if (returnObj.has("page_control")) {
					pageControl = returnObj.optJSONObject("page_control");
				} else {
					pageControl = new JSONObject();
				}
				if (pageControl.has("total_page")) {
                	totalPage = pageControl.getInt("total_page");
				} else {
                	totalPage = 1;
				}
                totalPages = totalPage;
                // Zero or negative totals are stored as 1, so the page dialog's range never drops
                // below 1.
                if (totalPage <= 1) {
                    totalPages = 1;
					rightPageBtn.setVisibility(View.INVISIBLE);
					leftPageBtn.setVisibility(View.INVISIBLE);
                } else {
					if (currentPage == totalPage) {
						rightPageBtn.setVisibility(View.INVISIBLE);
					} else {
						rightPageBtn.setVisibility(View.VISIBLE);
					}
					if (currentPage == 1) {
						leftPageBtn.setVisibility(View.INVISIBLE);
					} else {
						leftPageBtn.setVisibility(View.VISIBLE);
					}
				}
                // Called after the arrows are updated; the list array and the full response object
                // carry the items and the tab counts.
                handleListResult(para, returnObj);
                break;
            case "approve_list":
                updateReviewCount(para);
                break;
        }
	}

	@Override
	public void onFailure(JSONObject jsonObject, String apiName) {
		try {
			progressDialog.dismiss();
			String message;
			if (jsonObject.has("message")) {
				message = jsonObject.getString("message");
			} else {
				message = getString(R.string.unkoown_error);
			}
			// Keeps only the text after the first colon. For example, "E01: timeout" becomes "
			// timeout", and a message without a colon is kept whole because indexOf returns -1.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTabSelected(int index) {
		nowIndex = index;
		currentTitle = switchItems.get(index).optString("title");
        currentPage = 1;
        // 只有「我的問卷」顯示狀態篩選鈕
		statusBtn.setVisibility(View.GONE);
		switch (currentTitle) {
			case "我的問卷":
				statusBtn.setVisibility(View.VISIBLE);
				break;
			case "問卷列表":
				break;
			case "不記名問卷":
				break;
		}
		loadSurveyList();
	}

	@Override
	public void onCancel() {
        finish();
	}

	@Override
	public void onConfirm() {
		// Started without a request code, so returning from this screen does not trigger the
		// reload in onActivityResult.
		Intent intent = new Intent(this, SurveyGroupListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onReset2() {
		Intent intent = new Intent(this, SurveySearchActivity.class);
		startActivity(intent);
	}

    /**
     * The dialog opens pre-filled with the current page. Entering that same page closes the dialog
     * without reloading.
     */
    private void showPageDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_edupmp_change_page, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        EditText pageEdit = view.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        titleText.setText(String.format("請輸入您要前往的頁數(1 ~ %d)", totalPages));
        pageEdit.setText(String.valueOf(currentPage));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = pageEdit.getText().toString();
                if (value.isEmpty()) {
                    Toast.makeText(SurveyListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                    return;
                }
				if (String.valueOf(currentPage).equals(value)) {
					dialog.dismiss();
					return;
				}
				// Out-of-range entries are clamped rather than rejected. With 4 pages, 9 loads
				// page 4 and 0 loads page 1. Text that is not a number is rejected with a prompt.
				try {
					currentPage = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					Toast.makeText(SurveyListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
					return;
				}
				if (currentPage > totalPages) {
					currentPage = totalPages;
				}
				if (currentPage < 1) {
					currentPage = 1;
				}
				loadSurveyList();
				pageText.setText(String.format("第 %d 頁", currentPage));

				dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held back key repeats with a count above 0; those repeats go to the default handling,
		// so only the first press finishes the screen through onCancel.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
