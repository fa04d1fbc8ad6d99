/*
 * Checks that MarcDecoder reads one MARC record at a time from a byte stream and throws
 * EOFException once the stream is used up. It also checks that marc2dir turns a record into a
 * DataDir tree: a leader node, then each field, then the field's indicators and its subfields by
 * code.
 */
package edu.umd.lims.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.oclc.ber.DataDir;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class MarcDecoderTest {

  // leader, directory (001 and 852), fields, record terminator
  static final String RECORD = "00073nx  a2200049   4500"
      + "001000600000" + "852001700006" + "\u001e"
      + "id-01\u001e" + "01\u001fbMAIN\u001fhQA76\u001f8\u001e" + "\u001d";

  @Test
  void readsRecordsUntilEndOfStreamAndBuildsTheTree() throws Exception {
    // The stream holds two copies of the record back to back, so two reads succeed and the third
    // hits end of stream.
    ByteArrayInputStream in = new ByteArrayInputStream((RECORD + RECORD).getBytes("ISO-8859-1"));
    MarcDecoder marc = new MarcDecoder();
    marc.readRecord(in);
    assertEquals(RECORD, marc.stringData());
    marc.readRecord(in);
    assertThrows(EOFException.class, () -> marc.readRecord(in));

    DataDir dir = new DataDir(9, 2);
    assertTrue(MarcDecoder.marc2dir(marc.stringData(), dir, false));
    DataDir leader = dir.child();
    assertEquals(0, leader.fldid());
    // The leader node holds eight characters of the 24-character leader, as the assertion shows.
    assertEquals("nx  a   ", leader.stringData());
    DataDir f001 = leader.next();
    assertEquals("id-01", f001.stringData());
    DataDir f852 = f001.next();
    assertEquals(852, f852.fldid());
    // The first child of a data field holds its two indicators.
    assertEquals("01", f852.child().stringData());
    assertEquals("MAIN", f852.findNode(2).stringData());
    assertEquals("QA76", f852.findNode(8).stringData());
    assertEquals("", f852.findNode(35).stringData());

    // A string shorter than a full leader makes marc2dir return false rather than throw.
    assertFalse(MarcDecoder.marc2dir("00010nx  a", new DataDir(9, 2), false));
  }
}
