/*
 * Holds one entry of six strings (section, pid, relation, order, label, copy), filled through the
 * six-argument constructor or set(), read through getters, and printed by toString() as
 * semicolon-separated KEY=value pairs.
 */
package edu.umd.lims.fedora.api;

import org.apache.log4j.Logger;

public class FedoraObjectMap 
{
	private static Logger log = Logger.getLogger(FedoraObjectMap.class.getName());
	private String section;
	private String pid;
	private String relation;
	private String order;
	private String label;
	private String copy;
	
	public void set(String section, String pid, String relation, 
			String order, String label, String copy)
	{
		this.section  = section;
		this.pid      = pid;
		this.relation = relation;
		this.order    = order;
		this.label    = label;
		this.copy     = copy;
	}
	
	/**
	 * Section and relation have no single setters, so only set() or the six-argument constructor
	 * can change them.
	 */
	public String getSection()
	{
		return section;
	}
	
	public String getPid()
	{
		return pid;
	}
	public void setPid(String value)
	{
		pid = value;
	}
	public String getOrder()
	{
		return order;
	}
	
	public void setOrder(String value)
	{
		order = value;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String value)
	{
		label = value;
	}


	public String getCopy()
	{
		return copy;
	}
	
	public void setCopy(String value)
	{
		copy = value;
	}
	
	public String getRelation()
	{
		return relation;
	}
	
	/**
	 * Null fields print as the word null, so a default instance yields SECTION=null; PID=null; and
	 * so on through COPY=null.
	 */
	public String toString()
	{
		return "SECTION="+section+"; "+
		  "PID="+pid+"; "+
		  "RELATION="+relation+"; "+
		  "ORDER="+order+"; "+
		  "LABEL="+label+"; "+
		  "COPY="+copy;
	}

	private final void initFields()
	{
		section  = null;
		pid      = null;
		relation = null;
		order    = null;
		label    = null;
		copy     = null;
	}
	
	public FedoraObjectMap()
	{
		initFields();
	}
	
	/**
	 * initFields() first nulls every field, and each argument then overwrites its field, so null
	 * arguments leave fields null.
	 */
	public FedoraObjectMap(String section, String pid, String relation, 
			String order, String label, String copy)
	{
		initFields();
		this.section  = section;
		this.pid      = pid;
		this.relation = relation;
		this.order    = order;
		this.label    = label;
		this.copy     = copy;
	}

}
