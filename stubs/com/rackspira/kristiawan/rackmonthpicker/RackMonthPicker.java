/*
 * Stand-in for com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker of RackMonthPicker, which no
 * registry here serves: a dialog to pick a month of a year. It shows the year with buttons to step
 * it back and forth and a grid of the twelve months; the positive button reports the chosen month
 * (1 to 12), its first and last day and the year, the negative button hands the dialog to its
 * listener.
 */
package com.rackspira.kristiawan.rackmonthpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class RackMonthPicker {
    private final Context context;
    private Locale locale = Locale.getDefault();
    private String positiveText = "OK";
    private String negativeText = "Cancel";
    private DateMonthDialogListener dateMonthDialogListener;
    private OnCancelMonthDialogListener onCancelMonthDialogListener;
    private MonthType monthType = MonthType.NUMBER;
    private int selectedMonth = Calendar.getInstance().get(Calendar.MONTH);
    private int year = Calendar.getInstance().get(Calendar.YEAR);

    public RackMonthPicker(Context context) {
        this.context = context;
    }

    public RackMonthPicker setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public RackMonthPicker setPositiveText(String text) {
        positiveText = text;
        return this;
    }

    public RackMonthPicker setNegativeText(String text) {
        negativeText = text;
        return this;
    }

    public RackMonthPicker setPositiveButton(DateMonthDialogListener listener) {
        dateMonthDialogListener = listener;
        return this;
    }

    public RackMonthPicker setNegativeButton(OnCancelMonthDialogListener listener) {
        onCancelMonthDialogListener = listener;
        return this;
    }

    public RackMonthPicker setMonthType(MonthType monthType) {
        this.monthType = monthType;
        return this;
    }

    /** The month (0 = January) that is chosen when the dialog opens. */
    public RackMonthPicker setSelectedMonth(int index) {
        selectedMonth = Math.max(0, Math.min(11, index));
        return this;
    }

    private String monthLabel(int index) {
        if (monthType == MonthType.NUMBER) return String.valueOf(index + 1);
        return new DateFormatSymbols(locale).getShortMonths()[index];
    }

    public void show() {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);

        LinearLayout yearBar = new LinearLayout(context);
        yearBar.setGravity(Gravity.CENTER);
        Button previous = new Button(context);
        previous.setText("<");
        TextView yearText = new TextView(context);
        yearText.setGravity(Gravity.CENTER);
        yearText.setTypeface(Typeface.DEFAULT_BOLD);
        yearText.setText(String.valueOf(year));
        Button next = new Button(context);
        next.setText(">");
        yearBar.addView(previous);
        yearBar.addView(yearText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        yearBar.addView(next);
        content.addView(yearBar);
        previous.setOnClickListener(v -> yearText.setText(String.valueOf(--year)));
        next.setOnClickListener(v -> yearText.setText(String.valueOf(++year)));

        GridLayout months = new GridLayout(context);
        months.setColumnCount(4);
        Button[] buttons = new Button[12];
        for (int i = 0; i < 12; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(monthLabel(i));
            button.setOnClickListener(v -> {
                selectedMonth = index;
                markSelected(buttons);
            });
            buttons[i] = button;
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 4, 1f), GridLayout.spec(i % 4, 1f));
            params.width = 0;
            months.addView(button, params);
        }
        markSelected(buttons);
        content.addView(months);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(year, selectedMonth, 1);
                int endDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (dateMonthDialogListener != null) {
                    dateMonthDialogListener.onDateMonth(selectedMonth + 1, 1, endDate, year, monthLabel(selectedMonth));
                }
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (onCancelMonthDialogListener != null) onCancelMonthDialogListener.onCancel(dialog);
                else dialog.dismiss();
            });
        });
        dialog.show();
    }

    private void markSelected(Button[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextColor(i == selectedMonth ? Color.WHITE : Color.BLACK);
            buttons[i].setBackgroundColor(i == selectedMonth ? Color.parseColor("#00586e") : Color.TRANSPARENT);
        }
    }
}
