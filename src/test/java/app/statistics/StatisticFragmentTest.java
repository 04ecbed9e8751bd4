/*
 * Robolectric tests of the home page's statistics and big-data tabs and the chart, table and
 * settings screens they open, run against a statistic server. homeTab signs in as t0001 and
 * switches to the tab, settling after each step. Each test then follows one path by clicking views
 * and builds the next screen from the intent the click started. It checks both the views and the
 * requests the server recorded.
 */
package app.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.statistic.Statistic2Activity;
import tw.com.gartavan.app.scss12.schapp.models.statistic.StatisticBarListActivity;
import tw.com.gartavan.app.scss12.schapp.models.statistic.StatisticSettingActivity;

/**
 * server, read by every test, is inherited from StandInTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticFragmentTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("statistic");
    }

    /** The home page of a teacher of a test school, with its tab TAB chosen. */
    private HomePageNewActivity homeTab(String tab) {
        HomePageNewActivity home = ModuleTestKit.home(server, "t0001");
        // Settling after sign-in and again after the tap lets the tab's fragment be in place when
        // the caller looks for it.
        ModuleTestKit.settle();
        ModuleHome.tap(home.findViewById(R.id.switchTabLayout), tab);
        ModuleTestKit.settle();
        return home;
    }

    /** The statistics tab shows the group's figures; a figure opens its chart. */
    @Test
    public void statisticsTabShowsFiguresAndOpensChart() {
        HomePageNewActivity home = homeTab("統計");
        View page = home.findViewById(R.id.container);
        AppTest.waitUntil(() -> ModuleHome.find(page, "今日出席率") != null);
        assertNotNull(ModuleHome.find(page, "學生出勤"));
        // The group query must carry county 10007.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("bigdata/group/select")
                && "10007".equals(r.para.optString("county"))));
        // Clicks the layout inside the first figure row, which is what starts the chart.
        ModuleHome.click(ModuleTestKit.row(home.findViewById(R.id.statisticRecyclerView), 0).findViewById(R.id.layout));
        Intent chart = shadowOf(home).getNextStartedActivity();
        assertEquals(Statistic2Activity.class.getName(), chart.getComponent().getClassName());
        // The chart intent carries the figure's query_id, which is 11 for the first row.
        assertEquals(11, chart.getIntExtra("query_id", 0));
    }

    /** The big-data tab opens the school's dashboard signed in with the user's token. */
    @Test
    public void bigDataTabOpensDashboard() {
        HomePageNewActivity home = homeTab("大數據");
        WebView web = home.findViewById(R.id.webViewSub);
        assertTrue(SchoolApp.getInstance().getTargetUrlBase().startsWith("http://127.0.0.1:18080/"));
        // The dashboard URL is the target base, the index page path, the current access token and
        // the school number, in that order.
        assertEquals(String.format("%sjsp/app-bigdata/index.jsp?acc_tok=%s&schno=079990", SchoolApp.getInstance().getTargetUrlBase(),
                SchoolApp.getInstance().getAccessToken()), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * In a figure's chart, a table row with a link opens that row's own table, which
     * the server fills for the link's query.
     */
    @Test
    public void chartRowOpensItsTable() {
        HomePageNewActivity home = homeTab("統計");
        AppTest.waitUntil(() -> ModuleHome.find(home.findViewById(R.id.container), "今日出席率") != null);
        ModuleHome.click(ModuleTestKit.row(home.findViewById(R.id.statisticRecyclerView), 0).findViewById(R.id.layout));
        Statistic2Activity chart = Robolectric.buildActivity(Statistic2Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView content = chart.findViewById(R.id.recyclerView);
        // Row 2 of the chart holds the table; the wait lasts until the linechart request is seen
        // and the row's inner bar list has both rows.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "linechart".equals(r.para.optString("type")))
                && ModuleTestKit.row(content, 2) != null
                && ((RecyclerView) ModuleTestKit.row(content, 2).findViewById(R.id.barRecyclerView)).getAdapter().getItemCount() == 2);
        RecyclerView bars = ModuleTestKit.row(content, 2).findViewById(R.id.barRecyclerView);
        // Linked rows end in ▶, so the searched text includes it.
        View linked = ModuleHome.find(bars, "一年級▶");
        ModuleHome.click(linked);
        Intent table = shadowOf(chart).getNextStartedActivity();
        assertEquals(StatisticBarListActivity.class.getName(), table.getComponent().getClassName());
        StatisticBarListActivity list = Robolectric.buildActivity(StatisticBarListActivity.class, table).setup().get();
        TextView title = list.findViewById(R.id.titleText);
        AppTest.waitUntil(() -> "一年級各班出席".equals(title.getText().toString()));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The class row may be either of the two, so both rows' texts are joined before searching,
        // and they also form the failure message.
        assertTrue(ModuleHome.texts(ModuleTestKit.row(rows, 0)) + " " + ModuleHome.texts(ModuleTestKit.row(rows, 1)),
                (ModuleHome.texts(ModuleTestKit.row(rows, 0)) + ModuleHome.texts(ModuleTestKit.row(rows, 1))).contains("一年二班 | 27 | 0"));
        // The row's table is fetched with a bar request for grade 1, the linked grade.
        assertEquals("1", server.requests().stream().filter(r -> "bar".equals(r.para.optString("type"))).findFirst().get().para.optString("grade"));
    }

    /** The settings of the statistics tab; a card is added to an editable group. */
    @Test
    public void settingsAddACardToTheGroup() throws Exception {
        HomePageNewActivity home = homeTab("統計");
        AppTest.waitUntil(() -> ModuleHome.find(home.findViewById(R.id.container), "今日出席率") != null);
        ModuleHome.click(home.findViewById(R.id.statisticSettingBtn));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(StatisticSettingActivity.class.getName(), open.getComponent().getClassName());
        StatisticSettingActivity setting = Robolectric.buildActivity(StatisticSettingActivity.class, open).setup().get();
        RecyclerView cards = setting.findViewById(R.id.recyclerView);
        // The add dialog is opened only after both cards are listed and the query definitions have
        // been requested.
        AppTest.waitUntil(() -> cards.getAdapter().getItemCount() == 2
                && server.requests().stream().anyMatch(r -> r.path.endsWith("dw_query_def/select")));
        assertEquals("長按移動卡片調整順序", ((TextView) setting.findViewById(R.id.hintText)).getText().toString());
        ModuleHome.click(setting.findViewById(R.id.newBtn));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without changing the spinner adds its preselected card, which is sent below
        // as query_id 13.
        assertEquals("本月獎勵人次", ((Spinner) add.findViewById(R.id.cardSpinner)).getSelectedItem());
        add.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("group_rel/insert")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("group_rel/insert")).findFirst().get().para;
        // The insert targets group 1 with a single item whose query_id is 13, and the server then
        // holds exactly one group_rel row.
        assertEquals(1, sent.optInt("group_id"));
        assertEquals(13, sent.getJSONArray("items").getJSONObject(0).optInt("query_id"));
        assertEquals(1, server.rows("group_rel").size());
    }
}
