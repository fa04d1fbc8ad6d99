/*
 * Reads Aleph documents from z00 over JDBC and passes them one at a time to handleDoc, calling
 * groupDone after each query. Subclasses override handleDoc, handleException and groupDone; by
 * default these do nothing or print to stderr. The public reads select rows by a doc-number range
 * in chunks, by a list of doc numbers in batches of up to 100, by caller SQL, or by z103 links.
 * Each read resets the counters and strDocNum. These fields then hold the running totals and the
 * last doc number fetched, for the hooks to report.
 */
package edu.umd.lims.aleph.jdbc;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.util.ErrorHandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class ReadZ00  {

	/**
	 * Only the range and list reads count into lDocsError; the other reads let a parse error
	 * propagate instead.
	 */
	public long
			lDocsRead,
			lDocsError;

	public String
			strDocNum;

	public ReadZ00() {
		initialize();
	}

	public void handleDoc(AlephDoc aDoc) throws Exception {
		;
	}

	public void handleException(String strDocNum, Exception aE) {
		System.err.println(new StringBuffer("Error reading doc ").append(strDocNum).append(":\n").append(ErrorHandling.getStackTrace(aE)).toString());
	}

	public void groupDone() {
		;
	}

	public void readLinkedFrom( Connection aCon, String strLinkLibrary, String strLinkTagNum, String strLinkSubTagNum ) throws Exception {

		// Rows come from z00 in the strLinkLibrary schema, whose name is spliced into the SQL
		// text. The first parameter is tag + subtag + "02", and the second is a like pattern on
		// the library name.
		String strSql = new StringBuffer("select \tz00_doc_number,z00_data \tfrom z103, ").append(strLinkLibrary).append(".z00 \twhere z103_rec_key = ? and \t\t\tz103_rec_key_1 like ? and  \t\t\tsubstr(z103_rec_key_1,6,9) = z00_doc_number").toString();

		PreparedStatement stmt = aCon.prepareStatement(strSql);
		stmt.setString(1, new StringBuffer().append(strLinkTagNum).append(strLinkSubTagNum).append("02").toString());
		stmt.setString(2, new StringBuffer().append(strLinkLibrary).append('%').toString());
		read(stmt);

	}

	public void readLinkedTo( Connection aCon, String strLibrary, String strLinkLibrary, String strRecKey ) throws Exception {

		String strSql = new StringBuffer("select \tz00_doc_number,z00_data \tfrom z103, ").append(strLinkLibrary).append(".z00 \twhere z103_rec_key_1 = ? and \t\t\tz103_lkr_library=? and \t\t\tsubstr(z103_rec_key,6,9) = z00_doc_number").toString();
		PreparedStatement stmt = aCon.prepareStatement(strSql);
		// z103_rec_key_1 must equal strLibrary directly followed by strRecKey.
		stmt.setString(1, new StringBuffer().append(strLibrary).append(strRecKey).toString());
		stmt.setString(2, strLinkLibrary);
		read(stmt);

	}

	public static long getMax(Connection aCon) throws Exception {
		long lMax = 0L;
		Statement aStmt = aCon.createStatement();
		ResultSet aRS = aStmt.executeQuery("SELECT MAX(z00_doc_number) FROM z00 ");
		// With no row, lMax stays 0.
		if (aRS.next()) lMax = AlephDoc.getLongDocNum(aRS.getString(1));
		aRS.close();
		aStmt.close();
		return lMax;
	}

	/**
	 * Reads doc numbers in the half-open range [lStart, lEnd), one query per chunk of lInc
	 * numbers. For lStart 1, lEnd 251 and lInc 100 the chunks are [1,101), [101,201) and
	 * [201,251), each followed by groupDone. lInc must be positive, or lDocStart never advances.
	 */
	public void read( Connection aCon, long lStart, long lEnd, long lInc ) throws Exception {

		lDocsRead 		= 0L;
		lDocsError 		= 0L;
		strDocNum		= "?????????";

		long lDocStart = lStart;
		long lDocEnd;
		if (lDocStart + lInc <= lEnd) {
 			lDocEnd = lDocStart + lInc;
		} else {
			lDocEnd = lEnd;
		}

		while (lDocStart < lEnd) {

			Statement stmt = aCon.createStatement();
			try {
				ResultSet rset = stmt.executeQuery(new StringBuffer(
					"SELECT z00_doc_number,z00_data ")
				.append("FROM z00 ")
				.append("WHERE z00_doc_number >= '")
					.append(AlephDoc.getStringDocNum(lDocStart))
					.append("'")
				.append("      AND       z00_doc_number < '")
					.append(AlephDoc.getStringDocNum(lDocEnd))
					.append("'")
				.toString());

				// One AlephDoc is reused for every row of this query.
				AlephDoc aDoc = new AlephDoc();
				while (rset.next()) {
					strDocNum = rset.getString("z00_doc_number");
					try {
						aDoc.readZ00Record(strDocNum,rset.getBinaryStream("z00_data"));
						lDocsRead++;
					} catch (Exception e) {
						lDocsError++;
						handleException(strDocNum,e);
					}
					handleDoc(aDoc);
				}
				rset.close();
			} finally {
				stmt.close();
			}
	
			groupDone();

			lDocStart = lDocEnd;
			if (lDocStart + lInc <= lEnd) {
 				lDocEnd = lDocStart + lInc;
			} else {
				lDocEnd = lEnd;
			}

		}

	}

	public void read( Connection aCon, String strSQL ) throws Exception {

		lDocsRead 		= 0L;
		strDocNum		= "?????????";

		Statement stmt = aCon.createStatement();
		try {
			ResultSet rset = stmt.executeQuery(strSQL);

			AlephDoc aDoc = new AlephDoc();
			while (rset.next()) {
				strDocNum = rset.getString("z00_doc_number");
				aDoc.readZ00Record(strDocNum,rset.getBinaryStream("z00_data"));
				lDocsRead++;
				handleDoc(aDoc);
			}
			rset.close();
		} finally {
			stmt.close();
		}

		groupDone();

	}

	public void read( Connection aCon, long lInc ) throws Exception {
		// Using getMax + 1 as the exclusive end makes the range include the highest doc number.
		read(aCon,1L,getMax(aCon)+1L,lInc);
	}

	public void read( Connection aCon, Vector vDocs ) throws Exception {

		lDocsRead 		= 0L;
		lDocsError 		= 0L;
		strDocNum		= "?????????";

		// Working on a clone lets numbers be removed from the front without touching the caller's
		// vector.
		Vector vTmp = (Vector)vDocs.clone();

		while (vTmp.size() > 0) {

			StringBuffer sb = new StringBuffer();
			Vector vBatch = new Vector();

			sb.append("SELECT z00_doc_number,z00_data ");
			sb.append("FROM z00 ");
			sb.append("WHERE z00_doc_number in (");

			// at most 100 doc numbers per query
			boolean bFirst = true;
			// Takes up to 100 numbers per query, so 250 numbers give queries of 100, 100 and 50
			// and three groupDone calls. An empty vector runs no query.
			for (int ii = (vTmp.size() > 100 ? 100 : vTmp.size()); ii > 0; ii--) {

				if (bFirst) {
					bFirst = false;
				} else {
					sb.append(",");
				}

				sb.append("?");
				vBatch.add(vTmp.remove(0));

			}

			sb.append(") ");

			sb.append("ORDER BY z00_doc_number");

			PreparedStatement stmt = aCon.prepareStatement(sb.toString());
			for (int ii = 0; ii < vBatch.size(); ii++) {
				// Each element is bound through String.valueOf, so it must already be in the form
				// stored in z00_doc_number.
				stmt.setString(ii + 1, String.valueOf(vBatch.get(ii)));
			}

			try {
				ResultSet rset = stmt.executeQuery();

				AlephDoc aDoc = new AlephDoc();

				while (rset.next()) {
					strDocNum = rset.getString("z00_doc_number");
					try {
						aDoc.readZ00Record(strDocNum,rset.getBinaryStream("z00_data"));
						lDocsRead++;
					} catch (Exception e) {
						lDocsError++;
						handleException(strDocNum,e);
					}
					handleDoc(aDoc);
				}
				rset.close();
			} finally {
				stmt.close();
			}

			groupDone();
		}

	}

	//
	// Private Methods
	//

	private void read( PreparedStatement stmt ) throws Exception {

		lDocsRead 		= 0L;
		strDocNum		= "?????????";

		try {
			ResultSet rset = stmt.executeQuery();

			AlephDoc aDoc = new AlephDoc();
			while (rset.next()) {
				strDocNum = rset.getString("z00_doc_number");
				aDoc.readZ00Record(strDocNum,rset.getBinaryStream("z00_data"));
				lDocsRead++;
				handleDoc(aDoc);
			}
			rset.close();
		} finally {
			// The statement is closed here, so every caller passes a fresh one.
			stmt.close();
		}

		groupDone();

	}

	private final void initialize() {
		lDocsRead		= 0L;
		lDocsError		= 0L;
		strDocNum		= "?????????";
	}

}
