/*
 * Runs the screen where the user turns a four-digit screen lock on or off and changes its code,
 * storing the flag and code through ScreenSaveUtil. onCreate loads the layout and calls
 * setupViews, which binds the views, wires the listeners, adds the toolbar fragment and sets the
 * switch from the stored state. Tapping the switch or the change-code row opens a password dialog,
 * and its type string picks both the title and what happens once four characters are typed.
 * Dialogs chain by dismissing themselves and opening the next type, and pendingPassword carries
 * the first entry from "new" to "checknew".
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;

public class ScreenSaveSettingActivity extends NetworkStatusActivity implements ActionListener {

    private RelativeLayout changePwLayout;
    private Switch modeSwitch;
    /**
     * Simple class name, used as the log tag; for example "a.b.ScreenSaveSettingActivity" becomes
     * "ScreenSaveSettingActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private Context context;
    /**
     * Holds the code typed in the "new" dialog until the "checknew" dialog compares it; it is not
     * cleared after saving.
     */
    private String pendingPassword = "";

    /**
     * findViews must run first because the later steps dereference changePwLayout and modeSwitch.
     */
    private void setupViews() {
        findViews();
        setListeners();
        showTopFragment();
        updateSwitchAndLayout();
    }

    /**
     * Sets the switch from the saved flag rather than from the user's tap, which undoes the
     * switch's own toggle when a flow is cancelled. The change-code row is shown only while the
     * lock is enabled.
     */
    private void updateSwitchAndLayout() {
        if (ScreenSaveUtil.isScreenSaveEnabled(this)) {
            modeSwitch.setChecked(true);
            changePwLayout.setVisibility(View.VISIBLE);
        } else {
            modeSwitch.setChecked(false);
            changePwLayout.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        changePwLayout = findViewById(R.id.changePWLayout);
        modeSwitch = findViewById(R.id.switch1);
    }

    private void setListeners() {
        // A Switch toggles its checked state before onClick runs, so isChecked here is the state
        // the user asked for. Checked starts setting a new code, and unchecked asks for the
        // current code before disabling.
        modeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(className, "switch1 = " + modeSwitch.isChecked());
                if (modeSwitch.isChecked()) {
                    showPasswordDialog("new");
                } else {
                    showPasswordDialog("check");
                }
            }
        });

        changePwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the code goes "checkold", then "new", then "checknew". The old code
                // must match before a new one can be entered.
                showPasswordDialog("checkold");
            }
        });
    }

    private void showTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the toolbar when the container is empty and replaces it otherwise, for example
        // after the fragment manager restores one, so only one toolbar is shown.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment toolbarFragment = ToolbarFragment.newInstance("螢幕鎖定", 4);
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        } else {
            ToolbarFragment toolbarFragment = ToolbarFragment.newInstance("螢幕鎖定", 4);
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save_setting);
        SchoolApp.getInstance().registerActivity(this);
        // Kept so the anonymous listeners below can pass this activity as the Context.
        context = this;
        setupViews();
    }

    /**
     * Expects type to be "new", "checknew", "check" or "checkold". Any other value gives a dialog
     * with no title and no action at four characters. Because the dialog is not cancelable, it
     * closes only through the cancel text or a completed step.
     */
    private void showPasswordDialog(String type) {
        View itemDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_screen_save_setting, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(itemDialogView);
        dialog.setCancelable(false);
        AlleTextView titleTextView = itemDialogView.findViewById(R.id.tv_title);
        EditText editText = itemDialogView.findViewById(R.id.edittext);
        ImageView img1 = itemDialogView.findViewById(R.id.img_1);
        ImageView img2 = itemDialogView.findViewById(R.id.img_2);
        ImageView img3 = itemDialogView.findViewById(R.id.img_3);
        ImageView img4 = itemDialogView.findViewById(R.id.img_4);
        AlleTextView cancelTextView = itemDialogView.findViewById(R.id.tv_cancel);

        //title
        switch (type) {
            case "new":titleTextView.setText("輸入新密碼");break;
            case "checknew":titleTextView.setText("驗證新密碼");break;
            case "check":titleTextView.setText("輸入密碼");break;
            case "checkold":titleTextView.setText("輸入舊密碼");break;
            default:break;
        }

        //input
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug(className, "s = " + s);
                // One dot fills per typed character. A length above four matches no branch, so the
                // dots stay as they are and nothing is triggered.
                if (s.length() == 0) {
                    img1.setImageResource(R.drawable.circle_grey);
                    img2.setImageResource(R.drawable.circle_grey);
                    img3.setImageResource(R.drawable.circle_grey);
                    img4.setImageResource(R.drawable.circle_grey);
                } else if (s.length() == 1) {
                    img1.setImageResource(R.drawable.circle_blue3);
                    img2.setImageResource(R.drawable.circle_grey);
                    img3.setImageResource(R.drawable.circle_grey);
                    img4.setImageResource(R.drawable.circle_grey);
                } else if (s.length() == 2) {
                    img1.setImageResource(R.drawable.circle_blue3);
                    img2.setImageResource(R.drawable.circle_blue4);
                    img3.setImageResource(R.drawable.circle_grey);
                    img4.setImageResource(R.drawable.circle_grey);
                } else if (s.length() == 3) {
                    img1.setImageResource(R.drawable.circle_blue3);
                    img2.setImageResource(R.drawable.circle_blue4);
                    img3.setImageResource(R.drawable.circle_blue5);
                    img4.setImageResource(R.drawable.circle_grey);
                } else if (s.length() == 4) {
                    img1.setImageResource(R.drawable.circle_blue3);
                    img2.setImageResource(R.drawable.circle_blue4);
                    img3.setImageResource(R.drawable.circle_blue5);
                    img4.setImageResource(R.drawable.circle_blue6);

                    //save update
                    switch (type) {
                        case "new":
                            // For example, typing "1234" stores it and opens "checknew". Typing
                            // "1234" there saves it, while "1235" fails the check.
                            pendingPassword = s.toString();
                            dialog.dismiss();
                            showPasswordDialog("checknew");
                            break;
                        case "checknew":
                            // On a mismatch the dialog stays open. Clearing the field re-enters
                            // onTextChanged with length zero, which greys all four dots.
                            if (pendingPassword.equals(s.toString())) {
                                ScreenSaveUtil.setScreenSaveEnabled(context, true);
                                ScreenSaveUtil.setScreenSavePassword(context, pendingPassword);
                                dialog.dismiss();
                                updateSwitchAndLayout();
                            } else {
                                Toast.makeText(context, "兩次輸入的新密碼不一樣", Toast.LENGTH_LONG).show();
                                editText.setText("");
                            }
                            break;
                        case "check":
                            // Disables the lock only when the entered code matches the stored one;
                            // this step does not clear the stored code.
                            if (ScreenSaveUtil.checkScreenSavePassword(context, s.toString())) {
                                ScreenSaveUtil.setScreenSaveEnabled(context, false);
                                dialog.dismiss();
                                updateSwitchAndLayout();
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                editText.setText("");
                            }
                            break;
                        case "checkold":
                            // The old code passing only leads to the "new" dialog. Nothing is
                            // saved until "checknew" matches.
                            if (ScreenSaveUtil.checkScreenSavePassword(context, s.toString())) {
                                dialog.dismiss();
                                showPasswordDialog("new");
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                editText.setText("");
                            }
                            break;
                        default:break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //cancel
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateSwitchAndLayout();
            }
        });

        //show
        dialog.show();
        editText.requestFocus();
        // The 200 ms delay gives the newly shown dialog's window time to take focus before the
        // keyboard is requested for the EditText.
        editText.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);

        }, 200);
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

    }
}
