/*
 * Stand-in for the ORG.oclc.ber library, which no registry serves: a tree of numbered nodes.
 * A record is a node whose children are its fields; a field is either a data node (control
 * field) or a node whose children are its subfields, numbered 0 for the indicators, 1-26 for
 * a-z and 27-36 for 0-9. A node made with data is a data node (form 0); one made without data
 * holds children (form 1).
 */
package ORG.oclc.ber;

public class DataDir implements Cloneable {

  private int fldid;
  private int asn1class;
  private String data;
  private DataDir parent, prev, next, first;

  public DataDir(int fldid, int asn1class) {
    this.fldid = fldid;
    this.asn1class = asn1class;
  }

  public DataDir(int fldid, int asn1class, String data) {
    this(fldid, asn1class);
    this.data = data;
  }

  public int fldid() {
    return fldid;
  }

  /** 0 for a data node, 1 for a node that holds children */
  public int form() {
    return data == null ? 1 : 0;
  }

  public DataDir child() {
    return first;
  }

  public DataDir next() {
    return next;
  }

  public DataDir parent() {
    return parent;
  }

  /**
   * The data of a data node; for a node with children, its subfields as they stand in a MARC
   * field (a subfield delimiter, the code and the data each), indicators left out.
   */
  public String stringData() {
    if (data != null)
      return data;
    StringBuilder sb = new StringBuilder();
    for (DataDir d = first; d != null; d = d.next)
      if (d.fldid > 0)
        sb.append('\u001f').append(code(d.fldid)).append(d.stringData());
    return sb.toString();
  }

  /** the subfield code of id: 1-26 give a-z, 27-36 give 0-9 */
  public static char code(int id) {
    return id <= 26 ? (char) ('a' + id - 1) : (char) ('0' + id - 27);
  }

  /** the subfield id of code, the reverse of code(int) */
  public static int id(char code) {
    return Character.isDigit(code) ? code - '0' + 27 : Character.toLowerCase(code) - 'a' + 1;
  }

  /** Makes this a data node holding data; its children, if any, are dropped. */
  public void replaceData(String data) {
    this.data = data;
    first = null;
  }

  /** the first child numbered id, or null */
  public DataDir findNode(int id) {
    for (DataDir d = first; d != null; d = d.next)
      if (d.fldid == id)
        return d;
    return null;
  }

  /** Adds node as the last child. */
  public DataDir add(DataDir node) {
    if (first == null) {
      first = node;
      node.prev = null;
    } else {
      DataDir last = first;
      while (last.next != null)
        last = last.next;
      last.next = node;
      node.prev = last;
    }
    node.next = null;
    node.parent = this;
    return node;
  }

  /** Adds node as child number pos (0 is the first). */
  public DataDir add(DataDir node, int pos) {
    DataDir at = first;
    for (int i = 0; at != null && i < pos; i++)
      at = at.next;
    if (at == null)
      return add(node);
    at.insertBefore(node);
    return node;
  }

  /** Inserts node before this one, under the same parent. */
  public void insertBefore(DataDir node) {
    node.parent = parent;
    node.prev = prev;
    node.next = this;
    if (prev != null)
      prev.next = node;
    else if (parent != null)
      parent.first = node;
    prev = node;
  }

  /** Takes this node out of its parent. */
  public void delete() {
    if (prev != null)
      prev.next = next;
    else if (parent != null)
      parent.first = next;
    if (next != null)
      next.prev = prev;
    parent = prev = next = null;
  }

  public void resetParent() {
    parent = null;
  }

  public void resetPrev() {
    prev = null;
  }

  public void resetNext() {
    next = null;
  }

  /** A deep copy of this node and its children, still showing this node's parent and siblings. */
  public Object clone() {
    DataDir copy = new DataDir(fldid, asn1class, data);
    copy.parent = parent;
    copy.prev = prev;
    copy.next = next;
    for (DataDir d = first; d != null; d = d.next)
      copy.add((DataDir) d.cloneTree());
    return copy;
  }

  private DataDir cloneTree() {
    DataDir copy = (DataDir) clone();
    copy.parent = copy.prev = copy.next = null;
    return copy;
  }
}
