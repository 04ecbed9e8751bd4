/*
 * Runs a keypad-driven sign-in screen: a student number is typed, looked up in the local student
 * store, shown with class, seat, name and time, and on confirm appended to the absence cache. The
 * KeypadFragment calls back onSelect, onClose and onClear to edit the input field. The send button
 * runs lookupStudent, which sets stdNo and signTime and shows the result panel. Confirm and cancel
 * call applySign, which returns to the keypad. Back, onCancel and onReset2 all open a password
 * dialog that compares the MD5 hex of the typed text with the account's stored hash before the
 * screen may close.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import app.util.DateTools;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import app.data.AccountRepository;
import app.data.AbsentCache;
import app.data.StudentStore;
import app.data.CourseCache;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.KeypadFragment;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.core.ListCallback;

import app.model.StudentInfo;
import app.model.AccountData;
import app.model.BaseClassInfo;

import app.base.NetworkStatusActivity;

/**
 * AbsentRfidSignActivity：
 * RFID簽到頁面，以鍵盤輸入學號查詢學生並記錄簽到
 */
public class AbsentRfidSignActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, ListCallback {
    /**
     * Simple class name used as the log tag, cut after the last dot, e.g.
     * "a.b.AbsentRfidSignActivity" becomes "AbsentRfidSignActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AccountData userInfo;  //RFID簽到代入userInfo
    /**
     * Read here only for its passwordExempt flag in the password dialog.
     */
    private SchoolApp session;  //RFID簽到代入應用程式中回呼API用戶端

    private AlleTextView sendText, classNoText, seatNoText, nameText, timeText, cancelText, confirmText, errorText; //送出, 班級, 座號, 姓名, 時間, 取消, 確認, 錯誤訊息
    private FrameLayout keyboardLayout; //鍵盤框畫面配置
    private LinearLayout errorLayout, resultLayout; //錯誤框畫面配置, 結果框畫面配置
    private EditText inputEdit; //學號輸入框
    /**
     * stdNo is overwritten on every send press, even when the lookup fails; signTime is set only
     * when a student is found. applySign(true) stores the pair from the latest lookup.
     */
    private String stdNo, signTime;
    /**
     * Keeps the system keyboard hidden and returns focus to the input so keypad presses keep
     * landing there; called after the password dialog button.
     */
    private void focusInputField() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputEdit.requestFocus();
    }

    //記錄簽到方法
    private void applySign(boolean recordAdd) {
        if (recordAdd) {
            AbsentCache.getInstance(this).addRecord(stdNo, signTime);
        }
        //清空EditText
        inputEdit.setText("");
        inputEdit.requestFocus();
        resultLayout.setVisibility(View.INVISIBLE);
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    //依學號查詢學生並顯示簽到資訊
    private void lookupStudent() {
        // Hides any earlier error before the new input is checked.
        errorLayout.setVisibility(View.INVISIBLE);
        stdNo = inputEdit.getText().toString();
        // Empty input shows a prompt and keeps the keypad, so nothing is looked up.
        if (stdNo.length() < 1) {
            errorText.setText(R.string.absent_input_stdno);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // A null result means no student matches the typed key; the error text is built as prefix
        // + typed number + suffix.
        StudentInfo stdInfo = StudentStore.getInstance(this).findByRawKey(stdNo);
        if (stdInfo == null) {
            String error = getString(R.string.absent_stdno);
            error += stdNo;
            error += getString(R.string.absent_cant_find_student);
            errorText.setText(error);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // GONE removes the keypad from layout, unlike INVISIBLE, so the result panel takes its
        // place.
        keyboardLayout.setVisibility(View.GONE);
        // The class line comes from the student's own class (year and class number).
        BaseClassInfo classInfo = CourseCache.getInstance(this).findByKey(stdInfo.getGrade().concat(stdInfo.getClassNo()));
        resultLayout.setVisibility(View.VISIBLE);
        classNoText.setText(classInfo.getClassName());
        // Seat number followed by a unit string, formatted with "%s%s".
        String seatNo = String.format("%s%s", stdInfo.getSeatNo(), getString(R.string.absent_seatno_unit));
        seatNoText.setText(seatNo);
        nameText.setText(stdInfo.getName());
        // The 14-digit timestamp is taken when the result is shown, so confirm saves this moment,
        // not the moment confirm is pressed.
        signTime = DateTools.currentTimestamp(14);
        String timeStr = DateTools.formatWithPattern(signTime, false, "8");
        timeStr += getString(R.string.absent_belated_sign);
        timeText.setText(timeStr);
    }

    //RFID簽到初始化畫面元件綁定
    private void initViews() {
        keyboardLayout = findViewById(R.id.keyboardLayout);
        errorLayout = findViewById(R.id.errorLayout);
        resultLayout = findViewById(R.id.result);
        AlleTextView dateText = findViewById(R.id.date);
        sendText = findViewById(R.id.send);
        classNoText = findViewById(R.id.classno);
        seatNoText = findViewById(R.id.no);
        nameText = findViewById(R.id.name);
        timeText = findViewById(com.youth.banner.R.id.time);
        cancelText = findViewById(R.id.cancel);
        confirmText = findViewById(R.id.confirm);
        errorText = findViewById(R.id.error);
        inputEdit = findViewById(R.id.input);
        // Header date: an 8-digit timestamp, formatted, then followed by its weekday wrapped in 【
        // and 】.
        String enterDate = DateTools.currentTimestamp(8);
        String dateLabel = DateTools.formatWithPattern(enterDate, false, "7");
        dateLabel += DateTools.wrapWeekday(enterDate, "【", "】");
        dateText.setText(dateLabel);
        //聚焦輸入框，但不彈出系統鍵盤
        inputEdit.requestFocus();
        // Stops the system soft keyboard from opening on focus, so only the keypad fragment feeds
        // this field.
        inputEdit.setShowSoftInputOnFocus(false);

        initKeyboard();
    }

    //載入數字鍵盤
    private void initKeyboard() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.keyboardLayout);
        KeypadFragment keypadFragment = new KeypadFragment(this);
        if (null == fragment) {
            transaction.add(R.id.keyboardLayout, keypadFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.keyboardLayout, keypadFragment);
            transaction.commit();
        }
    }

    //送出、取消、確認按鈕事件
    private void bindListeners() {
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookupStudent();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySign(false);
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySign(true);
            }
        });
    }

    //設置標題列
    private void initTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbar = ToolbarFragment.newInstance(getString(R.string.absent_title_sign), 4);
        if (null == fragment) {
            transaction.add(R.id.modeltopLayout, toolbar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbar);
            transaction.commit();
        }
    }

    //API回呼
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject para) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_absent_rfid_sign);
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        initTitle();
        initViews();
        bindListeners();
    }

    //按返回按鈕時呼叫
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //取消時要求輸入密碼
    @Override
    public void onCancel() {
        showPasswordDialog();
    }

    //清除輸入
    @Override
    public void onClear() {
        inputEdit.setText("");
    }


    @Override
    public void onConfirm() {

    }

    //鍵盤輸入字元附加到輸入框
    @Override
    public void onSelect(String key) {
        String num = inputEdit.getText().toString();
        num += key;
        inputEdit.setText(num);
        inputEdit.setSelection(num.length());// 当EditText被动态设置值后，光标自动处于开始状态
    }

    //鍵盤刪除事件, 刪除最後一位
    @Override
    public void onClose() {
        String num = inputEdit.getText().toString();
        if (num.length() < 1) {
            return;
        }
        num = num.substring(0, num.length() - 1);
        inputEdit.setText(num);
        inputEdit.setSelection(num.length());// 当EditText被动态设置值后，光标自动处于开始状态
    }


    @Override
    public void onReset2() {
        onCancel();
    }

    //密碼輸入對話框
    public void showPasswordDialog(){
        inputEdit.clearFocus();
        View pwdDialog = LayoutInflater.from(this).inflate(R.layout.dialog_pwd_input, null);
        final EditText passwordEdit = pwdDialog.findViewById(R.id.pwdEdit);
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setView(pwdDialog)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 当用户点击确定按钮以验证輸入的密码是否与预设OK
                        String inputPassword = TextUtil.md5Hex(String.valueOf(passwordEdit.getText()));

                        // session.passwordExempt lets any input close the screen.
                        if (userInfo.getPasswordMd5().equals(inputPassword) || session.passwordExempt) {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_correct, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either outcome to restore keypad focus.
                        focusInputField();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }
}
