/*
 * Decodes dump blobs with this product id, using the same VPD record types and time split as the
 * E05 decoder. Log sense and dump pages both go to FixedLayoutDumpDecoder, and trace data adds
 * nothing. onRange does a shift-and-subtract division of the high:low value by 264000000, giving
 * seconds and a remainder counted in steps of 125.
 */
package town.dataserver.blobdecoder;

import java.util.LinkedList;

public class J1ABlobDecoder extends FibreDumpDecoder {
  J1ABlobDecoder(Blob b) {
    super(b);

    defaultProductId = "03592-J1A";
    nameOffset = 76;
    
    primaryVpdType = 0xd0d00011;
    primaryVpdCode = 0;
    backupVpdType = 0xd0d0001e;
    backupVpdCode = 1;
  }

  @Override
  void buildSubListFromLog(LinkedList subList, byte[] buf) {
    (new FixedLayoutDumpDecoder(blob, getSummaries())).buildSubListFromLogSense(subList, buf);
  }
  
  @Override
  void buildSubListFromTrace(LinkedList subList, byte[] buf, int offset) {
  }
  
  @Override
  void decodeFrameList(LinkedList tgtList, byte[] buf, int i) {
    (new FixedLayoutDumpDecoder(blob, getSummaries())).addDumpPageEntries(tgtList, buf, i);
  }
  
  @Override
  public void onRange(long high, long low, long tenthNano) {
    timeBaseTicks = tenthNano;
    long dividendHigh = high;
    long dividendLow = low;
    long quotient = 0;
    long remainder = 0;
    long shift = 0;
    long divisor = 264000000L;
    long tenthNanoBits = 33;
    // Each doubling of the divisor adds one division round and scales the remainder by 2, undone
    // when the remainder is shifted back. Doubling stops once bit 31 is set.
    while (divisor < dividendHigh && (divisor & 0x80000000) == 0) {
      tenthNanoBits++;
      shift++;
      divisor = divisor << 1;
    }
    // Bitwise long division of the 64-bit high:low value by the divisor
    while (tenthNanoBits != 0) {
      if (dividendHigh >= divisor) {
        quotient = (quotient << 1) + 1;
        dividendHigh = dividendHigh - divisor;
      } else {
        quotient <<= 1;
      }
      tenthNanoBits--;
      if (tenthNanoBits != 0) {
        // Only bit 31 of low is fed in each round, so just its low 32 bits take part.
        dividendHigh = (dividendHigh << 1) | ((dividendLow >> 31) & 1);
        dividendLow <<= 1;
      }
    }
    remainder = ((dividendHigh >> shift) / 33) * 125;
    subsecondTicks = remainder;
    timeOffsetSeconds = quotient;
  }
}
