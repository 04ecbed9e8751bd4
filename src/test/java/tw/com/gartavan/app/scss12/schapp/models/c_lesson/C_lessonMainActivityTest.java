/*
 * Robolectric tests that drive the course module against a SchoolServer that AppTest builds from a
 * named data set. Each test signs a user in through the home page, opens the dashboard, and
 * reaches the course lists, a course's detail and the sign-in desk by clicking views. Each next
 * screen is built from the intent the previous one queued, since Robolectric starts no activity by
 * itself. Results are checked on screen and against what the server received, through its recorded
 * requests and stored rows. open must run first in every test, because it creates the server that
 * stopServer shuts down after each test.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.FollowLessonStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 研習課程: the dashboard, wishes, course lists, following, sign-up, meals and the sign-in desk. */
@RunWith(RobolectricTestRunner.class)
public class C_lessonMainActivityTest {
    /**
     * Set by open at the start of each test and stopped after it, so no test sees requests or rows
     * left by another.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the server from DATA, signs USERNAME in, and taps the course tile on the home page.
     * It then builds the dashboard from the intent that tap queued. Waiting until the all-courses
     * count reads "2" means the dashboard's first reply has been shown before any test reads or
     * clicks it; both data sets used here give that count.
     */
    private C_lessonMainActivity open(String data, String username) throws Exception {
        server = AppTest.server(data);
        HomePageNewActivity home = SignedInHome.open(server, username, "c_lesson");
        C_lessonMainActivity main = Robolectric.buildActivity(C_lessonMainActivity.class,
                SignedInHome.tap(home, "c_lesson")).setup().get();
        TextView all = main.findViewById(R.id.allCount);
        AppTest.waitUntil(() -> "2".equals(all.getText().toString()));
        return main;
    }

    /**
     * Taps a dashboard tile, checks that the queued intent carries the expected list type, and
     * builds the list screen from it. The tests use 0 for courses handled, 1 for signed up, 2 for
     * followed and 4 for all. Type 2 is not waited on: its caller reads the followed list straight
     * away.
     */
    private C_lesson_AllActivity list(C_lessonMainActivity main, int layout, int types) {
        main.findViewById(layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(types, open.getExtras().getInt("types"));
        C_lesson_AllActivity list = Robolectric.buildActivity(C_lesson_AllActivity.class, open).setup().get();
        if (types != 2) {
            ListView lessons = list.findViewById(R.id.lessonList);
            AppTest.waitUntil(() -> lessons.getAdapter().getCount() > 0);
        }
        return list;
    }

    /**
     * Asks the adapter for a new row view (no view to recycle), so the returned view is freshly
     * bound to that position and clicks on its parts run that row's own listeners.
     */
    private static View row(C_lesson_AllActivity list, int position) {
        ListView lessons = list.findViewById(R.id.lessonList);
        return lessons.getAdapter().getView(position, null, lessons);
    }

    /** The counts, hours and wishes; the manager saves new wishes. */
    @Test
    public void dashboardShowsCountsAndSavesWishes() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        // the counts, hours and wishes come in separate replies: wait for each of them
        for (int id : new int[] {R.id.signCount, R.id.handleCount, R.id.myhour, R.id.tv_like}) {
            // Each field is filled by its own reply, and these may come back in any order, so
            // every one is awaited before any value is compared.
            AppTest.waitUntil(() -> ((TextView) main.findViewById(id)).length() > 0);
        }
        assertEquals("1", ((TextView) main.findViewById(R.id.signCount)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.handleCount)).getText().toString());
        assertEquals("12.5", ((TextView) main.findViewById(R.id.myhour)).getText().toString());
        assertEquals("資訊教育、閱讀", ((TextView) main.findViewById(R.id.tv_like)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.handleLayout).getVisibility());

        // Only the third wish is typed. The saved row still holds the first wish that was shown,
        // which shows that saving sends the whole form and not just the edited field.
        main.findViewById(R.id.img_set_like).performClick();
        AlertDialog wishes = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) wishes.findViewById(R.id.edit_like3)).setText("特殊教育");
        wishes.findViewById(R.id.card_confirm).performClick();
        AppTest.waitUntil(() -> SignedInHome.dialog("研習志願已儲存") != null);
        // The wishes are stored on the signed-in teacher's lesson row, found by that teacher's
        // idno.
        JSONObject saved = server.rows("lesson").stream().filter(r -> "A100000005".equals(r.optString("idno"))).findFirst().get();
        assertEquals("資訊教育", saved.getString("like1"));
        assertEquals("特殊教育", saved.getString("like3"));
    }

    /** Every course, filtered by name; a course followed shows in the followed list. */
    @Test
    public void browsesFiltersAndFollowsCourses() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        C_lesson_AllActivity all = list(main, R.id.allLayout, 4);
        assertEquals(2, ((ListView) all.findViewById(R.id.lessonList)).getAdapter().getCount());
        assertEquals("資訊融入教學研習", ((TextView) row(all, 0).findViewById(R.id.lessonName)).getText().toString());

        // The search button toggles. The first click opens the search box and the second applies
        // the typed name, which sends a course query with keyword all_list and a searchObj. After
        // that the button reads "clear".
        TextView search = all.findViewById(R.id.search);
        search.performClick();
        ((EditText) all.findViewById(R.id.searchLesson)).setText("閱讀");
        search.performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.para.has("searchObj")));
        JSONObject filter = server.requests().stream().filter(r -> r.para.has("searchObj")).findFirst().get().para;
        assertEquals("all_list", filter.getString("keyword"));
        assertEquals("閱讀", filter.getJSONObject("searchObj").getString("name"));
        assertEquals(all.getString(R.string.clear), search.getText().toString());
        // Counts the requests so far, so that only the ones sent after the clearing click are
        // checked: the button goes back to "filter" and the list is reloaded with a lesson/select
        // that has no searchObj.
        int asked = server.requests().size();
        search.performClick();
        assertEquals(all.getString(R.string.filter), search.getText().toString());
        AppTest.waitUntil(() -> server.requests().size() > asked);
        assertTrue(server.requests().stream().skip(asked).anyMatch(r -> r.path.endsWith("lesson/select") && !r.para.has("searchObj")));

        // Following is kept on the device by FollowLessonStore under the user's idno, not on the
        // server. The followed list opened next therefore shows the one course followed.
        row(all, 0).findViewById(R.id.followLayout).performClick();
        assertEquals(1, FollowLessonStore.getInstance(all).countByIdno("A100000005"));
        C_lesson_AllActivity followed = list(main, R.id.followLayout, 2);
        assertEquals(1, ((ListView) followed.findViewById(R.id.lessonList)).getAdapter().getCount());
        assertEquals("資訊融入教學研習", ((TextView) row(followed, 0).findViewById(R.id.lessonName)).getText().toString());
    }

    /** A course's detail; signing up with a meal; cancelling and changing the meal of one signed up. */
    @Test
    public void signsUpWithMealAndCancels() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        C_lesson_AllActivity all = list(main, R.id.allLayout, 4);
        ListView lessons = all.findViewById(R.id.lessonList);
        // Clicking the first row starts the detail screen with the course's id, which is 1 for the
        // first course in this data set.
        shadowOf(lessons).performItemClick(0);
        Intent toDetail = shadowOf(all).getNextStartedActivity();
        assertEquals(1, toDetail.getExtras().getInt("id"));
        C_lesson_DetailActivity detail = Robolectric.buildActivity(C_lesson_DetailActivity.class, toDetail).setup().get();
        assertEquals("資訊融入教學研習", ((TextView) detail.findViewById(R.id.lessonName)).getText().toString());
        assertEquals("資訊融入教學", ((TextView) detail.findViewById(R.id.course)).getText().toString());
        assertEquals("周教授", ((TextView) detail.findViewById(R.id.professorname)).getText().toString());

        detail.findViewById(R.id.SignupLayout).performClick();
        AlertDialog meals = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 1 in the meal dialog sends the sign-up at once. The asserts check the
        // keyword, course, meal code "1", and the teacher's mail and area that go with it.
        shadowOf(meals).clickOnItem(1);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("lessonsign/select")));
        JSONObject signUp = server.requests().stream().filter(r -> r.path.endsWith("lessonsign/select")).findFirst().get().para;
        assertEquals("signup", signUp.getString("keyword"));
        assertEquals(1, signUp.getInt("lessonid"));
        assertEquals("1", signUp.getString("food"));
        assertEquals("t0002@school.example", signUp.getString("teamail"));
        assertEquals("10", signUp.getString("area"));

        // In the signed-up list, row 0 is course 2, which is already signed up, so its button
        // offers to cancel and its meal change is sent with lessonid 2.
        C_lesson_AllActivity signed = list(main, R.id.signLayout, 1);
        View course = row(signed, 0);
        assertEquals("取消報名", ((TextView) course.findViewById(R.id.SignupText)).getText().toString());
        course.findViewById(R.id.SignupLayout).performClick();
        AppTest.waitUntil(() -> SignedInHome.dialog("已取消報名") != null);
        // The same row view is used after the cancel; its edit button opens the meal dialog, and
        // item 1 there is sent to signbas/update as food "2".
        course.findViewById(R.id.EditLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("signbas/update")));
        JSONObject meal = server.requests().stream().filter(r -> r.path.endsWith("signbas/update")).findFirst().get().para;
        assertEquals(2, meal.getInt("lessonid"));
        assertEquals("2", meal.getString("food"));
    }

    /** Past its sign-up deadline a course's button is locked, in the list and in its detail. */
    @Test
    public void signUpDeadlineLocksCancel() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        C_lesson_AllActivity signed = list(main, R.id.signLayout, 1);
        // Row 1 is past its deadline and shows the locked label. Clicking it in the list, and
        // touching its button in the detail, must send nothing.
        View closed = row(signed, 1);
        assertEquals("報名截止", ((TextView) closed.findViewById(R.id.SignupText)).getText().toString());
        closed.findViewById(R.id.SignupLayout).performClick();
        shadowOf((ListView) signed.findViewById(R.id.lessonList)).performItemClick(1);
        C_lesson_DetailActivity detail = Robolectric.buildActivity(C_lesson_DetailActivity.class,
                shadowOf(signed).getNextStartedActivity()).setup().get();
        // Uses a real touch rather than performClick, so a button that is locked by ignoring
        // touches is tested as a user would hit it.
        ScreenViews.touchAt(detail, detail.findViewById(R.id.SignupLayout));
        row(signed, 0).findViewById(R.id.SignupLayout).performClick();
        AppTest.waitUntil(() -> SignedInHome.dialog("已取消報名") != null);
        // Only row 0's cancel should reach the server. Every sign-up request must therefore carry
        // lessonid 2, which proves the locked course sent none.
        assertTrue(server.requests().stream().filter(r -> r.path.endsWith("lessonsign/select"))
                .allMatch(r -> r.para.optInt("lessonid") == 2));
    }

    /** A course signed up for is cancelled from its detail, not signed up again. */
    @Test
    public void cancelsSignUpFromDetail() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        C_lesson_AllActivity signed = list(main, R.id.signLayout, 1);
        shadowOf((ListView) signed.findViewById(R.id.lessonList)).performItemClick(0);
        C_lesson_DetailActivity detail = Robolectric.buildActivity(C_lesson_DetailActivity.class,
                shadowOf(signed).getNextStartedActivity()).setup().get();
        // A course already signed up shows the cancel label in its detail, and pressing it sends
        // keyword signdown rather than signup.
        assertEquals("取消報名", ((TextView) detail.findViewById(R.id.SignupText)).getText().toString());
        detail.findViewById(R.id.SignupLayout).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("lessonsign/select")));
        JSONObject signDown = server.requests().stream().filter(r -> r.path.endsWith("lessonsign/select")).findFirst().get().para;
        assertEquals("signdown", signDown.getString("keyword"));
        assertEquals(2, signDown.getInt("lessonid"));
    }

    /** The organiser sets the places, then signs a teacher in at the desk. */
    @Test
    public void organiserSetsPlacesAndSignsIn() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        C_lesson_AllActivity handled = list(main, R.id.handleLayout, 0);
        View course = row(handled, 0);
        // The handled list's edit button opens a dialog with a single number field.
        // ScreenViews.find picks it out of the dialog's view tree, and the positive button stores
        // 40 as signnums in signdata.
        course.findViewById(R.id.EditLayout).performClick();
        AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
        EditText count = ScreenViews.find(places.getWindow().getDecorView(), EditText.class);
        count.setText("40");
        places.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.rows("signdata").stream().anyMatch(r -> r.optInt("signnums") == 40));

        course.findViewById(R.id.SigninLayout).performClick();
        C_lesson_SigninActivity desk = Robolectric.buildActivity(C_lesson_SigninActivity.class,
                shadowOf(handled).getNextStartedActivity()).setup().get();
        ListView groups = desk.findViewById(R.id.SigninList);
        // The desk loads the course's groups; two must be listed before the first group is chosen.
        AppTest.waitUntil(() -> groups.getAdapter().getCount() == 2);
        assertEquals("資訊融入教學研習", ((TextView) desk.findViewById(R.id.LessonName)).getText().toString());
        View first = groups.getAdapter().getView(0, null, groups);
        // A group must be chosen before an entered id can be sent. On success the desk shows a
        // toast and the teacher's name, and stores a signin row with the id and signnums 1.
        first.findViewById(R.id.SignInLayout).performClick();
        ((EditText) desk.findViewById(R.id.InputSignData)).setText("D200000004");
        desk.findViewById(R.id.InputBtn).performClick();
        AppTest.waitUntil(() -> desk.getString(R.string.c_lesson_sign_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("陳美玲", ((TextView) desk.findViewById(R.id.StdName)).getText().toString());
        JSONObject signIn = server.rows("signin").get(0);
        assertEquals("D200000004", signIn.getString("signdata"));
        assertEquals(1, signIn.getInt("signnums"));
    }

    /** A teacher without the sign-up right is told so; the organiser's list is hidden. */
    @Test
    public void teacherWithoutRightCannotSignUp() throws Exception {
        // Uses the data set and user without the organiser and sign-up rights: the handled tile is
        // gone, and sign-up only shows a toast, so no lessonsign/select is ever sent.
        C_lessonMainActivity main = open("c_lesson_user", "t0001");
        assertEquals(View.GONE, main.findViewById(R.id.handleLayout).getVisibility());
        C_lesson_AllActivity all = list(main, R.id.allLayout, 4);
        row(all, 0).findViewById(R.id.SignupLayout).performClick();
        assertEquals(all.getString(R.string.c_lesson_no_auth), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("lessonsign/select")));
    }

    /**
     * The button that would open QualaTroPushMessageActivity (publish to the course's
     * participants) is hidden in every list and in the detail, so no user reaches the push from here.
     */
    @Test
    public void publishButtonIsHiddenEverywhere() throws Exception {
        C_lessonMainActivity main = open("c_lesson", "t0002");
        // Each pair is a tile and the list type it must open: handled, signed up and all, checked
        // on row 0 of each.
        for (int[] tab : new int[][]{{R.id.handleLayout, 0}, {R.id.signLayout, 1}, {R.id.allLayout, 4}}) {
            assertEquals(View.GONE, row(list(main, tab[0], tab[1]), 0).findViewById(R.id.NatificationLayout).getVisibility());
        }
        C_lesson_AllActivity all = list(main, R.id.allLayout, 4);
        shadowOf((ListView) all.findViewById(R.id.lessonList)).performItemClick(0);
        C_lesson_DetailActivity detail = Robolectric.buildActivity(C_lesson_DetailActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, detail.findViewById(R.id.NatificationLayout).getVisibility());
    }
}
