/*
 * Lists a class's students with their refund-account registration status in a RecyclerView, under
 * a summary line of counts per status. On creation it reads the class name and id from the intent,
 * sets the toolbar title and renders the items returned by
 * SchoolApp.getInstance().getPendingItems() using the "verify" values they already carry. When the
 * student screen opened from a row returns RESULT_OK, it requests refund accounts for the class. A
 * "refund_account" success then copies each student's verify code and a sort weight onto the
 * items, recounts and rebuilds the list. The adapter reads the refundList field directly, so each
 * rebuild follows a reassignment of that field.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StdRefundListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

	/**
	 * Keeps only the text after the last dot of the class name, e.g. "a.b.StdRefundListActivity"
	 * gives "StdRefundListActivity"; it is the log tag in onSuccess.
	 */
	private final String simpleName = StdRefundListActivity.this.getClass().getName()
			.substring(StdRefundListActivity.this.getClass().getName().lastIndexOf(".") + 1);
	private RecyclerView recyclerView;
	private StdRefundListActivity.RefundAdapter adapter;
	private AlleTextView noDataText, refundText;
	private SchoolApp session;
	/**
	 * Shared by both render methods and the adapter, which reads it on every count and bind.
	 */
	ArrayList<JSONObject> refundList = new ArrayList<JSONObject>();
	/**
	 * Sent as "clsno" by requestRefundAccounts; setupView replaces the "" default with the
	 * "classid" extra.
	 */
	String classId = "";
	/**
	 * Rebuilt from each refund_account response; if a student number appears twice, the later
	 * entry wins.
	 */
	private HashMap<String, String> verifyByStdNo = new HashMap<String, String>();
	private AccountData accountData;

	/**
	 * Must run after setContentView, because bindViews looks up views in that layout and both
	 * render methods write to them.
	 */
	private void setupView() {
		accountData = AccountRepository.getInstance(this).getAccount();

		String classname = getIntent().getStringExtra("classname");
		classId = getIntent().getStringExtra("classid");

		// The "classname" extra is required, since String.concat throws on a null argument.
		showTopTitle("退費帳戶 ".concat(classname), 4);
		bindViews();
		showLocalRefundList();

	}

	private void bindViews() {
		recyclerView = (RecyclerView) findViewById(R.id.std_birRecyclerView1);
		noDataText = (AlleTextView) findViewById(R.id.nodata);
		refundText = (AlleTextView) findViewById(R.id.refundText);
	}

	private void showLocalRefundList() {

		refundList = SchoolApp.getInstance().getPendingItems();

		int currentCheck = 0;
		int pendingCheck = 0;
		int apppicCheck = 0;
		int refundCheck = 0;

		// Values "1" and "2" both count as passed, and anything other than "0", "1", "2" or "3"
		// counts as not filled, including a missing verify, which optString reads as "". For
		// verify values "0", "1", "2", "" and "3" the counts are passed 2, pending 1, unfilled 1,
		// returned 1.
		for (int a = 0; a < refundList.size(); a++) {
			String verify = refundList.get(a).optString("verify");
			switch (verify) {
			case "0":
				pendingCheck++;
				break;
			case "1":
			case "2":
				currentCheck++;
				break;
			case "3":
				refundCheck++;
				break;

			default:
				apppicCheck++;
				break;
			}
		}
		String messageTotal = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人/退回%d人", currentCheck, pendingCheck, apppicCheck,
				refundCheck);
		// The returned segment is only shown when at least one item has verify "3".
		if (refundCheck < 1) {
			messageTotal = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人", currentCheck, pendingCheck, apppicCheck);
		}
		refundText.setText(messageTotal);
		// Sorts in descending "index"; items without an index compare as 0, and Collections.sort
		// is stable, so ties keep the list's existing order.
		Collections.sort(refundList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				return rhs.optInt("index") - lhs.optInt("index");
			}
		});

		// A new adapter is built on each render instead of notifying the old one of changes.
		adapter = new StdRefundListActivity.RefundAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Each array element must be a JSON object; otherwise getJSONObject throws JSONException,
	 * which propagates out of onSuccess.
	 */
	private void showRefundAccountStatus(JSONArray jsonArray) throws JSONException {

		verifyByStdNo = new HashMap<>();
		for (int a = 0; a < jsonArray.length(); a++) {
			JSONObject refoundItem = jsonArray.getJSONObject(a);
			String stdnoItem = refoundItem.optString("stdno");
			String verifyItem = refoundItem.optString("verify");
			verifyByStdNo.put(stdnoItem, verifyItem);
		}

		refundList = SchoolApp.getInstance().getPendingItems();

		int currentCheck = 0;
		int pendingCheck = 0;
		int apppicCheck = 0;
		int refundCheck = 0;

		for (int a = 0; a < refundList.size(); a++) {

			JSONObject refoundItem = refundList.get(a);
			String stdnoItem = refoundItem.optString("stdno");
			// A student missing from the response gets "", which lands in the default branch below
			// as not filled.
			String verifyItem = verifyByStdNo.containsKey(stdnoItem) ? verifyByStdNo.get(stdnoItem) : "";
			refoundItem.put("verify", verifyItem);

			// Sort weight: higher values are listed first
			int itemIndex = 0;
			// The weights give the order pending, passed, "2", not filled, returned; e.g. items
			// with verify "3", "0" and "" end up ordered "0", "", "3".
			switch (verifyItem) {
			case "0":
				itemIndex = 5;
				pendingCheck++;
				break;
			case "1":
				itemIndex = 4;
				currentCheck++;
				break;
			case "2":
				currentCheck++;
				itemIndex = 3;
				break;
			case "3":
				itemIndex = 1;
				refundCheck++;
				break;

			default:
				itemIndex = 2;
				apppicCheck++;
				break;
			}
			refoundItem.put("index", itemIndex);

		}

		String messageTotal = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人/退回%d人", currentCheck, pendingCheck, apppicCheck,
				refundCheck);
		if (refundCheck < 1) {
			messageTotal = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人", currentCheck, pendingCheck, apppicCheck);
		}
		refundText.setText(messageTotal);
		Collections.sort(refundList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				return rhs.optInt("index") - lhs.optInt("index");
			}
		});

		adapter = new StdRefundListActivity.RefundAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Adds the toolbar fragment when the container is empty and replaces it otherwise.
	 * commitAllowingStateLoss lets the commit go through after the state has been saved instead of
	 * throwing.
	 */
	private void showTopTitle(String title, int i) {

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (manager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, i));
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, i));
			transaction.commitAllowingStateLoss();
		}

	}

	/**
	 * Needs session, which onCreate assigns. Exceptions are printed and swallowed, so a failed
	 * call leaves the list as it was; onSuccess only acts on the api name "refund_account".
	 */
	public void requestRefundAccounts() {
		JSONObject request = new JSONObject();
		try {
			request.put("clsno", classId);
			TuitionApi tuitionApi = new TuitionApi(this);
			tuitionApi.getRefundAccount(session.getTargetUrlBase(), request, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds no data of its own; the count and every row come from the outer refundList.
	 */
	public class RefundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;

		public RefundAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		class RefundViewHolder extends RecyclerView.ViewHolder {

			RelativeLayout itemLayout;
			ImageView photoImage;
			AlleTextView nameText, sexText, statusText;

			RefundViewHolder(View view) {
				super(view);
				itemLayout = view.findViewById(R.id.bir_itemLayout1);
				nameText = view.findViewById(R.id.bir_itemText1);
				sexText = view.findViewById(R.id.bir_itemText2);
				photoImage = view.findViewById(R.id.bir_itemImg1);
				statusText = view.findViewById(R.id.statusText);
			}
		}

		@Override
		public int getItemCount() {
			return refundList.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.activity_std_refund_item, parent, false);
			return new RefundViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// onCreateViewHolder only ever creates RefundViewHolder, so this cast holds for every
			// holder passed in.
			RefundViewHolder refundViewHolder = (StdRefundListActivity.RefundAdapter.RefundViewHolder) holder;
			try {
				JSONObject studentData = refundList.get(position);

				String birth = studentData.optString("birthday");
				String cno = studentData.optString("no");
				String ename = studentData.optString("ename");
				String sex = studentData.optString("sex");
				String studentname = studentData.optString("name");
				String id = studentData.optString("id");
				String stdno = studentData.optString("stdno");
				String app = studentData.optString("app");
				String year = studentData.optString("year");
				String classno = studentData.optString("classno");
				String acc = studentData.optString("acc");
				String idno = studentData.optString("idno");

				refundViewHolder.photoImage.setImageResource(R.drawable.icon_account_default);
				refundViewHolder.nameText
						.setText(String.format(" %s號 %s ", cno, studentname));
				refundViewHolder.sexText.setText(sex);

				String statusText;
				// Any sex value other than "男" takes the second color.
				if (sex.equals("男")) {
					refundViewHolder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
				} else {
					refundViewHolder.sexText.setTextColor(Color.parseColor("#ff769b"));
				}

				// Uses the same codes as the counts, but "2" gets its own label here even though
				// the summary counts it as passed.
				switch (studentData.optString("verify")) {
				case "0":
					refundViewHolder.statusText.setTextColor(Color.parseColor("#E58778"));
					statusText = "【待審核】";
					break;

				case "1":
					refundViewHolder.statusText.setTextColor(Color.parseColor("#5E81BF"));
					statusText = "【已通過】";
					break;

				case "2":
					refundViewHolder.statusText.setTextColor(Color.parseColor("#18a5a5"));
					statusText = "【不便提供】";
					break;

				case "3":
					refundViewHolder.statusText.setTextColor(Color.parseColor("#E58778"));
					statusText = "【已退回】";
					break;

				default:
					refundViewHolder.statusText.setTextColor(Color.parseColor("#777777"));
					statusText = "【尚未申請】";
					break;
				}

				refundViewHolder.statusText.setText(statusText);

				// The listener keeps the idno bound for this position; rebinding the holder
				// replaces it.
				refundViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							StdRefundListActivity.this.openStudentInfo(idno);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * onActivityResult does not check the 111 request code, so any RESULT_OK result triggers a
	 * reload.
	 */
	private void openStudentInfo(String idno) {
		Intent intent = new Intent(this, StdInfoActivity.class);
		intent.putExtra("idno", idno);
		startActivityForResult(intent, 111);
	}

	/**
	 * The back key and onReset2 both route here, so every exit path just finishes the activity.
	 */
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
	public void onTagSelected(int tag) {

	}

	@Override
	public void onFailure(JSONObject error, String apiName) {

		try {
			// Keeps the text after the first colon, e.g. "E01:Timeout" becomes "Timeout"; with no
			// colon, indexOf returns -1 and substring(0) keeps the whole message.
			String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes RESULT_OK on to this activity's own caller before reloading the statuses from the
		// server.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			requestRefundAccounts();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// session must be set before setupView and before any requestRefundAccounts call.
		session = SchoolApp.getInstance();
		session.registerActivity(this);
		setContentView(R.layout.activity_std_refund);
		setupView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key act once; returning true consumes the event so the
		// default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onSuccess(JSONArray response, String apiName, JSONObject Parameter) throws JSONException {
		AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + response);

		// Other api names are ignored; a JSONException from showRefundAccountStatus propagates to
		// the caller through the throws clause.
		switch (apiName) {

		case "refund_account":
			showRefundAccountStatus(response);
			break;

		}
	}
}
