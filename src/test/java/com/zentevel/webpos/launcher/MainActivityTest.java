/*
 * Tests MainActivity end to end under Robolectric against a local HTTPS PosServer. The server
 * serves web-pos.json and a small app.apk from a temporary folder. Helpers pre-fill the set-up
 * preferences and launch the activity with or without granted permissions. They read dialogs
 * through Try.texts while PosBrowser.await pumps the main looper. tearDown stops the server and
 * resets the global SSL factory, crash handler and FileProvider cache that tests change. The cases
 * follow set-up refusals, the update download, opening the POS page, orientation, permission
 * refusal, crash sharing, boot autostart and serialization.
 */
package com.zentevel.webpos.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import posserver.PosServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Written as app.apk and compared byte for byte after download.
     */
    private static final byte[] APK = {'P', 'K', 3, 4};
    /**
     * Kept so tearDown can restore it after a test installs the trust-all factory.
     */
    private static final SSLSocketFactory DEFAULT_SSL = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL);
        // Leaves no handler behind, so each test starts without MainActivity's crash handler
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // FileProvider keeps the paths it found, and each test has a cache directory of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Serves web-pos.json, where ADDRESS stands for the server's own address, and app.apk. */
    private String serve(String json) throws Exception {
        final File folder = Files.createTempDirectory("pos").toFile();
        // Port 0 lets the system pick a free port, which is read back for the address.
        server = PosServer.start(0, folder);
        final String address = "127.0.0.1:" + server.getAddress().getPort();
        // ADDRESS in the JSON becomes host:port, so download URLs point back at this server.
        Files.write(new File(folder, "web-pos.json").toPath(), json.replace("ADDRESS", address).getBytes());
        Files.write(new File(folder, "app.apk").toPath(), APK);
        return address;
    }

    private Activity launch(boolean grant) throws Exception {
        if (grant) {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setUp(String url) throws Exception {
        // With no server running, system.cert is set to null, which stores nothing under that key.
        prefs.edit().putString("system.url", "https://" + url).putString("system.home_url", "https://" + url + "/pos/")
                .putString("system.cert_key", "accepted").putString("system.cert", server == null ? null : Try.certificate("https://" + url)).commit();
    }

    /** Waits for a new dialog and returns its texts. */
    private List<String> nextDialog(Dialog previous) {
        // Waits up to 40 s for a showing dialog other than previous; with previous null, any
        // showing dialog counts.
        PosBrowser.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 40000);
        final List<String> texts = new ArrayList<>();
        Try.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    private String type(String address) {
        final Dialog setup = ShadowDialog.getLatestDialog();
        final List<String> texts = new ArrayList<>();
        final EditText input = Try.texts(setup.getWindow().getDecorView(), texts);
        // The set-up dialog's first text is its title.
        assertEquals("POS server address", texts.get(0));
        input.setText(address);
        ((AlertDialog) setup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final List<String> alert = nextDialog(setup);
        pressOk();
        assertEquals("POS server address", nextDialog(null).get(0)); // the set-up dialog comes back
        // Index 1 of the alert's texts is its message; index 0 is the title.
        return alert.get(1);
    }

    @Test
    public void setupIsRefusedWithTheReason() throws Exception {
        final String url = serve("{\"template\":\"t\",\"path\":\"pos\",\"key\":\"not-the-key\"}");
        launch(true);
        // The server's key does not match, so set-up is refused with that reason. Next come an
        // empty address and a port where nothing listens.
        assertEquals("Invalid key", type(url));
        assertEquals("Invalid host", type(""));
        assertTrue(type("127.0.0.1:1").contains("ConnectException"));
        // A trusted server's error is shown as it is: set-up tries no second time without the certificate check
        HttpsURLConnection.setDefaultSSLSocketFactory(Try.trustAll().getSocketFactory());
        // The handler removes itself, so only the next request for web-pos.json gets the 500.
        server.createContext("/web-pos.json", exchange -> {
            server.removeContext("/web-pos.json");
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        assertTrue(type(url).contains("response code: 500"));
        // None of the refused set-ups stores a server URL.
        assertNull(prefs.getString("system.url", null));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        setUp(serve("{\"version\":2,\"download\":\"https://ADDRESS/app.apk\"}"));
        launch(true);
        // Waits until the installer intent has been started after the download.
        PosBrowser.await(() -> shadowOf(app).peekNextStartedActivity() != null, 40000);
        final Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The path comes from the FileProvider's download path and the file name at the end of the
        // download URL.
        assertEquals("content://com.zentevel.webpos.launcher.fileProvider/download/app.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "download/app.apk").toPath()));
    }

    private void assertPosOpened(String url) throws Exception {
        setUp(url);
        final Activity activity = launch(true);
        // openPos finishes the activity, so finishing marks the POS page as opened.
        PosBrowser.await(activity::isFinishing, 40000);
        final Intent pos = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pos.getAction());
        assertEquals("https://" + url + "/pos/", pos.getDataString());
    }

    @Test
    public void posOpensWithNoNewerVersion() throws Exception {
        assertPosOpened(serve("{\"version\":1,\"download\":\"https://ADDRESS/app.apk\"}"));
    }

    @Test
    public void posOpensWithTheServerDown() throws Exception {
        // Nothing listens on port 1, yet the POS page still opens.
        assertPosOpened("127.0.0.1:1");
    }

    @Test
    public void posOpensAfterTheReasonWhenTheServerFails() throws Exception {
        final String url = serve("{}");
        setUp(url);
        prefs.edit().remove("system.cert_key").commit(); // so its self-signed certificate is refused
        final Activity activity = launch(true);
        // The refusal from the default trust check names the certification path.
        assertTrue(nextDialog(null).get(1).contains("certification path"));
        pressOk();
        PosBrowser.await(activity::isFinishing, 1000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // With an untrusted server, only the certificate that it showed at set-up is trusted
        prefs.edit().putString("system.cert_key", "accepted").putString("system.cert", "another certificate").commit();
        final Activity second = launch(true);
        // Passing the latest dialog ensures the earlier alert is not read again.
        assertTrue(nextDialog(ShadowDialog.getLatestDialog()).get(1).contains("not the one accepted at set-up"));
        pressOk();
        PosBrowser.await(second::isFinishing, 1000);
        assertEquals("https://" + url + "/pos/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void orientationFollowsThePreference() throws Exception {
        prefs.edit().putString("app.orientation", "reverse-landscape").commit();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, controller.get().getRequestedOrientation());
        // A change that the lock ignores still makes the super call, which the platform demands
        ReflectionHelpers.setField(controller.get(), "mCalled", false);
        // Simulates a configuration change on the same configuration.
        controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
        assertTrue(ReflectionHelpers.<Boolean>getField(controller.get(), "mCalled"));
    }

    @Test
    public void refusedPermissionEndsInAFatalAlert() throws Exception {
        final Activity activity = launch(false);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        final int[] results = new int[request.requestedPermissions.length];
        // Only the last requested permission is denied; the rest stay 0, which is
        // PERMISSION_GRANTED.
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        // The alert names the permission's last dotted segment; for example,
        // android.permission.CAMERA gives CAMERA.
        final String[] name = request.requestedPermissions[results.length - 1].split("[.]");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("[" + name[name.length - 1] + "] A required permission was not granted.", nextDialog(null).get(1));
        pressOk();
        PosBrowser.await(() -> false, 100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashIsSavedAndOfferedToWhatsApp() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        // The earlier handler only records what it receives, so the test can count how often the
        // crash is passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        final PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        launch(true);
        launch(true); // a second start adds no second handler
        final RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(new String(Files.readAllBytes(new File(app.getCacheDir(), "log/stack.trace").toPath())).contains("boom"));
        final Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("content://com.zentevel.webpos.launcher.fileProvider/log/stack.trace", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Exactly one pass-on shows that a single handler is in the chain.
        assertEquals(1, passedOn.size());
    }

    @Test
    public void autoStartOpensTheLauncherOnlyWhenEnabled() {
        // Autostart is off by default, so booting starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PosBrowser.await(() -> false, 100);
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putString("app.autostart", "true").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PosBrowser.await(() -> false, 100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serializedObjectComesBackEqual() {
        final HashMap<String, Object> object = new HashMap<>();
        object.put("id", 7);
        object.put("name", "caf\u00e9");
        assertEquals(object, Common.deserialize(Common.serialize(object)));
        // Input that does not decode to an object gives null rather than an exception.
        assertNull(Common.deserialize("not base64 of an object"));
    }
}
