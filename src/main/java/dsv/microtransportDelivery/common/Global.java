/*
 * Holds process-wide session state in static fields: the signed-in user's id, password, token and
 * HRAssetId, plus the printer service. Other classes read these fields directly; for example,
 * NewUriRequestTask builds its auth headers from UserId, Password and Token. HRAssetId is mirrored
 * in Prefs, so Prefs must be assigned before setHRAssetId or getHRAssetId runs. The class also
 * offers helpers to convert SQLite timestamps, to log in against the locally stored user table,
 * and to print an order as a delivery receipt through PrintService.
 */
package dsv.microtransportDelivery.common;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.ArrayAdapter;

import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.InvoiceForPrint;
import dsv.microtransportDelivery.data.InvoiceForPrintDetails;
import dsv.microtransportDelivery.data.Types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Global {
    public final static String AUTHORITY = "dsv.microtransportDelivery.data.MTContentProvider";
    public final static String ACCOUNT_TYPE = "com.dsv.microTransportDelivery";

    public final static String SERVICE_URI = "https://service.example/webapi/microtransportwcf.svc";

    public static String UserId = "";
    public static String Password = "";
    public static String HRAssetId = "";
    public static String Token = "";
    public static int UserTimeZone;
    public final static Integer NON_AGILITY_USER_TYPE = 0;
    public final static Integer AGILITY_USER_TYPE = 1;
    public static Integer UserType;
    public static byte Mode;
    public static ArrayAdapter<Types> LoadingPointsAdapter;
    public static String PersonalId;
    public static String UserStartPage = "";
    public static final String USER_ID_KEY = "UserId";
    public static final String PASSWORD_KEY = "Password";
    public static final String HRASSET_ID_KEY = "HRAssetId";
    public static final String USER_TOKEN_KEY = "UserToken";
    public static final String USER_TYPE_KEY = "UserType";
    public static final String USER_START_PAGE_KEY = "UserStartPage";
    public static final String RETRIEVE_FROM_PREF_KEY = "FromPref";
    public static Account syncAccount;
    public static SharedPreferences Prefs;
    public static SunmiPrinterService PrintService = null;

    /**
     * Updates the in-memory value and persists it synchronously with commit, so getHRAssetId can
     * find it in Prefs once the static field is empty again.
     */
    public static void setHRAssetId(String hrAssetId) {
        HRAssetId = hrAssetId;
        SharedPreferences.Editor editor = Prefs.edit();
        editor.putString(HRASSET_ID_KEY, HRAssetId);
        editor.commit();
    }

    public static String getHRAssetId() {
        // An empty value means it has not been loaded yet. It is then read once from Prefs and
        // cached, and stays "" if Prefs holds nothing.
        if (HRAssetId.equals("")) {
            HRAssetId = Prefs.getString(HRASSET_ID_KEY, "");
        }
        return HRAssetId;
    }

    /**
     * Parses a SQLite CURRENT_TIMESTAMP-style string and reformats it with the given
     * SimpleDateFormat pattern. Both sides use UTC, so no time-zone shift happens; for example, a
     * stored time of 14:05:00 with format "HH:mm" yields "14:05".
     */
    public static String formatSqliteDateTime(String dateValue, String format) {
        //from SQLite date stored in the form YYYY-MM-DD HH:MM:SS (CURRENT_TIMESTAMP, UTC)
        SimpleDateFormat sqliteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sqliteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        if (dateValue != null) {
            try {
                date = sqliteFormat.parse(dateValue);
            } catch (ParseException e) {
            }

            // Null input and text that does not match yyyy-MM-dd HH:mm:ss both end up as an empty
            // string, because the ParseException is swallowed.
            if (date != null) {
                SimpleDateFormat fmtOut = new SimpleDateFormat(format);
                fmtOut.setTimeZone(TimeZone.getTimeZone("UTC"));

                return fmtOut.format(date.getTime());
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Checks credentials against the local user table through the content provider instead of the
     * server. On a match it fills the session fields and returns true; otherwise it leaves them
     * untouched and returns false.
     */
    public static boolean offlineLogin(Context context, String userId, String password) {
        boolean success;
        Uri usersUri = DatabaseAdapter.USER_URI;
        ContentResolver cr = context.getContentResolver();
        String whereBy = "UserId=? AND Password=?";
        String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(password)};
        Cursor c = cr.query(usersUri, null, whereBy, whereArgs, null);
        // If several rows match, only the first one supplies HRAssetId.
        if (c.getCount() > 0) {
            c.moveToFirst();
            Global.UserId = userId;
            Global.Password = password;
            setHRAssetId(c.getString(c.getColumnIndex("HRAssetId")));
            // An empty Token makes NewUriRequestTask send the user-id-plus-Base64-password
            // Authorization header instead of a Token header.
            Global.Token = "";
            success = true;
        } else {
            success = false;
        }
        c.close();
        return success;
    }

    /**
     * Loads the order with the given row id, gathers its item lines by WaybillNo, and sends a
     * formatted receipt to PrintService, which must already be bound. Nothing prints if the order
     * row is missing.
     */
    public static void PrintInvoice(Context context, long id) {
        try {
            // All callback methods are empty, so print results and printer errors are ignored.
            InnerResultCallback prtCb = new InnerResultCallback() {//Callbacks
                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                }

                @Override
                public void onRaiseException(int code, String msg) {
                }

                @Override
                public void onReturnString(String result) {
                }

                @Override
                public void onRunResult(boolean isSuccess) {
                }
            };

            Uri uri = Uri.parse(DatabaseAdapter.ORDERS_URI + "/" + id);

            Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            if (c.moveToFirst()) {
                InvoiceForPrint invoice = new InvoiceForPrint();
                invoice.CardNo = "";
                invoice.Owner = c.getString(c.getColumnIndexOrThrow("Customer"));
                invoice.VehicleNo = c.getString(c.getColumnIndexOrThrow("VehicleIDNumber"));
                invoice.InvNo = c.getString(c.getColumnIndexOrThrow("WaybillNo"));
                // These numeric invoice fields are fixed at zero and CardNo is empty; of these,
                // only CardNo is printed below.
                invoice.RegNo = 0;
                invoice.Vat = 0.0f;
                invoice.InvAmt = 0;
                invoice.RemQty = 0;
                invoice.InvoiceDetails = new ArrayList<>();

                Uri detailsUri = DatabaseAdapter.ORDER_DETAILS_URI;
                Cursor detailsCursor = context.getContentResolver().query(detailsUri, null, "WaybillNo=?", new String[]{String.valueOf(invoice.InvNo)}, null);

                // When detail rows exist, each one becomes an entry with item, quantity and unit.
                // When there are none, the order's OrderDescription becomes the single item.
                if (detailsCursor != null) {
                    detailsCursor.moveToFirst();
                    if (detailsCursor.getCount() > 0) {
                        do {
                            InvoiceForPrintDetails orderDetails = new InvoiceForPrintDetails();
                            orderDetails.Item = detailsCursor.getString(detailsCursor.getColumnIndexOrThrow("ItemDescription"));
                            orderDetails.QTY = detailsCursor.getInt(detailsCursor.getColumnIndexOrThrow("ItemQuantity"));
                            orderDetails.UOM = detailsCursor.getString(detailsCursor.getColumnIndexOrThrow("UOM"));
                            invoice.InvoiceDetails.add(orderDetails);
                        } while (detailsCursor.moveToNext());
                    } else {
                        InvoiceForPrintDetails orderDetails = new InvoiceForPrintDetails();
                        orderDetails.Item = c.getString(c.getColumnIndexOrThrow("OrderDescription"));
                        invoice.InvoiceDetails.add(orderDetails);
                    }
                    detailsCursor.close();
                }

                BitmapFactory.decodeResource(context.getResources(), R.drawable.agility_logo);
                PrintService.setFontSize(36, prtCb);
                PrintService.setAlignment(1, prtCb);
                PrintService.sendRAWData(new byte[]{0x1B, 0x45, 0x01}, prtCb);
                PrintService.printText("\nDelivery Receipt\n", prtCb);
                PrintService.setAlignment(0, prtCb);

                //Header
                PrintService.setFontSize(24, prtCb);

                // The print date uses Date.toString in the device's default time zone, unlike the
                // UTC formatting in formatSqliteDateTime.
                PrintService.printText("PRINT DATE: " + Calendar.getInstance().getTime() + "\n", prtCb);


                PrintService.setFontSize(30, prtCb);
                PrintService.printText("CARD NO: " + invoice.CardNo + "\n", prtCb);
                PrintService.printText("OWNER: " + invoice.Owner + "\n", prtCb);
                PrintService.printText("CAR NO: " + invoice.VehicleNo + "\n\n", prtCb);
                PrintService.printText("INVOICE #: " + invoice.InvNo + "\n", prtCb);

                PrintService.setFontSize(22, prtCb);

                // The header and each entry are printed as one-column rows, and only the Item text
                // of each detail reaches the paper.
                PrintService.printColumnsString(new String[]{"ITEM"}, new int[]{4}, new int[]{0}, prtCb);
                for(int i = 0; i < invoice.InvoiceDetails.size(); i++){
                    PrintService.printColumnsString(new String[]{invoice.InvoiceDetails.get(i).Item}, new int[]{4}, new int[]{0}, prtCb);
                }
                PrintService.printText("\n\n\n", prtCb);
            }
            c.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
