/*
 * Reads MARC records through one AlephDoc and writes them through a second, taking the MARC type,
 * input file, output file and a source label from the four arguments. The input record is changed
 * in place and written again once per 049 field, so a record without any 049 produces no output.
 * Output document numbers count written records, not read ones. Both counts are logged at the end.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.util.ErrorHandling;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Converts a Marcive file by moving its 049 fields out, stamping each record
 * with a 950 field, and writing one record per 049 field.
 */
public class MarciveConvert {

    static Category cat = 
        Category.getInstance(MarciveConvert.class.getName());

    public MarciveConvert() {
    }


    public static void main (String args[]) throws IOException {
        AlephDoc objDocOut;
        AlephDoc objDocIn;

        long cntInput = 0;
        long cntOutput = 0;

        ErrorHandling.setDefaultLogging();

        String marcType = args[0];
        String strInFile = args[1];
        String strOutFile = args[2];
        String strSrs = args[3];

        FileInputStream fis = new FileInputStream(strInFile);

        objDocIn = new AlephDoc();
        objDocIn.setInputStreamMarc(marcType, fis);

        FileOutputStream fos = new FileOutputStream(strOutFile);
        objDocOut = new AlephDoc();
        objDocOut.setOutputStream(fos);

        while (objDocIn.readRecord()) {
            ++cntInput;

            // Position of the first 049 field, captured before that field is deleted so the saved
            // fields can be put back at the same spot.
            int index = -1;

            objDocIn.resetFld();

            Vector vctInfld049 = new Vector();

            // Each 049 is saved by its raw data and then deleted, so the record has no 049 left
            // when the 950 is added.
            while (objDocIn.nextFld("049")) {
                vctInfld049.add(objDocIn.strRawData);

                if (index == -1) {
                    index = objDocIn.getIndex();
                }
                objDocIn.deleteFld();
            }

            // The 950 carries the source label and a loader timestamp in $$a and the current time
            // in milliseconds in $$x. It is added once per input record, so every output record
            // made from that input shares the same 950.
            objDocIn.add("950", ' ', ' ', "$$a" + "MARCIVE " + strSrs + Loader.getTimeStamp() + "$$x" + Long.toString((new Date()).getTime()));


            for (int ii = 0; ii < vctInfld049.size(); ++ii) {

                // The first saved 049 is inserted at the captured position, and each later one
                // overwrites that same slot. So each written record holds one 049, taken in input
                // order.
                if (ii == 0) {
                    objDocIn.insertElementAt((String)(vctInfld049.elementAt(ii)), index);
                }
                else {
                    objDocIn.setElementAt(vctInfld049.elementAt(ii), index);
                }
                // For example, the third output record gets getStringDocNum(3) even when it comes
                // from the first input record.
                objDocOut.strDocNum = AlephDoc.getStringDocNum(cntOutput + 1);

                objDocOut.writeRecord(objDocIn);
                ++cntOutput;
            }
        }

        objDocIn.closeInputStream();
        objDocOut.closeOutputStream();

        fis.close();
        fos.close();

        cat.info(
            "Records read:    " + cntInput + "\n" +
            "Records written: " + cntOutput);
    }
}
