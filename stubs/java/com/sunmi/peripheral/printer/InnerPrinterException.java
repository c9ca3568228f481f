// Stand-in for the handheld terminal's built-in receipt printer service library, which no registry
// serves here: the error binding to the printer service can raise.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
