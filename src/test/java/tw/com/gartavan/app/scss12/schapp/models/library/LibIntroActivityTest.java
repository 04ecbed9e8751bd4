/*
 * Exercises the school library introduction screen and its librarian management screens. open()
 * brings up the intro and waits until both its posts and its circulation figures have loaded.
 * manage() goes through the 管理 dialog to the photo or post manager. The tests delete photos and
 * posts, edit a post, and reject an incomplete new post, checking both what reaches the server and
 * what the screens show after reloading.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class LibIntroActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /**
     * Both conditions are awaited together because the post list and the figures come from
     * separate requests. Later assertions read both without waiting again.
     */
    private LibIntroActivity open() {
        Intent intent = ModuleTestKit.open(server, "t0001", "library");
        LibIntroActivity intro = Robolectric.buildActivity(LibIntroActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> LibraryHome.count(intro) == 1
                && "12人 / 30冊".equals(LibraryHome.text(intro.getWindow().getDecorView(), R.id.tv_total_today)));
        return intro;
    }

    /**
     * The manager type is chosen by tapping the dialog item whose text is KIND; the dialog is
     * found through the latest AlertDialog, so it must be the one shown by the 管理 tap.
     */
    private LibIntroManageActivity manage(LibIntroActivity intro, String kind) {
        ModuleHome.tap(intro.findViewById(R.id.modeltopLayout), "管理");
        ModuleHome.tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), kind);
        LibIntroManageActivity manage = ScreenViews.next(intro, LibIntroManageActivity.class);
        return manage;
    }

    /** The school library's circulation figures, banner photos and posts. */
    @Test
    public void libraryOverview() {
        LibIntroActivity intro = open();
        View page = intro.getWindow().getDecorView();
        // The month and total figures come from the same reply as today's figure that open()
        // waited for, so they can be read without a wait.
        assertEquals("120人 / 300冊", LibraryHome.text(page, R.id.tv_total_month));
        assertEquals("8000", LibraryHome.text(page, R.id.tv_total));
        // tv_no_photo is hidden when the data has banner photos.
        assertEquals(View.GONE, intro.findViewById(R.id.tv_no_photo).getVisibility());
        assertEquals("寒假借書開始", LibraryHome.text(LibraryHome.row(intro, 0), R.id.tv_left));
    }

    /** The librarian deletes a banner photo and edits a post. */
    @Test
    public void librarianManagesPhotosAndPosts() {
        LibIntroActivity intro = open();
        LibIntroManageActivity photos = manage(intro, "相片管理");
        AppTest.waitUntil(() -> LibraryHome.count(photos) == 2);
        assertEquals("閱讀週", LibraryHome.text(LibraryHome.row(photos, 0), R.id.tv_photo_content));
        LibraryHome.row(photos, 0).findViewById(R.id.cardview_photo_delete).performClick();
        // Deletion goes through a confirmation dialog, and only its positive button sends the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is awaited first and the toast second, because the toast follows the
        // server's reply.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "deletePhoto".equals(r.para.optString("method"))));
        AppTest.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("成功"));
        // The deleted photo is identified by id 61, the id of the first photo in the data; the
        // position of the row alone is not what is sent.
        assertEquals(61, server.requests().stream().filter(r -> "deletePhoto".equals(r.para.optString("method"))).findFirst().get().para.optInt("id"));

        // The second manage() starts from the same intro, whose 管理 dialog still works after the
        // photo manager was opened.
        LibIntroManageActivity posts = manage(intro, "公告管理");
        AppTest.waitUntil(() -> LibraryHome.count(posts) == 1);
        LibraryHome.row(posts, 0).findViewById(R.id.cardview_announce_edit).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.edit_title)).setText("寒假借書延長");
        form.findViewById(R.id.tv_confirm).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "savePost".equals(r.para.optString("keyword"))));
        // The post travels as the postobj object of a savePost request, and the filter reads the
        // first such request.
        JSONObject post = server.requests().stream().filter(r -> "savePost".equals(r.para.optString("keyword"))).findFirst().get().para.optJSONObject("postobj");
        assertEquals("寒假借書延長", post.optString("subject"));
        // sdates keeps the post's stored start date in the compact year-month-day form, so an edit
        // that changes only the title does not move the post's dates.
        assertEquals("20241201", post.optString("sdates"));
        // id 71 makes the request update the existing post rather than create one.
        assertEquals(71, post.optInt("id"));
    }

    /** A banner photo that the librarian deletes is gone from the 相片管理 list that reloads after it. */
    @Test
    public void deletedPhotoLeavesTheList() {
        LibIntroActivity intro = open();
        LibIntroManageActivity photos = manage(intro, "相片管理");
        AppTest.waitUntil(() -> LibraryHome.count(photos) == 2);
        LibraryHome.row(photos, 0).findViewById(R.id.cardview_photo_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The manager reloads its own list after the delete, so the count drops from 2 to 1
        // without the screen being rebuilt.
        AppTest.waitUntil(() -> LibraryHome.count(photos) == 1);
        // The remaining photo moves to position 0, which shows the list was reloaded from the
        // server rather than the row merely being hidden.
        assertEquals("新書到館", LibraryHome.text(LibraryHome.row(photos, 0), R.id.tv_photo_content));
    }

    /** The intro shows again without a post that the librarian deleted, and says it has none. */
    @Test
    public void deletedPostLeavesTheIntro() {
        LibIntroActivity intro = open();
        LibIntroManageActivity posts = manage(intro, "公告管理");
        AppTest.waitUntil(() -> LibraryHome.count(posts) == 1);
        LibraryHome.row(posts, 0).findViewById(R.id.cardview_announce_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> LibraryHome.count(posts) == 0);
        // The intro reloads its posts in onResume, so resuming it by hand stands in for returning
        // from the manager.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(intro);
        AppTest.waitUntil(() -> LibraryHome.count(intro) == 0);
        // tv_no_announce becomes visible only when the reloaded list is empty.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.tv_no_announce).getVisibility());
    }

    /** A new post needs a title, then a text, then its dates; nothing is sent before. */
    @Test
    public void newPostNeedsTitleTextAndDates() {
        LibIntroActivity intro = open();
        LibIntroManageActivity posts = manage(intro, "公告管理");
        AppTest.waitUntil(() -> LibraryHome.count(posts) == 1);
        // ModuleHome.click is used for the new post card; that card opens the same form dialog
        // that editing uses.
        ModuleHome.click(posts.findViewById(R.id.cardview_new));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Each confirm with a missing field shows a message dialog and stops there. The checks run
        // in a fixed order: title, then content, then dates.
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("請輸入公告標題", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.edit_title)).setText("新書到館");
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("請輸入公告內容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.edit_content)).setText("歡迎借閱");
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("請選擇起迄時間", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Because every attempt stopped at validation, no savePost request may have been sent.
        assertTrue(server.requests().stream().noneMatch(r -> "savePost".equals(r.para.optString("keyword"))));
    }
}
