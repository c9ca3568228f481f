/*
 * Drives the sign-in screens through Robolectric and checks what a sign-in leaves behind: the
 * activity started next, the server's request log, the user row stored through the content
 * provider, and the preferences and Global fields. Each test builds a screen, fills it, clicks,
 * then runs the services the click started, so the sign-in has finished before anything is
 * asserted. The offline test needs an online sign-in first to store the user row, then removes the
 * network and the server before signing in again. Global is static state shared by every screen,
 * so that test calls resetGlobals between the two sign-ins.
 */
package dsv.microtransportDelivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.LoginActivity;
import dsv.microtransportDelivery.viewer.MainActivity;
import dsv.microtransportDelivery.viewer.MainActivityV1;
import dsv.microtransportDelivery.viewer.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with user and password (online and offline), with a trip number, and on the older screen. */
public class SignInTest extends AppTest {
    @Test
    public void signInStoresTheUserAndOpensItsStartPage() {
        // signIn has already checked that the click disabled the Login button, and has run the
        // sign-in service.
        Activity screen = signIn(StartupActivity.class, "driver1", "pass1");

        // The startup screen hands over to the user's start page and finishes itself.
        assertEquals(MainActivity.class.getName(), nextActivity(screen));
        assertTrue(screen.isFinishing());
        // The log line ends with the start page the server returned, and that page is the one
        // opened.
        assertTrue(serverLog().contains("GET service.example /webapi/microtransportwcf.svc/login -> 200 signed in driver1 (MainActivity)"));
        // Selects by UserId only, so the moveToNext check below proves the sign-in stored exactly
        // one row for this user and no duplicate.
        try (Cursor c = app.getContentResolver().query(DatabaseAdapter.USER_URI, null, "UserId=?", new String[]{"driver1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("pass1", c.getString(c.getColumnIndexOrThrow("Password")));
            assertEquals("A-100", c.getString(c.getColumnIndexOrThrow("HRAssetId")));
            assertEquals("MainActivity", c.getString(c.getColumnIndexOrThrow("AppStartPage")));
            assertFalse(c.moveToNext());
        }
        // The preferences mirror the stored row: user, asset and start page.
        assertEquals("driver1", Global.Prefs.getString("UserId", ""));
        assertEquals("A-100", Global.Prefs.getString("HRAssetId", ""));
        assertEquals("MainActivity", Global.Prefs.getString("UserStartPage", ""));
        // Mode is 1 after an online sign-in; the offline test expects 0.
        assertEquals(1, Global.Mode);
    }

    @Test
    public void startPageFromTheServerAndAWrongPasswordRefused() {
        // driver2's server-given start page is MainActivityV1, so the screen opened depends on the
        // server's answer and not on a fixed class.
        assertEquals(MainActivityV1.class.getName(), nextActivity(signIn(StartupActivity.class, "driver2", "pass2")));

        // A refused sign-in shows a toast, enables Login again (signIn saw it disabled), starts
        // nothing and keeps the screen open.
        Activity screen = signIn(StartupActivity.class, "driver1", "wrong");
        assertEquals("Invalid User Name or Password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineTheStoredUserOpensTheAppAndAnUnknownOneIsRefused() throws Exception {
        // online first: the app stores the user
        assertEquals(MainActivity.class.getName(), nextActivity(signIn(StartupActivity.class, "driver1", "pass1")));
        resetGlobals();
        // A null active network makes ConnectivityManager report no connection, which sends the
        // app down its offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        stopServer();   // no network: the server can't be reached

        Activity screen = signIn(StartupActivity.class, "driver1", "pass1");
        // Read directly rather than through nextActivity, because the intent is reused below to
        // build MainActivity.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Mode 0 marks the offline sign-in.
        assertEquals(0, Global.Mode);
        startWorkManager();
        // Built from the very intent the startup screen started, so its extras reach MainActivity
        // as they would on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.getFragmentManager().executePendingTransactions();
        idle();
        // The subtitle adds "(offline)" to the user id.
        assertEquals("driver1(offline)", main.getSupportActionBar().getSubtitle().toString());

        // driver9 never signed in online, so no stored row exists and the offline sign-in is
        // refused.
        screen = signIn(StartupActivity.class, "driver9", "pass1");
        assertEquals("Offline option not available", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The older screen refuses too; only the enabled button and the absence of a started
        // activity are checked here.
        screen = signIn(LoginActivity.class, "driver9", "pass1");
        assertTrue(screen.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tripNumberSignsInAndKeepsTheToken() {
        FragmentActivity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The switch replaces the user and password fields with the trip number field and its own
        // button.
        screen.findViewById(R.id.btnSwitchLogin).performClick();
        ((EditText) screen.findViewById(R.id.tripNo)).setText("T-5001");
        screen.findViewById(R.id.loginNonAgility).performClick();
        runStartedServices();

        assertEquals(MainActivity.class.getName(), nextActivity(screen));
        // The server resolves the trip to asset A-100, which is then stored below.
        assertTrue(serverLog().contains("logintrip/T-5001 -> 200 signed in trip T-5001 of A-100"));
        String token = Global.Prefs.getString("UserToken", "");
        assertFalse(token.isEmpty());
        // The token kept in the preferences is the same one held in Global.Token.
        assertEquals(Global.Token, token);
        assertEquals("A-100", Global.Prefs.getString("HRAssetId", ""));
        // A trip-number sign-in marks the user as the non-agility type.
        assertEquals(Global.NON_AGILITY_USER_TYPE, Global.UserType);
    }

    @Test
    public void olderSignInScreenOpensMainActivity() {
        // The controller is kept so the screen can be paused and resumed during the sign-in.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.username)).setText("driver1");
        ((EditText) screen.findViewById(R.id.password)).setText("pass1");
        screen.findViewById(R.id.login).performClick();
        controller.pause().resume();   // the driver looks away while it signs in
        runStartedServices();

        assertEquals(MainActivity.class.getName(), nextActivity(screen));
        // The progress dialog has been dismissed even though the screen was paused and resumed
        // while the sign-in ran.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("driver1", Global.UserId);
        assertEquals("A-100", Global.getHRAssetId());
        // Selecting on both user and password shows the row holds the password that was typed.
        try (Cursor c = app.getContentResolver().query(DatabaseAdapter.USER_URI, null, "UserId=? AND Password=?",
                new String[]{"driver1", "pass1"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Types user and password on a sign-in screen, clicks Login and runs the service it starts. */
    private Activity signIn(Class<? extends Activity> screenClass, String user, String password) {
        // setup runs the screen through create, start and resume, as a launch would.
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        Button login = screen.findViewById(R.id.login);
        login.performClick();
        // The click disables Login before the service runs; refusal tests check that it is enabled
        // again afterwards.
        assertFalse(login.isEnabled());
        runStartedServices();
        return screen;
    }

    private static String nextActivity(Activity screen) {
        // Robolectric's getNextStartedActivity removes the intent it returns, and gives null when
        // nothing was started, so this throws a NullPointerException when no activity was started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }
}
