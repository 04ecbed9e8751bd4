/*
 * Shows a screen where the user picks lesson dates and hands them to another teacher, whose
 * details come from the scanned code data passed in the "qrcode" extra. onCreate builds the page
 * in a fixed order: it parses the extras, binds views and listeners, fills in the teacher and
 * class text, and then requests the lesson list for the subject number. The lesson rows live in
 * lessonList, which this activity and its inner adapter share; each row carries a "check" flag
 * that row taps toggle and the confirm button reads. Both API replies arrive through onSuccess or
 * onFailure and are routed by API name.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdChkApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as the API callback for both lesson requests and as the toolbar's action listener; no other
 * screen state exists beyond these fields.
 */
public class LsnmgtAgentConfirmActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
	/**
	 * Holds the simple class name used as the log tag, e.g. "a.b.LsnmgtAgentConfirmActivity"
	 * becomes "LsnmgtAgentConfirmActivity"; with no dot, lastIndexOf gives -1 and the whole name
	 * is kept.
	 */
	private final String tag = getClass().getName()
			.substring(getClass().getName().lastIndexOf(".") + 1);
	private SchoolApp appSession;

	private AccountData userInfo;
	private RecyclerView recyclerView;
	private AlleTextView classText;
	private AlleTextView lessonNameText;
	private AlleTextView teacherText;
	private AlleTextView nameText;
	private AlleTextView sexText;
	private AlleTextView idnoText;
	private AlleTextView birthdayText;
	private AlleTextView phoneText;
	private AlleTextView confirmButton;
	private AlleTextView cancelButton;

	private LinearLayout lessonLayout;
	private JSONObject intentData;
	private JSONObject qrCodeData;
	private String subjectNo;
	/**
	 * Shared with LessonAdapter, which indexes rows by position, so it must only be replaced just
	 * before a new adapter is set.
	 */
	private ArrayList<JSONObject> lessonList = new ArrayList<>();

	/**
	 * The whole teacher object from the scanned data, sent unchanged as "teadata" when the choice
	 * is submitted.
	 */
	private JSONObject teacherData;
	/**
	 * Kept only to fill the success message after the write reply.
	 */
	private String teacherName;

	@Override
	public void onCancel() {
		// Closes the screen without setting a result itself; whichever caller needs RESULT_OK sets
		// it first.
		finish();
	}

	@Override
	public void onConfirm() {

	}

	/**
	 * Parses the "data" and "qrcode" extras as JSON. If parsing throws, the exception is printed
	 * and any object not parsed is left empty.
	 */
	private void readIntentData() {
		Intent intent = getIntent();
		String data = intent.getStringExtra("data");
		String qrcode = intent.getStringExtra("qrcode");

		try {
			intentData = new JSONObject(data);
			qrCodeData = new JSONObject(qrcode);
		} catch (JSONException e) {
			e.printStackTrace();
			if (intentData == null)
				intentData = new JSONObject();
			if (qrCodeData == null)
				qrCodeData = new JSONObject();
		}

	}

	/**
	 * 執行初始化設定
	 */
	private void initPage() {

		// Must run first, because fillTeacherInfo reads intentData and qrCodeData.
		readIntentData();

		userInfo = AccountRepository.getInstance(this).getAccount();

		setToolbarTitle("\u6307\u5b9a\u4ee3\u8ab2");
		// Views must be bound before listeners are attached and text is filled, or those steps
		// would hit null fields.
		findViews();
		setListeners();
		fillTeacherInfo();
		// Depends on fillTeacherInfo having set subjectNo; if it runs earlier, the request is sent
		// with a null subject number.
		loadLessons();

	}

	private void showLessons(JSONArray resultData) throws JSONException {
		// An empty reply shows an error dialog and leaves the current list and adapter untouched.
		if (resultData.length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage("\u8ab2\u7a0b\u8cc7\u6599\u56de\u50b3\u5931\u6557")
					.setPositiveButton(R.string.confirm, null)
					.show();

			return;
		}
		lessonList = new ArrayList<>();

		// Only the first result element is read; its "lsn_date" array holds the rows, and a
		// missing key gives an empty list with zero rows.
		JSONObject resultItem = resultData.getJSONObject(0);
		JSONArray lsnList;

		if (resultItem.has("lsn_date"))
			lsnList = resultItem.getJSONArray("lsn_date");
		else
			lsnList = new JSONArray();

		JSONObject lsnItem;
		for (int i = 0; i < lsnList.length(); i++) {
			lsnItem = lsnList.getJSONObject(i);
			// Every row starts unchecked, so a reload clears earlier choices.
			lsnItem.put("check", false);
			lessonList.add(lsnItem);
		}


		// A new adapter is attached rather than notifying the old one, because lessonList now
		// points at a new list.
		LessonAdapter adapter = new LessonAdapter(this);
		recyclerView.setAdapter(adapter);

	}

	/**
	 * 填入頁面配置上的老師基本資料
	 */
	private void fillTeacherInfo() {

		try {
			JSONObject classData;
			if (qrCodeData.has("class_data"))
				classData = qrCodeData.getJSONObject("class_data");
			else
				classData = new JSONObject();

			if (qrCodeData.has("tea_data"))
				teacherData = qrCodeData.getJSONObject("tea_data");
			else
				teacherData = new JSONObject();

			String name = teacherData.has("teaname") ? teacherData.getString("teaname") : "";
			String idno = teacherData.has("idno") ? teacherData.getString("idno") : "";
			String sex = teacherData.has("sex") ? teacherData.getString("sex") : "";
			String phone = teacherData.has("ctel") ? teacherData.getString("ctel") : "";
			String birthday = teacherData.has("birthday") ? teacherData.getString("birthday") : "";
			// The formatting pattern and flag are passed through to DateTools; missing data
			// reaches it as an empty string.
			birthday = DateTools.formatWithPattern(birthday, false, "7");

			teacherName = name;
			// subjectNo is taken from the scanned class data, not from the intent extras, and is
			// later used by both API calls.
			subjectNo = classData.has("subno") ? classData.getString("subno") : "";
			// Only "1" maps to the first label; any other value, including a missing or empty one,
			// maps to the second.
			sex = sex.equals("1") ? "\u7537" : "\u5973";

			nameText.setText(name);
			idnoText.setText(idno);
			sexText.setText(sex);
			phoneText.setText(phone);
			birthdayText.setText(birthday);


			String chklib = intentData.has("chklib") ? intentData.getString("chklib") : "";
			String clsname = intentData.has("clsname") ? intentData.getString("clsname") : "";
			String subname  = intentData.has("subname") ? intentData.getString("subname") : "";
			String teaStr = intentData.has("teaStr") ? intentData.getString("teaStr") : "";
			String stime = intentData.has("stime") ? intentData.getString("stime") : "";
			String etime = intentData.has("etime") ? intentData.getString("etime") : "";

			// For chklib "20" the time range is labelled with the class name and the room goes on
			// the lesson line; otherwise the subject name labels the range and the class name goes
			// on the lesson line. E.g. subname "S", stime and etime formatted to T1 and T2 gives
			// "S(T1-T2)".
			if (chklib.equals("20")) {
				String roomname = intentData.has("room_desc") ? intentData.getString("room_desc") : "";

				stime = DateTools.formatTime(stime);
				etime = DateTools.formatTime(etime);

				String s =  String.format("%s(%s-%s)", clsname, stime, etime);

				classText.setText(s);
				teacherText.setText(teaStr);
				lessonNameText.setText(roomname);
			} else {
				stime = DateTools.formatTime(stime);
				etime = DateTools.formatTime(etime);
				String s =String.format("%s(%s-%s)", subname, stime, etime);
				classText.setText(s);
				teacherText.setText(teaStr);
				lessonNameText.setText(clsname);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 執行抓好物件對應
	 */
	private void findViews() {
		classText = (AlleTextView) findViewById(R.id.clsText);
		lessonNameText = (AlleTextView) findViewById(R.id.lsnNameText);
		teacherText = (AlleTextView) findViewById(R.id.teaText);
		nameText = (AlleTextView) findViewById(R.id.nameText);
		sexText = (AlleTextView) findViewById(R.id.sexText);
		idnoText = (AlleTextView) findViewById(R.id.idnoText);
		birthdayText = (AlleTextView) findViewById(R.id.birthdayText);
		phoneText = (AlleTextView) findViewById(R.id.phoneText);
		confirmButton = (AlleTextView) findViewById(R.id.confirmBtn);
		cancelButton = (AlleTextView) findViewById(R.id.cancelBtn);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		lessonLayout = (LinearLayout) findViewById(R.id.lsnLayout);
	}

	/**
	 * 設置事件監聽器
	 */
	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AppLog.log(tag, "arrayList = " + lessonList);
				String lsnChk = "";
				try {
					for (int i=0; i<lessonList.size(); i++) {
						JSONObject item = lessonList.get(i);
						// Rows without a "check" key count as unchecked.
						boolean check = item.has("check") ? item.getBoolean("check") : false;

						if (check) {
							String trdate = item.has("trdate") ? item.getString("trdate") : "";
							// Builds a comma-separated list of the chosen trdate values without a
							// leading comma; checked rows x and y give "x,y".
							lsnChk = lsnChk.equals("") ? trdate : lsnChk.concat(",").concat(trdate);
						}
					}

					AppLog.log(tag, "lsnchk = " + lsnChk);

					// With nothing checked, a toast is shown and no request is sent.
					if (lsnChk.equals("")) {
						Toast toast = Toast.makeText(LsnmgtAgentConfirmActivity.this, "\u8acb\u52fe\u9078\u8ab2\u7a0b\u6642\u9593", Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					submitConfirm(lsnChk);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports RESULT_OK, while the back key closes the screen without setting a
				// result, so the caller sees the default cancelled result.
				setResult(Activity.RESULT_OK);
				LsnmgtAgentConfirmActivity.this.onCancel();
			}
		});
	}

	private void setToolbarTitle(String title) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Adds the toolbar fragment the first time and replaces it afterwards, so repeated calls
		// never stack two toolbars in the container.
		if (manager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			transaction.commit();
		} else {
			transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			transaction.commit();
		}
	}


	@Override
	public void onReset2() {
		onCancel();
	}

	protected void loadLessons() {
		JSONObject para = new JSONObject();
		try {
			// subjectNo is the only filter for the lesson list; it is an empty string when the
			// scanned data has no "subno".
			para.put("subno", subjectNo);

			StdChkApi api = new StdChkApi(this);
			api.fetchActlsn(appSession.getApiUrl(), para, appSession.getApiToken());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void submitConfirm(String lsnChk) {
		JSONObject para = new JSONObject();
		try {
			para.put("subno", subjectNo);
			// The teacher object is nested as JSON, not flattened into separate fields.
			para.put("teadata", teacherData);
			para.put("lsnchk", lsnChk);

			StdChkApi api = new StdChkApi(this);
			api.setActlsn(appSession.getApiUrl(), para, appSession.getApiToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSession = SchoolApp.getInstance();
		// Registration happens before initPage, which reads the API URL and token from this same
		// session object.
		appSession.registerActivity(this);
		setContentView(R.layout.models_lsnmgt_agent_confirm);
		initPage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled; repeated events from a held key fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray dataList, String apiName, JSONObject extra) throws JSONException {

		AppLog.log(tag, "ApiName = " + apiName + " para = " + dataList);

		switch (apiName) {
			case "getActlsn":
				// A JSONException thrown while building rows propagates to the caller of
				// onSuccess.
				showLessons(dataList);
				break;

			case "setActlsn":
				if (dataList.length() < 1) {
					Toast toast = Toast.makeText(this, "\u5beb\u5165\u7d50\u679c\u56de\u50b3\u5931\u6557", Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				JSONObject item = dataList.getJSONObject(0);
				// "value" is read as the number of records written; a missing key counts as 0 and
				// is reported as a failure.
				int count = item.has("value") ? item.getInt("value") : 0;

				if (count > 0) {
					String hint = String.format("\u5df2\u5c07\u6240\u9078\u65e5\u671f\u6307\u5b9a\u7d66%s\u8001\u5e2b", teacherName);
					new AlertDialog.Builder(this)
							.setTitle(R.string.notice)
							.setMessage(hint)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The result is set only after the user acknowledges the
									// dialog, just before the screen closes.
									setResult(Activity.RESULT_OK);
									LsnmgtAgentConfirmActivity.this.onCancel();
								}
							})
							.show();

				} else {
					Toast toast = Toast.makeText(this, "\u5beb\u5165\u7d50\u679c\u56de\u50b3\u5931\u6557", Toast.LENGTH_LONG);
					toast.show();
				}

				break;

		}
	}

	@Override
	public void onFailure(JSONObject extra, String apiName) {
		AppLog.log(tag, "ApiName = " + apiName + " para = " + extra);
		try {
			// A missing "message" key falls back to the app's unknown-error string.
			String err = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
			// Keeps only the text after the first colon, so "E1:msg" becomes "msg"; with no colon,
			// indexOf returns -1 and the whole string is kept.
			err = err.substring(err.indexOf(":") + 1);


			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(err)
					.setPositiveButton(R.string.confirm, null)
					.show();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders lessonList directly from the outer activity's field, so the row count and contents
	 * follow whatever list that field holds.
	 */
	public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final Context context;

		class ItemHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			AlleTextView dateText;
			AlleTextView timeText;
			AlleTextView lessonText;
			CheckedTextView checkBox;

			ItemHolder(View itemView) {
				super(itemView);

				layout = (LinearLayout) itemView.findViewById(R.id.layout);
				dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
				timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
				lessonText = (AlleTextView) itemView.findViewById(R.id.lsnText);
				checkBox = (CheckedTextView) itemView.findViewById(R.id.checkBox);

				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A negative position means the holder is no longer bound to a row, so the
						// tap is ignored rather than indexing the list with it.
						if (getAdapterPosition() < 0)
							return;

						// The view is toggled first, and its new state is then written back into
						// the row's JSON, so a rebind restores what the user sees and confirm
						// reads the same flag.
						checkBox.toggle();

						JSONObject item = lessonList.get(getAdapterPosition());
						try {
							item.put("check", checkBox.isChecked());
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}

		}

		public LessonAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return lessonList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			JSONObject item = lessonList.get(position);
			ItemHolder itemHolder = (ItemHolder) holder;

			try {
				String trdate = item.has("trdate_desc") ? item.getString("trdate_desc") : "";
				String weekday = item.has("week_desc") ? item.getString("week_desc") : "";
				String time = item.has("lsn_time") ? item.getString("lsn_time") : "";
				// A missing "count" shows as zero lessons in the row.
				int rangeCount = item.has("count") ? item.getInt("count") : 0;
				boolean check = item.has("check") ? item.getBoolean("check") : false;

				// Date and weekday are shown as "date(weekday)"; missing parts leave empty text,
				// e.g. "()" when both are absent.
				trdate = String.format("%s(%s)", trdate, weekday);
				String lsnText = String.format("\u7bc0\u6578\uff1a%d\u7bc0", rangeCount);

				itemHolder.dateText.setText(trdate);
				itemHolder.timeText.setText(time);
				itemHolder.lessonText.setText(lsnText);
				// The check state is always set from the data, so a recycled view never carries
				// over another row's tick.
				itemHolder.checkBox.setChecked(check);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Rows are inflated with attachToRoot false because RecyclerView attaches the view
			// itself.
			View view = inflater.inflate(R.layout.models_lsnmgt_agent_confirm_item, parent, false);
			return new ItemHolder(view);
		}
	}


}
