/*
 * Stand-in for the com.bpeters.marc MARC library (see Record): a data field, tag, two
 * indicators and subfields.
 */
package com.bpeters.marc;

import java.util.ArrayList;
import java.util.List;

public class DataField {

  private String tag;
  private char indicator1;
  private char indicator2;
  private List subfields = new ArrayList();

  public DataField(String tag, char indicator1, char indicator2) {
    this.tag = tag;
    this.indicator1 = indicator1;
    this.indicator2 = indicator2;
  }

  public String getTag() {
    return tag;
  }

  public char getIndicator1() {
    return indicator1;
  }

  public char getIndicator2() {
    return indicator2;
  }

  public List getSubfieldList() {
    return subfields;
  }

  public void add(Subfield subfield) {
    subfields.add(subfield);
  }
}
