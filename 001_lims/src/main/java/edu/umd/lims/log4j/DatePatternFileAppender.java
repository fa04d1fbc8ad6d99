/*
 * Treats the configured log file name as a SimpleDateFormat pattern and opens the file under the
 * current date.
 */
package edu.umd.lims.log4j;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;

public class DatePatternFileAppender extends FileAppender {

  public void setFile(String fileName, boolean append) throws IOException {
    // Unquoted letters in the name act as pattern letters.
    SimpleDateFormat df = new SimpleDateFormat(fileName);
    super.setFile(df.format(new Date()), append);
  }

}
