/*
 * Bound service that gives the sync framework the binder of one SyncAdapter. The adapter is
 * created in the first onCreate and then shared through a static field by every later instance in
 * the process.
 */
package dsv.microtransportDelivery.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
