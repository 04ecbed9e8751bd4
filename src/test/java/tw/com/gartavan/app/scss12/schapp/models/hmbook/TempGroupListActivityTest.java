/*
 * Walks the manager from the school's groups to the temperature readings of class 101. It deletes
 * one teacher reading, then records a new one with the chooser's 36.3 choice.
 * TempGroupListActivity shows year rows that expand in place into class rows, and a class row then
 * opens TempReplyListActivity. Each step waits on the list or a toast, since the data arrives from
 * the hmbook_manager server after each screen opens.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;

/** 聯絡簿 體溫量測: the school's temperatures by year and class, and a class's readings. */
@RunWith(RobolectricTestRunner.class)
public class TempGroupListActivityTest {
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The manager goes from the school's years to class 101's readings, deletes one and adds one. */
    @Test
    public void managerDeletesAndAddsTemperatures() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookGroupListActivity groups = HMBookMainActivityTest.schoolGroups(server);
        View temp = groups.findViewById(R.id.tempText);
        // tempText becomes visible only after the groups have loaded, so it is clicked only after
        // that.
        AppTest.waitUntil(() -> temp.getVisibility() == View.VISIBLE);
        temp.performClick();
        TempGroupListActivity years = ScreenViews.next(groups, TempGroupListActivity.class);
        RecyclerView list = years.findViewById(R.id.listRecycle);
        // The single year row reads 一年級, with 1 of 2 readings done by the teacher.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1
                && ModuleHome.texts(Rows.view(list, 0)).startsWith("一年級 | 導師量測(1/2)"));
        // The first click expands the year so row 0 becomes the class 一年一班; clicking that row
        // opens the class's readings.
        Rows.view(list, 0).findViewById(R.id.cardview).performClick();
        assertTrue(ModuleHome.texts(Rows.view(list, 0)).startsWith("一年一班 | 導師量測(1/2)"));
        Rows.view(list, 0).findViewById(R.id.cardview).performClick();

        TempReplyListActivity readings = ScreenViews.next(years, TempReplyListActivity.class);
        RecyclerView students = readings.findViewById(R.id.listRecycle);
        // The class has two students, and the first has a normal 36.5°C teacher reading.
        AppTest.waitUntil(() -> students.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(Rows.view(students, 0)).contains("導師量測 | 正常 | 36.5°C"));
        ModuleHome.click(Rows.view(students, 0).findViewById(R.id.teaDeleteBtn));
        // Deleting removes the row from the list and also removes the server's reading with id 31.
        AppTest.waitUntil(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()) && students.getAdapter().getItemCount() == 1);
        assertTrue(server.rows("hmbook_temperature").stream().noneMatch(r -> r.optInt("id") == 31));

        // With one row left, row 0's addBtn opens the temperature chooser.
        ModuleHome.click(Rows.view(students, 0).findViewById(R.id.addBtn));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請選擇體溫", shadowOf(choose).getTitle().toString());
        ScreenViews.pause();
        // Item 13 of the chooser is the one the assertions below find saved as "36.3".
        shadowOf(choose).clickOnItem(13);
        AppTest.waitUntil(() -> "儲存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Seeded readings have no stds array, so the first row that has one is the new save.
        JSONObject saved = server.rows("hmbook_temperature").stream().filter(r -> r.has("stds")).findFirst().get();
        assertEquals("101", saved.getString("clsno"));
        assertEquals(1002, saved.getJSONArray("stds").getJSONObject(0).getInt("stdid"));
        assertEquals("36.3", saved.getJSONArray("stds").getJSONObject(0).getString("temperature_tea"));
        // A request with op_data.clm2_type update_temperature must also be sent; the null check
        // keeps optString off a request that has no op_data.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "update_temperature".equals(
                r.para.optJSONObject("op_data") == null ? null : r.para.optJSONObject("op_data").optString("clm2_type"))));
    }
}
