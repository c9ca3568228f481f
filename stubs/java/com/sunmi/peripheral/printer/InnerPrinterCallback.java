// Stand-in for the handheld terminal's built-in receipt printer service library, which no registry
// serves here: told when the printer service connects or goes away.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
