package edu.umd.lims.aleph;

import edu.umd.lims.util.MPBatchThread;

import org.apache.log4j.Category;

public class PPrint03 extends MPBatchThread
{
	static Category cat;
	public JAlephBatch batch;
	public String strInFile;
	public String strOutFile;

	static
	{
		cat = Category.getInstance(JAlephBatch.class.getName());
	}
	public PPrint03(Object parent, JAlephBatch batch, String strInFile, String strOutFile)
	{
		super(parent);
		this.batch = batch;
		this.strInFile = strInFile;
		this.strOutFile = strOutFile;
	}
	/**
	 * Calls batch.pPrint03 with the third argument fixed at FILETYPE_ALEPHSEQ. The result goes to
	 * strOut, and any Exception is stored in exception instead of propagating, so callers must
	 * check it.
	 */
	public void doWork()
	{
		try
		{
			strOut = batch.pPrint03(strInFile, strOutFile, JAlephBatch.FILETYPE_ALEPHSEQ);
		}
		catch (Exception e)
		{
			exception = e;
		}
	}

}
