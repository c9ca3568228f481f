/*
 * Tests the app's self-update. With a driver signed in, a main screen is opened, and the test
 * waits until the server's log shows both the version check and the APK download answered during
 * this test. For MainActivity, the next started activity must be an install view intent for a
 * content URI from the app's file provider, with read access granted. The bytes behind that URI
 * must equal target/resources.ap_, whose size the server logged. For MainActivityV1, the test
 * grants the install-from-this-app permission, then expects a toast saying the update could not be
 * verified and no installer. With the server stopped, V1 must stay open and start nothing.
 */
package dsv.microtransportDelivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;


import dsv.microtransportDelivery.viewer.MainActivity;
import dsv.microtransportDelivery.viewer.MainActivityV1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check, the APK's download and its install. */
public class UpdateTest extends AppTest {
    /**
     * The same type the server's downloadapk reply carries; the installer intent must declare it
     * or Android would not treat the data as a package.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // shared storage is there too
        Activity main = openAndUpdate(MainActivity.class);

        // The first activity the screen started and that no one has taken yet; here the installer
        // intent is expected before anything else.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("dsv.microtransportDelivery.data.FileProvider", install.getData().getAuthority());
        assertEquals("files", install.getData().getPathSegments().get(0));   // the app's own folder
        // The bit is tested alone so other flags may be set too; without it the installer could
        // not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream installed = app.getContentResolver().openInputStream(install.getData())) {
            // Reading through the app's own ContentResolver proves the URI resolves and that the
            // stored copy is complete, not merely the right length.
            assertTrue(Arrays.equals(Files.readAllBytes(new File("target/resources.ap_").toPath()), installed.readAllBytes()));
        }
    }

    @Test
    public void mainActivityV1RefusesAnApkWithoutTheAppsSignature() throws Exception {
        signedIn("driver2", "pass2", "A-200", "P-200");
        Activity main = openAndUpdate(MainActivityV1.class);

        // Android asks the driver to allow installs from this app; the driver allows it
        Intent allow = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // Feeds RESULT_OK back as the answer to the settings intent, as if the driver allowed
        // installs, so the screen goes on to check the downloaded file.
        shadowOf(main).receiveResult(allow, Activity.RESULT_OK, null);

        assertEquals("Update could not be verified", ShadowToast.getTextOfLatestToast());
        // Nothing may be started after the toast, so a rejected file never reaches the installer.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainActivityV1KeepsRunningWhenTheVersionCheckFails() throws Exception {
        signedIn("driver2", "pass2", "A-200", "P-200");
        // Stopped before the screen is built, so the check made during setup fails rather than
        // succeeding before the stop.
        stopServer();   // the check can't reach the server
        startWorkManager();
        Activity main = Robolectric.buildActivity(MainActivityV1.class).setup().get();
        runStartedServices();
        // A failed check must not close the screen or launch anything.
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens a main screen online and runs the version check and the download it starts (both logged by the server). */
    private Activity openAndUpdate(Class<? extends Activity> screen) throws Exception {
        // Only log text after this offset is searched, so requests from sign-in or earlier tests
        // cannot satisfy the wait below.
        int logged = serverLog().length();
        startWorkManager();
        Activity main = Robolectric.buildActivity(screen).setup().get();
        // Services the screen started during setup run only here. The wait that follows needs both
        // the version check and the download, and ties the download's byte count to
        // target/resources.ap_, the file the first test compares against.
        runStartedServices();
        // the server logs each request once it has answered it
        waitUntil(() -> serverLog().substring(logged).contains("GET service.example /webapi/microtransportwcf.svc/appversion -> 200 version 4")
                && serverLog().substring(logged).contains("GET service.example /webapi/microtransportwcf.svc/downloadapk -> 200 sent APK ("
                + new File("target/resources.ap_").length() + " bytes)"));
        return main;
    }
}
