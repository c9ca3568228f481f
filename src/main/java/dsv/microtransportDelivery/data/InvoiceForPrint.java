/*
 * Public-field holder for one printed invoice and its detail lines; the amounts are ints, and only
 * Vat is a float.
 */
package dsv.microtransportDelivery.data;

import java.util.List;

public class InvoiceForPrint {

    public String VehicleNo;
    public String InvNo;
    public String InvDate;
    public List<InvoiceForPrintDetails> InvoiceDetails;
    public float Vat;
    public int TotalAmt;
    public int InvAmt;
    public int RemQty;
    public int RegNo;
    public String CardNo;
    public String Owner;
}
