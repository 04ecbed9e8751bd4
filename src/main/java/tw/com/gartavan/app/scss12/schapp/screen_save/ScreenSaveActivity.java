/*
 * Shows a full-screen PIN pad that stays up until a four-digit code passes
 * ScreenSaveUtil.checkScreenSavePassword. Taps on the digit and delete views edit pinInput through
 * getInput and setInput, and every tap ends in refreshPin, which fills one dot per digit and runs
 * the check once four are entered: a match finishes with RESULT_OK, a miss shows a toast and
 * starts over. The back key is swallowed, and ScreenSaveUtil.screenSaveSuppressed stays true from
 * onCreate until onDestroy.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;

public class ScreenSaveActivity extends NetworkStatusActivity {

    /**
     * Digits typed so far; one digit tap adds a character, delete removes the last one, and a
     * failed check empties it.
     */
    private String pinInput = "";

    /**
     * Simple class name taken after the last dot, so a.b.ScreenSaveActivity logs as
     * ScreenSaveActivity; it comes from the runtime class, so a subclass logs under its own name.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private AlleTextView
            titleView,
            digit1View,
            digit2View,
            digit3View,
            digit4View,
            digit5View,
            digit6View,
            digit7View,
            digit8View,
            digit9View,
            logoutView,
            digit0View;

    private ImageView
            dot1Image,
            dot2Image,
            dot3Image,
            dot4Image,
            deleteImage;

    /**
     * Back presses and releases both return false before super is reached, so onBackPressed never
     * runs and back never closes this screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 僅攔截返回鍵
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;  // 返回鍵不往下分派，使其失效
        }
        return super.dispatchKeyEvent(event);  // 其他鍵事件由父類處理
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_save);

        // Set as the screen opens and reset in onDestroy, so the flag is true as long as this
        // activity exists.
        ScreenSaveUtil.screenSaveSuppressed = true;
        AppLog.log(logTag, "開啟螢幕保護程式");
        titleView = findViewById(R.id.tv_title);

        dot1Image = findViewById(R.id.img_1);
        dot2Image = findViewById(R.id.img_2);
        dot3Image = findViewById(R.id.img_3);
        dot4Image = findViewById(R.id.img_4);

        digit1View = findViewById(R.id.tv_1);
        digit2View = findViewById(R.id.tv_2);
        digit3View = findViewById(R.id.tv_3);
        digit4View = findViewById(R.id.tv_4);
        digit5View = findViewById(R.id.tv_5);
        digit6View = findViewById(R.id.tv_6);
        digit7View = findViewById(R.id.tv_7);
        digit8View = findViewById(R.id.tv_8);
        digit9View = findViewById(R.id.tv_9);
        logoutView = findViewById(R.id.tv_logout);
        digit0View = findViewById(R.id.tv_0);
        deleteImage = findViewById(R.id.img_del);


        // One listener serves all eleven keys by switching on the clicked view's id. Delete on
        // empty input does nothing, and refreshPin runs after every tap so the dots and the
        // four-digit check follow each change: input "12" plus a tap on tv_3 becomes "123" and
        // fills three dots.
        View.OnClickListener numKeypadClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.img_del:
                        if (getInput().length() > 0 ) {
                            setInput(getInput().substring(
                                    0, getInput().length() - 1)
                            );
                        }
                        break;

                    case R.id.tv_0:
                        setInput(getInput().concat("0"));
                        break;
                    case R.id.tv_1:
                        setInput(getInput().concat("1"));
                        break;
                    case R.id.tv_2:
                        setInput(getInput().concat("2"));
                        break;
                    case R.id.tv_3:
                        setInput(getInput().concat("3"));
                        break;
                    case R.id.tv_4:
                        setInput(getInput().concat("4"));
                        break;
                    case R.id.tv_5:
                        setInput(getInput().concat("5"));
                        break;
                    case R.id.tv_6:
                        setInput(getInput().concat("6"));
                        break;
                    case R.id.tv_7:
                        setInput(getInput().concat("7"));
                        break;
                    case R.id.tv_8:
                        setInput(getInput().concat("8"));
                        break;
                    case R.id.tv_9:
                        setInput(getInput().concat("9"));
                        break;
                }
                refreshPin();
            }
        };

        digit1View.setOnClickListener(numKeypadClick);
        digit2View.setOnClickListener(numKeypadClick);
        digit3View.setOnClickListener(numKeypadClick);
        digit4View.setOnClickListener(numKeypadClick);
        digit5View.setOnClickListener(numKeypadClick);
        digit6View.setOnClickListener(numKeypadClick);
        digit7View.setOnClickListener(numKeypadClick);
        digit8View.setOnClickListener(numKeypadClick);
        digit9View.setOnClickListener(numKeypadClick);
        digit0View.setOnClickListener(numKeypadClick);
        deleteImage.setOnClickListener(numKeypadClick);

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    private String getInput() {
        return this.pinInput;
    }

    private void setInput(String pinInput) {
        this.pinInput = pinInput;
    }

    /**
     * Branches only on input length; lengths above four match no branch and change nothing. At
     * length four all dots are filled before the check; on success the activity returns RESULT_OK
     * and finishes, on failure the input is cleared and the recursive call turns all four dots
     * grey again.
     */
    private void refreshPin() {

        if (this.pinInput.length() == 0) {
            dot1Image.setImageResource(R.drawable.circle_grey);
            dot2Image.setImageResource(R.drawable.circle_grey);
            dot3Image.setImageResource(R.drawable.circle_grey);
            dot4Image.setImageResource(R.drawable.circle_grey);
        }
        else if (this.pinInput.length() == 1) {
            dot1Image.setImageResource(R.drawable.circle_blue3);
            dot2Image.setImageResource(R.drawable.circle_grey);
            dot3Image.setImageResource(R.drawable.circle_grey);
            dot4Image.setImageResource(R.drawable.circle_grey);
        }

        else if (this.pinInput.length() == 2) {
            dot1Image.setImageResource(R.drawable.circle_blue3);
            dot2Image.setImageResource(R.drawable.circle_blue4);
            dot3Image.setImageResource(R.drawable.circle_grey);
            dot4Image.setImageResource(R.drawable.circle_grey);
        }

        else if (this.pinInput.length() == 3) {
            dot1Image.setImageResource(R.drawable.circle_blue3);
            dot2Image.setImageResource(R.drawable.circle_blue4);
            dot3Image.setImageResource(R.drawable.circle_blue5);
            dot4Image.setImageResource(R.drawable.circle_grey);
        }

        else if (this.pinInput.length() == 4) {
            dot1Image.setImageResource(R.drawable.circle_blue3);
            dot2Image.setImageResource(R.drawable.circle_blue4);
            dot3Image.setImageResource(R.drawable.circle_blue5);
            dot4Image.setImageResource(R.drawable.circle_blue6);


            if(ScreenSaveUtil.checkScreenSavePassword(this, this.pinInput)) {
                AppLog.log(logTag, "密碼正確");
                setResult(RESULT_OK);
                finish();
            }
            else {
                Toast.makeText(this, "密碼錯誤", Toast.LENGTH_LONG).show();
                this.pinInput="";
                refreshPin();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset after super.onDestroy, so the flag drops whenever this screen goes away, however
        // it was closed.
        ScreenSaveUtil.screenSaveSuppressed = false;
    }
}
