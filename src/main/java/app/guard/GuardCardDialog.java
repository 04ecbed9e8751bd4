/*
 * Turns a scanned card code into a guard-station dialog: scanBarcode sends the code to
 * GuardDataApi.selectCard, onSuccess routes the reply into showCardDialog, and that dialog shows a
 * person card, offers classify tiles, or prompts to add a visitor. Choosing a tile or confirming
 * packages calls updatePackageStatus, whose setGuard reply comes back through onSuccess into
 * showCardDialog again with a result count that picks the success, failure or message layout. All
 * state lives on one shared instance: the activity set by start, the duplicate-scan guard, and the
 * lookup maps and package list set from outside. start must run before any scan so the activity is
 * in place. The card and package dialogs install a key listener, so more scanner input starts new
 * lookups while they are open.
 */
package app.guard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;

import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitor;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Singleton that reads a scanned card code, queries the guard API and shows the matching dialog.
 * The activity is replaced on every start call; dialogs built before that keep the activity they
 * were created with.
 */
public class GuardCardDialog extends NetworkStatusActivity implements ApiCallback {
    /**
     * Created on the first getInstance call and kept in this static field afterwards, so every
     * caller shares the activity, scan guard and lookup maps below.
     */
    private static GuardCardDialog instance;
    /**
     * Captured once in the constructor; supplies the base URL and access token for every API call
     * and the base for non-"req" photo URLs.
     */
    private final SchoolApp session;
    /**
     * Serialized with String.valueOf and passed as the "reason" extra to GuardAddVisitor in the
     * "-1" branch; stays an empty array until setPackages replaces it.
     */
    private JSONArray packages = new JSONArray();
    /**
     * Maps a package's pkg_type code to the label the package list shows; a code missing from the
     * map yields null from get, so the label text is built from null.
     */
    private HashMap<String, String> pkgTypeNames = new HashMap<>();
    /**
     * Maps pkg_storage_method codes to the text shown in parentheses after the package type; used
     * only when an item's storage method is non-empty.
     */
    private HashMap<String, String> storageMethodNames = new HashMap<>();

    /**
     * Used for inflating layouts, Glide, launching GuardAddVisitor, reading strings and the
     * vibrator service; null until start runs, so any dialog or callback before that would fail.
     */
    private Activity activity;
    /**
     * elapsedRealtime of the last accepted scan; with lastBarcode it suppresses repeats of one
     * code within ten seconds in scanBarcode.
     */
    private long lastScanTime = 0;
    private String lastBarcode = "";

    /**
     * Private so that instances come only from getInstance; the session is read here once rather
     * than per call.
     */
    private GuardCardDialog() {
        this.session = SchoolApp.getInstance();
    }

    /**
     * Picks one of five layouts from status, the number of settings and liveNumber. "60" with two
     * settings shows a tile per classify; "60" with one setting acts right away without showing
     * this dialog; "-1" asks to add a visitor; another status of zero or less shows the owner card
     * with a countdown when liveNumber is at least 0, or just the message when it is negative;
     * "-2" and positive statuses show the card from the first array element. getCard replies pass
     * -1, setGuard replies pass the returned value.
     */
    private void showCardDialog(JSONArray jsons, JSONObject data, int liveNumber) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_guard, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        RoundedImageView imageView = layout.findViewById(R.id.imageView);
        LinearLayout dataLayout = layout.findViewById(R.id.dataLayout);
        CardView cardView = layout.findViewById(R.id.cardView);
        AlleTextView positionText = layout.findViewById(R.id.positionText);
        AlleTextView nameText = layout.findViewById(R.id.nameText);
        LinearLayout phoneLinear = layout.findViewById(R.id.phoneLinear);
        TextView phoneText = layout.findViewById(R.id.phoneText);
        AlleTextView deadlineText = layout.findViewById(R.id.deadlineText);
        LinearLayout classifyLinear = layout.findViewById(R.id.classifyLinear);
        TextView contentText = layout.findViewById(R.id.contentText);
        AlleTextView btnText = layout.findViewById(R.id.btnText);
        LinearLayout btnLinear = layout.findViewById(R.id.btnLinear);
        AlleTextView cancelText = layout.findViewById(R.id.cancelText);
        AlleTextView confirmText = layout.findViewById(R.id.confirmText);
        LinearLayout countLinear = layout.findViewById(R.id.countLinear);
        AlleTextView countText = layout.findViewById(R.id.countText);

        // The dialog takes key events while in front, so without this listener scanner input typed
        // during the dialog would never reach scanBarcode.
        dialog.setOnKeyListener(createKeyListener());

        // Falling back to an empty object lets the has() checks below run safely when the reply
        // array is empty or its first element is not an object.
        JSONObject json = jsons.optJSONObject(0) == null ? new JSONObject() : jsons.optJSONObject(0);
        JSONArray settings = data.has("settings") ? data.optJSONArray("settings") : new JSONArray();
        // A missing status becomes "0", which passes the "<= 0" test further down; with liveNumber
        // -1 from getCard that ends in the message-only layout.
        String status = data.has("status") ? data.optString("status") : "0";
        String msg = data.has("msg") ? data.optString("msg") : "";
        JSONArray pkgData = data.has("pkg_data") ? data.optJSONArray("pkg_data") : new JSONArray();
        String rfidKeys = json.has("rfid_key16") ? json.optString("rfid_key16") : "";
        AppLog.debug("CardDialog", "status = " + status);
        // Exactly two settings are needed here; any other count with status "60" other than one
        // falls through to the numeric checks, where Integer.parseInt("60") is positive and the
        // final info-card branch runs.
        if (status.equals("60") && settings.length() == 2) {
            dialog.show();
            String name = json.has("name") ? json.optString("name") : "";
            String idno = json.has("idno") ? json.optString("idno") : "";
            String phone = json.has("phone") ? json.optString("phone") : "";
            String picture = json.has("picture") ? json.optString("picture") : "";
            String picturePath = json.has("picture_path") ? json.optString("picture_path") : "";
            String position = json.has("position") ? json.optString("position") : "";
            String edate = json.has("edate") ? json.optString("edate") : "";

            String photo;
            // Staff with position "req" get their photo from a fixed host keyed by idno. Everyone
            // else gets picture_path appended to the server base URL.
            if (position.equals("req")) {
                AppLog.debug("CardDialog", "req test");
                photo = "https://staff-photos.example/personal/" + idno + ".png";
            } else {
                // getTargetUrlBase is used as a URL prefix here and as the base URL argument in the API
                // calls below.
                photo = session.getTargetUrlBase().concat(picturePath);
            }
            Glide.with(activity)
                    .load(photo)
                    .error(R.drawable.icon_account_default)
                    .into(imageView);

            switch (position) {
                case "std":
                    cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                    positionText.setText("學生");
                    break;
                case "sch":
                    cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                    positionText.setText("教師");
                    break;
                default:
                    cardView.setVisibility(View.GONE);
                    positionText.setVisibility(View.GONE);
                    break;
            }

            nameText.setText(name);

            if (phone.equals("")) {
                phoneLinear.setVisibility(View.GONE);
            } else {
                phoneText.setText(phone);
            }

            if (edate.equals("")) {
                deadlineText.setVisibility(View.GONE);
            } else {
                // Compares the first eight characters of edate, read as a number, with
                // DateTools.currentTimestamp(8); edate needs at least eight leading digits or
                // substring or parseLong throws. Equal values are not expired, only strictly
                // smaller ones.
                if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                    deadlineText.setText("人員效期：已逾期");
                    deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                    deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                } else {
                    deadlineText.setText(String.format("人員效期：%s", DateTools.formatPattern(edate, true, "yyyy/MM/dd")));
                    deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                    deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                }
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Weight 1 on every tile makes the tiles share the row width equally, so two settings
            // split it in halves.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            classifyLinear.removeAllViews();

            // Each setting becomes one tile; codes 04 to 06 show only an icon, 07 also shows how
            // many entries pkg_data holds, and any other code keeps the layout's default image and
            // number.
            for (int i = 0; i < settings.length(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_guard_item, null);
                ImageView image = relativeLayout.findViewById(R.id.image);
                AlleTextView number = relativeLayout.findViewById(R.id.number);
                JSONObject item = settings.optJSONObject(i);
                String classify = item.has("classify") ? item.optString("classify") : "";
                switch (classify) {
                    case "04":
                        image.setImageResource(R.drawable.icon_guard5);
                        number.setVisibility(View.GONE);
                        break;
                    case "05":
                        image.setImageResource(R.drawable.icon_guard6);
                        number.setVisibility(View.GONE);
                        break;
                    case "06":
                        image.setImageResource(R.drawable.icon_guard7);
                        number.setVisibility(View.GONE);
                        break;
                    case "07":
                        image.setImageResource(R.drawable.icon_guard8);
                        number.setText(String.valueOf(pkgData.length()));
                        break;
                }

                // Code "07" opens the package selection, which sends its own update on confirm;
                // any other code sends setGuard at once with no package ids. This dialog is
                // dismissed either way.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        //包裹
                        if (classify.equals("07")) {
                            try {
                                showPackageDialog(json, pkgData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            updatePackageStatus(json, classify, null);
                        }
                        dialog.dismiss();
                    }
                };
                relativeLayout.setOnClickListener(clickListener);
                relativeLayout.setLayoutParams(params);
                classifyLinear.addView(relativeLayout);
            }
            SpannableString content = new SpannableString("取消");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, content.length(), 0);
            btnText.setText(content);
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // Only the tile row and the cancel link stay visible in this layout; the confirm pair
            // and countdown belong to other branches.
            btnLinear.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
        } else if (status.equals("60") && settings.length() == 1) {
            JSONObject item = settings.optJSONObject(0);
            String classify = item.has("classify") ? item.optString("classify") : "";
            //包裹
            if (classify.equals("07")) {
                try {
                    showPackageDialog(json, pkgData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                updatePackageStatus(json, classify,null);
            }
        } else if (status.equals("-1")) {
            dialog.show();
            contentText.setText(String.format("提示：%s", msg));
            JSONObject ownerData = data.has("owner_data") ? data.optJSONObject("owner_data") : new JSONObject();
            String rfidKey = ownerData.has("rfid_key16") ? ownerData.optString("rfid_key16") : "";
            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // One listener serves both buttons; only the confirm id launches the visitor
                    // screen, and both dismiss.
                    if (v.getId() == R.id.confirmText) {
                        Intent intent = new Intent(activity, GuardAddVisitor.class);
                        intent.putExtra("reason", String.valueOf(packages));
                        intent.putExtra("rfid_key16", rfidKey);
                        activity.startActivity(intent);
                    }
                    dialog.dismiss();
                }
            };
            cancelText.setOnClickListener(clickListener);
            confirmText.setOnClickListener(clickListener);

            imageView.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
            dataLayout.setVisibility(View.GONE);
            classifyLinear.setVisibility(View.GONE);
            btnText.setVisibility(View.GONE);
        } else if (!status.equals("-2") && Integer.parseInt(status) <= 0) {
            // getCard always passes -1 and lands in the else part; a setGuard reply passes its
            // parsed value, so 0 or more shows the owner card with the outcome.
            if (liveNumber >= 0) {
                dialog.show();

                JSONObject ownerData = data.has("owner_data") ? data.optJSONObject("owner_data") : new JSONObject();
                String name = ownerData.has("name") ? ownerData.optString("name") : "";
                String idno = ownerData.has("idno") ? ownerData.optString("idno") : "";
                String phone = ownerData.has("phone") ? ownerData.optString("phone") : "";
                String picture = ownerData.has("picture") ? ownerData.optString("picture") : "";
                String picturePath = ownerData.has("picture_path") ? ownerData.optString("picture_path") : "";
                String position = ownerData.has("position") ? ownerData.optString("position") : "";
                String classify = ownerData.has("classify") ? ownerData.optString("classify") : "";
                String sdate = ownerData.has("sdate") ? ownerData.optString("sdate") : "";
                String edate = ownerData.has("edate") ? ownerData.optString("edate") : "";

                String photo;
                if (position.equals("req")) {
                    AppLog.debug("CardDialog", "req test");
                    photo = "https://staff-photos.example/personal/" + idno + ".png";
                } else {
                    photo = session.getTargetUrlBase().concat(picturePath);
                }
                Glide.with(activity)
                        .load(photo)
                        .error(R.drawable.icon_account_default)
                        .into(imageView);

                // Here the badge comes from owner_data's classify code, not from the position
                // codes used elsewhere; 04 and 05 share the student badge.
                switch (classify) {
                    case "00":
                        cardView.setCardBackgroundColor(Color.parseColor("#2493f2"));
                        positionText.setText("訪客");
                        break;
                    case "01":
                        cardView.setCardBackgroundColor(Color.parseColor("#27a88f"));
                        positionText.setText("常客");
                        break;
                    case "02":
                        cardView.setCardBackgroundColor(Color.parseColor("#9384c3"));
                        positionText.setText("外聘");
                        break;
                    case "03":
                        cardView.setCardBackgroundColor(Color.parseColor("#e8a72d"));
                        positionText.setText("志工");
                        break;
                    case "04":
                    case "05":
                        cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                        positionText.setText("學生");
                        break;
                    case "06":
                        cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                        positionText.setText("教師");
                        break;
                    case "07":
                        cardView.setCardBackgroundColor(Color.parseColor("#7c7c7c"));
                        positionText.setText("包裹");
                        break;
                    default:
                        cardView.setVisibility(View.GONE);
                        positionText.setVisibility(View.GONE);
                        break;
                }

                if (name.equals("")) {
                    nameText.setVisibility(View.GONE);
                } else {
                    nameText.setText(name);
                }

                if (phone.equals("")) {
                    phoneLinear.setVisibility(View.GONE);
                } else {
                    phoneText.setText(phone);
                }

                if (edate.equals("")) {
                    deadlineText.setVisibility(View.GONE);
                } else {
                    if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                        deadlineText.setText("人員效期：已逾期");
                        deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                        deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                    } else {
                        deadlineText.setText(String.format("人員效期：%s", DateTools.formatPattern(edate, true, "yyyy/MM/dd")));
                        deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                        deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                    }
                }

                // A value above zero counts as success and shows the server message, or a default
                // text when msg is empty; exactly 0 shows the retry text.
                if (liveNumber > 0) {
                    if (msg.equals("")) {
                        contentText.setText("操作成功");
                    } else {
                        contentText.setText(msg);
                    }
                } else {
                    contentText.setText("操作失敗，請重新嘗試");
                }

                // Runs four seconds with one-second ticks; integer division truncates, so 3999 ms
                // left shows 3. onFinish closes the dialog without user action.
                CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        countText.setText(String.format("%s秒後返回模組首頁", millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                };
                countDownTimer.start();

                //若為 {} 關閉顯示
                if (ownerData.length() == 0) {
                    dataLayout.setVisibility(View.GONE);
                }
                // The result view hides the tiles and both button areas, leaving the countdown as
                // the only way the dialog closes on its own.
                classifyLinear.setVisibility(View.GONE);
                btnLinear.setVisibility(View.GONE);
                btnText.setVisibility(View.GONE);
            } else {
                dialog.show();
                contentText.setText(msg);
                SpannableString content = new SpannableString("關閉");
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                content.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, content.length(), 0);
                btnText.setText(content);
                btnText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                imageView.setVisibility(View.GONE);
                dataLayout.setVisibility(View.GONE);
                btnLinear.setVisibility(View.GONE);
                classifyLinear.setVisibility(View.GONE);
                countLinear.setVisibility(View.GONE);
            }
        } else {
            dialog.show();
            String phone = json.has("phone") ? json.optString("phone") : "";
            String name = json.has("name") ? json.optString("name") : "";
            String position = json.has("position") ? json.optString("position") : "";
            String edate = json.has("edate") ? json.optString("edate") : "";
            String picturePath = json.has("picture_path") ? json.optString("picture_path") : "";
            String picture = json.has("picture") ? json.optString("picture") : "";
            String idno = json.has("idno") ? json.optString("idno") : "";

            String photo;
            if (position.equals("req")) {
                AppLog.debug("CardDialog", "req test");
                photo = "https://staff-photos.example/personal/" + idno + ".png";
            } else {
                photo = session.getTargetUrlBase().concat(picturePath);
            }
            Glide.with(activity)
                    .load(photo)
                    .error(R.drawable.icon_account_default)
                    .into(imageView);

            switch (position) {
                case "visitor":
                    cardView.setCardBackgroundColor(Color.parseColor("#2493f2"));
                    positionText.setText("訪客");
                    break;
                case "sol":
                    cardView.setCardBackgroundColor(Color.parseColor("#27a88f"));
                    positionText.setText("常客");
                    break;
                case "req":
                    cardView.setCardBackgroundColor(Color.parseColor("#9384c3"));
                    positionText.setText("外聘");
                    break;
                case "vol":
                    cardView.setCardBackgroundColor(Color.parseColor("#e8a72d"));
                    positionText.setText("志工");
                    break;
                case "std":
                    cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                    positionText.setText("學生");
                    break;
                case "sch":
                    cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                    positionText.setText("教師");
                    break;
                default:
                    cardView.setVisibility(View.GONE);
                    positionText.setVisibility(View.GONE);
                    break;
            }

            if (name.equals("")) {
                nameText.setVisibility(View.GONE);
            } else {
                nameText.setText(name);
            }

            if (phone.equals("")) {
                phoneLinear.setVisibility(View.GONE);
            } else {
                phoneText.setText(phone);
            }

            if (edate.equals("")) {
                deadlineText.setVisibility(View.GONE);
            } else {
                if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                    deadlineText.setText("人員效期：已逾期");
                    deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                    deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                } else {
                    deadlineText.setText(String.format("人員效期：%s", DateTools.formatPattern(edate, true, "yyyy/MM/dd")));
                    deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                    deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                }
            }

            // Unlike the countdown branch, the message here is shown as is, even when empty.
            contentText.setText(msg);
            SpannableString content = new SpannableString("關閉");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, content.length(), 0);
            btnText.setText(content);
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btnLinear.setVisibility(View.GONE);
            classifyLinear.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a listener with its own barcode buffer, so characters typed into one dialog
     * never join a code typed into another.
     */
    private DialogInterface.OnKeyListener createKeyListener() {
        return new DialogInterface.OnKeyListener() {
            String barcode = "";

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //掃描器輸入的條碼
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {
                    //enter key
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        AppLog.debug("CardDialog", "barcode = " + barcode);
                        // Enter ends the code: it is looked up, the buffer cleared and the device
                        // vibrates 100 ms as feedback. Returning false leaves the key for the
                        // dialog's normal handling.
                        scanBarcode(barcode);
                        barcode = "";
                        Vibrator vibrator = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                        return false;
                    }
                    AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                    // Keys with no Unicode mapping yield '\0' and are skipped.
                    char ch = (char) event.getUnicodeChar();
                    if (ch != 0) {
                        barcode += ch;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Lazily creates the shared instance; every caller afterwards gets the same object and its
     * stored state.
     */
    public static GuardCardDialog getInstance() {
        if (instance == null) {
            instance = new GuardCardDialog();
        }
        return instance;
    }

    /**
     * Clears the "check" flag on every package before binding, so a reopened list never starts
     * with ticks left over, and this writes into the caller's array. Confirm sends the ticked ids
     * with classify "07"; with nothing ticked it returns and the dialog stays open.
     */
    private void showPackageDialog(JSONObject json, JSONArray data) throws JSONException {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_guard_package, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setCancelable(true);
        alertDialog.setView(layout);

        AlertDialog dialog = alertDialog.create();
        TextView title = layout.findViewById(com.youth.banner.R.id.title);
        CheckBox allCheckBox = layout.findViewById(R.id.allCheckBox);
        RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);
        AlleTextView cancelText = layout.findViewById(R.id.cancelText);
        AlleTextView confirmText = layout.findViewById(R.id.confirmText);

        // A non-object element makes optJSONObject return null and put then throws, so pkg_data is
        // expected to hold only objects.
        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.optJSONObject(i);
            object.put("check", false);
        }

        PackageAdapter adapter = new PackageAdapter(activity, data);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        SpannableString content = new SpannableString(String.valueOf(data.length()));
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#f87d23")), 0, content.length(), 0);

        title.setText("共" + content + "件包裹未領取");
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The select-all box drives every row through the adapter, which rewrites all
                // flags and rebinds the list.
                adapter.setAllChecked(isChecked);
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.confirmText) {
                    String pkgIds = adapter.getCheckedIds();
                    // Returning before dismiss keeps the dialog open so the guard can still pick
                    // packages.
                    if(pkgIds.equals("")){
                        return;
                    }
                    updatePackageStatus(json, "07",pkgIds);
                }
                dialog.dismiss();
            }
        };
        cancelText.setOnClickListener(clickListener);
        confirmText.setOnClickListener(clickListener);

        // Installed so scans keep starting lookups while the package list is in front.
        dialog.setOnKeyListener(createKeyListener());
        dialog.show();
    }

    /**
     * Backed directly by the JSONArray passed in: each row's tick is kept in its object under
     * "check", so selections survive view recycling and getCheckedIds reads them from the same
     * objects.
     */
    public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final JSONArray items;
        private final LayoutInflater inflater;

        public PackageAdapter(Context context, JSONArray items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Joins the ids of ticked items with commas in array order; for ids 5, 8, 12 with only the
         * first and last ticked the result is "5,12". An item without an id adds 0, and nothing
         * ticked gives "", which the confirm handler treats as no selection.
         */
        public String getCheckedIds() {
            String pkgIds = "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.optJSONObject(i);
                Boolean check = object.optBoolean("check");
                int id = object.optInt("id");

                if(check){
                    if(pkgIds.equals("")){
                        pkgIds =String.valueOf(id);
                    }else{
                        pkgIds = String.format("%s,%s",pkgIds,id);
                    }
                }
            }
            return pkgIds;
        }

        /**
         * Writes the same flag into every item and then notifies the adapter, since the visible
         * checkboxes update only on rebind.
         */
        public void setAllChecked(Boolean isChecked) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.optJSONObject(i);
                try {
                    object.put("check", isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final @SuppressLint("RecyclerView") int position) {
            final JSONObject item = items.optJSONObject(position);
            PackageViewHolder packageHolder = (PackageViewHolder) holder;
            String comeTime = item.has("come_time") ? item.optString("come_time") : "";
            String pkgType = item.has("pkg_type") ? item.optString("pkg_type") : "";
            String pkgStorageMethod = item.has("pkg_storage_method") ? item.optString("pkg_storage_method") : "";
            Boolean isCheck = item.optBoolean("check");

            // a recycled holder still carries the listener of its previous item
            packageHolder.checkBox.setOnCheckedChangeListener(null);
            // The listener is cleared first so this setChecked cannot fire the old listener and
            // overwrite another item's flag.
            packageHolder.checkBox.setChecked(isCheck);

            // Without a storage method only the type label appears; otherwise the storage label
            // goes in parentheses, for example type label "A" and storage "B" give "A(B)".
            if (pkgStorageMethod.equals("")) {
                packageHolder.checkBox.setText(pkgTypeNames.get(pkgType));
            } else {
                packageHolder.checkBox.setText(String.format("%s(%s)", pkgTypeNames.get(pkgType), storageMethodNames.get(pkgStorageMethod)));
            }
            packageHolder.contentText.setText(DateTools.formatPattern(comeTime, false, "MM/dd HH:mm 送達"));

            packageHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    try {
                        // position is the one captured at bind time; each rebind attaches a new
                        // listener, so the write lands on the item this row now shows.
                        JSONObject object = items.optJSONObject(position);
                        object.put("check", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = inflater.inflate(R.layout.dialog_guard_package_list, parent, false);
            return new PackageViewHolder(layout);
        }

        class PackageViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            AlleTextView contentText;

            PackageViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox);
                contentText = itemView.findViewById(R.id.content);
            }
        }
    }

    /**
     * Not cancelable, so only the confirm button closes it; used only for API failures.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Sets the activity before scanning because the API callbacks build dialogs on it; each call
     * replaces the activity used from then on.
     */
    public void start(Activity activity, String barcode) {
        this.activity = activity;
        scanBarcode(barcode);
    }

    /**
     * Stores the given map itself, so later changes by the caller show in labels bound after them.
     */
    public void setStorageMethodNames(HashMap<String, String> value) {
        this.storageMethodNames = value;
    }

    /**
     * Uses the response's "message", or a generic string when absent, and keeps only the part
     * after the first colon: "E1: busy" becomes " busy", while text with no colon stays whole
     * because indexOf gives -1 and the substring starts at 0. Any exception is only printed.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            String msg = response.has("message") ? response.getString("message") : activity.getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showMessageDialog(activity.getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the given map itself; labels for rows bound after this call use it.
     */
    public void setPkgTypeNames(HashMap<String, String> value) {
        this.pkgTypeNames = value;
    }

    /**
     * Replaces the list sent as the visitor "reason" extra; the array is stored, not copied.
     */
    public void setPackages(JSONArray value) {
        this.packages = value;
    }

    /**
     * Within ten seconds of the last accepted scan the same code is ignored; a different code
     * always passes and restarts the window. For a code repeated after 12 seconds the elapsed time
     * is 12000, not below 10000, so it is sent again.
     */
    protected void scanBarcode(String barcode) {
        try {
            if (SystemClock.elapsedRealtime() - lastScanTime < 10000) {
                //10秒內同條碼就不再執行
                if (barcode.equals(lastBarcode)) {
                    return;
                }
            }

            lastBarcode = barcode;
            lastScanTime = SystemClock.elapsedRealtime();
            JSONObject jobj = new JSONObject();
            jobj.put("rfid_key16", barcode);
            GuardDataApi guardDataApi = new GuardDataApi(this);
            // This instance is the callback, so the reply comes back through onSuccess or
            // onFailure above.
            guardDataApi.selectCard(session.getTargetUrlBase(), jobj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes classify and pkg_ids into the passed card object and sends that object as the
     * request. With pkgIds null, org.json's put removes any pkg_ids key, so ids left from an
     * earlier package update do not go out with a later non-package update.
     */
    protected void updatePackageStatus(JSONObject json, String classify, String pkgIds) {
        try {
            json.put("classify", classify);
            json.put("pkg_ids", pkgIds);
            GuardDataApi guardDataApi = new GuardDataApi(this);
            guardDataApi.setGuard(session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsons, String apiName, JSONObject data) {
        AppLog.debug("CardDialog", "ApiName = " + apiName + " para = " + jsons + " extra = " + data);

        switch (apiName) {
            case "getCard":
                // -1 marks a lookup reply, so the status-zero-or-less branch shows the plain
                // message layout rather than the countdown.
                showCardDialog(jsons, data, -1);
                break;
            case "setGuard":
                JSONObject json = jsons.optJSONObject(0) == null ? new JSONObject() : jsons.optJSONObject(0);
                // The first element's "value" must be numeric or parseInt throws; for "1" the card
                // shows success with the server message, for "0" the retry text, and a missing
                // value counts as 0.
                int liveNumber = Integer.parseInt(json.has("value") ? json.optString("value") : "0");
                showCardDialog(jsons, data, liveNumber);
                break;
        }
    }
}
