/*
 * Stand-in for com.rackspira.kristiawan.rackmonthpicker.MonthType of RackMonthPicker, which no
 * registry here serves: how the month buttons of the picker are labelled.
 */
package com.rackspira.kristiawan.rackmonthpicker;

public enum MonthType {
    /** Month names of the picker's locale (e.g. "3月" for Locale.TAIWAN). */
    TEXT,
    /** Month numbers 1 to 12. */
    NUMBER
}
