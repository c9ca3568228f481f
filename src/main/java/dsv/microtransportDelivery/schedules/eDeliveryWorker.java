/*
 * Background job that uploads stored deliveries through SyncData. enqueueSelf schedules it every
 * 15 minutes under a fixed unique name, and only while a network is connected. doWork runs the
 * upload and asks WorkManager to retry on I/O or remote failures.
 */
package dsv.microtransportDelivery.schedules;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dsv.microtransportDelivery.data.SyncData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class eDeliveryWorker extends Worker {

    private static final String WORK_NAME = "eDeliveryWorker";

    public eDeliveryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueSelf() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(eDeliveryWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves a job already scheduled under this name in place, so calling enqueueSelf
        // again, for example at each app start, neither duplicates the job nor resets its
        // schedule.
        WorkManager.getInstance().enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            SyncData.uploadDeliveries(getApplicationContext().getContentResolver());
            return Result.success();
        } catch (IOException | RemoteException e) {
            return Result.retry();
        }
    }
}
