/*
 * Exercises JAlephApi against running servers and prints each result to standard output, with main
 * running only testDoc. Each test builds its own JAlephApi from a host:port, a library code, a
 * user id and a password, calls its do* methods, and prints the returned objects through their
 * toString. The tests declare AlephConnectionException and AlephApplicationException and let them
 * propagate; only testAcq catches one, for error code 11. testAcq chains its calls so that each
 * request is keyed by values returned by the one before it.
 */
package edu.umd.lims.aleph;

/**
 * <p>Class Test provides unit tests for class JAlephApi.</p>
 * */
public class Test {
    // Test GET_DOC
    public static void testDoc() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        AlephDoc aDoc;
    
        // The document number is passed as a zero-padded nine-digit string, such as 000000001.
        aleph = new JAlephApi("localhost:6506", "mad01", "loadbib", "PASSWORD_PLACEHOLDER");
        aDoc = aleph.doGetDoc("000000001");
        System.out.println(aDoc);
        return;
    }
    
    // Test UPDATE_DOC w/operation=CHECK
    public static void testDocCheck() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        AlephDoc aDoc;
        Table t;
        String server;
        String library;
        String uid;
        String pwd;
        String id;
    
        // getUserUtility supplies the credentials as an array, read at index 0 as the user id and
        // at index 1 as the password.
        String [] x = JAlephApi.getUserUtility();
        server  = "catalog-test.example:9505";
        library = "max01";
        uid     = x[0];
        pwd     = x[1];
        aleph = new JAlephApi(server, library, uid, pwd);
        
        id = "000038996";
        aDoc = aleph.doGetDoc(id);
        // Adds a field tagged XXX with two blank indicators and the value $$aY to the fetched
        // record, so the record sent to the check differs from the stored one.
        aDoc.add("XXX",' ',' ',"$$aY");
        System.out.println(aDoc);
        // The returned table is read as messages: when nRows is not zero, column 2 of each row is
        // printed as the message text.
        t = aleph.doUpdateDocCheck(JAlephApi.UPDATE_CHK, aDoc);
        if (t.nRows!=0) {
            String [] msg = t.getColumn(2);
            for (int i=0; i<msg.length; i++)
                System.out.println(i + "=" + msg[i]);
        }
        else
            System.out.println("No messages");
        return;
    }
    
    // Test DELETE_DOC
    public static void testDocDelete() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        AlephDoc aDoc;
        Table t;
        String server;
        String library;
        String uid;
        String pwd;
        String id1;
        String id2;
    
        String [] x = JAlephApi.getUserUtility();
        server  = "catalog-test.example:9505";
        library = "max01";
        uid     = x[0];
        pwd     = x[1];
        aleph = new JAlephApi(server, library, uid, pwd);
        
        id1 = "000039011";
        id2 = "000039012";
    
        // First document
        aDoc = aleph.doGetDoc(id1);
        // A null result is taken to mean the delete went through; a table means it did not, and
        // its column 2 holds the reasons.
        t = aleph.doDeleteDoc(aDoc);
        if (t==null)
            System.out.println(id1+" deleted");
        else {
            System.out.println(id1+" not deleted");
            String [] msg = t.getColumn(2);
            for (int i=0; i<msg.length; i++)
                System.out.println(" " + i + "=" + msg[i]);
        }
    
        // Second document
        aDoc = aleph.doGetDoc(id2);
        // Each record is fetched before it is deleted because doDeleteDoc takes an AlephDoc rather
        // than a document number.
        t = aleph.doDeleteDoc(aDoc);
        if (t==null)
            System.out.println(id2+" deleted");
        else {
            System.out.println(id2+" not deleted");
            String [] msg = t.getColumn(2);
            for (int i=0; i<msg.length; i++)
                System.out.println(" " + i + "=" + msg[i]);
        }
        return;
    }

    // Test ITEM
    public static void testItem() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        Item aItem1, aItem2;
    
        aleph = new JAlephApi("catalog-test.example:9505", "max50", "utility", "PASSWORD_PLACEHOLDER");
        System.out.println("==================================================");
        System.out.println("Item");
        aItem1 = new Item();
        aItem1.doc_number     = 1L;
        aItem1.sub_library    = "CPMCK";
        aItem1.collection     = "STACK";
        aItem1.material       = "BOOK";
        aItem1.item_status    = "01";
        // The object returned by ITEM_NEW replaces aItem1, and that object is what ITEM_GET
        // receives, so the fetch works from what the server sent back.
        aItem1 = aleph.doItem(JAlephApi.ITEM_NEW, aItem1);
        aItem1 = aleph.doItem(JAlephApi.ITEM_GET, aItem1);
        System.out.println(aItem1);
        // Only the barcode changes before ITEM_UPDATE; the result is kept separately in aItem2.
        aItem1.barcode = "2151189";
        aItem2 = aleph.doItem(JAlephApi.ITEM_UPDATE, aItem1);
        System.out.println(aItem2);
        return;
    }
                                     
    // Test USER
    public static void testUser() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        String uid;
        User aUser;
        
        aleph = new JAlephApi("catalog-test.example:6505", "mad50", "utility", "PASSWORD_PLACEHOLDER");
        // The barcode lookup must come first: the id it returns is the key for doGetUserInfo.
        uid = aleph.doGetUserByBarcode("21430010363921");
        System.out.println("ID: " + uid);
        aUser = aleph.doGetUserInfo(uid);
        System.out.println(aUser);
        return;
    }

    // Test acquisitions: vendor, order, arrival, item, invoices and budget transaction
    public static void testAcq() throws AlephConnectionException, AlephApplicationException {
        JAlephApi aleph;
        Order aOrder1, aOrder2;
        Vendor aVendor1;
        GenInvoice aGenInvoice1;
        Invoice aInvoice1, aInvoice2;
        Arrival aArrival1;
        Item aItem1, aItem2;
        Table t;
        long lOrderNo;
        long lDocNumber;
        String sSeq;
        double x;
        long lItemSeq;
       
        aleph = new JAlephApi("localhost:5505", "ma250", "demo_user", "PASSWORD_PLACEHOLDER");
        
        aOrder1    = new Order();
        aVendor1   = new Vendor();
        aGenInvoice1 = new GenInvoice();
        aInvoice1  = new Invoice();
        aArrival1  = new Arrival();
    
        // Every acquisitions record below is tied to this document number.
        lDocNumber = 40812;
    
        aVendor1.vendor_code = "CP-*2002";
        // The vendor is fetched first because several order fields are copied from it further
        // down.
        aVendor1 = aleph.doVendor(JAlephApi.VENDOR_GET, aVendor1);
        System.out.println("Vendor:\n" + aVendor1);
    
        // Create a new order
        lOrderNo = aleph.doCreateOrder(lDocNumber, "M", "bna");
        // Fill in the order fields
        aOrder1.doc_number = lDocNumber;
        aOrder1.sequence   = lOrderNo;
        // The fetched order is edited in place and sent back with ORDER_UPDATE, so any field not
        // set here keeps the value ORDER_GET returned.
        aOrder1 = aleph.doOrder(JAlephApi.ORDER_GET, aOrder1);
        aOrder1.unit_price           = "135.00";
        aOrder1.total_price          = "135.00";
        // unit_price and total_price are strings, while the e_ prices are doubles.
        aOrder1.e_listed_price       = 109.35;
        aOrder1.e_local_price        = 109.35;
        aOrder1.no_units             = 1;
        aOrder1.method_of_aquisition = "A";
        aOrder1.order_status         = "SV";
        aOrder1.material_type        = "PU";
        aOrder1.sub_library          = "CPMCK";
        aOrder1.library_note         = "Purchase plan receipt";
        aOrder1.item_creation        = "Y";
        aOrder1.item_collection      = "STACK";
        aOrder1.budget_number        = "CP-ITD-BEN-2003";
        aOrder1.eda                  = 0;
        // Take over fields from vendor
        aOrder1.vendor_code          = aVendor1.vendor_code;
        aOrder1.vendor_name          = aVendor1.vendor_name;
        aOrder1.vendor_contact       = aVendor1.vendor_contact_1;
        aOrder1.order_delivery_type  = aVendor1.default_order_delivery;
        aOrder1.send_method          = aVendor1.le_send_method;
        aOrder1.delivery_type        = aVendor1.delivery_type_1;
        aOrder1.e_currency           = aVendor1.currency_1;
        aOrder1.e_term_sign          = aVendor1.terms_sign;
        aOrder1.e_term_percent       = aVendor1.terms_percent;
        // Later steps take sequence, no_units and order_number from this returned order rather
        // than from aOrder1.
        aOrder2 = aleph.doOrder(JAlephApi.ORDER_UPDATE, aOrder1);
        System.out.println("Order:\n" + aOrder2);
    
        aArrival1.doc_number        = lDocNumber;
        aArrival1.sequence          = aOrder2.sequence;
        aArrival1.no_units_arrived  = aOrder2.no_units;
        // Dates are written as eight-digit longs such as 20021231.
        aArrival1.shipment_date     = 20021231L;
        aArrival1.arrival_date      = 20021231L;
        aArrival1.complete          = "Y";
        aArrival1 = aleph.doArrival(JAlephApi.ARRIVAL_NEW, aArrival1);
        System.out.println("Arrival:\n" + aArrival1);
    
        // Lists the items for the document and order number; the test reads only the first row.
        t = aleph.doItemsList(lDocNumber, aOrder2.order_number);
        System.out.println("Items List:\n" + t);
    
        // The item sequence is the listed "Seq." value times ten
        sSeq = t.getColumn("Seq.")[0];
        // The string is parsed and multiplied by ten; for example "1" gives 1.0, then 10.0, then
        // item sequence 10. A non-numeric value throws NumberFormatException, and an empty column
        // array makes the index 0 read throw.
        x = new Double(sSeq).doubleValue();
        x = x * 10;
        lItemSeq = (new Double(x)).longValue();
        aItem1 = new Item();
        aItem1.doc_number     = lDocNumber;
        aItem1.item_sequence  = lItemSeq;
        // The item at the derived sequence is fetched, given a call number and process status,
        // then written back with ITEM_UPDATE.
        aItem1 = aleph.doItem(JAlephApi.ITEM_GET, aItem1);
        aItem1.call_no             = "P227.I52 1999";
        aItem1.item_process_status = "OI";
        aItem2 = aleph.doItem(JAlephApi.ITEM_UPDATE, aItem1);
        System.out.println("Item:\n" + aItem2);
    
        // GenInvoice: fetch it, or create it when it does not exist yet (error 11)
        try {
            aGenInvoice1.vendor_code      = "CP-*2002";
            aGenInvoice1.invoice_number   = "BEN1";
            aGenInvoice1 = aleph.doGenInvoice(JAlephApi.GENINVOICE_GET, aGenInvoice1);
        }
        catch (AlephApplicationException e) {
            // Any other error code is rethrown. The create path reuses aGenInvoice1, which still
            // holds the vendor code and invoice number, because the failed call never assigned its
            // result.
            if (e.lErrCode == 11) {
                aGenInvoice1.i_type        = "REG";
                aGenInvoice1.i_credit_debit  = "D";
                aGenInvoice1.i_currency    = "USD";
                aGenInvoice1.i_status      = "REG";
                // i_date is an eight-digit number in the same form as the arrival dates.
                aGenInvoice1.i_date        = 20021209;
                aGenInvoice1.i_currency_ratio = "000000000000";
                aGenInvoice1 = aleph.doGenInvoice(JAlephApi.GENINVOICE_NEW, aGenInvoice1);
            }
            else
                throw e;
        }
        System.out.println("General Invoice:\n" + aGenInvoice1);
    
        // Invoice
        aInvoice1.vendor_code     = "CP-*2002";
        aInvoice1.invoice_number  = "BEN1";
        aInvoice1.i_currency      = "USD";
        aInvoice1.i_object_code   = "4318";
        aInvoice1.complete        = "Y";
        aInvoice1.line_number     = 99;
        aInvoice1.i_listed_price  = 109.35;
        aInvoice1.i_total_amount  = 109.35;
        aInvoice1.i_net_amount    = 109.35;
        aInvoice1.i_local_amount  = 109.35;
        aInvoice1.doc_number      = lDocNumber;
        aInvoice1.sequence        = aOrder2.sequence;
        aInvoice1.i_no_units      = 1;
        aInvoice2 = aleph.doInvoice(JAlephApi.INVOICE_NEW, aInvoice1);    
        System.out.println("Invoice:\n" + aInvoice2);
    
        // The line number comes from the returned aInvoice2, not the 99 that was requested.
        aleph.doBudgetTransaction(JAlephApi.BUDGETTRANSACTION_NEW, "CP-*2002", "BEN1", aInvoice2.line_number);
        System.out.println("Created budget transaction\n");
    
        // Update General Invoice
        aGenInvoice1.i_total_amount += aInvoice2.i_total_amount;
        aGenInvoice1.i_net_amount   = aGenInvoice1.i_total_amount;
        aGenInvoice1 = aleph.doGenInvoice(JAlephApi.GENINVOICE_UPDATE, aGenInvoice1);
        System.out.println("General Invoice:\n" + aGenInvoice1);
      
        return;
    }

    /**
     * No command-line arguments are read; only testDoc runs.
     */
    public static void main(String args[]) throws AlephConnectionException, AlephApplicationException {
        testDoc();
    }
}
