package edu.umd.lims.aleph;

/** An Aleph item record.
 *
 * Item data structures contain the following record segments (see the X_Word help under  ITEM):
 * 0110-0690 - Item data identical to those in X-Word screen <code>ITEM</code>.
 * S - This entry is composed of two parts that are not separated by spaces: the ADM document
 *     number and the item sequence number.
 * 2000-2400 - Identical to their counterparts in X_Word screen <code>CPY-ORD</code>.
 * 3200-3800 - This segment consists of data that is about issues of periodicals.<br>
 * @see AlephDoc, AlephFld, Table
 */
public class Item {
    /** Maximum number of item sequences.
     * @see #no_sequences
     */
    private final static int MAX_SEQUENCES=400;

    /** *S document number
     * @see #item_sequence
     */
    public long doc_number=0;
    /** *S item sequence
     * @see #doc_number
     */
    public long item_sequence=0;
    /** *S history sequence */
    public long history_sequence=0;
    /** barcode */
    public String barcode="";
    /** item sub-library */
    public String sub_library="";
    /** material */
    public String material="";
    /** item status */
    public String item_status="";
    /** item entry (opened) date */
    public long open_date=0;
    /** item last update date */
    public long update_date=0;
    /** update/created by (cataloger) */
    public String cataloger="";
    /** number of loans */
    public long no_loans=0;
    public String alpha="";
    /** item collection */
    public String collection="";
    /** call-no type */
    public String call_no_type="";
    /** call no 1 */
    public String call_no="";
    /** call-no 2 type */
    public String call_no_2_type="";
    /** call-no 2 */
    public String call_no_2="";
    public String description="";
    public String note_opac="";
    public String note_internal="";
    public String note_circulation="";
    public String order_number="";
    public String inventory_number="";
    /** Date of inventory */
    public long inventory_date=0;
    /** last inventory report date */
    public long last_inventory_rpt_date=0;
    /**
     * Kept as text, unlike the double amounts in Invoice; no arithmetic is done on it here.
     */
    public String price="";
    public long doc_number_2=0;
    public long schedule_sequence_2=0;
    public long copy_sequence_2=0;
    public String invoice_key="";
    public String invoice_note="";
    public String pages="";
    /**
     * Dates are held as numbers, with 0 when no date is set.
     */
    public long issue_date=0;
    public long expected_arrival_date=0;
    public long arrival_date=0;
    public String item_statistic="";
    /** item process status */
    public String item_process_status="";
    public String copy_id="";
    /** holdings document number */
    public long hol_doc_number=0;
    public long linking_number=0;
    /** temporary location */
    public String temp_location="";
    /**
     * Enumeration and chronology parts are named by their letter suffixes; each stays "" when the
     * item has no value for it.
     */
    public String enumeration_a="";
    public String enumeration_b="";
    public String enumeration_c="";
    public String enumeration_d="";
    public String enumeration_e="";
    public String enumeration_f="";
    public String enumeration_g="";
    public String enumeration_h="";
    public String chronological_i="";
    public String chronological_j="";
    public String chronological_k="";
    public String chronological_l="";
    public String chronological_m="";
    /** supplement index */
    public String supp_index_o="";
    /** depository id */
    public String depository_id="";
    public String x85x_type="";
    /** item sequences; the first no_sequences entries are used. */
    public long[] item_sequences=new long[MAX_SEQUENCES];
    /** gap indicator */
    public String gap_indicator="";
    /** number of item sequences */
    public long no_sequences=0;

    /**
     * Fields are printed in a fixed order, one "name = value" line each; linking_number is listed
     * near the end, not where it is declared.
     */
    @Override
	public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("doc_number              = "+doc_number+"\n");
        str.append("item_sequence           = "+item_sequence+"\n");
        str.append("history_sequence        = "+history_sequence+"\n");
        str.append("barcode                 = "+barcode+"\n");
        str.append("sub_library             = "+sub_library+"\n");
        str.append("material                = "+material+"\n");
        str.append("item_status             = "+item_status+"\n");
        str.append("open_date               = "+open_date+"\n");
        str.append("update_date             = "+update_date+"\n");
        str.append("cataloger               = "+cataloger+"\n");
        str.append("no_loans                = "+no_loans+"\n");
        str.append("alpha                   = "+alpha+"\n");
        str.append("collection              = "+collection+"\n");
        str.append("call_no_type            = "+call_no_type+"\n");
        str.append("call_no                 = "+call_no+"\n");
        str.append("call_no_2_type          = "+call_no_2_type+"\n");
        str.append("call_no_2               = "+call_no_2+"\n");
        str.append("description             = "+description+"\n");
        str.append("note_opac               = "+note_opac+"\n");
        str.append("note_internal           = "+note_internal+"\n");
        str.append("note_circulation        = "+note_circulation+"\n");
        str.append("order_number            = "+order_number+"\n");
        str.append("inventory_number        = "+inventory_number+"\n");
        str.append("inventory_date          = "+inventory_date+"\n");
        str.append("last_inventory_rpt_date = "+last_inventory_rpt_date+"\n");
        str.append("price                   = "+price+"\n");
        str.append("doc_number_2            = "+doc_number_2+"\n");
        str.append("schedule_sequence_2     = "+schedule_sequence_2+"\n");
        str.append("copy_sequence_2         = "+copy_sequence_2+"\n");
        str.append("invoice_key             = "+invoice_key+"\n");
        str.append("invoice_note            = "+invoice_note+"\n");
        str.append("pages                   = "+pages+"\n");
        str.append("issue_date              = "+issue_date+"\n");
        str.append("expected_arrival_date   = "+expected_arrival_date+"\n");
        str.append("arrival_date            = "+arrival_date+"\n");

        str.append("item_statistic          = "+item_statistic+"\n");
        str.append("item_process_status     = "+item_process_status+"\n");
        str.append("copy_id                 = "+copy_id+"\n");
        str.append("hol_doc_number          = "+hol_doc_number+"\n");
        str.append("temp_location           = "+temp_location+"\n");
        str.append("enumeration_a           = "+enumeration_a+"\n");
        str.append("enumeration_b           = "+enumeration_b+"\n");
        str.append("enumeration_c           = "+enumeration_c+"\n");
        str.append("enumeration_d           = "+enumeration_d+"\n");
        str.append("enumeration_e           = "+enumeration_e+"\n");
        str.append("enumeration_f           = "+enumeration_f+"\n");
        str.append("enumeration_g           = "+enumeration_g+"\n");
        str.append("enumeration_h           = "+enumeration_h+"\n");
        str.append("chronological_i         = "+chronological_i+"\n");
        str.append("chronological_j         = "+chronological_j+"\n");
        str.append("chronological_k         = "+chronological_k+"\n");
        str.append("chronological_l         = "+chronological_l+"\n");
        str.append("chronological_m         = "+chronological_m+"\n");
        str.append("supp_index_o            = "+supp_index_o+"\n");
        str.append("depository_id           = "+depository_id+"\n");
        str.append("x85x_type               = "+x85x_type+"\n");
        str.append("linking_number          = "+linking_number+"\n");
        str.append("gap_indicator           = "+gap_indicator+"\n");
        str.append("no_sequences            = "+no_sequences+"\n");
        // Only the first no_sequences entries are printed, so no_sequences must not go past
        // item_sequences.length (400). A larger value makes item_sequences[i] throw
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<no_sequences; i++)
        {
            str.append("item_sequences["+i+"]="+item_sequences[i]+"\n");
        }
        return str.toString();
    }


    /** Returns a summary of an Item.
     * @return a String summary of the Item (barcode, sequence, sub-library, collection, call number, material, status, description)
     */
    public String toStringSummary()
    {
        // Short one-line form for logs; unset fields show as empty or 0.
        StringBuffer str = new StringBuffer();
        str.append("barcode="+barcode);
        str.append("; sequence="+item_sequence);
        str.append("; sublibrary="+sub_library);
        str.append("; collection="+collection);
        str.append("; callno="+call_no);
        str.append("; material-type="+material);
        str.append("; item-status="+item_status);
        str.append("; description="+description);
        return str.toString();
    }
}
