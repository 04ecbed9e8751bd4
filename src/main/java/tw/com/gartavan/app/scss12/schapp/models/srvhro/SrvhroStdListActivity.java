/*
 * Shows one class's students with each student's count fetched from the server, sorted by seat
 * number, and opens a personal screen when a row is tapped. onCreate sets the layout and calls
 * initData. initData reads the class id from the intent, titles the screen from the cached class
 * info, joins the class's student ids into a comma list and sends a getStdsNsrvhroCount request.
 * The reply arrives in onSuccess, which turns the returned id-to-count object into row objects,
 * sorts them and hands them to the inner StudentAdapter; onFailure shows the server message in a
 * dialog. The adapter looks each student up again in StudentStore while binding rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.HeroMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class SrvhroStdListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback{
	private SchoolApp session;
	private ProgressDialog progressDialog;
	private AlleTextView titleText;
	private RecyclerView recyclerView;
	private StudentAdapter adapter;
	private AccountData userInfo;
	/**
	 * Simple class name used as the log tag: everything up to the last dot is dropped, so
	 * "x.y.SrvhroStdListActivity" gives "SrvhroStdListActivity".
	 */
	private final String className = this.getClass().getName().substring(
			getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Set from the "classid" intent extra and used twice: whole as the CourseCache key, and split
	 * after its first character for the StudentStore query.
	 */
	private String classId;

	private void loadClassId() {
		classId = getIntent().getStringExtra("classid");
	}

	private void initData() {
		session = SchoolApp.getInstance();
		userInfo = AccountRepository.getInstance(this).getAccount();

		progressDialog = new ProgressDialog(this);

		// Order matters here: classId must be read before the title lookup and the student query
		// below, and the views must be bound before titleText is set.
		loadClassId();
		bindViews();
		setupActionBar();

		BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(classId);
		String title = String.format("%s 導師%s", classInfo.getClassName(), classInfo.getTeacherName());
		titleText.setText(title);

		adapter = new StudentAdapter(this);
		recyclerView.setAdapter(adapter);

		try {
			// The class id is split into its first character and the rest, e.g. "301" becomes "3"
			// and "01". An id shorter than one character throws here, and the catch below then
			// skips the request, leaving the list empty.
			List<StudentInfo> studentList = StudentStore.getInstance(this).listByNames(classId.substring(0,1),classId.substring(1));
			// Each id is prefixed with a comma, so ids 101 and 102 build ",101,102". The next step
			// drops the leading comma to send "101,102"; a class with no students leaves the empty
			// string as it is.
			String stdIds = "";
			for (StudentInfo studentinfo: studentList){
				stdIds = stdIds.concat(String.format(",%s", studentinfo.getStdId()));
			}
			stdIds = StringUtil.isBlank(stdIds) ? stdIds : stdIds.substring(1);

			// The request runs asynchronously, and its result comes back through onSuccess or
			// onFailure.
			requestStudentCounts(stdIds);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private void bindViews() {
		titleText = findViewById(R.id.tv_name);
		recyclerView = findViewById(R.id.recyclerView);
	}

	private void setupActionBar() {
		try {
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// The fragment is replaced when the container already holds one and added otherwise,
			// so the screen keeps a single toolbar. commitAllowingStateLoss avoids the exception a
			// normal commit throws after state has been saved.
			if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
				ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("榮譽榜", 4));
				ft.commitAllowingStateLoss();
			} else {
				ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("榮譽榜", 4));
				ft.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showErrorDialog(String title, String message) {
		// The dialog is not cancelable, so only the confirm button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, null);
		builder.show();
	}

	private void requestStudentCounts(String stdids){
		JSONObject params = new JSONObject();
		try{
			params.put("method","getStdsNsrvhroCount");
			params.put("stdids",stdids);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// onSuccess switches on this same method name to route the reply.
		HeroMgtApi heroMgtApi = new HeroMgtApi(this);
		heroMgtApi.fetchNsrvHro(
				"getStdsNsrvhroCount",
				session.getTargetUrlBase(),
				params,
				session.getAccessToken()
		);
	}

	@Override
	public void onCancel() {
		// The ActionListener cancel callback closes the screen; onConfirm and onReset2 do nothing
		// here.
		finish();
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public void onReset2() {}

	@Override
	public void onFailure(JSONObject error, String apiName) {
		try {
			progressDialog.dismiss();
			String message;
			if (error.has("message")) {
				message = error.getString("message");
			} else {
				message = this.getString(R.string.unkoown_error);
			}
			// Keeps only the text after the first colon, so "E01:Timeout" becomes "Timeout". With
			// no colon, indexOf returns -1 and the whole message is kept.
			message = message.substring(message.indexOf(":") + 1);
			showErrorDialog(getString(R.string.error), message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srvhro_std_list);
		SchoolApp.getInstance().registerActivity(this);
		initData();
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException{
		AppLog.log(className, "ApiName = " + apiName + " para = " + para);
		switch (apiName) {
			case "getStdsNsrvhroCount": {
				// The first array element is read as an object keyed by student id, with each
				// count as the value. An empty array leaves the screen unchanged.
				if (para.length() > 0) {
					JSONObject countObj = para.optJSONObject(0);
					JSONArray namesArray = countObj.names();
					List<JSONObject> list = new ArrayList<JSONObject>();
					if (namesArray != null) {
						for (int i=0; i<namesArray.length(); i++) {
							String key = namesArray.optString(i);
							String value = countObj.optString(key);
							StudentInfo studentInfo = StudentStore.getInstance(this).findByIdText(key);
							JSONObject item = new JSONObject();
							item.put("stdid",key);
							item.put("count",value);
							// Rows are kept even for ids that StudentStore does not know; the
							// adapter draws those rows blank.
							if (studentInfo != null) {
								item.put("no", studentInfo.getSeatNo());
							}
							list.add(item);
						}
					}

					// Sorting is by the numeric value of "no", falling back to string comparison on
					// ties; rows for unknown students have no "no" and sort first.
					Collections.sort(list, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject a, JSONObject b) {
							int cmp = Integer.compare(a.optInt("no", -1), b.optInt("no", -1));
							if (cmp != 0) {
								return cmp;
							}
							return a.optString("no").compareTo(b.optString("no"));
						}
					});

					AppLog.log(className, "list = " + list);
					// The layout manager is attached only here, so the list is not laid out until
					// the first successful reply.
					recyclerView.setLayoutManager(new LinearLayoutManager(this));
					adapter.setItems(list);
				}

				break;
			}
		}
	}

	public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<JSONObject> items = new ArrayList<>();
		private final LayoutInflater inflater;

		public StudentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setItems(List<JSONObject> list) {
			// The caller's list is stored by reference rather than copied, and the whole list is
			// redrawn.
			this.items = list;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,final int position) {
			StudentViewHolder studentViewHolder = (StudentViewHolder) holder;

			try {
				JSONObject itemObj = items.get(position);
				final String studentId = itemObj.optString("stdid");
				// A row with no count shows "0".
				String countString = itemObj.optString("count", "0");

				// The student is looked up again on every bind instead of being kept in the row
				// object.
				StudentInfo studentInfo = StudentStore.getInstance(SrvhroStdListActivity.this).findByIdText(studentId);
				// Every field is reset in this branch because holders are recycled. Without the
				// reset, a row would keep the photo, text and click target of the student it
				// showed before.
				if (studentInfo == null) {
					// 找不到
					studentViewHolder.photo.setImageResource(R.drawable.icon_account_default);
					studentViewHolder.nameText.setText("");
					studentViewHolder.contentText.setText("");
					studentViewHolder.layout.setOnClickListener(null);

				} else {
					// Integer.valueOf throws on a non-numeric id, and the catch below then leaves
					// the row only partly bound.
					PersonalPhotoLoader.showStudentPhoto(studentViewHolder.photo, userInfo.getSchno(), Integer.valueOf(studentId));

					SpannableStringBuilder nameSB = new SpannableStringBuilder();
					SpannableString valStr;

					String dataString = studentInfo.getSeatNo();
					// The name line is built as the seat number, e.g. "12號 ", in gray at content
					// size, then the name in bold black at subtitle size, then the sex mark.
					valStr = new SpannableString(String.format("%s號 ", dataString));
					valStr.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, valStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					valStr.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)), 0, valStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					nameSB.append(valStr);

					// 學生姓名
					dataString = studentInfo.getName();
					valStr = new SpannableString(String.format("%s ", dataString));
					valStr.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, valStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					valStr.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_subtitle)), 0, valStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					valStr.setSpan(new StyleSpan(Typeface.BOLD), 0, valStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					nameSB.append(valStr);

					// 學生性別
					dataString = studentInfo.getSex().equals("1") ? "男" : "女";
					valStr = new SpannableString(dataString);
					if (studentInfo.getSex().equals("1")) {
						valStr.setSpan(new ForegroundColorSpan(Color.parseColor("#13b5bc")), 0, valStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					} else {
						valStr.setSpan(new ForegroundColorSpan(Color.parseColor("#f56b90")), 0, valStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					valStr.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_subtitle)), 0, valStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					nameSB.append(valStr);

					studentViewHolder.nameText.setText(nameSB);

					studentViewHolder.contentText.setText(countString);

					// studentId is final so the listener can capture it. A tap opens
					// SrvhroPersonalActivity with that id as the "stdid" extra.
					studentViewHolder.layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SrvhroStdListActivity.this, SrvhroPersonalActivity.class);
							intent.putExtra("stdid",studentId);
							startActivity(intent);
						}
					});
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_student, parent, false);
			return new StudentViewHolder(view);
		}

		/**
		 * Holds the views of one item_student row, found once when the holder is created.
		 */
		class StudentViewHolder extends RecyclerView.ViewHolder {
			LinearLayout layout;
			RoundedImageView photo;
			ImageView icon;
			AlleTextView nameText;
			AlleTextView contentText;

			StudentViewHolder(@NonNull View itemView) {
				super(itemView);
				layout = itemView.findViewById(R.id.layout);
				photo = itemView.findViewById(R.id.img_pic);
				icon = itemView.findViewById(R.id.img_icon);
				nameText = itemView.findViewById(R.id.tv_name);
				contentText = itemView.findViewById(R.id.tv_content);
			}
		}
	}
}
