/*
 * Runs the login screen: the typed user id and password go to LoginService through an intent that
 * carries a result receiver, and onReceiveResult handles the results that come back. Each result
 * has a code (0 when work starts, 1 when it finishes, 2 on error) and a callerId that says which
 * request it answers: 100 for login, 111 for an update file name and 112 for a finished apk
 * download. A successful login writes Global fields and preferences and refreshes the local user
 * table, so a later login without network can be checked against that table. startApp then opens
 * the activity named by the user's start page. The progress dialog pd is created by a code-0 login
 * result, and later branches dismiss it, so they expect that result to have come first.
 */
package dsv.microtransportDelivery.viewer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;


import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AgilityLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AgilityLoginFragment extends Fragment implements AppResultReceiver.Receiver {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Receives results from LoginService; each OK click replaces it with a fresh one, and onDetach
     * unhooks it by setting its receiver to null.
     */
    public AppResultReceiver appReceiver;
    /**
     * Shown on a code-0 login result and replaced while downloading; dismissed by the result
     * branches and by startApp.
     */
    ProgressDialog pd;
    EditText etUserId, etPassword;
    Button btnOK;
    private String mParam1;
    private String mParam2;

     /**
      * Disables the button so a second login cannot be sent while one is running; only the failure
      * paths in onReceiveResult and startApp enable it again.
      */
     private View.OnClickListener OK_ButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // hiding keyboard if it is active
            if (getActivity().getCurrentFocus()!=null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            // Attempt to authenticate with remote server
            btnOK.setEnabled(false);
            // A new receiver for each attempt replaces the one created in onCreate.
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(AgilityLoginFragment.this);

            // The command "login" with callerId 100 lets onReceiveResult route the service's
            // answers to the login branch.
            Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), LoginService.class);
            intent.putExtra("receiver", appReceiver);
            intent.putExtra("command", "login");
            intent.putExtra("callerId", 100);
            intent.putExtra("userid", etUserId.getText().toString());
            intent.putExtra("password", etPassword.getText().toString());
            getActivity().startService(intent);
        }
    };

    private OnFragmentInteractionListener mListener;

    public AgilityLoginFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AgilityLoginFragment.
     */
    public static AgilityLoginFragment newInstance(String param1, String param2) {
        // The parameters are kept in the arguments bundle, and onCreate reads them back into
        // mParam1 and mParam2.
        AgilityLoginFragment fragment = new AgilityLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appReceiver = new AppResultReceiver(new Handler());
        // Receives the results of the login service
        appReceiver.setReceiver(this);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_agility_login, container, false);
        btnOK = (Button) v.findViewById(R.id.login);
        btnOK.setOnClickListener(OK_ButtonClicked);
        etUserId = (EditText) v.findViewById(R.id.username);
        // Sets only the no-suggestions flag, so the user id field shows no suggestions while
        // typing.
        etUserId.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etPassword = (EditText) v.findViewById(R.id.password);

        String savedUserId = Global.Prefs.getString(Global.USER_ID_KEY, "");
        String fromPref = Global.Prefs.getString(Global.RETRIEVE_FROM_PREF_KEY, "");

        // With no saved id, or with RETRIEVE_FROM_PREF_KEY set to "n", the user types the id;
        // otherwise the saved id is filled in, for example "u1" with flag "y" fills in "u1" and
        // moves focus to the password field.
        if (savedUserId.equals("") || fromPref.equals("n")) {
            etUserId.requestFocus();
        }
        else {
            etUserId.setText(savedUserId);
            // User has already been logged in, so put the focus to the password editText
            setKeyboardFocus(etPassword);
        }
        return v;
    }


    /**
     * After 100 ms, sends a synthetic touch down and up at (0,0) to the field so it takes focus as
     * a tap would; the delay makes the taps run after onCreateView has returned the view.
     */
    public static void setKeyboardFocus(final EditText primaryTextField) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }


    /**
     * Does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener and unhooking the receiver stops results from reaching the
        // fragment once it is detached.
        mListener = null;
        appReceiver.setReceiver(null);

    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Holds the full path of the apk file; every call to getApkDownloadFolder also marks that
        // file for deletion on exit.
        String apkFolder = getApkDownloadFolder();
        int nCallerId = resultData.getInt("callerId");

        switch (resultCode) {
            case 0:
                // Here we are starting to access
                if (nCallerId == 100) {
                    // Only a login start shows the connecting dialog, which the code-1 and code-2
                    // login branches dismiss.
                    pd = ProgressDialog.show(getActivity(), "", "Connecting....",true);
                }
                break;
            case 1:
                // Here we have finished an accessing

                if (nCallerId == 100) {

                    Uri agilityUri = DatabaseAdapter.USER_URI;

                    // A MODE of 0 takes the offline path; any other value is treated as an online
                    // login.
                    Global.Mode = resultData.getByte("MODE");
                    if (Global.Mode == 0){

                        // We are in offline mode
                        // Firstly we check internet connectivity
                        ConnectivityManager cm =
                                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        // No active network at all counts as not connected.
                        boolean isConnected= activeNetwork != null &&
                                activeNetwork.isConnected();
                        // When a network is up, an offline result is taken as bad credentials: for
                        // example, MODE 0 with Wi-Fi connected shows the message, closes the
                        // dialog and enables the button again, with no local lookup.
                        if (isConnected) {
                            // We have network connectivity, so the offline login is refused
                            Toast.makeText(getActivity(),
                                    "Invalid User Name or Password",
                                    Toast.LENGTH_LONG).show();
                            pd.dismiss();
                            btnOK.setEnabled(true);
                            return;
                        }

                        // We do not have network connectivity, so we check the locally saved credentials
                        Cursor c = getActivity().getContentResolver().query(
                                agilityUri,
                                null,
                                "UserId=? AND Password=?",
                                new String[]{etUserId.getText().toString(), etPassword.getText().toString()},
                                null);

                        // The local row must match both the user id and the password exactly; zero
                        // rows means an offline login is refused.
                        if(c.getCount()<=0) {
                            // No locally saved credentials match
                            c.close();
                            Toast.makeText(getActivity(),"Offline option not available",Toast.LENGTH_LONG).show();
                            pd.dismiss();
                            btnOK.setEnabled(true);
                            return;
                        }
                        // Stores the user type in both the preferences and Global, the same as the
                        // online branch does.
                        int iUserType = Global.AGILITY_USER_TYPE;
                        Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, iUserType).commit();
                        Global.UserType = iUserType;
                        // A cursor starts before its first row, so it has to be moved before any
                        // column can be read.
                        c.moveToFirst();
                        Global.UserId = etUserId.getText().toString();
                        Global.Password = etPassword.getText().toString();
                        // The asset id and start page from the local row fill the Global fields
                        // that startApp and the saved preferences read.
                        Global.setHRAssetId(c.getString(c.getColumnIndex("HRAssetId")));
                        Global.UserStartPage = c.getString(c.getColumnIndex("AppStartPage"));
                        c.close();

                        // Save into the preference
                        Global.Prefs.edit().putString(Global.HRASSET_ID_KEY, Global.getHRAssetId()).commit();
                        // Since this is login only done locally, global token will be empty
                        Global.Token = "";
                        // The token was set empty just above, so the rest of the app sees no
                        // server session.
                        startApp();
                    } else {

                        // This branch reads Global.UserId, getHRAssetId and UserStartPage as
                        // Global already holds them; it does not assign them here.
                        Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, Global.AGILITY_USER_TYPE).commit();
                        Global.UserType = Global.AGILITY_USER_TYPE;

                        // Save into the preference
                        Global.Prefs.edit().putString(Global.HRASSET_ID_KEY, Global.getHRAssetId()).commit();
                        // Setting RETRIEVE_FROM_PREF_KEY to "y" next makes onCreateView prefill
                        // the id the next time.
                        Global.Prefs.edit().putString(Global.USER_START_PAGE_KEY, Global.UserStartPage).commit();

                        // change default login page to Username and Password fields
                        Global.Prefs.edit().putString(Global.RETRIEVE_FROM_PREF_KEY, "y").commit();


                        // Save the user name and asset id, appstart page to offline database
                        getActivity().getContentResolver().delete(
                                agilityUri,
                                "UserId=?", new String[]{etUserId.getText().toString()});

                        // The delete above followed by this insert keeps one row per user id; the
                        // stored password is what the offline query matches against.
                        ContentValues v = new ContentValues();
                        v.put("UserId", Global.UserId);
                        v.put("HRAssetId", Global.getHRAssetId());
                        v.put("AppStartPage",Global.UserStartPage);
                        v.put("Password", etPassword.getText().toString());

                        getActivity().getContentResolver().insert(agilityUri, v);
                        startApp();
                    }
                }
                else if (nCallerId == 111) {
                    // This is what we got from our server
                    String fileName = resultData.getString("Data");
                    // The "Data" extra holds the server's update file name; an empty name means
                    // there is nothing to install.
                    pd.dismiss();

                    if (fileName.equals("")) {
                        // No new app file to download
                        startApp();
                    }
                    // We got a valid file name for download and install
                    else {
                        // Download a new apk into the local path; its completion comes back as
                        // callerId 112.
                        pd = ProgressDialog.show(getActivity(), "", "Downloading updates....",true);

                        // Download the new apk through the login service
                        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), LoginService.class);
                        intent.putExtra("receiver", appReceiver);
                        intent.putExtra("command", "downloadapk");
                        intent.putExtra("callerId", 112);
                        intent.putExtra("serverFolder", fileName);
                        intent.putExtra("androidFolder", apkFolder);
                        getActivity().startService(intent);


                     }
                }
                else if (nCallerId == 112) {
                    // The download is done, so the installer is opened on the file at apkFolder.
                    pd.dismiss();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Now we need to install
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        intent.setDataAndType(FileProvider.getUriForFile(getActivity(),  getActivity().getApplicationContext().getPackageName() + ".data.FileProvider", new File(apkFolder)),
                                "application/vnd.android.package-archive");
                    }
                    else {
                        intent.setDataAndType(Uri.fromFile(new File(apkFolder)), "application/vnd.android.package-archive");
                    }
                    Log.d("Lofting", "About to install new .apk");

                    startActivityForResult(intent, 0);

                }
                break;
            // The error text comes in EXTRA_TEXT; a failed login enables the button again, while
            // any other caller continues into startApp.
            case 2:
                // We need to return error
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                if (nCallerId == 100) {
                    pd.dismiss();
                    btnOK.setEnabled(true);
                }
                else
                    // We will start the app because of error. It could not check version
                    startApp();
                break;
        }
    }

    /**
     * An empty Global.UserId is taken as a failed login. Otherwise the id and password are saved
     * to the preferences and the start page picks the activity: "mainactivityv1" in any case opens
     * MainActivityV1, any other non-empty value opens MainActivity, and a null or empty value
     * shows a message. Finishing the host activity takes the login screen off the back stack.
     */
    private void startApp() {

        pd.dismiss();

        if (Global.UserId.isEmpty()){
            Toast.makeText(getActivity(),"Invalid UserName or Password",Toast.LENGTH_LONG).show();
            btnOK.setEnabled(true);
        }
        else {
            Global.Prefs.edit().putString(Global.USER_ID_KEY, Global.UserId).commit();
            Global.Prefs.edit().putString(Global.PASSWORD_KEY, Global.Password).commit();
            if (Global.UserStartPage != null && !Global.UserStartPage.isEmpty()) {
                Intent intent = new Intent();
                if (Global.UserStartPage.equalsIgnoreCase("MainActivityV1")) {
                    intent.setClass(getActivity(), MainActivityV1.class);
                } else {
                    intent.setClass(getActivity(), MainActivity.class);
                }
                startActivity(intent);
                getActivity().finish();
            }
            else {
                Toast.makeText(getActivity(),"Offline option is not available", Toast.LENGTH_LONG).show();
                btnOK.setEnabled(true);
            }
        }
    }


    /**
     * Interface for communicating interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Returns <filesDir>/MTeDelivery.apk and marks it for deletion on exit on every call; if that
     * fails the exception is printed and the path is still returned.
     */
    private String getApkDownloadFolder() {
        // the app's own folder: no other app can replace the update there before it is installed
        String path = getActivity().getFilesDir().toString();

        // Mark the apk file for deletion on exit
        try	{
            File fileApk = new File(path + "/MTeDelivery.apk");
            fileApk.deleteOnExit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return path + "/MTeDelivery.apk";
    }


    /**
     * Downloads the URL given as its first parameter into the apk path, publishing progress as a
     * percentage, then opens the installer on that path.
     */
    private class ApkUpdateAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            String folder = getApkDownloadFolder();
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                // The content length is read only to work out the percentage: for example, 512 of
                // 2048 bytes gives 512*100/2048 = 25.
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                // The download overwrites any file already at the apk path.
                OutputStream output = new FileOutputStream(folder);

                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("YourApp", "Well that didn't work out so well...");
                Log.e("YourApp", e.getMessage());
            }
            return folder;
        }

        @Override
        protected void onPostExecute(String apkFileName){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkFileName)), "application/vnd.android.package-archive");
            Log.d("Lofting", "About to install new .apk");
            startActivity(intent);
        }
    }
}
