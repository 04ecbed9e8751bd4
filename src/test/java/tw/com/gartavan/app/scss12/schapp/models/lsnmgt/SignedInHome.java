/*
 * Gives the lsnmgt tests a signed-in home page and small dialog helpers. open signs a user in,
 * builds HomePageNewActivity and waits until the program map, the module rights and the course
 * list are all filled. tap then launches one program through that page's map and returns the
 * captured intent, so open must run first for the same program. dialog finds a shown AlertDialog
 * by its message text, and press clicks a button of the latest dialog and then drains the main
 * looper.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.core.SchoolApp;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * What the classroom modules' screens find when a user opens them from the home grid: the user
 * signed in, and the home page's first replies applied (the school's classes, students and
 * teachers from app_info_reflash, the module rights from app_program_auth, the program map).
 */
public final class SignedInHome {
    /**
     * No instances: every helper is static.
     */
    private SignedInHome() {
    }

    /** Signs USERNAME in at school 074601 and runs the home page until its lists are loaded. */
    public static HomePageNewActivity open(SchoolServer server, String username, String program) {
        // the course list is kept in a static field that survives the app's reset between tests
        CourseCache.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clear();
        // The school number is fixed here, so every caller signs in at the same school; the
        // returned intent is what starts the home page.
        Intent home = AppTest.signIn(server, username, "074601");
        HomePageNewActivity page = Robolectric.buildActivity(HomePageNewActivity.class, home).setup().get();
        // The three checks cover data that lands separately: PROGRAM in the program map, the
        // web-msg_hub right in ModuleAuthStore, and at least one course. Waiting on only one of
        // them could return a page whose other lists are still empty when tap or a module screen
        // reads them.
        AppTest.waitUntil(() -> SchoolApp.getInstance().getProgramMap().containsKey(program)
                && ModuleAuthStore.getInstance(page).findByModule("web-msg_hub") != null
                && !CourseCache.getInstance(page).getAll().isEmpty());
        return page;
    }

    /** Taps PROGRAM on the home grid and returns the intent it sends (the module's entry screen). */
    public static Intent tap(HomePageNewActivity page, String program) {
        // The map is only certain to hold the program that open waited for; any other name may
        // give get a null entry.
        page.openLauncherItem(SchoolApp.getInstance().getProgramMap().get(program));
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the next started activity, not this one again.
        return shadowOf(page).getNextStartedActivity();
    }

    /** The shown AlertDialog whose message is MESSAGE (a screen's own dialogs beside progress ones), or null. */
    public static AlertDialog dialog(String message) {
        // The shown-dialogs list also keeps dialogs that were dismissed, hence the isShowing
        // check; if two showing dialogs share the message, the earlier one in the list wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into the text "null", so such a dialog never
            // matches a real MESSAGE; a null MESSAGE throws NullPointerException.
            if (shown instanceof AlertDialog && shown.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    /** Presses BUTTON (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog and lets its handler run. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The latest dialog must be an AlertDialog that has BUTTON, or the cast or the click
        // throws. Work the click posts to the main looper runs only when the looper idles, so
        // idling here lets the caller's next assertion see its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
