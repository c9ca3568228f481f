// Stand-in for the handheld terminal's built-in receipt printer service library, which no registry
// serves here: this printer writes each printed line and each command it is sent to the log.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

/**
 * Writes commands and text to the log instead of printing and reports success for every command.
 * printText logs a line only when a newline arrives, buffering the rest across calls.
 */
public class SunmiPrinterService {
    private static final String TAG = "ReceiptPrinter";
    private final StringBuilder line = new StringBuilder();

    SunmiPrinterService() {
    }

    public void setFontSize(float fontSize, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, "[font size " + fontSize + "]");
        callback.onRunResult(true);
    }

    public void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, "[alignment " + alignment + "]");
        callback.onRunResult(true);
    }

    public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, "[raw data " + Arrays.toString(data) + "]");
        callback.onRunResult(true);
    }

    public void printText(String text, InnerResultCallback callback) throws RemoteException {
        for (char ch : text.toCharArray()) {
            if (ch == '\n') {
                Log.i(TAG, line.toString());
                line.setLength(0);
            } else {
                line.append(ch);
            }
        }
        callback.onRunResult(true);
    }

    public void printColumnsString(String[] colsText, int[] colsWidth, int[] colsAlign, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, TextUtils.join("  ", colsText));
        callback.onRunResult(true);
    }
}
