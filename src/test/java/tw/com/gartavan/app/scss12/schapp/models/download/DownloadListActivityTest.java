/*
 * Checks the download area reached from the lunch menu. openFromLunch() opens the lunch screen,
 * taps its download button, takes the started DownloadListActivity and waits for its file list,
 * and every test begins there. Requests sent to the server are inspected by path. selects() counts
 * list fetches, so the upload test can tell when the list was read again.
 */
package tw.com.gartavan.app.scss12.schapp.models.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.lunchmgt.LunchmgtNewActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("download");
    }

    /** The lunch menu's download button opens the download area of the lunch module. */
    private DownloadListActivity openFromLunch() {
        LunchmgtNewActivity lunch = ModuleHome.open(server, "t0001", "web-lunchmgt", LunchmgtNewActivity.class);
        // The download button lives in the lunch screen's toolbar, and the next started activity
        // is taken as the download area.
        ModuleHome.click(ModuleHome.toolbar(lunch, R.id.downloadBtn));
        DownloadListActivity area = ScreenViews.next(lunch, DownloadListActivity.class);
        RecyclerView list = area.findViewById(R.id.listRecycle);
        // The file list arrives asynchronously, so the test waits until at least one row is bound.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return area;
    }

    /**
     * Counts every list fetch so far. A larger count later means the screen read its files again.
     */
    private long selects() {
        return server.requests().stream().filter(r -> r.path.endsWith("download_area/select")).count();
    }

    /** The files of the lunch module, with their dates. */
    @Test
    public void listsTheFilesOfTheModule() {
        DownloadListActivity area = openFromLunch();
        // The module reaches the area as the program_name extra and is sent on as module_name in
        // the select request.
        assertEquals("web-lunchmgt", area.getIntent().getStringExtra("program_name"));
        RecyclerView list = area.findViewById(R.id.listRecycle);
        assertEquals(2, list.getAdapter().getItemCount());
        String first = ModuleHome.texts(ScreenViews.bound(list, 0));
        // The row text starts with the file name and then the date, and only the date's leading
        // part is checked.
        assertTrue(first, first.startsWith("十二月菜單.pdf | 2024"));
        assertEquals("web-lunchmgt", server.requests().stream().filter(r -> r.path.endsWith("download_area/select"))
                .findFirst().get().para.optString("module_name"));
    }

    /** Tapping a file downloads it into Downloads and opens it. */
    @Test
    public void downloadsAndOpensAFile() throws Exception {
        DownloadListActivity area = openFromLunch();
        // nextDownload() is called before the tap, so the returned stream catches the bytes of the
        // next download.
        ByteArrayOutputStream saved = ModuleHome.nextDownload();
        ModuleHome.tap(area.findViewById(R.id.listRecycle), "十二月菜單.pdf");
        // The download runs in the background, and its completion toast is the signal that the
        // bytes are saved.
        AppTest.waitUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF-1.4\n% December lunch menu\n", saved.toString(StandardCharsets.UTF_8.name()));
        Intent open = shadowOf(area).getNextStartedActivity();
        // After saving, the file is opened with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    /** A document chosen from the files is uploaded to the module's area. */
    @Test
    public void uploadsAChosenDocument() throws Exception {
        DownloadListActivity area = openFromLunch();
        long before = selects();
        ModuleHome.click(ModuleHome.toolbar(area, R.id.newBtn));
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請選擇照片來源", shadowOf(source).getTitle().toString());
        // The source dialog's third item opens a system chooser for a result instead of a photo
        // source.
        shadowOf(source).clickOnItem(2);
        Intent chooser = shadowOf(area).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A real file is written in the cache so the file URI handed back can be read during the
        // upload.
        File doc = new File(area.getCacheDir(), "十二月午餐通知.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 notice".getBytes(StandardCharsets.UTF_8));
        shadowOf(area).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // After an upload the screen fetches the list again. A higher select count therefore means
        // the save request has already been sent.
        AppTest.waitUntil(() -> selects() > before);
        SchoolServer.Request upload = server.requests().stream().filter(r -> r.path.endsWith("download_area/save")).findFirst().get();
        assertEquals("web-lunchmgt", upload.para.optString("module_name"));
        // The whole upload path is compared, not only its ending.
        assertEquals("oauth_upload/service/web-appparser/download_area/save", upload.path);
    }

    /** With the module's full rights each file has a delete button, asked before it acts. */
    @Test
    public void deletesAFileAfterConfirming() {
        DownloadListActivity area = openFromLunch();
        RecyclerView list = area.findViewById(R.id.listRecycle);
        // Checking row 1 shows the delete button is not limited to the first row.
        assertEquals(View.VISIBLE, ScreenViews.bound(list, 1).findViewById(R.id.delBtn).getVisibility());
        // Finds the row by file name and taps its delBtn. The confirmation message names that
        // file.
        ModuleHome.tapInRow(list, "十二月菜單.pdf", R.id.delBtn);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要刪除檔案-十二月菜單.pdf?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion shows in the list shrinking to one row, in the d-menu-12 row leaving
        // download_area, and in the other file moving to row 0.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(server.rows("download_area").stream().anyMatch(r -> "d-menu-12".equals(r.optString("uuid"))));
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 0)).contains("過敏原調查表.docx"));
    }
}
