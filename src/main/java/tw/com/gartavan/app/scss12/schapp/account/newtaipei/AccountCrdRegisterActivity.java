/*
 * A two-step screen registers a user under the "crd" role using a mobile number verified by SMS.
 * In step 1 the user enters a phone number and sends it through
 * AppServiceApi.insertAppSubTeaRegister to get a code. The user then enters a name and the code
 * and submits them through updateAppSubTeaRegister. The activity is its own ApiCallback, so both
 * responses come back to onSuccess or onFailure and are told apart by apiName. The progressDialog
 * and sendCount fields are shared between the request methods and those callbacks, and a
 * successful update swaps to the step 2 panel, whose login button returns the phone to the caller.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import app.util.DensityUtil;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ApiCallback;

import app.api.AppServiceApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

public class AccountCrdRegisterActivity extends NetworkStatusActivity implements ApiCallback {
	private AlleTextView memoText, sendBtn, authcodeText, nameText, phoneText;
	private EditText nameEdit, phoneEdit, authcodeEdit;
	private LinearLayout leftBtn, rightBtn, loginBtn;
	private ConstraintLayout step1Layout, step2Layout;
	private AlleTextView name2Text, phone2Text;
	/**
	 * Created anew by each request method and dismissed by whichever callback answers, so the
	 * callbacks rely on a request having set it first.
	 */
	private AutoDismissProgressDialog progressDialog;
	private ImageView statusImage;
	private boolean fromHomepage;
	private final String TAG = AccountCrdRegisterActivity.class.getSimpleName();
	/**
	 * Counts only successful SMS sends and is never reset while the activity lives. Once three
	 * sends have succeeded, every further tap shows the warning dialog before sending.
	 */
	private int sendCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_crd_register);
		SchoolApp.getInstance().registerActivity(this);

		readIntentExtras();
		bindViews();
		bindClickListeners();
		initTexts();

	}

	private void readIntentExtras() {
		fromHomepage = getIntent().getBooleanExtra("from_homepage", false);
	}

	private void bindClickListeners() {
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A rapid second tap is ignored, so one press cannot start two requests.
				if (SchoolApp.getInstance().isRapidClick()) return;

				DensityUtil.hideKeyboard(AccountCrdRegisterActivity.this, phoneEdit);

				// after three sends, warn about SMS blocking before sending again
				if (sendCount >= 3) {
					new AlertDialog.Builder(AccountCrdRegisterActivity.this)
							.setTitle(R.string.notice)
							.setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n" +
									"您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									proceedSendCode();
								}
							}).setNeutralButton(R.string.cancel, null).show();
				} else {
					proceedSendCode();
				}

			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SchoolApp.getInstance().isRapidClick()) return;

				DensityUtil.hideKeyboard(AccountCrdRegisterActivity.this, authcodeEdit);
				proceedRegister();
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the typed phone number back as "account" with RESULT_OK, so the caller
				// receives the number the user just registered.
				Intent intent = new Intent();
				intent.putExtra("account", phoneEdit.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_FIRST_USER is set only when opened from the homepage; otherwise no result is
				// set before closing.
				if (fromHomepage) setResult(RESULT_FIRST_USER);
				finish();
			}
		});

		phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Checking isEnabled keeps the keyboard's Go action from bypassing the 60-second
				// resend lockout. Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_GO && sendBtn.isEnabled()) {
					sendBtn.performClick();
				}
				return false;
			}
		});

		authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Unlike the phone field, Go here always forwards to the register button, and
				// proceedRegister's validation is the only gate.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					rightBtn.performClick();
				}
				return false;
			}
		});
	}

	private void bindViews() {
		statusImage = (ImageView) findViewById(R.id.statusPic);
		step1Layout = (ConstraintLayout) findViewById(R.id.step1Layout);
		nameText = (AlleTextView) findViewById(R.id.nameText);
		phoneText = (AlleTextView) findViewById(R.id.phoneText);
		memoText = (AlleTextView) findViewById(R.id.memoText);
		authcodeText = (AlleTextView) findViewById(R.id.authcodeText);
		sendBtn = (AlleTextView) findViewById(R.id.sendBtn);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		authcodeEdit = (EditText) findViewById(R.id.authcodeEdit);
		leftBtn = (LinearLayout) findViewById(R.id.leftBtn);
		rightBtn = (LinearLayout) findViewById(R.id.rightBtn);
		step2Layout = (ConstraintLayout) findViewById(R.id.step2Layout);
		name2Text = (AlleTextView) findViewById(R.id.name2Text);
		phone2Text = (AlleTextView) findViewById(R.id.phone2Text);
		loginBtn = (LinearLayout) findViewById(R.id.loginBtn);
	}

	private void initTexts() {
		nameText.setText(Html.fromHtml(getString(R.string.nametitlestring)));
		phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
		authcodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
		// INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
		// the code field appears after the first successful send.
		authcodeText.setVisibility(View.INVISIBLE);
		authcodeEdit.setVisibility(View.INVISIBLE);

		// When the caller supplies no "phone" extra, the field starts empty.
		String phoneStr = "";
		if (getIntent().hasExtra("phone")) {
			phoneStr = getIntent().getStringExtra("phone");
		}

		phoneEdit.setText(phoneStr);
	}

	private void proceedSendCode() {
		// The empty check comes first so the user gets the "enter a number" prompt rather than the
		// format error. The pattern accepts 09 followed by exactly eight digits: "0912345678"
		// passes, while "912345678" or "09123456789" is rejected.
		if (phoneEdit.getText().length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.account_register_input_cellphone)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		} else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.account_register_input_correct_cellphone)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		}

		// The non-cancelable dialog blocks the screen until a callback dismisses it, which
		// prevents overlapping requests.
		progressDialog = new AutoDismissProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);

		progressDialog.show();

		JSONObject para = new JSONObject();
		// Any JSONException is only printed, so the request is still sent with whatever fields
		// were added before it.
		try {
			para.put("phone", phoneEdit.getText().toString());
			// The session's device id is sent as the device id.
			para.put("deviceid", SchoolApp.getInstance().getDeviceId());
			para.put("role", "crd");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The response arrives in onSuccess or onFailure under the api name
		// "insert_app_sub_tea_register".
		new AppServiceApi(this).insertAppSubTeaRegister(SchoolApp.getInstance().getTargetUrlBase(), para);
	}

	private void proceedRegister() {
		// Name, phone presence and phone format are checked in that order, and each failure stops
		// at its own dialog before the code is checked.
		if (nameEdit.getText().length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.account_register_input_name)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		} else if (phoneEdit.getText().length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.account_register_input_cellphone)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		} else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.account_register_input_correct_cellphone)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		}

		if (authcodeEdit.getText().length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.account_register_input_cellphone)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		}

		progressDialog = new AutoDismissProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);

		progressDialog.show();

		JSONObject para = new JSONObject();
		try {
			para.put("name", nameEdit.getText().toString());
			para.put("phone", phoneEdit.getText().toString());
			para.put("deviceid", SchoolApp.getInstance().getDeviceId());
			para.put("role", "crd");
			para.put("authcode", authcodeEdit.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The response arrives under "update_app_sub_tea_register", which moves the screen to step
		// 2.
		new AppServiceApi(this).updateAppSubTeaRegister(SchoolApp.getInstance().getTargetUrlBase(), para);
	}

	@Override
	public void onSuccess(JSONArray result, String apiName, JSONObject extras) {
		AppLog.debug(TAG, "ApiName = " + apiName + " para = " + result);

		// An api name not listed here is ignored.
		switch (apiName) {
			case "update_app_sub_tea_register": {
				progressDialog.dismiss();
				// After registration the left and right buttons are hidden, so only the step 2
				// panel's login button remains to leave the screen with a result.
				step1Layout.setVisibility(View.GONE);
				step2Layout.setVisibility(View.VISIBLE);
				statusImage.setImageResource(R.drawable.icon_step2);
				leftBtn.setVisibility(View.INVISIBLE);
				rightBtn.setVisibility(View.INVISIBLE);

				name2Text.setText(nameEdit.getText().toString());
				phone2Text.setText(phoneEdit.getText().toString());
				break;
			}
			case "insert_app_sub_tea_register": {
				// Incremented before the dismiss, so the next tap already sees the new count when
				// it decides whether to warn.
				sendCount++;

				progressDialog.dismiss();
				// The timer runs for 60 seconds with one-second ticks. Integer division truncates
				// the remaining milliseconds, so 59,999 ms and 59,000 ms both show "59秒)".
				new CountDownTimer(60 * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						String text = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
						sendBtn.setText(text);
					}

					@Override
					public void onFinish() {
						// When the countdown ends, the original label comes back and sending is
						// re-enabled.
						sendBtn.setText(R.string.account_register_send_sms_verify_code);
						sendBtn.setEnabled(true);
					}
				}.start();
				// The button is disabled right after the timer starts and stays disabled until
				// onFinish, so another code cannot be requested within the minute.
				sendBtn.setEnabled(false);
				// The code field is revealed only now, after a code has actually been sent.
				authcodeText.setVisibility(View.VISIBLE);
				authcodeEdit.setVisibility(View.VISIBLE);
				break;
			}
		}

	}

	@Override
	public void onFailure(JSONObject result, String apiName) {
		AppLog.debug(TAG, "ApiName = " + apiName + " para = " + result);

		try {
			// The same dismiss-and-alert path serves failures of both requests.
			progressDialog.dismiss();
			String message = "";
			if (result.has("message")) {
				message = result.getString("message");
			}else{
				message = getString(R.string.unkoown_error);
			}

			// Everything up to and including the first colon is dropped, so "E01:號碼錯誤" shows as
			// "號碼錯誤". A message with no colon gives indexOf -1, so substring(0) keeps the whole
			// text.
			message = message.substring(message.indexOf(":") + 1);

			new AlertDialog.Builder(AccountCrdRegisterActivity.this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
