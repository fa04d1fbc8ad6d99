/*
 * Finds the doc numbers whose z11 key starts with a tag followed by a search key.
 */
package edu.umd.lims.aleph.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Category;

public class z11 {

	public static Category	cat;														// log4j Category

    public static Vector lookup(Connection aCon, String strTagNum, String strKey) throws SQLException {

		Vector vRes = new Vector();

		PreparedStatement stmt = aCon.prepareStatement("SELECT z11_doc_number FROM z11 WHERE     z11_rec_key like ?");
		// The pattern is the tag, two spaces, the key lower-cased, then %, so tag "245" and key
		// "Foo" match keys beginning "245  foo". Each hit adds its doc number, and no hit gives an
		// empty vector.
		stmt.setString(1, new StringBuffer().append(strTagNum).append("  ").append(strKey.toLowerCase()).append("%").toString());

		try {
			ResultSet rset = stmt.executeQuery();

			while (rset.next()) {
				vRes.add(rset.getString("z11_doc_number"));
			}

			rset.close();
		} finally {
			stmt.close();
		}

		return vRes;

	}

    static
    {
        cat = Category.getInstance(z11.class.getName());
    }

}
