/*
 * Drives the photo module in Robolectric against the server that start() supplies, with every test
 * signed in as t0001. Each test opens the photo list and waits for its getPicList request. It then
 * taps the toolbar search, builds the search screen from the intent the list asked for, submits
 * the search unchanged and waits for the found list to fill. The first test checks the screen and
 * the recorded search request. The second tags persons on a found photo and reads the tag_person
 * value sent to photo_operation/update.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class PhotoSearchListActivityTest extends StandInTest {
    /**
     * Gives the base class the server these tests run against, built by AppTest under the name
     * "photomgt".
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("photomgt");
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so LocalImages.only is given the application before any activity
        // the test starts.
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    /** The toolbar's search finds the photos the user may see. */
    @Test
    public void searchFindsPhotos() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-photomgt");
        PhotoListActivity photos = ModuleTestKit.start(PhotoListActivity.class, intent);
        // The search button is tapped only after the list has sent getPicList, so the list has
        // begun its first load before the search screen is built.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getPicList".equals(r.para.optString("method"))));
        ModuleHome.click(ModuleHome.toolbar(photos, R.id.searchBtn));
        // Robolectric records the intent rather than starting the activity. The search screen is
        // therefore built from that intent by hand, and setup() takes it through create, start and
        // resume.
        Intent open = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoSearchListActivity.class.getName(), open.getComponent().getClassName());
        PhotoSearchListActivity search = Robolectric.buildActivity(PhotoSearchListActivity.class, open).setup().get();
        // Confirming without touching any field sends the search with the screen's default
        // criteria.
        ModuleHome.click(ModuleHome.body(search, R.id.confirmBtn));
        RecyclerView found = ModuleHome.body(search, R.id.listRecycle2);
        // The adapter can be null until the reply is bound, so the wait checks for null before it
        // asks for at least one row.
        AppTest.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, ModuleHome.body(search, R.id.layout1).getVisibility());
        // This holds only when some recorded request has the type "search"; if none exists,
        // findFirst().get() throws and the test fails.
        assertEquals("search", server.requests().stream().filter(r -> "search".equals(r.para.optString("type"))).findFirst().get().para.optString("type"));
    }

    /** A found photo's person tags: a whole class picked by select-all is tagged beside the person already tagged. */
    @Test
    public void selectAllTagsClassBesideTaggedPerson() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-photomgt");
        PhotoListActivity photos = ModuleTestKit.start(PhotoListActivity.class, intent);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getPicList".equals(r.para.optString("method"))));
        ModuleHome.click(ModuleHome.toolbar(photos, R.id.searchBtn));
        PhotoSearchListActivity search = Robolectric.buildActivity(PhotoSearchListActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();
        ModuleHome.click(ModuleHome.body(search, R.id.confirmBtn));
        RecyclerView found = ModuleHome.body(search, R.id.listRecycle2);
        AppTest.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        // Each row of the found list holds its own inner recyclerView of photos. The person tag
        // tapped belongs to the first photo of the first row.
        View day = ModuleTestKit.row(found, 0);
        ModuleHome.click(ModuleTestKit.row(day.findViewById(R.id.recyclerView), 0).findViewById(R.id.personTag));
        // Waiting for stdTab as well as for a dialog ensures the tag dialog's content is in place
        // before its views are read.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stdTab) != null);
        View page = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The grade and then the class are tapped by their shown text, so select-all acts on that
        // class's students.
        ModuleHome.tap(page, "一年級");
        ModuleHome.tap(page, "一年一班");
        ((Switch) page.findViewById(R.id.stdselectAllSwitch)).setChecked(true);
        page.findViewById(R.id.confirmBtn).performClick();
        // Only the first update request is read. Its tag_person must hold both IDs in this order,
        // comma separated with no spaces.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("photo_operation/update")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("photo_operation/update")).findFirst().get().para;
        assertEquals("A100000001,B200000002", sent.optString("tag_person"));
    }
}
