/*
 * Bound service that creates one Authenticator in onCreate and returns its binder from onBind, so
 * every bind gets that same instance.
 */
package dsv.microtransportDelivery.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
        Log.d("AuthenticatorService", "Starting : ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }


}
