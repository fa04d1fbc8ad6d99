/*
 * Opens JDBC connections to a local Oracle database for a given account. The port and SID come
 * from the TNS_PORT and ORACLE_SID environment variables, and the password comes from an external
 * command.
 */
package edu.umd.lims.aleph.jdbc;

import edu.umd.lims.aleph.JAlephBatch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public class Util {

	public static Runtime r = Runtime.getRuntime();

	public static void registerDriver() throws SQLException {
		// Runs on every getConnection call.
		DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
	}

	public static Connection getConnection(String strUser, String strPwd) throws SQLException {

		registerDriver();

		String strPort = javaunix.UnixSystem.getEnvVar("TNS_PORT");
		if (strPort == null) throw new SQLException("Unable to get TNS_PORT env var");

		String strSid  = javaunix.UnixSystem.getEnvVar("ORACLE_SID");
		if (strSid == null)  throw new SQLException("Unable to get ORACLE_SID env var");

		// For example, TNS_PORT 1521 and ORACLE_SID ABC give jdbc:oracle:thin:@localhost:1521:ABC.
		return  DriverManager.getConnection(
				new StringBuffer("jdbc:oracle:thin:@localhost:").append(strPort).append(':').append(strSid).toString(), 
				strUser, 
				strPwd);
	}

	public static Connection getConnection(String strUser) throws SQLException {
		String strPwd = getPassword(strUser);
		if (strPwd == null) throw new SQLException(new StringBuffer("Unable to get password for ").append(strUser).toString());
		return getConnection(strUser,strPwd);
	}

	/**
	 * Runs get_ora_passwd with the user name and returns its output. A nonzero exit or any
	 * exception yields null, which getConnection turns into an SQLException.
	 */
	public static String getPassword(String strUser) {

		String strPwd = null;

		try {
			String[] array = { "get_ora_passwd", strUser };
			Process p = r.exec(array);
			strPwd = JAlephBatch.collectInputStream(p.getInputStream());
			p.waitFor();
			if (p.exitValue() != 0) strPwd = null;
			p.destroy();
		} catch (Exception e) {;}

		return strPwd;

	}

	public static Vector z11(Connection aCon, String strTagNum, String strKey) throws SQLException {
		// Delegates to z11.lookup.
		return edu.umd.lims.aleph.jdbc.z11.lookup(aCon,strTagNum,strKey);
	}

}
