/*
 * Exercises the library menu and the hot books screen of a school that uses the newer library. The
 * menu test reaches LibActivity through the national reading entry and checks that an item opens
 * the book inventory screen. The hot books test steps through the book pages and reads which grade
 * type the screen requested. It then follows "see more" and checks that the list screen shows the
 * same book and label.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;

@RunWith(RobolectricTestRunner.class)
public class LibActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // All library tests share one server setup, which also configures images for the
        // application before any screen is built.
        return LibraryHome.server();
    }

    /** A school with the newer library sends 全國閱讀 to the library menu, with the entries the account may use. */
    @Test
    public void menuOffersTheLibraryScreens() {
        LibActivity menu = LibraryHome.open(server);
        RecyclerView items = menu.findViewById(R.id.recyclerView);
        // Seven entries are what the test account is allowed to use in the library data; a change
        // to the permissions or the menu changes this count.
        assertEquals(7, items.getAdapter().getItemCount());
        LibraryHome.tap(menu, "書籍盤點");
        // Inventory opens National_libActivity from the older national library package, not a
        // screen of this package.
        assertEquals(National_libActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The hot books of the school and of each grade, one at a time; "see more" lists
     * the grade's hot books. Nothing in the app opens LibHotActivity (no menu entry, program or
     * caller names it), so the test starts it with the empty intent an entry would send.
     */
    @Test
    public void hotBooksByGrade() {
        // The home page's return value is not kept; the call is made for its effect before the hot
        // books screen is started.
        ModuleTestKit.home(server, "t0001");
        LibHotActivity hot = Robolectric.buildActivity(LibHotActivity.class, new Intent()).setup().get();
        View book = hot.findViewById(R.id.linear_book);
        // The book container holds one child for the page currently shown, and it is replaced when
        // the page changes, so the same view reference stays valid after each click.
        AppTest.waitUntil(() -> ((ViewGroup) book).getChildCount() == 1);
        assertEquals("小王子", LibraryHome.text(book, R.id.tv_name));
        assertEquals("熱門", LibraryHome.text(book, R.id.tv_hotest));
        // Two clicks return to the first title, so the pages wrap around. The third page carries a
        // grade label instead of 熱門, and the test records that label for later comparison.
        hot.findViewById(R.id.card_next).performClick();
        assertEquals("夏綠蒂的網", LibraryHome.text(book, R.id.tv_name));
        hot.findViewById(R.id.card_next).performClick();
        assertEquals("小王子", LibraryHome.text(book, R.id.tv_name));
        String grade = LibraryHome.text(book, R.id.tv_hotest);
        // The first getHotestBook request that carries a type asks for type "1"; requests without
        // a type are skipped by the filter.
        assertEquals("1", server.requests().stream().filter(r -> "getHotestBook".equals(r.para.optString("method")) && r.para.has("type"))
                .findFirst().get().para.optString("type"));

        hot.findViewById(R.id.tv_see_more).performClick();
        Intent more = shadowOf(hot).getNextStartedActivity();
        // hot_year repeats that type "1", and no_isbn identifies the book currently shown, so the
        // list screen knows which grade to load and which book to show.
        assertEquals("1", more.getStringExtra("hot_year"));
        assertEquals("9789573317241", more.getStringExtra("no_isbn"));
        LibHotListActivity list = Robolectric.buildActivity(LibHotListActivity.class, more).setup().get();
        assertEquals(1, LibraryHome.count(list));
        assertEquals("小王子", LibraryHome.text(LibraryHome.row(list, 0), R.id.tv_name));
        // The list row must carry the same label the hot page showed for this book.
        assertEquals(grade, LibraryHome.text(LibraryHome.row(list, 0), R.id.tv_hotest));
    }
}
