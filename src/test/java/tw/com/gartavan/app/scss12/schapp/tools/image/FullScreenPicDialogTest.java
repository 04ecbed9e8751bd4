/*
 * Opens a FullScreenPicDialog on a bare Activity for a picture URL on the test server, waits until
 * the picture has loaded and the download button shows, then clicks it. It waits for the expected
 * toast and checks the server saw the picture fetched more than once. Last, it closes the dialog.
 * The server field and AppTest.waitUntil come from the test support classes, and start() chooses
 * which server the test gets.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPicDialogTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("tools");
    }

    /** A picture of a screen opens full-screen, can be saved to the phone, and closes. */
    @Test
    public void showsSavesAndClosesPicture() {
        // setup() takes the Activity through create, start and resume, so the dialog has a live
        // window to show in.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.getBaseUrl() + "central/074601/photoes/campus.png";
        FullScreenPicDialog dialog = new FullScreenPicDialog(screen, url);
        dialog.show();
        ImageView picture = dialog.findViewById(R.id.pic);
        // The picture loads after show() returns, so the test polls for its drawable instead of
        // reading it at once.
        AppTest.waitUntil(() -> picture.getDrawable() != null);
        View download = dialog.findViewById(R.id.downloadBtn);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        AppTest.waitUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        // Requires at least two fetches of the picture's path: one for the picture shown before
        // the click and one for the download after it. The check is at least, not exactly, so
        // extra fetches still pass.
        assertTrue(server.requests().stream().filter(r -> r.path.equals("central/074601/photoes/campus.png")).count() >= 2);

        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog does not clear the picture the ImageView already holds.
        assertNotNull(picture.getDrawable());
    }
}
