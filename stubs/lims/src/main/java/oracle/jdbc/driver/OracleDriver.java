/*
 * Stand-in for the Oracle JDBC driver, which no registry serves here: it accepts the thin and
 * OCI URLs the tools use and hands on to an H2 database. Which database is a setting: the
 * system property lims.db.url or the environment variable LIMS_DB_URL (an H2 URL, by default
 * a file database lims-aleph in the working directory). The Oracle user becomes the schema.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  /** the H2 URL that the setting names */
  public static String h2Url() {
    String url = System.getProperty("lims.db.url", System.getenv("LIMS_DB_URL"));
    return url != null ? url : "jdbc:h2:./lims-aleph";
  }

  public boolean acceptsURL(String url) {
    return url != null && (url.startsWith("jdbc:oracle:thin:@") || url.startsWith("jdbc:oracle:oci8:@"));
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    String user = info.getProperty("user");
    Connection c = new org.h2.Driver().connect(h2Url(), new Properties());
    if (user != null && !user.equals("")) {
      String schema = user.toUpperCase().replaceAll("[^A-Z0-9_]", "");
      try (Statement s = c.createStatement()) {
        s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        s.execute("SET SCHEMA " + schema);
      }
    }
    return c;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
