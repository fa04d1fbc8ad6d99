/*
 * Serves a read-only LDAP backend whose entries are built from Aleph patron records. A search must
 * be an equality match on barcode. get looks up the Aleph id, turns its hashCode into a Long LDAP
 * id and remembers the pair in hId, so getByID can later map that id back and build the entry from
 * doGetUserInfo. setupParams reads the connection settings lazily, once per instance, at the start
 * of both get and getByID. add, delete, rename, modify and getByDN all refuse with
 * unwillingToPerform.
 */
package edu.umd.lims.aleph.javaldap;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephConnectionException;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.aleph.User;

import java.util.Hashtable;
import java.util.Vector;

import org.javaldap.server.Entry;
import org.javaldap.server.syntax.DirectoryString;
import org.javaldap.server.util.InvalidDNException;
import org.javaldap.server.util.Logger;

public class BackendAleph implements org.javaldap.server.backend.Backend {

	private Logger			log;

	/**
	 * True once setupParams has run, whether or not parameters were found, so the lookup is never
	 * retried.
	 */
	private boolean			bParams;

	private String			strServer;
	private String			strLibrary;
	private String			strUser;
	private String			strPassword;

	/**
	 * Replaced only when setupParams finds parameters; until then it is the instance built with
	 * empty arguments in initialize.
	 */
	private JAlephApi		aAdm;
	/**
	 * Maps each Long LDAP id handed out by get to its Aleph id string; entries are only added,
	 * never removed.
	 */
	private Hashtable		hId;

	public BackendAleph() {
		initialize();
	}

	public org.javaldap.ldapv3.LDAPResultEnum add (Entry entry) {
		log.log(9, new StringBuffer("add(): ").append(entry.getName()).toString());
		return new org.javaldap.ldapv3.LDAPResultEnum(org.javaldap.ldapv3.LDAPResultEnum.unwillingToPerform);
	}

	public org.javaldap.ldapv3.LDAPResultEnum delete(org.javaldap.server.syntax.DirectoryString dn) {
		log.log(9, "delete()");
		return new org.javaldap.ldapv3.LDAPResultEnum(org.javaldap.ldapv3.LDAPResultEnum.unwillingToPerform);
	}

	private final void setupParams() {

		if (!bParams) {
			bParams = true;
			// bParams is already true here, so a null result leaves aAdm as the empty-argument
			// instance for the life of this backend.
			Hashtable hParams = org.javaldap.server.backend.BackendHandler.getParams(this);
			if (hParams != null) {
				strServer   	= (String)hParams.get("server");
				strLibrary  	= (String)hParams.get("library");
				strUser     	= (String)hParams.get("user");
				strPassword 	= (String)hParams.get("password");
				// The password itself is never logged; only "null" or a mask is written.
				log.log(0, new StringBuffer("setupParams(): Aleph parameters:")
											.append("\n  server   = ").append(strServer)
											.append("\n  library  = ").append(strLibrary)
											.append("\n  user     = ").append(strUser)
											.append("\n  password = ").append(strPassword == null ? "null" : "********").toString());

				aAdm = new JAlephApi( strServer, strLibrary, strUser, strPassword );
			}
		}

	}

	/**
	 * Synchronized together with getByID, so the one-time setupParams and the shared aAdm and hId
	 * are not used by two threads at once.
	 */
	public synchronized org.javaldap.server.EntrySet get(
						org.javaldap.server.syntax.DirectoryString baseDN,
						int scope,
						org.javaldap.ldapv3.Filter filter,
						boolean attributesOnly,
						Vector attributeDescription) throws org.javaldap.server.util.DirectoryException {

		setupParams();

		log.log(9, "get()");

        Vector results = new Vector();

		if (filter.choiceId != org.javaldap.ldapv3.FilterChoiceEnum.equalityMatch)
	        throw new org.javaldap.server.util.DirectoryException(org.javaldap.ldapv3.LDAPResultEnum.inappropriateMatching, "equalityMatch is the only supported Filter operation");

		String strFilterAtt = new String(filter.equalityMatch.attributeDesc);
		String strFilterVal = new String(filter.equalityMatch.assertionValue);
		log.log(9, new StringBuffer("get(): filter: ").append(strFilterAtt).append('=').append(strFilterVal).toString());

		if (strFilterAtt.equals("barcode")) {
			try {
				String strAlephId = aAdm.doGetUserByBarcode(strFilterVal);
				log.log(9, new StringBuffer("get(): Aleph ID: ").append(strAlephId).toString());
				// The LDAP id is the String hashCode of the Aleph id widened to Long. getByID
				// relies on the hId entry made next to find the Aleph id again.
				Long lLdapId = new Long(strAlephId.hashCode());
				log.log(9, new StringBuffer("get(): Ldap ID: ").append(lLdapId).toString());
				hId.put(lLdapId, strAlephId);
				results.add(lLdapId);
			} catch (AlephConnectionException ace) {
				log.log(0, new StringBuffer("get(): doGetUserByBarcode: ").append(ace.getMessage()).toString());
			} catch (AlephApplicationException aae) {
				log.log(0, new StringBuffer("get(): doGetUserByBarcode: ").append(aae.getMessage()).toString());
			} catch (Exception e) {
				log.log(0, e.getMessage());
			}

		} else {
			throw new org.javaldap.server.util.DirectoryException(org.javaldap.ldapv3.LDAPResultEnum.inappropriateMatching, "barcode is the only supported attribute for matching");
		}
		log.log(9, new StringBuffer("get(): # hits=").append(results.size()).toString());
		return new org.javaldap.server.backend.GenericEntrySet(this, results);
	}

	public org.javaldap.server.Entry getByDN(org.javaldap.server.syntax.DirectoryString	dn) throws org.javaldap.server.util.DirectoryException {
		log.log(9, new StringBuffer("getByDN(): ").append(dn).toString());
        throw new org.javaldap.server.util.DirectoryException(org.javaldap.ldapv3.LDAPResultEnum.unwillingToPerform);
	}

	/**
	 * Builds the entry for an id produced by get: the DN is id=<aleph id>,dc=people,dc=ldap and
	 * the lims attributes come from doGetUserInfo. On a connection, application or DN failure the
	 * entry is still returned, holding whatever was set before the failure.
	 */
	public synchronized org.javaldap.server.Entry getByID(java.lang.Long dn) {

		setupParams();

		log.log(9, new StringBuffer("getByID(): ").append(dn).toString());
		Entry entry = null;
		entry = new Entry();
		try {
			log.log(9, new StringBuffer("getById(): Ldap ID: ").append(dn).toString());
			entry.setID(dn);
			String strAlephId = (String)hId.get(dn);
			log.log(9, new StringBuffer("getById(): Aleph ID: ").append(strAlephId).toString());
			entry.setName(new DirectoryString(new StringBuffer("id=").append(strAlephId).append(",dc=people,dc=ldap").toString()));
			User aUser = aAdm.doGetUserInfo(strAlephId);
			log.log(9, new StringBuffer("getById(): User: ").append(aUser.name).toString());
			String strExpiry = null;
			String strBorType = null;
			// The first borrower row whose type is non-blank and does not start with ALEPH
			// supplies both the type and the expiry date; later rows are ignored.
			String[] astrBorTypes = aUser.bor.getColumn(3);
			for (int ii = 0; ii < astrBorTypes.length; ii++) {
				if (astrBorTypes[ii] == null || astrBorTypes[ii].trim().equals("") || astrBorTypes[ii].startsWith("ALEPH")) {
					continue;
				}
				strBorType = astrBorTypes[ii].trim();
				String strX = aUser.bor.getColumn("Expiry Date")[ii];
				String strY = strX.substring(6,8);
				// The expiry text is read as two chars, a separator, two chars, a separator and a
				// two-digit year, then reordered to century + year + first pair + second pair. For
				// "12/31/05", "05" is not above "80", so 20 is used, giving "20051231"; "99" gives
				// "19991231", and "80" itself gives 2080.
				strExpiry =  new StringBuffer().append(strY.compareTo("80") > 0 ? "19" : "20").append(strY).append(strX.substring(0,2)).append(strX.substring(3,5)).toString();
				break;
			}
			String strTitle = "";
			if (aUser.title != null) strTitle = aUser.title.trim();
			String strName  = aUser.name.trim();
			// A leading title is stripped from the name: title "Dr." and name "Dr. Lastname,
			// First" give limsname "Lastname, First".
			if (!strTitle.equals("") && strName.startsWith(strTitle)) strName = strName.substring(strTitle.length()).trim();
			Vector vAtt;
			vAtt = new Vector();
			vAtt.add(new DirectoryString(aUser.id_1));
			entry.put(new DirectoryString("limsbarcode"), vAtt);
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strName));
			entry.put(new DirectoryString("limsname"), vAtt);
			if (!strTitle.equals("")) {
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strTitle));
			entry.put(new DirectoryString("limstitle"), vAtt);
			}
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strAlephId));
			entry.put(new DirectoryString("limsid"), vAtt);
			vAtt = new Vector();
			// "N" only when all three delinquency counters are zero; any nonzero one gives "Y".
			vAtt.add(new DirectoryString((aUser.delinq_1 == 0L && aUser.delinq_2 == 0L && aUser.delinq_3 == 0L ? "N" : "Y")));
			entry.put(new DirectoryString("limsblocked"), vAtt);
			if (strExpiry != null) {
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strExpiry));
			entry.put(new DirectoryString("limsexpiration"), vAtt);
			}
			if (strBorType != null) {
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strBorType));
			entry.put(new DirectoryString("limstypefull"), vAtt);
				// limstype keeps the text before the first space, so "AB CDE" gives "AB"; a type
				// with no space is used whole.
				int iX = strBorType.indexOf(' ');
				String strX = (iX > -1 ? strBorType.substring(0,iX) : strBorType);
			vAtt = new Vector();
			vAtt.add(new DirectoryString(strX));
			entry.put(new DirectoryString("limstype"), vAtt);
			}

			// standard attributes
			int iX;
			// sn is set only when the name has a comma, from the trimmed text before it, e.g.
			// "Lastname".
			if ((iX = strName.indexOf(',')) != -1) {
				vAtt = new Vector();
				vAtt.add(new DirectoryString(strName.substring(0,iX).trim()));
				entry.put(new DirectoryString("sn"), vAtt);
			}

		} catch (AlephConnectionException ace) {
			log.log(0, new StringBuffer("getByID(): doGetUserInfo: ").append(ace.getMessage()).toString());
		} catch (AlephApplicationException aae) {
			log.log(0, new StringBuffer("getById(): doGetUserInfo: ").append(aae.getMessage()).toString());
		} catch (InvalidDNException idE) {
			log.log(0, new StringBuffer("getByID(): InvalidDNException: ").append(idE.getMessage()).toString());
		}

		log.log(9, new StringBuffer("getByID(): entry:\n").append(entry).toString());
		return entry;
	}

 	public void modify(org.javaldap.server.syntax.DirectoryString baseDN, java.util.Vector modifications) throws org.javaldap.server.util.DirectorySchemaViolation, org.javaldap.server.util.DirectoryException {
		log.log(9, new StringBuffer("modify(): ").append(baseDN).toString());
		throw new org.javaldap.server.util.DirectoryException(org.javaldap.ldapv3.LDAPResultEnum.unwillingToPerform);
	}

	public org.javaldap.ldapv3.LDAPResultEnum rename(org.javaldap.server.syntax.DirectoryString oldDN, org.javaldap.server.syntax.DirectoryString newDN) {
		log.log(9, "rename()");
		return new org.javaldap.ldapv3.LDAPResultEnum(org.javaldap.ldapv3.LDAPResultEnum.unwillingToPerform);
	}

	//
	// Private methods
	//

	private final void initialize() {
		log 				= Logger.getInstance();

		bParams				= false;

		strServer  			= null;
		strLibrary 			= null;
		strUser    			= null;
		strPassword			= null;

		// Built with empty arguments so that aAdm is not null before setupParams runs.
		aAdm				= new JAlephApi("","","","");
		hId					= new Hashtable();

	}

}
