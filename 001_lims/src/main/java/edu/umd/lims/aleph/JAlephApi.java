package edu.umd.lims.aleph;

import java.util.Hashtable;

/**
 * The <code>JAlephApi</code> class represents an Aleph Library Automation system client application proxy.
 * The API server functions are represented here as <code>native</code> methods;
 * <code>static</code> helper methods are added to make programming with this API easier.
 */
public class JAlephApi
{
    /** Sort items */                     public static final String UPDATE_SORT="SORT";
    /** Update items */                   public static final String UPDATE_UPDATE="UPDATE";
    /** Update items with check option */ public static final String UPDATE_UPDATE_CHK="UPDATE-CHK";
    /** Check items */                    public static final String UPDATE_CHK="CHECK";
    /** Import a new arrival.  */     public static final String ARRIVAL_NEW="NEW";
    /** Create an invoice  */         public static final String GENINVOICE_NEW="NEW";
    /** Get an invoice  */            public static final String GENINVOICE_GET="GET";
    /** Update an invoice  */         public static final String GENINVOICE_UPDATE="REPLACE";
    /** Create an invoice  */         public static final String INVOICE_NEW="NEW";
    /** Get an invoice  */            public static final String INVOICE_GET="GET";
    /** Update an invoice  */         public static final String INVOICE_UPDATE="REPLACE";
    /** Create a new order.  */     public static final String CREATEORDER_NEW="NEW";
    /** Duplicate an existing order.  */   public static final String CREATEORDER_DUP="DUP";
    /** Create a new item  */             public static final String ITEM_NEW="NEW";
    /** Get an item  */                   public static final String ITEM_GET="GET";
    /** replace an item.  */              public static final String ITEM_UPDATE="REPLACE";
    /** create budget transaction  */     public static final String BUDGETTRANSACTION_NEW="PUT";
    /** check budget transaction  */      public static final String BUDGETTRANSACTION_CHECK="CHECK";
    /** Correct an order. */              public static final String ORDER_CORRECT="CORRECT";
    /** Get order. */                     public static final String ORDER_GET="GET";
    /** Replace an order.  */             public static final String ORDER_UPDATE="REPLACE";
    /** get a Vendor record  */           public static final String VENDOR_GET="GET-V    A";
    /** Update/Replace a vendor address type A  */ public static final String VENDOR_UPDATE="REPLACE-VA";
    /** Get holdings document numbers  */ public static final String GET_HOL="HOL";
    /** Get ADM document numbers  */       public static final String GET_ADM="ADM";

    /**
     * No Java code in this class reads or writes this field.
     */
    private int nNativeAlephObject;
    static
    {
        // The native library loads when the class is initialized; if it cannot be found, the class
        // fails to initialize and no native method can be used.
        System.loadLibrary("JAlephApi");
    }

    /**
     * Native finalize, run when the object is garbage collected; it holds the same lock as the
     * other native calls.
     */
    protected synchronized native void finalize () ;

    public synchronized native Arrival doArrival
    (String type, Arrival pArrival)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Get a Brief List of documents for a list id.
     */
    public synchronized native BriefList[] doBriefList (long nListId)
    throws AlephConnectionException,
    AlephApplicationException;

    /**
     * Unlike the other native operations, this one declares no checked exceptions.
     */
    public synchronized native void doBudgetTransaction
    (String type, String id, String key, long amount);

    /** Create a holdings record.
     */
    public synchronized native String doCreateHol
    (String type, String table)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Import a new order. Return order number.
     */
    public long doCreateOrder (long identifier, String pDocNumber, String type)
    {
        // The String overload creates an order (NEW) and passes 0 for the numeric document number.
        // The long overload below duplicates one (DUP) and passes "". So doCreateOrder(id, "123",
        // t) creates and doCreateOrder(id, 123L, t) duplicates.
        return doCreateOrder (CREATEORDER_NEW, identifier, 0, pDocNumber, type);
    }

    /** Duplicate an order. Return order number.
     */
    public long doCreateOrder (long identifier, long pDocNumber, String type)
    {
        return doCreateOrder (CREATEORDER_DUP, identifier, pDocNumber, "", type);
    }

    /**
     * Takes both document-number forms; the mode decides which one is used.
     */
    private final synchronized native long doCreateOrder
    (String type, long identifier, long pDocNumber, String pDocNumber2, String type2 );

    /** Delete the given record.
     * The <code>DEL</code> field is added to the AlephDoc if missing.
     * Returns null if the check reports no rows.
     */
    public Table doDeleteDoc (AlephDoc doc)
    throws AlephConnectionException,
    AlephApplicationException
    {
        // The DEL field is added only when it is absent, so calling this twice on one doc does not
        // add a second DEL field.
        if (doc.fldExists ("DEL", ' ', ' ', "$$aY") == false) {
            doc.add ("DEL", ' ', ' ', "$$aY");
        }
        Table t = doUpdateDocCheck (UPDATE_UPDATE_CHK, doc);
        // Zero rows is turned into null, so callers test for null rather than for an empty table.
        if (t.nRows == 0) {
            return null;
        } else {
            return t;
        }
    }

    /**get expand table
     */
    public synchronized native Expand[] doExpand (String strExpandName, String strParam)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Perform a find, return document numbers found.
     * A limit of 999 records is imposed.
     */
    public synchronized long[] doFind (String query)
    throws AlephConnectionException,
    AlephApplicationException
    {
        // 999 is the default cap on returned document numbers.
        return doFind (query, 999);
    }

    /** Perform a find in the current library, return document numbers found.
     */
    public synchronized long[] doFind (String query, long nMaxRecords)
    throws AlephConnectionException,
    AlephApplicationException
    {
        // Searches the library this proxy was built with, as reported by getLibrary().
        return doFind (query, nMaxRecords, getLibrary ());
    }

    /** Perform a find, return document numbers found.
     */
    public synchronized native long[] doFind (String query, long nMaxRecords, String base)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native GenInvoice doGenInvoice
    (String type, GenInvoice pGenInvoice)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Retrieve an Aleph document, given its document number.
     */
    public synchronized native AlephDoc doGetDoc (String docNumber)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native long[] doGetHolAdm
    (String type, String id, long identifier)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native Invoice doInvoice
    (String type, Invoice pInvoice)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native Item doItem
    (String type, Item pItem)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Retrieve the items list for a document number and barcode.
     */
    public native synchronized Table doItemsList (long docNumber, String barcode)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Retrieve a patron's id by barcode.
     */
    public synchronized native String doGetUserByBarcode (String barcode)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Retrieve a user given user ID.
     */
    public synchronized native User doGetUserInfo (String userId)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Link an item to a Holding Document.
     */
    public synchronized native void doLinkItemToHol (long docNumber, long identifierType, long holDocNumber)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native Order doOrder
    (String type, Order pOrder)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Update a document.
     * If the update command succeeds, the method returns the updated doc.<br>
     */
    public AlephDoc doUpdateDoc (String type, AlephDoc pDoc)
    throws AlephConnectionException,
    AlephApplicationException
    {
        // Document number and field count are both taken from pDoc, so pDoc must be non-null and
        // its strDocNum must be set.
        return doUpdateDocNative (type, pDoc.strDocNum, pDoc.size (), pDoc);
    }

    private final synchronized native AlephDoc doUpdateDocNative
    (String type, String id, int nFlds, AlephDoc pDoc)
    throws AlephConnectionException,
    AlephApplicationException;

    /** Update a document with checking.
     * Returns the table produced by the check.<br>
     */
    public Table doUpdateDocCheck (String type, AlephDoc pDoc)
    throws AlephConnectionException,
    AlephApplicationException
    {
        return doUpdateDocCheckNative (type, pDoc.strDocNum, pDoc.size (), pDoc);
    }

    private final synchronized native Table doUpdateDocCheckNative
    (String type, String id, int nFlds, AlephDoc pDoc)
    throws AlephConnectionException,
    AlephApplicationException;

    public synchronized native Vendor doVendor
    (String type, Vendor pVendor)
    throws AlephConnectionException,
    AlephApplicationException;

    /**
     * Returns the long form of a collection code in a sub-library, or null when the code is
     * unknown or api is null.
     */
    public static String expandCollection (JAlephApi api, String strLibrary, String strCollection)
    throws AlephApplicationException, AlephConnectionException
    {
        if (api == null)
            return null;
        // The cache is static, so it is shared by all JAlephApi instances, whichever library each
        // was built with.
        if (hExpandCollection == null)
        {
            hExpandCollection = new Hashtable();
        }
        // Collections are loaded once per sub-library and cached under "library::collection"
        if (! hExpandCollection.containsKey (strLibrary))
        {
            Expand [] ex = api.doExpand ("ITEM-COLLECTION", strLibrary);
            // The marker is written only after doExpand returns, so a failed fetch throws and is
            // tried again on the next call.
            hExpandCollection.put (strLibrary, "");
            for (int i=0; i<ex.length; i++)
            {
                hExpandCollection.put (strLibrary+"::"+ex[i].strParam, ex[i].strLong);
            }
        }
        // Null means the collection is not in the table; validSC treats that as invalid.
        return (String) hExpandCollection.get (strLibrary+"::"+strCollection);
    }

    public static String expandItemStatus (JAlephApi api, String strLibrary, String strItemStatus)
    throws AlephApplicationException, AlephConnectionException
    {
        if (api == null)
            return null;
        if (hExpandItemStatus == null)
        {
            hExpandItemStatus = new Hashtable();
        }
        // Same caching scheme as expandCollection, keyed on "library::status".
        if (! hExpandItemStatus.containsKey (strLibrary))
        {
            Expand [] ex = api.doExpand ("ITEM-STATUS", strLibrary);
            hExpandItemStatus.put (strLibrary, "");
            for (int i=0; i<ex.length; i++)
            {
                hExpandItemStatus.put (strLibrary+"::"+ex[i].strParam, ex[i].strLong);
            }
        }
        return (String) hExpandItemStatus.get (strLibrary+"::"+strItemStatus);
    }

    public static String expandMaterial (JAlephApi api,String strMaterial)
    throws AlephApplicationException, AlephConnectionException
    {
        if (api == null)
            return null;
        // Material is loaded once with an empty parameter, so there is one table for all
        // libraries. If doExpand throws, the cache stays null and the next call retries.
        if (hExpandMaterial == null)
        {
            Expand [] ex = api.doExpand ("ITEM-MATERIAL", "");
            hExpandMaterial = new Hashtable();
            for (int i=0; i<ex.length; i++)
            {
                hExpandMaterial.put (ex[i].strParam, ex[i].strLong);
            }
        }
        return (String) hExpandMaterial.get (strMaterial);
    }

    public static String expandSublib (JAlephApi api, String strSublibrary)
    throws AlephApplicationException, AlephConnectionException
    {
        if (api == null)
            return null;
        if (hExpandSublib == null)
        {
            // The sub-library table is fetched with the library of the api on the first call.
            // Later calls reuse that table even when a different api is passed.
            Expand [] ex = api.doExpand ("SUB-LIBRARY", api.getLibrary ());
            hExpandSublib = new Hashtable();
            for (int i=0; i<ex.length; i++)
            {
                hExpandSublib.put (ex[i].strParam, ex[i].strLong);
            }
        }
        return (String) hExpandSublib.get (strSublibrary);
    }

    public synchronized native String getServer ();
    public synchronized native String getLibrary ();
    /** Returns the Aleph utility user name and password.
     */
    public static String [] getUserUtility () {
        return new String[] {"utility","PASSWORD_PLACEHOLDER"};
    }

    public synchronized native String getUser ();
    public synchronized native String getPassword ();
    private final synchronized native void instAlephApi (String strServer, String strLibrary, String strUser, String strPassword);

    /** Reset the connection.
     */
    public synchronized native void reset ();

    /** Returns true if the sublibrary/collection combination is valid.
     * @param api the API used to make the validity check.
     * @param strSublibrary the sublibrary to be checked.
     * @param strCollection the collection of the sublibrary being checked.
     * @return true if both codes are recognized by the system, false otherwise.
     */
    public static boolean validSC (JAlephApi api, String strSublibrary, String strCollection)
    throws AlephApplicationException, AlephConnectionException
    {
        // The sub-library is checked first; the collection table is fetched only when the
        // sub-library is known.
        String str = expandSublib (api,strSublibrary);
        if (str==null)
            return false;
        str = expandCollection (api,strSublibrary,strCollection);
        if (str==null)
            return false;
        return true;
    }

    /**
     * Demo: prints the connection settings, opens further connections to other libraries, and
     * prints the items list for one document and barcode.
     */
    public static void main (String [] args)
    throws AlephConnectionException, AlephApplicationException
    {
        JAlephApi api = new JAlephApi ("localhost:5505", "ma201", "sampleuser", "PASSWORD_PLACEHOLDER");
        System.out.print ("Server:   "+api.getServer ()+'\n');
        System.out.print ("Library:  "+api.getLibrary ()+'\n');
        System.out.print ("User:     "+api.getUser ()+'\n');
        System.out.print ("Password: "+api.getPassword ()+'\n');
        JAlephApi apiAdm = new JAlephApi (api.getServer (), "ma250", api.getUser (), api.getPassword ());
        // This instance is not kept; only its construction runs.
        new JAlephApi (api.getServer (), "ma260", api.getUser (), api.getPassword ());

        System.out.println ("==================================================");

        System.out.println ("doItemsList");
        Table t = apiAdm.doItemsList (44080, "CP0300901004");
        System.out.println (t);
    }

    public JAlephApi (String strServer, String strLibrary, String strUser, String strPassword)
    {
        // All connection setup happens in the native call; the getters above return what was
        // passed here.
        instAlephApi (strServer, strLibrary, strUser, strPassword);
    }

    // Caches for the "expand" tables.
    public static Hashtable hExpandSublib;
    public static Hashtable hExpandMaterial;
    public static Hashtable hExpandCollection;
    public static Hashtable hExpandItemStatus;
}
