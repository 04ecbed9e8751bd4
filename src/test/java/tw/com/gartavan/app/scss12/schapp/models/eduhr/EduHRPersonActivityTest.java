/*
 * Checks the talent-profile screen against a server started with the "eduhr" data. The screen is
 * built from an empty intent after signing in. The test waits for the profile to load
 * asynchronously, reads all of the screen's text, and checks that the edit button starts the edit
 * form.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class EduHRPersonActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("eduhr");
    }

    @Before
    public void signIn() throws Exception {
        // Runs before each test and ahead of building the activity, so the profile request the
        // screen makes is sent under this sign-in.
        AppTest.signIn(server, "t0001", "074601");
    }

    /** My talent profile as stored; the edit button opens the form. */
    @Test
    public void profileShownThenEdited() {
        EduHRPersonActivity screen = Robolectric.buildActivity(EduHRPersonActivity.class, new Intent()).setup().get();
        TextView name = screen.findViewById(R.id.nameText);
        // The profile arrives off the main thread, so the text checks run only after the name view
        // shows the stored name with the sex in parentheses.
        AppTest.waitUntil(() -> "王大明(男)".equals(name.getText().toString()));
        String shown = ModuleHome.texts(screen.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("彰化師大") && shown.contains("中山路1號") && shown.contains("書法"));
        ScreenViews.toolbar(screen, R.id.editBtn).performClick();
        // Under Robolectric the click starts nothing; the shadow only records the started intent,
        // and the test compares that intent's target class.
        assertEquals(EduHRPersonEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
