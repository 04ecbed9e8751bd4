package tw.com.gartavan.app.scss12.schapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;

/**
 * The app's start on this machine (README): the school-server stand-in with the data folder
 * stubs/schoolserver/data, then MainActivity launched as the launcher does, the choice of the
 * school, the teacher's sign-in (the login page and the role check) and the home page, printing
 * what the login screen and the home page show. Not part of the test run (run it with
 * -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTest.resetSingletons();
        // Started directly rather than through AppTest.server, since this data folder lies outside
        // src/test/resources. The finally block stops it even when a step throws.
        SchoolServer server = SchoolServer.start(SchoolServer.DEFAULT_PORT, new File("stubs/schoolserver/data"));
        try {
            // MainActivity, then the school choice (first county, district and school)
            AccountLoginActivity login = LoginPage.chooseSchool();
            show(login);
            // the teacher of the stand-in's data signs in; the role check opens the home page
            Intent next = LoginPage.signIn(login, "t0001", "teach1234");
            // The class comes from the intent, so this builds whichever screen the role check
            // started.
            Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // The first idle runs the home page's setup work. The sleep gives the server thread
            // time to answer its requests, and the second idle delivers those replies before
            // printing.
            AppTest.waitUntil(() -> true);
            Thread.sleep(1500);
            AppTest.waitUntil(() -> true);
            show(home);
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and everything under them are skipped; INVISIBLE and GONE both count as
        // hidden.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView is a ViewGroup, so it is checked first. Its rows are built through the
        // adapter, which covers rows that have not been laid out yet.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), texts);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
