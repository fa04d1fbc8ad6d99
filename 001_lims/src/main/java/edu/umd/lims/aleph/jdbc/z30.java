/*
 * Counts the z30 rows in a depot schema that are linked through z103 to a record key, optionally
 * narrowed by an extra SQL condition. The static block creates the log4j category used to log each
 * query.
 */
package edu.umd.lims.aleph.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class z30 {

	public static Category	cat;														// log4j Category

    public static int count(Connection aCon, String strLibrary, String strDepot, String strRecKeyPrefix) throws SQLException {
    	// Passing null adds no extra condition.
    	return count(aCon,strLibrary,strDepot,strRecKeyPrefix,null);
    }

    public static int count(Connection aCon, String strLibrary, String strDepot, String strRecKeyPrefix, String strExtra) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rset = null;

		int iCount = 0;

		try {

			// A z30 row matches when its key starts with characters 6 to 14 of the linked
			// z103_rec_key. z103_rec_key_1 must equal strLibrary followed by strRecKeyPrefix.
			String strSql = new StringBuffer("select count(*)   from z103,").append(strDepot).append(".z30  where     z103.z103_rec_key_1 = ? and     z103.z103_lkr_library=? and     z30.z30_rec_key like substr(z103.z103_rec_key,6,9) || '%'").toString();
			// strExtra is spliced in as raw SQL, so "A = B" makes the query end with " and A = B".
			if (strExtra != null) strSql = new StringBuffer().append(strSql).append(" and ").append(strExtra).toString();
			cat.debug(new StringBuffer("count(): SQL=").append(strSql).toString());

			stmt = aCon.prepareStatement(strSql);
			stmt.setString(1, new StringBuffer().append(strLibrary).append(strRecKeyPrefix).toString());
			stmt.setString(2, strDepot);
			rset = stmt.executeQuery();

			// count(*) always returns one row.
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
        cat = Category.getInstance(z30.class.getName());
    }

}
