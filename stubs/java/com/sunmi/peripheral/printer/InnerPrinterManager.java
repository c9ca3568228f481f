// Stand-in for the handheld terminal's built-in receipt printer service library, which no registry
// serves here: binding connects at once to a printer that writes to the log.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager instance = new InnerPrinterManager();
    private final SunmiPrinterService printer = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    public void bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        callback.onConnected(printer);
    }
}
