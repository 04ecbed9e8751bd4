/*
 * Month bar fragment that shows a year-month title between previous and next arrows and reports
 * each change to a KeyInputListener. dateValue holds the current month as a string; the arrows
 * shift it by one month through DateTools, and tapping the title opens a month picker that sets it
 * directly. Each change first redraws the title through updateTitle() and then calls
 * listener.onKeyInput with the new value. Context and listener come from the argument constructors
 * or, with the no-argument constructor, from onAttach; onCreateView binds the views before the
 * first updateTitle(), which writes to them.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
import com.rackspira.kristiawan.rackmonthpicker.MonthType;
import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class DateBarFragment2 extends Fragment {

    private final Calendar calendar = Calendar.getInstance();
    private RelativeLayout rootLayout;
    private AlleTextView titleText;
    private ImageView rightButton;
    private ImageView leftButton;
    private Context context;
    /**
     * Empty means no month chosen yet; updateTitle() then fills it from
     * DateTools.currentTimestamp(6).
     */
    private String dateValue = "";
    private KeyInputListener listener;
    /**
     * "2" selects the grey colours in updateTitle(); any other value keeps the layout's own
     * colours.
     */
    private String mode = "1";
    private String suffix = "";
    public DateBarFragment2() {
        super();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Values given to an argument constructor are kept; the attached context only fills what
        // is still null.
        if (this.context == null) {
            this.context = context;
        }
        // If the host does not implement KeyInputListener, listener stays null, and the arrow and
        // picker handlers that report a change need it to be set.
        if (listener == null && context instanceof KeyInputListener) {
            listener = (KeyInputListener) context;
        }
    }

    public DateBarFragment2(final Context context, final String date) {
        super();
        this.context = context;
        // The cast throws ClassCastException when the context does not implement KeyInputListener.
        listener = (KeyInputListener) context;
        dateValue = date;
    }

    public DateBarFragment2(final Context context, final String date, final String mode, final String suffix) {
        super();
        this.context = context;
        listener = (KeyInputListener) context;
        dateValue = date;
        this.mode = mode;
        this.suffix = suffix;
    }

    private void updateTitle() {

        if (dateValue.equals("")) {
            dateValue = DateTools.currentTimestamp(6);
        }

        // Formatted through DateTools with the "21" pattern code, then suffix is appended after
        // it.
        String text = DateTools.formatWithPattern(dateValue, true, "21");
        titleText.setText(text + suffix);
        // mode is only set by a constructor, so once grey is applied it stays for the fragment's
        // lifetime.
        if ("2".equals(mode)) {
            rootLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
            titleText.setTextColor(Color.parseColor("#868686"));
        }
    }

    private void bindViews(final View view) {

        rootLayout = view.findViewById(R.id.layout);
        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        rightButton = (ImageView) view.findViewById(R.id.rightBtn);
        leftButton = (ImageView) view.findViewById(R.id.leftBtn);
    }

    private void bindListeners() {

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The title is redrawn before the listener is called, so the bar already shows the
                // new month when the host reacts.
                dateValue = DateTools.shiftMonth(dateValue, -1);
                updateTitle();
                listener.onKeyInput(dateValue);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dateValue = DateTools.shiftMonth(dateValue, 1);
                updateTitle();
                listener.onKeyInput(dateValue);
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar calendar = Calendar.getInstance();
                calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based (January is 0); it only preselects today's month in
                // the picker, not the month held in dateValue.
                int currentMonth = calendar.get(Calendar.MONTH);

                new RackMonthPicker(context)
                        .setLocale(Locale.TAIWAN)
                        .setPositiveText(getString(R.string.confirm))
                        .setPositiveButton(new DateMonthDialogListener() {
                            @Override
                            public void onDateMonth(int month, int day, int weekday, int year, String text) {
                                AppLog.d("ModelMonthbar", "month = " + month);
                                AppLog.d("ModelMonthbar", "year = " + year);
                                String yearText = String.valueOf(year);
                                String monthText = String.valueOf(month);
                                String check = monthText;
                                // months are 1-based here, pad to two digits
                                if (month < 10) {
                                    check = "0" + monthText;
                                }

                                dateValue = yearText + check;
                                updateTitle();
                                listener.onKeyInput(dateValue);
                                // Sets the fragment's calendar field, not the local one above, to
                                // day 1 of the chosen month; Calendar months are zero-based, hence
                                // month - 1.
                                DateBarFragment2.this.calendar.set(year, month - 1, 1);
                            }
                        })
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeButton(new OnCancelMonthDialogListener() {
                            @Override
                            public void onCancel(androidx.appcompat.app.AlertDialog dialog) {
                                // Cancelling closes the picker and leaves dateValue unchanged,
                                // with no listener call.
                                dialog.dismiss();
                            }
                        })
                        .setMonthType(MonthType.TEXT)
                        .setSelectedMonth(currentMonth)
                        .show();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.model_datebar, container, false);
        // Views must be bound before listeners are attached and before updateTitle(), which writes
        // to titleText and rootLayout.
        bindViews(view);
        bindListeners();
        updateTitle();
        return view;
    }
}
