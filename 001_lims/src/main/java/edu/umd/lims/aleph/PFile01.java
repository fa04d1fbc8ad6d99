/*
 * Runs batch.pFile01 on strInFile and strOutFile as a unit of work in MPBatchThread.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.util.MPBatchThread;

import org.apache.log4j.Category;

public class PFile01 extends MPBatchThread
{
	static Category cat;
	public JAlephBatch batch;
	public String strInFile;
	public String strOutFile;

	static
	{
		cat = Category.getInstance(JAlephBatch.class.getName());
	}
	public PFile01(Object parent, JAlephBatch batch, String strInFile, String strOutFile)
	{
		super(parent);
		this.batch = batch;
		this.strInFile = strInFile;
		this.strOutFile = strOutFile;
	}
	public void doWork()
	{
		try
		{
			strOut = batch.pFile01(strInFile, strOutFile);
		}
		catch (Exception e)
		{
			// Failures are kept in the inherited exception field instead of being thrown, so
			// callers must check it.
			exception = e;
		}
	}

}
