package edu.umd.lims.aleph;

/**
 * Plain holder for one arrival. Numbers default to 0 and text to an empty string, so toString
 * prints no null unless a caller sets one.
 */
public class Arrival {

        /** free text message */
        public String arrival_note = "";

        /** completion status */
        public String complete = "";

        /** reference field */
        public long doc_number = 0;

        /** reference field */
        public long sequence = 0;

        /** reference field */
        public long line_number = 0;

        /** number of units arrived */
        public long no_units_arrived = 0;

        /** date the item was shipped */
        public long shipment_date = 0;

        /** date item has arrived */
        public long arrival_date = 0;

        /**
         * Return string representation
         * @return string representation
         */
        public String toString() {
                // One "name = value" line per field, padded so the values line up.
                StringBuffer sb = new StringBuffer();
                sb.append("doc_number        = " + doc_number + "\n");
                sb.append("sequence          = " + sequence + "\n");
                sb.append("line_number       = " + line_number + "\n");
                sb.append("no_units_arrived  = " + no_units_arrived + "\n");
                sb.append("shipment_date     = " + shipment_date + "\n");
                sb.append("arrival_date      = " + arrival_date + "\n");
                sb.append("arrival_note      = " + arrival_note + "\n");
                sb.append("complete          = " + complete + "\n");
                return sb.toString();
        }
}
