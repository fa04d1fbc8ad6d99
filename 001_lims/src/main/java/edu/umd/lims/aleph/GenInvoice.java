/*
 * Mutable holder for invoice fields, where strings default to "" and numbers to zero. toString
 * prints one aligned "name = value" line per field, and toStringSummary gives a one-line vendor
 * and invoice form.
 */
package edu.umd.lims.aleph;

public class GenInvoice
{
    /**
     * String fields start as "", so they print empty rather than "null" unless a caller assigns
     * null.
     */
    public String approval_department = "";
    public String approval_number = "";
    public String i_credit_debit = "";
    public String i_currency = "";
    public String i_currency_ratio = "";
    public String i_note = "";
    public String i_status = "";
    public String i_type = "";
    public String invoice_number = "";
    public String orig_invoice_number = "";
    public String p_check_no = "";
    public String p_status = "";
    public String vat_receiver = "";
    public String vendor_code = "";
    public String vendor_name = "";
    /**
     * Amounts are doubles printed by string concatenation, so 0 prints as "0.0" and 12.5 as
     * "12.5".
     */
    public double i_disc_amount = 0;
    public double i_insu_amount = 0;
    public double i_local_amount = 0;
    public double i_net_amount = 0;
    public double i_over_amount = 0;
    public double i_ship_amount = 0;
    public double i_total_amount = 0;
    public double p_amount = 0;
    public double vat_amount = 0;
    /**
     * Date fields are plain longs and are printed as raw numbers with no formatting.
     */
    public long i_date = 0;
    public long i_no_item = 0;
    public long i_rec_date = 0;
    public long i_ship_date = 0;
    public long p_date = 0;

    /**
     * Fields come out grouped as strings, then doubles, then longs; names are padded so each "="
     * sits in the same column, and every line, including the last, ends with '\n'.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("approval_department  = " + approval_department + '\n');
        sb.append("approval_number      = " + approval_number + '\n');
        sb.append("i_credit_debit       = " + i_credit_debit + '\n');
        sb.append("i_currency           = " + i_currency + '\n');
        sb.append("i_currency_ratio     = " + i_currency_ratio + '\n');
        sb.append("i_note               = " + i_note + '\n');
        sb.append("i_status             = " + i_status + '\n');
        sb.append("i_type               = " + i_type + '\n');
        sb.append("invoice_number       = " + invoice_number + '\n');
        sb.append("orig_invoice_number  = " + orig_invoice_number + '\n');
        sb.append("p_check_no           = " + p_check_no + '\n');
        sb.append("p_status             = " + p_status + '\n');
        sb.append("vat_receiver         = " + vat_receiver + '\n');
        sb.append("vendor_code          = " + vendor_code + '\n');
        sb.append("vendor_name          = " + vendor_name + '\n');
        sb.append("i_disc_amount        = " + i_disc_amount + '\n');
        sb.append("i_insu_amount        = " + i_insu_amount + '\n');
        sb.append("i_local_amount       = " + i_local_amount + '\n');
        sb.append("i_net_amount         = " + i_net_amount + '\n');
        sb.append("i_over_amount        = " + i_over_amount + '\n');
        sb.append("i_ship_amount        = " + i_ship_amount + '\n');
        sb.append("i_total_amount       = " + i_total_amount + '\n');
        sb.append("p_amount             = " + p_amount + '\n');
        sb.append("vat_amount           = " + vat_amount + '\n');
        sb.append("i_date               = " + i_date + '\n');
        sb.append("i_no_item            = " + i_no_item + '\n');
        sb.append("i_rec_date           = " + i_rec_date + '\n');
        sb.append("i_ship_date          = " + i_ship_date + '\n');
        sb.append("p_date               = " + p_date + '\n');
        return sb.toString();
    }

    /**
     * Example: vendor_code "V1" and invoice_number "123" give "vendor=V1; invoice=123".
     */
    public String toStringSummary ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("vendor=" + vendor_code);
        sb.append("; invoice=" + invoice_number);
        return sb.toString();
    }
}
