/*
 * Covers the score module, "web-scoremgt", across several accounts and two data sets. Unlike the
 * other module tests here, it runs its own server: home() builds one from a named data directory,
 * keeps it in the field and opens a signed-in home page, and the @After method stops it. Staff go
 * from the class list to report-card statistics per class and per student. Parents switch between
 * tabs with tapTag, and the report-card download is caught through Uploads. spread() chains the
 * main screen, the student average and the class statistic for one row of the term-score tab.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtLearnRecordListStudentDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Uploads;

/** 成績查詢: staff class lists and report-card statistics; a parent's scores, report card and averages. */
@RunWith(RobolectricTestRunner.class)
public class ScoremgtClassListActivityTest {
    /**
     * Each test sets this first. stopServer stops only whichever server is current, so a test that
     * replaces it must stop the earlier one itself.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the server from the named data directory and returns the home page signed in as
     * username, with the score module available.
     */
    private HomePageNewActivity home(String data, String username) throws Exception {
        server = AppTest.server(data);
        return SignedInHome.open(server, username, "web-scoremgt");
    }

    /** The grades manager opens a class, sees its report-card downloads and opens a student. */
    @Test
    public void managerOpensClassAndStudent() throws Exception {
        HomePageNewActivity home = home("scoremgt", "t0002");
        // tap returns the intent that the module's home tile fires, and the class list is built
        // from it.
        ScoremgtClassListActivity list = Robolectric.buildActivity(ScoremgtClassListActivity.class,
                SignedInHome.tap(home, "web-scoremgt")).setup().get();
        RecyclerView grid = list.findViewById(R.id.listRecycle);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Opening a class replaces the list with its students, so the count stays 2.
        Rows.view(grid, 0).findViewById(R.id.textLayout).performClick();

        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("七年一班 1號 林小華", ((TextView) Rows.view(grid, 0).findViewById(R.id.search_itemText1)).getText().toString());
        TextView stat = list.findViewById(R.id.tv_score);
        // The report-card status loads asynchronously after the class opens.
        AppTest.waitUntil(() -> stat.getText().toString().contains("已產生成績單"));
        list.findViewById(R.id.linear_score).performClick();
        // The statistics link passes the opened class's id, "701".
        assertEquals("701", shadowOf(list).getNextStartedActivity().getStringExtra("classid"));

        Rows.view(grid, 1).findViewById(R.id.search_itemLayout1).performClick();
        Intent student = shadowOf(list).getNextStartedActivity();
        assertEquals(ScoremgtMainNewActivity.class.getName(), student.getComponent().getClassName());
        assertEquals(1002, student.getIntExtra("stdid", 0));
    }

    /** The school's report-card statistics, per class and per student. */
    @Test
    public void reportCardStatisticsBySchoolClassStudent() throws Exception {
        HomePageNewActivity home = home("scoremgt", "t0002");
        ScoremgtClassListActivity list = Robolectric.buildActivity(ScoremgtClassListActivity.class,
                SignedInHome.tap(home, "web-scoremgt")).setup().get();
        TextView stat = list.findViewById(R.id.tv_score);
        // The school-wide tally shows one class with report cards generated and one without.
        AppTest.waitUntil(() -> stat.getText().toString().contains("已產生班級1班 未產生班級1班"));
        list.findViewById(R.id.linear_score).performClick();

        ScoremgtPaperClsActivity classes = Robolectric.buildActivity(ScoremgtPaperClsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView rows = classes.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        Rows.view(rows, 0).findViewById(R.id.layout).performClick();

        ScoremgtPaperStdActivity students = Robolectric.buildActivity(ScoremgtPaperStdActivity.class,
                shadowOf(classes).getNextStartedActivity()).setup().get();
        RecyclerView stdRows = students.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> stdRows.getAdapter().getItemCount() == 2);
        View first = Rows.view(stdRows, 0);
        assertEquals("七年一班 1號 林小華", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // The first student's line begins with the download count, 2, followed by the parent who
        // downloaded. The second student has none.
        assertTrue(((TextView) first.findViewById(R.id.tv_content)).getText().toString().startsWith("下載2次 家長林媽媽"));
        assertEquals("尚未下載", ((TextView) Rows.view(stdRows, 1).findViewById(R.id.tv_content)).getText().toString());
        // The student request of type getstds names class 701 under the key targe_cls, spelled as
        // the request sends it.
        JSONObject asked = server.requests().stream().filter(r -> "getstds".equals(r.para.optString("type"))).findFirst().get().para;
        assertEquals("701", asked.getJSONObject("targe_cls").getString("classid"));
    }

    /** A parent sees the child's usual scores, opens one, and downloads the report card. */
    @Test
    public void parentSeesScoresAndDownloadsReportCard() throws Exception {
        HomePageNewActivity home = home("scoremgt", "p0001");
        // Seeds a report-card file for pupil 1001 with the given bytes, so the download later has
        // something to fetch.
        Uploads.seed(server, "web-scoremgt", "scoremgt_online_paper_download",
                new JSONObject().put("id", 7).put("stdid", 1001), "113-1.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        // The returned stream receives whatever the app saves as a download, and the test compares
        // it with the seeded bytes.
        ByteArrayOutputStream saved = Uploads.catchDownload(home);
        Intent open = SignedInHome.tap(home, "web-scoremgt");
        assertEquals(ScoremgtMainNewActivity.class.getName(), open.getComponent().getClassName());
        ScoremgtMainNewActivity main = Robolectric.buildActivity(ScoremgtMainNewActivity.class, open).setup().get();
        assertEquals("林小華", ((TextView) main.findViewById(R.id.nameText)).getText().toString());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // a date header and the quiz
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        View quiz = Rows.view(list, 1);
        assertEquals("第一次小考", ((TextView) quiz.findViewById(R.id.titleText)).getText().toString());
        assertEquals("92分", ((TextView) quiz.findViewById(R.id.score)).getText().toString());
        quiz.findViewById(R.id.layout).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(LsnmgtLearnRecordListStudentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The lsn extra is a JSON string, parsed here to read its subject number.
        assertEquals("chi", new JSONObject(detail.getStringExtra("lsn")).getString("subno"));

        tapTag(main, 1);
        // the semester header with its report card, three exams and the semester score
        assertEquals(5, list.getAdapter().getItemCount());
        View semester = Rows.view(list, 0);
        // This semester header offers its report card through paperLayout, and tapping it starts
        // the download.
        assertEquals(View.VISIBLE, semester.findViewById(R.id.paperLayout).getVisibility());
        semester.findViewById(R.id.paperLayout).performClick();
        AppTest.waitUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes equal the seeded ones, so the file went from server to storage
        // unchanged.
        assertEquals("%PDF-1.4", saved.toString("UTF-8"));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.startsWith("oauth_download/service/binary/")));
        // The record insert follows the binary download and is logged later, so the test waits for
        // it.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("edu-point/service/oauth_data/record/insert")));
    }

    /** The child's scores of row ROW of the term-score tab against the class average, then the class's spread of 國語. */
    private ScoremgtClassStatisticActivity spread(HomePageNewActivity home, int row) {
        ScoremgtMainNewActivity main = Robolectric.buildActivity(ScoremgtMainNewActivity.class,
                SignedInHome.tap(home, "web-scoremgt")).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The usual-score tab is waited for before switching tabs, so its load has finished first.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        tapTag(main, 1);
        // Per the five-row term tab, row 4 is the semester score and row 1 the first exam.
        Rows.view(list, row).findViewById(R.id.layout).performClick();

        ScoremgtStudentAverageActivity average = Robolectric.buildActivity(ScoremgtStudentAverageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView subjects = average.findViewById(R.id.listView);
        // A ListView with headers reports a count that includes them, so at least two items beyond
        // the headers must exist.
        AppTest.waitUntil(() -> subjects.getAdapter() != null
                && subjects.getAdapter().getCount() >= subjects.getHeaderViewsCount() + 2);
        // Position headerCount is the first subject row, which the callers expect to be 國語.
        View chinese = subjects.getAdapter().getView(headerCount(subjects), null, subjects);
        chinese.findViewById(R.id.layout).performClick();
        return Robolectric.buildActivity(ScoremgtClassStatisticActivity.class,
                shadowOf(average).getNextStartedActivity()).setup().get();
    }

    /** A semester's scores against the class average, then the class's spread for a subject. */
    @Test
    public void parentComparesSemesterWithClass() throws Exception {
        ScoremgtClassStatisticActivity spread = spread(home("scoremgt", "p0001"), 4);
        // The comparison with the class asks the server for class 701 with bea "0".
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("web-scoremgt/service/oauth_data/student/select")
                && "701".equals(r.para.optString("clsno")) && "0".equals(r.para.optString("bea"))));
        assertEquals("林小華", ((TextView) spread.findViewById(R.id.nameText)).getText().toString());
        assertTrue(((TextView) spread.findViewById(R.id.seyearText)).getText().toString().endsWith("國語"));
        assertTrue(((ListView) spread.findViewById(R.id.listView)).getAdapter().getCount() > 0);
    }

    /** The first exam's spread, where a classmate was absent (缺考). */
    @Test
    public void parentSeesExamSpreadWithAnAbsentee() throws Exception {
        // Row 1 is the first exam, and its spread must list at least one row beyond the headers
        // despite the absentee.
        ListView bands = spread(home("scoremgt", "p0001"), 1).findViewById(R.id.listView);
        assertTrue(bands.getAdapter().getCount() > headerCount(bands));
    }

    /** A school that keeps no display settings still shows the scores. */
    @Test
    public void averagesWithoutDisplaySettings() throws Exception {
        // Copies the scoremgt data into a temporary directory without niesetallot.json, so the
        // server starts with no display settings.
        Path data = Files.createTempDirectory("scoremgt");
        for (File file : new File("src/test/resources/data/scoremgt").listFiles()) {
            if (!file.getName().equals("niesetallot.json")) Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        // Singletons are cleared before this server starts, because the test builds it directly
        // instead of through AppTest.server.
        AppTest.resetSingletons();
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, data.toFile());
        // There is no assertion. The test passes when every wait inside spread is met without an
        // exception.
        spread(SignedInHome.open(server, "p0001", "web-scoremgt"), 4);
    }

    /** A Yilan parent opens the county's assessment report for the child. */
    @Test
    public void yilanParentOpensAssessmentReport() throws Exception {
        HomePageNewActivity home = home("scoremgt", "p0002");
        ScoremgtMainNewActivity main = Robolectric.buildActivity(ScoremgtMainNewActivity.class,
                SignedInHome.tap(home, "web-scoremgt")).setup().get();
        View detect = main.findViewById(R.id.btn_score_detect);
        // For this account the assessment button is shown.
        assertEquals(View.VISIBLE, detect.getVisibility());
        detect.performClick();
        WebView report = main.findViewById(R.id.webview);
        // The report URL arrives after a request, so the test waits until the web view has loaded
        // something.
        AppTest.waitUntil(() -> shadowOf(report).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, report.getVisibility());
        // The web view becomes visible and loads the report page from the local test server.
        assertEquals("http://127.0.0.1:18080/074601/yilan/assessment_report.html", shadowOf(report).getLastLoadedUrl());
        // The report is opened through a qrcode_sso insert request that carries the report method
        // and the child's idno.
        JSONObject asked = server.requests().stream().filter(r -> r.path.endsWith("qrcode_sso/insert")).findFirst().get().para;
        assertEquals("yilan_assessment_report", asked.getString("method"));
        assertEquals("C100000003", asked.getString("stdidno"));
    }

    /** A homeroom teacher gets the own class's students; a subject teacher is refused. */
    @Test
    public void teacherGetsOwnClassOthersRefused() throws Exception {
        HomePageNewActivity home = home("scoremgt_teacher", "t0001");
        ScoremgtClassListActivity list = Robolectric.buildActivity(ScoremgtClassListActivity.class,
                SignedInHome.tap(home, "web-scoremgt")).setup().get();
        RecyclerView grid = list.findViewById(R.id.listRecycle);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("七年一班 2號 張志明", ((TextView) Rows.view(grid, 1).findViewById(R.id.search_itemText1)).getText().toString());
        // The first server is stopped here, because home() replaces the field and @After stops
        // only the second one.
        server.stop();

        home = home("scoremgt_teacher", "t0003");
        // The activity is only set up, not kept, because the refusal shows as a dialog with the
        // module's eligibility message.
        Robolectric.buildActivity(ScoremgtClassListActivity.class, SignedInHome.tap(home, "web-scoremgt")).setup();
        assertNotNull(SignedInHome.dialog("本功能開放對象：成績管理之管理權、班級導師、家長、學生，謝謝"));
    }

    /**
     * Builds a fresh item view for the tag from the adapter instead of finding it on screen. The
     * click therefore reaches the activity only through a listener set in getView.
     */
    private static void tapTag(android.app.Activity screen, int index) {
        GridView tags = screen.findViewById(R.id.tagListView);
        tags.getAdapter().getView(index, null, tags).findViewById(R.id.tagItemView).performClick();
    }

    private static int headerCount(ListView list) {
        return list.getHeaderViewsCount();
    }
}
