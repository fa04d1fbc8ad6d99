/*
 * Stand-in for the com.bpeters.marc MARC library (see Record): the 24-character leader of an
 * ISO 2709 record, set position by position.
 */
package com.bpeters.marc;

public class Leader {

  private int recordLength;
  private char recordStatus = ' ';
  private char typeOfRecord = ' ';
  private char[] implDefined1 = {' ', ' '};
  private char charCodingScheme = ' ';
  private char indicatorCount = '2';
  private char subfieldCodeLength = '2';
  private int baseAddressOfData;
  private char[] implDefined2 = {' ', ' ', ' '};
  private char[] entryMap = {'4', '5', '0', '0'};

  public void setRecordLength(int n) { recordLength = n; }
  public void setRecordStatus(char c) { recordStatus = c; }
  public void setTypeOfRecord(char c) { typeOfRecord = c; }
  public void setImplDefined1(char[] c) { implDefined1 = c; }
  public void setCharCodingScheme(char c) { charCodingScheme = c; }
  public void setIndicatorCount(char c) { indicatorCount = c; }
  public void setSubfieldCodeLength(char c) { subfieldCodeLength = c; }
  public void setBaseAddressOfData(int n) { baseAddressOfData = n; }
  public void setImplDefined2(char[] c) { implDefined2 = c; }
  public void setEntryMap(char[] c) { entryMap = c; }

  /** the leader as it stands at the head of an ISO 2709 record */
  public String getSerializedForm() {
    return String.format("%05d", recordLength) + recordStatus + typeOfRecord
        + new String(implDefined1) + charCodingScheme + indicatorCount + subfieldCodeLength
        + String.format("%05d", baseAddressOfData) + new String(implDefined2)
        + new String(entryMap);
  }
}
