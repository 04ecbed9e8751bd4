/*
 * Checks the card manager against the "homepage" data set. The test opens the home page, deletes
 * the calendar card after its confirmation dialog, and adds it back from the page's new button.
 * The list then has no more cards to offer. Pausing the activity leaves the card list as JSON
 * under "CardList" in the default preferences, with the re-added card last. pageButton and collect
 * find the page's own button when the toolbar uses the same id.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class CardManagerActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /** The teacher removes the calendar card, adds it back at the end, and the home page keeps the order. */
    @Test
    public void removesAndAddsCards() throws Exception {
        // The home page must be open before CardManagerActivity, which is built over it; the
        // reference is kept only for the final not-null check.
        HomePageNewActivity home = Screen.home(server, null);
        ActivityController<CardManagerActivity> controller = Robolectric.buildActivity(CardManagerActivity.class, new Intent()).setup();
        CardManagerActivity cards = controller.get();
        View list = cards.findViewById(R.id.recyclerView);
        // The cards arrive asynchronously, so the test waits until the calendar title is in the
        // list.
        AppTest.waitUntil(() -> Screen.texts(list).contains("行事曆"));

        // The title is nested inside its row, so the test climbs parent views until it reaches the
        // one that contains delBtn; that is the row to delete.
        View row = (View) Screen.find(list, "行事曆").getParent();
        while (row.findViewById(R.id.delBtn) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.delBtn).performClick();
        // Deleting asks for confirmation first; the card goes only after the positive button, and
        // its removal is awaited.
        assertEquals("是否刪除行事曆?", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> !Screen.texts(list).contains("行事曆"));

        // The toolbar also has a view with id newBtn, so findViewById could return the wrong one;
        // pageButton picks the one outside the toolbar.
        View newButton = pageButton(cards, R.id.newBtn);
        newButton.performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        add.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> Screen.texts(list).contains("行事曆"));
        // With the only removed card back, a second tap must report that there are no cards left
        // to add.
        newButton.performClick();
        assertEquals("暫時沒有其他卡片可以新增", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // onPause runs before the preferences are read, so the saved list reflects the changes.
        // The "0" default is not a JSON array, so a missing key makes the parse throw and the test
        // fail.
        controller.pause();
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(cards).getString("CardList", "0"));
        // Five cards are saved, and the re-added dailymgt card is at index 4 with order 5, the end
        // of the list. Index 1 no longer holds it.
        assertEquals(5, saved.length());
        assertEquals("dailymgt", saved.getJSONObject(4).getString("prog_name_en"));
        assertEquals(5, saved.getJSONObject(4).getInt("order"));
        assertFalse(saved.getJSONObject(1).getString("prog_name_en").equals("dailymgt"));
        assertTrue(home != null);
    }

    /** The page's own button of that id, not the toolbar's button of the same id. */
    static View pageButton(android.app.Activity screen, int id) {
        View toolbar = screen.findViewById(R.id.modeltopLayout);
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, found);
        for (View view : found) {
            View parent = view;
            while (parent != null && parent != toolbar) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent == null) {
                return view;
            }
        }
        throw new AssertionError("no page button");
    }

    /**
     * Depth-first and parent-first, so matches are found in layout order; it descends only into
     * ViewGroups.
     */
    private static void collect(View view, int id, java.util.List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
