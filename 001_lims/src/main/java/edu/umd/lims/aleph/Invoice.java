package edu.umd.lims.aleph;

/** Print or select an invoice
 *
 * header fields begin with h_ :
 *   (String) h_approval_department
 *   (long)   h_i_date
 *   (String) h_i_currency
 *   (String) h_i_currency_ratio  (single/hundred/thousand)
 *   (long)   h_i_rec_date
 *   (long)   h_i_ship_date
 *   (String) h_i_status  (two char - C= complete, T= totally paid, L = linked )
 *   (String) h_i_type (N=Normal, C=Consortia)
 *   (String) invoice_number
 *   (String) vendor_code
 *
 * info fields begin with i_ :
 *   (String) i_credit_debit  (blank= normal, non-blank= credit)
 *   (String) i_currency
 *   (double) i_listed_price
 *   (double) i_local_amount  (invoice local currency amount)
 *   (double) i_net_amount    (invoice net amount )
 *   (String) i_note
 *   (double) i_total_amount  (invoice total amount)
 *   (String) i_object_code   (object code)
 *   (String) i_date_range
 *   (long)   i_date_from     (YYYYMMDD format, if applicable)
 *   (long)   i_date_to       (YYYYMMDD format, if applicable)
 *   (long)   i_no_units      (number of units)
 *
 * other fields :
 *   (String) budget_balanced             (Y=balanced, N=not balanced)
 *   (String) budget_missing              (Y=some budget code missing in order)
 *   (String) complete                    (Y=complete, N=No)
 *   (String) conflicting_object_code     (Y=conflicting object code)
 *   (String) force_update_object_code    (Y to force update of object code)
 *   (long)   doc_number                  (order)
 *   (String) single_line_invoice         (Y=Single line, N=Multiple line)
 *   (long)   line_number (only for line amount invoice)
 *   (long)   sequence    (only for line amount invoice)
 *
 * An example of INVOICE DATA
 *   <invoice_data exceed_error_code="1">
 *     <load_setting invoice_data="INVOICE"/>
 *     <header_invoice_details
 *        h_approval_department=""
 *        h_i_date="20010105"
 *        h_i_currency="USD"
 *        h_i_currency_ratio="single"
 *        h_i_rec_date=""
 *        h_i_ship_date=""
 *        h_i_status="C"
 *        h_i_type="N"
 *        invoice_number="123456"
 *        vendor_code="INTL"/>
 *     <info_invoice_details
 *        i_credit_debit=""
 *        i_currency="USD"
 *        i_listed_price="106.98"
 *        i_local_amount="106.98"
 *        i_net_amount="106.98"
 *        i_note="invoice Test 1 - note"
 *        i_object_code="28XX"
 *        i_total_amount="106.98"/>
 *     <program param="INVOICE" program="GET"/>
 *     <invoice_lines>
 *       <invoice_line budget_balanced="Y" budget_missing=""  complete="Y"
 *                               conflicting_object_code="" doc_number="123"
 *                               force_update_object_code=""  line_number="01"
 *                                    single_line_invoice="Y"/>
 *       <invoice_line budget_balanced="Y" budget_missing=""  complete="Y"
 *                               conflicting_object_code="" doc_number="123"
 *                               force_update_object_code=""  line_number="02"
 *                                    single_line_invoice="Y"/>
 *       <invoice_line budget_balanced="Y" budget_missing=""  complete="Y"
 *                               conflicting_object_code="" doc_number="123"
 *                               force_update_object_code=""  line_number="04"
 *                                    single_line_invoice="Y"/>
 *     </invoice_lines>
 *   </invoice_data>
 */

public class Invoice {
    /** Y=balanced, N=not-balanced */
    public String budget_balanced="";
    /** Y=some budget-id missing in order line */
    public String budget_missing="";
    /** Y=complete, N=No */
    public String complete="";
    /** Y=conflicting object codes */
    public String conflicting_object_code="";
    /** Y to force update of object code */
    public String force_update_object_code="";

    /** Order number */
    public long doc_number=0;

    /** invoice header fields */
    public String h_approval_department="";
    /**
     * Numeric fields default to 0 and string fields to "", so an unset field prints as 0 or blank,
     * never as null.
     */
    public long h_i_date=0;
    public String h_i_currency="";
    /**
     * One of single, hundred or thousand, as listed in the class description.
     */
    public String h_i_currency_ratio="";
    public long h_i_rec_date=0;
    public long h_i_ship_date=0;
    /**
     * Two-character status code; see the class description for the letters in use.
     */
    public String h_i_status="";
    public String h_i_type="";
    public String invoice_number="";
    public String vendor_code="";

    /** invoice info fields */
    public String i_credit_debit="";
    /**
     * Currency of the info part, kept apart from the header's h_i_currency.
     */
    public String i_currency="";
    public double i_listed_price=0;
    public double i_local_amount=0;
    /** invoice net amount */
    public double i_net_amount=0;
    public String i_note="";
    /** invoice total amount */
    public double i_total_amount=0;
    /** object code */
    public String i_object_code="";
    public String i_date_range="";
    /**
     * Dates are kept as plain numbers, e.g. 20010105 for YYYYMMDD; 0 when the range does not
     * apply.
     */
    public long i_date_from=0;
    public long i_date_to=0;
    public long i_no_units=0;

    /** Y=invoice has only one line, N=Multiple lines */
    public String single_line_invoice="";
    /** only in invoice line */
    public long line_number=0;
    /** only in invoice line */
    public long sequence=0;

    @Override
	public String toString()
    {
        // Strings come first, then the double amounts, then the long fields, one "name = value"
        // line each, padded so the "=" signs line up.
        StringBuffer str = new StringBuffer();
        str.append("budget_balanced         = "+budget_balanced+"\n");
        str.append("budget_missing          = "+budget_missing+"\n");
        str.append("complete                = "+complete+"\n");
        str.append("conflicting_object_code = "+conflicting_object_code+"\n");
        str.append("force_update_object_code= "+force_update_object_code+"\n");
        str.append("h_approval_department   = "+h_approval_department+"\n");
        str.append("h_i_currency            = "+h_i_currency+"\n");
        str.append("h_i_currency_ratio      = "+h_i_currency_ratio+"\n");
        str.append("h_i_status              = "+h_i_status+"\n");
        str.append("h_i_type                = "+h_i_type+"\n");
        str.append("i_credit_debit          = "+i_credit_debit+"\n");
        str.append("i_currency              = "+i_currency+"\n");
        str.append("i_date_range            = "+i_date_range+"\n");
        str.append("i_note                  = "+i_note+"\n");
        str.append("i_object_code           = "+i_object_code+"\n");
        str.append("invoice_number          = "+invoice_number+"\n");
        str.append("single_line_invoice     = "+single_line_invoice+"\n");
        str.append("vendor_code             = "+vendor_code+"\n");

        // Doubles use Java's default formatting, so 106.98 prints as "106.98" and an unset amount
        // prints as "0.0".
        str.append("i_listed_price          = "+i_listed_price+"\n");
        str.append("i_local_amount          = "+i_local_amount+"\n");
        str.append("i_net_amount            = "+i_net_amount+"\n");
        str.append("i_total_amount          = "+i_total_amount+"\n");

        str.append("doc_number              = "+doc_number+"\n");
        // Dates print as raw numbers such as 20010105, with no date formatting.
        str.append("h_i_date                = "+h_i_date+"\n");
        str.append("h_i_rec_date            = "+h_i_rec_date+"\n");
        str.append("h_i_ship_date           = "+h_i_ship_date+"\n");
        str.append("i_date_from             = "+i_date_from+"\n");
        str.append("i_date_to               = "+i_date_to+"\n");
        str.append("i_no_units              = "+i_no_units+"\n");
        // line_number is a long, so a value sent as "01" prints as 1.
        str.append("line_number             = "+line_number+"\n");
        str.append("sequence                = "+sequence+"\n");
        return str.toString();
    }

    /** Returns a summary of an Invoice.
     * @return a String summary of the Invoice (vendor code, invoice number, and line number).
     */
    public String toStringSummary()
    {
        // One-line form that names the invoice line; line is 0 unless the object stands for a
        // single invoice line.
        StringBuffer str = new StringBuffer();
        str.append("vendor="+vendor_code);
        str.append("; invoice="+invoice_number);
        str.append("; line="+line_number);
        return str.toString();
    }
}
