/*
 * Shows one student's lessons for a single day and lets the user step the day backward or forward.
 * initData reads the lesson, date and student JSON from intent extras and fills the student
 * header. dataShow then formats the date and asks ScoreMgtApi for that day's lessons, and
 * onSuccess copies the "newLsnadm" result into lsnList behind a new LsnListAdapter. The arrow
 * buttons change the shared lsnDate field and call dataShow again, so each press sends a new
 * request. The back key and the toolbar cancel action both finish the activity; failures are only
 * logged.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import app.api.ScoreMgtApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.HorizontalLinePic;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.base.NetworkStatusActivity;

public class LsnStudentLessonDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	private RecyclerView recyclerView;
	private SchoolApp session;
	private AccountData accountData;
	private ImageView leftSwitchBtn, rightSwitchBtn;
	/**
	 * lsnDate is the day shown and used as both start and end date of the request; the arrow
	 * buttons change it.
	 */
	private String lsnDate, today;
	private AlleTextView dateText;
	/**
	 * Taken from the lesson's "chklib". "10" makes the header show the student's current class
	 * name and "20" the original class.
	 */
	private String chkType;
	private JSONObject lsn, student;
	private RoundedImageView image;
	private AlleTextView clsText, noText, nameText, sexText;
	/**
	 * Read by LsnListAdapter; each successful response replaces it with a new list.
	 */
	private List<JSONObject> lsnList = new ArrayList<JSONObject>();


	/**
	 * Order matters here: parseIntent must run before setStudentData and dataShow, which read
	 * student, lsn and lsnDate. findViews must run before the listeners and texts are set on the
	 * views.
	 */
	private void initData() {
		session = SchoolApp.getInstance();
		accountData = AccountRepository.getInstance(this).getAccount();
		today = DateTools.currentTimestamp(8);
		parseIntent();
		showTopFragment("學生個人課表");
		findViews();
		setLeftSwitchBnClicked();
		setRightSwitchBtnClicked();
		setStudentData();
		dataShow();
	}

	private void parseIntent(){
		// A malformed or missing extra is only logged, so later steps see whatever fields were set
		// before the failure.
		try {
			lsn = new JSONObject(getIntent().getStringExtra("lsn"));
			lsnDate = getIntent().getStringExtra("lsn_date");
			student = new JSONObject(getIntent().getStringExtra("student"));
			AppLog.log(className, "student = " + student);
			chkType = lsn.getString("chklib");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void setStudentData() {
		try {
			// Each header field falls back to an empty string, or 0 for stdid, when the student
			// JSON lacks it. seatNoText still gets the "號" suffix.
			String studentName = student.has("name") ? student.getString("name") : "";
			String stdSex = student.has("sex") ? student.getString("sex") : "";
			String seatNoText = (student.has("seatno") ? student.getString("seatno") : "") + "號";
			String cls = student.has("clsname") ? student.getString("clsname") : "";
			int stdid = student.has("stdid") ? student.getInt("stdid") : 0;
			// Only "1" shows the first label; any other value, including a missing sex, shows the
			// second.
			String sex = stdSex.equals("1") ? "(男)" : "(女)";
			String origClassText = String.format("原%s",student.has("classname") ? student.getString("classname") : "");
			PersonalPhotoLoader.showStudentPhoto(image,accountData.getSchno(),stdid);


			// Any chkType other than "10" or "20" leaves the class text unchanged.
			if (chkType.equals("10"))
				clsText.setText(cls);
			else if (chkType.equals("20"))
				clsText.setText(origClassText);

			noText.setText(seatNoText);
			nameText.setText(studentName);
			sexText.setText(sex);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	private void dataShow() {
		// Renders lsnDate with DateTools pattern code "7" for the date header, then reloads that
		// day's lessons.
		String dateStr =  DateTools.formatWithPattern(lsnDate,false,"7");
		dateText.setText(dateStr);
		requestLsnStudentLessonDetail();
	}

	private void findViews(){
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		leftSwitchBtn = (ImageView) this.findViewById(R.id.leftSwitchBtn);
		rightSwitchBtn = (ImageView) this.findViewById(R.id.rightSwitchBtn);
		dateText = (AlleTextView) this.findViewById(R.id.dateText);
		image = (RoundedImageView) findViewById(R.id.image);
		clsText = (AlleTextView) findViewById(R.id.clsText);
		noText = (AlleTextView) findViewById(R.id.noText);
		nameText = (AlleTextView) findViewById(R.id.nameText);
		sexText = (AlleTextView) findViewById(R.id.sexText);

	}

	private void setLeftSwitchBnClicked() {
		leftSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the shown day back by one through DateTools.addDays and reloads. Each
				// press sends its own request, and whichever response arrives last fills the list.
				lsnDate = DateTools.addDays(lsnDate, -1);
				dataShow();
			}
		});

	}

	private void setRightSwitchBtnClicked() {
		rightSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the left button, one day forward.
				lsnDate = DateTools.addDays(lsnDate, 1);

				dataShow();
			}
		});
	}

	private void ShowLsnView(JSONArray para) throws JSONException{
		if(para.length()<0){
			return;
		}
		// Builds a fresh list and a new adapter on every response, so the whole list redraws. A
		// non-object element makes getJSONObject throw; onSuccess catches and logs it, leaving the
		// previous list in place.
		lsnList = new ArrayList<JSONObject>();
		for(int i = 0 ; i < para.length();i++ ) {
			lsnList.add(para.getJSONObject(i));
		}
		LsnListAdapter adapter = new LsnListAdapter(this);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);

	}
	/*
	 * 頂部顯示<ToolbarFragment>
	 */
	private void showTopFragment(String title) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ToolbarFragment tf = ToolbarFragment.newInstance(title, 4);
		// Adds the toolbar when the container is empty and otherwise replaces it, so it never
		// stacks. commitAllowingStateLoss lets the commit proceed after state has been saved.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, tf);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, tf);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCancel() {
		// Shared exit path for the toolbar cancel action and the back key.
		finish();
	}


	@Override
	public void onConfirm() {

	}


	@Override
	public void onReset2() {

	}

	@Override
	public void onFailure(JSONObject para, String apiName) {
		// The user sees no message, and the list keeps the rows from the previous successful day.
		AppLog.log(className, "失敗 = >  " + para);

	}

	/**
	 * Start and end date are both lsnDate, so the query covers one day for this student's idno and
	 * classid. A missing "idno" or "classid" throws before the call, so no request is sent and the
	 * error is only logged.
	 */
	protected void requestLsnStudentLessonDetail() {
		JSONObject obj_para = new JSONObject();
		try {
			obj_para.put("schno", accountData.getSchno());
			obj_para.put("role", "std");
			obj_para.put("seyear", accountData.getSeyear());
			obj_para.put("sesem", accountData.getSesem());
			obj_para.put("start_date",lsnDate);
			obj_para.put("end_date",lsnDate);
			obj_para.put("idno",student.getString("idno"));
			obj_para.put("clsno",student.getString("classid"));
			ScoreMgtApi api = new ScoreMgtApi(this);
			api.newLsnadm(session.getTargetUrlBase(), obj_para, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_lsn_student_lesson_detail);
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is handled: it closes the screen and
		// consumes the event. Repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
				onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
		AppLog.log(className, "成功 = > ApiName =  " + apiName + " para = " + para);
		try{
			switch (apiName) {
				// The apiName here must match the name ScoreMgtApi.newLsnadm reports; other names
				// are only logged.
				case "newLsnadm":
					ShowLsnView(para);
			}
		}catch (Exception e){
				e.printStackTrace();
		}
	}

	class LsnListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;
		private final Context context;

		public LsnListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return lsnList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			LessonViewHolder lsnviewHolder = (LessonViewHolder)holder;
			JSONObject lsnObj = lsnList.get(position);
			try{
				// These locals shadow the activity fields of the same names and hold this lesson's
				// own values.
				String chkType = lsnObj.has("chklib") ? lsnObj.getString("chklib") : "";
				String lsnDate = lsnObj.has("lsn_date") ? lsnObj.getString("lsn_date") : "";
				String sTime = lsnObj.has("stime") ? lsnObj.getString("stime") : "";
				String eTime = lsnObj.has("etime") ? lsnObj.getString("etime") : "";
				String timeStr = String.format("%s-%s", DateTools.formatTime(sTime), DateTools.formatTime(eTime));
				String lsnName = lsnObj.has("subname") ? lsnObj.getString("subname") : "";
				// Lessons of type "20" show the class name where other lessons show the subject
				// name.
				if(chkType.equals("20")){
					lsnName = lsnObj.has("clsname") ? lsnObj.getString("clsname") : "";
				}
				JSONArray teaList = lsnObj.has("tealist") ? lsnObj.getJSONArray("tealist") : new JSONArray();
				String teanameStr = "";
				for(int i = 0 ; i < teaList.length();i++ ){
					JSONObject teaObj = teaList.getJSONObject(i);
					String teaname = teaObj.has("teaname") ? teaObj.getString("teaname") : "";
					// Joins teacher names with commas: ["A","B"] becomes "A,B". While the result
					// is still empty, the next name starts it afresh, so ["","B"] gives "B".
					teanameStr = teanameStr.equals("") ? teaname : teanameStr.concat(",").concat(teaname);
				}

				String roomDesc = lsnObj.has("room_desc") ? lsnObj.getString("room_desc") : "";

				lsnviewHolder.timeText.setText(timeStr);
				lsnviewHolder.lessonText.setText(lsnName);
				lsnviewHolder.teacherText.setText(teanameStr);
				lsnviewHolder.roomText.setText(roomDesc);

				//画线
				lsnviewHolder.linePic.setLineColor("#01bbd2");
				// The default colour is set before this check because holders are recycled, and a
				// reused row must not keep an earlier highlight. The date and time strings are
				// joined and parsed as numbers, then compared with the current DateTools
				// timestamp. This relies on both having the same digit layout.
				String today = DateTools.currentTimestamp(12);
				String startTime = String.format("%s",lsnDate.concat(sTime));
				String endTime = String.format("%s",lsnDate.concat(eTime));

				// The bounds are inclusive, so a lesson is highlighted from its start time through
				// its end time.
				if(Double.parseDouble(today) >= Double.parseDouble(startTime) && Double.parseDouble(today) <= Double.parseDouble(endTime)){
					lsnviewHolder.linePic.setLineColor("#C8376E");
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewtype) {
			View layout = inflater.inflate(R.layout.models_lsn_student_lesson_detail_list_item,parent,false);
			LessonViewHolder listViewHolder = new LessonViewHolder(layout);
			return listViewHolder;
		}

		/**
		 * Looks up the row's four text views and line view once, when the holder is created.
		 */
		class LessonViewHolder extends RecyclerView.ViewHolder {
			LessonViewHolder(View itemView) {
				super(itemView);
				timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
				lessonText = (AlleTextView) itemView.findViewById(R.id.lsnText);
				teacherText = (AlleTextView) itemView.findViewById(R.id.teanameText);
				roomText = (AlleTextView) itemView.findViewById(R.id.roomText);
				linePic = (HorizontalLinePic) itemView.findViewById(R.id.horizontalLinePic);
			}
			AlleTextView timeText,lessonText,roomText,teacherText;
			HorizontalLinePic linePic;
		}
	}

}
