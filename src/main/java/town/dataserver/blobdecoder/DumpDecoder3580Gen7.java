package town.dataserver.blobdecoder;

import town.dataserver.tools.DataFormat;

public class DumpDecoder3580Gen7 extends DumpDecoder3580Gen6 {

  DumpDecoder3580Gen7(Blob b) {
    super(b);
  }
  
  DumpDecoder3580Gen7(Blob b, DumpDecoderSymbols s) {
    this(b);
    symbols = s;
  }

  @Override
  void prepareBuffer(byte[] buf) {
    // Gen6 preparation runs first, so the clock and calibration values set below win over whatever
    // it set.
    super.prepareBuffer(buf);
    
    // Fall back to the default frequency when the stored value is out of range
    int freq = DataFormat.getValueAsIntMoto(buf, 0x110);
    // Accepted range is 390 to 410 MHz; for example, a stored 0 becomes 400 MHz.
    if (freq < 390000000 || freq > 410000000) {
      freq = 400000000;
    } 
    timeBase.configure(freq, true, false);
    
    chnCalOffset = 0x48;
    chnCalLength = 162;
  }

}
