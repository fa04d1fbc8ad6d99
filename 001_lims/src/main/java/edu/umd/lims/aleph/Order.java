/*
 * Holds one Aleph ACQ order as public fields that callers fill in and read directly, with no
 * checks or conversion. The String fields start as "" and the numeric fields as zero, so an unset
 * field prints as empty or 0 rather than "null". toString dumps every field for debugging, and
 * toStringSummary gives a one-line view of the number, quantity and prices. Dates, codes and
 * prices are held exactly as given; nothing in this class parses or compares them.
 */
package edu.umd.lims.aleph;

/**
<p>Bean object representing an Aleph ACQ order.</p>
*/
public class Order
{
	// String values
	public String alpha							= "";
	/**
	 * Every String field here, starting with alpha above, defaults to "" so that concatenation in
	 * toString does not print "null". Because the fields are public, a caller can still assign
	 * null, and toString would then print the word "null".
	 */
	public String approver_id					= "";
	public String arrival_status				= "";
	public String auto_claim					= "";
	/**
	 * unit_price and total_price are kept as text rather than numbers, so any numeric work on them
	 * has to parse them first.
	 */
	public String budget_number					= "";
	public String delivery_type					= "";
	public String e_currency					= "";
	public String e_note						= "";
	public String e_term_sign					= "";
	public String invoice_status				= "";
	public String isbn							= "";
	public String item_collection				= "";
	public String item_creation					= "";
	public String library_note					= "";
	public String material_type					= "";
	public String method_of_aquisition			= "";
	public String order_delivery_type			= "";
	public String order_group					= "";
	public String order_number					= "";
	public String order_number_1				= "";
	public String order_number_2				= "";
	public String order_status					= "";
	public String order_type					= "";
	public String ordering_unit					= "";
	public String quantity_text					= "";
	public String rush							= "";
	public String send_method					= "";
	public String sub_library					= "";
	public String target_direct					= "";
	public String target_id						= "";
	public String target_text					= "";
	public String title							= "";
	public String title_alpha					= "";
	public String total_price					= "";
	public String two_level_vendor				= "";
	public String unit_price					= "";
	public String unit_type						= "";
	public String use_order_unit				= "";
	public String vendor_code					= "";
	public String vendor_contact				= "";
	public String vendor_name					= "";
	public String vendor_note					= "";
	public String vendor_reference_no			= "";
	// Numeric values
	public double e_listed_price				= 0.0;
	/**
	 * The double fields default to 0.0 and print in Java's default double form, for example 12.5
	 * prints as "12.5" and an unset field as "0.0".
	 */
	public double e_local_price	 				= 0.0;
	public double e_price 						= 0.0;
	public double e_term_percent 				= 0.0;
	/**
	 * The long fields, including those named as dates, are plain numbers that this class never
	 * interprets; each defaults to 0, so an unset one prints as 0.
	 */
	public long doc_number 						= 0L;
	public long eda 							= 0L;
	public long last_touch_date 				= 0L;
	public long letter_type 					= 0L;
	public long line_number 					= 0L;
	public long max_no_arrival_days 			= 0L;
	public long no_units 						= 0L;
	public long open_date 						= 0L;
	public long order_date 						= 0L;
	public long order_status_date 				= 0L;
	public long sequence 						= 0L;
	public long subscription_budg_period		= 0L;
	public long subscription_date_from			= 0L;
	public long subscription_date_to 			= 0L;
	public long subscription_renew_date			= 0L;
	public long total_no_lines					= 0L;

	/**
	 * Builds one "name = value" line per field, with the String fields first and the numeric
	 * fields after, each name padded to the same width so the values line up. Every line,
	 * including the last, ends in "\n", so the result ends with a newline. Adding a field means
	 * adding both a declaration and a line here, or the new field will not show in the dump.
	 */
	public String toString()
	{
		// StringBuffer is synchronized; no StringBuilder features are needed here.
		StringBuffer b = new StringBuffer();
		b.append("alpha                    = "+this.alpha										+"\n");
		b.append("approver_id              = "+this.approver_id									+"\n");
		b.append("arrival_status           = "+this.arrival_status								+"\n");
		b.append("auto_claim               = "+this.auto_claim									+"\n");
		b.append("budget_number            = "+this.budget_number								+"\n");
		b.append("delivery_type            = "+this.delivery_type								+"\n");
		b.append("e_currency               = "+this.e_currency									+"\n");
		b.append("e_note                   = "+this.e_note      								+"\n");
		b.append("e_term_sign              = "+this.e_term_sign  								+"\n");
		b.append("invoice_status           = "+this.invoice_status								+"\n");
		b.append("isbn                     = "+this.isbn                 						+"\n");
		b.append("item_collection          = "+this.item_collection   							+"\n");
		b.append("item_creation            = "+this.item_creation      							+"\n");
		b.append("library_note             = "+this.library_note								+"\n");
		b.append("material_type            = "+this.material_type      							+"\n");
		b.append("method_of_aquisition     = "+this.method_of_aquisition 						+"\n");
		b.append("order_delivery_type      = "+this.order_delivery_type  						+"\n");
		b.append("order_group              = "+this.order_group          						+"\n");
		b.append("order_number             = "+this.order_number        						+"\n");
		b.append("order_number_1           = "+this.order_number_1      						+"\n");
		b.append("order_number_2           = "+this.order_number_2     							+"\n");
		b.append("order_status             = "+this.order_status        						+"\n");
		b.append("order_type               = "+this.order_type          						+"\n");
		b.append("ordering_unit            = "+this.ordering_unit       						+"\n");
		b.append("quantity_text            = "+this.quantity_text   							+"\n");
		b.append("rush                     = "+this.rush               							+"\n");
		b.append("send_method              = "+this.send_method        							+"\n");
		b.append("sub_library              = "+this.sub_library         						+"\n");
		b.append("target_direct            = "+this.target_direct							+"\n");
		b.append("target_id                = "+this.target_id         							+"\n");
		b.append("target_text              = "+this.target_text         						+"\n");
		b.append("title                    = "+this.title            							+"\n");
		b.append("title_alpha              = "+this.title_alpha      							+"\n");
		b.append("total_price              = "+this.total_price   								+"\n");
		b.append("two_level_vendor         = "+this.two_level_vendor							+"\n");
		b.append("unit_price               = "+this.unit_price							 		+"\n");
		b.append("unit_type                = "+this.unit_type             						+"\n");
		b.append("use_order_unit           = "+this.use_order_unit							+"\n");
		b.append("vendor_code              = "+this.vendor_code         						+"\n");
		b.append("vendor_contact           = "+this.vendor_contact           					+"\n");
		b.append("vendor_name              = "+this.vendor_name          						+"\n");
		b.append("vendor_note              = "+this.vendor_note          						+"\n");
		b.append("vendor_reference_no      = "+this.vendor_reference_no    						+"\n");

		// The numeric block follows the order of the declarations above, which keeps the dump easy
		// to match against the class.
		b.append("e_listed_price           = "+this.e_listed_price           					+"\n");
		b.append("e_local_price            = "+this.e_local_price            					+"\n");
		b.append("e_price                  = "+this.e_price                 					+"\n");
		b.append("e_term_percent           = "+this.e_term_percent          					+"\n");
		b.append("doc_number               = "+this.doc_number             						+"\n");
		b.append("eda                      = "+this.eda                	 						+"\n");
		b.append("last_touch_date          = "+this.last_touch_date           					+"\n");
		b.append("letter_type              = "+this.letter_type             					+"\n");
		b.append("line_number              = "+this.line_number             					+"\n");
		b.append("max_no_arrival_days      = "+this.max_no_arrival_days     					+"\n");
		b.append("no_units                 = "+this.no_units              						+"\n");
		b.append("open_date                = "+this.open_date              						+"\n");
		b.append("order_date               = "+this.order_date           						+"\n");
		b.append("order_status_date        = "+this.order_status_date     						+"\n");
		b.append("sequence                 = "+this.sequence                					+"\n");
		b.append("subscription_budg_period = "+this.subscription_budg_period					+"\n");
		b.append("subscription_date_from   = "+this.subscription_date_from						+"\n");
		b.append("subscription_date_to     = "+this.subscription_date_to						+"\n");
		b.append("subscription_renew_date  = "+this.subscription_renew_date						+"\n");
		b.append("total_no_lines           = "+this.total_no_lines                				+"\n");
		return b.toString();
	}

	/**
	 * Gives a single line with no trailing newline, for example order_number "A1", no_units 2,
	 * unit_price "10.00" and e_listed_price 12.5 give "order#=A1; units=2; unit price=10.00; list
	 * price=12.5".
	 */
	public String toStringSummary()
	{
		StringBuffer b = new StringBuffer();
		b.append("order#="+this.order_number);
		b.append("; units="+this.no_units);
		// The unit price is printed as stored text while the list price comes from a double, so
		// the two may be formatted differently.
		b.append("; unit price="+this.unit_price);
		b.append("; list price="+this.e_listed_price);
		return b.toString();
	}
}
