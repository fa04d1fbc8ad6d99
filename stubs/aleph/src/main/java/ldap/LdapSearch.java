/*
 * Stand-in for the LDAP server that loads the patron backend edu.umd.lims.aleph.javaldap.BackendAleph:
 * it does the server's part and no more. It hands the backend its parameters (-Daleph.server,
 * -Daleph.library, -Daleph.user, -Daleph.password), searches with the filter given, e.g.
 * "(barcode=21234567890123)", and prints each entry's name and attributes.
 */
package ldap;

import edu.umd.lims.aleph.javaldap.BackendAleph;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.javaldap.ldapv3.Filter;
import org.javaldap.server.Entry;
import org.javaldap.server.EntrySet;
import org.javaldap.server.backend.BackendHandler;
import org.javaldap.server.syntax.DirectoryString;
import org.javaldap.server.util.DirectoryException;

public class LdapSearch {

  public static void main(String[] args) throws Exception {
    BackendAleph backend = new BackendAleph();
    Hashtable params = new Hashtable();
    for (String name : new String[] {"server", "library", "user", "password"})
      if (System.getProperty("aleph." + name) != null)
        params.put(name, System.getProperty("aleph." + name));
    BackendHandler.setParams(backend, params);

    try {
      EntrySet found = backend.get(new DirectoryString("dc=people,dc=ldap"), 2, Filter.parse(args[0]), false, null);
      while (found.hasMore()) {
        Entry entry = found.getNext();
        System.out.println("dn: " + entry.getName());
        TreeMap sorted = new TreeMap(Comparator.comparing(Object::toString));
        sorted.putAll(entry);
        for (Iterator i = sorted.entrySet().iterator(); i.hasNext();) {
          Map.Entry attr = (Map.Entry) i.next();
          for (Object value : (Iterable) attr.getValue())
            System.out.println(attr.getKey() + ": " + value);
        }
        System.out.println();
      }
    } catch (DirectoryException e) {
      System.out.println("result " + e.getLDAPResultCode() + ": " + e.getMessage());
    }
  }
}
