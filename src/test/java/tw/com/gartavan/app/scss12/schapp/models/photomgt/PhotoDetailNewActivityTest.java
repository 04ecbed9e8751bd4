/*
 * Tests the photo viewer and the editor against the photomgt data folder, signed in as teacher
 * t0001. openViewer walks the photo list to the first photo of its only day, takes the intent that
 * was started for a result, builds PhotoDetailNewActivity from it and waits until page 0 shows the
 * photo's memo. The tests then act on that page and check the rows written to photo_operation.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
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
public class PhotoDetailNewActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("photomgt");
    }

    /**
     * Runs before each test, ahead of any screen that loads photo images.
     */
    @Before
    public void setUp() throws Exception {
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    /** The viewer, opened on the first photo of the teacher's own photos, once it shows it. */
    private PhotoDetailNewActivity openViewer() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-photomgt");
        PhotoListActivity photos = ModuleTestKit.start(PhotoListActivity.class, intent);
        RecyclerView days = photos.findViewById(R.id.listRecycle2);
        // The list must show exactly one day group before its rows are indexed. The adapter is
        // checked for null because it can be attached after the activity is set up.
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 1);
        View day = ModuleTestKit.row(days, 0);
        ModuleHome.click(ModuleTestKit.row(day.findViewById(R.id.recyclerView), 0).findViewById(R.id.image));
        Intent open = shadowOf(photos).getNextStartedActivityForResult().intent;
        PhotoDetailNewActivity viewer = ModuleTestKit.start(PhotoDetailNewActivity.class, open);
        // ViewPager2 keeps its pages in a RecyclerView that is its first child. The cast through
        // getChildAt(0) depends on that, and is how page 0's views are reached.
        RecyclerView pages = (RecyclerView) ((ViewPager2) viewer.findViewById(R.id.container)).getChildAt(0);
        // The page may not exist yet, or may be bound before its memo is set, so both are checked
        // on each poll.
        AppTest.waitUntil(() -> {
            View page = ModuleTestKit.row(pages, 0);
            return page != null && "大隊接力".equals(((TextView) page.findViewById(R.id.memoText)).getText().toString());
        });
        return viewer;
    }

    /** A photo seen in the viewer is reported as inappropriate, with the reporter's reason. */
    @Test
    public void reportsPhoto() {
        PhotoDetailNewActivity viewer = openViewer();
        RecyclerView pages = (RecyclerView) ((ViewPager2) viewer.findViewById(R.id.container)).getChildAt(0);
        ModuleHome.click(ModuleTestKit.row(pages, 0).findViewById(R.id.reportBtn));
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // The report dialog's name line is the reporter label followed by the signed-in teacher's
        // role and name.
        assertEquals("檢舉人 導師 王大明", ((TextView) report.findViewById(R.id.nameText)).getText().toString());
        ((EditText) report.findViewById(R.id.memoEdit)).setText("照片裡有同學不想公開");
        ModuleHome.click(report.findViewById(R.id.confirmBtn));
        // Photo 81 has other photo_operation rows as well. Only the one with re_memo is the
        // report, so the same filter is used both to wait for it and to fetch it.
        AppTest.waitUntil(() -> server.rows("photo_operation").stream().anyMatch(r -> r.optInt("id") == 81 && r.has("re_memo")));
        JSONObject stored = server.rows("photo_operation").stream().filter(r -> r.optInt("id") == 81 && r.has("re_memo")).findFirst().get();
        assertEquals("照片裡有同學不想公開", stored.optString("re_memo"));
        assertEquals("導師 王大明", stored.optString("re_user_name"));
    }

    /** The uploader edits the photo's note and tags and makes it public. */
    @Test
    public void uploaderEditsPhoto() {
        PhotoDetailNewActivity viewer = openViewer();
        RecyclerView pages = (RecyclerView) ((ViewPager2) viewer.findViewById(R.id.container)).getChildAt(0);
        View page = ModuleTestKit.row(pages, 0);
        // The edit button is visible here because the signed-in teacher is the photo's uploader.
        assertEquals(View.VISIBLE, page.findViewById(R.id.editBtn).getVisibility());
        ModuleHome.click(page.findViewById(R.id.editBtn));
        Intent open = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The editor gets the photo's id, 81, as an extra and loads the memo and tags for it
        // itself, hence the wait for the memo.
        assertEquals(81, open.getIntExtra("id", 0));
        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, open).setup().get();
        EditText memo = edit.findViewById(R.id.memoEdit);
        AppTest.waitUntil(() -> "大隊接力".equals(memo.getText().toString()));
        assertEquals("運動會", ((EditText) edit.findViewById(R.id.tagEdit)).getText().toString());
        memo.setText("大隊接力決賽");
        ((EditText) edit.findViewById(R.id.tagEdit)).setText("運動會， 決賽");
        ((Switch) edit.findViewById(R.id.publicSwitch)).setChecked(true);
        ModuleHome.click(ModuleHome.toolbar(edit, R.id.saveBtn));
        AppTest.waitUntil(() -> "儲存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Matching on the new memo picks out the row the save wrote, not the photo's original
        // data.
        JSONObject stored = server.rows("photo_operation").stream().filter(r -> r.optInt("id") == 81 && "大隊接力決賽".equals(r.optString("memo"))).findFirst().get();
        assertEquals("運動會,決賽", stored.optString("tag_event"));
        // The checked public switch is stored as permission "1".
        assertEquals("1", stored.optString("permission"));
        // A successful save closes the editor.
        assertEquals(true, edit.isFinishing());
    }
}
