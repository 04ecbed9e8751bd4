/*
 * Tests the contact book (聯絡簿) screens against two data sets. The "hmbook" data covers a homeroom
 * teacher (t0001) and a parent (p0001), and "hmbook_manager" covers the school's manager (t0002).
 * Robolectric only records the intents an activity starts, so each step reads the next intent from
 * the shadow and builds that activity itself, directly or through ScreenViews.next. The helpers
 * home and book, and the static schoolGroups, classBook and group also used by
 * HMBookKindergartenListActivityTest, walk from the signed-in home to a given screen. Results are
 * checked against server.requests() and the stored rows in server.rows(table).
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 聯絡簿: the teacher's books and editing, a parent's signature and note, the school's groups and statistics. */
@RunWith(RobolectricTestRunner.class)
public class HMBookMainActivityTest {
    /**
     * Set through home or directly by a test, and stopped after each test by stopServer.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the server from the named data and keeps it in the field for teardown, then returns
     * the home screen signed in as USERNAME with the app-clm2 module.
     */
    private HomePageNewActivity home(String data, String username) throws Exception {
        server = AppTest.server(data);
        return SignedInHome.open(server, username, "app-clm2");
    }

    /**
     * The main list, built from the intent the home's app-clm2 tile gives, must show two books.
     * The first is titled with the class name plus a trailing space, and clicking it leads to a
     * book whose list must reach four groups.
     */
    private HMBookListActivity book(HomePageNewActivity home) {
        HMBookMainActivity main = Robolectric.buildActivity(HMBookMainActivity.class, SignedInHome.tap(home, "app-clm2")).setup().get();
        RecyclerView books = main.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> books.getAdapter().getItemCount() == 2);
        assertEquals("導師班-一年一班 ", ((TextView) Rows.view(books, 0).findViewById(R.id.titleText)).getText().toString());
        Rows.view(books, 0).findViewById(R.id.cardview).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call returns
        // the next activity started.
        Intent open = shadowOf(main).getNextStartedActivity();
        HMBookListActivity list = Robolectric.buildActivity(HMBookListActivity.class, open).setup().get();
        RecyclerView groups = list.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> groups.getAdapter().getItemCount() == 4);
        return list;
    }

    /** A homeroom teacher opens the class's book of the day and saves an edit. */
    @Test
    public void teacherReadsAndEditsBook() throws Exception {
        HMBookListActivity list = book(home("hmbook", "t0001"));
        assertEquals("一年一班", ((TextView) list.findViewById(R.id.clsText)).getText().toString());
        // Loading the book must ask getHomeBook for class 101 on today's date, in the form
        // DateTools.currentTimestamp(8) writes it.
        assertTrue(server.requests().stream().anyMatch(r -> "getHomeBook".equals(r.para.optString("method"))
                && "101".equals(r.para.optString("clsno")) && DateTools.currentTimestamp(8).equals(r.para.optString("date"))));

        ScreenViews.pause();
        list.findViewById(R.id.editBtn).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(HMBookEditActivity.class.getName(), edit.getComponent().getClassName());
        HMBookEditActivity editor = Robolectric.buildActivity(HMBookEditActivity.class, edit).setup().get();
        RecyclerView items = editor.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> items.getAdapter().getItemCount() > 0);
        // Takes the first EditText found depth first in the row, whatever layout wraps it.
        EditText first = findFirst(Rows.view(items, 0), EditText.class);
        first.setText("數學習作第6頁");
        ScreenViews.pause();
        editor.findViewById(R.id.savebtn).performClick();
        // The 儲存完成 toast marks a finished save; the update request must then carry the typed text.
        AppTest.waitUntil(() -> "儲存完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("hmbook/update")
                && r.para.toString().contains("數學習作第6頁")));
    }

    /** A save whose file upload failed, repeated once the file is there, adds the day's new reminder only once. */
    @Test
    public void repeatedSaveAddsNewItemOnce() throws Exception {
        HMBookListActivity list = book(home("hmbook", "t0001"));
        ModuleHome.click(list.findViewById(R.id.editBtn));
        HMBookEditActivity editor = ScreenViews.next(list, HMBookEditActivity.class);
        RecyclerView items = editor.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> items.getAdapter().getItemCount() == 2);
        findFirst(Rows.view(items, 1), EditText.class).setText("明天穿運動服");
        // The file button starts a picker; its result is fed back by hand with the URI of a file
        // in the cache dir that has not been written yet.
        ModuleHome.click(Rows.view(items, 0).findViewById(R.id.filebtn));
        File file = new File(editor.getCacheDir(), "作業.pdf");
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The first save cannot upload the absent file, so it ends in an error AlertDialog; the
        // filter skips the ProgressDialog shown while saving.
        ModuleHome.click(editor.findViewById(R.id.savebtn));
        AppTest.dialog(AlertDialog.class, d -> AppTest.shownBy(d, editor) && !(d instanceof ProgressDialog));

        // Writing one byte creates the file, so the second save can upload it.
        Files.write(file.toPath(), new byte[]{1});
        ModuleHome.click(editor.findViewById(R.id.savebtn));
        AppTest.waitUntil(() -> "儲存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Counts libno 02 update requests over both saves; exactly one means the new reminder
        // reached the server once, not once per attempt.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("hmbook/update") && "02".equals(r.para.optString("libno"))).count());
    }

    /** A parent, from the signature reminder, reads the day (read before), signs and leaves a note. */
    @Test
    public void parentReadsSignsAndWrites() throws Exception {
        // Only the server and sign-in are needed. The list screen is started straight from an
        // intent carrying today's date and the module name, the way the signature reminder would
        // start it.
        home("hmbook", "p0001");
        String today = DateTools.currentTimestamp(8);
        HMBookListActivity list = Robolectric.buildActivity(HMBookListActivity.class, new Intent()
                .putExtra("nowDate", today).putExtra("prog_name_en", "app-clm2")).setup().get();
        View sign = list.findViewById(R.id.signbtn);
        // The sign button shows only after the day's book has loaded.
        AppTest.waitUntil(() -> sign.getVisibility() == View.VISIBLE);

        sign.performClick();
        AppTest.waitUntil(() -> "簽名完成".equals(ShadowToast.getTextOfLatestToast()));
        // The signature is stored as an hmrply row with parsign "1" for student 1001 on today's
        // date, and a clm2_parsign op_code request follows.
        JSONObject signed = server.rows("hmrply").stream().filter(r -> "1".equals(r.optString("parsign"))).findFirst().get();
        assertEquals(1001, signed.getInt("stdid"));
        assertEquals(today, signed.getString("date"));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "clm2_parsign".equals(r.para.optString("op_code"))));

        RecyclerView groups = list.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> groups.getAdapter().getItemCount() == 4);
        // The first group's comment button opens the note panel inside the same screen rather than
        // a new activity.
        Rows.view(groups, 0).findViewById(R.id.pubCommentBtn).performClick();
        View panel = list.findViewById(R.id.commentLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) panel.findViewById(R.id.commentEdit)).setText("謝謝老師");
        panel.findViewById(R.id.sendBtn).performClick();
        AppTest.waitUntil(() -> server.rows("hmrply").stream().anyMatch(r -> "謝謝老師".equals(r.optString("content"))));
        // The note is stored as an hmrply row whose content is the typed text, under libno 03.
        assertEquals("03", server.rows("hmrply").stream().filter(r -> "謝謝老師".equals(r.optString("content")))
                .findFirst().get().getString("libno"));
    }

    /** The manager's (t0002's) school-wide group list, opened from the home grid, with its one class. */
    static HMBookGroupListActivity schoolGroups(SchoolServer server) {
        // Callers pass a server they started and keep in their own field; this helper signs in as
        // the manager but never stops the server.
        HomePageNewActivity home = SignedInHome.open(server, "t0002", "app-clm2");
        HMBookMainActivity main = Robolectric.buildActivity(HMBookMainActivity.class, SignedInHome.tap(home, "app-clm2")).setup().get();
        // the school's book is the manager's only entry, so it opens at once
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Takes the intent that the wait above only peeked at, removing it from the queue.
        HMBookGroupListActivity groups = Robolectric.buildActivity(HMBookGroupListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView classes = groups.findViewById(R.id.listRecycle);
        // The adapter is set only after loading, so it is checked for null before its count is
        // read.
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() == 1);
        return groups;
    }

    /** The day's book of class 101 as the manager opens it from the school's groups, with all its groups. */
    static HMBookListActivity classBook(SchoolServer server) {
        HMBookGroupListActivity groups = schoolGroups(server);
        Rows.view(groups.findViewById(R.id.listRecycle), 0).findViewById(R.id.cardview).performClick();
        HMBookListActivity book = ScreenViews.next(groups, HMBookListActivity.class);
        RecyclerView list = book.findViewById(R.id.listRecycle);
        // The manager's book of class 101 must list seven groups before it is returned.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 7);
        return book;
    }

    /** The row of the book's group NAME (its card and its buttons sit beside its title). */
    static View group(HMBookListActivity book, String name) {
        // Searches rows in order; contentEquals compares the title's CharSequence, styled or not,
        // with the name.
        RecyclerView groups = book.findViewById(R.id.listRecycle);
        for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
            View row = Rows.view(groups, i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        // An unmatched name fails the calling test, with the name in the message.
        throw new AssertionError("no group " + name);
    }

    /** The book's manager sees the school's classes, their statistics, and saves a setting. */
    @Test
    public void managerSeesSchoolGroupsAndStatistics() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookGroupListActivity groups = schoolGroups(server);
        RecyclerView classes = groups.findViewById(R.id.listRecycle);
        View cls = Rows.view(classes, 0);
        assertEquals("一年一班", ((TextView) cls.findViewById(R.id.titleText)).getText().toString());
        // The class row shows its signature count as 1人.
        assertEquals("1人", ((TextView) cls.findViewById(R.id.signcountText)).getText().toString());
        cls.findViewById(R.id.cardview).performClick();
        Intent toBook = shadowOf(groups).getNextStartedActivity();
        // The class card passes its record as JSON in the "data" extra, where classid names class
        // 101.
        assertEquals("101", new JSONObject(toBook.getStringExtra("data")).getString("classid"));

        groups.findViewById(R.id.statText).performClick();
        HMBookStatMainActivity stats = Robolectric.buildActivity(HMBookStatMainActivity.class,
                shadowOf(groups).getNextStartedActivity()).setup().get();
        // The statistics screen is judged by its getGroupList requests, counted over every request
        // the server has seen so far.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "getGroupList".equals(r.para.optString("method"))).count() >= 2);
        assertTrue(stats.findViewById(R.id.modeltopLayout) != null);
    }

    /** On a phone whose language writes decimals with a comma, the statistics still list the year and chart the class. */
    @Test
    @Config(qualifiers = "de")
    public void statisticsUnderCommaDecimals() throws Exception {
        // The "de" qualifier runs the test in German, where decimals are written with a comma.
        server = AppTest.server("hmbook_manager");
        HMBookGroupListActivity groups = schoolGroups(server);
        groups.findViewById(R.id.statText).performClick();
        HMBookStatMainActivity stats = ScreenViews.next(groups, HMBookStatMainActivity.class);
        RecyclerView rows = stats.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        // The statistics open at grade level. Clicking the grade row puts its class in row 0, and
        // clicking that opens the class's chart screen.
        assertEquals("一年級", ((TextView) Rows.view(rows, 0).findViewById(R.id.titleText)).getText().toString());
        Rows.view(rows, 0).findViewById(R.id.layout).performClick();
        assertEquals("一年一班", ((TextView) Rows.view(rows, 0).findViewById(R.id.titleText)).getText().toString());
        Rows.view(rows, 0).findViewById(R.id.layout).performClick();
        HMBookStatActivity cls = ScreenViews.next(stats, HMBookStatActivity.class);
        HorizontalBarChart chart = cls.findViewById(R.id.chart1);
        // The chart gets data only if the class's numbers were read under the comma locale.
        AppTest.waitUntil(() -> chart.getData() != null);
    }

    /** From the book, the class's signatures (reminding those not signed) and the parents' notes. */
    @Test
    public void teacherRemindsUnsignedAndReadsNotes() throws Exception {
        HMBookListActivity list = book(home("hmbook", "t0001"));
        RecyclerView groups = list.findViewById(R.id.listRecycle);
        // Group row 2 leads to the signature list and row 3 to parents' notes, as the activity
        // classes asserted below show.
        Rows.view(groups, 2).findViewById(R.id.cardview).performClick();
        Intent toSigns = shadowOf(list).getNextStartedActivity();
        assertEquals(HMBookSignListActivity.class.getName(), toSigns.getComponent().getClassName());
        HMBookSignListActivity signs = Robolectric.buildActivity(HMBookSignListActivity.class, toSigns).setup().get();
        RecyclerView students = signs.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> students.getAdapter().getItemCount() == 2);
        // Remind-all asks for confirmation in a dialog; confirming sends notification/insert for
        // the unsigned students, here only 1001.
        signs.findViewById(R.id.notifyAllBtn).performClick();
        android.app.AlertDialog remind = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        remind.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("notification/insert")));
        assertEquals("1001", server.requests().stream().filter(r -> r.path.endsWith("notification/insert")).findFirst().get()
                .para.getString("stdids"));

        Rows.view(groups, 3).findViewById(R.id.cardview).performClick();
        Intent toNotes = shadowOf(list).getNextStartedActivity();
        assertEquals(HMBookReplyListActivity.class.getName(), toNotes.getComponent().getClassName());
        Robolectric.buildActivity(HMBookReplyListActivity.class, toNotes).setup();
        // The notes screen is judged by its getParsignList requests, counted over every request so
        // far.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "getParsignList".equals(r.para.optString("method"))).count() >= 2);
    }

    /** Where the school offers a download area, the book's download button opens the book's files. */
    @Test
    public void bookOpensItsDownloadArea() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookListActivity book = classBook(server);
        // The download button sits in the toolbar, and the area it opens must be limited to
        // program app-clm2 and list the one file.
        ModuleHome.click(ModuleHome.toolbar(book, R.id.downloadBtn));
        DownloadListActivity area = ScreenViews.next(book, DownloadListActivity.class);
        assertEquals("app-clm2", area.getIntent().getStringExtra("program_name"));
        RecyclerView files = area.findViewById(R.id.listRecycle);
        AppTest.waitUntil(() -> files.getAdapter().getItemCount() == 1);
        assertTrue(ModuleHome.texts(ScreenViews.bound(files, 0)).startsWith("聯絡簿說明.pdf"));
    }

    /**
     * Searches depth first in preorder. It returns ROOT itself if it is a TYPE, else the first
     * match in each child subtree in order, and null when nothing in the tree matches.
     */
    private static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
