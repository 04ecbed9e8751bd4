/*
 * Shows one lesson's details and the buttons for acting on it. The lesson is the entry in the app
 * session's theme list whose id matches the "id" extra. The "types" extra picks the toolbar title,
 * the function tab and which buttons are shown. Each button sends a short action code to
 * handleAction. Following and unfollowing write to the local follow store and then redraw the
 * screen. Sign up, sign down, calendar and food choice go through LessonUtil, and editing the sign
 * count sends a request through LessonApi. onCreate must load the session, user and LessonUtil
 * before the views are filled, because rendering reads all three.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.api.LessonApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache2;
import app.data.FollowLessonStore;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.lesson.ui.FunctionTabFragment;
import app.lesson.ui.LessonInfo;
import app.model.AccountData;
import app.model.CourseEntity;
import app.util.DateTools;
import app.util.DialogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroPushMessageActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class C_lesson_DetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * The simple class name, which is the text after the last dot of the full name. onSuccess uses
     * it as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AlertDialog.Builder alertBuilder;
    private LessonUtil lessonUtil;
    private ProgressDialog progressDialog;
    private AccountData user;
    /**
     * Read from the "types" extra. It indexes the toolbar title array, is passed to the function
     * tab and the sign-in screen, and picks the button layout; fillLessonDetails handles values 0
     * to 4.
     */
    private Integer lessonType;
    /**
     * Read from the "id" extra and matched against each LessonInfo id in fillLessonDetails.
     */
    private Integer lessonId;
    /**
     * Null until fillLessonDetails finds a matching entry. handleAction reads its fields directly,
     * so every action relies on that match having been found.
     */
    private LessonInfo lesson;
    private Animation scaleAnimation;
    /**
     * Replaced by the session's theme list on each fillLessonDetails call; the empty list is only
     * the starting value.
     */
    private List<LessonInfo> lessonList = new ArrayList<LessonInfo>();

    private ImageView followImage;
    private ImageView signupImage;
    private RelativeLayout editLayout, signinLayout, signupLayout, followLayout, mapLayout, calendarLayout, notificationLayout;
    private LinearLayout enrollNumLayout;
    private AlleTextView lessonNameText, newNoText, areaText, handlerNameText, courseText, purposeText;
    private AlleTextView professorNameText, targetUnitText, signDateText, lessonDateText, lessonHourText, enrollNumText;
    private AlleTextView lessonPlaceText, foodText, signupText, followText;
    /**
     * Set once in onCreate from lessonUtil.hasGoogleMaps() and checked by the map action.
     */
    private boolean mapEnabled;
    private ErrorDialogHelper errorDialogHelper;
    /**
     * A new DialogHelper is made each time the edit action builds its dialog.
     */
    private DialogHelper customDialog;

    /**
     * Hides the keyboard for the focused view and does nothing when no view has focus. It runs
     * after the sign-count request is sent.
     */
    private void hideSoftInput() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs one action per code and returns. Codes with no case do nothing. Several cases read
     * lesson and user without null checks.
     */
    private void handleAction(String action) {
        String[] choices;
        switch (action) {
            case "M":
                if (mapEnabled) {
                    // An empty place shows a toast and builds no intent.
                    if (lesson.place.equals("")) {
                        Toast.makeText(this, R.string.c_lesson_this_center_no_address, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The geo URI with 0,0 and a q parameter asks the map app to search for the
                    // place text instead of a coordinate.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", lesson.place)));
                    // Limiting the intent to the Google Maps package means resolveActivity returns
                    // null when that app is missing, and then nothing starts.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                    return;
                }
                new ErrorDialogHelper(this);
                return;
            case "F":
                // The insert comes before the count, so the count stored in the session with
                // setTertiary includes the new row. The redraw then flips the follow label to
                // liked, and the click listener reads that label.
                FollowLessonStore.getInstance(this).insertLesson(user, lesson);
                session.setTertiary(FollowLessonStore.getInstance(this).countByIdno(user.getIdentity()));
                fillLessonDetails();
                showFunctionTab();
                return;
            case "DF":
                // This removes the row by identity and lesson id, then recounts so the session
                // total drops by the removed rows.
                FollowLessonStore.getInstance(this).deleteLesson(user.getIdentity(), lesson.id);
                session.setTertiary(FollowLessonStore.getInstance(this).countByIdno(user.getIdentity()));
                showFunctionTab();
                fillLessonDetails();
                return;
            case "C":
                lessonUtil.addToCalendar(lesson);
                return;
            case "N":
                startActivity(new Intent(this, QualaTroPushMessageActivity.class).putExtras(new Bundle()));
                return;
            case "SU":
                // When lunch is "0", the user must pick a food option before signing up. The
                // second string array is used when food is also "0". Otherwise signUp runs with no
                // dialog.
                if ("0".equals(lesson.lunch)) {
                    choices = "0".equals(lesson.food) ? getResources().getStringArray(R.array.c_lesson_all_array2) : getResources().getStringArray(R.array.c_lesson_all_array);
                    alertBuilder.setTitle(R.string.c_lesson_select_food_type);
                    // A final local copy is taken because the listener runs later, and
                    // fillLessonDetails can point the lesson field at another object in the
                    // meantime.
                    final LessonInfo currentLesson = this.lesson;
                    // Item 0 starts checked. The index of the tapped item goes straight to
                    // signUpWithFood. For example, tapping the second entry sends 1. Any exception
                    // is only logged, and the dialog closes either way.
                    alertBuilder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i >= 0) {
                                try {
                                    lessonUtil.signUpWithFood(currentLesson, i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialogInterface.dismiss();
                            }
                        }
                    });
                    // alertBuilder is shared across actions, so its title and items are set again
                    // before every show.
                    alertBuilder.show();
                    return;
                }
                lessonUtil.signUp(lesson);
                return;
            case "SD":
                lessonUtil.signDown(lesson);
                return;
            case "SI":
                // The id and screen type go under the same "id" and "types" keys this activity
                // reads in readIntentExtras.
                Intent intent = new Intent(this, C_lesson_SigninActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", lesson.id);
                bundle.putInt("types", lessonType.intValue());
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            case "E":
                // Type 0 edit asks for a new sign count. The prompt shows the current count, using
                // 0 when signCount is null. For example, signCount 12 gives the now-setting text,
                // then "12", then the number-you-want text.
                if (lessonType.intValue() == 0) {
                    int currentCount;
                    if (lesson.signCount != null) {
                        currentCount = lesson.signCount.intValue();
                    } else {
                        currentCount = 0;
                    }
                    try {
                        // The field is single line, uses the Done IME action and the number input
                        // class. The text is still parsed by hand when confirmed.
                        final EditText editText = new EditText(this);
                        editText.setLines(1);
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        editText.setSingleLine();
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        customDialog = new DialogHelper(this);
                        AlertDialog.Builder editDialog = customDialog.buildEditDialog(getResources().getString(R.string.c_lesson_now_setting) + currentCount + getResources().getString(R.string.c_lesson_the_number_u_want), editText);
                        editDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the positive button acts. Text that is not an integer throws
                                // here and shows the "input correct number" toast instead of
                                // sending a request.
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    String value = editText.getText().toString();
                                    try {
                                        // The parameter i is reused to hold the parsed count.
                                        // Input "25" sends {"lessonid": lesson id, "signnums":
                                        // 25}. Empty text also fails to parse and shows the toast.
                                        i = Integer.parseInt(value);
                                        // LessonApi is given this activity, which implements
                                        // ApiCallback.
                                        LessonApi lessonApi = new LessonApi(C_lesson_DetailActivity.this);
                                        JSONObject signNumData = new JSONObject();
                                        signNumData.put("lessonid", lesson.id);
                                        signNumData.put("signnums", i);
                                        lessonApi.insertSignNum(C_lesson_DetailActivity.this.session.getTargetUrlBase(), signNumData, C_lesson_DetailActivity.this.session.getAccessToken());
                                        C_lesson_DetailActivity.this.hideSoftInput();
                                    } catch (Exception e) {
                                        Toast.makeText(C_lesson_DetailActivity.this, R.string.c_lesson_input_correct_number, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The negative button only cancels the dialog and sends nothing.
                        editDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        editDialog.show();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Type 1 edit uses the same food-choice dialog as sign up. It picks between the
                // same two arrays by food, and after signing up with the chosen index it also
                // calls updateFood with that index. With lunch not "0" it shows the no-lunch toast
                // instead.
                if (lessonType.intValue() == 1) {
                    if ("0".equals(lesson.lunch)) {
                        choices = getResources().getStringArray(R.array.c_lesson_all_array);
                        if ("0".equals(lesson.food)) {
                            choices = getResources().getStringArray(R.array.c_lesson_all_array2);
                        }
                        alertBuilder.setTitle(R.string.c_lesson_select_food_type);
                        final LessonInfo currentLesson = this.lesson;
                        alertBuilder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i >= 0) {
                                    try {
                                        lessonUtil.signUpWithFood(currentLesson, i);
                                        lessonUtil.updateFood(currentLesson, i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialogInterface.dismiss();
                                }
                            }
                        });
                        alertBuilder.show();
                        return;
                    }
                    Toast.makeText(this, R.string.c_lesson_no_lunch, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Edit does nothing for screen types other than 0 and 1.
                return;
            default:
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a missing extra gives type 0 or id 0. A null
     * extras bundle throws here, and onCreate catches it.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        lessonType = Integer.valueOf(extras.getInt("types"));
        lessonId = Integer.valueOf(extras.getInt("id"));
    }

    /**
     * The extras are read first because the toolbar, tab and view setup all index by lessonType.
     * Views are bound before listeners are set and before details are filled, since both touch the
     * views.
     */
    private void initialize() {
        this.alertBuilder = new AlertDialog.Builder(this);
        readIntentExtras();
        showModelTopFragment();
        initAnimation();
        bindViews();
        setClickListeners();
        showFunctionTab();
        fillLessonDetails();
    }

    /**
     * True only when the stored "c_lesson" module record has auth "4". Any exception during the
     * lookup or compare yields false.
     */
    private boolean hasEditPermission() {
        try {
            return ModuleAuthStore.getInstance(this).findByModule("c_lesson").getAuth().equals("4");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scales from nothing to full size on both axes over 500 ms. A repeat count of 1 makes it play
     * twice. The four-argument ScaleAnimation uses the default pivot at the top-left corner.
     */
    private void initAnimation() {
        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(1);
    }

    /**
     * updateEditVisibility runs last because it needs editLayout bound and lessonType read.
     */
    private void bindViews() {
        signinLayout = (RelativeLayout) findViewById(R.id.SigninLayout);
        signupLayout = (RelativeLayout) findViewById(R.id.SignupLayout);
        editLayout = (RelativeLayout) findViewById(R.id.EditLayout);
        followLayout = (RelativeLayout) findViewById(R.id.followLayout);
        mapLayout = (RelativeLayout) findViewById(R.id.MapLayout);
        calendarLayout = (RelativeLayout) findViewById(R.id.CalenderLayout);
        notificationLayout = (RelativeLayout) findViewById(R.id.NatificationLayout);
        signupText = (AlleTextView) findViewById(R.id.SignupText);
        lessonNameText = (AlleTextView) findViewById(R.id.lessonName);
        newNoText = (AlleTextView) findViewById(R.id.newno);
        areaText = (AlleTextView) findViewById(R.id.Area);
        handlerNameText = (AlleTextView) findViewById(R.id.handlename);
        courseText = (AlleTextView) findViewById(R.id.course);
        purposeText = (AlleTextView) findViewById(R.id.purpose);
        professorNameText = (AlleTextView) findViewById(R.id.professorname);
        targetUnitText = (AlleTextView) findViewById(R.id.targetunit);
        signDateText = (AlleTextView) findViewById(R.id.signDate);
        lessonDateText = (AlleTextView) findViewById(R.id.lessonDate);
        lessonHourText = (AlleTextView) findViewById(R.id.lessonHour);
        enrollNumText = (AlleTextView) findViewById(R.id.EnrollNum);
        lessonPlaceText = (AlleTextView) findViewById(R.id.lessonPlace);
        foodText = (AlleTextView) findViewById(R.id.Food);
        followText = (AlleTextView) findViewById(R.id.followText);
        enrollNumLayout = (LinearLayout) findViewById(R.id.EnrollNumLayout);
        followImage = (ImageView) findViewById(R.id.followimg);
        signupImage = (ImageView) findViewById(R.id.Signupimg);
        updateEditVisibility();
    }

    /**
     * The fragment is added when the container is empty and replaced otherwise, so each follow
     * change rebuilds the tab with a new fragment. Failures are logged and leave the old tab in
     * place.
     */
    private void showFunctionTab() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragmentManager.findFragmentById(R.id.functionTabLayout) == null) {
                transaction.add(R.id.functionTabLayout, new FunctionTabFragment(this, lessonType.intValue(), session));
                transaction.commit();
                return;
            }
            transaction.replace(R.id.functionTabLayout, new FunctionTabFragment(this, lessonType.intValue(), session));
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the lesson again and redraws every field, then applies the signup rules and finally
     * the layout for the screen type. If no entry matches, lesson keeps its previous value, which
     * is null on the first call, and nothing is drawn.
     */
    private void fillLessonDetails() {
        String dateText;
        String endDateText = "";
        lessonList = session.themeList;
        int cancelColor = Color.parseColor("#03BBD3");
        int registerColor = Color.parseColor("#AAB4BE");
        for (LessonInfo lessonInfo : lessonList) {
            // Both ids are turned into strings before comparing, so an int id and the Integer
            // lessonId compare by value. The first match wins.
            if (("" + lessonInfo.id).equals("" + lessonId)) {
                lesson = lessonInfo;
                break;
            }
        }
        if (lesson != null) {
            // Characters 4 to 11 of a 12-character or longer value become "cc-cc cc:cc". For
            // example, "000011223344" gives "11-22 33:44". A shorter value gives an empty part.
            if (lesson.signStartDate.length() >= 12) {
                dateText = "" + lesson.signStartDate.substring(4, 6) + "-" + lesson.signStartDate.substring(6, 8) + " " + lesson.signStartDate.substring(8, 10) + ":" + lesson.signStartDate.substring(10, 12);
            } else {
                dateText = "";
            }
            // For example, sign start "000011223344" and end "000011253000" give "11-22 33:44 ~
            // 11-25 30:00". Two short values leave just " ~ ".
            String signDates = dateText + " ~ ";
            if (lesson.signEndDate.length() >= 12) {
                dateText = lesson.signEndDate.substring(4, 6) + "-" + lesson.signEndDate.substring(6, 8) + " " + lesson.signEndDate.substring(8, 10) + ":" + lesson.signEndDate.substring(10, 12);
            } else {
                dateText = "";
            }
            signDates = signDates + dateText;
            if (lesson.startDate.length() >= 12) {
                dateText = "" + lesson.startDate.substring(4, 6) + "-" + lesson.startDate.substring(6, 8) + " " + lesson.startDate.substring(8, 10) + ":" + lesson.startDate.substring(10, 12);
            } else {
                dateText = "";
            }
            dateText += " ~ ";
            if (lesson.endDate.length() >= 12) {
                // endDateText starts empty, so a short end date leaves the lesson dates as "start
                // ~ ".
                endDateText = lesson.endDate.substring(4, 6) + "-" + lesson.endDate.substring(6, 8) + " " + lesson.endDate.substring(8, 10) + ":" + lesson.endDate.substring(10, 12);
            }
            dateText = dateText + endDateText;
            lessonNameText.setText(lesson.name);
            newNoText.setText(lesson.newNo);
            handlerNameText.setText(lesson.handleName);
            professorNameText.setText(lesson.professorNames);
            signDateText.setText(signDates);
            lessonDateText.setText(dateText);
            lessonHourText.setText(lesson.newHours);
            lessonPlaceText.setText(lesson.place);
            // The raw food value is always overwritten just below: lunch "0" with food "0" shows
            // the vegetarian label, lunch "0" otherwise shows the non-vegetarian label, lunch "1"
            // shows self-care, and anything else shows empty text. Screen type 1 rewrites this
            // text again further down.
            foodText.setText(lesson.food);
            if ("0".equals(lesson.lunch)) {
                if ("0".equals(lesson.food)) {
                    foodText.setText(R.string.c_lesson_vegetarian);
                } else {
                    foodText.setText(R.string.c_lesson_no_vegetarian);
                }
            } else if ("1".equals(lesson.lunch)) {
                foodText.setText(R.string.c_lesson_self_care);
            } else {
                foodText.setText("");
            }
            // Area and city go through LessonUtil. The purpose code becomes a label. A target unit
            // of "all" shows the all-persons text, and any other value is looked up as a position
            // name.
            areaText.setText(lessonUtil.getCityName(lesson.area, lesson.city));
            purposeText.setText(lessonUtil.codeToLabel(lesson.purpose));
            targetUnitText.setText("all".equals(lesson.targetUnit) ? getString(R.string.c_lesson_all_person) : PositionStore.getInstance(this).getPosName(lesson.targetUnit));
            // Only the first cached course matching both domain ids and the course code is shown.
            // No match shows empty text.
            List<CourseEntity> findCourses = CourseCache2.getInstance(this).findCourses(lesson.domainId, lesson.domainId2, lesson.course);
            if (findCourses.size() > 0) {
                courseText.setText(findCourses.get(0).getName());
            } else {
                courseText.setText("");
            }
            // Any stored follow row for this user and lesson shows the liked label and icon. The
            // follow button compares against this label text to choose follow or unfollow.
            if (FollowLessonStore.getInstance(this).getByIdnoAndTable(user.getIdentity(), lesson.id).size() > 0) {
                followText.setText(R.string.c_lesson_liked);
                followImage.setImageResource(R.drawable.c_lesson_followin);
            } else {
                followText.setText(R.string.c_lesson_like);
                followImage.setImageResource(R.drawable.c_lesson_followout);
            }
            // The button starts hidden. Only a lesson whose own lessonType field is neither "1"
            // nor "2" can show it. That field is separate from the screen's lessonType.
            signupLayout.setVisibility(View.GONE);
            if ("1".equals(lesson.lessonType)) {
                signupLayout.setVisibility(View.GONE);
            } else if ("2".equals(lesson.lessonType)) {
                signupLayout.setVisibility(View.GONE);
            } else {
                // Nulls become empty strings so the switch and contains below do not throw. lesson
                // is an object from the session list, so the change is visible there too.
                if (lesson.signState == null) {
                    lesson.signState = "";
                }
                if (lesson.targetUnit == null) {
                    lesson.targetUnit = "";
                }
                // The button can show only for a target of "all", or one whose text contains the
                // user's position id as a substring (for example, "A1,B2" contains "B2"), and only
                // when isSelectable passes for the user's school type and mode.
                if ("all".equals(lesson.targetUnit) || lesson.targetUnit.contains(user.getPosid())) {
                    if (lessonUtil.isSelectable(user.getSchoolType(), user.getSchoolMod(), lesson.schoolType)) {
                        // "", "1" and unknown states show the register label, "0", "A" and "B"
                        // show the cancel label, and "C", "D", "E", "Y" and "Z" hide the button.
                        // The signup click listener decides sign up or sign down from this label.
                        switch (lesson.signState) {
                            case "":
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signup);
                                signupText.setText(R.string.c_lesson_reg);
                                signupText.setTextColor(registerColor);
                                break;
                            case "0":
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signcancel);
                                signupText.setText(R.string.c_lesson_reg_cancel);
                                signupText.setTextColor(cancelColor);
                                break;
                            case "1":
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signup);
                                signupText.setText(R.string.c_lesson_reg);
                                signupText.setTextColor(registerColor);
                                break;
                            case "A":
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signcancel);
                                signupText.setText(R.string.c_lesson_reg_cancel);
                                signupText.setTextColor(cancelColor);
                                break;
                            case "B":
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signcancel);
                                signupText.setText(R.string.c_lesson_reg_cancel);
                                signupText.setTextColor(cancelColor);
                                break;
                            case "C":
                                signupLayout.setVisibility(View.GONE);
                                break;
                            case "D":
                                signupLayout.setVisibility(View.GONE);
                                break;
                            case "E":
                                signupLayout.setVisibility(View.GONE);
                                break;
                            case "Y":
                                signupLayout.setVisibility(View.GONE);
                                break;
                            case "Z":
                                signupLayout.setVisibility(View.GONE);
                                break;
                            default:
                                signupLayout.setVisibility(View.VISIBLE);
                                signupImage.setImageResource(R.drawable.c_lesson_signup);
                                signupText.setText(R.string.c_lesson_reg);
                                signupText.setTextColor(registerColor);
                                break;
                        }
                        // A signEndDate shorter than 12 characters is skipped, as the date text
                        // above treats it. Once the current 12-digit timestamp is later than
                        // signEndDate, the signup button is forced visible with the deadline
                        // label, whatever the signState switch decided.
                        if (lesson.signEndDate.length() >= 12
                                && Long.parseLong(DateTools.currentTimestamp(12)) > Long.parseLong(lesson.signEndDate)) {
                            signupLayout.setVisibility(View.VISIBLE);
                            signupText.setText(R.string.c_lesson_reg_deadline);
                        }
                        // This runs after the deadline check, so for area "2" with lessonType2 "0"
                        // the button is hidden when the handler name differs from the user's
                        // school name, even if the deadline label was set.
                        if (lesson.area.equals("2") && lesson.lessonType2.equals("0")) {
                            if (!lesson.handleName.equals(user.getSchname()))
                                signupLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The screen type is applied last and overrides earlier visibility. For example, type
            // 0 hides the signup button whatever the rules above chose. Edit can show only for
            // types 0 and 1, and only with edit permission. Types 3 and 4 share one layout, and
            // other values change nothing.
            switch (lessonType.intValue()) {
                case 0:
                    // The enrollment line joins the take text, number1, the ready text and
                    // number2. For example, number1 5 and number2 30 give take-text + "5" +
                    // ready-text + "30".
                    enrollNumText.setText(String.format("%s%s%s%s", getString(R.string.c_lesson_take), lesson.number1, getString(R.string.c_lesson_ready), lesson.number2));
                    enrollNumText.setVisibility(View.VISIBLE);
                    enrollNumLayout.setVisibility(View.VISIBLE);
                    signupLayout.setVisibility(View.GONE);
                    mapLayout.setVisibility(View.GONE);
                    calendarLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.GONE);
                    signinLayout.setVisibility(View.VISIBLE);
                    followLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
                    return;
                case 1:
                    // For type 1 the food text is rebuilt from the sign-up choice. Lunch "0" shows
                    // the literal prefix followed by the selected meal label for signFood "0" or
                    // "1", or the prefix alone for any other signFood. Any other lunch value shows
                    // the other literal.
                    if ("0".equals(lesson.lunch)) {
                        if ("0".equals(lesson.signFood)) {
                            foodText.setText("是" + getString(R.string.c_lesson_foraging_selected));
                        } else if ("1".equals(lesson.signFood)) {
                            foodText.setText("是" + getString(R.string.c_lesson_vegetarian_selected));
                        } else
                            foodText.setText("是");
                    } else if ("1".equals(lesson.lunch)) {
                        foodText.setText("否");
                    } else {
                        foodText.setText("否");
                    }
                    mapLayout.setVisibility(View.VISIBLE);
                    calendarLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.GONE);
                    signinLayout.setVisibility(View.GONE);
                    followLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
                    return;
                case 2:
                    mapLayout.setVisibility(View.VISIBLE);
                    calendarLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.GONE);
                    signinLayout.setVisibility(View.GONE);
                    followLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                    return;
                case 3:
                    enrollNumText.setText(String.format("%s%s%s%s", getString(R.string.c_lesson_take), lesson.number1, getString(R.string.c_lesson_ready), lesson.number2));
                    enrollNumText.setVisibility(View.VISIBLE);
                    enrollNumLayout.setVisibility(View.VISIBLE);
                    mapLayout.setVisibility(View.VISIBLE);
                    calendarLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.GONE);
                    signinLayout.setVisibility(View.GONE);
                    followLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                    return;
                case 4:
                    enrollNumText.setText(String.format("%s%s%s%s", getResources().getString(R.string.c_lesson_take), lesson.number1, getResources().getString(R.string.c_lesson_ready), lesson.number2));
                    enrollNumText.setVisibility(View.VISIBLE);
                    enrollNumLayout.setVisibility(View.VISIBLE);
                    mapLayout.setVisibility(View.VISIBLE);
                    calendarLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.GONE);
                    signinLayout.setVisibility(View.GONE);
                    followLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Each button maps to one handleAction code. The signup and follow buttons choose their code
     * from the label fillLessonDetails last set.
     */
    private void setClickListeners() {

        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("M");
            }
        });

        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("C");
            }
        });

        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("N");
            }
        });

        signupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label shows "cancel registration" only for signed-up states, so it picks
                // sign down; the deadline label is locked and sends nothing; any other label keeps
                // sign up.
                if (signupText.getText().toString().equals(getString(R.string.c_lesson_reg_cancel)))
                    handleAction("SD");
                else if (!signupText.getText().toString().equals(getString(R.string.c_lesson_reg_deadline)))
                    handleAction("SU");
            }
        });

        signinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("SI");
            }
        });

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("E");
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact match with the like label follows. Any other text, including the
                // liked label, unfollows.
                if (followText.getText().toString().equals(getString(R.string.c_lesson_like)))
                    handleAction("F");
                else
                    handleAction("DF");
            }
        });

        // setOnClickListener replaces the listener set above on the same view, so sign-in presses
        // run this version, which logs exceptions.
        signinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleAction("SI");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The title is lessonUtil.utilNames at the lessonType index, so the type must be inside that
     * array's range or this throws. The fragment is added when the container is empty and replaced
     * otherwise.
     */
    private void showModelTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        int typeIndex = lessonType.intValue();
        if (currentFragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(lessonUtil.utilNames[typeIndex], 4));
            transaction.commit();
            return;
        }
        transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(lessonUtil.utilNames[typeIndex], 4));
        transaction.commit();
    }

    /**
     * Hides edit for type 4 at bind time. fillLessonDetails also hides it for that type.
     */
    private void updateEditVisibility() {
        if (lessonType.intValue() == 4) {
            editLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTagSelected(int i) {
    }

    /**
     * Closing the screen is the shared exit for Back and onReset2.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * A successful call is only logged. The screen is not redrawn after a sign-count update.
     */
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + data);

    }

    /**
     * This assumes progressDialog and errorDialogHelper were created in onCreate before any request
     * could fail.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        // The error object is passed unchanged to the error dialog helper.
        errorDialogHelper.showErrorDialog(error);
    }

    @Override
    public void onReset2() {
        // A reset closes the screen the same way Back does.
        onCancel();
    }

    /**
     * The lessonUtil is created before initialize, because the toolbar and details both use it.
     * Any failure in this block is only logged, which leaves a partly set-up screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up views in it.
        setContentView(R.layout.models_c_lesson_detail);
        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();
        // The error helper and progress dialog are made outside the try, so they exist even when
        // the setup below fails.
        errorDialogHelper = new ErrorDialogHelper(this);
        progressDialog = new ProgressDialog(this);
        try {
            lessonUtil = new LessonUtil(this);
            mapEnabled = lessonUtil.hasGoogleMaps();
            // The user must be loaded before initialize, because fillLessonDetails reads its
            // identity, position id, school type, mode and school name.
            user = AccountRepository.getInstance(this).getAccount();
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first press of Back, not an auto-repeat, closes the screen through onCancel.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getRepeatCount() != 0) {
            // Any other key, and a repeated Back, gets the default handling.
            return super.onKeyDown(keyCode, keyEvent);
        }
        onCancel();
        // Returning true marks the Back press as handled, so the default Back handling does not
        // also run.
        return true;
    }
}
