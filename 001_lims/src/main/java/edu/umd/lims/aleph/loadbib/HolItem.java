/*
 * Plain holder for one item's barcode, status, material type, notes, copy id and IPS value, all
 * starting as empty strings rather than null.
 */
package edu.umd.lims.aleph.loadbib;

class HolItem {

    String strBarcode;
    String strItemStatus;
    String strMaterialType;
    String strPublicNote;
    String strNonPublicNote;

    String strCopyId;
    String strIPS;

    private final void initFields() {
        strBarcode = "";
        strItemStatus = "";
        strMaterialType = "";
        strPublicNote = "";
        strNonPublicNote = "";

        strCopyId = "";
        strIPS = "";
    }


    HolItem() {
        initFields();
    }

}
