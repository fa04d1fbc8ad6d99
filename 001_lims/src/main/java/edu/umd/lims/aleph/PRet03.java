/*
 * Runs batch.pRet03 with strCcl and strOutFile as a unit of work in MPBatchThread.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.util.MPBatchThread;

import org.apache.log4j.Category;

public class PRet03 extends MPBatchThread
{
	static Category cat;
	public JAlephBatch batch;
	public String strCcl;
	public String strOutFile;

	static
	{
		cat = Category.getInstance(JAlephBatch.class.getName());
	}
	public PRet03(Object parent, JAlephBatch batch, String strCcl, String strOutFile)
	{
		super(parent);
		this.batch = batch;
		this.strCcl = strCcl;
		this.strOutFile = strOutFile;
	}
	public void doWork()
	{
		try
		{
			strOut = batch.pRet03(strCcl, strOutFile);
		}
		catch (Exception e)
		{
			// Failures are kept in the inherited exception field instead of being thrown, so
			// callers must check it.
			exception = e;
		}
	}

}
