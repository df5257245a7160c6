/*
 * Decodes dump blobs with this product id. The constructor sets the name offset and the primary
 * and backup VPD record types. Log sense and dump pages go to helper decoders, and trace data adds
 * nothing. onRange divides a raw 64-bit time value into seconds and a sub-second part.
 */
package town.dataserver.blobdecoder;

import java.util.LinkedList;

public class E05BlobDecoder extends FibreDumpDecoder {
  E05BlobDecoder(Blob b) {
    super(b);
    
    nameOffset=76;
    defaultProductId="03592E05";
    
    primaryVpdType=0xd0d00011;
    primaryVpdCode=0;
    backupVpdType=0xd0d0001e;
    backupVpdCode=1;
  }
  @Override
  void buildSubListFromLog(LinkedList subList, byte[] buf) {
    (new FixedLayoutDumpDecoder(blob, getSummaries())).buildSubListFromLogSense(subList, buf);
  }

  @Override
  void decodeFrameList(LinkedList tgtList, byte[] buf, int i) {
    (new LogPageDumpDecoder(blob)).addDumpPageEntries(tgtList, buf, i);
  }

  @Override
  void buildSubListFromTrace(LinkedList subList, byte[] buf, int offset) {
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
    // Each doubling of the divisor, while it is below the high word and bit 31 is clear, adds one
    // division round and scales the final remainder by 2, which is undone below.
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
        dividendHigh = (dividendHigh << 1) | ((dividendLow >> 31) & 1);
        dividendLow <<= 1;
      }
    }
    // 264000000 is 33 × 8000000, so remainder / 33 * 125 counts in steps of 125. With high 0 and
    // low 792000066, the quotient is 3 and the remainder 66 becomes 250.
    remainder = ((dividendHigh >> shift) / 33) * 125;
    subsecondTicks = remainder;
    timeOffsetSeconds = quotient;
  }
}
