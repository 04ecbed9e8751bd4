/*
 * Checks that AccountRepository stores an account from server JSON, updates its tokens and fields,
 * and deletes it once a database key exists. setUp clears the singletons and saves an encrypted
 * timestamp as the token before any repository is made.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.AccountData;
import app.security.CipherHelper;
import app.security.Prefs;
import app.util.DateTools;
import testsupport.AppTest;

/** The signed-in account is kept in the encrypted database under the key the app made. */
@RunWith(RobolectricTestRunner.class)
public class AccountRepositoryTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Without the reset, getInstance could hand back a repository built in an earlier test.
        AppTest.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // as MainActivity.ensureDeviceToken makes the database key on the first start
        Prefs prefs = new Prefs(context);
        prefs.saveToken(new CipherHelper(context, prefs).encrypt(DateTools.currentTimestamp(17)));
    }

    @Test
    public void savedAccountIsReadBackAndCleared() throws Exception {
        AccountRepository accounts = AccountRepository.getInstance(context);
        accounts.saveAccountFromJson(new JSONObject()
                .put("schno", "074601").put("schname", "彰化國小").put("role", "sch")
                .put("access_token", "at-1").put("preauth_token", "pt-1"));

        AccountData account = accounts.getAccount();
        assertEquals("074601", account.getSchno());
        assertEquals("sch", account.getRole());
        assertEquals("at-1", account.getAccessToken());

        // updateAccountNames replaces the tokens: the access token read back afterwards is its
        // first argument.
        accounts.updateAccountNames("at-2", "pt-2");
        assertEquals("at-2", accounts.getAccount().getAccessToken());

        accounts.deleteAccounts();
        // After deleteAccounts, getAccount returns null rather than an empty account.
        assertNull(accounts.getAccount());
    }

    /** The user info the server sends back may carry "stds" as null: the rest is still stored. */
    @Test
    public void userInfoWithNullStudentsIsStored() throws Exception {
        AccountRepository accounts = AccountRepository.getInstance(context);
        accounts.saveAccountFromJson(new JSONObject().put("schno", "074601").put("role", "sch"));

        // JSONObject.NULL stands for a JSON null in stds; classno must still be stored alongside
        // it.
        accounts.updateAccountFromJson(new JSONObject().put("classno", "101").put("stds", JSONObject.NULL));
        assertEquals("101", accounts.getAccount().getClsno());
    }
}
