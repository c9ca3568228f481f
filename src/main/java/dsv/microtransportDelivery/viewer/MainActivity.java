/*
 * Runs the main delivery screen. On creation it schedules the background worker and registers the
 * sync account. In mode 1 it also fills the order-status table, asks for an immediate sync and
 * sends LoginService a version check. Screens are swapped in one of two ways: by replacing the
 * fragment in fragment_container when that view exists, or by toggling the visibility of fixed
 * fragment panes when it does not. Fragment callbacks write order uploads, status changes and
 * events through the DatabaseAdapter URIs, then start SyncDataTask when a network is connected.
 * mWaybillNo and mOperatorRequired are set by onItemSelected and read by the capture and complete
 * paths, so an order must be selected first. LoginService replies arrive in onReceiveResult keyed
 * by callerId: 111 version check, 112 APK download, 115 trip close.
 */
package dsv.microtransportDelivery.viewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.scanlibrary.Utils;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;
import dsv.microtransportDelivery.data.SyncData;
import dsv.microtransportDelivery.schedules.eDeliveryWorker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the single listener for the callbacks of every hosted list, detail and capture fragment,
 * and as the receiver for results sent back from LoginService through appReceiver.
 */
public class MainActivity extends AppCompatActivity implements DeliveryOrdersListFragment.OnDeliveryOrderSelectedListener, DeliveryOrdersListFragment.OnItemActionListener, CaptureFragment.OnCaputeCompleted, DeliveryOrderDetailFragment.OnOrderEventListener, OrdersListFragment.OnItemSelectedListener, OrdersListFragment.OnItemActionListener, OrderDetailFragment.OnOrderEventListener, OrderDetailFragment.OnFragmentInteractionListener, AppResultReceiver.Receiver {

    /**
     * Progress dialog for a trip close or update download. It is replaced when one step hands over
     * to the next, and dismissed in SyncDataTask.onPostExecute or onReceiveResult for callerIds
     * 115 and 112.
     */
    ProgressDialog pd;

    private static final String TAG = "MainActivity";
    /**
     * Created only when Global.Mode is 1 and left null otherwise. It is passed as the "receiver"
     * extra on every LoginService intent so that replies come back to onReceiveResult on this
     * activity's Handler.
     */
    public AppResultReceiver appReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs on every onCreate, including when the activity is recreated after a configuration
        // change.
        eDeliveryWorker.enqueueSelf();

        PackageInfo pInfo = null;

        // The account is added with no password. addAccountExplicitly returns false when the
        // account already exists, so automatic sync is switched on only on the run that first adds
        // it.
        Global.syncAccount = new Account("MT_SYNC", Global.ACCOUNT_TYPE);// Create a new dummy account for sync adapter
        AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
        try {
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version name is kept for the "checkversion" request sent to LoginService further
        // down.
        mVersionName = pInfo.versionName;
        if (accountManager.addAccountExplicitly(Global.syncAccount, null, null)) {
            ContentResolver.setSyncAutomatically(Global.syncAccount, Global.AUTHORITY, true);

        }

        // The table preparation, sync request and version check all run only in mode 1; other
        // modes go straight to building the UI.
        if (Global.Mode == 1) {
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(this);
            Uri ordersUri = DatabaseAdapter.ORDERS_URI;

            Uri operatorsUri = DatabaseAdapter.OPERATORS_URI;
            Cursor cursr = getContentResolver().query(operatorsUri, null, "", null, null);
            cursr.close();

            Uri deliveryStatusesUri = DatabaseAdapter.DELIVERY_STATUSES_URI;
            cursr = getContentResolver().query(deliveryStatusesUri, null, "", null, null);
            cursr.close();

            Uri rejectReasonsUri = DatabaseAdapter.REJECT_REASONS_URI;
            cursr = getContentResolver().query(rejectReasonsUri, null, "", null, null);
            cursr.close();

            Cursor orderStatusCursr = getContentResolver().query(DatabaseAdapter.ORDER_STATUSES_URI, null, "", null, null);
            // Seeds status rows only when the table is empty, so restarts do not create
            // duplicates. Ids 0 to 4 each start with a count of 0; onOrderEvent writes 1, 2 and 4,
            // delivery writes 3, and updateGroupsCounts adjusts the OrdersCount of these rows by
            // id.
            if (orderStatusCursr.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("OrderStatusId", 0);
                values.put("OrdersCount", 0);
                values.put("Name", "Check In");
                getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values);

                ContentValues values1 = new ContentValues();
                values1.put("OrderStatusId", 1);
                values1.put("OrdersCount", 0);
                values1.put("Name", "Start Offloading\\\u0628\u062f\u0621 \u0627\u0644\u062a\u0646\u0632\u064a\u0644");
                getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values1);

                ContentValues values2 = new ContentValues();
                values2.put("OrderStatusId", 2);
                values2.put("OrdersCount", 0);
                values2.put("Name", "Deliver\\\u062a\u0633\u0644\u064a\u0645");
                getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values2);

                ContentValues values3 = new ContentValues();
                values3.put("OrderStatusId", 3);
                values3.put("OrdersCount", 0);
                values3.put("Name", "Check Out");
                getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values3);

                ContentValues values4 = new ContentValues();
                values4.put("OrderStatusId", 4);
                values4.put("OrdersCount", 0);
                values4.put("Name", "Checked Out");
                getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values4);
            }
            orderStatusCursr.close();


            // Carries the stored token and credentials into the sync request. The manual and
            // expedited flags ask the sync framework to run this sync now instead of waiting for
            // its own schedule.
            final Bundle settingsBundle = new Bundle();
            settingsBundle.putString("TOKEN", Global.Token);
            settingsBundle.putString("USER", Global.UserId);
            settingsBundle.putString("PASS", Global.Password);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(Global.syncAccount, Global.AUTHORITY, settingsBundle);
            // The version check is tagged with callerId 111. If the reply holds a non-empty URL,
            // onReceiveResult starts the download step as callerId 112.
            startService(new Intent(Intent.ACTION_SYNC, null, this, LoginService.class).putExtra("receiver", appReceiver)
                    .putExtra("command", "checkversion").putExtra("callerId", 111).putExtra("versionName", mVersionName));

        }

        setContentView(R.layout.activity_main);

        // fragment_container exists only in the single-pane layout. Its absence means the layout
        // holds fixed fragment panes, and those are shown and hidden instead of replaced.
        if (findViewById(R.id.fragment_container) != null) {

            // After a restore the FragmentManager brings back the fragments that were attached.
            // Adding the list again here would stack a second copy on top of it.
            if (savedInstanceState != null) {
                return;
            }

            DeliveryOrdersListFragment firstFragment;

            firstFragment = new DeliveryOrdersListFragment();
            // Passes the launching intent's extras through unchanged as the list fragment's
            // arguments.
            firstFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();

        } else {
            // In the two-pane layout every detail pane starts hidden until the user picks
            // something.
            hideFragments();
        }
    }


    /**
     * mWaybillNo and mOperatorRequired hold the order last chosen in onItemSelected and are copied
     * into capture bundles and upload rows. mVersionName is set in onCreate.
     */
    String mWaybillNo, mOperatorRequired, mVersionName;

    /**
     * Hides the five fixed panes by setting their views to GONE; the transaction carries no
     * fragment operations. All five views must exist, which holds only in the two-pane layout.
     * Callers first check that fragment_container is missing or that a fragment was found under
     * one of the fixed ids.
     */
    private void hideFragments() {
        FragmentTransaction xFragmentTransaction;
        xFragmentTransaction = getFragmentManager().beginTransaction();

        View v = findViewById(R.id.orders_list_fragment);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.capture_fragment);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.emptyFram);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.detail_fragment);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.orders_detail_fragment);
        v.setVisibility(View.GONE);

        xFragmentTransaction.commit();
    }

    @Override
    public void onItemActionClick(int actionId) {
        // The action ids handled here are 200 (sign out and clear local data), 115 (upload, then
        // close the trip) and 114 (open password change). Any other id is ignored.
        switch (actionId) {
            case 200: {
                Uri ordersUri = DatabaseAdapter.ORDERS_URI;
                // Deletes only orders with Status '1' belonging to the current HR asset. Rows with
                // any other Status, such as the '0' written for pending deliveries, are kept along
                // with their data.
                getContentResolver().delete(ordersUri, "Status='1' AND HRAssetId='"+ Global.getHRAssetId()+"'", null);

                Uri operatorsUri = DatabaseAdapter.OPERATORS_URI;
                getContentResolver().delete(operatorsUri, null, null);

                Uri deliveryStatusesUri = DatabaseAdapter.DELIVERY_STATUSES_URI;
                getContentResolver().delete(deliveryStatusesUri, null, null);

                Uri rejectReasonsUri = DatabaseAdapter.REJECT_REASONS_URI;
                getContentResolver().delete(rejectReasonsUri, null, null);

                Uri commodityAcceptanceUri = DatabaseAdapter.COMMODITY_ACCEPTANCE_URI;
                getContentResolver().delete(commodityAcceptanceUri, null, null);

                // Clears the stored token, user type, HR asset, start page and user id. Each
                // change is committed on its own, synchronously.
                Global.Prefs.edit().putString(Global.USER_TOKEN_KEY, "").commit();
                Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, 0).commit();
                Global.Prefs.edit().putString(Global.HRASSET_ID_KEY, "").commit();
                Global.Prefs.edit().putString(Global.USER_START_PAGE_KEY, "").commit();
                Global.Prefs.edit().putString(Global.USER_ID_KEY, "").commit();

                // Goes back to StartupActivity and finishes this activity, so pressing back after
                // signing out does not return here.
                Intent intent = new Intent();
                intent.setClass(this, StartupActivity.class);
                startActivity(intent);
                finish();

                break;
            }
            case 115:
                // Closing a trip happens in two steps. Pending deliveries are uploaded first, and
                // only in SyncDataTask.onPostExecute is the "closetrip" command sent, so the
                // server sees the uploads before the close.
                pd = ProgressDialog.show(this, "", "Sync Data....", true);
                new SyncDataTask(actionId, this).execute();

                break;
            case 114:
                Intent intent = new Intent();
                intent.setClass(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onCaputeCompleted(ArrayList<Uri> result, Bundle bundle, String CaptureType) {


        for (int i = 0; i < result.size(); i++) {
            Uri imageUri = result.get(i);

            try {
                String operatorId = bundle.getString("OperatorId");
                String deliveryStatusId = bundle.getString("DeliveryStatusId");
                String RejectReasonTypeId = bundle.getString("RejectReasonTypeId");
                String ReceivedBy = bundle.getString("ReceivedBy");
                String MobileNo = bundle.getString("MobileNo");
                String Remarks = bundle.getString("Remarks");
                double DeliveryLatitude = bundle.getDouble("DeliveryLatitude");
                double DeliveryLongitude = bundle.getDouble("DeliveryLongitude");

                // The image is read into a byte array here, so the upload row keeps its own copy
                // of the image. That is why the source can be deleted at the end of this
                // iteration.
                byte[] blob = Utils.convertImageToByte(this, imageUri);

                ContentValues values = new ContentValues();
                values.put("WaybillNo", mWaybillNo);
                values.put("UploadBlob", blob);
                values.put("OperatorId", operatorId);
                values.put("ReceivedBy", ReceivedBy);
                values.put("MobileNo", MobileNo);
                values.put("Remarks", Remarks);
                values.put("CaptureType", CaptureType);
                values.put("DeliveryStatusId", deliveryStatusId);
                values.put("RejectReasonTypeId", RejectReasonTypeId);
                values.put("DeliveryLatitude", DeliveryLatitude);
                values.put("DeliveryLongitude", DeliveryLongitude);
                // Only the first image of a SIGN capture is flagged as the signature. For example,
                // with three SIGN images only index 0 gets "y"; with SCAN none do.
                if (CaptureType.equalsIgnoreCase("SIGN") && i == 0)
                    values.put("IsSignatureImage", "y");

                Uri uri = DatabaseAdapter.ORDER_UPLOADS_URI;
                getContentResolver().insert(uri, values);


                ContentValues orderValues = new ContentValues();
                // Status "0" marks the order as not yet uploaded, and OrderStatus 3 is the
                // delivered state that the CHECKOUT step in onOrderEvent later selects on.
                orderValues.put("Status", "0");
                orderValues.put("UserId", Global.UserId);

                // The timestamp is day/month/year with 24-hour hours and minutes, always in GMT
                // whatever the device's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                orderValues.put("DeliveredDate", sdf.format(new Date()));
                orderValues.put("OrderStatus", 3);

                Uri orderUri = DatabaseAdapter.ORDERS_URI;
                Cursor cursr = getContentResolver().query(orderUri, null, "WaybillNo='" + mWaybillNo + "'", null, null);

                if (cursr.moveToNext()) {
                    cursr.getInt(cursr.getColumnIndex("OrderStatus"));
                }
                cursr.close();


                // This update repeats for every image of the capture. Each pass writes the same
                // values apart from a possibly later DeliveredDate.
                getContentResolver().update(orderUri, orderValues, "WaybillNo='" + mWaybillNo + "'", null);

                if (findViewById(R.id.fragment_container) == null)
                    hideFragments();

                // Reached only when the insert and update did not throw, so an image whose row
                // failed to save keeps its source.
                getContentResolver().delete(imageUri, null, null);
            } catch (Exception ex) {

                Log.d("ERROR", String.valueOf(ex.getMessage()));
            }
        }

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline, and the upload is skipped. The rows written
        // above stay pending locally.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        // The no-argument task has callerId 0, so after uploading its onPostExecute does nothing
        // more.
        if (isConnected)
            new SyncDataTask().execute();

        // The deliveryOrders list fragment is found by id only in the two-pane layout, where the
        // panes are simply hidden. In the single-pane layout the two most recent back-stack
        // entries are popped: the capture fragment and the one under it.
        DeliveryOrdersListFragment xDeliveryOrdersListFragment = (DeliveryOrdersListFragment) getFragmentManager().findFragmentById(R.id.deliveryOrders_list_fragment);
        if (xDeliveryOrdersListFragment != null)
            hideFragments();
        else {
            getFragmentManager().popBackStack();

            getFragmentManager().popBackStack();
        }

    }

    /**
     * Uploads pending deliveries off the main thread. When started with callerId 115 it then
     * starts the trip-close request.
     */
    class SyncDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only by the two-argument constructor. It is read only in the 115 branch, which is
         * the only path that uses that constructor.
         */
        Context mContext;
        int mCallerId;

        public SyncDataTask(int callerId, Context context) {
            super();
            mCallerId = callerId;
            mContext = context;
        }

        public SyncDataTask() {
            super();
            mCallerId = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the enclosing activity's content resolver, because the task is an inner
                // class.
                SyncData.uploadDeliveries(getContentResolver());
            } catch (RemoteException | IOException e) {
                // Remote and IO failures are only logged. onPostExecute still runs, so a trip
                // close proceeds even if the upload failed.
                Log.d("", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // Swaps the sync dialog for a close-trip dialog. It is dismissed when onReceiveResult
            // gets callerId 115 back from LoginService.
            if (mCallerId == 115) {
                pd.dismiss();
                pd = ProgressDialog.show(mContext, "", "Close Trip....", true);
                Intent closeTripIntent = new Intent(Intent.ACTION_SYNC, null, mContext, LoginService.class);
                closeTripIntent.putExtra("receiver", appReceiver);
                closeTripIntent.putExtra("command", "closetrip");
                closeTripIntent.putExtra("callerId", 115);
                startService(closeTripIntent);

            }
        }
    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Each click builds a fresh bundle carrying the current waybill and operator flag for the
        // capture fragment.
        Bundle bundle = new Bundle();
        CaptureFragment xCaptureFragment;

        bundle.putString("WaybillNo", mWaybillNo);
        bundle.putString("OperatorRequired", mOperatorRequired);

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rbScan:
                // For Scan only the ActionId depends on the checked state; the capture fragment is
                // opened either way. Under Sign, the whole block runs only when the button is
                // checked.
                if (checked)
                    bundle.putByte("ActionId", CaptureFragment.SCAN);

                // Single pane: a new CaptureFragment replaces the container and goes on the back
                // stack. Two pane: the fixed capture fragment is reused, the empty placeholder
                // hidden and the fragment shown.
                if (findViewById(R.id.fragment_container) != null) {

                    // Create a new Fragment to be placed in the activity layout
                    xCaptureFragment = new CaptureFragment();
                    xCaptureFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, xCaptureFragment);
                    transaction.addToBackStack(null);

                    transaction.commit();
                } else {
                    xCaptureFragment = (CaptureFragment) getFragmentManager().findFragmentById(R.id.capture_fragment);
                    View vv = findViewById(R.id.emptyFram);
                    vv.setVisibility(View.GONE);

                    FragmentManager xFragmentManager = getFragmentManager();
                    FragmentTransaction xFragmentTransaction = getFragmentManager().beginTransaction();
                    android.app.Fragment xxFragment = xFragmentManager.findFragmentById(R.id.capture_fragment);
                    if (xxFragment != null) {
                        xFragmentTransaction.show(xxFragment);
                        xFragmentTransaction.commit();
                    }

                    // Clearing before setValues keeps a previous capture's state from mixing with
                    // the new bundle.
                    xCaptureFragment.clearFragment();
                    xCaptureFragment.setValues(bundle);
                }

                break;
            case R.id.rbSign:
                // Is the button now checked?
                if (checked) {
                    bundle.putByte("ActionId", CaptureFragment.SIGN);
                    if (findViewById(R.id.fragment_container) != null) {

                        // Create a new Fragment to be placed in the activity layout
                        xCaptureFragment = new CaptureFragment();
                        xCaptureFragment.setArguments(bundle);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, xCaptureFragment);
                        transaction.addToBackStack(null);

                        transaction.commit();
                    } else {
                        xCaptureFragment = (CaptureFragment) getFragmentManager().findFragmentById(R.id.capture_fragment);
                        View vv = findViewById(R.id.emptyFram);
                        vv.setVisibility(View.GONE);

                        FragmentManager xFragmentManager = getFragmentManager();
                        FragmentTransaction xFragmentTransaction = getFragmentManager().beginTransaction();
                        android.app.Fragment xxFragment = xFragmentManager.findFragmentById(R.id.capture_fragment);
                        if (xxFragment != null) {
                            xFragmentTransaction.show(xxFragment);
                            xFragmentTransaction.commit();
                        }

                        xCaptureFragment.clearFragment();
                        xCaptureFragment.setValues(bundle);
                    }
                }
                break;
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // The "active" flag in MT_Delivery_Main is true between onStart and onStop and false
        // after. commit writes it synchronously.
        SharedPreferences appPreferences = getSharedPreferences("MT_Delivery_Main", 0);
        SharedPreferences.Editor editior = appPreferences.edit();
        editior.putBoolean("active", true);
        editior.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences appPreferences = getSharedPreferences("MT_Delivery_Main", 0);
        SharedPreferences.Editor editior = appPreferences.edit();
        editior.putBoolean("active", false);
        editior.commit();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Returns the full path of the APK file inside the app's files directory, not a folder. The
     * same path is the download target sent for callerId 112 and the file handed to the installer.
     */
    private String getApkDownloadFolder() {
        // the app's own folder: no other app can replace the update there before it is installed
        String path = this.getFilesDir().toString();

        try {
            File f = new File(path + "/MTeDelivery.apk");
            f.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path + "/MTeDelivery.apk";
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String apkFile = getApkDownloadFolder();
        Intent intent;
        int callerId = resultData.getInt("callerId");
        switch (resultCode) {
            case 1:
                switch (callerId) {
                    case 115:
                        pd.dismiss();
                        // A false "Data" shows the bilingual warning and leaves the trip open. On
                        // true, the orders URI is queried and the cursor closed at once.
                        boolean tripClosed = resultData.getBoolean("Data");
                        if (!tripClosed) {
                            Toast.makeText(this, "undelivered orders are Exist/يوجد طلبات غير مسلمة", Toast.LENGTH_LONG).show();
                        } else {
                            getContentResolver().query(DatabaseAdapter.ORDERS_URI, null, "1=1", null, null).close();
                        }
                        break;
                    case 111:
                        String apkUrl = resultData.getString("Data");
                        // An empty URL means no update. Otherwise the download starts as callerId
                        // 112, with the server path and the local file from getApkDownloadFolder.
                        if (!apkUrl.equals("")) {
                            pd = ProgressDialog.show(this, "", "New Updates....", true);
                            Intent downloadApkIntent = new Intent(Intent.ACTION_SYNC, null, this, LoginService.class);
                            downloadApkIntent.putExtra("receiver", appReceiver);
                            downloadApkIntent.putExtra("command", "downloadapk");
                            downloadApkIntent.putExtra("callerId", 112);
                            downloadApkIntent.putExtra("serverFolder", apkUrl);
                            downloadApkIntent.putExtra("androidFolder", apkFile);
                            startService(downloadApkIntent);
                        }
                        break;
                    case 112:
                        pd.dismiss();
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Above API 23 the APK is passed as a FileProvider content URI with read
                        // permission granted. The authority built here must match a provider
                        // declared for the package. Older versions get a plain file URI.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            Uri apkURI = FileProvider.getUriForFile(
                                    this,
                                    this.getApplicationContext()
                                            .getPackageName() + ".data.FileProvider",
                                    new File(apkFile));

                            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");

                        } else {

                            intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
                        }

                        Log.d("Lofting", "About to install new .apk");
                        // Hands the downloaded APK to the system installer with request code 0.
                        startActivityForResult(intent, 0);

                        break;
                }
                break;
            case 2:
                break;
        }
    }


    private void showMessage(final String msg) {
        // Ignores null or empty text. Posting through runOnUiThread lets the toast be shown from
        // any thread.
        if (TextUtils.isEmpty(msg))
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();

            }
        });

    }

    public void onBitmapSelect(Uri imageUri) {
    }

    @Override
    public void onOrderEvent(String eventType, String vehicleRouteDetailId, double latitude, double longitude) {

    }


    @Override
    public void onFragmentInteraction(byte actionId, Bundle ReturnedBundle) {
        String deliveryStatusId = "", RejectReasonTypeId = "";

        // Bundle.getString returns null for a missing key, so these may be null in the written
        // values even though they start as empty strings.
        deliveryStatusId = ReturnedBundle.getString("DeliveryStatusId");
        RejectReasonTypeId = ReturnedBundle.getString("RejectReasonTypeId");

        if (actionId == OrderDetailFragment.COMPLETE) {
            try {

                double DeliveryLatitude = ReturnedBundle.getDouble("DeliveryLatitude");
                double DeliveryLongitude = ReturnedBundle.getDouble("DeliveryLongitude");

                // The upload row here has no UploadBlob or CaptureType, unlike the rows written in
                // onCaputeCompleted.
                ContentValues values = new ContentValues();
                values.put("WaybillNo", mWaybillNo);
                values.put("DeliveryStatusId", deliveryStatusId);
                values.put("RejectReasonTypeId", RejectReasonTypeId);
                values.put("DeliveryLatitude", DeliveryLatitude);
                values.put("DeliveryLongitude", DeliveryLongitude);

                Uri uri = DatabaseAdapter.ORDER_UPLOADS_URI;
                getContentResolver().insert(uri, values);


                // Writes the same delivered values as onCaputeCompleted: Status "0", OrderStatus 3
                // and a GMT DeliveredDate.
                ContentValues orderValues = new ContentValues();
                orderValues.put("Status", "0");
                orderValues.put("UserId", Global.UserId);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                orderValues.put("DeliveredDate", sdf.format(new Date()));
                orderValues.put("OrderStatus", 3);

                Uri orderUri = DatabaseAdapter.ORDERS_URI;
                getContentResolver().query(orderUri, null, "WaybillNo='" + mWaybillNo + "'", null, null).close();

                getContentResolver().update(orderUri, orderValues, "WaybillNo='" + mWaybillNo + "'", null);

                if (findViewById(R.id.fragment_container) == null)
                    hideFragments();
            } catch (Exception ex) {

                Log.d("ERROR", String.valueOf(ex.getMessage()));
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected)
                new SyncDataTask().execute();

            // Single pane pops only one entry here, the order detail, because no capture fragment
            // was pushed on this path.
            DeliveryOrdersListFragment xDeliveryOrdersListFragment = (DeliveryOrdersListFragment) getFragmentManager().findFragmentById(R.id.deliveryOrders_list_fragment);
            if (xDeliveryOrdersListFragment != null)
                hideFragments();
            else
                getFragmentManager().popBackStack();

        } else {
            Bundle bundle = new Bundle();

            bundle.putString("WaybillNo", mWaybillNo);
            bundle.putString("OperatorRequired", mOperatorRequired);
            bundle.putString("DeliveryStatusId", deliveryStatusId);
            bundle.putString("RejectReasonTypeId", RejectReasonTypeId);
            bundle.putByte("ActionId", actionId);
            CaptureFragment xCaptureFragment;
            if (findViewById(R.id.fragment_container) != null) {

                // Create a new Fragment to be placed in the activity layout
                xCaptureFragment = new CaptureFragment();
                xCaptureFragment.setArguments(bundle);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, xCaptureFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            } else {
                // Two pane: hides every pane, then makes only the capture view visible before
                // resetting and filling the reused fragment.
                xCaptureFragment = (CaptureFragment) getFragmentManager().findFragmentById(R.id.capture_fragment);

                hideFragments();
                View vv = findViewById(R.id.capture_fragment);
                vv.setVisibility(View.VISIBLE);
                xCaptureFragment.clearFragment();
                xCaptureFragment.setValues(bundle);
            }
        }

    }

    @Override
    public void onDeliveryOrderSelected(String vehicleRouteDetailId, String eta, String statusId)
    {
        DeliveryOrderDetailFragment xDeliveryOrderDetailFragment;

        // Status "2" opens the orders list for the route stop. Every other status opens the stop's
        // detail view.
        if (statusId.equals("2")) {
            OrdersListFragment xOrdersListFragment = (OrdersListFragment) getFragmentManager().findFragmentById(R.id.orders_list_fragment);
            // The fixed orders list exists only in the two-pane layout. It is given the new id and
            // ETA and reloaded, then shown after the other panes are hidden.
            if (xOrdersListFragment != null) {
                xOrdersListFragment.mVehicleRouteDetailId = vehicleRouteDetailId;
                xOrdersListFragment.mETA = eta;
                xOrdersListFragment.getOrders();
                hideFragments();

                FragmentTransaction xFragmentTransaction = getFragmentManager().beginTransaction();
                View vv = findViewById(R.id.orders_list_fragment);
                vv.setVisibility(View.VISIBLE);
                xFragmentTransaction.commit();
            } else {
                // Single pane: a new orders list replaces the container and is pushed, so back
                // returns to the delivery orders list.
                xOrdersListFragment = OrdersListFragment.newInstance(vehicleRouteDetailId, eta);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, xOrdersListFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }
        } else {
            xDeliveryOrderDetailFragment = (DeliveryOrderDetailFragment) getFragmentManager().findFragmentById(R.id.detail_fragment);

            if (vehicleRouteDetailId.equals("") && xDeliveryOrderDetailFragment != null)
                hideFragments();

            // The fixed detail pane is reused by setting its fields and calling setTexts to
            // refresh the displayed values before it is made visible.
            if (xDeliveryOrderDetailFragment != null) {
                xDeliveryOrderDetailFragment.mVehicleRouteDetailId = vehicleRouteDetailId;
                xDeliveryOrderDetailFragment.mETA = eta;

                xDeliveryOrderDetailFragment.setTexts();
                hideFragments();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                View vv = findViewById(R.id.detail_fragment);
                vv.setVisibility(View.VISIBLE);
                transaction.commit();
            } else {
                // Single pane: a new detail fragment is built from the id and ETA and pushed on
                // the back stack.
                xDeliveryOrderDetailFragment = DeliveryOrderDetailFragment.newInstance(vehicleRouteDetailId, eta);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, xDeliveryOrderDetailFragment);
                transaction.addToBackStack(null);

                transaction.commit();

            }
        }
    }

    @Override
    public void onItemSelected(long id, String waybillNo, String operatorRequired, long rowId) {
        OrderDetailFragment xOrderDetailFragment = (OrderDetailFragment) getFragmentManager().findFragmentById(R.id.orders_detail_fragment);
        // Stored before either branch, so later capture, radio-button and COMPLETE handling use
        // this waybill.
        mWaybillNo = waybillNo;
        mOperatorRequired = operatorRequired;
        // Two pane: the fixed detail fragment gets the new waybill and row id and refreshes.
        // Single pane: a new fragment is created with 0 as its third argument and pushed.
        if (xOrderDetailFragment != null) {
            xOrderDetailFragment.mWaybillNo = waybillNo;
            xOrderDetailFragment.mOrder_Id = rowId;

            xOrderDetailFragment.setTexts();
            hideFragments();
            FragmentTransaction xFragmentTransaction = getFragmentManager().beginTransaction();
            View vv = findViewById(R.id.orders_detail_fragment);
            vv.setVisibility(View.VISIBLE);
            xFragmentTransaction.commit();
        } else {
            xOrderDetailFragment = OrderDetailFragment.newInstance(rowId, waybillNo, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, xOrderDetailFragment);
            transaction.addToBackStack(null);

            transaction.commit();
        }

    }

    @Override
    public void onOrderEvent(int orderStatus, String vehicleRouteDetailId, double latitude, double longitude, String eta) {

        if (orderStatus == 3) {// Open Deliver Screen
            OrdersListFragment xOrdersListFragment = (OrdersListFragment) getFragmentManager().findFragmentById(R.id.orders_list_fragment);
            if (xOrdersListFragment != null) {
                xOrdersListFragment.mVehicleRouteDetailId = vehicleRouteDetailId;
                xOrdersListFragment.mETA = eta;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // In two-pane, when the orders list is not visible the detail pane is shown. The
                // capture and placeholder views are hidden in either case.
                if (!xOrdersListFragment.isVisible())
                {
                    View vv = findViewById(R.id.detail_fragment);
                    vv.setVisibility(View.VISIBLE);
                }

                View vv = findViewById(R.id.capture_fragment);
                vv.setVisibility(View.GONE);

                View vvv = findViewById(R.id.emptyFram);
                vvv.setVisibility(View.GONE);

                transaction.commit();

            } else {
                xOrdersListFragment = OrdersListFragment.newInstance(vehicleRouteDetailId, eta);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, xOrdersListFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }

        } else {
            if (orderStatus != -1)
            {
                ContentValues orderValues = new ContentValues();
                ContentValues eventValues = new ContentValues();
                eventValues.put("VehicleRouteDetailId", vehicleRouteDetailId);
                String EventType = "";

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
                // UTC gives the same clock as the "gmt" zone used by the delivery writes.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String nowtime = sdf.format(new Date());

                String AdditionalClause = "";
                // A status outside 1, 2 and 4 gets no time column and an empty EventType, but its
                // OrderStatus is still written below.
                switch (orderStatus) {
                    case 1:
                        orderValues.put("CheckInTime", nowtime);
                        EventType = "CHECKIN";
                        break;
                    case 2:
                        orderValues.put("OffloadingStart", nowtime);
                        EventType = "OFFLOAD";
                        break;
                    case 4:
                        orderValues.put("CheckOutTime", nowtime);
                        EventType = "CHECKOUT";
                        // Checkout moves only orders already delivered (OrderStatus 3). For
                        // example, with five orders on the stop and three delivered, only those
                        // three become 4.
                        AdditionalClause = " AND OrderStatus=3";
                        break;
                }
                orderValues.put("OrderStatus", orderStatus);


                eventValues.put("EventDate", nowtime);
                eventValues.put("EventType", EventType);
                eventValues.put("Status", "0");
                eventValues.put("Latitude", latitude);
                eventValues.put("Longitude", longitude);

                // Move the affected orders from their current status count to the new status count
                int oldstatus = -1, newstatus = orderStatus, affected = 0;

                Uri uri = DatabaseAdapter.ORDERS_URI;
                Cursor cursr = getContentResolver().query(uri, null, "VehicleRouteDetailId='" + vehicleRouteDetailId + "'"
                        + AdditionalClause, null, null);

                // affected counts the matching rows, while oldstatus is taken from the first row
                // only. This assumes all matching orders share one status. With none matching,
                // oldstatus stays -1 and affected is 0.
                affected = cursr.getCount();

                while (cursr.moveToNext()) {
                    oldstatus = cursr.getInt(cursr.getColumnIndex("OrderStatus"));
                    break;
                }
                cursr.close();

                // The counts are moved before the orders are updated, because the query above must
                // see each order's status before the change.
                updateGroupsCounts(oldstatus, newstatus, affected);

                getContentResolver().
                        update(uri, orderValues, "VehicleRouteDetailId='" + vehicleRouteDetailId + "'"
                                + AdditionalClause, null);
                uri = DatabaseAdapter.EVENT_UPDATES_URI;
                getContentResolver().insert(uri, eventValues);
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected)
                new SyncDataTask().execute();

            // Checkout also leaves the current screen by popping one back-stack entry.
            if (orderStatus == 4)
                getFragmentManager().popBackStack();
        }
    }

    /**
     * Moves affected orders between status-count rows by reading each stored OrdersCount and
     * writing it back minus or plus affected. For example, counts 1:4 and 2:0 with four orders
     * going from 1 to 2 become 1:0 and 2:4.
     */
    private void updateGroupsCounts(int oldstatus, int newstatus, int affected) {
        Uri uri = DatabaseAdapter.ORDER_STATUSES_URI;
        Cursor cursr = getContentResolver().query(uri, null, "OrderStatusId=" + oldstatus, null, null);

        ContentValues values = new ContentValues();
        // Only the first matching row is read. When none matches, values stays empty and the
        // update below gets no columns.
        while (cursr.moveToNext()) {
            int storedaffrcted = cursr.getInt(cursr.getColumnIndex("OrdersCount"));
            values.put("OrdersCount", storedaffrcted - affected);
            break;
        }
        cursr.close();
        getContentResolver().update(uri, values, "OrderStatusId=" + oldstatus, null);


        cursr = getContentResolver().query(uri, null, "OrderStatusId=" + newstatus, null, null);

        values = new ContentValues();
        while (cursr.moveToNext()) {
            int storedaffrcted = cursr.getInt(cursr.getColumnIndex("OrdersCount"));
            values.put("OrdersCount", storedaffrcted + affected);
            break;
        }
        cursr.close();
        getContentResolver().update(uri, values, "OrderStatusId=" + newstatus, null);

    }

}
