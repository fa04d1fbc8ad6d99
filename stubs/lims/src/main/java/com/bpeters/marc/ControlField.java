/*
 * Stand-in for the com.bpeters.marc MARC library (see Record): a control field, tag and data.
 */
package com.bpeters.marc;

public class ControlField {

  private String tag;
  private String data;

  public ControlField(String tag, String data) {
    this.tag = tag;
    this.data = data;
  }

  public String getTag() {
    return tag;
  }

  /** the field's data as it stands in a record */
  public String getSerializedForm() {
    return data;
  }
}
