/*
 * Overrides getExistingHols from Ongoing; this override returns null on every call.
 */
package edu.umd.lims.aleph.loadbib;

public class Test extends Ongoing {


    public Hol[] getExistingHols(Control control, long[] lBibs) {

        Hol hol = new Hol();

        hol.strDocNum = "xx";
        hol.str852 = "yy";

        return null; 

    }
}
