/*
 * Launcher that swaps two sign-in fragments in one container: user name login and trip number
 * login. The button text always names the other option. The current mode is read back from
 * whichever fragment sits in the container rather than stored in a field.
 */
package dsv.microtransportDelivery.viewer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;

/**
 * Launcher: signs in with user name and password, or with a trip number.
 */
public class StartupActivity extends AppCompatActivity {
    Button btnSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the preferences already exist when fragments restored
        // during super.onCreate start.
        Global.Prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        btnSwitch = (Button) findViewById(R.id.btnSwitchLogin);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin(!isTripNoLogin());
            }
        });

        // On recreation the fragment manager restores the previous fragment, so only the button
        // text needs to be brought back in line.
        if (savedInstanceState == null)
            showLogin(false);
        else
            setSwitchText(isTripNoLogin());
    }

    private boolean isTripNoLogin() {
        return getSupportFragmentManager().findFragmentById(R.id.loginContainer) instanceof NonAgilityLoginFragment;
    }

    private void showLogin(boolean byTripNo) {
        // commitNow applies the replacement at once, so isTripNoLogin sees the new fragment
        // straight away.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.loginContainer, byTripNo ? new NonAgilityLoginFragment() : new AgilityLoginFragment())
                .commitNow();
        setSwitchText(byTripNo);
    }

    private void setSwitchText(boolean byTripNo) {
        btnSwitch.setText(byTripNo ? "Sign in with user name" : "Sign in with trip number");
    }
}
