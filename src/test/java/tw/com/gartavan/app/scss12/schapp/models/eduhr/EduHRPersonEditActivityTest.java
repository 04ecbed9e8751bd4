/*
 * Drives the profile edit form against the "eduhr" server data. Each test signs in, builds the
 * form, and waits until the stored name fills the name field, so every edit starts from the loaded
 * profile. One test saves with a real touch at phone size and reads the stored row back. One test
 * shows that validation blocks any request, and one checks the sex radio buttons by touch.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EduHRPersonEditActivityTest extends StandInTest {
    /**
     * Built fresh in open() for each test; the tests read their fields and toolbar through it.
     */
    private EduHRPersonEditActivity screen;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("eduhr");
    }

    @Before
    public void open() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
        screen = Robolectric.buildActivity(EduHRPersonEditActivity.class, new Intent()).setup().get();
        // The wait ends only when the name field holds the stored name, so later setText calls
        // change a loaded form rather than an empty one.
        AppTest.waitUntil(() -> "王大明".equals(((EditText) screen.findViewById(R.id.nameEdit)).getText().toString()));
    }

    /**
     * The stored profile is edited and saved by a touch at the toolbar's 儲存, at its place
     * on a phone's screen (720x1280 px).
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editedProfileSaved() throws Exception {
        ((EditText) screen.findViewById(R.id.currAddrEdit)).setText("員林路2號");
        // Requesting layout and then pausing lets the decor view be measured at the configured
        // 360x640 dp at xhdpi (2x). The assertion pins that size as 720x1280 px, so the touch
        // lands where it would on such a phone.
        View window = screen.getWindow().getDecorView();
        window.requestLayout();
        ScreenViews.pause();
        assertEquals("720x1280", window.getWidth() + "x" + window.getHeight());
        TextView save = (TextView) ScreenViews.toolbar(screen, R.id.doText);
        assertEquals("儲存", save.getText().toString());
        // A touch at the view's on-screen place goes through real hit-testing, unlike
        // performClick, so the test fails if the save is not reachable where it is drawn.
        ScreenViews.touchAt(screen, save);
        // The form finishes after a successful save, so the toast and the stored row are checked
        // only after the save has completed.
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        // The first reqall row holds the saved profile. The changed address is under cpe, while
        // cpb and expertise keep their loaded values, so fields the user did not touch are sent
        // back as loaded.
        JSONObject stored = server.rows("reqall").get(0);
        assertEquals("員林路2號", stored.getString("cpe"));
        assertEquals("0701", stored.getString("cpb"));
        assertEquals("書法,桌球", stored.getString("expertise"));
    }

    /** An empty name or a malformed ID number gets the code's own message and nothing is sent. */
    @Test
    public void requiredFieldsChecked() {
        // The request count is taken before the clicks, so the last assertion shows that neither
        // rejected save sent anything, whatever the load sent before.
        int sent = server.requests().size();
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("");
        ScreenViews.toolbar(screen, R.id.doText).performClick();
        assertEquals("請輸入姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("王大明");
        ((EditText) screen.findViewById(R.id.idnoEdit)).setText("A12345");
        // The name was restored first, so this click is rejected for the six-character ID number
        // alone.
        ScreenViews.toolbar(screen, R.id.doText).performClick();
        assertEquals("請輸入正確的身分證字號", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An unchanged count means both checks stopped the save before any request was made.
        assertEquals(sent, server.requests().size());
    }

    /** At a phone's size (720x1280 px), touches at 男 and then at 女, and the save, send out_sex "0". */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void womanChosenAfterManSendsFemale() throws Exception {
        View window = screen.getWindow().getDecorView();
        window.requestLayout();
        ScreenViews.pause();
        assertEquals("720x1280", window.getWidth() + "x" + window.getHeight());
        View man = screen.findViewById(R.id.menRadioButton);
        View woman = screen.findViewById(R.id.womenRadioButton);
        // The form's ScrollView is found by type because the test scrolls it by hand.
        ScrollView form = ScreenViews.find(screen.findViewById(android.R.id.content), ScrollView.class);
        int[] at = new int[2];
        int[] top = new int[2];
        man.getLocationInWindow(at);
        form.getLocationInWindow(top);
        // Scrolls the form by the vertical gap between the man button and the form's top, so both
        // radio buttons are inside the window before the touches.
        form.scrollBy(0, at[1] - top[1]);
        ScreenViews.touchAt(screen, man);
        ScreenViews.touchAt(screen, woman);
        ScreenViews.toolbar(screen, R.id.doText).performClick();
        // The save runs in the background, so the test waits for the first request that carries
        // out_sex. After man and then woman are touched, that value must be "0".
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.para.has("out_sex")));
        assertEquals("0", server.requests().stream().filter(r -> r.para.has("out_sex")).findFirst().get().para.getString("out_sex"));
    }
}
