/*
 * Keys each BriefList by its strDocNum in a TreeMap, so getAll returns the entries in key order,
 * and a repeated strDocNum keeps only the last entry put.
 */
package edu.umd.lims.aleph;

import java.util.Iterator;
import java.util.TreeMap;

public class SortedBriefList extends TreeMap
{
	public void putAll(BriefList[] rgbl)
	{
		for (int i = 0; i < rgbl.length; i++)
		{
			this.put(rgbl[i].strDocNum, rgbl[i]);
		}
	}
	
	public BriefList[] getAll()
	{
		BriefList rgbl[] = new BriefList[this.size()];
		Iterator iter = this.values().iterator();
		int i = 0;
		while (iter.hasNext())
		{
			rgbl[i++] = (BriefList)iter.next();
		}
		return rgbl;
	}
}
