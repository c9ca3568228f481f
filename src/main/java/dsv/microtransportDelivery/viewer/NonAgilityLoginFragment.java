/*
 * Signs a user in with a trip number instead of a user id and password. The OK button disables
 * itself and sends a login_non command with callerId 113 to the login service, together with a
 * fresh result receiver. A completed offline result (mode 0) passes the current token to
 * Global.offlineLogin and, if that returns true, records the non-agility user type. A completed
 * online result stores the user row and session values in the content provider and in shared
 * preferences. It then opens the start page named by Global.UserStartPage and finishes the host
 * activity.
 */
package dsv.microtransportDelivery.viewer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;

/**
 * A {@link Fragment} that logs in with a trip number.
 * Use the {@link NonAgilityLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NonAgilityLoginFragment extends Fragment  implements AppResultReceiver.Receiver {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its parameters and from which onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;
    Button btnOK;
    /**
     * Replaced on every OK click, so the instance made in onCreate is only the first value.
     */
    public AppResultReceiver appReceiver;
    EditText etTripNo;
    /**
     * Shown on the processing result and dismissed by the completion or error result that follows.
     */
    ProgressDialog pd;
    private String mParam1, mParam2;

    public NonAgilityLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NonAgilityLoginFragment.
     */
    public static NonAgilityLoginFragment newInstance(String param1, String param2) {
        NonAgilityLoginFragment fragment = new NonAgilityLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The framework restores arguments set here when it recreates the fragment, which
        // constructor parameters would not survive.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appReceiver = new AppResultReceiver(new Handler());
        appReceiver.setReceiver(this);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_non_agility_login, container, false);

        btnOK = (Button) v.findViewById(R.id.loginNonAgility);
        btnOK.setOnClickListener(OK_ButtonClicked);

        return v;
    }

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
        mListener = null;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // code to receive response from service

        int cId = resultData.getInt("callerId");

        switch (resultCode) {
            case 0:
                // Processing...
                pd = ProgressDialog.show(getActivity(), "", "Connecting....", true);
                break;
            case 1:
                // Completed....
                Global.Mode = resultData.getByte("MODE");
                // Offline mode 0: a false result from Global.offlineLogin only re-enables the
                // button. A true result saves the user type both in preferences and in Global so
                // that later reads agree.
                if (Global.Mode == 0) {
                    pd.dismiss();
                    if (Global.offlineLogin(getActivity(), "HRAssetId", Global.Token)) {
                        // commit writes synchronously, so the user type is stored before execution
                        // continues.
                        Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, Global.NON_AGILITY_USER_TYPE).commit();
                        Global.UserType = Global.NON_AGILITY_USER_TYPE;
                    }
                    else {
                        btnOK.setEnabled(true);
                        return;
                    }
                }
                else {
                    pd.dismiss();
                    Uri ur = DatabaseAdapter.USER_URI;
                    Global.Prefs.edit().putInt(Global.USER_TYPE_KEY, Global.NON_AGILITY_USER_TYPE).commit();
                    Global.UserType = Global.NON_AGILITY_USER_TYPE;

                    getActivity().getContentResolver().delete(ur, DatabaseAdapter.USER_ID + "='" + Global.HRAssetId + "'", null);
                    ContentValues cValues = new ContentValues();
                    cValues.put("UserId", Global.UserId);
                    cValues.put("HRAssetId", Global.getHRAssetId());
                    // This login collects only a trip number, and the session token fills the
                    // Password column.
                    cValues.put("Password", Global.Token);
                    cValues.put("AppStartPage", Global.UserStartPage);
                    getActivity().getContentResolver().insert(ur, cValues);

                    // Update Global Variables also
                    Global.Prefs.edit().putString(Global.HRASSET_ID_KEY, Global.HRAssetId).commit();
                    Global.Prefs.edit().putString(Global.USER_ID_KEY, Global.UserId).commit();
                    Global.Prefs.edit().putString(Global.USER_TOKEN_KEY, Global.Token).commit();
                    Global.Prefs.edit().putString(Global.USER_START_PAGE_KEY, Global.UserStartPage).commit();
                    Global.Prefs.edit().putString(Global.RETRIEVE_FROM_PREF_KEY, "y").commit();
                    Intent intent = new Intent();
                    // The start page name is compared ignoring case. Any value other than
                    // MainActivityV1 opens MainActivity.
                    if (Global.UserStartPage.equalsIgnoreCase("MainActivityV1"))
                        intent.setClass(getActivity(), MainActivityV1.class);
                    else
                        intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                    // Finishing the host activity keeps Back from returning to the login screen.
                    getActivity().finish();
                }

                break;

            case 2:
                // Error
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                // The toast is shown for every error. Only errors tagged with this fragment's
                // callerId 113 dismiss the dialog and re-enable the button.
                if (cId == 113) {
                    pd.dismiss();
                    btnOK.setEnabled(true);
                }
                break;
        }
    }

    private View.OnClickListener OK_ButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {

            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            // Stays disabled until an error or a failed offline check re-enables it, which
            // prevents duplicate requests.
            btnOK.setEnabled(false);
            // Looked up from the fragment's inflated view on each click, and read once when the
            // request is sent.
            etTripNo = (EditText)getView().findViewById(R.id.tripNo);
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(NonAgilityLoginFragment.this);
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), LoginService.class);
            intent.putExtra("receiver", appReceiver);      // Proxy class to receive call back on progress
            intent.putExtra("command", "login_non");
            intent.putExtra("callerId", 113);
            intent.putExtra("tripNo", etTripNo.getText().toString());
            getActivity().startService(intent);
        }


    };


    /**
     * Callback for passing interaction events from this fragment
     * to a listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
