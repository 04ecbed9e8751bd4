package tw.com.gartavan.app.scss12.schapp;

import static org.robolectric.Shadows.shadowOf;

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

/**
 * The app's start on this machine (README): the school-server stand-in with the data folder
 * stubs/schoolserver/data, then MainActivity launched as the launcher does, following each screen
 * that a screen opens, and printing what each one shows. Not part of the test run (run it with
 * -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTest.resetSingletons();
        SchoolServer server = SchoolServer.start(SchoolServer.DEFAULT_PORT, new File("stubs/schoolserver/data"));
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 5 && screen != null; i++) {
                Activity current = screen;
                AppTest.waitUntil(() -> true);
                Thread.sleep(1500);
                AppTest.waitUntil(() -> true);
                show(current);
                Intent next = shadowOf(current).getNextStartedActivity();
                screen = next == null || next.getComponent() == null ? null
                        : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Activity.class), next).setup().get();
            }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
