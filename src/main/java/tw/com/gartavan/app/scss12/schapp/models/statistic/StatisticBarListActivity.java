/*
 * Shows a sortable table of up to four columns, loaded by a "linechart" request. onCreate stores
 * the session, sets the layout and calls init, which binds views, sends the JSON from the "data"
 * intent extra as the request parameters, then wires the header taps. onSuccess passes the reply
 * to showChartData. showChartData fills the title and headers from the first object, hides columns
 * 3 and 4 when their header is empty, copies the "values" rows into dataList and creates the
 * adapter. sortByColumn keeps the column and direction in sortColumn and ascending across taps,
 * and re-sorts dataList in place.
 */
package tw.com.gartavan.app.scss12.schapp.models.statistic;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.BigdataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StatisticBarListActivity extends NetworkStatusActivity implements ApiCallback {

	private SchoolApp session;
	private final String className = this.getClass().getName()
			.substring(getClass().getName().lastIndexOf(".") + 1);
	private AccountData userInfo;
	private RecyclerView recyclerView;
	private StatisticAdapter adapter;
	private ImageView backButton;
	private AlleTextView titleText;
	AlleTextView value1Text,value2Text,value3Text,value4Text;
	ImageView value1Icon,value2Icon,value3Icon,value4Icon;
	LinearLayout value1Layout,value2Layout,value3Layout,value4Layout;

	/**
	 * Sort state shared by every header tap. Tapping the current column flips ascending; tapping
	 * another column selects it and sets ascending to true.
	 */
	private List<JSONObject> dataList = new ArrayList<>();
	private boolean ascending = true;
	private int sortColumn = 1;

	private void readIntentData() {
		String data = getIntent().getStringExtra("data");
		JSONObject json;
		try {
			json = new JSONObject(data);
			AppLog.log(className, "link = " + json);
			// A parse failure lands in the catch, so no request is sent and the table stays empty.
			requestLineChart(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		userInfo = AccountRepository.getInstance(StatisticBarListActivity.this).getAccount();
		bindViews();
		readIntentData();
		setClickListeners();
	}

	private void bindViews() {
		recyclerView = findViewById(R.id.recyclerView);
		backButton = findViewById(R.id.doBack);
		titleText = findViewById(R.id.titleText);

		value1Text = findViewById(R.id.value1Text);
		value2Text = findViewById(R.id.value2Text);
		value3Text = findViewById(R.id.value3Text);
		value4Text = findViewById(R.id.value4Text);

		value1Icon = findViewById(R.id.value1Icon);
		value2Icon = findViewById(R.id.value2Icon);
		value3Icon = findViewById(R.id.value3Icon);
		value4Icon = findViewById(R.id.value4Icon);
		value1Layout = findViewById(R.id.value1Layout);
		value2Layout = findViewById(R.id.value2Layout);
		value3Layout = findViewById(R.id.value3Layout);
		value4Layout = findViewById(R.id.value4Layout);
	}

	private void showChartData(JSONArray para) throws JSONException {
		if (para.length() < 1)
			return;

		JSONObject dataObj = para.getJSONObject(0);
		titleText.setText(dataObj.optString("tab_name"));
		String value1 = dataObj.optString("field1");
		String value2 = dataObj.optString("field2");
		String value3 = dataObj.optString("field3");
		String value4 = dataObj.optString("field4");
		JSONArray valuesArray = dataObj.has("values") ? dataObj.getJSONArray("values") : new JSONArray();

		// Both optional columns are made visible first, so a later reply can bring back a column
		// that an earlier one hid.
		value3Layout.setVisibility(View.VISIBLE);
		value4Layout.setVisibility(View.VISIBLE);

		if (value3.length() < 1) {
			value3Layout.setVisibility(View.GONE);
		}
		if (value4.length() < 1) {
			value4Layout.setVisibility(View.GONE);
		}

		value1Text.setText(value1);
		value2Text.setText(value2);
		value3Text.setText(value3);
		value4Text.setText(value4);

		dataList = new ArrayList<>();
		for (int i=0; i<valuesArray.length(); i++) {
			JSONObject item = valuesArray.getJSONObject(i);
			dataList.add(item);
		}
		adapter = new StatisticAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		// sortColumn starts at 1 and ascending at true, so this first call flips ascending to
		// false. That sorts column 1 from smallest to largest with the up icon; a later tap on
		// column 1 flips it back.
		sortByColumn(1);

	}

	private void setClickListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		value1Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByColumn(1);
			}
		});

		value2Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByColumn(2);
			}
		});

		value3Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByColumn(3);
			}
		});

		value4Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByColumn(4);
			}
		});
	}

	private void sortByColumn(int column) {
		if (adapter == null)
			return;
		if (sortColumn == column) {
			ascending = !ascending;
		} else {
			ascending = true;
			sortColumn = column;
		}

		value1Icon.setVisibility(View.INVISIBLE);
		value2Icon.setVisibility(View.INVISIBLE);
		value3Icon.setVisibility(View.INVISIBLE);
		value4Icon.setVisibility(View.INVISIBLE);

		// With the flag true, the down icon is shown and the comparator below puts the largest
		// rows first. With it false, the up icon is shown and the smallest come first.
		int resId = ascending ? R.drawable.icon_menu_down_white : R.drawable.icon_menu_up_white;

		switch (sortColumn){
			case 1:
				value1Icon.setVisibility(View.VISIBLE);
				value1Icon.setImageResource(resId);
				break;
			case 2:
				value2Icon.setVisibility(View.VISIBLE);
				value2Icon.setImageResource(resId);
				break;
			case 3:
				value3Icon.setVisibility(View.VISIBLE);
				value3Icon.setImageResource(resId);
				break;
			case 4:
				value4Icon.setVisibility(View.VISIBLE);
				value4Icon.setImageResource(resId);
				break;
		}

		Collections.sort(dataList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				int result;
				// Headers come from field1 to field4, but each row is read by the keys value1 to
				// value4.
				String fieldString = "value1";
				switch (sortColumn) {
					case 1:
						fieldString = "value1";
						break;
					case 2:
						fieldString = "value2";
						break;
					case 3:
						fieldString = "value3";
						break;
					case 4:
						fieldString = "value4";
						break;
				}
				// Column 1 compares raw strings, so "10" sorts before "9". Columns 2 to 4 compare
				// optInt values, where a missing or non-numeric value counts as 0.
				if (sortColumn == 1) {
					if (ascending) {
						result = obj2.optString(fieldString).compareTo(obj1.optString(fieldString));
					}
					else {
						result = obj1.optString(fieldString).compareTo(obj2.optString(fieldString));
					}
				}
				else {
					if (ascending) {
						result = obj2.optInt(fieldString) - obj1.optInt(fieldString);
					}
					else {
						result = obj1.optInt(fieldString) - obj2.optInt(fieldString);
					}
				}
				return result;
			}
		});
		// The adapter is created in showChartData; header taps before that are ignored above.
		adapter.setItems(dataList);
	}

	/**
	 * session must already be set; onCreate assigns it before init leads here.
	 */
	private  void requestLineChart(JSONObject params) {
		try {
			(new BigdataApi(this)).fetchDataProcess(
					"linechart",
					session.getTargetUrlBase(),
					params,
					session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goBack() {
		finish();
	}

	@Override
	public void onFailure(JSONObject error, String apiName) {
		try {
			String message;
			if (error.has("message")){
				message = error.getString("message");
			}
			else{
				message = this.getString(R.string.unkoown_error);
			}
			// Keeps only the text after the first colon, or the whole message when there is no
			// colon.
			message = message.substring(message.indexOf(":") + 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// session is assigned before init runs, because the request sent from init reads the URL
		// base and token from it.
		session = SchoolApp.getInstance();
		session.registerActivity(StatisticBarListActivity.this);
		setContentView(R.layout.models_statistic_bar_list);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event closes the screen; repeats from a held key fall through to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
		AppLog.log("Statistic2Activity", "ApiName = " + apiName + " para = " + para);
		AppLog.log("Statistic2Activity", "ApiName = " + apiName + " extra = " + extra);
		// Only the "linechart" reply is handled; any other API name is ignored.
		switch (apiName) {
			case "linechart":
				showChartData(para);
				break;
		}
	}
}
