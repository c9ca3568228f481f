/*
 * Checks that the launcher screen shows the user name and password fields with a Login button, and
 * that the switch button replaces them with a trip number field.
 */
package dsv.microtransportDelivery;

import android.widget.Button;
import android.widget.EditText;

import dsv.microtransportDelivery.viewer.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartupTest extends AppTest {
    @Test
    public void launcherOpensTheSignInScreenAndSwitchesToTripNumber() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.username));
        assertNotNull(activity.findViewById(R.id.password));
        Button login = activity.findViewById(R.id.login);
        assertEquals("Login", login.getText().toString());

        ((Button) activity.findViewById(R.id.btnSwitchLogin)).performClick();
        // findViewById gives null, so the user name field has been taken out of the view hierarchy
        // and not just hidden.
        assertNull(activity.findViewById(R.id.username));
        EditText tripNo = activity.findViewById(R.id.tripNo);
        assertNotNull(tripNo);
    }
}
