/*
 * Holds one patron record as public mutable fields, with a toString that prints each field as a
 * name = value line, as testUser does. With no initialisers, doubles and longs start at zero and
 * Strings and Tables start null. An unfilled text field therefore prints as null, and an unfilled
 * number cannot be told apart from a real zero.
 */
package edu.umd.lims.aleph;

/**
 * <p>Class <code>User</code> models <code>X-SERVER</code> <code>USER_INFO</code> data.</p>
 * */
public class User {
    /**
     * sum and sum_t are doubles, each paired with a credit_debit string of the same suffix.
     */
    public double sum;
    public double sum_t;
    /**
     * delinq_1 to delinq_3 are numeric values with matching delinq_N_desc text fields.
     */
    public long delinq_1;
    public long delinq_2;
    public long delinq_3;
    public long expiry_date;
    public long no_cash;
    public long no_hold;
    public long no_ill;
    public long no_loan;
    public long no_photo;
    public long no_schedule;
    public String id_1;
    public String name;
    public String title;
    public String bor_type;
    public String bor_status;
    public String email_address;
    public String address0;
    public String address1;
    public String address2;
    public String address3;
    public String address4;
    public String zip;
    public String telephone;
    public String telephone_2;
    public String telephone_3;
    public String telephone_4;
    public String delinq_1_desc;
    public String delinq_2_desc;
    public String delinq_3_desc;
    public String field_1;
    public String field_2;
    public String field_3;
    public String over_permission;
    public String bor_exists;
    public String credit_debit;
    public String credit_debit_t;
    /**
     * bor and display are Tables and are printed through Table's own toString.
     */
    public Table bor;
    public Table display;
    
    /**
     * Lines are grouped by type rather than by declaration order: text fields in alphabetical
     * order, then the double and long fields, then the two tables.
     */
    public String toString() {
        StringBuffer b;
        
        b = new StringBuffer();
        b.append("address0        = " + address0        + "\n");
        b.append("address1        = " + address1        + "\n");
        b.append("address2        = " + address2        + "\n");
        b.append("address3        = " + address3        + "\n");
        b.append("address4        = " + address4        + "\n");
        b.append("bor_exists      = " + bor_exists      + "\n");
        b.append("bor_status      = " + bor_status      + "\n");
        b.append("bor_type        = " + bor_type        + "\n");
        b.append("credit_debit    = " + credit_debit    + "\n");
        b.append("credit_debit_t  = " + credit_debit_t  + "\n");
        b.append("delinq_1_desc   = " + delinq_1_desc   + "\n");
        b.append("delinq_2_desc   = " + delinq_2_desc   + "\n");
        b.append("delinq_3_desc   = " + delinq_3_desc   + "\n");
        b.append("email_address   = " + email_address   + "\n");
        b.append("field_1         = " + field_1         + "\n");
        b.append("field_2         = " + field_2         + "\n");
        b.append("field_3         = " + field_3         + "\n");
        b.append("id_1            = " + id_1            + "\n");
        b.append("name            = " + name            + "\n");
        b.append("over_permission = " + over_permission + "\n");
        b.append("telephone       = " + telephone       + "\n");
        b.append("telephone_2     = " + telephone_2     + "\n");
        b.append("telephone_3     = " + telephone_3     + "\n");
        b.append("telephone_4     = " + telephone_4     + "\n");
        b.append("title           = " + title           + "\n");
        b.append("zip             = " + zip             + "\n");
        b.append("sum             = " + sum             + "\n");
        b.append("sum_t           = " + sum_t           + "\n");
        b.append("delinq_1        = " + delinq_1        + "\n");
        b.append("delinq_2        = " + delinq_2        + "\n");
        b.append("delinq_3        = " + delinq_3        + "\n");
        b.append("expiry_date     = " + expiry_date     + "\n");
        b.append("no_cash         = " + no_cash         + "\n");
        b.append("no_hold         = " + no_hold         + "\n");
        b.append("no_ill          = " + no_ill          + "\n");
        b.append("no_loan         = " + no_loan         + "\n");
        b.append("no_photo        = " + no_photo        + "\n");
        b.append("no_schedule     = " + no_schedule     + "\n");
        // Each table starts on a new line, but no newline is added after it, so display's label
        // follows directly after bor's text; a null table prints as null.
        b.append("bor             =\n" + bor);
        b.append("display         =\n" + display);
        return b.toString();
    }
}
