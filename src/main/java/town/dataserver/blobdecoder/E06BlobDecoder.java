/*
 * Decodes dump blobs with this product id. Dump frames and trace data both walk the same chain of
 * packets after a 40-byte header; each packet gives its length, its type and the distance to the
 * next. Frames become blob entries keyed by type, while the trace keeps only the first packet of
 * type 0x201. onRange copies the seconds and sub-second split from a Divider built with 3 and the
 * blob frequency.
 */
package town.dataserver.blobdecoder;

import java.util.LinkedList;

import town.dataserver.blobdecoder.records.Divider;
import town.dataserver.tools.DataFormat;

public class E06BlobDecoder extends FibreDumpDecoder {
  private Divider tickDivider;

  E06BlobDecoder(Blob b) {
    super(b);
    nameOffset = 76;
    defaultProductId = "03592E06";
    primaryVpdType = 0xd0d00011;
    primaryVpdCode = 0;
    backupVpdType = 0xd0d0001e;
    backupVpdCode = 1;
    tickDivider = new Divider(3, blob.frequency);
  }

  @Override
  void buildSubListFromLog(LinkedList subList, byte[] buf) {
    (new FixedLayoutDumpDecoder(blob, getSummaries())).buildSubListFromLogSense(subList, buf);
  }

  @Override
  public void decodeFrameList(LinkedList tgtList, byte[] buf, int i) {
    try {
      // Walk the chained packets that follow the 40-byte header
      i += 40;
      int len;
      int nextOffset;
      do {
        len = DataFormat.getValueAsShortMoto(buf, i);
        int type = DataFormat.getValueAsShortMoto(buf, i+4);
        nextOffset = DataFormat.getValueAsShortMoto(buf, i+12);
        // A packet that claims to run past the buffer is clipped to the bytes that are left.
        if (i + len > buf.length) {
          len = buf.length - i;
        }
        addBlobEntry(tgtList, buf, i, len, 0xc0030101, type);
        // Type 0x10D packets also give a type 4 entry over the whole packet. When the packet is
        // longer than 552 bytes, they give a type 7 entry for the bytes after offset 552.
        if (type == 0x10D) {
          addBlobEntry(tgtList, buf, i, len, 0xc0020101, 4);
          if (len > 504 + 32 + 16) {
            addBlobEntry(tgtList, buf, i + 504 + 48, len - 504 - 48, 0xc0020101, 7);
          }
        }
        // A zero length or zero next offset ends the walk, since either would revisit the same
        // packet.
        i += nextOffset;
      } while (i < buf.length && len != 0 && nextOffset != 0);
    } catch (Exception e) {
      // A read that fails ends the walk, and the entries already added are kept.
      return;
    }
  }

  @Override
  void buildSubListFromTrace(LinkedList subList, byte[] buf, int i) {
    try {
      // Walk the chained packets that follow the 40-byte header
      i += 40;
      int len;
      int nextOffset;
      do {
        len = DataFormat.getValueAsShortMoto(buf, i);
        int type = DataFormat.getValueAsShortMoto(buf, i+4);
        nextOffset = DataFormat.getValueAsShortMoto(buf, i+12);
        if (type == 0x201) {
          addBlobEntry(subList, buf, i, len, 0xc0030201, type);
          return;
        }
        i += nextOffset;
      } while (i < buf.length && len != 0 && nextOffset != 0);
    } catch (Exception e) {
      return;
    }
  }

  @Override
  public void onRange(long high, long low, long tenthNano) {
    tickDivider.divide(high, low);
    timeOffsetSeconds = tickDivider.quotient;
    subsecondTicks = tickDivider.remainder;
  }

}
