/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Dates in the repository's form, e.g. 2026-12-17T12:00:00.000Z (UTC). */
public class DateUtility {

  private static SimpleDateFormat format() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  public static String convertDateToString(Date d) {
    return d == null ? null : format().format(d);
  }

  /** null when the string is not such a date */
  public static Date convertStringToDate(String s) {
    try {
      return s == null ? null : format().parse(s);
    } catch (ParseException e) {
      return null;
    }
  }
}
