/*
 * Lets the logged-in user change their password. The click handler checks three things in order:
 * the old password equals Global.Password, the new one is not empty, and the confirmation matches
 * it. Only then does it send a "changepassword" command with callerId 114 to LoginService. On a
 * successful result, the local user row and Global.Password take the new value and the activity
 * finishes; a failure or an error enables the button again.
 */
package dsv.microtransportDelivery.viewer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;

public class ChangePasswordActivity extends AppCompatActivity implements AppResultReceiver.Receiver{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public AppResultReceiver appReceiver;
    Button btnOK;
    /**
     * Set to this in onCreate and used as the Context inside the click handler.
     */
    ChangePasswordActivity mContext;
    EditText  etOldPassword, etNewPassword, etConfirmNewPassword;
    ProgressDialog pd;
    private String mParam1;
    private String mParam2;
    /**
     * Each check that fails shows a toast, puts an error icon on its field, moves focus there and
     * returns before anything is sent.
     */
    private View.OnClickListener OK_ButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // hiding keyboard if it is active
            if (getCurrentFocus()!=null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            // check the old password
            etOldPassword = (EditText) findViewById(R.id.edOldPassword);
            // The old password is checked against the password Global holds from login, not
            // against the server.
            if (!etOldPassword.getText().toString().equals(Global.Password)) {
                Toast.makeText(mContext, "old Password is wrong", Toast.LENGTH_LONG).show();
                // setError with an icon needs the drawable's bounds set first, so they are set to
                // its intrinsic size.
                Drawable dr= getResources().getDrawable(R.drawable.ic_attention);
                dr.setBounds(0,0,dr.getIntrinsicWidth(),dr.getIntrinsicHeight());
                etOldPassword.setError("wrong Password",dr);
                etOldPassword.requestFocus();
                return;
            } else {
                etOldPassword.setError(null);

            }
            etNewPassword = (EditText) mContext.findViewById(R.id.edNewPassword);
            etConfirmNewPassword = (EditText) mContext.findViewById(R.id.edConfirmPassword);
            // Only an exactly empty string is rejected; the text is not trimmed, so a single space
            // passes.
            if (etNewPassword.getText().toString().equals("")) {
                Toast.makeText(mContext, "New password is wrong", Toast.LENGTH_LONG).show();
                Drawable dr = getResources().getDrawable(R.drawable.ic_attention);
                dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                etNewPassword.setError("Wrong Password", dr);
                etNewPassword.requestFocus();
                return;
            } else {
                etNewPassword.setError(null);
            }

            // A mismatch is checked after the emptiness test, so an empty confirmation next to a
            // non-empty new password is reported as a mismatch.
            if (!etConfirmNewPassword.getText().toString().equals(etNewPassword.getText().toString())) {
                Toast.makeText(mContext, "Mismatch password", Toast.LENGTH_LONG).show();
                Drawable dr= getResources().getDrawable(R.drawable.ic_attention);
                dr.setBounds(0,0,dr.getIntrinsicWidth(),dr.getIntrinsicHeight());
                etConfirmNewPassword.setError("Mismatch password",dr);
                etConfirmNewPassword.requestFocus();
                return;
            }else{
                etConfirmNewPassword.setError(null);
            }

            // Attempt to send request change password to remote server
            btnOK.setEnabled(false);
            // A fresh receiver for each request; the button stays disabled until a failure or an
            // error result comes back.
            appReceiver = new AppResultReceiver(new Handler());
            appReceiver.setReceiver(ChangePasswordActivity.this);

            Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, LoginService.class);
            intent.putExtra("receiver", appReceiver);
            intent.putExtra("command", "changepassword");
            intent.putExtra("callerId", 114);
            intent.putExtra("userid",  Global.UserId);
            // The current password travels along with the new one in the request.
            intent.putExtra("password", Global.Password);
            intent.putExtra("NewPassword", etNewPassword.getText().toString());
            mContext.startService(intent);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for service results before the layout and button are set up.
        appReceiver = new AppResultReceiver(new Handler());
        // Receives the results of the login service
        appReceiver.setReceiver(this);

        setContentView(R.layout.activity_agility_change_password);
        mContext = this;
        btnOK = (Button) findViewById(R.id.btnChangePassword);
        btnOK.setOnClickListener(OK_ButtonClicked);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                    // Code 0 means the request has started; the later codes dismiss this dialog.
                    pd = ProgressDialog.show(mContext, "", "Connecting....", true);
                break;
            case 1:
                    // "Data" holds whether the server accepted the change.
                    pd.dismiss();
                    boolean isPasswordChangeSuccess = resultData.getBoolean("Data");
                    if (isPasswordChangeSuccess) {
                        Uri agilityUri = DatabaseAdapter.USER_URI;
                        ContentValues v = new ContentValues();
                        v.put("Password", etNewPassword.getText().toString());
                        // Updating the local row keeps an offline login matching the new password.
                        getContentResolver().update(agilityUri, v, "UserId=?", new String[]{Global.UserId});
                        // change the global password after changing the password from server successfully
                        Global.Password = etNewPassword.getText().toString();
                        Toast.makeText(mContext, "Password has been changed successfully", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(mContext, "Failed in change password", Toast.LENGTH_LONG).show();
                        btnOK.setEnabled(true);
                    }
                break;
            case 2:
                // We need to return error
                pd.dismiss();
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                btnOK.setEnabled(true);
                break;
        }
    }
}
