/*
 * Shows the detail list of reward and punishment records for one semester or for all semesters,
 * from the "type" and "data" intent extras. A "total" degree sends one request for each
 * seyear/sesem pair; any other degree sends the data object itself as one request. Each success
 * runs parseSemesterData, which filters the records by type, adds them to the shared dataList,
 * sorts newest first and refreshes the adapter. The loading dialog opened in onCreate closes once
 * loadDataCount reaches zero, or on any failure.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.api.SemesterDetailApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class RewPunDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
	/**
	 * Keeps the text after the last dot of the runtime class name, so "a.b.RewPunDetailActivity"
	 * becomes "RewPunDetailActivity"; it is used as the log tag.
	 */
	private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	private ListView listView;
	/**
	 * Gathers rows from every response and is never cleared, so several semesters merge into one
	 * list; the adapter reads it directly.
	 */
	private final ArrayList<JSONObject> dataList = new ArrayList<>();
	private RewPunAdapter adapter;
	private ProgressDialog loadingDialog;
	private SchoolApp appSession;
	private AccountData userInfo;
	private AlleTextView noDataView;
	private String type;
	/**
	 * Starts at 1, so the single-request path closes the dialog after its only response.
	 */
	private int loadDataCount=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_rew_pun_detail);
		adapter = new RewPunAdapter(this);
		// The dialog opens before initData sends any request, so each dismiss path has a dialog to
		// close.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading));
		initData();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacting only when the repeat count is 0 means a held BACK key closes the screen once;
		// returning true consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initData() {
		appSession = SchoolApp.getInstance();
		userInfo = AccountRepository.getInstance(this).getAccount();
		// Views must be bound before any request, because the empty-array case and
		// parseSemesterData both touch noDataView.
		initViews();
		initListeners();
		try {
			Bundle bundle = getIntent().getExtras();
			// Both extras are required; only JSONException is caught in this block.
			type = bundle.getString("type");
			JSONObject allData = new JSONObject(bundle.getString("data"));
			AppLog.debug(className,"data = "+allData);
			AppLog.debug(className,"type = "+type);
			if(allData.getString("degree").equals("total")){
				JSONArray jsonArray1 = allData.getJSONArray("seyear");
				// Index i pairs seyear[i] with sesem[i]; a shorter sesem array throws
				// JSONException, which ends the loop and skips the toolbar title.
				JSONArray jsonArray2 = allData.getJSONArray("sesem");
				// Counts the responses still expected; parseSemesterData decrements it and the
				// dialog closes only once it reaches zero. An empty seyear array sends no request,
				// so the dialog is closed right after the loop.
				loadDataCount = jsonArray1.length();
				for(int i=0; i<jsonArray1.length(); i++){
					String thisYear = jsonArray1.getString(i);
					String thisSem = jsonArray2.getString(i);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("seyear",thisYear);
					jsonObject.put("sesem",thisSem);
					requestSemesterDetail(jsonObject);
				}
				if(loadDataCount<=0) {
					noDataView.setVisibility(View.VISIBLE);
					loadingDialog.dismiss();
				}
			} else {
				// The whole data object, degree included, becomes the request parameter.
				requestSemesterDetail(allData);
			}
			// For "total" this shows the rew_pun_total string; an unknown degree gives "", so the
			// title has no suffix.
			setToolbarTitle(degreeToChinese(allData.getString("degree")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		noDataView = (AlleTextView) findViewById(R.id.noData);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}
	
	private void initListeners() {
	}
	
	private void setToolbarTitle(String tag){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFragment = fm.findFragmentById(R.id.modeltopLayout);

		String toolbarText = getString(R.string.rew_pun_title_detail);
		// An empty tag leaves the bare title, with no " - " separator.
		if(!tag.equals("")) toolbarText = toolbarText + " - " + tag;

		// Adds the toolbar fragment when the container is empty and replaces it otherwise, so
		// repeated calls never stack toolbars; commitAllowingStateLoss lets the commit go ahead
		// even after state has been saved.
		if (oldFragment == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(toolbarText, 4));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(toolbarText, 4));
			ft.commitAllowingStateLoss();
		}
	}

	public class RewPunAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		public RewPunAdapter(Context applicationContext) {
			this.inflater = LayoutInflater.from(applicationContext);
		}
		@Override
		public int getCount() {
			return dataList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.models_rew_pun_detail_item, parent, false);
				holder.dateView = convertView.findViewById(R.id.date);
				holder.titleView = convertView.findViewById(com.youth.banner.R.id.title);
				holder.reasonView = convertView.findViewById(R.id.reason);
				holder.colorBar = convertView.findViewById(R.id.colorbar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final JSONObject data = dataList.get(position);
			AppLog.debug(className,"data = "+data);
			try {
				String date = DateTools.formatWithPattern(data.getString("m_day"),false, "7");
				String mLib = data.getString("m_lib");
				String reason = data.getString("m_reson");
				String title = "";
				int l_mark = data.getInt("l_mark");
				int m_mark = data.getInt("m_mark");
				int s_mark = data.getInt("s_mark");
				String removeTag = data.getString("remark_name");

				// Each mark count above 0 adds its label, then the count and "次", in large,
				// medium, small order; for example l_mark 1 and s_mark 2 give the large label +
				// "1次" + the small label + "2次".
				if ("0".equals(mLib)) {
					if (l_mark > 0) {
						title = getString(R.string.rew_pun_lgt2) + l_mark + "次";
					}
					if (m_mark > 0) {
						title = title + getString(R.string.rew_pun_mgt2) + m_mark + "次";
					}
					if (s_mark > 0) {
						title = title + getString(R.string.rew_pun_sgt2) + s_mark + "次";
					}

					holder.titleView.setTextColor(Color.BLUE);
					holder.colorBar.setBackgroundColor(getResources().getColor(R.color.md_blue_300));
				} else {
					if (l_mark > 0) {
						title = getString(R.string.rew_pun_lbt2) + l_mark + "次";
					}
					if (m_mark > 0) {
						title = title + getString(R.string.rew_pun_mbt2) + m_mark + "次";
					}
					if (s_mark > 0) {
						title = title + getString(R.string.rew_pun_sbt2) + s_mark + "次";
					}

					// A punishment whose remark_name equals the rew_pun_remove_bt string gets the
					// rew_pun_has_remove_bt suffix and yellow text; the others get red text and a
					// red bar.
					if(removeTag.equals(getString(R.string.rew_pun_remove_bt))){
						title = title +  getString(R.string.rew_pun_has_remove_bt);
						holder.titleView.setTextColor(Color.parseColor("#FDD835"));
					} else{
						holder.titleView.setTextColor(Color.RED);
						holder.colorBar.setBackgroundColor(getResources().getColor(R.color.md_red_300));
					}
				}

				holder.dateView.setText(date);
				holder.reasonView.setText(reason);
				holder.titleView.setText(title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			AlleTextView dateView;
			AlleTextView titleView;
			AlleTextView reasonView;
			LinearLayout colorBar;
		}
	}

	/**
	 * Maps a grade-and-term code to its label: digit codes cover grades 1 to 9, and letter codes,
	 * upper or lower case, cover grades 1 to 3. For example "B1" and "21" both give "二上". "total"
	 * gives a string resource and anything else gives "".
	 */
	public String degreeToChinese(String degree){
		switch (degree) {
			case "11":
			case "A1":
			case "a1":
				return "一上";
			case "12":
			case "A2":
			case "a2":
				return "一下";
			case "21":
			case "B1":
			case "b1":
				return "二上";
			case "22":
			case "B2":
			case "b2":
				return "二下";
			case "31":
			case "C1":
			case "c1":
				return "三上";
			case "32":
			case "C2":
			case "c2":
				return "三下";
			case "41":
				return "四上";
			case "42":
				return "四下";
			case "51":
				return "五上";
			case "52":
				return "五下";
			case "61":
				return "六上";
			case "62":
				return "六下";
			case "71":
				return "七上";
			case "72":
				return "七下";
			case "81":
				return "八上";
			case "82":
				return "八下";
			case "91":
				return "九上";
			case "92":
				return "九下";
			case "total":
				return getString(R.string.rew_pun_total);
			default:
				return "";
		}
	}

	//獲取獎懲紀錄 API (getSemesterStdDetail)
	public void requestSemesterDetail(JSONObject date) {
		// Any exception thrown while the call is being set up is only printed, and loadDataCount
		// is not changed.
		try {
			new SemesterDetailApi(this).fetchSemesterStdDetail(appSession.getApiDomain(), date, appSession.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(JSONArray jsonArray, String ApiName, JSONObject para) {
		AppLog.debug(className, "ApiName = " + ApiName + " para = " + jsonArray);
		// Only getSemesterStdDetail results are handled; the dialog closes only once every
		// expected response has been counted.
		switch (ApiName) {
			case "getSemesterStdDetail":
				parseSemesterData(jsonArray);
				if(loadDataCount<=0) {
					loadingDialog.dismiss();
				}
				break;
		}
	}

	private void parseSemesterData(JSONArray jsonArray) {
		// The count drops before any parsing, so a response with an empty array still counts as
		// answered.
		loadDataCount--;
		for(int i=0; i<jsonArray.length(); i++){
			try {
				JSONObject dataObj = jsonArray.getJSONObject(i);
				String mLib = dataObj.getString("m_lib");
				int s_mark = dataObj.getInt("s_mark");
				int m_mark = dataObj.getInt("m_mark");
				int l_mark = dataObj.getInt("l_mark");

				int type_int;
				// Maps the type extra to a filter index; an unrecognised type gives -1, which
				// keeps every record.
				switch (type){
					case "sgt":
						type_int = 0;
						break;
					case "mgt":
						type_int = 1;
						break;
					case "lgt":
						type_int = 2;
						break;
					case "sbt":
						type_int = 3;
						break;
					case "mbt":
						type_int = 4;
						break;
					case "lbt":
						type_int = 5;
						break;
					default:
						type_int = -1;
				}

				//m_lib => 獎勵:0 懲罰:1
				switch (type_int) {
					case 0:
						// 小功
						if ("0".equals(mLib) && s_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					case 1:
						// 中功
						if ("0".equals(mLib) && m_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					case 2:
						// 大功
						if ("0".equals(mLib) && l_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					case 3:
						// 警告
						if ("1".equals(mLib) && s_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					case 4:
						// 小過
						if ("1".equals(mLib) && m_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					case 5:
						// 大過
						if ("1".equals(mLib) && l_mark > 0) {
							dataList.add(dataObj);
						}
						break;
					default:
						dataList.add(dataObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AppLog.debug(className,"dataList = "+dataList);

		// 根據 date 從新到舊排序
		Collections.sort(dataList, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				try {
					return b.getString("m_day").compareToIgnoreCase(a.getString("m_day"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return 0;
			}
		});

		// Visibility follows the total gathered so far, so an early empty response can show the
		// notice and a later one hide it.
		if(dataList.size()<1){
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure(JSONObject jsonObject, String ApiName) {
		// Closes the dialog even while other requests are still pending; later successes still add
		// their rows.
		loadingDialog.dismiss();
	}

}
