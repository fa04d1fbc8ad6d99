/*
 * Holds one vendor record as public mutable fields, each starting at 0L, 0.0 or an empty string.
 * Because of that, an unfilled field prints as empty or zero rather than null, and calling String
 * methods on it does not throw NullPointerException. testAcq sets only vendor_code on a fresh
 * Vendor, passes it with VENDOR_GET, and copies the returned name, first contact, delivery
 * settings, le_ send method, first currency and terms into an Order.
 */
package edu.umd.lims.aleph;

/**
 * <p>Class <code>Vendor</code> models <code>X-SERVER</code> <code>ACQ_GET
 * VENDOR</code> data.</p>
 * */
public class Vendor {
    /**
     * terms_percent pairs with the terms_sign string; testAcq copies both into the order's
     * e_term_percent and e_term_sign.
     */
    public double terms_percent = 0.0;
    /**
     * There are five delay slots, matching the five delivery_type fields.
     */
    public long delivery_delay_1 = 0L;
    public long delivery_delay_2 = 0L;
    public long delivery_delay_3 = 0L;
    public long delivery_delay_4 = 0L;
    public long delivery_delay_5 = 0L;
    /**
     * The ed_, le_ and li_ prefixes each name a letter type here and a send method below.
     */
    public long ed_letter_type = 0L;
    public long le_letter_type = 0L;
    public long li_letter_type = 0L;
    /**
     * Dates are longs, and 0L is what an unfetched vendor holds.
     */
    public long open_date = 0L;
    public long update_date = 0L;
    public String account_m = "";
    public String account_s = "";
    public String additional_vendor_code = "";
    public String alpha = "";
    public String cataloger = "";
    public String country = "";
    /**
     * There are four currency slots; testAcq reads only currency_1.
     */
    public String currency_1 = "";
    public String currency_2 = "";
    public String currency_3 = "";
    public String currency_4 = "";
    public String default_order_delivery = "";
    public String delivery_type_1 = "";
    public String delivery_type_2 = "";
    public String delivery_type_3 = "";
    public String delivery_type_4 = "";
    public String delivery_type_5 = "";
    public String ed_send_method = "";
    public String edi_vendor_code = "";
    public String edi_vendor_code_type = "";
    /**
     * testAcq uses le_send_method as the order's send_method.
     */
    public String le_send_method = "";
    public String li_send_method = "";
    public String material_type = "";
    public String name_key = "";
    public String note = "";
    public String status = "";
    public String terms_sign = "";
    public String update_permissions = "";
    public String vendor_account = "";
    /**
     * vendor_code is the one field testAcq sets before VENDOR_GET and the key it passes back in.
     */
    public String vendor_code = "";
    public String vendor_con_lng = "";
    /**
     * There are five contact slots; testAcq takes only vendor_contact_1.
     */
    public String vendor_contact_1 = "";
    public String vendor_contact_2 = "";
    public String vendor_contact_3 = "";
    public String vendor_contact_4 = "";
    public String vendor_contact_5 = "";
    public String vendor_name = "";
    public String vendor_sub_lib = "";
    
    /**
     * Strings are printed in alphabetical order, then the double, then the longs. Each name is
     * padded to one column, and every line, including the last, ends with a newline.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("account_m                 = " + account_m                 + "\n");
        b.append("account_s                 = " + account_s                 + "\n");
        b.append("additional_vendor_code    = " + additional_vendor_code    + "\n");
        b.append("alpha                     = " + alpha                     + "\n");
        b.append("cataloger                 = " + cataloger                 + "\n");
        b.append("country                   = " + country                   + "\n");
        b.append("currency_1                = " + currency_1                + "\n");
        b.append("currency_2                = " + currency_2                + "\n");
        b.append("currency_3                = " + currency_3                + "\n");
        b.append("currency_4                = " + currency_4                + "\n");
        b.append("default_order_delivery    = " + default_order_delivery    + "\n");
        b.append("delivery_type_1           = " + delivery_type_1           + "\n");
        b.append("delivery_type_2           = " + delivery_type_2           + "\n");
        b.append("delivery_type_3           = " + delivery_type_3           + "\n");
        b.append("delivery_type_4           = " + delivery_type_4           + "\n");
        b.append("delivery_type_5           = " + delivery_type_5           + "\n");
        b.append("ed_send_method            = " + ed_send_method            + "\n");
        b.append("edi_vendor_code           = " + edi_vendor_code           + "\n");
        b.append("edi_vendor_code_type      = " + edi_vendor_code_type      + "\n");
        b.append("le_send_method            = " + le_send_method            + "\n");
        b.append("li_send_method            = " + li_send_method            + "\n");
        b.append("material_type             = " + material_type             + "\n");
        b.append("name_key                  = " + name_key                  + "\n");
        b.append("note                      = " + note                      + "\n");
        b.append("status                    = " + status                    + "\n");
        b.append("terms_sign                = " + terms_sign                + "\n");
        b.append("update_permissions        = " + update_permissions        + "\n");
        b.append("vendor_account            = " + vendor_account            + "\n");
        b.append("vendor_code               = " + vendor_code               + "\n");
        b.append("vendor_con_lng            = " + vendor_con_lng            + "\n");
        b.append("vendor_contact_1          = " + vendor_contact_1          + "\n");
        b.append("vendor_contact_2          = " + vendor_contact_2          + "\n");
        b.append("vendor_contact_3          = " + vendor_contact_3          + "\n");
        b.append("vendor_contact_4          = " + vendor_contact_4          + "\n");
        b.append("vendor_contact_5          = " + vendor_contact_5          + "\n");
        b.append("vendor_name               = " + vendor_name               + "\n");
        b.append("vendor_sub_lib            = " + vendor_sub_lib            + "\n");
        b.append("terms_percent             = " + terms_percent             + "\n");
        b.append("delivery_delay_1          = " + delivery_delay_1          + "\n");
        b.append("delivery_delay_2          = " + delivery_delay_2          + "\n");
        b.append("delivery_delay_3          = " + delivery_delay_3          + "\n");
        b.append("delivery_delay_4          = " + delivery_delay_4          + "\n");
        b.append("delivery_delay_5          = " + delivery_delay_5          + "\n");
        b.append("ed_letter_type            = " + ed_letter_type            + "\n");
        b.append("le_letter_type            = " + le_letter_type            + "\n");
        b.append("li_letter_type            = " + li_letter_type            + "\n");
        b.append("open_date                 = " + open_date                 + "\n");
        b.append("update_date               = " + update_date               + "\n");
        return b.toString();
    } //toString
}
