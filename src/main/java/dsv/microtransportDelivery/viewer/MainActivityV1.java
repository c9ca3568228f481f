/*
 * Hosts the delivery screens (order list, order detail, capture and trip documents) in either a
 * single-pane layout or a multi-pane layout. In the single-pane layout, screens replace each other
 * in fragment_container and go on the back stack. In the multi-pane layout, each pane is a fixed
 * view that is shown or hidden. onItemSelected stores the selected waybill and operator flag in
 * fields, and the capture, completion and radio-button handlers later read them. Deliveries,
 * ratings and QC records are written through the content provider with Status '0', then sync()
 * uploads them in a background task when a network is connected. In Mode 1, start-up also sends a
 * version check to LoginService, and its replies in onReceiveResult can lead to downloading,
 * verifying and installing an update package.
 */
package dsv.microtransportDelivery.viewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Fragment;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.scanlibrary.Utils;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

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
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements each fragment's callback interface, so fragments report to this activity, and
 * AppResultReceiver.Receiver, so LoginService replies arrive in onReceiveResult.
 */
public class MainActivityV1 extends AppCompatActivity implements
        OrdersListFragmentV1.OnItemSelectedListener,
        OrdersListFragmentV1.OnItemActionListener,
        CaptureFragment.OnCaputeCompleted,
        OrderDetailFragmentV1.OnFragmentInteractionListener,
        OrderDetailFragmentV1.OnQCListener,AppResultReceiver.Receiver {

    private final static String TAG = "MainActivity1";

    /**
     * Waybill of the order last passed to onItemSelected. Later capture and completion callbacks
     * use it as the WHERE key and the upload row key, so they assume an order was selected first.
     */
    String mWaybillNo;
    /**
     * Operator-required value of the selected order, copied unchanged into the capture fragment's
     * arguments.
     */
    String mOperatorRequired;
    /**
     * Receiver put into LoginService intents; it is only assigned in the Mode 1 branch of
     * onCreate, so otherwise those intents carry null.
     */
    public AppResultReceiver appReceiver;


    /**
     * Installed versionName, sent to LoginService with the checkversion command.
     */
    String mVersionName ;


    /**
     * Progress dialog shared by the update download (shown on the version-check reply, dismissed
     * on the download reply or on result code 2) and by the close-trip step in SyncDataTask.
     */
    ProgressDialog pd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        eDeliveryWorker.enqueueSelf();
        // One sync account with a fixed name; addAccountExplicitly returns false when it already
        // exists, so automatic sync is switched on only when the account is first added.
        Global.syncAccount = new Account("MT_SYNC", Global.ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mVersionName= pInfo.versionName;

        if (accountManager.addAccountExplicitly(Global.syncAccount, null, null)) {
            ContentResolver.setSyncAutomatically(Global.syncAccount, Global.AUTHORITY, true);
        }


        // Mode 1 only: clears stale orders, queries the lookup tables, asks for an immediate sync
        // and sends a version check.
        if(Global.Mode==1) {
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(this);
            Uri uri = DatabaseAdapter.ORDERS_URI;
            // Deletes only this asset's orders with Status '1'; orders that the delivery paths
            // below set to Status '0' are kept.
            getContentResolver().delete(uri, "Status='1' AND HRAssetId='"+Global.getHRAssetId()+"'", null);
            uri = DatabaseAdapter.OPERATORS_URI;
            // Each lookup query uses an empty selection and closes its cursor at once; no rows are
            // read here, only the provider call itself is made.
            getContentResolver().query(uri, null, "", null, null).close();
            uri = DatabaseAdapter.DELIVERY_STATUSES_URI;
            getContentResolver().query(uri, null, "", null, null).close();
            uri = DatabaseAdapter.COMMODITY_ACCEPTANCE_URI;
            getContentResolver().query(uri, null, "", null, null).close();

            // The sync extras carry the current token and credentials from Global; the MANUAL and
            // EXPEDITED flags ask the sync framework to run now rather than on its own schedule.
            Bundle bundle = new Bundle();
            bundle.putString("TOKEN",Global.Token);
            bundle.putString("USER",Global.UserId);
            bundle.putString("PASS",Global.Password);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(Global.syncAccount, Global.AUTHORITY, bundle);
            // callerId 111 tags this request so onReceiveResult can tell the version-check reply
            // from the download reply, which is tagged 112.
            startService(new Intent(Intent.ACTION_SYNC, null, this, LoginService.class).putExtra("receiver", appReceiver)
                    .putExtra("command", "checkversion").putExtra("callerId", 111).putExtra("versionName", mVersionName));
        }

        setContentView(R.layout.activity_main_v1);

        // When the built-in printer service connects it is stored in Global.PrintService;
        // onCaputeCompleted prints an invoice only while that field is non-null.
        InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                Global.PrintService = service;
            }

            @Override
            protected void onDisconnected() {
            }
        };
        // A binding failure is only printed, so the activity carries on without setting a print
        // service.
        try {
            InnerPrinterManager.getInstance().bindService(this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }

        // fragment_container exists only in the single-pane layout; when it is absent, the
        // multi-pane layout's fixed panes start hidden.
        if (findViewById(R.id.fragment_container) != null) {

            // After recreation the fragment manager restores the list fragment itself, so adding
            // one here would put a second copy on screen.
            if (savedInstanceState != null) {
                return;
            }

            OrdersListFragmentV1 firstFragment = new OrdersListFragmentV1();

            // In case this activity was started with special instructions from an
            // Intent, pass the Intent's extras to the fragment as arguments
            firstFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the 'fragment_container' FrameLayout
            getFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();

        } else {
            hideFragments();
        }
    }

    /**
     * Sets the capture, empty, detail and documents panes to GONE. The transaction it opens holds
     * no operations, so only view visibility changes. It expects the multi-pane views to exist,
     * and every caller checks either that fragment_container is absent or that a multi-pane
     * fragment was found.
     */
    private void hideFragments(){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        View viewCF = findViewById(R.id.capture_fragment);
        viewCF.setVisibility(View.GONE);

        View viewEF = findViewById(R.id.emptyFram);
        viewEF.setVisibility(View.GONE);

        View viewDF = findViewById(R.id.detail_fragment);
        viewDF.setVisibility(View.GONE);

        View viewDD = findViewById(R.id.viewdocuments_fragment);
        viewDD.setVisibility(View.GONE);

        fragmentTransaction.commit();
    }


    // Order selected, open order detail
    public void onItemSelected(long orderId, String waybillNo, String operatorRequired, long id) {
        // Stored before branching, so a reset with orderId -1 also overwrites them.
        mWaybillNo = waybillNo;
        mOperatorRequired = operatorRequired;
        // Check if large tables layout -> detail fragment will be in the layout to check for existence.
        OrderDetailFragmentV1 fragment = (OrderDetailFragmentV1) getFragmentManager()
                .findFragmentById(R.id.detail_fragment);

        // Reset selected
        if (orderId == -1) {
            // orderId -1 clears the selection; only the multi-pane layout has panes to hide, and
            // the single-pane layout does nothing.
            if (fragment != null) {
                hideFragments();
            }
        }
        else if (fragment != null) {
            // Refresh details
            fragment.mOrder_Id = id;
            // setTexts reloads the reused detail pane from mOrder_Id, which was just set from the
            // id argument, not from orderId.
            fragment.setTexts();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The detail pane is shown while the capture, documents and empty panes are hidden, so
            // only the detail pane is visible.
            if (!fragment.isVisible()) {
                View viewDF = findViewById(R.id.detail_fragment);
                viewDF.setVisibility(View.VISIBLE);
            }

            View viewCF = findViewById(R.id.capture_fragment);
            viewCF.setVisibility(View.GONE);

            View viewDD = findViewById(R.id.viewdocuments_fragment);
            viewDD.setVisibility(View.GONE);

            View viewEF = findViewById(R.id.emptyFram);
            viewEF.setVisibility(View.GONE);

            fragmentTransaction.commit();
        } else {
            // Create fragment and give it an argument for the selected initial page
            OrderDetailFragmentV1 newFragment = OrderDetailFragmentV1.newInstance(id);
            // newInstance gets the same id argument that the multi-pane branch stores in
            // mOrder_Id, so both layouts load the same row.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(R.id.fragment_container, newFragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    @Override
    public void onItemActionClick(int actionId) {
        // Action ids other than the two handled below are ignored.
        switch(actionId) {

            // Change password
            case 114:
                Intent intent = new Intent();
                intent.setClass(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;

            // Logout
            case 200:

                // Logout clears this asset's Status '1' orders and every row of the operator,
                // status, reject-reason and commodity tables. It then blanks the stored token,
                // asset id, start page and user id and sets the user type to 99 before going to
                // StartupActivity.
                Uri uri = DatabaseAdapter.ORDERS_URI;
                getContentResolver().delete(uri, "Status='1' AND HRAssetId='"+Global.getHRAssetId()+"'", null);
                uri = DatabaseAdapter.OPERATORS_URI;
                getContentResolver().delete(uri, null, null);
                uri =  DatabaseAdapter.DELIVERY_STATUSES_URI;
                getContentResolver().delete(uri, null, null);
                uri =  DatabaseAdapter.REJECT_REASONS_URI;
                getContentResolver().delete(uri, null, null);
                uri = DatabaseAdapter.COMMODITY_ACCEPTANCE_URI;
                getContentResolver().delete(uri, null, null);

                // Each preference is committed synchronously on its own editor, so all five are
                // written before the startup activity is launched.
                Global.Prefs.edit().putString(Global.USER_TOKEN_KEY, "").commit();
                Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, 99).commit();
                Global.Prefs.edit().putString(Global.HRASSET_ID_KEY, "").commit();
                Global.Prefs.edit().putString(Global.USER_START_PAGE_KEY,"").commit();
                Global.Prefs.edit().putString(Global.USER_ID_KEY,"").commit();

            intent = new Intent();
            intent.setClass(this, StartupActivity.class);

            // sign-in activity
            startActivity(intent);
            // finish removes this activity, so Back from the startup screen does not return to the
            // order list after logout.
            finish();
            break;

            default:

        }
    }
    /**
     * Takes a finished capture: form values come from the arguments bundle and images from
     * uriList. Each image becomes one ORDER_UPLOADS row with the same form values; with no images,
     * one row without a blob is stored. The order is then marked delivered, printed if a printer
     * is bound, and either rated or synced.
     */
    public void onCaputeCompleted(ArrayList<Uri> uriList, Bundle arguments, String captureType) {

        String operatorId = arguments.getString("OperatorId");
        String deliveryStatusId = arguments.getString("DeliveryStatusId");
        String receivedBy = arguments.getString("ReceivedBy");
        String mobileNo = arguments.getString("MobileNo");
        String remarks = arguments.getString("Remarks");
        String testMethodTypeId = arguments.getString("TestMethodTypeId");

        // One ContentValues is reused for every image, so a key set for one image carries over
        // unless it is replaced or removed, as IsSignatureImage is below.
        ContentValues orderUploadValues = new ContentValues();
        orderUploadValues.put("WaybillNo", mWaybillNo);
        orderUploadValues.put("OperatorId", operatorId);
        orderUploadValues.put("ReceivedBy", receivedBy);
        orderUploadValues.put("MobileNo", mobileNo);
        orderUploadValues.put("Remarks", remarks);
        orderUploadValues.put("CaptureType", captureType);
        orderUploadValues.put("DeliveryStatusId", deliveryStatusId);
        orderUploadValues.put("TestMethodTypeId", testMethodTypeId);

        Uri uri = DatabaseAdapter.ORDER_UPLOADS_URI;

        // Save files to database
        if(uriList.size()==0){
            getContentResolver().insert(uri, orderUploadValues);
        }
        else {
            for (int i = 0; i < uriList.size(); i++) {

                Uri fileUri = uriList.get(i);

                try {
                    // If reading, inserting or deleting throws, the method returns at once. For
                    // example, with three images and a failure on the second, the first image's
                    // row stays, the order's status is left unchanged and no sync runs.
                    byte[] imageBlob = Utils.convertImageToByte(this, fileUri);

                    orderUploadValues.put("UploadBlob", imageBlob);

                    // Only the first image of a signature capture is the signature
                    if (captureType.equalsIgnoreCase("SIGN") && i == 0) {
                        orderUploadValues.put("IsSignatureImage", "y");
                    } else {
                        orderUploadValues.remove("IsSignatureImage");
                    }

                    // Save capture
                    getContentResolver().insert(uri, orderUploadValues);
                    // The captured file is deleted through its URI only after its row has been
                    // inserted.
                    getContentResolver().delete(fileUri, null, null);
                }
                catch (Exception e){
                    // the order stays undelivered, so that its capture can be taken again
                    Log.d("ERROR", String.valueOf(e.getMessage()));
                    Toast.makeText(this, "Capture could not be saved", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // Update order status and delivery date
        ContentValues orderValues = new ContentValues();
        // Status '0' keeps the order out of the Status '1' deletions done at start-up and logout.
        orderValues.put("Status", "0");
        orderValues.put("UserId", Global.UserId);

        // Stamps the time in GMT with a two-digit day and month, a four-digit year and 24-hour
        // time; this formatter uses the device locale, whereas the COMPLETE path fixes Locale.UK.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        orderValues.put("DeliveredDate", sdf.format( new Date()));

        uri = DatabaseAdapter.ORDERS_URI;
        getContentResolver().update(uri, orderValues, "WaybillNo='" + mWaybillNo + "'", null);

        // Only the multi-pane layout has panes to hide here.
        if (findViewById(R.id.fragment_container) == null)
            hideFragments();

        // Reloads the updated order to read its _id for printing and its TakeDeliveryRate flag; if
        // no row matches the waybill, there is no printing, no rating dialog and no sync.
        Cursor cursor = getContentResolver().query(uri, null, "WaybillNo='" + mWaybillNo + "'", null, null);
        if (cursor.moveToFirst()) {

            if(Global.PrintService !=null) {
                Global.PrintInvoice(this, cursor.getLong(cursor.getColumnIndex("_id")));
            }
            // A value of 1 opens the rating dialog, whose button inserts the rate and then syncs;
            // any other value syncs at once. With rating on, sync waits for the button, and
            // cancelling the dialog skips it.
            if(cursor.getInt(cursor.getColumnIndex("TakeDeliveryRate"))==1 ){
                //Open a new dialog with a rating bar
                openDeliveryRateDialog(mWaybillNo);
            }
            else{
                // Invoke  upload
                sync();
            }
        }
        cursor.close();

        // In the multi-pane layout the list loader is restarted to show the new status. In the
        // single-pane layout two back-stack entries are popped: the capture and detail screens
        // pushed by the handlers above.
        OrdersListFragmentV1 fragment = (OrdersListFragmentV1) getFragmentManager()
                .findFragmentById(R.id.orders_list_fragment);
        if (fragment != null) {
            hideFragments();
            fragment.getLoaderManager().restartLoader(0, null, fragment);

        } else {
            getFragmentManager().popBackStack();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Opens the capture screen in scan or sign mode for the selected waybill. The scan case goes
     * ahead even when its button is unchecked, just without an ActionId argument. The sign case
     * does nothing unless its button is checked.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        CaptureFragment captureFragment = null;
        Bundle arguments = new Bundle();
        arguments.putString("WaybillNo", mWaybillNo);
        arguments.putString("OperatorRequired", mOperatorRequired);

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rbScan:
                if (checked)
                    arguments.putByte("ActionId", CaptureFragment.SCAN);

                // single-pane layout?
                if (findViewById(R.id.fragment_container) != null) {
                    captureFragment = new CaptureFragment();
                    captureFragment.setArguments(arguments);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, captureFragment);
                    transaction.addToBackStack(null);

                    transaction.commit();
                }
                else {
                    // Multi-pane: reuses the fixed capture fragment and shows it through a
                    // transaction; unlike onFragmentInteraction, this path neither sets the
                    // capture view VISIBLE nor hides the detail view.
                    captureFragment = (CaptureFragment) getFragmentManager()
                            .findFragmentById(R.id.capture_fragment);

                    View viewEF = findViewById(R.id.emptyFram);
                    viewEF.setVisibility(View.GONE);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment capture = fragmentManager.findFragmentById(R.id.capture_fragment);
                    if (capture != null) {
                        fragmentTransaction.show(capture);
                        fragmentTransaction.commit();
                    }

                    // clearFragment runs before setValues, so the new waybill, operator flag and
                    // action id are applied last.
                    captureFragment.clearFragment();
                    captureFragment.setValues(arguments);
                }
                break;
            case R.id.rbSign:
                if (checked) {
                    arguments.putByte("ActionId", CaptureFragment.SIGN);
                    // single-pane layout?
                    if (findViewById(R.id.fragment_container) != null) {
                        captureFragment = new CaptureFragment();
                        captureFragment.setArguments(arguments);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, captureFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    else {
                        captureFragment = (CaptureFragment) getFragmentManager()
                                .findFragmentById(R.id.capture_fragment);
                        View viewEF = findViewById(R.id.emptyFram);
                        viewEF.setVisibility(View.GONE);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Fragment capture = fragmentManager.findFragmentById(R.id.capture_fragment);
                        if (capture != null) {
                            fragmentTransaction.show(capture);
                            fragmentTransaction.commit();
                        }

                        captureFragment.clearFragment();
                        captureFragment.setValues(arguments);
                    }
                }
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // The active flag in MT_Delivery_Main is true between onStart and onStop, that is, while
        // this activity is started; each write is committed synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("MT_Delivery_Main", 0).edit();
        editor.putBoolean("active", true);
        editor.commit();
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences.Editor editor = getSharedPreferences("MT_Delivery_Main", 0).edit();
        editor.putBoolean("active", false);
        editor.commit();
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
     * Returns the fixed path MTeDelivery.apk under the files directory. deleteOnExit only
     * registers the file to be deleted when the virtual machine exits and removes nothing now, so
     * a downloaded package is still there when the install step reads it.
     */
    private String getApkDownloadFolder(){
        // the app's own folder: no other app can replace the update there before it is installed
        String androidFolder = this.getFilesDir().toString();
        try {
            File f= new File(androidFolder + "/MTeDelivery.apk");
            f.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        androidFolder = androidFolder + "/MTeDelivery.apk";

        return androidFolder;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData){
        // The target path is worked out on every reply, even one that does not use it.
        String androidFolder = getApkDownloadFolder();
        int callerId = resultData.getInt("callerId");
        switch (resultCode) {
            case 1:  // Success

                if (callerId == 111) {
                    String folderUrl = resultData.getString("Data");

                    // An empty Data value ends here with no dialog and no download.
                    if (!folderUrl.equals("")) {
                        pd = ProgressDialog.show(this, "",
                                "New Updates....", true);

                        Intent apkIntent = new Intent(Intent.ACTION_SYNC, null, this, LoginService.class);
                        apkIntent.putExtra("receiver", appReceiver);
                        apkIntent.putExtra("command", "downloadapk");
                        apkIntent.putExtra("callerId", 112);
                        apkIntent.putExtra("serverFolder", folderUrl);
                        apkIntent.putExtra("androidFolder", androidFolder);

                        startService(apkIntent);
                    }
                } else if (callerId == 112) {

                    // pd was shown when the download was requested, so it is dismissed before the
                    // settings screen or the installer opens.
                    pd.dismiss();
                    // From API 26 the user must allow this app to install packages. If that is not
                    // yet allowed, the settings screen opens with request code 1234, and
                    // onActivityResult continues the install when it returns RESULT_OK.
                    if (Build.VERSION.SDK_INT >= 26) {
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                    .setData(Uri.parse(String.format("package:%s",getPackageName()))),1234);
                        } else {
                            callInstallProcess(androidFolder);
                        }
                    } else {
                        callInstallProcess(androidFolder);
                    }
                }
                break;

            case 2:
                if (pd != null) pd.dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only for request 1234 and only on RESULT_OK; otherwise the downloaded file is
        // left unused.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            callInstallProcess(getApkDownloadFolder());
        }
    }

    /**
     * True only when the archive parses, has signatures, names this app's package, and its set of
     * signing certificates equals the installed app's set. Both sides are compared as HashSets, so
     * order and duplicates do not matter. Any missing data, or the package not being found, gives
     * false.
     */
    private boolean hasAppSignature(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void callInstallProcess(String androidFolder) {
        // The signature check comes before any install intent, so a package with a different
        // signer or package name never reaches the installer; the user gets a short toast instead.
        if (!hasAppSignature(androidFolder)) {
            Log.d("Lofting", "Downloaded .apk does not match the installed application");
            showMessage("Update could not be verified");
            return;
        }
        Intent installIntent = new Intent();
        installIntent.setAction(android.content.Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Above API 23 the file goes through this app's FileProvider authority (package name plus
        // .data.FileProvider) with a read grant, because newer releases refuse file URIs passed to
        // other apps; older releases use the file URI.
        if (Build.VERSION.SDK_INT > 23) {
            installIntent.setDataAndType(FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".data.FileProvider",
                    new File(androidFolder)),
                    "application/vnd.android.package-archive");
        }
        else {
            installIntent.setDataAndType(Uri.fromFile(new File(androidFolder)),
                    "application/vnd.android.package-archive");
        }

        Log.d("Lofting", "About to install new .apk");
        this.startActivity(installIntent);
    }

    /**
     * Ignores null or empty text and posts the toast to the UI thread, so it can be called from
     * any thread.
     */
    private void showMessage(final String msg) {

        if (TextUtils.isEmpty(msg))
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFragmentInteraction(byte orderActionId, String vehicleDetailId) {
        CaptureFragment captureFragment = null;
        Bundle arguments = new Bundle();
        arguments.putString("WaybillNo", mWaybillNo);
        arguments.putString("OperatorRequired", mOperatorRequired);
        arguments.putByte("ActionId", orderActionId);

        // Delivered
        if (orderActionId == OrderDetailFragmentV1.COMPLETE){

            // Errors while writing are only logged; sync and navigation still run afterwards.
            try{
                ContentValues orderUploadValues = new ContentValues();
                orderUploadValues.put("WaybillNo", mWaybillNo);

                // Save capture
                Uri uri = DatabaseAdapter.ORDER_UPLOADS_URI;
                ContentResolver contentResolver = getContentResolver();
                contentResolver.insert(uri, orderUploadValues);


                // Update order
                ContentValues orderValues = new ContentValues();
                orderValues.put("Status", "0");
                orderValues.put("UserId", Global.UserId);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

                orderValues.put("DeliveredDate", sdf.format( new Date()));
                orderValues.put("OrderStatus", 3);


                Uri orderUri = DatabaseAdapter.ORDERS_URI;
                contentResolver.update(orderUri, orderValues, "WaybillNo='" + mWaybillNo + "'", null);
                if (findViewById(R.id.fragment_container) == null)
                    hideFragments();
            }
            catch (Exception e){
                Log.d("ERROR", e.getMessage());
            }
            // Runs even if the writes above failed, so any rows already in the provider are
            // uploaded.
            sync();


            // Multi-pane hides the panes but, unlike onCaputeCompleted, does not restart the list
            // loader; single-pane pops only one entry, the detail screen.
            OrdersListFragmentV1 fragment = (OrdersListFragmentV1) getFragmentManager()
                    .findFragmentById(R.id.orders_list_fragment);
            if (fragment != null) {
                hideFragments();

            }
            else {
                getFragmentManager().popBackStack();
            }
        }
        // Trip documents
        else if (orderActionId == TripDocumentsListFragment.VEIWDOCUMENTS_ACTION_ID) {
            // Single-pane pushes a new documents fragment. Multi-pane reuses the fixed one, passes
            // the id as param1, loads its list and makes it the only visible pane.
            if (findViewById(R.id.fragment_container) != null) {
                TripDocumentsListFragment docFragment = TripDocumentsListFragment.newInstance(vehicleDetailId);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, docFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else{

                Bundle args = new Bundle();
                args.putString("param1", vehicleDetailId);



                TripDocumentsListFragment docFragment =  (TripDocumentsListFragment) getFragmentManager()
                        .findFragmentById(R.id.viewdocuments_fragment);
                docFragment.setArguments(args);
                docFragment.getDocumentsLis(vehicleDetailId);

                View viewEF = findViewById(R.id.emptyFram);
                viewEF.setVisibility(View.GONE);

                View viewDF = findViewById(R.id.detail_fragment);
                viewDF.setVisibility(View.GONE);

                View viewCF = findViewById(R.id.capture_fragment);
                viewCF.setVisibility(View.GONE);

                View viewDD = findViewById(R.id.viewdocuments_fragment);
                viewDD.setVisibility(View.VISIBLE);
            }
        }
        else {
            // single-pane layout?
            if (findViewById(R.id.fragment_container) != null) {
                captureFragment = new CaptureFragment();
                captureFragment.setArguments(arguments);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, captureFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            } else {
                // Multi-pane makes the capture pane the only visible one, then clears it and
                // passes the waybill, operator flag and action id.
                captureFragment = (CaptureFragment) getFragmentManager()
                        .findFragmentById(R.id.capture_fragment);

                View viewEF = findViewById(R.id.emptyFram);
                viewEF.setVisibility(View.GONE);

                View viewDF = findViewById(R.id.detail_fragment);
                viewDF.setVisibility(View.GONE);

                View viewDD = findViewById(R.id.viewdocuments_fragment);
                viewDD.setVisibility(View.GONE);

                View viewCF = findViewById(R.id.capture_fragment);
                viewCF.setVisibility(View.VISIBLE);

                captureFragment.clearFragment();
                captureFragment.setValues(arguments);
            }


        }


    }


    /**
     * Shows a cancelable rating dialog in which only the button writes anything. It inserts the
     * bar's float rating for the given waybill into ORDER_DELIVERY_RATES with Status '0', then
     * syncs and closes the dialog.
     */
    private void openDeliveryRateDialog(final String waybillNo){

        final Dialog rankDialog  = new Dialog(this);
        rankDialog.setContentView(R.layout.delivery_rate_dialog);
        rankDialog.setCancelable(true);

        RatingBar ratingBar = (RatingBar)rankDialog.findViewById(R.id.dialog_ratingbar);


        Button updateButton = (Button) rankDialog.findViewById(R.id.rank_dialog_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentValues rateValues = new ContentValues();
                rateValues.put("WaybillNo", waybillNo);
                // The rating is stored as the bar's float value, so a fractional step such as 3.5
                // is kept as it is.
                rateValues.put("DeliveryRate", ratingBar.getRating());
                rateValues.put("Status", "0");

                Uri uri = DatabaseAdapter.ORDER_DELIVERY_RATES_URI;

                getContentResolver().insert(uri, rateValues);
                sync();

                 rankDialog.dismiss();
            }
        });

        rankDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{
            trimCache(this);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Deletes the cache directory itself along with everything in it; any exception is swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first delete: every child goes before its parent, and the first failure returns false
     * and leaves the remaining siblings. A plain file is simply deleted. For example, for
     * cache/a/b.jpg it deletes b.jpg, then a, then cache.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Nothing is done with a selected bitmap.
     */
    public void onBitmapSelect(Uri uri) {

    }

    @Override
    public void onQC(final String vehicleDetailId, final long orderId) {
        ContentValues values = new ContentValues();
        values.put("VehicleDetailId", vehicleDetailId);
        values.put("QCBy", Global.UserId);
        values.put("Status", "0");
        Uri uri = DatabaseAdapter.QC_URI;
        getContentResolver().insert(uri, values);


        ContentValues orderValues = new ContentValues();

        orderValues.put("QCBy", Global.UserId);

        Uri orderUri = DatabaseAdapter.ORDERS_URI;
        getContentResolver().update(orderUri, orderValues, "_id=" + orderId, null);

        sync();
    }

    /**
     * Starts an upload only when the active network reports connected. Offline, nothing is started
     * here, and the rows stay in the provider until a later call.
     */
    private void sync() {

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isOnline = (networkInfo != null && networkInfo.isConnected());

        if (isOnline) {
            // The no-argument constructor leaves callerId at 0, so onPostExecute does nothing
            // after this upload.
            new SyncDataTask().execute();
        }
    }



    /**
     * Runs SyncData.uploadDeliveries off the UI thread. Only callerId 115 has a follow-up: it
     * swaps pd for a close-trip dialog and sends the closetrip command to LoginService. That path
     * expects pd to be showing and a context to have been given to the two-argument constructor.
     */
    class SyncDataTask extends AsyncTask<Void, Void, Void> {
        int mCallerId = 0;
        Context mContext;

        public SyncDataTask(int callerId, Context context) {
            mCallerId = callerId;
            mContext = context;
        }
        public SyncDataTask() {
            mCallerId = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // RemoteException and IOException from the upload are logged and swallowed, so
                // onPostExecute still runs.
                SyncData.uploadDeliveries(getContentResolver());
            } catch (RemoteException|IOException e) {
                Log.d("",e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mCallerId == 115) {
                pd.dismiss();
                pd = ProgressDialog.show(mContext, "",
                        "Close Trip....", true);

                Intent closeTripIntent = new Intent(Intent.ACTION_SYNC, null, mContext, LoginService.class);
                closeTripIntent.putExtra("receiver", appReceiver);
                closeTripIntent.putExtra("command", "closetrip");
                closeTripIntent.putExtra("callerId", 115);
                startService(closeTripIntent);
            }
        }
    }


}
