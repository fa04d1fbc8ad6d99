/*
 * Starts the MAI50 schema, fills its PATRON and PATRON_BOR tables, then drives BackendAleph
 * through the same get, add, delete and modify calls an LDAP server makes. Each barcode search is
 * checked for the entry name and the lims attributes built from the rows, and unsupported filters
 * and every write are checked to be refused.
 */
package edu.umd.lims.aleph.javaldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.javaldap.ldapv3.Filter;
import org.javaldap.ldapv3.LDAPResultEnum;
import org.javaldap.server.Entry;
import org.javaldap.server.EntrySet;
import org.javaldap.server.backend.BackendHandler;
import org.javaldap.server.syntax.DirectoryString;
import org.javaldap.server.util.DirectoryException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The patron backend as the LDAP server uses it, against the Aleph stand-in. */
class BackendAlephTest {

  @Test
  void barcodeSearchAnswersThePatronsEntry(@TempDir Path dir) throws Exception {
    System.setProperty("lims.db.url", "jdbc:h2:" + dir.resolve("aleph"));
    aleph.server.AlephApiServer.main(new String[] {"MAI50"});
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new Properties())) {
      // ID1 has a title, ID2 has a 3 in the last column, which the test expects to read as
      // blocked, and ID3 has no PATRON_BOR rows.
      c.createStatement().execute("INSERT INTO MAI50.PATRON VALUES ('ID1', '111', 'Dr. Smith, Ann', 'Dr.', 0, 0, 0),"
          + " ('ID2', '222', 'Jones', NULL, 0, 0, 3), ('ID3', '333', 'Old, Al', NULL, 0, 0, 0)");
      // ID1 has an ALEPH row and a MCK row; the type the test expects comes from the MCK row.
      c.createStatement().execute("INSERT INTO MAI50.PATRON_BOR VALUES ('ID1', 'ALEPH', 'x', 'ALEPH any', NULL),"
          + " ('ID1', 'MCK', 'Active', 'UG Undergraduate', DATE '2080-06-30'),"
          + " ('ID2', 'MCK', 'Active', 'FA', DATE '1995-12-31')");
    }
    BackendAleph backend = new BackendAleph();
    Hashtable params = new Hashtable();
    params.put("library", "MAI50");
    // The library parameter picks the schema the backend reads its patrons from.
    BackendHandler.setParams(backend, params);

    Entry e = one(backend, "(barcode=111)");
    assertEquals("id=ID1,dc=people,dc=ldap", e.getName().toString());
    assertEquals("111", value(e, "limsbarcode"));
    // The title "Dr." is removed from the front of the stored name.
    assertEquals("Smith, Ann", value(e, "limsname"));
    assertEquals("Dr.", value(e, "limstitle"));
    assertEquals("N", value(e, "limsblocked"));
    assertEquals("20800630", value(e, "limsexpiration"), "years up to 80 are 20xx");
    assertEquals("UG Undergraduate", value(e, "limstypefull"));
    // limstype is the first word of the full type.
    assertEquals("UG", value(e, "limstype"));
    // sn is the part of the name before the comma; ID2's "Jones" has no comma and gets no sn.
    assertEquals("Smith", value(e, "sn"));

    e = one(backend, "(barcode=222)");
    assertEquals("Y", value(e, "limsblocked"));
    assertEquals("19951231", value(e, "limsexpiration"));
    assertEquals("FA", value(e, "limstype"));
    assertNull(e.get(new DirectoryString("sn")));
    // A patron with no PATRON_BOR rows gets no expiration attribute.
    assertNull(one(backend, "(barcode=333)").get(new DirectoryString("limsexpiration")));

    // An unknown barcode gives an empty result, not an exception.
    assertFalse(search(backend, "(barcode=999)").hasMore());
    // Only an exact barcode match is served: a wildcard or any other attribute gives
    // inappropriateMatching.
    DirectoryException x = assertThrows(DirectoryException.class, () -> search(backend, "(barcode=11*)"));
    assertEquals(LDAPResultEnum.inappropriateMatching, x.getLDAPResultCode());
    x = assertThrows(DirectoryException.class, () -> search(backend, "(cn=Smith)"));
    assertEquals(LDAPResultEnum.inappropriateMatching, x.getLDAPResultCode());
    // Every write is refused, add and delete by result code and modify by exception.
    assertEquals(LDAPResultEnum.unwillingToPerform, backend.add(new Entry()).getValue());
    assertEquals(LDAPResultEnum.unwillingToPerform, backend.delete(new DirectoryString("id=ID1")).getValue());
    assertThrows(DirectoryException.class, () -> backend.modify(new DirectoryString("id=ID1"), new Vector()));
  }

  static EntrySet search(BackendAleph b, String filter) throws DirectoryException {
    // Scope 2 is a subtree search in LDAP's numbering, below the base dc=people,dc=ldap.
    return b.get(new DirectoryString("dc=people,dc=ldap"), 2, Filter.parse(filter), false, null);
  }

  static Entry one(BackendAleph b, String filter) throws DirectoryException {
    // Fails unless exactly one entry comes back.
    EntrySet s = search(b, filter);
    Entry e = s.getNext();
    assertFalse(s.hasMore());
    return e;
  }

  static String value(Entry e, String attr) {
    // Returns the first value as text; a missing attribute makes get return null, and calling
    // get(0) on it throws.
    return ((Vector) e.get(new DirectoryString(attr))).get(0).toString();
  }
}
