/*
 * Stand-in for Aleph's batch jobs, run by the scripts in stubs/batch (proc/p_*, updatedoc) on
 * the Aleph stand-in's store (see AlephApiServer). Arguments: the job, its one comma-separated
 * argument, the library's data_scratch and the alephe_scratch directories, in which the job's
 * file names lie (often named pipes: each is opened, streamed and closed).
 *   p_file_01        LIB,in,out,04       ISO 2709 MARC to Aleph sequential, numbered from 1
 *   p_file_02        LIB,in,out,01       Aleph sequential to Aleph sequential
 *   p_file_08        LIB,in,out,rej,...  Aleph sequential lines kept, lines out of layout to rej
 *   p_file_10_ansel  LIB,in,out          MARC-8 (ANSEL) data of sequential lines to UTF-8,
 *                                        composed; conversion errors on stderr
 *   p_file_12        LIB,in,Eng,out,M    Aleph sequential to ISO 2709 MARC
 *   p_print_03       LIB,in,Eng,ALL##,,,,,,,,out,M|A,NONE,,
 *                                        the records of a doc-number list (in: alephe_scratch)
 *                                        as MARC (M) or Aleph sequential (A)
 *   p_ret_03         LIB,out,query       a line <docnum><LIB> per hit (out: alephe_scratch)
 *   updatedoc        "lib docnum"        re-index one record: the stand-in searches the records
 *                                        themselves, so it checks that the record is there
 * MARC reading and writing and the ANSEL conversion are marc4j's.
 */
package aleph.server;

import edu.umd.lims.aleph.AlephDoc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.marc4j.MarcStreamReader;
import org.marc4j.MarcStreamWriter;
import org.marc4j.converter.impl.AnselToUnicode;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

public class BatchJobs {

  static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

  public static void main(String[] args) throws Exception {
    String job = args[0];
    String[] a = args[1].split(",", -1);
    String data = args.length > 2 ? args[2] + "/" : "";
    String alephe = args.length > 3 ? args[3] + "/" : "";
    switch (job) {
      case "p_file_01": marcToSequential(data + a[1], data + a[2]); break;
      case "p_file_02": copyLines(data + a[1], data + a[2], null); break;
      case "p_file_08": copyLines(data + a[1], data + a[2], data + a[3]); break;
      case "p_file_10_ansel": anselToUtf8(data + a[1], data + a[2]); break;
      case "p_file_12": sequentialToMarc(data + a[1], data + a[3]); break;
      case "p_print_03": print(a[0], alephe + a[1], data + a[11], a[12].equals("M")); break;
      case "p_ret_03": retrieve(a[0], alephe + a[1], args[1].substring(a[0].length() + a[1].length() + 2)); break;
      case "updatedoc": updateDoc(args[1].split(" ")[0], args[1].split(" ")[1]); break;
      default: throw new IllegalArgumentException("Unknown job " + job);
    }
  }

  /** An Aleph sequential line: doc number, tag, indicators, 'L', data from column 18. */
  static String line(String docNum, String tag, String ind, String data) {
    return docNum + " " + tag + ind + " L " + data + "\n";
  }

  static void marcToSequential(String in, String out) throws IOException {
    try (InputStream is = new FileInputStream(in);
         Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), LATIN1))) {
      MarcStreamReader reader = new MarcStreamReader(is, "ISO-8859-1");
      for (long n = 1; reader.hasNext(); n++) {
        Record r = reader.next();
        String doc = AlephDoc.getStringDocNum(n);
        w.write(line(doc, "LDR", "  ", r.getLeader().marshal().replace(' ', '^')));
        for (ControlField f : r.getControlFields())
          w.write(line(doc, f.getTag(), "  ", f.getData().replace(' ', '^')));
        for (DataField f : r.getDataFields()) {
          StringBuilder sb = new StringBuilder();
          for (Subfield s : f.getSubfields())
            sb.append("$$").append(s.getCode()).append(s.getData());
          w.write(line(doc, f.getTag(), "" + f.getIndicator1() + f.getIndicator2(), sb.toString()));
        }
      }
    }
  }

  /** Copies the lines in sequential layout to out; with rej, other lines go there. */
  static void copyLines(String in, String out, String rej) throws IOException {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(in), LATIN1));
         Writer w = new OutputStreamWriter(new FileOutputStream(out), LATIN1);
         Writer wr = rej == null ? null : new OutputStreamWriter(new FileOutputStream(rej), LATIN1)) {
      for (String s; (s = r.readLine()) != null;)
        (wr == null || s.matches("[0-9]{9} [0-9A-Z]{3}.. L .*") ? w : wr).write(s + "\n");
    }
  }

  static void anselToUtf8(String in, String out) throws IOException {
    StringBuilder errors = new StringBuilder();
    AnselToUnicode ansel = new AnselToUnicode((severity, message) -> errors.append(message).append('\n'));
    ansel.setComposeUnicode(true);
    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(in), LATIN1));
         Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      for (String s; (s = r.readLine()) != null;)
        w.write(s.length() > 18 ? s.substring(0, 18) + ansel.convert(s.substring(18)) + "\n" : s + "\n");
    }
    System.err.print(errors);
  }

  /** the record of an Aleph document, for MARC */
  static Record toMarc(AlephDoc doc) {
    MarcFactory f = MarcFactory.newInstance();
    Record r = f.newRecord();
    for (int i = 0; i < doc.size(); i++) {
      String fld = (String) doc.elementAt(i);
      String tag = fld.substring(0, 3), data = fld.substring(6);
      if (tag.equals("LDR")) {
        r.setLeader(f.newLeader(data.replace('^', ' ')));
      } else if (tag.compareTo("010") < 0 && tag.matches("[0-9]+")) {
        r.addVariableField(f.newControlField(tag, data.replace('^', ' ')));
      } else {
        DataField df = f.newDataField(tag, fld.charAt(3), fld.charAt(4));
        for (String s : data.split("\\$\\$"))
          if (s.length() > 0)
            df.addSubfield(f.newSubfield(s.charAt(0), s.substring(1)));
        r.addVariableField(df);
      }
    }
    return r;
  }

  static void sequentialToMarc(String in, String out) throws IOException {
    AlephDoc doc = new AlephDoc();
    doc.setInputStream(new FileInputStream(in));
    try (OutputStream os = new FileOutputStream(out)) {
      MarcStreamWriter w = new MarcStreamWriter(os, "UTF-8");
      while (doc.readRecord())
        w.write(toMarc(doc));
      w.close();
    }
  }

  static void print(String lib, String in, String out, boolean marc) throws Exception {
    try (Connection c = AlephApiServer.connect(lib);
         BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(in), LATIN1));
         OutputStream os = new FileOutputStream(out)) {
      MarcStreamWriter mw = marc ? new MarcStreamWriter(os, "UTF-8") : null;
      BufferedWriter sw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
      for (String s; (s = r.readLine()) != null;) {
        if (s.length() < 9)
          continue;
        AlephDoc doc = AlephApiServer.loadDoc(c, s.substring(0, 9));
        if (doc == null)
          System.out.println("Record does not exist: " + s.substring(0, 9));
        else if (marc)
          mw.write(toMarc(doc));
        else
          doc.writeRecord(doc, doc.strDocNum, sw);
      }
      sw.flush();
      if (mw != null)
        mw.close();
    }
  }

  static void retrieve(String lib, String out, String query) throws Exception {
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      for (String docNum : AlephApiServer.search(query, lib, null))
        w.write(docNum + AlephApiServer.schema(lib) + "\n");
    }
  }

  static void updateDoc(String lib, String docNum) throws Exception {
    try (Connection c = AlephApiServer.connect(lib)) {
      if (AlephApiServer.loadDoc(c, AlephDoc.getStringDocNum(AlephDoc.getLongDocNum(docNum))) == null) {
        System.err.println("Record does not exist: " + lib + " " + docNum);
        System.exit(1);
      }
    }
  }
}
