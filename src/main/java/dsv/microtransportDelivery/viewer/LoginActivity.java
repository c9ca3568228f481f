/*
 * Signs a user in by handing credentials to a background login service and reacting to the
 * processing, completion and error results it sends back through a result receiver. Each result
 * carries a caller id (100 login, 111 version check, 112 APK download), and onReceiveResult uses
 * it to pick the next step. That step is a local credential check, a refresh of the stored user
 * row, an update download or the package installer. A completed login, a version check with no
 * update, and an error on a non-login request all end in startApp. The login button stays disabled
 * while a request is in flight.
 */
package dsv.microtransportDelivery.viewer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;


import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LoginActivity extends AppCompatActivity implements AppResultReceiver.Receiver {

    /**
     * Assigned only when the OK button is clicked, and read by onReceiveResult for callerId 100. A
     * login result is therefore expected only after a click.
     */
    EditText etUserId;
	EditText etPassword;
    Cursor c;
    Button btnOK;
    Button btnCancel;
	ContentResolver cr;
    String versionName;
    /**
     * Replaced by a fresh instance on each OK click. onPause and onResume detach and reattach
     * whichever instance is current.
     */
    public AppResultReceiver appReceiver;
    /**
     * Shared progress dialog, shown on a processing result or before a download and dismissed by
     * the completion or error result that follows.
     */
    ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appReceiver = new AppResultReceiver(new Handler());
		appReceiver.setReceiver(this);

		setContentView(R.layout.activity_login2);

		btnOK = (Button) findViewById(R.id.login);
        btnOK.setOnClickListener(OK_ButtonClicked);

		cr = getContentResolver();

		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		// Global.Prefs is set up here so that later handlers, such as the trip-number login
		// fragment, can write preferences through it.
		Global.Prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

        if ("https://service.example/webapi/appservice.svc".toLowerCase().indexOf("https") == -1) {
            Uri ur = DatabaseAdapter.LOCATION_UPDATES_URI;
            Cursor ca = getContentResolver().query(ur, null, "Status='0'", null, null);
            if (ca.moveToFirst()) {
                do {
                    long dv = ca.getLong(ca.getColumnIndexOrThrow("ReportDate"));
                    Date d = new Date(dv);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formattedate = Global.formatSqliteDateTime(ca.getString(ca.getColumnIndexOrThrow("ReportDate")), "dd/MM/yyyy HH:mm");

                } while (ca.moveToNext());
            }
            try {
                File sd = Environment.getExternalStorageDirectory();
                if (sd.canWrite()) {
                    String currentDBPath = "/data/data/" + getPackageName() + "/databases/MicroTransportDelivery";
                    String backupDBPath = "backupname.db";
                    File currentDB = new File(currentDBPath);
                    File backupDB = new File(sd, backupDBPath);
                    if (currentDB.exists()) {
                        FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    }
                }
            } catch (
                    Exception e) {

            }
        }
	}


    @Override
    public void onPause() {
        super.onPause();

        // Clears the receiver's target while paused, and onResume sets it back, so the two calls
        // must stay paired.
        appReceiver.setReceiver(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        appReceiver.setReceiver(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is the package installer started for callerId 112. Result code 0 is
        // RESULT_CANCELED, so a cancelled install makes login available again.
        if (requestCode == 0) {
            if (resultCode == 0) {
                btnOK.setEnabled(true);
            }
        }
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // code to receive response from service
        final String apkFileName = getApkDownloadFolder();
        int cId = resultData.getInt("callerId");

        switch (resultCode) {
            case 0:
                // Processing...
                if (cId == 100) {
                    // Only the login request (100) shows the connecting dialog on its processing
                    // result.
                    pd = ProgressDialog.show(this, "", "Connecting....", true);
                }
                break;
            case 1:
                // Completed....
                if (cId == 100) {            // Login
                    Uri ur = DatabaseAdapter.USER_URI;
                    Global.Mode = resultData.getByte("MODE");
                    // Mode 0 takes the offline path: the typed user id and password must match a
                    // row already in the local user table.
                    if (Global.Mode == 0) {
                        pd.dismiss();
                        Cursor c = getContentResolver().query(ur, null, "UserId=? AND Password=?",
                                new String[]{etUserId.getText().toString(), etPassword.getText().toString()}, null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            Global.UserId = etUserId.getText().toString();
                            Global.Password = etPassword.getText().toString();
                            Global.setHRAssetId(c.getString(c.getColumnIndex("HRAssetId")));
                            c.close();
                            // A session signed in this way has no token.
                            Global.Token = "";
                            startApp();

                        }
                        else {
                            c.close();
                            // With no stored match, the button is re-enabled and startApp is
                            // skipped.
                            MessageBox.Show(this, 1, "Offline option not available");
                            btnOK.setEnabled(true);
                            return;
                        }
                    }
                    else {
                        // Online path: the stored row for the typed user id is replaced. UserId
                        // and HRAssetId come from Global, while the password comes from the field,
                        // so a later offline check compares against this latest online login.
                        pd.dismiss();
                        getContentResolver().delete(ur, "UserId=?", new String[]{etUserId.getText().toString()});
                        ContentValues cValues = new ContentValues();

                        cValues.put("UserId", Global.UserId);
                        cValues.put("HRAssetId", Global.getHRAssetId());
                        cValues.put("Password", etPassword.getText().toString());
                        getContentResolver().insert(ur, cValues);

                        // Delete orders with status 1 of the current asset
                        ur = DatabaseAdapter.ORDERS_URI;
                        getContentResolver().delete(ur, DatabaseAdapter.ORDER_STATUS + "='1' AND " + DatabaseAdapter.HRASSET_ID + "='" + Global.getHRAssetId() + "'", null);

                        ur = DatabaseAdapter.OPERATORS_URI;
                        Cursor c = getContentResolver().query(ur, null, "", null, null);
                        c.close();

                        ur = DatabaseAdapter.DELIVERY_STATUSES_URI;
                        c = getContentResolver().query(ur, null, "", null, null);
                        c.close();
                        // startApp checks Global.UserId, so this path relies on that value already
                        // being set when the result arrives.
                        startApp();
                    }
                }
                else if (cId == 111) {      // Version Check
                    // Data holds the update's download URL. An empty string means there is no
                    // update, so the app starts directly.
                    String apkDownloadUrl = resultData.getString("Data");
                    pd.dismiss();
                    if (apkDownloadUrl.equals("")) {
                        startApp();
                    }
                    else {
                        pd = ProgressDialog.show(this, "", "Downloading updates....", true);
                        // The download runs in the same service and reports back with callerId
                        // 112. The service is given the app-private file path from
                        // getApkDownloadFolder as its target.
                        final Intent intent = new Intent(Intent.ACTION_SYNC, null, this, LoginService.class);
                        intent.putExtra("receiver", appReceiver);      // Proxy class to receive call back on progress
                        intent.putExtra("command", "downloadapk");
                        intent.putExtra("callerId", 112);
                        intent.putExtra("serverFolder", apkDownloadUrl);
                        intent.putExtra("androidFolder", apkFileName);
                        startService(intent);
                    }
                }
                else if (cId == 112) {
                    pd.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if(Build.VERSION.SDK_INT>23){
                        intent.setDataAndType(FileProvider.getUriForFile(LoginActivity.this,getApplicationContext().getPackageName()+".data.FileProvider", new File(apkFileName)),
                                "application/vnd.android.package-archive");
                    }else{
                        intent.setDataAndType(Uri.fromFile(new File(apkFileName)),
                                "application/vnd.android.package-archive");

                    }

                    Log.d("Lofting", "About to install new .apk");
                    startActivityForResult(intent, 0);
                }

                break;

            case 2:
                // Error
                pd.dismiss();
                String error = resultData.getString(Intent.EXTRA_TEXT);
                MessageBox.Show(this, 1, error);
                // Every error dismisses the dialog and shows the message. Only a failed login
                // keeps the user here with the button re-enabled; a failed version check or
                // download still goes on to the app.
                if (cId == 100)
                    btnOK.setEnabled(true);
                else
                    startApp();
                break;
        }
    }

    private void startApp() {
        // An empty Global.UserId counts as a failed login. Otherwise MainActivity opens and this
        // activity finishes, so Back does not return to the login screen.
        if (Global.UserId.isEmpty()) {
            MessageBox.Show(this, 1, "Invalid UserName or Password");
            btnOK.setEnabled(true);
        }
        else {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    private String getApkDownloadFolder() {
        // the app's own folder: no other app can replace the update there before it is installed
        String apkDownloadFolder = getFilesDir().toString();
        try {
            // deleteOnExit only acts if the VM exits normally. The method returns the APK file
            // path inside the files directory.
            File apkFile = new File(apkDownloadFolder + "/MTeDelivery.apk");
            apkFile.deleteOnExit();

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return apkDownloadFolder + "/" + "MTeDelivery.apk";
    }

    private class ApkUpdateAsyncTask extends AsyncTask<String, Integer, String> {
        String apkPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... sUrl) {
            apkPath = getApkDownloadFolder();
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream());

                OutputStream output = new FileOutputStream(apkPath);
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("YourApp", "Well that didn't work out so well...");
                Log.e("YourApp", e.getMessage());
            }
            return apkPath;
        }


        @Override
        protected void onPostExecute(String apkPath) {
            // call automatically installer
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
            Log.d("Lofting", "About to install new .apk");
            startActivity(intent);
        }

    }

    private View.OnClickListener OK_ButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {

            if (getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            // Stays disabled until a result re-enables it, which blocks duplicate login requests.
            btnOK.setEnabled(false);
            etUserId = (EditText) findViewById(R.id.username);
            etPassword = (EditText) findViewById(R.id.password);
            // A fresh receiver is created for each click and passed to the service in the intent.
            // Results come back tagged with callerId 100.
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(LoginActivity.this);
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, LoginActivity.this, LoginService.class);
            intent.putExtra("receiver", appReceiver);      // Proxy class to receive call back on progress
            intent.putExtra("command", "login");
            intent.putExtra("callerId", 100);
            intent.putExtra("userid", etUserId.getText().toString());
            intent.putExtra("password", etPassword.getText().toString());
            startService(intent);
        }
    };

}
