package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;

/**
 * What the app's tests share: the school-server stand-in on the port that assets/initial.json
 * names, started with a test's own data folder (src/test/resources/data/NAME), a fresh app state
 * for every test (the app keeps its sessions and stores in static singletons, which Robolectric
 * keeps from one test to the next), and waiting for the app's server calls to come back.
 */
public final class AppTest {
    /**
     * Static fields found by the first staticState call. It is null until then, so the class scan
     * runs once per JVM and later tests reuse the list.
     */
    private static List<Field> state;
    /**
     * Shallow copy of each static collection or map as it stood at the scan. A field whose value
     * was then null, or was not a collection or map, has no entry, and resetSingletons nulls such
     * fields.
     */
    private static final Map<Field, Object> initialValues = new HashMap<>();

    private AppTest() {
    }

    /** Starts the stand-in with src/test/resources/data/NAME, after clearing the app's state. */
    public static SchoolServer server(String name) throws IOException {
        // The reset comes before the start so that no session, token or store from an earlier test
        // carries into this test.
        resetSingletons();
        return SchoolServer.start(SchoolServer.DEFAULT_PORT, new File("src/test/resources/data/" + name));
    }

    /**
     * Signs USERNAME in at the school whose base path is SCHNO (http://127.0.0.1:18080/SCHNO/) the
     * way the app does: MainActivity's first start (settings from assets/initial.json, the
     * database key) up to the school choice, then what the login page leaves behind (the school's
     * base URL and the tokens in SchoolApp) and AccountRoleActivity, which checks the token,
     * stores the account and its roles and opens the home page. Returns the home page's intent.
     */
    public static Intent signIn(SchoolServer server, String username, String schno) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first started activity may only be queued once work posted to the main looper has
        // run, so it is polled for instead of read at once.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // the queue of started activities is the app's: take the school choice off it
        shadowOf(main).getNextStartedActivity();
        JSONObject tokens = server.signIn(username);
        SchoolApp app = SchoolApp.getInstance();
        app.setTargetUrlBase(server.getBaseUrl() + schno + "/");
        app.setAccessToken(tokens.optString("access_token"));
        app.setPreauthToken(tokens.optString("preauth_token"));
        AccountRoleActivity role = Robolectric.buildActivity(AccountRoleActivity.class,
                new Intent().putExtra("fromLogin", true)).setup().get();
        waitUntil(() -> shadowOf(role).peekNextStartedActivity() != null);
        // getNextStartedActivity pops the intent, so a later peek on this screen will not see the
        // home page start again.
        return shadowOf(role).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (the app's replies are posted to it). */
    public static void waitUntil(BooleanSupplier condition) {
        // 20 seconds of wall time. The condition is checked before each idle, so one that already
        // holds costs only the final idle.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // idle runs only what is already posted to the main looper; replies from the server
            // thread arrive between polls, hence the 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends without the condition
                // holding and without the final idle, so the caller carries on as if it had.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last idle after success lets work posted by the same reply run before the caller
        // asserts; waitUntil(() -> true) is therefore a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The newest dialog of the type that the app shows, once it shows one: a dialog that a reply
     * opens may come later, or stand above it.
     */
    public static <T extends Dialog> T dialog(Class<T> type) {
        return dialog(type, d -> true);
    }

    /** As dialog(type), of the dialogs that are WHICH (e.g. hold a view the test looks for). */
    public static <T extends Dialog> T dialog(Class<T> type, Predicate<T> which) {
        List<T> found = new ArrayList<>();
        waitUntil(() -> {
            // found is emptied on each poll so only dialogs that still match and still show at the
            // latest poll are kept.
            found.clear();
            ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing() && which.test(type.cast(d)))
                    .forEach(d -> found.add(type.cast(d)));
            return !found.isEmpty();
        });
        // Takes the last match in the shown order; with two matching dialogs open this is the one
        // shown later.
        return found.get(found.size() - 1);
    }

    /** Whether SCREEN showed the dialog (a screen that an earlier test left open may still show its own). */
    public static boolean shownBy(Dialog dialog, Activity screen) {
        // A dialog's context wraps the activity it was created with, so comparing the base context
        // by identity tells which screen showed it.
        return ((ContextWrapper) dialog.getContext()).getBaseContext() == screen;
    }

    /**
     * Puts the app's own static state back as a fresh process has it: every static field
     * "instance" (the singletons) to null, and every static collection or map (such as the lists
     * the home page loads) back to what it held when its class was first set up.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void resetSingletons() {
        try {
            for (Field field : staticState()) {
                // Reads the static value; the field was made accessible during the scan.
                Object value = field.get(null);
                Object initial = initialValues.get(field);
                // Fields named instance are always nulled. So are fields with no copy, meaning
                // their value at scan time was null or was not a collection or map.
                if (field.getName().equals("instance") || initial == null) {
                    field.set(null, null);
                } else if (value instanceof Collection) {
                    ((Collection) value).clear();
                    ((Collection) value).addAll((Collection) initial);
                } else if (value instanceof Map) {
                    ((Map) value).clear();
                    ((Map) value).putAll((Map) initial);
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            // Reflection and scan failures are rethrown unchecked, so callers need not declare
            // them.
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> staticState() throws IOException {
        if (state == null) {
            List<Field> found = new ArrayList<>();
            // The path is relative to the working directory, so tests must run from the module
            // root. If the directory is missing, Files.walk fails with an IOException.
            Path classes = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(classes)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .map(p -> classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
                        .filter(n -> n.startsWith("app.") || n.startsWith("tw.com.gartavan.app.scss12.schapp."))
                        .forEach(n -> {
                            try {
                                // Loading with initialize false runs no static initialiser here.
                                // The f.get(null) below initialises the class on first access, so
                                // the copy holds what the initialiser left.
                                Class<?> type = Class.forName(n, false, AppTest.class.getClassLoader());
                                for (Field f : type.getDeclaredFields()) {
                                    int mod = f.getModifiers();
                                    boolean collection = Collection.class.isAssignableFrom(f.getType())
                                            || Map.class.isAssignableFrom(f.getType());
                                    // Only non-final statics are kept, as set would fail on a
                                    // final field.
                                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                                            && (f.getName().equals("instance") || collection)) {
                                        f.setAccessible(true);
                                        Object value = f.get(null);
                                        if (value instanceof Collection) {
                                            // A shallow copy: its elements are the same objects as
                                            // the live collection's.
                                            initialValues.put(f, new ArrayList<>((Collection<?>) value));
                                        } else if (value instanceof Map) {
                                            initialValues.put(f, new HashMap<>((Map<?, ?>) value));
                                        }
                                        // Every matching field is kept, even one with no copy;
                                        // resetSingletons nulls those.
                                        found.add(f);
                                    }
                                }
                            } catch (Throwable ignored) {
                                // a class whose dependencies are not loadable holds no state
                            }
                        });
            }
            state = found;
        }
        return state;
    }
}
