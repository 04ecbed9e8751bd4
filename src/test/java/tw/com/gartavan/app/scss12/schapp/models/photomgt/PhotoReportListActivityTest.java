/*
 * Tests a manager's review of a reported photo against the photomgt data folder, signed in as
 * teacher t0001. The list shows its report entry only after loading. That entry opens
 * PhotoReportListActivity, where passing the single report asks for confirmation and then sends a
 * pass_report update for the photo.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class PhotoReportListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("photomgt");
    }

    @Before
    public void setUp() throws Exception {
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    /** The manager reviews a reported photo and takes it down. */
    @Test
    public void managerTakesDownReportedPhoto() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-photomgt");
        PhotoListActivity photos = ModuleTestKit.start(PhotoListActivity.class, intent);
        // reportLayout becomes visible only once the list knows there are reports, so clicking it
        // earlier would start nothing.
        AppTest.waitUntil(() -> photos.findViewById(R.id.reportLayout).getVisibility() == View.VISIBLE);
        ModuleHome.click(photos.findViewById(R.id.reportLayout));
        PhotoReportListActivity reports = Robolectric.buildActivity(PhotoReportListActivity.class,
                shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = reports.findViewById(R.id.listRecycle);
        // The adapter may still be null right after setup, and exactly one report is expected.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View report = ModuleTestKit.row(list, 0);
        assertEquals("照片有同學的住址", ((TextView) report.findViewById(R.id.memoText)).getText().toString());
        assertEquals("林小華的家長", ((TextView) report.findViewById(R.id.nameText)).getText().toString());
        // The pass button only asks whether to take the photo down and notify the uploader. The
        // positive button on the next dialog sends the request.
        report.findViewById(R.id.passBtn).performClick();
        assertEquals("是否下架相片並通知上傳者?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "審核完成".equals(ShadowToast.getTextOfLatestToast()));
        // The first photo_operation update must be the pass_report method, sent for photo 83, the
        // reported one.
        assertEquals("pass_report", server.requests().stream().filter(r -> r.path.endsWith("photo_operation/update")).findFirst().get().para.optString("method"));
        assertEquals(83, server.requests().stream().filter(r -> r.path.endsWith("photo_operation/update")).findFirst().get().para.optInt("id"));
    }
}
