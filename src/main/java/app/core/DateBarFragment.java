/*
 * Shows a date held as an eight-character yyyyMMdd string as a title, with previous and next
 * arrows and a tappable title that opens a date picker. dateValue is the single source of truth:
 * the arrows, the picker and setDate each write it, redraw the title through refreshDate or
 * updateTitle, and then report the new value to the host's KeyInputListener. Constructors or
 * onAttach supply the context, listener, start date and style options. onCreateView then binds the
 * views, applies colors, attaches the listeners and fills in the date, in that order. calendar
 * only tracks the day the picker dialog opens on.
 */
package app.core;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jsoup.helper.StringUtil;

import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class DateBarFragment extends Fragment {

    /**
     * The pattern matches the eight-character dateValue, so onDateSet can parse a picked date back
     * into calendar.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Starts at the current time and changes only when a date is picked in the dialog. The arrows
     * leave it alone, so the dialog reopens on the last picked day, or on the construction-time
     * day before any pick.
     */
    private final Calendar calendar = Calendar.getInstance();

    private Context context;
    /**
     * Receives every date change. It is set by a constructor, or by onAttach when the host context
     * implements KeyInputListener.
     */
    private KeyInputListener dateListener;
    private DatePickerDialog datePicker;
    private String displayText = "";
    /**
     * An empty value is replaced in refreshDate by DateTools.currentTimestamp(8) when the view is
     * first built.
     */
    private String dateValue = "";
    /**
     * Empty keeps the layout's own background. Any other value goes through Color.parseColor in
     * bindViews.
     */
    private String bgColor = "";
    /**
     * Only "1", "2" and "3" select a color scheme in bindViews. Any other value keeps the layout
     * defaults.
     */
    private String arrowStyle = "";
    /**
     * When blank, updateTitle uses the default title: the date from DateTools.formatWithPattern
     * followed by weekday text.
     */
    private String formatPattern = "";
    /**
     * When false, a date chosen in the dialog is discarded. The arrow buttons still change the
     * date.
     */
    private boolean clickable = true;

    private AlleTextView titleText;
    private RelativeLayout rootLayout;
    private ImageView titleImg;
    private ImageView leftBtn;
    private ImageView rightBtn;

    /**
     * Leaves every option at its default. Context and listener then come from onAttach, and the
     * date is filled in by refreshDate.
     */
    public DateBarFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Only replaces the listener when the host implements the interface, so a listener already
        // set by a constructor is otherwise kept.
        if (context instanceof KeyInputListener) {
            this.dateListener = (KeyInputListener) context;
        }
    }

    /**
     * Like each overload below, this casts context to KeyInputListener without a check, so a
     * context that does not implement it throws ClassCastException here.
     */
    public DateBarFragment(@NonNull Context context, @NonNull String datetime) {
        this.context = context;
        this.dateListener = (KeyInputListener) context;
        this.dateValue = datetime;
    }

    /**
     * If bgColor or arrowStyle is null, bindViews throws inside its try. The catch swallows the
     * error and all styling after that point is skipped.
     */
    public DateBarFragment(@NonNull Context context, @NonNull String datetime, @Nullable String bgColor, @Nullable String arrowStyle) {
        this.context = context;
        this.dateListener = (KeyInputListener) context;
        this.dateValue = datetime;
        this.bgColor = bgColor;
        this.arrowStyle = arrowStyle;
    }

    public DateBarFragment(@NonNull Context context, @NonNull String datetime, @Nullable String bgColor, @Nullable String arrowStyle, boolean isClickable) {
        this.context = context;
        this.dateListener = (KeyInputListener) context;
        this.dateValue = datetime;
        this.bgColor = bgColor;
        this.arrowStyle = arrowStyle;
        this.clickable = isClickable;
    }

    /**
     * A non-blank format replaces the default title layout and is passed to
     * DateTools.formatPattern.
     */
    public DateBarFragment(@NonNull Context context, @NonNull String datetime, @Nullable String bgColor, @Nullable String arrowStyle, boolean isClickable, String format) {
        this.context = context;
        this.dateListener = (KeyInputListener) context;
        this.dateValue = datetime;
        this.bgColor = bgColor;
        this.arrowStyle = arrowStyle;
        this.clickable = isClickable;
        this.formatPattern = format;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View view = inflater.inflate(R.layout.model_datebar, parent, false);

        // The order matters: listeners need the bound views, and refreshDate writes to titleText.
        bindViews(view);
        setupListeners();
        refreshDate();

        return view;
    }

    /**
     * Only a value of exactly eight characters replaces the date. Anything else keeps the old
     * date, but the title is still redrawn and the listener is still called with the old value.
     * Call this only after onCreateView, because updateTitle writes titleText.
     */
    public void setDate(String value) {
        if (value.length() == 8) {
            dateValue = value;
        }
        updateTitle(dateValue);
        dateListener.onKeyInput(dateValue);
    }

    private void refreshDate() {
        // An empty date is filled before display, so updateTitle always gets a value to format.
        if (dateValue.equals("")) {
            dateValue = DateTools.currentTimestamp(8);
        }
        updateTitle(dateValue); // 用指定的日期刷新畫面
    }

    private void updateTitle(String date) {

        // StringUtil.isBlank treats a null, empty or whitespace-only pattern as unset.
        if (StringUtil.isBlank(formatPattern) ) {
            displayText = String.format("%s %s", DateTools.formatWithPattern(date, true, "71"), DateTools.wrapWeekday(date, "星期", ""));
        } else {
            displayText = DateTools.formatPattern(date, true, formatPattern);
        }

        titleText.setText(displayText);
    }

    private void bindViews(View view) {
        titleText = view.findViewById(R.id.titleText);
        rightBtn = view.findViewById(R.id.rightBtn);
        leftBtn = view.findViewById(R.id.leftBtn);
        titleImg = view.findViewById(R.id.titleImg);
        rootLayout = view.findViewById(R.id.layout);

        // A single try covers every styling step. A bad parseColor or a null arrowStyle stops the
        // rest, including setting the calendar icon, and leaves the bar partly styled.
        try {
            if (!"".equals(bgColor)) {
                rootLayout.setBackgroundColor(Color.parseColor(bgColor));
            }

            Drawable calendarDrawable = ContextCompat.getDrawable(context, R.drawable.icon_calendar3); // get drawable
            if (calendarDrawable != null) {
                // Case "1" tints white, "2" black, and "3" white. Case "3" also forces a dark
                // background over any bgColor and leaves titleImg visibility as the layout set it.
                switch (arrowStyle) {
                    case "1": // white arrows, white text
                        leftBtn.setImageResource(R.drawable.icon_chevron_left);
                        rightBtn.setImageResource(R.drawable.icon_chevron_right);
                        leftBtn.setColorFilter(Color.WHITE);
                        rightBtn.setColorFilter(Color.WHITE);
                        titleText.setTextColor(Color.parseColor("#ffffff"));
                        titleImg.setVisibility(View.VISIBLE);
                        // A white MULTIPLY tint keeps the icon's own colors, since each channel is
                        // multiplied by one.
                        calendarDrawable.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
                        break;
                    case "2": // black arrows, black text
                        leftBtn.setImageResource(R.drawable.icon_chevron_left);
                        rightBtn.setImageResource(R.drawable.icon_chevron_right);
                        leftBtn.setColorFilter(Color.BLACK);
                        rightBtn.setColorFilter(Color.BLACK);
                        titleText.setTextColor(Color.parseColor("#000000"));
                        titleImg.setVisibility(View.VISIBLE);
                        calendarDrawable.setColorFilter(ContextCompat.getColor(context, R.color.black_de), PorterDuff.Mode.MULTIPLY);
                        break;
                    case "3": // white arrows, white text, dark background
                        leftBtn.setImageResource(R.drawable.icon_chevron_left);
                        rightBtn.setImageResource(R.drawable.icon_chevron_right);
                        leftBtn.setColorFilter(Color.WHITE);
                        rightBtn.setColorFilter(Color.WHITE);
                        titleText.setTextColor(Color.parseColor("#ffffff"));
                        rootLayout.setBackgroundColor(Color.parseColor("#3d3d45"));
                        calendarDrawable.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
                        break;
                }
                titleImg.setImageDrawable(calendarDrawable);// change image
            } else {
                // This path applies no tint.
                titleImg.setImageResource(R.drawable.icon_calendar3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three handlers follow the same sequence: write dateValue, redraw through refreshDate,
     * then report the value to dateListener.
     */
    private void setupListeners() {
        // 向前一天
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DateTools.addDays works on the string form. Unlike setDate, its result is not
                // length-checked before use.
                dateValue = DateTools.addDays(dateValue, -1);
                refreshDate();
                dateListener.onKeyInput(dateValue);
            }
        });

        // 向後一天
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateValue = DateTools.addDays(dateValue, +1);
                refreshDate();
                dateListener.onKeyInput(dateValue);
            }
        });

        // 選擇日期
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap and opens on calendar's fields. Calendar.MONTH
                // is zero-based, which is what DatePickerDialog takes.
                datePicker = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int date) {

                                // This check runs only after the user picks a date, so with
                                // clickable false the dialog still opens but the choice is
                                // dropped.
                                if (!clickable) return;

                                String year_str = String.valueOf(year);
                                // DatePicker months run from 0 to 11, hence the +1.
                                String month_str = String.valueOf(month + 1);
                                String week_str = String.valueOf(date);

                                // month < 9 is the same test as month + 1 < 10. For example,
                                // zero-based 8 becomes "9" and is padded to "09", while 9 becomes
                                // "10" and stays unpadded.
                                if (month < 9) {
                                    month_str = "0" + month_str;
                                }

                                // A day of 7 becomes "07", so the joined string keeps eight
                                // characters.
                                if (date < 10) {
                                    week_str = "0" + week_str;
                                }

                                dateValue = year_str + month_str + week_str; // 結合成 yyyyMMdd
                                refreshDate();
                                dateListener.onKeyInput(dateValue);

                                try {
                                    // Makes the next dialog open on the chosen day. If parsing
                                    // fails, the error is only logged and calendar stays on its
                                    // earlier day.
                                    calendar.setTime(dateFormat.parse(dateValue));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } // 自訂選單時也同步修改日期
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePicker.show();
            }
        });
    }
}
