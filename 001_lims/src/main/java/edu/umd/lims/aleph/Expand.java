/*
 * Pairs strParam with strLong as two public fields set by the constructor.
 */
package edu.umd.lims.aleph;

public class Expand
{

    public Expand(String strParam, String strLong)
    {
        this.strParam = strParam;
        this.strLong = strLong;
    }

    public String strParam;
    public String strLong;
}
