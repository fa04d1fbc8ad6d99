package edu.umd.lims.util;

/**
 * The ability to represent one directory item.
 *
 */
class DIRECTORY {

  int tag;
  int length;
  int offset; 

  /**
   * Constructs and parses the content of the directory item.
   *
   * @param s String used to parse
   * @param begin the begin offset of the directory item
   */
  DIRECTORY(String s, int begin) {
    // a record separator ends the directory
    if (s.charAt(begin) == '\u001e')
      {
        tag = -1;
        return;
      }
    tag = Integer.parseInt(s.substring(begin,begin+3));
    length = Integer.parseInt(s.substring(begin+3,begin+7));
    offset = Integer.parseInt(s.substring(begin+7,begin+12));
  }
}
