/*
 * Diagnostic dump of Aleph index tables over Oracle JDBC. main opens one OCI connection for a
 * fixed doc number and prints its headings, then prints the word tables. headings lists the Z01
 * keys joined to the doc through Z02. words dumps every row of Z97, Z98 and Z95 and decodes the
 * bitmap columns with the package's BitSet. Output goes to stdout, with a blank line after each
 * table.
 */
package edu.umd.lims.aleph;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.driver.OracleDriver;

public class Indexing
{

    public static void headings (Connection c, String strDocNum) throws Exception
    {
        // Links a Z02 row to a Z01 heading when the first nine characters of z02_rec_key equal
        // z01_acc_sequence; results are sorted by z01_rec_key.
        PreparedStatement s  = c.prepareStatement("SELECT z01_rec_key FROM z01,z02 WHERE z02_doc_number=? "
            + "      AND substr(z02_rec_key,1,9) = z01_acc_sequence "
            + "ORDER BY z01_rec_key");
        s.setString(1, strDocNum);
        ResultSet rs = s.executeQuery();
        while (rs.next())
        {
            String str = rs.getString("z01_rec_key");
            System.out.println(str);
        }
        rs.close();
        s.close();
    }

    public static void words (Connection c, String strDocNum) throws Exception
    {
        // One BitSet, from this package since none is imported, is reused to decode each Z98 and
        // Z95 row before printing.
        BitSet bs = new BitSet();

        String str = null;

        Statement s = c.createStatement();
        ResultSet rs = null;

        // Every Z97 row is printed as "rec_number:word".
        rs = s.executeQuery("SELECT * FROM z97 ");
        while (rs.next())
        {
            str = rs.getString("z97_rec_number");
            String strWord = rs.getString("z97_word");
            System.out.println(str + ":" + strWord);
        }
        rs.close();
        System.out.println();

        // Each Z98 line is "key:compress type:total map length:map length:" followed by the
        // decoded bitmap.
        rs = s.executeQuery("SELECT * FROM z98 ORDER BY z98_rec_key");
        while (rs.next())
        {
            String strNum = rs.getString("z98_rec_key");
            String strCompress = rs.getString("z98_compress_type");
            int iTotalLen = rs.getInt("z98_total_map_length");
            int iLen = rs.getInt("z98_map_length");
            bs.uncompressZ(rs.getBytes("z98_data"));
            System.out.println(strNum + ":" + strCompress + ":" + iTotalLen + ":" + iLen + ":" + bs);
        }

        rs.close();
        System.out.println();
        // A second Statement is used for Z95, and both statements stay open until the end of the
        // method.
        Statement sZ95 = c.createStatement();
        rs = sZ95.executeQuery("SELECT * FROM z95 ");
        while (rs.next())
        {
            String strDocNumber = rs.getString("z95_doc_number");
            String strDirection = rs.getString("z95_direction");
            String strCompress = rs.getString("z95_compress_type");
            bs.uncompressZ(rs.getBytes("z95_data"));
            // Each Z95 line is "doc number:direction:compress type:" followed by the decoded
            // bitmap.
            System.out.println(strDocNumber + ":" + strDirection + ":" + strCompress + ":" + bs);
        }
        rs.close();
        System.out.println();
        sZ95.close();
        s.close();
    }

    public static void main (String args[]) throws Exception
    {
        // The Oracle driver is registered before the OCI connection is requested.
        DriverManager.registerDriver(new OracleDriver());
        Connection c = DriverManager.getConnection("jdbc:oracle:oci8:@", "DB_USER", "DB_PASSWORD");

        // Doc numbers are handled as nine-digit zero-padded strings.
        String strDocNum = "000000001";

        System.out.println("Headings");
        headings(c, strDocNum);

        System.out.println("\nWords");
        words(c, strDocNum);

        c.close();
    }

}
