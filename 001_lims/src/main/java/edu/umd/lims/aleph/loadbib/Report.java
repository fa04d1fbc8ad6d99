/*
 * Writes a per-run load report as an XML file encoded in UTF-8. open creates the file and writes
 * the header, with an optional title and the start time. Each record is then bracketed by
 * startRecord and finishRecord, with report calls for its elements in between, and close writes
 * the stop time and the closing root tag. All output goes through println, which writes nothing
 * while no file is open, so calls made before open are dropped. A write failure logs a fatal
 * message, sets the shared Control status to STOPPED and drops the writer, after which later
 * output is discarded.
 */
package edu.umd.lims.aleph.loadbib;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

public class Report {
  static Category cat = Category.getInstance(Report.class.getName());

  private Control control;

  /**
   * Matches a value that is exactly one opening or closing tag, such as "<pre>" or "</pre>";
   * report writes such values without escaping them.
   */
  private static Pattern pXmlTag = Pattern.compile("^</?[a-zA-Z_][a-zA-Z0-9._-]*>$");
  
  private BufferedWriter ioOutfile;



  /**
  *     Create a new report.
  *     @param control  A Control for this run.
  */
  public Report(Control control) {

    this.control = control;

    this.clearOutfile();

  }

  /**
  *     Clear the output file.
  */
  private final void clearOutfile() {

    this.ioOutfile = null;
  }

  /**
  *     Print a line to output, replacing control characters other than
  *     newline with spaces.
  */
  private final void println(String  str) {

    if (this.ioOutfile != null) {

      try {

        for (int i = 0; i < str.length(); i++) {

          char ch = str.charAt(i);

          // Tabs and carriage returns become spaces while newlines are kept, so a value containing
          // a newline spans several lines in the file.
          if (Character.isISOControl(ch) && (ch != '\n')) ch = ' ';

          this.ioOutfile.write(ch);
        }

        this.ioOutfile.newLine();
      }
      catch (IOException exc) {

        Report.cat.fatal("Error writing report file: " + exc.getMessage());
        this.control.nStatus = Control.STATUS_STOPPED;

        this.ioOutfile = null;
      }
    }
  }

  private final void println() {

    this.println("");
  }



  /**
  *     Open a new report from a file name prefix and a date format
  *     pattern for a file extension.
  */
  public void open(String  strPrefix, String  strPattern) throws IOException {

    // The second argument is a SimpleDateFormat pattern, so its letters are format letters; "rpt"
    // with "-yyyyMMdd" gives "rpt-", eight digits of the current date, then ".xml" added by the
    // other open.
    SimpleDateFormat formatter = new SimpleDateFormat(strPattern);
    Date dNow = new Date();

    String strNow = formatter.format(dNow);
 
    String strOut = strPrefix + strNow;

    this.open(strOut);
  }


  /**
  *     Create a new report and insert header.
  *     @param str A file name for this output.
  */
  public void open(String str) throws IOException {

    str += ".xml";

    FileOutputStream fOS = new FileOutputStream(str);
    this.ioOutfile = new BufferedWriter(new OutputStreamWriter(fOS, "UTF8"));


    this.println("<?xml version=\"1.0\"?>");

    // the report
    this.println("<loadbib-report>");
    this.println();

    // the title override
    String math = System.getProperty("loadbib.title");
    // The title comes from the loadbib.title system property, and its value is escaped before it
    // is written.
    if (math != null) {
      this.println("  <loadbib-title>" + Report.escape(math) + "</loadbib-title>");
      this.println();
    }
    
    // the start time
    this.println("  <start>" + this.now() + "</start>");
    this.println();

    this.ioOutfile.flush();
  }


  /**
  *     Convert a string to xml.
  *     @param str The string to convert.
  *     @return The converted string.
  */
  public static String escape(String str) {

    // Null passes through unchanged instead of becoming an empty string.
    if (str == null) return null;

    StringBuffer sBuf = new StringBuffer();

    for (int i = 0; i < str.length(); i++) {

      char ch = str.charAt(i);

      switch(ch) {

        case '&':
          sBuf.append("&amp;");
          break;

        case '<':
          sBuf.append("&lt;");
          break;

        case '>':
          sBuf.append("&gt;");
          break;

        case '\'':
          sBuf.append("&apos;");
          break;

        case '\"':
          sBuf.append("&quot;");
          break;

        default:
          sBuf.append(ch);
          break;  
      }
    


    }

    return sBuf.toString();
  }

  private final String now() {

    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    Date dNow = new Date();
    String strNow = formatter.format(dNow);

    return strNow;
  }


  /**
  *     Close this report file.
  */
  public void close() {

    this.println("  <stop>" + this.now() + "</stop>");
    this.println();
    // close the report
    this.println("</loadbib-report>");

    if (this.ioOutfile != null) {

      try {
        this.ioOutfile.flush();
        this.ioOutfile.close();
      }
      catch (IOException exc) {

        Report.cat.fatal("Error writing report file: " + exc.getMessage());
        this.control.nStatus = Control.STATUS_STOPPED;

        this.ioOutfile = null;
      }
    }
  }

  /**
  *     Bracket a record.
  */
  public void startRecord() {
    this.println("  <record>");
  }

  public void finishRecord() {
    this.println("  </record>");
    this.println();

    // Flushing after each record keeps the file complete up to the last finished record if the run
    // stops.
    if (this.ioOutfile != null) {

      try {
        this.ioOutfile.flush();
      }
      catch (IOException exc) {

        Report.cat.fatal("Error writing report file: " + exc.getMessage());
        this.control.nStatus = Control.STATUS_STOPPED;

        this.ioOutfile = null;
      }
    }
  }

  /**
  *     Report an element.
  *     @param category The category of element.
  */
  public void report(String category) { 
    // Passes null contents, which yields a self-closing element such as <loaded/>.
    this.report(category, (String) null);
  }

  public void report(String category, String contents) {

    if (contents == null) {
      this.println("    <" + category + "/>");

      Report.cat.debug("Category: " + category);

    }
    else {

      String[] values = {contents};

      this.report(category, values);
    }

    
  }

  public void report(String category, String[] values) {
    String math = "";

    StringBuffer sbVal = new StringBuffer();
    // The values are joined into one element body. For {"<pre>", "<p & p>", "</pre>"}, the first
    // and last stay as tags, and the middle becomes &lt;p &amp; p&gt; because a space or ampersand
    // fails the tag pattern.
    for (int i = 0; i < values.length; i++) {
      
      // leave xml 'as is' when used as a tag
      if (pXmlTag.matcher(values[i]).matches()) sbVal.append(values[i]);

      else sbVal.append(Report.escape(values[i]));
    }


    String strVal = sbVal.toString();

    // The category is inserted without escaping, so it must already be a valid element name.
    math = "    <" + category + '>' + strVal + "</" + category + '>';

    this.println(math);
    Report.cat.debug("Category: " + category + '\n' + strVal);
  }


  public void reportTime() {

    this.report("timestamp", this.now());
  }




  public static void main(String[] args) throws IOException {


    Control control = new Control();

    Report report = new Report(control);


    // No writer exists before open, so this println and close write nothing.
    report.println();
    report.close();

    report.open("rpt", "-yyyyMMdd");

    report.startRecord();
 
      report.reportTime();
      report.report("title", "test title");
      report.report("loaded");
      report.report("overlaid", "old title");

    report.finishRecord();

    report.startRecord();

      report.reportTime();
      report.report("title", "test title 2");
      report.report("loaded");
      report.report("new");
      report.report("test", "test &");

      String[] values = {"<pre>", "<p & p>", "</pre>"};
      report.report("test", values);

    report.finishRecord();

    report.close();
  }
}
