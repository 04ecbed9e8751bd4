package home;

/**
 * Implemented by the home page for the parts it hosts (the program list and cards, the top bar).
 */
public interface HomePageCallback {
    /** The menu icon was tapped. */
    void onMenuClick();

    /** The user asked to switch to another of their roles. */
    void onSwitchRole();

    /** The shown title changed. */
    void onTitleChanged(String title);

    /** A program (prog_name_en) was opened from a card or list row, after its screen started. */
    void onProgramClick(String progName);
}
