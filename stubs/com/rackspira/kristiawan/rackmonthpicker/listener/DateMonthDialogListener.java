/*
 * Stand-in for com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener of
 * RackMonthPicker, which no registry here serves: hears the month confirmed in the picker.
 */
package com.rackspira.kristiawan.rackmonthpicker.listener;

public interface DateMonthDialogListener {
    /**
     * month is 1 to 12; startDate is 1 and endDate the last day of that month in year; monthLabel
     * is the month's label as the picker shows it.
     */
    void onDateMonth(int month, int startDate, int endDate, int year, String monthLabel);
}
