/*
 * Checks that PmpLikeStore, opened after the singletons are reset and a database key token is
 * saved, counts each project's like once and forgets it on removal.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.security.CipherHelper;
import app.security.Prefs;
import app.util.DateTools;
import testsupport.AppTest;

/** A project's like is kept once per project in the encrypted database, and taken back. */
@RunWith(RobolectricTestRunner.class)
public class PmpLikeStoreTest {
    private Context context;

    @Before
    public void setUp() {
        AppTest.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        Prefs prefs = new Prefs(context);
        prefs.saveToken(new CipherHelper(context, prefs).encrypt(DateTools.currentTimestamp(17)));
    }

    @Test
    public void likeIsKeptOnceAndRemoved() {
        PmpLikeStore likes = PmpLikeStore.getInstance(context);
        likes.addLike("p-1");
        likes.addLike("p-1");
        likes.addLike("p-2");
        // Three adds for two projects give 2, because the second add of p-1 is not counted again.
        assertEquals(2, likes.countLikes());
        assertTrue(likes.isLiked("p-1"));

        likes.removeLike("p-1");
        assertFalse(likes.isLiked("p-1"));
        // Removing p-1 leaves only p-2.
        assertEquals(1, likes.countLikes());
    }
}
