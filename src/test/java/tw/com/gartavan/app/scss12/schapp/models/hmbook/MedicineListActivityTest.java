/*
 * Drives the medicine screen for class 101 the way a manager reaches it: from the class's book,
 * through the 餵藥 group card. It checks what the list shows and what the server stores after a
 * reply. The test starts its own hmbook_manager server and stopServer stops it, so each run begins
 * from the same data.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;

/** 聯絡簿 用藥: a class's medicine-feeding requests as the school's staff answer them. */
@RunWith(RobolectricTestRunner.class)
public class MedicineListActivityTest {
    private SchoolServer server;

    /**
     * Runs after every test; the test must have set server by then, or stop is called on null.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** From class 101's book the manager opens the class's requests and answers the pending one. */
    @Test
    public void managerAnswersAPendingRequest() throws Exception {
        server = AppTest.server("hmbook_manager");
        HMBookListActivity book = HMBookMainActivityTest.classBook(server);
        ModuleHome.click(HMBookMainActivityTest.group(book, "餵藥").findViewById(R.id.cardview));
        MedicineListActivity requests = ScreenViews.next(book, MedicineListActivity.class);
        assertEquals("101", requests.getIntent().getStringExtra("classid"));
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        // The list fills from the server after the screen opens, so the test waits for the single
        // seeded request before reading row 0.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        String row = ModuleHome.texts(Rows.view(list, 0));
        assertTrue(row, row.contains("林小華") && row.contains("感冒藥水") && row.contains("待處理"));

        ModuleHome.click(Rows.view(list, 0));
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用藥回覆", shadowOf(reply).getTitle().toString());
        ((EditText) shadowOf(reply).getView()).setText("已餵藥");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is redrawn from the saved reply, so waiting on its text also waits for the save
        // to finish.
        AppTest.waitUntil(() -> ModuleHome.texts(Rows.view(list, 0)).contains("已完成 已餵藥"));
        // status becomes "1", and reply_teaname holds the signed-in manager's name, 李主任, which
        // nothing in the dialog typed.
        assertEquals("1", server.rows("hmbook_medicine").get(0).getString("status"));
        assertEquals("李主任", server.rows("hmbook_medicine").get(0).getString("reply_teaname"));
    }
}
