/*
 * Holds the counters for one load run and formats them as a plain-text summary grouped into bibs,
 * holdings, items and acquisitions. The class itself only sets the public fields to zero, so the
 * counts come from code that updates those fields. The two per-record counters are cleared by
 * resetRecStats, while the run totals keep growing.
 */
package edu.umd.lims.aleph.loadbib;

import org.apache.log4j.Category;

public class Stats {
  static Category cat = Category.getInstance(Config.class.getName());

    public int nRecordsRead;
        public int nRecordsWritten;
                public int nRecordsRejected;
                public int nRecordsOverlaid;
        public int nHolsWritten;
        public int nHolsRejected;
        public int nDefHolsWritten;
        public int nItemsWritten;
        public int nItemsRejected;
        public int nDefItemsWritten;


        public int nOrdersWritten;
        public int nGenInvoicesWritten;
        public int nInvoicesWritten;

        // num holdings and items per record
        public int nRecHolsWritten;
        /**
         * Cleared by resetRecStats, unlike the run totals above.
         */
        public int nRecItemsWritten; 

    public Config conf;


    public Stats() {

        this.nRecordsRead = 0;
            this.nRecordsWritten = 0;
                this.nRecordsRejected = 0;
                this.nRecordsOverlaid = 0;
            this.nHolsWritten = 0;
            this.nHolsRejected = 0;
            this.nDefHolsWritten = 0;
            this.nItemsWritten = 0;
            this.nItemsRejected = 0;
            this.nDefItemsWritten = 0;


        this.nOrdersWritten = 0;
        this.nGenInvoicesWritten = 0;
        this.nInvoicesWritten = 0;

            this.nRecHolsWritten = 0;
            this.nRecItemsWritten = 0;
  }

    /**
     * Call this between records so the per-record holding and item counts start from zero for the
     * next record.
     */
    public void resetRecStats() {
        this.nRecHolsWritten = 0;
        this.nRecItemsWritten = 0;
    }

    public String toString() {

        StringBuffer sBuf = new StringBuffer();

        sBuf.append("Bibs\n");
            sBuf.append("  Loaded (new)             " + this.nRecordsWritten + "\n");
            sBuf.append("  Loaded (overlay)         " + this.nRecordsOverlaid + "\n");
            sBuf.append("  Rejected                 " + this.nRecordsRejected + "\n");
            // The bib total is the read count, not a sum of the lines above, so those three lines
            // need not add up to it.
            sBuf.append("  Total                    " + this.nRecordsRead + "\n");

        sBuf.append("\n");

        sBuf.append("Hols\n");
            // nHolsWritten includes the default holdings, so the regular count is the difference:
            // 10 written with 3 default shows 7 regular.
            sBuf.append("  Created (regular)        " + (this.nHolsWritten - this.nDefHolsWritten) + "\n");
            sBuf.append("  Created (default)        " + this.nDefHolsWritten + "\n");
            sBuf.append("  Rejected                 " + this.nHolsRejected + "\n");
            // Rejected holdings are not counted in nHolsWritten, so the total adds them: 10
            // written and 2 rejected gives 12.
            sBuf.append("  Total                    " + (this.nHolsWritten + this.nHolsRejected) + "\n");
            
        sBuf.append("\n");

        sBuf.append("Items\n");
            // Items use the same arithmetic as holdings, so 5 written with 5 default shows 0
            // regular.
            sBuf.append("  Created (regular)        " + (this.nItemsWritten - this.nDefItemsWritten) + "\n");
            sBuf.append("  Created (default)        " + this.nDefItemsWritten + "\n");
            sBuf.append("  Rejected                 " + this.nItemsRejected + "\n");
            sBuf.append("  Total                    " + (this.nItemsWritten + this.nItemsRejected) + "\n");

        sBuf.append("\n");

        sBuf.append("Acq\n");
            sBuf.append("  Orders Created           " + this.nOrdersWritten + "\n");
            sBuf.append("  General Invoices Created " + this.nGenInvoicesWritten + "\n");
            sBuf.append("  Invoices Created         " + this.nInvoicesWritten + "\n");

        return sBuf.toString();
    }
}
