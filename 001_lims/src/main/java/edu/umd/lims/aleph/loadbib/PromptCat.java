/*
 * Loads vendor records as Aleph bibliographic records and, from each record's 980 field, creates
 * the matching acquisitions data. The loader framework calls the Ongoing hooks defined here: init,
 * match, auxiliary, holding and post. init patches the leader before matching. match looks up
 * existing records by 035 control numbers. auxiliary builds the order, its arrival, the item, the
 * holding and its item link, then the invoice with its budget transaction and general-invoice
 * total, stopping at the first step that fails. Configuration strings and the vendor are held in
 * static fields, so they are read once and then shared by every record and instance.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.Arrival;
import edu.umd.lims.aleph.GenInvoice;
import edu.umd.lims.aleph.Invoice;
import edu.umd.lims.aleph.Item;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.aleph.Order;
import edu.umd.lims.aleph.Vendor;
import edu.umd.lims.util.ErrorHandling;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

public class PromptCat extends Ongoing{
  public static Category cat = Category.getInstance(PromptCat.class.getName());

  /**
   * Set by auxiliaryParams and never cleared, so the order parameters are read from the first
   * record's hParam only; values passed with later records are ignored.
   */
  public static boolean bConfigured  = false;

  //order/invoice parameters read by auxiliaryParams:
  public static   String strBudget        = null;
  public static   String strSublibrary    = null;
  public static   String strCollection    = null;
  public static   String strOrderStatus   = null;
  public static   String strMaterial      = null;
  public static   String strOrderNote     = null;
  public static   String strMethodOfAcq   = null;
  public static   String strVendor        = null;
  public static   String strObjectCode    = null;

  /**
   * Fetched on the first record and reused afterwards; if the lookup fails it stays null and is
   * tried again on the next record. createOrder reads its fields directly, so it must be set
   * before createOrder runs.
   */
  public static   Vendor oVendor          = null;

  /**
   * Appended to error reports that end a record's order/invoice work, so the report shows that
   * later steps were skipped.
   */
  public static String strMsg = "; cancelled order/invoice processing";


  /**
   * Steps run in a fixed order and each failure returns at once, so objects made by earlier steps
   * are kept: a failed general invoice still leaves the order, item and holding in place. The
   * document's cursor state is pushed first and popped in finally, so the caller's field position
   * survives every early return.
   */
  public void auxiliary(Control ctl, AlephDoc oRddoDoc, Hashtable hParam){

    oRddoDoc.pushState();
    try{

      //------------------------------------------------------------
      // Configure
      //------------------------------------------------------------

        if(bConfigured == false){
          auxiliaryParams(ctl, hParam);
        }

        //------------------------------------------------------------
        // Get vendor information
        //------------------------------------------------------------
        if(oVendor == null){
          oVendor = getVendor(ctl, strVendor);
          if(oVendor == null){
            ctl.rpt.report("error", "Could not get vendor information for " + strVendor + "; cancelled order processing");
            return;
          }
        }

        //------------------------------------------------------------
        // Create order and invoice
        //------------------------------------------------------------
        if(oRddoDoc.nextFld("980")){

           String invoice_date   = null;
           String list_price     = null;
           String net_price      = null;
           String invoice_number = null;

           // A repeated subfield overwrites the earlier value, and subfield codes other than a, b,
           // e and f are ignored.
           while(oRddoDoc.nextSfld()){
            switch(oRddoDoc.getId()){
             case 'a': invoice_date   = oRddoDoc.getSfld(); break; //REQUIRED
             case 'b': list_price     = oRddoDoc.getSfld(); break; //REQUIRED
             case 'e': net_price      = oRddoDoc.getSfld(); break; //REQUIRED
             case 'f': invoice_number = oRddoDoc.getSfld(); break; //REQUIRED
            }
          }

           //----------------------------------------------
           // Validate order input
           //----------------------------------------------
           if(invoice_date == null){
              ctl.rpt.report("error", "Missing invoice date (980 $$a)" + strMsg);
              return;
           }else if(list_price == null){
              ctl.rpt.report("error", "Missing list price (980 $$b)" + strMsg);
              return;
           }else if(net_price == null){
              ctl.rpt.report("error", "Missing net price (980 $$e)" + strMsg);
              return;
           }else if(invoice_number == null){
              ctl.rpt.report("error", "Missing invoice (980 $$f)" + strMsg);
              return;
           }

           long invoice_date_long       = 0;
           double list_price_dbl        = 0;
           double net_price_dbl         = 0;


           // The date must be exactly 10 characters; characters 4 and 7 are dropped as separators
           // without being checked. Example: "2004-03-15" becomes "20040315" and then 20040315L;
           // any non-numeric remainder fails the Long parse.
           if(invoice_date.length() == 10){
             try{
               invoice_date = invoice_date.substring(0,4) + invoice_date.substring(5,7) + invoice_date.substring(8);
               invoice_date_long = new Long(invoice_date).longValue();
             }catch(Exception ex){
                 ctl.rpt.report("error", "Invalid invoice date: " + invoice_date + strMsg);
                 return;
             }
           }else{
               ctl.rpt.report("error", "Invalid invoice date: " + invoice_date + strMsg);
               return;
           }

           try{
              // Only the parse result is checked here; createOrder still gets the original
              // list_price text for the unit and total prices.
              list_price_dbl = new Double(list_price).doubleValue();
           }catch(Exception ex){
              ctl.rpt.report("error", "Invalid list price: " + list_price + strMsg);
              return;
           }

           try{
              net_price_dbl   = new Double(net_price).doubleValue();
           }catch(Exception ex){
               ctl.rpt.report("error", "Invalid net price: " + net_price + strMsg);
              return;
           }

           //----------------------------------------------
           // Get the ADM docnumber of the bib record
           //----------------------------------------------
           long itemAdmDocNum = getAdm(ctl,oRddoDoc,new Hashtable());
           if(itemAdmDocNum == 0){
               ctl.rpt.report("error", "Unable to get Adm docnum" + strMsg);
               return;
           }


           //----------------------------------------------
           // Create an order
           //----------------------------------------------
           Order order = null;
           // createOrder reports its own error, so a null result just ends the record.
           if((order = createOrder(ctl, itemAdmDocNum, list_price, list_price_dbl, net_price_dbl)) == null){
              return;
           }

           //----------------------------------------------
           // Update the item
           //----------------------------------------------
           Item item = updateItem(ctl, itemAdmDocNum, order.order_number);
           if(item != null){

               //----------------------------------------------
               // Check for an existing hol record
               //----------------------------------------------
               Hol hol = new Hol(item);
               // An existing holding is reused; a new one is created only when none is found.
               String hol_docnum = getExistingHol(ctl, oRddoDoc, hol);
               if(hol_docnum == null){
                  hol_docnum = createHol(ctl, oRddoDoc, item);
               }

               //----------------------------------------------
               // Update Item with Hol doc number
               //----------------------------------------------
               if(hol_docnum != null){
                  linkItemToHol(ctl, item, hol_docnum);
               }

           }

           //----------------------------------------------
           // Check for a General Invoice Document
           //----------------------------------------------

           GenInvoice genInvoice = null;
           // A null result means the lookup or creation failed and was already reported, so no
           // invoice line is written for this order.
           if((genInvoice = getGenInvoice(ctl,invoice_number,invoice_date_long)) == null){
               return;
           }

           //----------------------------------------------
           // Create an Invoice doc
           //----------------------------------------------

           Invoice newInvoice = null;
           if((newInvoice = createInvoice(ctl,invoice_number,order)) == null){
               return;
           }

           //----------------------------------------------
           // Update the General Invoice
           //----------------------------------------------
           updateGenInvoice(ctl,genInvoice,newInvoice);
        }

    }finally{
      oRddoDoc.popState();
    }
  }

  /**
   * Each value comes from a fixed key; a missing key leaves that field null, and the null is then
   * written into the order or invoice.
   */
  public void auxiliaryParams(Control ctl, Hashtable hParam){

      strBudget        = (String)hParam.get("order.budget_number");
      strSublibrary    = (String)hParam.get("order.sub_library");
      strCollection    = (String)hParam.get("order.item_collection");
      strOrderStatus   = (String)hParam.get("order.order_status");
      strMaterial      = (String)hParam.get("order.material_type");
      strOrderNote     = (String)hParam.get("order.library_note");
      strMethodOfAcq   = (String)hParam.get("order.method_of_aquisition");
      strVendor        = (String)hParam.get("vendor.code");
      strObjectCode    = (String)hParam.get("invoice.object_code");

      if(cat.isDebugEnabled()){
         StringBuffer sb = new StringBuffer();
         sb.append("  strBudget       = " + strBudget      + '\n');
         sb.append("  strSublibrary   = " + strSublibrary  + '\n');
         sb.append("  strCollection   = " + strCollection  + '\n');
         sb.append("  strOrderStatus  = " + strOrderStatus + '\n');
         sb.append("  strMaterial     = " + strMaterial    + '\n');
         sb.append("  strOrderNote    = " + strOrderNote   + '\n');
         sb.append("  strMethodOfAcq  = " + strMethodOfAcq + '\n');
         sb.append("  strVendor       = " + strVendor      + '\n');
         sb.append("  strObjectCode   = " + strObjectCode  + '\n');
         cat.debug("auxiliary(): Order data configuration:\n" + sb.toString());
      }
      bConfigured = true;
  }

  /**
   * The local oVendor shadows the static field; the caller stores the result. Any exception during
   * the lookup is logged and turned into a null return.
   */
  public Vendor getVendor(Control ctl, String vendor){

      Vendor oVendor = new Vendor();
      try{
         oVendor.vendor_code = vendor;
         oVendor = ctl.aLoadToAdm.doVendor(JAlephApi.VENDOR_GET, oVendor);
         cat.debug("auxiliary(): Vendor:\n" + oVendor);

      }catch(Exception ex){
         oVendor = null;
         cat.error("auxiliary(): Error retrieving vendor information:\n" + ErrorHandling.getStackTrace(ex));
      }
     return oVendor;
  }

  /**
   * Looks up the general invoice by vendor code and invoice number. An AlephApplicationException
   * with error code 11 leads to creating one with default type, status and currency and the given
   * date. Because the failed GET never assigned its result, the vendor code and number set above
   * are kept for the NEW call. Any other error is rethrown to the outer catch and returns null.
   */
  public GenInvoice getGenInvoice(Control ctl, String invoice_number, long invoice_date_long){

      GenInvoice genInvoice = new GenInvoice();
      try{
          try{
              genInvoice.vendor_code    = strVendor;
              genInvoice.invoice_number = invoice_number;
              genInvoice = ctl.aLoadToAdm.doGenInvoice(JAlephApi.GENINVOICE_GET, genInvoice);
          }catch(AlephApplicationException ex){
             if(ex.lErrCode == 11){
               genInvoice.i_type              = "REG";
               genInvoice.i_credit_debit      = "D";
               genInvoice.i_currency         = "USD";
               genInvoice.i_status           = "REG";
               genInvoice.i_date             = invoice_date_long;
               genInvoice.i_currency_ratio    = "000000000000";
               genInvoice = ctl.aLoadToAdm.doGenInvoice(JAlephApi.GENINVOICE_NEW, genInvoice);
               // Counted only when a new general invoice is created, not when an existing one is
               // found.
               ctl.stats.nGenInvoicesWritten++;
               ctl.rpt.report("geninvoicecreated", genInvoice.toStringSummary());

             }else{
               throw ex;
             }
          }
      }catch(Exception ex){
         genInvoice = null;
         ctl.rpt.report("error", "Unable to get general invoice" + strMsg);
         cat.error("auxiliary(): Error retrieving getting general invoice:\n" + ErrorHandling.getStackTrace(ex));
      }
    return genInvoice;

  }
  /**
   * Takes the first "Seq." value from the item list for this ADM record and order and multiplies
   * it by ten to get the item sequence. Example: "1" becomes 1.0, then 10; "1.5" becomes 15. An
   * empty list throws, which is caught and returns null.
   */
  public Item updateItem(Control ctl, long itemAdmDocNum,String order_number){

      Item item = null;
      try{
          String adminck = ctl.aLoadToAdm.doItemsList(itemAdmDocNum, order_number).getColumn("Seq.")[0];
          double dbl_item_sequence = new Double(adminck).doubleValue();
          long   item_sequence   = new Double(dbl_item_sequence * 10).longValue();

          item = new Item();
          item.doc_number     = itemAdmDocNum;
          item.item_sequence  = item_sequence;
          // After this call, item is non-null. If the REPLACE below fails, null is returned, so
          // auxiliary makes no hol for an item whose call number was never stored.
          item = ctl.aLoadToAdm.doItem(JAlephApi.ITEM_GET, item);

          // Rebuilt from the control's default call-number parts in h, i, j order; if all three
          // are null the call number is an empty string. The call-number type is set only when the
          // h part is present.
          item.call_no = "";
          if(ctl.strDefCnumh != null){
            item.call_no += "$$h" + ctl.strDefCnumh;
            item.call_no_type = String.valueOf(ctl.chDefCnumType);
          }

          if(ctl.strDefCnumi!= null){
              item.call_no += "$$i" + ctl.strDefCnumi;
          }

          if(ctl.strDefCnumj!= null){
              item.call_no += "$$j" +  ctl.strDefCnumj;
          }

          item.item_process_status =   "IP";
          item = ctl.aLoadToAdm.doItem(JAlephApi.ITEM_UPDATE, item);

          String item_summary = item.toStringSummary();
          // The item is reported and counted both as a written item and as a default item.
          ctl.rpt.report("itemcreated", item_summary);
          ctl.stats.nItemsWritten++;

          ctl.rpt.report("defitemcreated", item_summary);
          ctl.stats.nDefItemsWritten++;

      }catch(Exception ex){
            ctl.rpt.report("error", "Error updating item: " + ex.getMessage());
            cat.error("auxiliary(): Error updating item:\n" + ErrorHandling.getStackTrace(ex));
            item = null;
      }

    return item;
  }


  /**
   * Left empty so the standard holding and item processing is skipped; auxiliary does this work
   * from the 980 field instead.
   */
  public void holding(Control ctl, AlephDoc oRddoDoc, Hashtable hParam){
    cat.debug("Not doing standard Hol or Item processing (Item may be created from 980)");


  }

  /**
   * Creates an order for the ADM record, reads it back, fills in prices, configured values and
   * vendor defaults, and then updates it. Both e_listed_price and e_local_price take the net
   * price, while unit and total prices take the list price text. Any failure up to the update
   * returns null. A failed arrival afterwards is only reported, and the order is still returned.
   */
  public Order createOrder(Control ctl, long itemAdmDocNum, String list_price, double list_price_dou, double net_price_dou){

      Order in_order = new Order();
      Order out_order = null;

      try{
          long order_sequence = ctl.aLoadToAdm.doCreateOrder(itemAdmDocNum,
                                                          "M",
                                                          "bna");

          in_order.doc_number = itemAdmDocNum;
          in_order.sequence   = order_sequence;
          in_order            = ctl.aLoadToAdm.doOrder(JAlephApi.ORDER_GET, in_order);


          in_order.unit_price = list_price;
          in_order.total_price = list_price;

          in_order.e_listed_price = net_price_dou;
          in_order.e_local_price = net_price_dou;
          in_order.no_units = 1;

          in_order.method_of_aquisition = strMethodOfAcq;
          in_order.order_status         = strOrderStatus;
          in_order.material_type        = strMaterial;
          in_order.sub_library          = strSublibrary;
          in_order.library_note         = strOrderNote;
          in_order.item_creation        = "Y";
          in_order.item_collection      = strCollection;
          in_order.budget_number        = strBudget;
          in_order.eda                  = 0;


          //------------------------------------------------------------------------
          // Obtained from getVendor
          //------------------------------------------------------------------------
          in_order.vendor_code            = oVendor.vendor_code;
          in_order.vendor_name            = oVendor.vendor_name;
          in_order.vendor_contact         = oVendor.vendor_contact_1;
          in_order.delivery_type          = oVendor.delivery_type_1;
          in_order.e_currency             = oVendor.currency_1;
          in_order.e_term_sign            = oVendor.terms_sign;
          in_order.e_term_percent         = oVendor.terms_percent;
          in_order.letter_type            = oVendor.ed_letter_type;
          in_order.order_delivery_type    = oVendor.default_order_delivery;


          // The send method follows the vendor's default delivery type: "LI" and "ED" each use
          // their own method, and any other value uses le_send_method. A null default throws here
          // and is caught, so no order is returned.
          if(oVendor.default_order_delivery.equals("LI")){
            in_order.send_method = oVendor.li_send_method;
          }else if(oVendor.default_order_delivery.equals("ED")){
            in_order.send_method = oVendor.ed_send_method;
          }else{
            in_order.send_method = oVendor.le_send_method;
          }


          cat.debug(in_order);
          out_order = ctl.aLoadToAdm.doOrder(JAlephApi.ORDER_UPDATE, in_order);

          cat.debug(out_order);
          ctl.rpt.report("ordercreated", out_order.toStringSummary());
          ctl.stats.nOrdersWritten++;

      }catch(Exception ex){
          out_order = null;
          cat.debug("Unable to create order:\n" + ErrorHandling.getStackTrace(ex));
          ctl.rpt.report("error", "Unable to create order: " + ex.getMessage() + strMsg);
          return out_order;
      }

      try{
          // Marks the whole order as arrived, using the order's unit count and its status date for
          // both the shipment and arrival dates.
          Arrival arrival = new Arrival();
          arrival.doc_number        = out_order.doc_number;
          arrival.sequence          = out_order.sequence;
          arrival.no_units_arrived  = out_order.no_units;
          arrival.shipment_date     = out_order.order_status_date;
          arrival.arrival_date      = out_order.order_status_date;
          arrival.complete          = "Y";
          ctl.aLoadToAdm.doArrival(JAlephApi.ARRIVAL_NEW, arrival);

      }catch(Exception ex){
          cat.debug("Unable to arrive order:\n" + ErrorHandling.getStackTrace(ex));
          ctl.rpt.report("error", "Unable to arrive order (" + out_order.toStringSummary() + "): " + ex.getMessage());
      }

    return out_order;
  }

  /**
   * Every invoice amount is copied from the order's e_listed_price, which createOrder filled with
   * the net price, for a single unit. A null return means the invoice was not created. A failed
   * budget transaction is only reported, and the invoice is still returned.
   */
  public Invoice createInvoice(Control ctl, String invoice_number, Order order){

      Invoice in_invoice = new Invoice();
      Invoice out_invoice = null;
      try{

         in_invoice.vendor_code       = strVendor;
         in_invoice.invoice_number    = invoice_number;
         in_invoice.i_currency        = "USD";
         in_invoice.i_object_code     = strObjectCode;
         in_invoice.complete          = "Y";
         in_invoice.i_listed_price    = order.e_listed_price;
         in_invoice.i_total_amount    = order.e_listed_price;
         in_invoice.i_net_amount      = order.e_listed_price;
         in_invoice.i_local_amount    = order.e_listed_price;
         in_invoice.doc_number        = order.doc_number;
         in_invoice.sequence          = order.sequence;
         in_invoice.i_no_units        = 1;

         out_invoice = ctl.aLoadToAdm.doInvoice(JAlephApi.INVOICE_NEW,in_invoice);
         ctl.rpt.report("invoicecreated", out_invoice.toStringSummary());
         ctl.stats.nInvoicesWritten++;

      }catch(Exception ex){
          out_invoice = null;
          cat.debug("Unable to create invoice:\n" + ErrorHandling.getStackTrace(ex));
          ctl.rpt.report("error", "Unable to create invoice: " + ex.getMessage() + strMsg);
          return out_invoice;
      }

      //Create Budget Transaction record
      try{
         // Uses the line number assigned when the invoice was created, so this must follow
         // INVOICE_NEW.
         ctl.aLoadToAdm.doBudgetTransaction(JAlephApi.BUDGETTRANSACTION_NEW, strVendor,invoice_number, out_invoice.line_number );
      }catch(Exception ex){
          cat.debug("Unable to create INV transaction:\n" + ErrorHandling.getStackTrace(ex));
          ctl.rpt.report("error", "Unable to create INV transaction (" + out_invoice.toStringSummary() + "): " + ex.getMessage() );
      }

      return out_invoice;
  }
  /**
   * The line's total is added to the general invoice, and its net amount is set equal to the new
   * total. Example: 25.00 plus 10.00 gives 35.00 for both. On failure the change stays in the
   * in-memory object and is only reported.
   */
  public void updateGenInvoice(Control ctl, GenInvoice genInvoice, Invoice invoice){

    try{
       //Add the line item amount to the general invoice totals
       genInvoice.i_total_amount += invoice.i_total_amount;
       genInvoice.i_net_amount = genInvoice.i_total_amount;
       ctl.aLoadToAdm.doGenInvoice(JAlephApi.GENINVOICE_UPDATE, genInvoice);

    }catch(Exception ex){
        ctl.rpt.report("error", "Unable to update general invoice with line item amount (" + invoice.toStringSummary() + "): " + ex.getMessage());
    }
  }


  /**
   * The first pass searches each 035 with blank indicators whose first subfield is $a starting
   * with "ocm", adding '?' to the query. The "pct" pass runs only when no "ocm" number was found
   * and uses the exact value. Hits are collected in a HashSet, so a record found by several
   * searches appears once, and the Vector follows the set's order rather than search order. The
   * flag records only that a number was present, not that anything matched.
   */
  public Vector match(Control oLD, AlephDoc oRddoAleph, Hashtable hParam) throws MatchException
  {  boolean oclcnum = false;
     HashSet set = new HashSet();
     oRddoAleph.pushState();
     try
     {
         while (oRddoAleph.nextFld("035")){
           if (oRddoAleph.getInd1() != ' ')
                continue;
           if (oRddoAleph.getInd2() != ' ')
                continue;
           // Only the first subfield of each 035 is checked, so an $a that is not first is never
           // used.
           if(oRddoAleph.nextSfld() && oRddoAleph.getId() == 'a'){
             if(oRddoAleph.getSfld().trim().startsWith("ocm")){
                 oclcnum = true;
                 cat.debug("match(): Incoming record: " + oRddoAleph.getSfld().trim());
                 String query = "035=" + oRddoAleph.getSfld().trim() + '?';
                 cat.debug("match(): Searching for matches: " + query);
                 matchSearch(oLD, oRddoAleph, hParam, query, set);
             }
           }
        }

        if(oclcnum == false){
          // Rewinds the field cursor, because the first pass left it past the last 035.
          oRddoAleph.resetFld();
          while (oRddoAleph.nextFld("035")){
            if (oRddoAleph.getInd1() != ' ')
                 continue;
            if (oRddoAleph.getInd2() != ' ')
                 continue;
            if(oRddoAleph.nextSfld() && oRddoAleph.getId() == 'a'){
              if(oRddoAleph.getSfld().trim().startsWith("pct")){
                  oclcnum = true;
                  cat.debug("match(): Incoming record: " + oRddoAleph.getSfld().trim());
                  String query = "035=" + oRddoAleph.getSfld().trim();
                  cat.debug("match(): Searching for matches: " + query);
                  matchSearch(oLD, oRddoAleph, hParam, query, set);
              }
            }
        }
      }

          Vector v = new Vector();
          java.util.Iterator iter = set.iterator();
          while(iter.hasNext())
             v.add(iter.next());

          // "missingoclcnum" is reported when neither pass found a usable number; the returned
          // Vector is then empty.
          if(oclcnum == false){
             oLD.rpt.report("missingoclcnum");
          }

          if(cat.isDebugEnabled())
            cat.debug("match(): Matching docs: " + v);
       return v;

     } finally
     { oRddoAleph.popState();
     }
  }



  /**
   * If the first leader has a 'K' at index 17, it is changed to '3' in place; the length check
   * stops shorter leaders from throwing.
   */
  public void init(Control ctl, AlephDoc oRddoDoc, Hashtable htparams){

          oRddoDoc.pushState();
          try{
               if(oRddoDoc.nextFld("LDR")){
                       StringBuffer ldr = new StringBuffer(oRddoDoc.getFld());
                       if(ldr.length() > 17 && ldr.charAt(17) == 'K'){
                           ldr.setCharAt(17, '3');
                           oRddoDoc.setFld(ldr.toString());
                       }
               }
          }finally
          { oRddoDoc.popState();
          }

  }
  /**
   * Creates an empty holding record, replaces any 852 fields with one built from the item, adds an
   * OWN field, and saves the record. Example: sub-library MAIN, collection STACK and call number
   * "$$hQA76" give "$$bMAIN$$cSTACK$$hQA76". The written counters rise right after creation, so a
   * later failure also counts the record as rejected, and the new id is still returned.
   */
  public String createHol(Control ctl, AlephDoc itemRddoDoc, Item item){
  	String newid = null;
        Hol hol = null;
        try{

          newid = ctl.aLoadToHol.doCreateHol(ctl.aLoadTo.getLibrary(), itemRddoDoc.strDocNum);
          cat.debug("New holding record: " + newid);
          ctl.stats.nHolsWritten++;
          ctl.stats.nDefHolsWritten++;
          ctl.stats.nRecHolsWritten++;


          AlephDoc oRddoAlephHol = ctl.aLoadToHol.doGetDoc(newid);

          // The state is saved and restored around the deletions so the cursor is back at its
          // earlier place before the new 852 is added.
          oRddoAlephHol.pushState();
          while(oRddoAlephHol.nextFld("852")){
               oRddoAlephHol.deleteFld();
          }
          oRddoAlephHol.popState();

          String fld852 = "$$b" + item.sub_library + "$$c" + item.collection + item.call_no;
          oRddoAlephHol.add("852",' ',' ', fld852);

          // Built from the 852 just added, before the OWN field is added. It is used only for the
          // location text in reports.
          oRddoAlephHol.lastFld("852");
          hol = new Hol(oRddoAlephHol);

         //------------------------------------------------------------
         // Add an ownership field except for campus INST_UN
         //------------------------------------------------------------
         if(ctl.nCampus != Control.INST_UN)
            oRddoAlephHol.add("OWN",' ',' ', "$$a" + Control.getCampus(ctl.nCampus) +"HOL");

          AlephDoc oRddoAlephHol_updated = Loader.updateRecord(ctl, ctl.aLoadToHol, oRddoAlephHol, ctl.conf.strLoadtoCatLevel, false);
          cat.debug("New Hol created:\n" + oRddoAlephHol_updated);

          String hol_summary = ctl.aLoadToHol.getLibrary() + ':' + oRddoAlephHol_updated.strDocNum + ' ' + hol.getLoc();
          ctl.rpt.report("holcreated", hol_summary);
          ctl.rpt.report("defholcreated", hol_summary);



      }catch(Exception ex){

          // hol is still null if the failure came before the new 852 was read, so the report then
          // carries an empty location.
          ctl.rpt.report("holnotcreated", hol == null ? "" : hol.getLoc());
          ctl.stats.nHolsRejected++;
          cat.error("Unable to create new holdings: " + ex.getMessage());

      }

      return newid;
  }

  /**
   * Makes up to ten link attempts. After each failure, including the last, it sleeps 2×i seconds:
   * 2, 4, up to 20, which is 110 seconds at most. An interrupted sleep is ignored.
   */
  public void linkItemToHol(Control ctl, Item item, String hol_docnum){
    //Retry with increasing delays
    boolean successful = false;
    for(int i = 1; i < 11 && successful == false;i++){
          try{
            ctl.aLoadToAdm.doLinkItemToHol(item.doc_number, item.item_sequence, AlephDoc.getLongDocNum(hol_docnum));
            cat.debug("Item linked to Hol");
            successful = true;
          }catch(Exception ex){
            cat.debug("Item not linked to Hol: " + ex.getMessage());
          }
          if(!successful){
             int nSecs = 2 * i;
             cat.debug("Sleeping " + nSecs + " seconds");
             try{Thread.sleep(nSecs * 1000);}catch(Exception es){};
          }

    }
    if(!successful){
      cat.error("Item not linked to Hol");
      ctl.rpt.report("itemnotlinked", item.toStringSummary());
    }
  }

  /**
   * The connection is reset on four of every five records: when nRecordsRead is 7 it is reset, and
   * when it is 10 it is not. The result is always false.
   */
  public boolean post(Control ctl, AlephDoc oRddoDoc, Hashtable hParam){
    if(ctl.stats.nRecordsRead % 5 != 0){
      cat.debug("Resetting connection to pc server (nRecordsRead=" + ctl.stats.nRecordsRead + ')');
      ctl.aLoadTo.reset();
    }
    return false;
  }
}
