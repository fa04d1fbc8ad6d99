package edu.umd.lims.util;

import ORG.oclc.ber.DataDir;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads ISO 2709 (MARC) records from a stream and turns one into a DataDir tree.
 */
public class MarcDecoder {

  /** the record last read, one ISO-8859-1 character a byte, so that the directory's byte counts index it */
  private String strRecord = null;

  /**
   * Reads the next record: five digits of record length, then the rest of the record.
   * @throws EOFException at the end of the stream
   */
  public void readRecord(InputStream in) throws IOException {
    byte[] abLength = new byte[5];
    readFully(in, abLength, 0, 5);
    int nLength;
    try {
      nLength = Integer.parseInt(new String(abLength, "ISO-8859-1"));
    } catch (NumberFormatException e) {
      throw new IOException("Bad record length: " + new String(abLength, "ISO-8859-1"));
    }
    byte[] abRecord = new byte[nLength];
    System.arraycopy(abLength, 0, abRecord, 0, 5);
    readFully(in, abRecord, 5, nLength - 5);
    strRecord = new String(abRecord, "ISO-8859-1");
  }

  private static void readFully(InputStream in, byte[] ab, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(ab, off, len);
      if (n < 0)
        throw new EOFException();
      off += n;
      len -= n;
    }
  }

  /** the record last read */
  public String stringData() {
    return strRecord;
  }

  /**
   * The record laid out for reading: leader, then one line per field (tag and data, with the
   * subfield delimiter shown as '$'), lines folded at width characters.
   */
  public String formatmarc(String marc, int width) {
    java.lang.StringBuffer sb = new java.lang.StringBuffer();
    sb.append(marc.substring(0, 24)).append('\n');
    int nBase = Integer.parseInt(marc.substring(12, 17));
    for (int i = 24; i < marc.length(); i += 12) {
      DIRECTORY d = new DIRECTORY(marc, i);
      if (d.tag < 0)
        break;
      String strLine = pad3(d.tag) + " " + field(marc, nBase, d).replace('\u001f', '$');
      while (strLine.length() > width) {
        sb.append(strLine, 0, width).append('\n');
        strLine = "    " + strLine.substring(width);
      }
      sb.append(strLine).append('\n');
    }
    return sb.toString();
  }

  private static String pad3(int n) {
    String s = Integer.toString(n);
    while (s.length() < 3)
      s = "0" + s;
    return s;
  }

  /** the data of a field, without its terminator, as text in the platform's charset */
  private static String field(String marc, int nBase, DIRECTORY d) {
    String s = marc.substring(nBase + d.offset, nBase + d.offset + d.length);
    s = s.endsWith("\u001e") ? s.substring(0, s.length() - 1) : s;
    return new String(s.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
  }

  /**
   * Adds the fields of marc to dir: the leader as field 0 (its characters 5-9 and 17-19),
   * control fields as data nodes, data fields as nodes with the indicators as subfield 0 and
   * subfields numbered 1-26 (a-z) and 27-36 (0-9).
   * @return false when marc is not a well-formed record
   */
  public static boolean marc2dir(String marc, DataDir dir, boolean fUnused) {
    try {
      dir.add(new DataDir(0, 2, marc.substring(5, 10) + marc.substring(17, 20)));
      int nBase = Integer.parseInt(marc.substring(12, 17));
      for (int i = 24; ; i += 12) {
        DIRECTORY d = new DIRECTORY(marc, i);
        if (d.tag < 0)
          return true;
        String strField = field(marc, nBase, d);
        if (d.tag < 10) {
          dir.add(new DataDir(d.tag, 2, strField));
          continue;
        }
        DataDir node = new DataDir(d.tag, 2);
        node.add(new DataDir(0, 2, strField.substring(0, 2)));
        String[] astrSub = strField.substring(2).split("\u001f");
        for (int j = 1; j < astrSub.length; j++)
          if (astrSub[j].length() > 0)
            node.add(new DataDir(DataDir.id(astrSub[j].charAt(0)), 2, astrSub[j].substring(1)));
        dir.add(node);
      }
    } catch (RuntimeException e) {
      return false;
    }
  }
}
