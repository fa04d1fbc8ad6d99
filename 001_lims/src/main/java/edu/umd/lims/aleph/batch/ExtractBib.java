/*
 * Runs one batch export from the command line. It reads library, numsfile, outfile and filetype
 * from system properties and hands them to JAlephBatch.pPrint03. It exits with status 0, or with 1
 * after printing a BatchException.
 */
package edu.umd.lims.aleph.batch;

import edu.umd.lims.aleph.BatchException;
import edu.umd.lims.aleph.JAlephBatch;
import edu.umd.lims.util.ErrorHandling;

import java.io.IOException;
import java.util.Properties;

public class ExtractBib {

	static public void main( String[] argv ) throws IOException, InterruptedException {

		ErrorHandling.setDefaultLogging();

		Properties props = System.getProperties();

		String strLibrary 	= props.getProperty("library","");
		String strNumsFile	= props.getProperty("numsfile","");
		String strOutFile 	= props.getProperty("outfile","");
		// Only filetype "M" gives 0; anything else, including an unset property, gives 1.
		int iFileType		= (props.getProperty("filetype","").equals("M")
								? 0
								: 1);

		try {
			JAlephBatch aBatch = new JAlephBatch(strLibrary);
			aBatch.pPrint03(strNumsFile,strOutFile,iFileType);
			System.exit(0);

		} catch (BatchException e) {
			e.printStackTrace();
			System.err.println(e.strErr);
			System.exit(1);
		}

	}

}
