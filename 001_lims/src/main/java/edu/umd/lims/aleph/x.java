/*
 * Runs a word search through JAlephApi and prints the document number of each brief-list entry.
 * doFind returns an array whose element 0 is read as the hit count and element 1 as the result set
 * number. That number is passed to doBriefList, so the find must run first.
 */
package edu.umd.lims.aleph;

public class x {
    public static void main(String[] args) throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        long[] l;
        long lHits;
    
        aleph = new JAlephApi("catalog-dev.example:6505", "mai01", "demo_user", "PASSWORD_PLACEHOLDER");
        System.out.print(
  "Server:   " + aleph.getServer()   + "\n" +
  "Library:  " + aleph.getLibrary()  + "\n" +
  "User:     " + aleph.getUser()     + "\n" +
  "Password: " + aleph.getPassword() + "\n");
    
        System.out.println("==================================================");
        System.out.println("FIND");
        l = aleph.doFind("WRD=norman graebner", 1, "MAI01");
        lHits = l[0];
        long lResultSet = l[1];
        System.out.println("lHits = "+lHits);
        System.out.println("lResultSet = " + lResultSet);
    
        System.out.println("==================================================");
        System.out.println("BRIEFLIST");
        long lSeq = lHits;
        // The result set number from doFind is the only input doBriefList takes here.
        BriefList[] u = aleph.doBriefList(lResultSet);
        for (int i=0; i<u.length; i++)
            System.out.println(u[i].strDocNum);
    }
    
}
