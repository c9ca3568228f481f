/*
 * Records whether a cheque was collected for one vehicle route detail. onCreate reads the route
 * detail id from the launching intent, fills the reason spinner from the reject-reasons provider
 * with a hint row on top, and lets the radio group switch between the cheque-entry fields and the
 * reason spinner. The OK button validates the checked branch, inserts one payment row, sets IsPaid
 * on the orders sharing the id, and finishes with RESULT_OK. A digit filter limits what can be
 * typed as the cheque value.
 */
package dsv.microtransportDelivery.viewer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;

public class ChequeActivity extends AppCompatActivity {
    /**
     * Read once from the intent extra and reused both as the payment's VehicleRouteDetailId and as
     * the selection argument of the orders update.
     */
    private String mVehicleRouteDetailId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheque);
        mVehicleRouteDetailId = getIntent().getStringExtra("VehicleRouteDetailId");
        final RadioGroup rGroup = findViewById(R.id.rgChequStatus);
        Button btn = findViewById(R.id.btnOKCheque);
        final Spinner sNotCollectReason = findViewById(R.id.sNotCollectReason);
        final EditText etChequeNumber = findViewById(R.id.etChequeNumber);
        final EditText etBankName = findViewById(R.id.etBankName);
        final EditText etChequeValue = findViewById(R.id.etChequeValue);

        Uri uri = DatabaseAdapter.REJECT_REASONS_URI ;
        // Keeps only top-level reasons, those with a non-empty TypeId and an empty ParentId; a
        // null projection returns every column, including the Name and TypeId read later.
        Cursor reasonsCursor = this.getContentResolver().query(uri, null, "TypeId!='' and ParentId=''", null, null);
        String[] columns = {"_id", "TypeId", "ParentId", "Name"};
        // Hint row holding the same columns; it needs _id for the cursor adapter and Name for the
        // spinner text, and ends up at position 0.
        MatrixCursor firstLineCursor = new MatrixCursor(columns);
        firstLineCursor.addRow(new Object[]{-1, "", null, "اختر السبب"});
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String IsCollected = "";
                ContentValues paymentValues = new ContentValues();
                switch (rGroup.getCheckedRadioButtonId()){
                    case R.id.rbNotReceved:{
                        // Position 0 is the hint row, so a reason must be chosen before anything
                        // is saved.
                        if(sNotCollectReason.getSelectedItemPosition() == 0){
                            Toast.makeText(ChequeActivity.this, "Select Reason", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The adapter returns the merged cursor moved to the selected position, so
                        // TypeId is read from the real reason row.
                        Cursor currentReason = (Cursor) sNotCollectReason.getSelectedItem();
                        paymentValues.put("RejectReasonId", currentReason.getString(currentReason.getColumnIndex("TypeId")));
                        IsCollected = "0";
                    }
                    break;
                    case R.id.rbReceived:{
                        // Fields are checked in order and the method returns at the first empty
                        // one, so at most one error shows at a time; setError(null) clears an
                        // earlier error once that field is filled.
                        if(etChequeNumber.getText().toString().equals("")){
                            etChequeNumber.setError("Required");
                            return;
                        }
                        else{
                            etChequeNumber.setError(null);
                        }
                        if(etBankName.getText().toString().equals("")){
                            etBankName.setError("Required");
                            return;
                        }
                        else{
                            etBankName.setError(null);
                        }
                        if(etChequeValue.getText().toString().equals("")){
                            etChequeValue.setError("Required");
                            return;
                        }
                        else{
                            etChequeValue.setError(null);
                        }
                        paymentValues.put("CheaqueNumber",etChequeNumber.getText().toString());
                        paymentValues.put("BankName",etBankName.getText().toString());
                        // Stored as the text that passed the input filter below, not as a parsed
                        // number.
                        paymentValues.put("CollectedAmount",etChequeValue.getText().toString());
                        IsCollected = "y";

                    }
                    break;
                }
                // These columns are added for both branches after the switch has added the
                // branch-specific ones.
                paymentValues.put("VehicleRouteDetailId", mVehicleRouteDetailId);
                paymentValues.put("IsCollected", IsCollected);
                paymentValues.put("Status", "0");
                paymentValues.put("CreatedBy", Global.UserId);
                Uri paymentsUri = DatabaseAdapter.PAYMENTS_URI;
                getContentResolver().insert(paymentsUri, paymentValues);
                ContentValues orderValues = new ContentValues();
                orderValues.put("IsPaid", "y");
                Uri ordersUri = DatabaseAdapter.ORDERS_URI;
                // Sets IsPaid to y on every order row with this route detail id, after the payment
                // insert and whichever radio branch was taken.
                getContentResolver().update(ordersUri, orderValues, "VehicleRouteDetailId=?", new String[]{String.valueOf(mVehicleRouteDetailId)});
                // RESULT_OK tells the launching screen that a payment was saved.
                ChequeActivity.this.setResult(RESULT_OK);
                ChequeActivity.this.finish();
            }
        });
        Cursor[] cursors = {firstLineCursor, reasonsCursor};
        // The merged cursor puts the hint before the reasons, so reason positions are shifted by
        // one.
        MergeCursor mergeCursor = new MergeCursor(cursors);
        String[] fromColumns = {"Name"};
        int[] toViews = {android.R.id.text1};
        SimpleCursorAdapter reasonsAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item,
                mergeCursor,
                fromColumns,
                toViews) {
            @Override
            public boolean isEnabled(int position) {
                // Returning false makes the hint row unselectable in the dropdown.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        reasonsAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        sNotCollectReason.setAdapter(reasonsAdapter);

        /*Event*/
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button is revealed once any option is checked.
                if(btn.getVisibility() == View.INVISIBLE){
                    btn.setVisibility(View.VISIBLE);
                }
                Group gbCollect = findViewById(R.id.gbCollect);
                Group gbNotCollect = findViewById(R.id.gbNotCollect);
                switch (checkedId){
                    case R.id.rbReceived:{
                        // INVISIBLE hides the views but keeps their layout space, so switching
                        // branches does not move the other views.
                        etChequeNumber.setVisibility(View.VISIBLE);
                        etBankName.setVisibility(View.VISIBLE);
                        etChequeValue.setVisibility(View.VISIBLE);
                        sNotCollectReason.setVisibility(View.INVISIBLE);
                    }
                    break;
                    case R.id.rbNotReceved:{
                        etChequeNumber.setVisibility(View.INVISIBLE);
                        etBankName.setVisibility(View.INVISIBLE);
                        etChequeValue.setVisibility(View.INVISIBLE);
                        sNotCollectReason.setVisibility(View.VISIBLE);
                    }
                    break;

                }
            }
        });
        // Cheque value: at most 7 digits before the decimal point and 2 after it

        InputFilter[] filters = new InputFilter[1];
        // Unsigned and decimal: the parent filter allows only digits and a decimal point.
        filters[0] = new DigitsKeyListener(false, true) {
            int beforeDecimal = 7;
            int afterDecimal = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Builds the text as it would read after this edit by replacing the dest range
                // with the inserted source, so the limits are checked on the result.
                String temp = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();


                if (temp.equals(".")) {
                    // Typing "." into an empty field inserts "0." in its place.
                    return "0.";
                }
                else if (temp.indexOf(".") == -1)
                {
                    // no decimal point placed yet
                    if (temp.length() > beforeDecimal) {
                        // Returning "" rejects the edit; "1234567" plus "8" gives eight digits
                        // with no point and is refused.
                        return "";
                    }
                } else {
                    // The index of the point equals the number of whole digits, so "12345678." has
                    // the point at 8, which is more than 7, and is refused.
                    if (temp.indexOf(".") > beforeDecimal) {
                        return "";
                    }
                    // Only the digits after the point remain: "12.345" leaves "345", three digits,
                    // which is refused, while "12.34" passes.
                    temp = temp.substring(temp.indexOf(".") + 1);
                    if (temp.length() > afterDecimal) {
                        return "";
                    }
                }

                // Edits within both limits still go through the digit and decimal-point check.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        };
        // setFilters replaces the field's existing filters with this single one.
        etChequeValue.setFilters(filters);

    }
    }
