/*
 * Looks up an Aleph user ID by barcode, then fetches and prints that user's details; any
 * connection or application failure propagates out of main.
 */
import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephConnectionException;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.aleph.User;

public class Test {
  public static void testUser() throws AlephConnectionException, AlephApplicationException {
    JAlephApi api = new JAlephApi("aleph.example:6505", "mai50", "USERNAME", "PASSWORD");
    String strUserID = api.doGetUserByBarcode("21234567890123");
    System.out.println("ID: " + strUserID);
    // Uses the ID returned by the barcode lookup, so that call must come first.
    User user = api.doGetUserInfo(strUserID);
    System.out.println(user);
  }

  public static void main(String[] args) throws AlephConnectionException, AlephApplicationException {
    testUser();
  }
}
