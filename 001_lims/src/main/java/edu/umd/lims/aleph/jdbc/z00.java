/*
 * Counts the z00 rows in a depot schema that are linked through z103 to a record key. The static
 * block creates the log4j category before any call can use it.
 */
package edu.umd.lims.aleph.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

public class z00  extends ReadZ00 {

	public static Category	cat;														// log4j Category

    public static int count(Connection aCon, String strLibrary, String strDepot, String strRecKeyPrefix) throws Exception {

		PreparedStatement stmt = null;
		ResultSet rset = null;

		int iCount = 0;

		try {

			// The depot name is spliced into the SQL as a schema. z103_rec_key_1 must equal
			// strLibrary followed by strRecKeyPrefix, e.g. "MAD01" + "000000001", and characters 6
			// to 14 of z103_rec_key must equal the doc number.
			String strSql = new StringBuffer("select count(*)   from z103, ").append(strDepot).append(".z00    where z103_rec_key_1 = ? and          z103_lkr_library=? and          substr(z103_rec_key,6,9) = z00_doc_number").toString();
			cat.debug(new StringBuffer("count(): SQL=").append(strSql).toString());

			stmt = aCon.prepareStatement(strSql);
			stmt.setString(1, new StringBuffer().append(strLibrary).append(strRecKeyPrefix).toString());
			stmt.setString(2, strDepot);
			rset = stmt.executeQuery();

			// count(*) always yields one row, so the result of next() is not checked.
			rset.next();
			iCount = rset.getInt(1);

		} finally {
			if (rset != null) rset.close();
			if (stmt != null) stmt.close();
		}

		return iCount;

	}

    static
    {
        cat = Category.getInstance(z00.class.getName());
    }

}
