/*
 * A settings screen for an optional four-digit passcode on student leave, plus a biometric toggle,
 * both stored in shared preferences under the STD_LEAVE_* keys. On creation it binds the views,
 * loads the stored state into fields and switches, wires the listeners and shows the toolbar.
 * Passcode changes run through showPasswordInputDialog, which chains dialogs by a type string:
 * "new" keeps the first entry and opens "checknew", which saves on a match. "check" clears the
 * passcode when the stored value matches, and "checkold" verifies it before starting "new". A
 * successful save or clear restarts the activity so loadSettings re-reads the stored state.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import preference.PreferenceHelper;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.PwdInputView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

public class StdLeaveSettingActivity extends NetworkStatusActivity implements ActionListener {

    /**
     * Log tag made from the text after the last dot of the class name, so
     * "a.b.StdLeaveSettingActivity" becomes "StdLeaveSettingActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private RelativeLayout biometricLayout, changePWLayout;
    private Switch passSwitch, biometricSwitch;
    /**
     * Holds the stored enabled state from loadSettings; dialogs that fail or are cancelled reset
     * passSwitch to this value, and it only changes through a restart.
     */
    private boolean passEnable = false;
    private boolean biometricEnable = false;
    /**
     * First entry from the "new" step, kept until the "checknew" step compares the second entry
     * against it.
     */
    private String tempPassword;
    /**
     * Stored passcode; it stays "" while the passcode is disabled, because loadSettings reads it
     * only in the enabled branch.
     */
    private String pass_value = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_std_leave_setting);

        setupView();

    }

    /**
     * bindViews must run before loadSettings and setListeners, which both use the bound switches
     * and layouts.
     */
    private void setupView() {
        bindViews();
        loadSettings();
        setListeners();
        this.showTitleFragment("設定", 4);
    }

    private void loadSettings() {

        // The assignment inside the condition both stores the preference in passEnable and
        // branches on it. When disabled, the biometric and change-password rows are hidden and the
        // biometric switch keeps its layout default.
        if (passEnable = PreferenceHelper.getPreferences(this)
                .getBoolean("STD_LEAVE_PASS_ENABLE", false)) {

            pass_value = PreferenceHelper.getPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");

            biometricEnable = PreferenceHelper.getPreferences(this).getBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
            biometricSwitch.setChecked(biometricEnable);

        } else {
            biometricLayout.setVisibility(View.GONE);
            changePWLayout.setVisibility(View.GONE);
        }
        passSwitch.setChecked(passEnable);

    }

    /**
     * Relaunches with the same intent so onCreate runs loadSettings again and the rows and
     * switches match the newly stored state.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void bindViews() {
        biometricLayout = (RelativeLayout) findViewById(R.id.biometricLayout);
        changePWLayout = (RelativeLayout) findViewById(R.id.changePWLayout);

        passSwitch = (Switch) findViewById(R.id.switch1);
        biometricSwitch = (Switch) findViewById(R.id.switch2);

    }

    private void setListeners() {

        // A click listener sees the switch after it has toggled, so isChecked is the new state:
        // turning on starts the "new" flow, and turning off asks for the current passcode through
        // "check".
        passSwitch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppLog.debug(tag, "switch1 = " + passSwitch.isChecked());

                if (passSwitch.isChecked()) {
                    showPasswordInputDialog("new");
                } else {
                    showPasswordInputDialog("check");
                }
            }
        });

        biometricSwitch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppLog.debug(tag, "switch2 = " + biometricSwitch.isChecked());

                // The biometric flag is written on every toggle without a prompt, and apply saves
                // it asynchronously.
                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(StdLeaveSettingActivity.this).edit();
                if (biometricSwitch.isChecked()) {
                    editor.putBoolean("STD_LEAVE_BIOMETRIC_ENABLE", true);
                    editor.apply();
                } else {
                    editor.putBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
                    editor.apply();
                }
            }
        });

        // Changing the passcode starts by verifying the old one through "checkold".
        changePWLayout.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  showPasswordInputDialog("checkold");
                                              }
                                          }
        );


    }

    private void showTitleFragment(String title, int leftBtnType) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Adds the toolbar fragment on the first call and replaces it when the container already
        // holds one; commitAllowingStateLoss allows the commit even after the state has been
        // saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, leftBtnType));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, leftBtnType));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Each call builds a new non-cancelable dialog. The type picks the title and the action taken
     * once four characters are entered; an unlisted type keeps the layout's title and does
     * nothing.
     */
    private void showPasswordInputDialog(String type) {

        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dView);
        dialog.setCancelable(false);

        AlleTextView tv_showTitle = (AlleTextView) dView.findViewById(R.id.titleText);
        PwdInputView pwdInputView = dView.findViewById(R.id.pwd_input_view);

        AlleTextView cancelButton = (AlleTextView) dView.findViewById(R.id.cancelBtn);

        switch (type) {
            case "new":
                tv_showTitle.setText("輸入新密碼");
                break;
            case "check":
                tv_showTitle.setText("輸入密碼");
                break;
            case "checknew":
                tv_showTitle.setText("驗證新密碼");
                break;
            case "checkold":
                tv_showTitle.setText("輸入舊密碼");
                break;
        }

        pwdInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug(tag, "count = " + count);

                // the password is complete once four digits are entered
                if (s.length() == 4) {
                    switch (type) {
                        case "new":
                            // The dialog is dismissed before the confirmation dialog opens, so
                            // only one passcode dialog shows at a time.
                            tempPassword = s.toString();
                            dialog.dismiss();
                            showPasswordInputDialog("checknew");
                            break;
                        case "check":
                            // On a match both keys are cleared and the screen restarts with the
                            // passcode off. On a mismatch passSwitch goes back to passEnable,
                            // which is true here, so it shows on again.
                            if (pass_value.equals(s.toString())) {
                                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(StdLeaveSettingActivity.this).edit();

                                editor.putBoolean("STD_LEAVE_PASS_ENABLE", false);
                                editor.putString("STD_LEAVE_PASS_VALUE", "");
                                editor.apply();
                                dialog.dismiss();

                                restartActivity();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();

                                dialog.dismiss();
                                passSwitch.setChecked(passEnable);
                            }
                            break;
                        case "checknew":
                            // On a mismatch the dialog stays open and the field is cleared.
                            // setText("") fires onTextChanged with length 0, so no branch runs,
                            // and tempPassword is kept for the next try.
                            if (tempPassword.equals(s.toString())) {

                                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(StdLeaveSettingActivity.this).edit();
                                editor.putBoolean("STD_LEAVE_PASS_ENABLE", true);
                                editor.putString("STD_LEAVE_PASS_VALUE", String.valueOf(s));
                                editor.apply();
                                dialog.dismiss();

                                restartActivity();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "兩次輸入的新密碼不一樣", Toast.LENGTH_LONG).show();

                                pwdInputView.setText("");
                                AppLog.debug(tag, "pwdInputView = " + pwdInputView.getText());
                            }
                            break;
                        case "checkold":
                            // On a match the "new" dialog opens before this one closes. Its
                            // confirmation then overwrites STD_LEAVE_PASS_VALUE.
                            if (pass_value.equals(s.toString())) {
                                showPasswordInputDialog("new");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                                pwdInputView.setText("");
                            }
                            break;

                    }
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
                // The "new" and "check" steps roll the switch back to the stored state. Cancelling
                // "checknew" also leaves the new value unsaved.
                if (type.equals("new") || type.equals("check"))
                    passSwitch.setChecked(passEnable);
            }
        });

        dialog.show();


        // The field takes focus, and the keyboard request is posted to run 200 ms later, after
        // dialog.show() has returned.
        pwdInputView.requestFocus();
        pwdInputView.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdInputView, 0);
            }
        }, 200L);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event, with repeat count 0, closes the screen through onCancel.
        // Repeated events go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

        StdLeaveSettingActivity.this.finish();
    }

    /**
     * Closes the screen the same way as onCancel.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Asks for the keyboard with the SHOW_IMPLICIT flag, and only if the view accepted focus.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
