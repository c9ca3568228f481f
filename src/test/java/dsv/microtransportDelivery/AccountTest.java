/*
 * Drives the account screens under Robolectric: a password change the server accepts, one it
 * refuses, input the screen rejects before sending, and sign-out from the main menu. Each test
 * first puts a known user into Global. It then works ChangePasswordActivity or MainActivity and
 * checks toasts, field errors, Global, the server's request log and rows read back through the
 * content provider. The sign-out test seeds prefs and a lookup row so that their clearing can be
 * seen.
 */
package dsv.microtransportDelivery;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.ChangePasswordActivity;
import dsv.microtransportDelivery.viewer.MainActivity;
import dsv.microtransportDelivery.viewer.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change the password, sign out. */
public class AccountTest extends AppTest {
    @Test
    public void changePasswordAtTheServerAndForOfflineSignIn() {
        signedIn("driver2", "pass2", "A-200", "P-200");
        ContentValues user = new ContentValues();
        user.put("UserId", "driver2");
        user.put("Password", "pass2");
        user.put("HRAssetId", "A-200");
        user.put("AppStartPage", "MainActivityV1");
        // This user row is what the offline sign-in reads. The last assertion checks that its
        // password column is rewritten along with Global.
        app.getContentResolver().insert(DatabaseAdapter.USER_URI, user);

        ChangePasswordActivity screen = changePassword("pass2", "secret7", "secret7");
        // The screen only starts a LoginService intent. Running it here sends the request to the
        // server and lets the screen show its toast and finish.
        runStartedServices();

        assertTrue(serverLog().contains("POST service.example /webapi/microtransportwcf.svc/changepassword -> 200 password of driver2 changed"));
        assertEquals("Password has been changed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("secret7", Global.Password);
        // The new password must be stored both in memory and in the user row, so the next offline
        // sign-in accepts it.
        assertEquals(1, count(DatabaseAdapter.USER_URI, "UserId='driver2' AND Password='secret7'"));
    }

    @Test
    public void passwordChangeThatTheServerRefusesCanBeTriedAgain() {
        signedIn("driver2", "pass2", "A-200", "P-200");
        ChangePasswordActivity screen = changePassword("pass2", "secret7", "secret7");
        // The button stays disabled while the request is pending, which blocks a second submit.
        assertFalse(screen.findViewById(R.id.btnChangePassword).isEnabled());
        Bundle refused = new Bundle();
        refused.putBoolean("Data", false);
        // Results are fed straight to the screen instead of running the service: first a code 0
        // with an empty bundle, then code 1 whose Data is false, which is the refusal.
        screen.onReceiveResult(0, new Bundle());
        screen.onReceiveResult(1, refused);

        assertEquals("Failed in change password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnChangePassword).isEnabled());
        // A refusal leaves the old password in Global.
        assertEquals("pass2", Global.Password);
    }

    @Test
    public void changePasswordRefusesWrongOldEmptyNewAndMismatchWithoutARequest() {
        signedIn("driver1", "pass1", "A-100", "P-100");

        // Each bad input is caught on the screen: a wrong old password, an empty new one, then a
        // confirmation that differs. Each shows a toast and an error on its own field.
        ChangePasswordActivity screen = changePassword("nope", "secret7", "secret7");
        assertEquals("old Password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("wrong Password", ((EditText) screen.findViewById(R.id.edOldPassword)).getError().toString());

        screen = changePassword("pass1", "", "");
        assertEquals("New password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong Password", ((EditText) screen.findViewById(R.id.edNewPassword)).getError().toString());

        screen = changePassword("pass1", "secret7", "secret8");
        assertEquals("Mismatch password", ShadowToast.getTextOfLatestToast());
        assertEquals("Mismatch password", ((EditText) screen.findViewById(R.id.edConfirmPassword)).getError().toString());

        // None of the three attempts started a service, so nothing was sent and Global.Password
        // kept its value.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("pass1", Global.Password);
    }

    @Test
    public void signOutClearsLookupsAndPrefsAndOpensTheSignInScreen() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        // Seeded so that sign-out has stored values to reset.
        Global.Prefs.edit().putString("UserId", "driver1").putString("UserToken", "t-1")
                .putString("UserStartPage", "MainActivity").putInt("UserType", Global.AGILITY_USER_TYPE).commit();
        ContentValues acceptance = new ContentValues();
        acceptance.put("TypeId", "CA-1");
        acceptance.put("Name", "Accepted");
        app.getContentResolver().insert(DatabaseAdapter.COMMODITY_ACCEPTANCE_URI, acceptance);
        // WorkManager is initialised before MainActivity is built, as it would be when the app
        // starts.
        startWorkManager();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFragmentManager().executePendingTransactions();
        // the lookups the screen fetches, all of them (data.json's, with the lists' "Select..." rows)
        waitUntil(() -> count(DatabaseAdapter.OPERATORS_URI, null) == 2 && count(DatabaseAdapter.DELIVERY_STATUSES_URI, null) == 4
                && count(DatabaseAdapter.REJECT_REASONS_URI, null) == 5);

        // clickMenuItem returns true only if the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.miSignOut));

        assertEquals(StartupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // All four lookup tables end empty, including the one filled by hand above.
        for (Uri lookup : new Uri[]{DatabaseAdapter.OPERATORS_URI, DatabaseAdapter.DELIVERY_STATUSES_URI,
                DatabaseAdapter.REJECT_REASONS_URI, DatabaseAdapter.COMMODITY_ACCEPTANCE_URI}) {
            assertEquals(lookup.toString(), 0, count(lookup, null));
        }
        // The default "unset" would come back for a removed key, so getting "" shows each key is
        // kept but reset to an empty string. UserType is reset to 0 the same way.
        for (String key : new String[]{"UserId", "UserToken", "HRAssetId", "UserStartPage"}) {
            assertEquals(key, "", Global.Prefs.getString(key, "unset"));
        }
        assertEquals(0, Global.Prefs.getInt("UserType", -1));
    }

    /** Opens the change password screen, types the three fields and clicks the button. */
    private ChangePasswordActivity changePassword(String oldPassword, String newPassword, String confirmation) {
        // setup() runs create, start and resume, so the views exist before the fields are typed.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edOldPassword)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.edConfirmPassword)).setText(confirmation);
        screen.findViewById(R.id.btnChangePassword).performClick();
        return screen;
    }

    /** Rows of a table (a selection, so that the provider starts no fetch). */
    private int count(Uri table, String where) {
        // A null where becomes "1=1", which matches every row while still passing a selection.
        try (Cursor c = app.getContentResolver().query(table, null, where == null ? "1=1" : where, null, null)) {
            return c.getCount();
        }
    }
}
