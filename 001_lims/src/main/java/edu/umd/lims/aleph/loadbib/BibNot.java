package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

import org.apache.log4j.Category;

/**
 * Do not create HOL, ITM records for this bibliographic record.
 */

public class BibNot extends Ongoing {
public static Category cat = Category.getInstance(BibNot.class.getName());


  /**
   * Overrides holding processing so no HOL or ITM records are made; only a debug line is logged.
   */
  public void holding(Control ctl, AlephDoc alephDoc, Hashtable hProcessed) {
    cat.debug("Not doing Hol or Item processing");
  }
}
