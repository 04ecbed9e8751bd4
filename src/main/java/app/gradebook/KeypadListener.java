/*
 * Callbacks a numeric keypad fires, one per kind of key, where only the digit callback carries a
 * value.
 */
package app.gradebook;

public interface KeypadListener {
    void onDigitEntered(String value);
    void onBackspace();

    void onEnter();
    void onNum100();
    void onMissTest();

    void onDigital2();
    void onDigital3();

    void onOutClick();

}
