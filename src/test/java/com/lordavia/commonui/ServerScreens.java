/*
 * Starts the app's AppServer in this JVM with its log in a temp file, points the client at it
 * through the lordavia.server system property, and offers the steps that tests take against it.
 * Client calls run to completion by polling while Robolectric's main looper idles. The server log
 * serves as the mailbox: verification codes and emailed links are read back from it with regexes.
 * start must come before every other call, and stop ends the class; all state is static and shared
 * by the tests of a class.
 */
package com.lordavia.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.UserTokenLoader;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.server.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;

/**
 * Test helper: the server stand-in started in-process, the client pointed at it, and the steps a
 * user takes on the screens (typing, tapping, waiting for the server's answer on the main looper).
 */
public final class ServerScreens {
    private static AppServer server;
    private static File log;
    /**
     * Gives each signUp a distinct email; it is never reset, so addresses stay unique across every
     * test in the JVM.
     */
    private static int users;

    private ServerScreens() {
    }

    public static void start() throws Exception {
        log = File.createTempFile("app-server", ".log");
        // Port 0 asks for any free port, and getPort gives back the one taken; the log path is
        // where codes and links are written.
        server = new AppServer(0, log.getPath());
        server.start();
        System.setProperty("lordavia.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    public static void stop() {
        server.stop();
        System.clearProperty("lordavia.server");
    }

    /** The client as the app sets it up, with nobody signed in. */
    public static void setUpClient() {
        ApiManager.init((Application) RuntimeEnvironment.getApplication());
        // Clears any token left by an earlier test, so each test starts signed out.
        UserTokenLoader.getInstance().setUserToken(null, false);
    }

    /**
     * Runs a client call to its end, idling the main looper for its answer. The main-thread
     * scheduler is left alone: swapped, it would also reach the chains that the app builds on its
     * own threads meanwhile (the avatar check), whose answers would then land off the main thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(Callable<Observable<T>> request) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Success and error land in the same reference and are told apart by type below;
        // firstOrError turns an empty stream into an error instead of an endless wait.
        request.call().firstOrError().subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        // Rethrows the call's error wrapped, so the test fails with its cause.
        if (result.get() instanceof Throwable) throw new Exception((Throwable) result.get());
        return (T) result.get();
    }

    /** Registers and signs in a new user by email, with the code from the server's log. */
    public static String signUp() throws Exception {
        String email = "user" + (++users) + "@mail.example";
        ResponseResult<String> sent = call(() -> CommonApi.getApi().sendEmailCode(email, "en"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The data from the sendEmailCode answer goes into registration along with the code that
        // the server logged for this address.
        ResponseResult<User2> registered = call(() -> CommonApi.getUserManager().registerByEmail(activity, email, "secret1", codeFromLog(email), sent.getData(), 3));
        assertEquals(0, registered.getCode());
        // The login refreshes the user in the background; wait until its answer has replaced the
        // registered user, else it could land later and sign the user in again after a logout.
        waitFor(() -> CommonApi.getUserManager().getUser() != registered.getData());
        return email;
    }

    /** The signed-in user as the server has it. */
    public static User2 serverUser() throws Exception {
        return call(() -> CommonApi.getUserManager().fetchUserInfo()).getData();
    }

    public static String logText() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The last match of the pattern's first group in the server's log, or null. */
    public static String fromLog(String regex) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(logText());
        String found = null;
        while (m.find()) found = m.group(1);
        return found;
    }

    public static String codeFromLog(String target) throws Exception {
        // Six digits after the fixed log phrase for that email or phone; quote escapes the dots
        // and plus signs in the target.
        return fromLog("verification code for " + Pattern.quote(target) + ": (\\d{6})");
    }

    /** An operator call: POSTs the JSON to the server's path and returns its answer. */
    public static String admin(String path, String json) throws Exception {
        return admin("POST", path, json.getBytes(StandardCharsets.UTF_8));
    }

    public static String admin(String method, String path, byte[] body) throws Exception {
        // Goes to the server directly, bypassing the app's client; an error status makes
        // getInputStream throw, failing the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod(method);
        // A null body sends the request with no output, as the GET link calls do.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // Idles once before the first check, so a condition already met by queued work passes
        // without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Fails the test after 60 seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives the client's background threads time to post their answers before
            // the next idle.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Asserts that the view had a click listener, then idles so the work it posted has run
        // before the test goes on.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
