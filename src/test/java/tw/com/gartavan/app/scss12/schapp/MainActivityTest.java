package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppTest.server("startup");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new user (no stored account) is led from the start to the choice of county and school. */
    @Test
    public void newUserReachesSchoolChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountServerActivity.class.getName(), next.getComponent().getClassName());

        AccountServerActivity choice = Robolectric.buildActivity(AccountServerActivity.class, next).setup().get();
        GridView counties = choice.findViewById(R.id.gridView);
        AppTest.waitUntil(() -> counties.getAdapter() != null && counties.getAdapter().getCount() == 2);
        TextView first = counties.getAdapter().getView(0, null, counties).findViewById(com.youth.banner.R.id.text);
        assertEquals("彰化縣", first.getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("addr_gencity/select")));
    }
}
