package edu.umd.lims.fedora.api;

import org.apache.log4j.Logger;

/**
 * DisplayRule contains the information for metadata relating to the display 
 * of a divison of the metadata.
 * 
 * A divison refers to a grouping of fields for display purposes.  It is defined 
 * as an attribute in the field element of the collection's UMDM rules
 * declaration. 
 * 
 * @see edu.umd.lims.fedora.api.DOInfo
 */

public class DisplayRule
{

    /** for logging */
    private static Logger log = Logger.getLogger(DisplayRule.class);


    /** hold the division */
    private String strDiv;


    /** hold the style */
    private String strStyle;

    /**
     * Get Division
     */
    public String getDivision()
    {
        return strDiv;
    }


    /**
     * Set Division
     */
    public void setDivision(String strDiv)
    {
        this.strDiv = strDiv;
    }


    /**
     * Get Style
     */
    public String getStyle()
    {
        // A null style reads as display here, but toString prints a style only when one was set.
        if (strStyle != null) { 
            return strStyle; 
        } else {
            return "display";  // default case
        }
    }


    /**
     * Set Style
     */
    public void setStyle(String strStyle)
    {
        this.strStyle = strStyle;
    }





    /**
     * represent as a string 
     */
    public String toString()
    {
        // The division follows DIV with no separator; a null division prints as DIVnull.
        StringBuffer sb = new StringBuffer("DIV"+strDiv);

        if (strStyle != null) {
            sb.append("; STYLE="+strStyle);
        }

        return sb.toString();
    }


    public DisplayRule()
    {
        strDiv = null;
        strStyle = null;
    }


    public DisplayRule(String strDiv, String strStyle)
    {
        this.strDiv = strDiv;
        this.strStyle = strStyle;
    }

}
