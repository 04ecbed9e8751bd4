/*
 * Plays a parent (p0001) in the book's 餵藥 feature: making a new request in MedicineNewActivity,
 * then editing and deleting the pending one from its details dialog. Both tests begin in
 * parentBook, which starts the hmbook_manager server, signs the parent in and builds today's book
 * directly. That sets the server field before stopServer runs. Results are checked twice: by the
 * toast the screen shows, and by the rows or requests the server recorded.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 聯絡簿 餵藥: a parent's medicine-feeding requests, from the day's book. */
@RunWith(RobolectricTestRunner.class)
public class MedicineNewActivityTest {
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The parent's (p0001's) book of today, as the signature reminder opens it, with the class's pending request. */
    private HMBookListActivity parentBook() throws Exception {
        server = AppTest.server("hmbook_manager");
        SignedInHome.open(server, "p0001", "app-clm2");
        // The book is built from an intent with today's date as nowDate, in the form
        // DateTools.currentTimestamp(8) gives, and the app-clm2 program name used at sign-in.
        HMBookListActivity book = Robolectric.buildActivity(HMBookListActivity.class, new Intent()
                .putExtra("nowDate", DateTools.currentTimestamp(8)).putExtra("prog_name_en", "app-clm2")).setup().get();
        RecyclerView groups = book.findViewById(R.id.listRecycle);
        // Waiting for the seeded 感冒藥水 request to appear in the groups list makes sure the book has
        // loaded before a test taps it.
        AppTest.waitUntil(() -> ModuleHome.find(groups, "感冒藥水") != null);
        return book;
    }

    /** A parent asks for medicine at 08:30 after meals (a request needs a time first). */
    @Test
    public void parentAsksForMedicine() throws Exception {
        HMBookListActivity book = parentBook();
        ModuleHome.click(HMBookMainActivityTest.group(book, "餵藥").findViewById(R.id.newBtn));
        MedicineNewActivity form = ScreenViews.next(book, MedicineNewActivity.class);
        ModuleHome.click(ModuleHome.toolbar(form, R.id.sendBtn2));
        // A send with no time rows stops at this alert, before anything is stored.
        assertEquals("請新增餵藥時間", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // newBtn adds a time row, and the clock is then opened from that row's dateBtn.
        ModuleHome.<android.view.View>body(form, R.id.newBtn).performClick();
        RecyclerView times = ModuleHome.body(form, R.id.listRecycle);
        ModuleHome.click(Rows.view(times, 0).findViewById(R.id.dateBtn));
        TimePickerDialog clock = AppTest.dialog(TimePickerDialog.class);
        // The 8 and 30 picked here come back as the row text 08:30 and are stored as "0830" in
        // times.
        clock.updateTime(8, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ModuleHome.find(times, "08:30") != null);
        ModuleHome.<EditText>body(form, R.id.replyEdit).setText("飯後服用");
        ModuleHome.click(ModuleHome.toolbar(form, R.id.sendBtn2));
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        // The seeded request is also in hmbook_medicine, so the new row is picked out by its memo.
        JSONObject asked = server.rows("hmbook_medicine").stream().filter(r -> "飯後服用".equals(r.optString("memo"))).findFirst().get();
        assertEquals("0830", asked.getString("times"));
        // stdid and clsno are never entered in the form; they come with the signed-in parent.
        assertEquals(1001, asked.getInt("stdid"));
        assertEquals("101", asked.getString("clsno"));
        assertEquals("1", asked.getString("meal"));
        // After a successful add, the form finishes itself.
        assertTrue(form.isFinishing());
    }

    /** From a pending request's details the parent edits it, then deletes it after confirming. */
    @Test
    public void parentEditsAndDeletesMedicine() throws Exception {
        HMBookListActivity book = parentBook();
        ModuleHome.tap(book.findViewById(R.id.listRecycle), "感冒藥水");
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // The edit button starts MedicineNewActivity with isEdit set, and the test builds that
        // activity from the same intent; the form opens with the request's text.
        details.findViewById(R.id.parEditBtn).performClick();
        Intent edit = shadowOf(book).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("isEdit", false));
        MedicineNewActivity form = Robolectric.buildActivity(MedicineNewActivity.class, edit).setup().get();
        assertEquals("感冒藥水", ModuleHome.<EditText>body(form, R.id.replyEdit).getText().toString());
        ModuleHome.<EditText>body(form, R.id.replyEdit).setText("感冒藥水 5ml");
        ModuleHome.click(ModuleHome.toolbar(form, R.id.sendBtn2));
        AppTest.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // An edit is sent on the insert path too, but it carries the request's uuid 61 and keeps
        // its time 0830.
        SchoolServer.Request saved = server.requests().stream().filter(r -> r.path.endsWith("hmbook_medicine/insert")).findFirst().get();
        assertEquals("61", saved.para.getString("uuid"));
        assertEquals("0830", saved.para.getString("times"));

        // The details dialog from the start of the test is still held, so its delete button is
        // used after the edit.
        ModuleHome.click(details.findViewById(R.id.parDelBtn));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("刪除後無法復原，是否刪除？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Once the delete succeeds, no row with uuid 61 is left.
        assertTrue(server.rows("hmbook_medicine").stream().noneMatch(r -> "61".equals(r.optString("uuid"))));
    }
}
