/*
 * Prints each document read and a line for each finished group. main instead opens connections for
 * MAD01, MAD60 and MAD50 and prints two z00.count results that link MAD01 to MAD60.
 */
package edu.umd.lims.aleph.jdbc;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.util.ErrorHandling;

import java.sql.Connection;

public class Test extends ReadZ00 {

	public void handleDoc(AlephDoc aDoc) {
		try {
			System.out.println(aDoc);
		} catch (Exception e) {
			// A print failure moves the document from the read count to the error count.
			lDocsRead--;
			lDocsError++;
			handleException(aDoc.strDocNum,e);
		}
	}

	public void groupDone() {
		// Reports the documents read so far and the last doc number fetched.
		System.out.println(new StringBuffer("Group done: ").append(lDocsRead).append(" (").append(strDocNum).append(')').toString());
	}

	public static void main(String[] astrArg) throws Exception {

		ErrorHandling.setDebugLogging();

		new Test();

 		Connection aCon;
		aCon = Util.getConnection("MAD01");
		Connection aConHol = Util.getConnection("MAD60");
		Util.getConnection("MAD50");
		
		System.out.println(new StringBuffer("cBib: ").append(edu.umd.lims.aleph.jdbc.z00.count(aCon, "MAD01", "MAD60", "000000001")).toString());
		System.out.println(new StringBuffer("cHol: ").append(edu.umd.lims.aleph.jdbc.z00.count(aConHol, "MAD01", "MAD60", "000000417")).toString());

	}

}
