/*
 * Stand-in for the ORG.oclc.fmts library, which no registry serves: finding and formatting
 * the numbered nodes of a DataDir record.
 */
package ORG.oclc.fmts;

import ORG.oclc.ber.DataDir;

import java.util.Vector;

public class FormatBerUtil {

  /** the fields of record numbered tag ("852", "0") */
  public static Vector fieldVector(DataDir record, String tag) {
    Vector v = new Vector();
    int id = Integer.parseInt(tag);
    for (DataDir d = record.child(); d != null; d = d.next())
      if (d.fldid() == id)
        v.add(d);
    return v;
  }

  /**
   * The data of the nodes numbered in ids (a comma-separated list such as "8,9"), joined by a
   * space. Given a record (a node with no parent), its fields are read; given a subfield, it
   * and the subfields after it are read.
   */
  public String getFormattedFields(DataDir start, String ids) {
    if (start == null)
      return "";
    DataDir d = start.parent() == null ? start.child() : start;
    StringBuilder sb = new StringBuilder();
    for (; d != null; d = d.next()) {
      for (String id : ids.split(",")) {
        if (d.fldid() == Integer.parseInt(id.trim())) {
          if (sb.length() > 0)
            sb.append(' ');
          sb.append(d.stringData());
        }
      }
    }
    return sb.toString();
  }
}
