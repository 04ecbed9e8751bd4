package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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
    private static List<String> singletons;

    private AppTest() {
    }

    /** Starts the stand-in with src/test/resources/data/NAME, after clearing the app's state. */
    public static SchoolServer server(String name) throws IOException {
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
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // the queue of started activities is the app's: take the school choice off it
        shadowOf(main).getNextStartedActivity();
        JSONObject tokens = server.signIn(username);
        SchoolApp app = SchoolApp.getInstance();
        app.setPendingToken(server.getBaseUrl() + schno + "/");
        app.setAccessToken(tokens.optString("access_token"));
        app.setPreauthToken(tokens.optString("preauth_token"));
        AccountRoleActivity role = Robolectric.buildActivity(AccountRoleActivity.class,
                new Intent().putExtra("fromLogin", true)).setup().get();
        waitUntil(() -> shadowOf(role).peekNextStartedActivity() != null);
        return shadowOf(role).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (the app's replies are posted to it). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets every static field "instance" of the app's own classes back to null. */
    public static void resetSingletons() {
        try {
            for (String name : singletonClasses()) {
                Class<?> type = Class.forName(name, false, AppTest.class.getClassLoader());
                Field field = type.getDeclaredField("instance");
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> singletonClasses() throws IOException {
        if (singletons == null) {
            List<String> found = new ArrayList<>();
            Path classes = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(classes)) {
                files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("$"))
                        .map(p -> classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
                        .filter(n -> n.startsWith("app.") || n.startsWith("tw.com.gartavan.app.scss12.schapp."))
                        .forEach(n -> {
                            try {
                                Class<?> type = Class.forName(n, false, AppTest.class.getClassLoader());
                                for (Field f : type.getDeclaredFields()) {
                                    if (f.getName().equals("instance") && Modifier.isStatic(f.getModifiers())) {
                                        found.add(n);
                                    }
                                }
                            } catch (Throwable ignored) {
                                // a class whose dependencies are not loadable holds no state
                            }
                        });
            }
            singletons = found;
        }
        return singletons;
    }
}
