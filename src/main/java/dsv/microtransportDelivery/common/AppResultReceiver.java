/*
 * Forwards results delivered to an Android ResultReceiver to a pluggable Receiver callback, which
 * setReceiver installs and which may be replaced or cleared at any time.
 */
package dsv.microtransportDelivery.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class AppResultReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public AppResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData) throws PackageManager.NameNotFoundException;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no Receiver is set are dropped, and a NameNotFoundException
        // from the callback is printed rather than rethrown.
        if (mReceiver != null) {
            try {
                mReceiver.onReceiveResult(resultCode, resultData);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
