package dsv.microtransportDelivery;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stand-in server (stubs/server) in a process of its own per test class, and the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.QueryingContentResolver.class)
public abstract class AppTest {
    /**
     * The host's part: Android's ContentResolver.query runs the query at once (it calls getCount), Robolectric's
     * leaves it to the first move; SyncData marks rows as sending between its query and the first move.
     */
    @Implements(ContentResolver.class)
    public static class QueryingContentResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                cursor.getCount();
            }
            return cursor;
        }
    }

    static Process server;
    static final List<String> serverLog = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        String dir = System.getProperty("stubServerDir");
        server = new ProcessBuilder("java", "-cp", dir + "/classes" + File.pathSeparator + dir + "/json.jar", "StandInServer",
                "stubs/server/data.json", dir + "/keystore.p12", "stubpass").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        assertTrue("stand-in server did not start: " + line, "READY".equals(line));
        synchronized (serverLog) {
            serverLog.clear();
        }
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    synchronized (serverLog) {
                        serverLog.add(l);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** A test that took the server away (no network) gets it back for the next one. */
    @After
    public void networkBack() throws Exception {
        if (!server.isAlive()) {
            startServer();
        }
    }

    protected Application app;

    @Before
    public void resetGlobals() throws Exception {
        // The host's part: a new app process starts with FileProvider's folder cache empty (Robolectric keeps
        // it across tests, though each test has new folders)
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // and its external storage stays where it was (ScanConstants.IMAGE_PATH is fixed once a process)
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external-storage").getAbsoluteFile().toPath());
        app = RuntimeEnvironment.getApplication();
        Global.Prefs = app.getSharedPreferences(app.getPackageName(), 0);
        Global.UserId = "";
        Global.Password = "";
        Global.HRAssetId = "";
        Global.Token = "";
        Global.PersonalId = null;
        Global.UserStartPage = "";
        Global.UserType = null;
        Global.Mode = 0;
        Global.PrintService = null;
    }

    /**
     * The host's part: a new app process starts with none of the last one's threads; under Robolectric they live on,
     * and a content provider they reach after the test is made on that test's database and kept for the next test.
     */
    @After
    public void backgroundTasksDone() throws Exception {
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().matches("dsv\\.microtransportDelivery\\.[a-z]+\\..*"))));
    }

    /** Signs a known user of stubs/server/data.json in, as a successful online sign-in leaves Global. */
    protected static void signedIn(String user, String password, String asset, String personalId) {
        Global.UserId = user;
        Global.Password = password;
        Global.setHRAssetId(asset);
        Global.PersonalId = personalId;
        Global.UserType = Global.AGILITY_USER_TYPE;
        Global.Mode = 1;
    }

    /** A check-in the driver made at a stop, waiting in EventUpdates to be uploaded. */
    protected void pendingCheckIn(String vehicleRouteDetailId, String date) {
        ContentValues event = new ContentValues();
        event.put("VehicleRouteDetailId", vehicleRouteDetailId);
        event.put("EventDate", date);
        event.put("EventType", "CHECKIN");
        event.put("Status", "0");
        app.getContentResolver().insert(DatabaseAdapter.EVENT_UPDATES_URI, event);
    }

    /** Lines the server has logged so far, one a request. */
    protected static String serverLog() {
        synchronized (serverLog) {
            return String.join("\n", serverLog);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and threads run meanwhile). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The host's part: Robolectric only records started services; run the LoginService intents. */
    protected void runStartedServices() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LoginService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(LoginService.class, i).create().handleIntent();
            }
            idle();
        }
    }

    /** The host's part: WorkManager's init provider, which Android runs at process start. */
    protected static void startWorkManager() throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "dsv.microtransportDelivery.workmanager-init");
    }
}
