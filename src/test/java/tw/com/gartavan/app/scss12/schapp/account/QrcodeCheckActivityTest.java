/*
 * A Robolectric test of the home page's scan action and the camera permission it needs. The first
 * onConfirm only requests CAMERA, and every intent it started is checked to show that the scanner
 * was not opened. After the permission is granted, the same call starts QrcodeCheckActivity. The
 * scanner is then given a QR result that is not a New Taipei sign-in, and it must neither reach
 * the server nor close.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class QrcodeCheckActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * The home page's scan button asks for the camera first, then opens the scanner,
     * which for a teacher starts scanning; a code that is no New Taipei sign-in is passed over.
     */
    @Test
    public void scannerOpensAfterCameraPermission() {
        Application app = RuntimeEnvironment.getApplication();
        HomePageNewActivity home = Screen.home(server, null);
        // onConfirm is what the scan button leads to; without the permission it must only request
        // the camera.
        home.onConfirm();
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        Intent next;
        // Drains every intent the application recorded, so the scanner's absence is checked
        // against all of them, including those with no component.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(QrcodeCheckActivity.class.getName()));
        }

        // After the grant, the same call must go on to start the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.onConfirm();
        Intent open = Screen.started(QrcodeCheckActivity.class);
        QrcodeCheckActivity scanner = Robolectric.buildActivity(QrcodeCheckActivity.class, open).setup().get();
        // INVISIBLE qrcodeLayout is the teacher's scanning state.
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.qrcodeLayout).getVisibility());
        // The request count is taken just before the scan so that only requests caused by the scan
        // are compared.
        int before = server.requests().size();
        // The Result carries only text and a QR format, with no raw bytes or points.
        scanner.onScanResult(new Result("https://example.invalid/not-a-sign-in", null, null, BarcodeFormat.QR_CODE));
        AppTest.waitUntil(() -> true);
        assertEquals(before, server.requests().size());
        // The scanner stays open after ignoring the code.
        assertTrue(!scanner.isFinishing());
    }
}
