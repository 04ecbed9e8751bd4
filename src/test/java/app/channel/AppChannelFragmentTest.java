/*
 * Robolectric tests of the home page's channel tab and the screens it opens, run against the
 * server that start() prepares for the appchannel module. Each test signs in as t0001 through
 * ModuleHome.home, opens the tab with openTab, and drives the views by their visible text and ids.
 * It then checks both the requests the server recorded and the rows it stored. The helpers
 * requests and next read that server log and the next started activity, and openChannel chains
 * openTab with opening the first channel.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.ModuleAuthStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelGroupEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelReviewActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelSearchActivity;

/**
 * server, read by every test, is inherited from StandInTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppChannelFragmentTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("appchannel");
    }

    /** The home page's 教育放送臺 tab, as the user opens it. */
    private AppChannelFragment openTab(HomePageNewActivity home) {
        // Taps only after the stored module rights hold an app-annpush entry, so the tab opens
        // with its module's right already known.
        AppTest.waitUntil(() -> ModuleAuthStore.getInstance(home).findByModule("app-annpush") != null);
        ModuleHome.tap(ModuleHome.body(home, R.id.switchTabLayout), "教育放送臺");
        // The tap swaps the container's fragment, which may not have happened when the tap
        // returns, so the test polls for the swap before casting.
        AppTest.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppChannelFragment);
        AppChannelFragment tab = (AppChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The subscription summary appears only after the tab's first load, so returning earlier
        // could hand tests a tab that is still empty.
        AppTest.waitUntil(() -> tab.getView() != null && ModuleHome.find(tab.getView(), "已訂閱 1 個頻道 0 個議題") != null);
        return tab;
    }

    /**
     * Counts every recorded request whose path ends with the suffix; the result is 0 when none was
     * sent, so tests compare it with > 0.
     */
    private long requests(String path) {
        return server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }

    private <T extends android.app.Activity> T next(HomePageNewActivity home, Class<T> screen) {
        // Taking the next started intent removes it from the shadow's queue, so each call sees a
        // different launch; if none was started, next is null and getComponent throws.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Builds the expected screen from the very intent the app sent and runs it through setup,
        // so its extras reach it as they would in the app.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** My subscribed posts, then all channels and all issues. */
    @Test
    public void browsesPostsChannelsAndIssues() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        // The row's texts also serve as the failure message, so a failing run shows what row 0
        // actually bound.
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 0)), ModuleHome.texts(ScreenViews.bound(list, 0)).contains("寒假作業繳交說明"));

        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有頻道");
        // Switching tabs reloads the list, so the test polls for both the new count of two
        // channels and the expected row text.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && ModuleHome.texts(ScreenViews.bound(list, 1)).contains("彰化縣教育處"));
        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有議題");
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1 && ModuleHome.texts(ScreenViews.bound(list, 0)).contains("防災教育"));
    }

    /** Subscribing to a channel from the list of all channels. */
    @Test
    public void subscribesToAChannel() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有頻道");
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && ModuleHome.texts(ScreenViews.bound(list, 1)).contains("彰化縣教育處"));
        // Taps the follow button inside that channel's row; tapping the row itself opens the
        // channel, as readsAndLikesAPostOfAChannel shows.
        ModuleHome.tapInRow(list, "彰化縣教育處", R.id.followBtn);
        AppTest.waitUntil(() -> requests("subscribe/insert") > 0);
        SchoolServer.Request sub = server.requests().stream().filter(r -> r.path.endsWith("subscribe/insert")).findFirst().get();
        // A channel subscription is sent with sub_type 0 and the uuid c-2 of the tapped channel.
        assertEquals("0", sub.para.optString("sub_type"));
        assertEquals("c-2", sub.para.optString("sub_uuid"));
        // Checks the server's stored subscribe rows as well as the request, so a request the
        // server did not store fails here.
        assertTrue(server.rows("subscribe").stream().anyMatch(r -> "c-2".equals(r.optString("sub_uuid"))));
    }

    /** A channel's posts; a post is read (and counted for edu points) and liked. */
    @Test
    public void readsAndLikesAPostOfAChannel() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有頻道");
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && ModuleHome.texts(ScreenViews.bound(list, 0)).contains("青山國小教務處"));
        ModuleHome.tap(list, "青山國小教務處");
        AppChannelListActivity channel = next(home, AppChannelListActivity.class);
        RecyclerView posts = ModuleHome.body(channel, R.id.listRecycle);
        AppTest.waitUntil(() -> posts.getAdapter().getItemCount() > 0);
        // The channel screen queries detail/mylist for c-1, the channel tapped, with method
        // forapp.
        SchoolServer.Request query = server.requests().stream().filter(r -> r.path.endsWith("detail/mylist")).findFirst().get();
        assertEquals("c-1", query.para.optString("channel_uuid"));
        assertEquals("forapp", query.para.optString("method"));

        ModuleHome.tap(posts, "寒假作業繳交說明");
        // The post screen is started from the channel screen, so its launch is read from channel
        // rather than from home.
        AppChannelDetailActivity post = ScreenViews.next(channel, AppChannelDetailActivity.class);
        View page = post.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(page, "請於開學第一週交回寒假作業。") != null);
        // Opening a post sends two requests, a reading record and an update of the post, and the
        // test waits for both.
        AppTest.waitUntil(() -> requests("oauth_data/record/insert") > 0 && requests("edu_annpush/update") > 0);
        // Of the record requests, the first must carry op_code annpush_viewann.
        assertEquals("annpush_viewann", server.requests().stream().filter(r -> r.path.endsWith("oauth_data/record/insert")).findFirst().get().para.optString("op_code"));

        ModuleHome.click(ModuleHome.body(post, R.id.likeBtn));
        // The like request is found by its method parameter rather than by its path, and it must
        // name the opened post d-1.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "setLiked".equals(r.para.optString("method"))));
        assertEquals("d-1", server.requests().stream().filter(r -> "setLiked".equals(r.para.optString("method"))).findFirst().get().para.optString("detail_uuid"));
    }

    /** Searching posts by a keyword. */
    @Test
    public void searchesPosts() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        ModuleHome.click(tab.getView().findViewById(R.id.searchBtn));
        AppChannelSearchActivity search = next(home, AppChannelSearchActivity.class);
        ((EditText) ModuleHome.body(search, R.id.searchEdit)).setText("園遊會");
        // The keyword was typed just before the click; the wait below checks that exactly this
        // text was sent as the keyword.
        ModuleHome.click(ModuleHome.body(search, R.id.searchBtn));
        RecyclerView found = ModuleHome.body(search, R.id.listRecycle);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "園遊會".equals(r.para.optString("keyword"))));
        // The result list may have no adapter until the first response, hence the null check
        // before counting.
        AppTest.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
        assertTrue(ModuleHome.texts(ScreenViews.bound(found, 0)).contains("校慶園遊會"));
    }

    /** A channel manager sees the pending editor applications on the tab and opens them from there. */
    @Test
    public void pendingApplicationsAreShownAndOpen() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        // The pending line may appear after the tab itself has loaded, so it is awaited before the
        // tap.
        AppTest.waitUntil(() -> ModuleHome.find(tab.getView(), "您有 1位頻道小編 / 0位訊息審核人員 待審核 >") != null);
        ModuleHome.tap(tab.getView(), "您有 1位頻道小編 / 0位訊息審核人員 待審核 >");
        // Only the launched screen's class is checked; the application screen itself is not built
        // here.
        assertEquals(AppChannelApplyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A page number too large to count is refused like an empty one, and the page dialog stays. */
    @Test
    public void overlongPageNumberIsRefused() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有頻道");
        // The page dialog is opened only after the channel list has loaded its two rows.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        ModuleHome.click(tab.getView().findViewById(R.id.pageText));
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) page.findViewById(R.id.pageEdit)).setText("99999999999");
        // Eleven digits exceed the largest int, 2147483647, which has ten, so this entry cannot be
        // read as an int page number.
        ScreenViews.touchAt(page, page.findViewById(R.id.confirmBtn));
        // The refusal shows the same toast as an empty entry, and the next assertion requires the
        // dialog to stay open.
        assertEquals("請輸入頁數", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isShowing());
    }

    /** A reviewer passes a pending post. */
    @Test
    public void approvesAPendingPost() {
        HomePageNewActivity home = ModuleHome.home(server, "t0001");
        AppChannelFragment tab = openTab(home);
        // The reviewer line counts one pending post, which the review list below must also show.
        AppTest.waitUntil(() -> ModuleHome.find(tab.getView(), "您有 1則訊息待審核 >") != null);
        ModuleHome.tap(tab.getView(), "您有 1則訊息待審核 >");
        AppChannelReviewActivity review = next(home, AppChannelReviewActivity.class);
        RecyclerView pending = ModuleHome.body(review, R.id.listRecycle);
        AppTest.waitUntil(() -> pending.getAdapter().getItemCount() == 1);
        ModuleHome.tap(pending, "校慶園遊會");
        AppChannelDetailActivity post = ScreenViews.next(review, AppChannelDetailActivity.class);
        // The confirm button is clicked only once it has become visible on the post screen.
        AppTest.waitUntil(() -> ModuleHome.body(post, R.id.confirmBtn).getVisibility() == View.VISIBLE);
        ModuleHome.click(ModuleHome.body(post, R.id.confirmBtn));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "approve".equals(r.para.optString("method"))));
        SchoolServer.Request approve = server.requests().stream().filter(r -> "approve".equals(r.para.optString("method"))).findFirst().get();
        assertEquals("d-2", approve.para.optString("detail_uuid"));
        // Approval is sent with status 1 for d-2, the post opened from the review list.
        assertEquals("1", approve.para.optString("status"));
    }

    /**
     * Opens the all-channels list, taps the first channel and returns that channel's screen once
     * its post button is visible.
     */
    private AppChannelListActivity openChannel(HomePageNewActivity home) {
        AppChannelFragment tab = openTab(home);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        ModuleHome.tap(ModuleHome.body(home, R.id.modeltabLayout), "所有頻道");
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && ModuleHome.texts(ScreenViews.bound(list, 0)).contains("青山國小教務處"));
        ModuleHome.tap(list, "青山國小教務處");
        AppChannelListActivity channel = next(home, AppChannelListActivity.class);
        AppTest.waitUntil(() -> ModuleHome.body(channel, R.id.postBtn).getVisibility() == View.VISIBLE);
        return channel;
    }

    /** An editor of the school's channel publishes a post; title and content are required. */
    @Test
    public void publishesAPostToTheChannel() {
        AppChannelListActivity channel = openChannel(ModuleHome.home(server, "t0001"));
        ModuleHome.click(ModuleHome.body(channel, R.id.postBtn));
        AppChannelEditActivity edit = ScreenViews.next(channel, AppChannelEditActivity.class);
        // The edit screen receives the channel as its channel_uuid extra, c-1.
        assertEquals("c-1", edit.getIntent().getStringExtra("channel_uuid"));
        AppTest.waitUntil(() -> true);

        // Sending with both fields empty must stop at the title check first; content is checked
        // only once a title exists.
        ModuleHome.click(ModuleHome.body(edit, R.id.sendBtn));
        assertEquals("請輸入標題", ShadowToast.getTextOfLatestToast());
        ((EditText) ModuleHome.body(edit, R.id.nameEdit)).setText("期末考時程");
        ModuleHome.click(ModuleHome.body(edit, R.id.sendBtn));
        assertEquals("請輸入內容", ShadowToast.getTextOfLatestToast());
        ((EditText) ModuleHome.body(edit, R.id.contentEdit)).setText("期末考訂於一月十五日起舉行。");
        ModuleHome.click(ModuleHome.body(edit, R.id.sendBtn));
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        org.json.JSONObject stored = server.rows("edu_annpush").stream().filter(r -> "期末考時程".equals(r.optString("title"))).findFirst().get();
        // A post stored from the edit screen has status 2 and belongs to channel c-1.
        assertEquals("2", stored.optString("status"));
        assertEquals("c-1", stored.optString("channel_uuid"));
        // A successful send also finishes the edit screen.
        assertTrue(edit.isFinishing());
    }

    /** The channel's manager accepts an editor's application. */
    @Test
    public void acceptsAnEditorsApplication() {
        AppChannelListActivity channel = openChannel(ModuleHome.home(server, "t0001"));
        ModuleHome.click(ModuleHome.toolbar(channel, R.id.manageBtn));
        // The manage button opens a menu in its own window, so the entry is tapped in the topmost
        // window.
        ModuleHome.tap(ModuleHome.topWindow(), "管理小編");
        AppChannelApplyActivity apply = ScreenViews.next(channel, AppChannelApplyActivity.class);
        View page = apply.getWindow().getDecorView();
        AppTest.waitUntil(() -> ModuleHome.find(page, "青山國小 陳美玲") != null);
        // Confirms with the button inside the applicant's row, found by school and name, rather
        // than by tapping the row.
        ModuleHome.tapInRow(ModuleHome.body(apply, R.id.listRecycle), "青山國小 陳美玲", R.id.confirmBtn);
        AppTest.waitUntil(() -> "審核完畢".equals(ShadowToast.getTextOfLatestToast()));
        SchoolServer.Request accept = server.requests().stream().filter(r -> r.path.endsWith("manager/update")).findFirst().get();
        assertEquals("m-1", accept.para.optString("uuid"));
        // Acceptance sends status 1 for the application m-1 through manager/update.
        assertEquals("1", accept.para.optString("status"));
    }

    /**
     * The frequent send-to groups; a group of the school's homeroom teachers is
     * the older group is deleted, then a group of the school's homeroom teachers added. Nothing offers this screen in the app: the channel's
     * menu (AppChannelListActivity.onConfirm) never adds its item 0, so the test starts it with
     * the intent that item's handler sends (no extras).
     */
    @Test
    public void managesSendToGroups() throws Exception {
        ModuleHome.home(server, "t0001");
        AppChannelGroupListActivity groups = Robolectric.buildActivity(AppChannelGroupListActivity.class, new Intent()).setup().get();
        RecyclerView list = ModuleHome.body(groups, R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The row's texts, joined as ModuleHome.texts joins them, give the group's name followed
        // by its recipients.
        assertEquals("一年級家長 | 家長 一年級", ModuleHome.texts(ScreenViews.bound(list, 0)));

        ModuleHome.tapInRow(list, "一年級家長", R.id.delBtn);
        // Deletion asks first; pressing the dialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the delete request and the emptied list, so the list check is not made
        // before the deletion has reached the server.
        AppTest.waitUntil(() -> requests("group/delete") > 0 && list.getAdapter().getItemCount() == 0);
        assertEquals("g-1", server.requests().stream().filter(r -> r.path.endsWith("group/delete")).findFirst().get().para.optString("uuid"));

        ModuleHome.click(ModuleHome.body(groups, R.id.addBtn));
        // The add screen is started for a result, and building it from that intent lets its
        // RESULT_OK be checked at the end.
        ShadowActivity.IntentForResult add = shadowOf(groups).getNextStartedActivityForResult();
        AppChannelGroupEditActivity edit = Robolectric.buildActivity(AppChannelGroupEditActivity.class, add.intent).setup().get();
        // The edit screen requests its options from oauth_data/option; the person dialog is opened
        // only after that request.
        AppTest.waitUntil(() -> requests("oauth_data/option") > 0);
        AppTest.waitUntil(() -> true);
        ((EditText) ModuleHome.body(edit, R.id.nameEdit)).setText("導師群組");
        ModuleHome.click(ModuleHome.body(edit, R.id.addBtn));
        AlertDialog person = ShadowAlertDialog.getLatestAlertDialog();
        ModuleHome.tap(person.getWindow().getDecorView(), "教師");
        ((android.widget.Spinner) person.findViewById(R.id.spinner)).setSelection(1);
        // The spinner's second entry was picked before adding, and it is stored below as pos_id
        // 11.
        person.findViewById(R.id.addBtn).performClick();
        // Adding in the dialog puts one recipient on the edit screen's list before the group is
        // saved.
        assertEquals(1, ((RecyclerView) ModuleHome.body(edit, R.id.recyclerView)).getAdapter().getItemCount());
        ModuleHome.click(ModuleHome.body(edit, R.id.confirmBtn));
        AppTest.waitUntil(edit::isFinishing);
        org.json.JSONObject stored = server.rows("group").stream().filter(r -> "導師群組".equals(r.optString("group_name"))).findFirst().get();
        assertEquals("tea", stored.getJSONArray("sendto").getJSONObject(0).optString("role"));
        // The stored recipient has role tea and pos_id 11, the teacher role and spinner entry
        // chosen above.
        assertEquals("11", stored.getJSONArray("sendto").getJSONObject(0).optString("pos_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }
}
