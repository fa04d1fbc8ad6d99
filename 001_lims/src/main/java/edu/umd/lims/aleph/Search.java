package edu.umd.lims.aleph;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

public class Search
{
	static Category cat;

	static {
		cat = Category.getInstance(Search.class.getName());
	}

	public static void main(String args[])
	throws edu.umd.lims.aleph.AlephConnectionException, edu.umd.lims.aleph.AlephApplicationException
	{
		// Load the properties from the command line
		Properties props = System.getProperties();
		// ccl search default empty
		String strCcl = props.getProperty("search.ccl", "");
		// log4j config file
		String strLog4jConf = props.getProperty("search.log4j", "log4j.conf");
		// Configure logging from file <strLog4jConf>
		File fileLog4jConf = new File(strLog4jConf);
		// Use file if it can be read
		if (fileLog4jConf.canRead())
		{
			// Configure from file
			PropertyConfigurator.configure(fileLog4jConf.getPath());
			cat.info("Using log conf file: "+fileLog4jConf.getAbsolutePath());
		}
		// If we can't read the file, send warnings and above to the console
		else
		{
			Category jcat = Category.getRoot();
			jcat.addAppender(new ConsoleAppender());
			jcat.setPriority(Priority.WARN);
		}
		JAlephApi api = new JAlephApi(null, null, null, null);
		// The password is never logged; only asterisks appear in its place.
		cat.debug(
			"Server:   "+api.getServer()+"\n"+
			"Library:  "+api.getLibrary()+"\n"+
			"User:     "+api.getUser()+"\n"+
			"Password: ********");
		cat.debug("Searching: "+strCcl);
		// res is read as [hits, resultset]; the result set number, not the hit count, drives the
		// brief list below.
		long[] res = api.doFind(strCcl);

		long hits = res[0], resultset = res[1];
		// Counts go to stderr and doc numbers to stdout, so stdout can be piped as a bare list of
		// doc numbers.
		System.err.println("hits="+hits);
		System.err.println("resultset="+resultset);

		// Keying by strDocNum drops duplicate doc numbers and lists them in string order, so the
		// lines printed may differ from hits.
		SortedBriefList sbl = new SortedBriefList();
		long hitsactual = hits;
		sbl.putAll(api.doBriefList(resultset));
		BriefList rgbl[] = sbl.getAll();

		for (int i = 0; i < rgbl.length; i++)
		{
			System.out.println(rgbl[i].strDocNum);
		}
	}

}
