/*
 * Static helpers that drive the app's sign-in screens step by step in Robolectric. The steps chain
 * as chooseSchool, then signIn, acceptPolicy and finishSignIn, and finishSignIn calls toRoleCheck,
 * which calls follow. Each step waits with AppTest.waitUntil for the intent the last screen
 * started, removes it from the shadow's queue and builds the next activity from it. A caller that
 * takes such an intent first would leave the next step waiting. The state shared across steps is
 * the process-wide CookieManager and the ANDROID_ID that deviceId writes, which has to be set
 * before MainActivity is built.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/**
 * What the login screens' WebView does under a real device, for Robolectric's WebView, which
 * fetches nothing: it loads the page the screen asked for, keeps the page's cookies, tells the
 * screen's WebViewClient that the page finished (the screen then loads the next page), and hands
 * the sign-in page's redirect (Location with code=) to the client's shouldOverrideUrlLoading.
 * Also the whole way a user takes from the app's start to the home page (startToHome).
 */
public final class LoginPage {
    private LoginPage() {
    }

    /**
     * Loads the pages the screen put in its WebView until the sign-in page redirects; returns the
     * redirect location handed to the screen (null when no page redirected).
     */
    public static String follow(WebView webView) throws IOException {
        ShadowWebView shadow = shadowOf(webView);
        CookieManager cookies = CookieManager.getInstance();
        String done = null;
        // At most ten pages are handled, so a screen that keeps loading new pages cannot loop
        // forever; it then returns null.
        for (int page = 0; page < 10; page++) {
            String url = shadow.getLastLoadedUrl();
            // The loop stops when nothing was loaded, when onPageFinished led to no new load (the
            // same URL as the one just finished), or when the URL is not http.
            if (url == null || url.equals(done) || !url.startsWith("http")) {
                return null;
            }
            // a browser drops tabs and line breaks from a URL (the app's Base64 args carry some)
            HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("[\t\r\n]", "")).openConnection();
            // Redirects are not followed, so the 3xx status and its Location stay visible; that
            // redirect is what the screen must be handed.
            connection.setInstanceFollowRedirects(false);
            // The cookies stored for this URL are sent, as a browser would, so that the session
            // from earlier pages carries over.
            String cookie = cookies.getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // getResponseCode performs the request; the headers below are read from that response.
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Every Set-Cookie value is stored under the requested URL. The status line's
                // header key is null, and equalsIgnoreCase(null) is false, so that entry is
                // skipped.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        cookies.setCookie(url, value);
                    }
                }
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            WebViewClient client = shadow.getWebViewClient();
            // Integer division groups statuses, for example 302 / 100 == 3. A 3xx without a
            // Location is treated as an ordinary finished page.
            if (status / 100 == 3 && location != null) {
                // onPageStarted comes before shouldOverrideUrlLoading, the order in which a
                // WebView reports a redirect; the override's return value is not used.
                client.onPageStarted(webView, location, null);
                client.shouldOverrideUrlLoading(webView, location);
                AppTest.waitUntil(() -> true);
                return location;
            }
            // Remembering the finished URL lets the next pass tell when onPageFinished caused no
            // new load.
            done = url;
            // onPageFinished lets the screen load its next page, which the shadow then reports as
            // its last loaded URL.
            client.onPageFinished(webView, url);
            AppTest.waitUntil(() -> true);
        }
        return null;
    }

    /**
     * A teacher's way from the app's start to the home page: MainActivity, the school choice
     * (first county, district and school), the account and password, the policy page, the login
     * page. Returns the intent of the home page that AccountRoleActivity starts.
     */
    public static Intent startToHome(String username, String password) throws IOException {
        // The login screen returned by chooseSchool goes straight into signIn.
        return signIn(chooseSchool(), username, password);
    }

    /** From the app's start through the school choice (first county, district, school) to the login screen. */
    public static AccountLoginActivity chooseSchool() {
        // The ANDROID_ID is set before MainActivity runs, so every request the app sends carries
        // it.
        deviceId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peekNextStartedActivity only looks, so the wait does not use up the intent that
        // getNextStartedActivity takes below.
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        AccountServerActivity choice = Robolectric.buildActivity(AccountServerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = choice.findViewById(R.id.gridView);
        AppTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The same grid is tapped twice at position 0, first for the county and then for the
        // district it then lists.
        tap(grid, 0);
        tap(grid, 0);
        ListView schools = choice.findViewById(R.id.listView);
        AppTest.waitUntil(() -> schools.getAdapter() != null && schools.getAdapter().getCount() > 0);
        tap(schools, 0);
        // Tapping a school starts the login screen; its intent is used to build that screen.
        Intent toLogin = shadowOf(choice).getNextStartedActivity();
        return Robolectric.buildActivity(AccountLoginActivity.class, toLogin).setup().get();
    }

    /**
     * The login screen of a county build, started as AccountServerActivity starts it when
     * initial.json has login.select_school false and the package name names that county
     * (an intent with an empty bundle); MainActivity has read initial.json first.
     */
    public static <T extends Activity> T countyLogin(Class<T> screen) {
        deviceId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The intent that MainActivity started is dropped; the county screen is started directly
        // instead.
        shadowOf(main).getNextStartedActivity();
        SchoolApp.getInstance().setSelectSchool(false);
        // An empty Bundle gives the intent extras that are present but hold nothing.
        Intent intent = new Intent(main, screen).putExtras(new Bundle());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Fills a county build's parent registration (town, school, class, seat, phone, SMS code,
     * parent's name) and taps "login" at the end; the screen then returns the phone.
     */
    public static void register(Activity register, SchoolServer server, String phone, String code) {
        // Waits until the town-list request has reached the server; the following always-true wait
        // lets the screen take in the reply.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("addr_gencity/select")));
        AppTest.waitUntil(() -> true);
        register.findViewById(R.id.schnameText).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The town dialog gives way to the school dialog; waiting on its title makes sure the next
        // click goes to the school list and not the stale town dialog.
        AppTest.waitUntil(() -> "請選擇學校".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        fillForm(register, phone, code);
    }

    /** The registration form once the school is known: class, seat, phone, SMS code, parent's name, login. */
    public static void fillForm(Activity register, String phone, String code) {
        TextView classText = register.findViewById(R.id.classText);
        // The class text fills only once the school is known, so it marks that the form is ready.
        AppTest.waitUntil(() -> classText.getText().toString().equals("一年一班"));
        ((EditText) register.findViewById(R.id.seatnoEdit)).setText("7");
        ((EditText) register.findViewById(R.id.phoneEdit)).setText(phone);
        ScreenViews.pause();
        register.findViewById(R.id.sendBtn).performClick();
        TextView parent = register.findViewById(R.id.parnameText);
        // The parent's name appears with the reply to the SMS send, which marks that request done.
        AppTest.waitUntil(() -> parent.getText().toString().equals("林媽媽"));
        ((EditText) register.findViewById(R.id.authcodeEdit)).setText(code);
        ScreenViews.pause();
        register.findViewById(R.id.rightBtn).performClick();
        TextView phone2 = register.findViewById(R.id.phone2Text);
        // phone2Text shows the phone once the code is accepted; only then does the login button
        // finish the flow.
        AppTest.waitUntil(() -> phone2.getText().toString().equals(phone));
        register.findViewById(R.id.loginBtn).performClick();
    }

    /** Signs a teacher in on the login screen (role, account, password, policy, login page). */
    public static Intent signIn(Activity login, String username, String password) throws IOException {
        View teacher = login.findViewById(R.id.role_tea_layout);
        // The teacher role is clicked only when it is shown, since some screens have no visible
        // role choice.
        if (teacher.isShown()) {
            teacher.performClick();
        }
        ((EditText) login.findViewById(R.id.accountedit)).setText(username);
        ((EditText) login.findViewById(R.id.passedit)).setText(password);
        login.findViewById(R.id.loginbtn).performClick();
        // acceptPolicy returns at once when no policy page was asked for.
        acceptPolicy(login);
        return finishSignIn(login);
    }

    /** After the login button: the login page, the role check, up to the home page's intent. */
    public static Intent finishSignIn(Activity login) throws IOException {
        AccountRoleActivity role = toRoleCheck(login);
        AppTest.waitUntil(() -> shadowOf(role).peekNextStartedActivity() != null);
        return shadowOf(role).getNextStartedActivity();
    }

    /** After the login button: the login page, then the role check that the screen starts. */
    public static AccountRoleActivity toRoleCheck(Activity login) throws IOException {
        WebView webView = login.findViewById(R.id.loginView);
        // The login page loads asynchronously, so follow may start only once the screen has put a
        // URL in its WebView.
        AppTest.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        follow(webView);
        // Once follow hands the redirect to the screen, the screen starts the role check, whose
        // intent is built below.
        AppTest.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AccountRoleActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** The device's ANDROID_ID, which a device always has and Robolectric leaves unset. */
    public static void deviceId() {
        // The same value is what AccountParentAddDeviceActivityTest expects in the bind row's
        // deviceid.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** On the first login the screen asks for the policy page; the user accepts it. */
    public static void acceptPolicy(Activity screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult policy = shadowOf(screen).peekNextStartedActivityForResult();
        // Only a pending screen whose class name contains "Policy" counts; anything else is left
        // in the queue.
        if (policy == null || !policy.intent.getComponent().getClassName().contains("Policy")) {
            return;
        }
        // The policy intent is removed from both the for-result queue and the plain started queue,
        // so later getNextStartedActivity calls do not return it.
        shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        // The policy screen's class is found from the intent's component name, so any Policy
        // screen works.
        Activity page = Robolectric.buildActivity(policyClass(policy.intent), policy.intent).setup().get();
        page.findViewById(R.id.registBtn).performClick();
        // The page's result code and intent are passed back to the screen as the reply to its
        // request.
        shadowOf(screen).receiveResult(policy.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * Loads the class named by the intent's component; a missing class is raised as
     * IllegalStateException, which fails the test.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> policyClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the row's view from the adapter and clicks it, passing the position as both the
     * position and the id, then lets the screen respond.
     */
    public static void tap(AdapterView<?> list, int position) {
        ScreenViews.pause();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTest.waitUntil(() -> true);
    }
}
