package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 班級生活圈: the class hub of the day, its sections, and a parent's signature. */
@RunWith(RobolectricTestRunner.class)
public class CommMainActivityTest {
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private CommMainActivity open(String username) throws Exception {
        server = AppTest.server("comm_book");
        HomePageNewActivity home = SignedInHome.open(server, username, "web-comm-book");
        CommMainActivity hub = Robolectric.buildActivity(CommMainActivity.class, SignedInHome.tap(home, "web-comm-book")).setup().get();
        AppTest.waitUntil(() -> hub.findViewById(R.id.linear_header_ann).getVisibility() == View.VISIBLE);
        return hub;
    }

    private static Intent tap(CommMainActivity hub, int header) {
        hub.findViewById(header).performClick();
        return shadowOf(hub).getNextStartedActivity();
    }

    /** comm_book.1 and 8: the teacher on duty sees the day's sections and signatures, and opens each. */
    @Test
    public void teacherSeesHubAndOpensSections() throws Exception {
        CommMainActivity hub = open("t0001");
        assertEquals("公告", ((TextView) hub.findViewById(R.id.tv_name_ann)).getText().toString());
        LinearLayout announcements = hub.findViewById(R.id.linear_ann);
        AppTest.waitUntil(() -> announcements.getChildCount() == 1);
        TextView signed = hub.findViewById(R.id.tv_sign_sign);
        AppTest.waitUntil(() -> "1".equals(signed.getText().toString()));
        assertEquals("2", ((TextView) hub.findViewById(R.id.tv_sign_std)).getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> "getAnnList".equals(r.para.optString("method"))
                && "101".equals(r.para.optString("clsno"))));

        assertEquals(CommLsnListActivity.class.getName(), tap(hub, R.id.linear_header_lsn).getComponent().getClassName());
        assertEquals(CommHwkListActivity.class.getName(), tap(hub, R.id.linear_header_hwk).getComponent().getClassName());
        assertEquals(CommAnnActivity.class.getName(), tap(hub, R.id.linear_header_ann).getComponent().getClassName());
        assertEquals(CommMsgActivity.class.getName(), tap(hub, R.id.linear_header_msg).getComponent().getClassName());
        Intent signs = tap(hub, R.id.linear_header_sign);
        assertEquals(CommSignActivity.class.getName(), signs.getComponent().getClassName());
        assertEquals("一年一班", signs.getStringExtra("duty_clsname"));
    }

    /** comm_book.2: a parent signs the day's book; the button then shows the signature. */
    @Test
    public void parentSignsToday() throws Exception {
        CommMainActivity hub = open("p0001");
        TextView sign = hub.findViewById(R.id.tv_sign);
        AppTest.waitUntil(() -> "家長簽名".equals(sign.getText().toString()));
        sign.performClick();
        AppTest.waitUntil(() -> sign.getText().toString().contains("已簽名"));
        JSONObject row = server.rows("cls_sign").get(0);
        assertEquals(DateTools.currentTimestamp(8), row.getString("sign_date"));
        assertEquals("B200000002", row.getString("std_idno"));
    }

    /** comm_book.3: the class's announcements; the teacher posts one, after the form's own checks. */
    @Test
    public void teacherPostsAnnouncement() throws Exception {
        CommMainActivity hub = open("t0001");
        CommAnnActivity board = Robolectric.buildActivity(CommAnnActivity.class, tap(hub, R.id.linear_header_ann)).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "getAnnList".equals(r.para.optString("method"))).count() >= 2);
        board.findViewById(R.id.card_add).performClick();
        CommAnnAddActivity form = Robolectric.buildActivity(CommAnnAddActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "getStc".equals(r.para.optString("method"))));

        clickText(form.getWindow().getDecorView(), "發佈");
        assertTrue(SignedInHome.dialog("請選擇發佈對象") != null);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.card_clsno).performClick();
        android.app.AlertDialog classes = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        clickText(classes.getWindow().getDecorView(), "一年一班");
        classes.findViewById(R.id.card_confirm).performClick();
        form.findViewById(R.id.linear_stime).performClick();
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.linear_etime).performClick();
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.widget.EditText) form.findViewById(R.id.edit_title)).setText("運動會");
        ((android.widget.EditText) form.findViewById(R.id.edit_cnt)).setText("請穿運動服");
        clickText(form.getWindow().getDecorView(), "發佈");
        SignedInHome.press(android.content.DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "新增貼文成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        JSONObject post = server.rows("cls_ann").stream().filter(r -> "運動會".equals(r.optString("title"))).findFirst().get();
        assertEquals("請穿運動服", post.getString("cnt"));
        assertEquals("101", post.getJSONArray("cls_list").getJSONObject(0).getString("clsno"));
        assertEquals("0800", post.getString("stime"));
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            view.performClick();
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
