/*
 * Tests the teacher's photo list on the photomgt data folder: photos grouped by day, tagging
 * people, uploading to an album's tag, downloading and browsing albums. open() starts the list for
 * t0001 and waits for its single day group. photo() reaches one cell of the grid nested inside
 * that day's row. Each test follows the intent the list starts for a result into the next screen
 * and checks the requests and rows the server received. The gallery folder supplies a real PNG
 * file for the upload test.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest extends StandInTest {

    /**
     * A fresh temporary folder is created for each test and deleted afterwards, so the uploaded
     * file never outlives its test.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("photomgt");
    }

    @Before
    public void setUp() throws Exception {
        LocalImages.only(RuntimeEnvironment.getApplication());
    }

    private PhotoListActivity open() {
        Intent intent = ModuleTestKit.open(server, "t0001", "web-photomgt");
        PhotoListActivity photos = ModuleTestKit.start(PhotoListActivity.class, intent);
        RecyclerView days = photos.findViewById(R.id.listRecycle2);
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 1);
        return photos;
    }

    /** The photo cell POSITION of the first day's grid. */
    private static View photo(PhotoListActivity photos, int position) {
        // Each day is a row of listRecycle2 that holds its own RecyclerView of photo cells. Row 0
        // is the only day, and position indexes photos within it.
        View day = ModuleTestKit.row(photos.findViewById(R.id.listRecycle2), 0);
        return ModuleTestKit.row(day.findViewById(R.id.recyclerView), position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** My photos by day; a photo opens in the viewer, which pages through the day's photos. */
    @Test
    public void photosByDayOpenInViewer() {
        PhotoListActivity photos = open();
        // The report count is read from the decor view, so it is found wherever it sits in the
        // layout.
        assertEquals("1", text(photos.getWindow().getDecorView(), R.id.reportCountText));
        ModuleHome.click(photo(photos, 1).findViewById(R.id.image));
        ShadowActivity.IntentForResult viewer = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(PhotoDetailNewActivity.class.getName(), viewer.intent.getComponent().getClassName());
        // Clicking the second cell passes its own id, 82, and the whole day's ids, [81, 82], so
        // the viewer can page from that photo to its neighbours.
        assertEquals(82, viewer.intent.getIntExtra("id", 0));
        assertArrayEquals(new int[]{81, 82}, viewer.intent.getIntArrayExtra("idarray"));
    }

    /** A pupil is tagged on a photo, beside the teacher already tagged. */
    @Test
    public void tagsPupilOnPhoto() {
        PhotoListActivity photos = open();
        ModuleHome.click(photo(photos, 0).findViewById(R.id.personTag));
        // The tag dialog fills in its tabs after loading. Waiting for stdTab makes sure the latest
        // dialog is that page and not null or an earlier dialog.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stdTab) != null);
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        View page = tags.getWindow().getDecorView();
        // Grade, class and pupil are chosen by their visible text, in that order, each tap opening
        // the next level.
        ModuleHome.tap(page, "一年級");
        ModuleHome.tap(page, "一年一班");
        ModuleHome.tap(page, "林小華");
        page.findViewById(R.id.confirmBtn).performClick();
        // Waiting on the stored row first means the update request is surely recorded before it is
        // read on the next line.
        AppTest.waitUntil(() -> server.rows("photo_operation").stream().anyMatch(r -> r.optInt("id") == 81 && r.optString("tag_person").contains("B200000002")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("photo_operation/update")).findFirst().get().para;
        // The teacher who was already tagged stays first and the new pupil's id is appended,
        // joined by a comma with no space.
        assertEquals("A100000001,B200000002", sent.optString("tag_person"));
    }

    /** A photo whose detail lists more tagged names than ids opens its tags, and keeps the tagged id. */
    @Test
    public void tagsOpenWithMoreNamesThanIds() {
        PhotoListActivity photos = open();
        ModuleHome.click(photo(photos, 1).findViewById(R.id.personTag));
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stdTab) != null);
        // Confirming without changes still sends an update. Its tag_person holds only the one
        // tagged id, even though the photo's detail lists more names.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("photo_operation/update")));
        assertEquals("A100000001", server.requests().stream().filter(r -> r.path.endsWith("photo_operation/update")).findFirst().get().para.optString("tag_person"));
    }

    /** The add button lists the albums a new photo can go to. */
    @Test
    public void addButtonListsAlbums() {
        PhotoListActivity photos = open();
        ModuleHome.click(photos.findViewById(R.id.fab));
        ShadowActivity.IntentForResult albums = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(PhotoNewAlbumListActivity.class.getName(), albums.intent.getComponent().getClassName());
        PhotoNewAlbumListActivity list = Robolectric.buildActivity(PhotoNewAlbumListActivity.class, albums.intent).setup().get();
        RecyclerView grid = list.findViewById(R.id.gridRecycle);
        // Two albums are offered here, and the grid is checked to be visible, not only filled.
        AppTest.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    /**
     * A photo from the gallery is uploaded to an album's tag, with
     * a note; the save needs a photo first.
     */
    @Test
    public void uploadsGalleryPhotoToAlbumTag() throws Exception {
        PhotoListActivity photos = open();
        ModuleHome.click(photos.findViewById(R.id.fab));
        PhotoNewAlbumListActivity albums = Robolectric.buildActivity(PhotoNewAlbumListActivity.class,
                shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView grid = albums.findViewById(R.id.gridRecycle);
        AppTest.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        // The first album's countLayout opens its tags in listRecycle. The first tag row then
        // starts PhotoNewActivity for that album and tag.
        ModuleHome.click(ModuleTestKit.row(grid, 0).findViewById(R.id.countLayout));
        ModuleHome.click(ModuleTestKit.row(albums.findViewById(R.id.listRecycle), 0).findViewById(R.id.layout));
        PhotoNewActivity upload = Robolectric.buildActivity(PhotoNewActivity.class,
                shadowOf(albums).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("運動會 大隊接力", text(upload.getWindow().getDecorView(), R.id.albumText));
        // Saving before any photo is added is refused with an alert, and nothing is inserted.
        ModuleHome.click(ModuleHome.toolbar(upload, R.id.saveBtn));
        assertEquals("請新增照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An 8×8 PNG is written to a real file so that the URI handed back below points to a
        // readable image with a file name.
        File picture = gallery.newFile("relay.png");
        try (OutputStream out = Files.newOutputStream(picture.toPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ModuleHome.click(ModuleHome.body(upload, R.id.addBtn));
        // The add button offers a list of choices. Item 1 is the one that starts a picker for a
        // result, which the next line picks up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        // receiveResult hands the file URI back as the picker's answer, just as a gallery would,
        // and the screen then shows it in photoLayout.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(1, ((ViewGroup) upload.findViewById(R.id.photoLayout)).getChildCount());
        ((EditText) upload.findViewById(R.id.memoEdit)).setText("接力賽終點");
        ModuleHome.click(ModuleHome.toolbar(upload, R.id.saveBtn));
        AppTest.waitUntil(() -> "上傳成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("photo_operation/insert")).findFirst().get().para;
        // The insert carries the chosen album's id, 5, and its tag as tag_event. The file name
        // becomes the data entry's filename.
        assertEquals(5, sent.optInt("album_id"));
        assertEquals("大隊接力", sent.optString("tag_event"));
        assertEquals("接力賽終點", sent.optString("memo"));
        assertEquals("relay.png", sent.getJSONArray("data").getJSONObject(0).optString("filename"));
        assertEquals(true, upload.isFinishing());
    }

    /**
     * A long press opens the download page; the chosen
     * photo is saved, and nothing chosen is refused.
     */
    @Test
    public void downloadsChosenPhoto() {
        PhotoListActivity photos = open();
        // A long press, not a tap, opens the download page, and marks it with type "mine".
        photo(photos, 0).findViewById(R.id.image).performLongClick();
        Intent open = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals("mine", open.getStringExtra("type"));
        PhotoListDownloadActivity download = Robolectric.buildActivity(PhotoListDownloadActivity.class, open).setup().get();
        RecyclerView days = download.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> days.getAdapter().getItemCount() == 1);
        ModuleHome.click(download.findViewById(R.id.downloadBtn));
        // Downloading with nothing selected is refused before any request is made.
        assertEquals("請選擇照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View day = ModuleTestKit.row(days, 0);
        // Selecting the day's second photo updates the title to a count of one.
        ModuleHome.click(ModuleTestKit.row(day.findViewById(R.id.recyclerView), 1).findViewById(R.id.countLayout));
        assertEquals("已選擇1張", text(download.getWindow().getDecorView(), R.id.titleText));
        // This is taken before the download is started, and its size is checked once the done
        // message appears.
        ByteArrayOutputStream saved = ModuleHome.nextDownload();
        ModuleHome.click(download.findViewById(R.id.downloadBtn));
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "下載完畢".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The download fetches the chosen photo's detail with getPicDetail for id 82, the second
        // cell.
        assertEquals(true, server.requests().stream().anyMatch(r -> "getPicDetail".equals(r.para.optString("method")) && r.para.optInt("id") == 82));
        // Exactly 4 bytes must be saved.
        assertEquals(4, saved.size());
    }

    /**
     * An album of the albums tab lists its tags; a tag shows
     * all its photos.
     */
    @Test
    public void albumTagShowsAllItsPhotos() {
        PhotoListActivity photos = open();
        // The albums tab is chosen by its visible label. Its grid then loads one album.
        ModuleHome.tap(photos.findViewById(R.id.switchTabLayout), "相簿");
        RecyclerView albums = photos.findViewById(R.id.gridRecycle);
        AppTest.waitUntil(() -> albums.getAdapter().getItemCount() == 1);
        ModuleHome.click(ModuleTestKit.row(albums, 0).findViewById(R.id.countLayout));
        PhotoNewAlbumListActivity tags = Robolectric.buildActivity(PhotoNewAlbumListActivity.class,
                shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
        ModuleHome.click(ModuleTestKit.row(tags.findViewById(R.id.listRecycle), 0).findViewById(R.id.layout));
        Intent open = shadowOf(tags).getNextStartedActivityForResult().intent;
        assertEquals("album", open.getStringExtra("type"));
        PhotoListMoreActivity more = Robolectric.buildActivity(PhotoListMoreActivity.class, open).setup().get();
        RecyclerView days = more.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> days.getAdapter().getItemCount() == 1);
        // The tag's single day holds 2 photos, counted from the inner grid of that day's row.
        assertEquals(2, ((RecyclerView) ModuleTestKit.row(days, 0).findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The album-type request names both album 91 and the tag, so the more-photos screen is
        // fetched for that one tag.
        JSONObject asked = server.requests().stream().filter(r -> "album".equals(r.para.optString("type"))).findFirst().get().para;
        assertEquals(91, asked.optInt("album_id"));
        assertEquals("大隊接力", asked.optString("tag"));
    }
}
