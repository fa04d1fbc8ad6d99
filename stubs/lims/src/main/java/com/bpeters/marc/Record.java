/*
 * Stand-in for the com.bpeters.marc MARC library, which no registry serves: a MARC record
 * with a leader, control fields and data fields, with the members AlephDoc2 calls.
 */
package com.bpeters.marc;

import java.util.ArrayList;
import java.util.List;

public class Record {

  private Leader leader;
  private List controlFields = new ArrayList();
  private List dataFields = new ArrayList();

  public Leader getLeader() {
    return leader;
  }

  public void setLeader(Leader leader) {
    this.leader = leader;
  }

  public List getControlFieldList() {
    return controlFields;
  }

  /** null empties the list */
  public void setControlFieldList(List list) {
    controlFields = list == null ? new ArrayList() : list;
  }

  public List getDataFieldList() {
    return dataFields;
  }

  /** null empties the list */
  public void setDataFieldList(List list) {
    dataFields = list == null ? new ArrayList() : list;
  }

  public void add(ControlField field) {
    controlFields.add(field);
  }

  public void add(DataField field) {
    dataFields.add(field);
  }
}
