package dsv.microtransportDelivery.data;

/**
 * One invoice line: an integer quantity, its unit, and the item text.
 */
public class InvoiceForPrintDetails {
    public int QTY;
    public String UOM;
    public String Item;
}
