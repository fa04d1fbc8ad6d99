/*
 * Stand-in for the com.bpeters.marc MARC library (see Record): a subfield, code and data.
 */
package com.bpeters.marc;

public class Subfield {

  private char identifier;
  private char[] data = new char[0];

  public char getIdentifier() {
    return identifier;
  }

  public void setIdentifier(char identifier) {
    this.identifier = identifier;
  }

  public char[] getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data.toCharArray();
  }
}
