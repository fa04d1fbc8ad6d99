package edu.umd.lims.aleph;

/**
 * Holds only an Aleph document number; toString shows it as "strDocNum=...".
 */
public class BriefList {

        /**
         * Aleph docnum
         */
        public String strDocNum;

        /**
         * Constructor
         * @param strDocNumNew new Aleph docnum
         */
        public BriefList(String strDocNumNew) {
                strDocNum = strDocNumNew;
        }

        /**
         * Basic object stringification
         * @return stringified object
         */
        public String toString() {
                return "strDocNum=" + strDocNum;
        }
}
