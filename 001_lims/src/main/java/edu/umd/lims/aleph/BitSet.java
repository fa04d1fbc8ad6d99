package edu.umd.lims.aleph;

/**
 * java.util.BitSet with methods for reading byte-packed bit sets.
 * Bits are read from the most significant bit of each byte downwards.
 */
public class BitSet extends java.util.BitSet {

  /**
   * mask for uncompressing bits
   */
  public static byte[] bMask = {
      (byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10,
      (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01};

  /**
   * Uncompress input bit set.
   * A set flag bit is followed by 8 literal bits; a clear flag bit
   * stands for 8 unset bits.
   * @param b bit set
   */
  public void uncompressZ(byte[] b) {
        // Starts from an empty set, so bits from an earlier call never remain.
        clear();
        int nElem = 0, nBit = 0, nMatchSet = 0;
        while (nElem < b.length) {
          // Example: bytes 0x80 0x80 give a set flag followed by the literal bits 0000000 1, so
          // only bit 7 is set. The seven clear flags after that each skip 8 bits.
          if ((b[nElem] & bMask[nBit]) != 0) {
            for (int nBitmask = 0; nBitmask < 8; nBitmask++) {
              if ((++nBit) == 8) {
                nElem++;
                nBit = 0;
              }
              if ((b[nElem] & bMask[nBit]) != 0) {
                set(nMatchSet);
              }
              nMatchSet++;
            }
          } else {
            nMatchSet += 8;
          }
          if ((++nBit) == 8) {
            nElem++;
            nBit = 0;
          }
        }
  }
  
  /**
   * Logically ORs the specified packed bits with the BitSet.
   * This performs the logical OR for each bit contained in the bit sets.
   * @param b a bit set to be ORed with this set
   */
  public void or(byte[] b) {
        // Bit n is taken from bit n%8 of byte n/8, counting from the high bit; byte 0x40 sets bit
        // 1. Bits already set are kept.
        int nElem = 0, nBit = 0, nMatchSet = 0;
        while (nElem < b.length) {
          if ((b[nElem] & bMask[nBit]) != 0) {
            set(nMatchSet);
          }
          nMatchSet++;
          if ((++nBit) == 8) {
            nElem++;
            nBit = 0;
          }
        }
  }
}
