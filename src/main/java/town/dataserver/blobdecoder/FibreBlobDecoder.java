/*
 * Decodes a fibre-flavour drive dump blob into events and raw blob entries. decodeFrameList walks
 * a chain of named fields that starts 40 bytes into the blob. Fields named in vpdTypes are
 * rendered into one VPD event of parallel code and value lists, and recognised binary sections are
 * handed to addBlobEntry with fixed ids and versions. Other overrides decode a fibre event log, a
 * FID error log, shared-memory counters and mode sense pages. buildHeaderEvent reads values back
 * from events already in the sub-list and packs them into a SlotTable, so it only finds what
 * earlier decoding has put there.
 */
package town.dataserver.blobdecoder;

import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.records.DumpTime;
import town.dataserver.blobdecoder.records.NameDecoder;
import town.dataserver.blobdecoder.records.RecordHeader;
import town.dataserver.blobdecoder.records.RecordTable;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

/**
 * Shares base-decoder state such as symbols, timeSince1970 and tickDivider; setTimestamp writes
 * timeOffsetSeconds and subsecondTicks, which buildHeaderEvent reads straight afterwards.
 */
public class FibreBlobDecoder extends VpdBlobDecoder {
  /**
   * Type tags held in vpdTypes; decodeFrameList switches on their int values, so 1, 2 and 3 must
   * stay in step with its cases 1, 2 and 3.
   */
  static final Integer STRING_TYPE = new Integer(1);

  static final Integer UNSIGNED_TYPE = new Integer(2);

  static final Integer BINARY_TYPE = new Integer(3);

  static final int PAD_TYPE = 4;

  /**
   * Maps a trimmed field name to its type tag; only names present here become VPD rows, and
   * matching is exact and case-sensitive.
   */
  HashMap vpdTypes;

  FibreBlobDecoder(Blob blob) {
    super(blob);

    // Inherited layout settings used by the base decoder; the primary and backup VPD entries share
    // one type and differ only by code, 2 versus 3.
    nameOffset = 76;
    defaultProductId = "03592E08";

    primaryVpdType = -791674849;
    primaryVpdCode = 2;
    backupVpdType = -791674849;
    backupVpdCode = 3;

    vpdTypes = new HashMap();
    vpdTypes.put("version_major", UNSIGNED_TYPE);
    vpdTypes.put("version_minor", UNSIGNED_TYPE);
    vpdTypes.put("product_id", STRING_TYPE);
    vpdTypes.put("type_number", STRING_TYPE);
    vpdTypes.put("model_number", STRING_TYPE);
    vpdTypes.put("hw_level", UNSIGNED_TYPE);
    vpdTypes.put("mfg_name", STRING_TYPE);
    vpdTypes.put("mfg_date", STRING_TYPE);
    vpdTypes.put("mfg_plant", STRING_TYPE);
    vpdTypes.put("can_sn", STRING_TYPE);
    vpdTypes.put("can_pn", STRING_TYPE);
    vpdTypes.put("can_ec", STRING_TYPE);
    vpdTypes.put("card_sn", STRING_TYPE);
    vpdTypes.put("card_pn", STRING_TYPE);
    vpdTypes.put("card_ec", STRING_TYPE);
    vpdTypes.put("deck_pn", STRING_TYPE);
    vpdTypes.put("deck_ec", STRING_TYPE);
    vpdTypes.put("deck_sn", STRING_TYPE);
    vpdTypes.put("head_pn", STRING_TYPE);
    vpdTypes.put("head_ec", STRING_TYPE);
    vpdTypes.put("head_sn", STRING_TYPE);
    vpdTypes.put("mca_pn", STRING_TYPE);
    vpdTypes.put("mca_ec", STRING_TYPE);
    vpdTypes.put("mca_sn", STRING_TYPE);
    vpdTypes.put("drive_pn", STRING_TYPE);
    vpdTypes.put("drive_ec", STRING_TYPE);
    vpdTypes.put("drive_sn", STRING_TYPE);
    vpdTypes.put("fru_pn", STRING_TYPE);
    vpdTypes.put("current_language", UNSIGNED_TYPE);
    vpdTypes.put("sense_identifier", UNSIGNED_TYPE);
    vpdTypes.put("machine_features", BINARY_TYPE);
    vpdTypes.put("load_id", BINARY_TYPE);
    vpdTypes.put("ru_name", STRING_TYPE);
    vpdTypes.put("fc_port", UNSIGNED_TYPE);
    vpdTypes.put("mfg_wwid", BINARY_TYPE);
    vpdTypes.put("wwn_algorithm", UNSIGNED_TYPE);
    vpdTypes.put("wwnn_0", BINARY_TYPE);
    vpdTypes.put("wwnn_1", BINARY_TYPE);
    vpdTypes.put("wwpn_0", BINARY_TYPE);
    vpdTypes.put("wwpn_1", BINARY_TYPE);
    vpdTypes.put("lib_scsi_addr", UNSIGNED_TYPE);
    vpdTypes.put("lib_rs422_addr", UNSIGNED_TYPE);
    vpdTypes.put("lib_feature_addr", BINARY_TYPE);
    vpdTypes.put("lib_machine_type", STRING_TYPE);
    vpdTypes.put("lib_model_num", STRING_TYPE);
    vpdTypes.put("lib_ucode_level", STRING_TYPE);
    vpdTypes.put("lib_manuf_plant", STRING_TYPE);
    vpdTypes.put("lib_serial_num", STRING_TYPE);
    vpdTypes.put("lib_drive_address", UNSIGNED_TYPE);
    vpdTypes.put("lib_fru_pn", STRING_TYPE);
    vpdTypes.put("lib_input_sn", STRING_TYPE);
    vpdTypes.put("oem_flag", UNSIGNED_TYPE);
    vpdTypes.put("oem_vendor_id", STRING_TYPE);
    vpdTypes.put("oem_product_id", STRING_TYPE);
    vpdTypes.put("time_stamp_sec", TYPE_TIME);
    vpdTypes.put("time_stamp_nsec", UNSIGNED_TYPE);
    vpdTypes.put("time_stamp_life", TYPE_TIME_ZERO);
    vpdTypes.put("power_on_count", UNSIGNED_TYPE);
    vpdTypes.put("vpd_update_count", UNSIGNED_TYPE);
    vpdTypes.put("timestamp_lib_sec", UNSIGNED_TYPE);
    vpdTypes.put("timestamp_lib_nsec", UNSIGNED_TYPE);
    vpdTypes.put("lib_input_sn_1", STRING_TYPE);

    // Prepares the divider that setTimestamp uses, tied to this blob's frequency.
    tickDivider.configure(5, this.blob.frequency);
  }

  @Override
  void buildSubListFromLog(LinkedList blobList, byte[] blob) {
    // Log-sense parsing is delegated to a PadRetryDumpDecoder built with this decoder's symbols
    // and summaries, so its entries land in the same blobList.
    DumpDecoderSymbols newSyms = getSymbols();
    PadRetryDumpDecoder decoder = new PadRetryDumpDecoder(this.blob, newSyms, getSummaries());

    decoder.buildSubListFromLogSense(blobList, blob);
  }

  @Override
  void decodeVpd(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId, int blobVersion) {
  }

  @Override
  void decodeFrameList(LinkedList subList, byte[] blob, int start) {
    //Remove any existing VPD event
    Event foundEvent = null;
    // Only the first event whose trimmed name equals VPD, ignoring case, is removed; the break
    // stops the loop before the shifted indices are read again.
    for (int i = 0; i < subList.size(); i++) {
      Event event = (Event)subList.get(i);
      if (event.getEventName().trim().equalsIgnoreCase("VPD")) {
        subList.remove(event);
        break;
      }
    }

    int loc = 40;

    // The new VPD event gets its tree index from the list size before it is inserted, and it is
    // placed at the front of the list.
    Event event = new Event(this);
    EventElement code = new EventElement("PARAM CODE");
    EventElement value = new EventElement("PARAM VALUE");

    event.setEventName("VPD");
    event.addEventElement(code);
    event.addEventElement(value);
    event.setEventTreeIndex(subList.size());
    event.setRepeatOffset(0);
    subList.addFirst(event);

    // Field layout, with n as the name length: the name length sits at loc+12 and the name at
    // loc+16; after the name come the skip length at loc+20+n, the element size at loc+28+n, the
    // element count at loc+32+n and the data at loc+36+n. For loc 40 and n 8, the data starts at
    // 84.
    for (loc = 40; loc < blob.length; ) {
      int tableSize = 12;

      int efnameLen = DataFormat.getValueAsIntMoto(blob, loc + 12);
      // Trimming removes padding, so padded names still match the vpdTypes keys and the literal
      // names below.
      String efname = new String(blob, loc + 16, efnameLen).trim();
      int efntype = DataFormat.getValueAsIntMoto(blob, loc + tableSize + efnameLen + 8);
      int efdataLen = DataFormat.getValueAsIntMoto(blob, loc + tableSize + efnameLen + 20);
      int efdataType = DataFormat.getValueAsIntMoto(blob, loc + tableSize + efnameLen + 16);
      boolean valid = false;

      // Each recognised field adds exactly one entry to both code and value, which keeps the two
      // lists aligned by index; a tag with no case leaves the value as an empty string.
      if (vpdTypes.containsKey(efname)) {
        Integer type = (Integer)vpdTypes.get(efname);
        String sValue = "";

        switch (type.intValue()) {
          case 1: //string
            sValue = DataFormat.getVARSTR(blob, 24 + loc + tableSize + efnameLen,
                efdataLen);
            break;
          case 2: //unsigned

            sValue = DataFormat.getUnsignedLONGMoto(blob, 24 + loc + tableSize + efnameLen,
                efdataLen);
            break;
          case 3:
            sValue = DataFormat.getBINARY(blob, 24 + loc + tableSize + efnameLen,
                efdataLen);
            break;
          // Both time tags decode the same bytes; case 5 offsets them by timeSince1970, while case
          // 6 uses a zero base.
          case 5:
            sValue = DataFormat.getValueAsLtoTime(blob, 24 + loc + tableSize + efnameLen,
                timeSince1970);
            break;
          case 6:
            sValue = DataFormat.getValueAsLtoTime(blob, 24 + loc + tableSize + efnameLen,
                0L);
            break;
        }

        code.addToList(efname);
        value.addToList(sValue);
      }

      // These three exact names each copy efdataType * efdataLen bytes from the data start into a
      // raw entry that shares one id and differs by version (266, 267, 265); for example, size 4
      // and count 100 give 400 bytes.
      if (efname.compareTo("eng_log_data") == 0) {
        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen,
                     efdataType * efdataLen,
                     -1073544959,
                     266);
      }

      if (efname.compareTo("scsi_error_log_data") == 0) {
        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen,
                     efdataType * efdataLen,
                     -1073544959,
                     267);
      }

      if (efname.compareTo("update_history_data") == 0) {
        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen,
                     efdataType * efdataLen,
                     -1073544959,
                     265);
      }

      // Matches by substring; when such a field is reached, all four parts are fetched by name
      // from the whole blob and joined in the order fwd, rev, srv_l, srv_r. If any part is
      // missing, no entry is added.
      if (efname.indexOf("mr_res_dat_fwd") != -1) {
        byte[] mr_res_dat_fwd = extractEntryBytes(blob , "mr_res_dat_fwd");
        byte[] mr_res_dat_rev = extractEntryBytes(blob , "mr_res_dat_rev");
        byte[] hr_res_srv_l = extractEntryBytes(blob , "mr_res_srv_l");
        byte[] hr_res_srv_r = extractEntryBytes(blob , "mr_res_srv_r");
        if(mr_res_dat_fwd != null   &&  mr_res_dat_rev !=null && hr_res_srv_l != null && hr_res_srv_r != null){
          // Parts of 100, 100, 50 and 50 bytes give a 300-byte array, copied at offsets 0, 100,
          // 200 and 250.
          byte[] mr_res = new byte[mr_res_dat_fwd.length + mr_res_dat_rev.length + hr_res_srv_l.length + hr_res_srv_r.length];
          int offset = 0;
          System.arraycopy(mr_res_dat_fwd , 0,mr_res , offset , mr_res_dat_fwd.length);
          offset = offset + mr_res_dat_fwd.length;
          System.arraycopy(mr_res_dat_rev , 0,mr_res , offset , mr_res_dat_rev.length);
          offset = offset + mr_res_dat_rev.length;
          System.arraycopy(hr_res_srv_l , 0,mr_res , offset , hr_res_srv_l.length);
          offset = offset + hr_res_srv_l.length;
          System.arraycopy(hr_res_srv_r , 0,mr_res , offset , hr_res_srv_r.length);

          addBlobEntry(subList, mr_res,
                       0,
                       mr_res.length,
                       -1073544959,
                       259);

        }
      }

      // Calibration data is a fixed 288 bytes starting 14 bytes past the name's end, 10 bytes
      // before where other fields' data begins. For loc 40 and n 12, it starts at 78.
      if (efname.indexOf("chn_cal_data") != -1) {
        addBlobEntry(subList, blob,
                     14 + loc + tableSize + efnameLen,
                     288,
                     -1073544959,
                     513);
      }

      // The offset passed is 4 bytes before the data. efdataType lands in addFidErrorLog's
      // loop-count parameter and efdataLen in its stride parameter.
      if (efname.indexOf("fid_log_data") != -1) {
        addFidErrorLog(subList, blob,
          24 + loc + tableSize + efnameLen - 4, efdataType, efdataLen);
      }

      // One field is split into three entries. The first starts 2 bytes into the data and is
      // size+8 long; the second starts at 0x488 (1160) and is size-542 long. The third starts at
      // 0xa28-38 (2562) and runs to the blob's end: with data at 100 and a blob of 4000 bytes, it
      // covers 2662 to 3999.
      if (efname.compareTo("sars_param") == 0) {
        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen + 2,
                     efdataType * efdataLen + 8,
                     -1073610495,
                     4);

        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen + 0x488,
                     efdataType * efdataLen - 504 - 38,
                     -1073610495,
                     7);

        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen + 0xa28 - 38,
                     blob.length - (loc + tableSize + efnameLen + 24 + 0xa28 - 38),
                     -1073544959,
                     269);
      }

      // Unlike the fields above, the length here is the element count alone, not multiplied by the
      // element size.
      if (efname.indexOf("hardware_sars") != -1) {
        addBlobEntry(subList, blob,
                     24 + loc + tableSize + efnameLen,
                     efdataLen,
                     -791674863,
                     256);
      }

      // Next field starts after the 12-byte table, the name, 16 further bytes and the skip length;
      // with n 8 and skip 24, loc moves from 40 to 100.
      int fjumpLen = tableSize + efnameLen + 16 + efntype;
      loc += fjumpLen;
    }

  }

  @Override
  void buildSubListFromTrace(LinkedList blobList, byte[] blob, int start) {
    // Walks the same field chain as decodeFrameList but extracts only the calibration data, under
    // a different id with the same version 513.
    for (int loc = 40; loc < blob.length; ) {
      int tableSize = 12;

      int efnameLen = DataFormat.getValueAsIntMoto(blob, loc + 12);
      String efname = new String(blob, loc + 16, efnameLen).trim();
      int efntype = DataFormat.getValueAsIntMoto(blob, loc + tableSize + efnameLen + 8);

      if (efname.indexOf("chn_cal_data") != -1) {
        addBlobEntry(blobList, blob, 14 + loc + tableSize + efnameLen, 288, -1073544703, 513);
      }

      loc += tableSize + efnameLen + 16 + efntype;
    }
  }

  /* Decodes a fibre channel event log; when data follows the event area it is
     moved to just behind the 40-byte header before the whole log is added. */
  @Override
  public void decodeFibreFrames(LinkedList blobList, byte[] blob, int start, int length, int blobId, int blobVersion) {
    // Header integers at 24, 28 and 32; if the available-event count is below the slot count, a
    // failed summary is recorded and nothing is added.
    int total_events_avail = DataFormat.getValueAsIntMoto(blob, 24);
    int event_len = DataFormat.getValueAsIntMoto(blob, 28);
    int event_size = DataFormat.getValueAsIntMoto(blob, 32);

    if (total_events_avail < event_size) {
      addSummary(DumpEntry.LABEL_DECODING_BINARY,
                 DumpEntry.STATUS_FAILED,
                 "decodeLibMsg structure invalid");
      System.out.println("decodeLibMsg() ");
      return;
    }

    // Event slots begin after the 40-byte header. With start 0, event_len 64 and event_size 10,
    // index is 40 + 640 = 680.
    int foffset = 12 + 28 + start;
    int index = foffset + (event_size * event_len);
    int status = 0;
    // Any nonzero byte after the slot area plus one more event_len sets status, which triggers the
    // rotation below.
    for (int i = index + event_len; i < blob.length; i++) {
      if (blob[i] != 0) {
        status = 1;
        break;
      }
    }

    int offset = ( (total_events_avail * event_len) + index);
    if ( (total_events_avail * event_len) % event_len != 0) {
      offset = offset + (event_len - (total_events_avail * event_len) % event_len);
    }
    // Rotation keeps bytes 0..39 and moves bytes from index+0x58 to the end directly behind them,
    // followed by bytes 40 up to index+0x58. With length 1000 and split 768, bytes 768..999 go to
    // 40..271 and bytes 40..767 go to 272..999. The result is copied back, so the caller's array
    // changes.
    if (status == 1) {
      int index_padding = index + 0x58;
      byte[] nblob = new byte[blob.length];
      System.arraycopy(blob, 0, nblob, 0, 40);
      System.arraycopy(blob, index_padding, nblob, 40,
                       (blob.length - index_padding));
      System.arraycopy(blob, 40, nblob, (blob.length - index_padding) + 40,
                       (index_padding - 40));
      System.arraycopy(nblob, 0, blob, 0, blob.length);
    }
    // The entry always skips the first 12 bytes and keeps the caller's id and version.
    addBlobEntry(blobList, blob, 12, blob.length - 12, blobId, blobVersion);

  }

  @Override
  public void decodeVpdHardwareSars(LinkedList blobList, byte[] blob, int offset, int blockLength, int blobId, int blobVersion) {
  }

  /**
   * Stores the divider's quotient as timeOffsetSeconds and its remainder as subsecondTicks;
   * buildHeaderEvent formats slots 4 and 5 from these.
   */
  public void setTimestamp(long seconds, long frequency, int counter) {
    tickDivider.divide(seconds, frequency);
    timeOffsetSeconds = tickDivider.quotient;
    subsecondTicks = tickDivider.remainder;
  }
  @Override
  protected void addFidErrorLog(LinkedList blobList, byte[] errorLog, int offset, int event_len, int event_size)
  {
    // Builds one event with five parallel columns, one row per record. It reads event_len records
    // placed event_size bytes apart from offset, and every branch adds to all five columns so rows
    // stay aligned.
    int index=offset;
    int dataoffset = 0;

    Event event = new Event(this);
    EventElement fmsg = new EventElement("FID Msg");
    EventElement code = new EventElement("Code_lvl");
    EventElement fsc = new EventElement("FSC");
    EventElement time = new EventElement("YYYY-MM-DD HH:MM:SS");
    EventElement volser = new EventElement("Volser");

    event.setEventName("FID FORMATTED ERROR LOG");

    for(int i=0;i<event_len;i++){
      int timeval = DataFormat.getValueAsIntMoto(errorLog,index + 4 + dataoffset);
      int msgclass = (int)errorLog[index + 8 + dataoffset] & 0xFF;
		  int msg = (int)errorLog[index + 9 + dataoffset] & 0xFF;
      String codeLevel = Integer.toHexString(DataFormat.getValueAsShortMoto(errorLog,index + 14 + dataoffset)).toUpperCase();
      // Hex code levels longer than three digits are reshaped: 0x1A2B becomes "1A2B" and then
      // "D3I1_A2B". Shorter values are kept as they are.
      if (codeLevel.length() > 3) {
        codeLevel = "D3I"+codeLevel.substring(0,1)+"_"+codeLevel.substring(1);
      }
      switch(msgclass){
        // Classes 5 and 6 are attention records: the byte at +10 is zero-padded to three digits,
        // so 7 gives "ATTN DRV  007", and FSC and volser stay empty.
        case 0x05 :			  int attndrv=(int)errorLog[index + 10 + dataoffset] & 0xFF;
				  fmsg.addToList("ATTN DRV  "+StringUtil.padLeft(Integer.toString(attndrv),3,"0"));
				  code.addToList(codeLevel);
          time.addToList((DumpTime.formatSeconds(timeval)).trim());
          volser.addToList("");
          fsc.addToList("");
				  break;
        case 0x06: int attnacf=(int)errorLog[index + 10 + dataoffset] & 0xFF;
				fmsg.addToList("ATTN ACF  "+StringUtil.padLeft(Integer.toString(attnacf),3,"0"));
				code.addToList(codeLevel);
        time.addToList((DumpTime.formatSeconds(timeval)).trim());
        volser.addToList("");
        fsc.addToList("");
				break;
        // Other classes print the class in decimal and the message in hex, so class 2 with message
        // 0x1F gives "FID2 1F"; the FSC comes from the short at +10 and the volser from +16.
        default: String volserName = NameDecoder.decodeName(errorLog,index + 16 + dataoffset);
				fmsg.addToList("FID" + msgclass + " " + Integer.toHexString(msg).toUpperCase());
				code.addToList(codeLevel);
        fsc.addToList(String.format("%04X", DataFormat.getValueAsShortMoto(errorLog, index + 10 + dataoffset)));
				time.addToList((DumpTime.formatSeconds(timeval)).trim());
				volser.addToList(volserName);
				break;

      }
      dataoffset = dataoffset + event_size;
    }

    event.addEventElement(fmsg);
    event.addEventElement(code);
    event.addEventElement(fsc);
    event.addEventElement(time);
    event.addEventElement(volser);
    // The tree index is the list size before insertion, and the event goes to the front.
    event.setEventTreeIndex(blobList.size());
    event.setRepeatOffset(0);
    blobList.addFirst(event);
  }
  @Override
  protected void decodeUpifCounters(LinkedList blobList, byte[] recordBytes, int offset, int blockLength, int blobId, int blobVersion) {

      // The record table is parsed from byte 12. The symbol key gives both how many values to read
      // and each value's name.
      RecordTable rt = new RecordTable(recordBytes, 12);
      Event event = new Event(this);

      int expectedCount = symbols.getNumElementsKeyString("KEY1=_SHAREDMEM");
      String keyString = symbols.getKeyString("KEY1=_SHAREDMEM", 0);

      event.setEventName("UPIF SHAREDMEMORY");
      EventElement code = new EventElement("PARAM CODE");
      EventElement value = new EventElement("PARAM VALUE");
      EventElement paramtypeval = new EventElement("PARAM_TYPE");

      event.addEventElement(code);
      event.addEventElement(value);
      event.addEventElement(paramtypeval);
      event.setEventTreeIndex(blobList.size());
      event.setRepeatOffset(0);
      // The event is added even when no matching record is found, in which case its lists stay
      // empty.
      blobList.addFirst(event);

      //Walk table backwards, stopping before entry 0
      for(int i = rt.getEntryCount() - 1; i > 0; i--){
        RecordHeader rh = rt.getEntry(i);
        //record type 55 = 0x37
        if(rh.getRecordType() == 55){

          // Only the last type-55 record in the table that holds at least 4 bytes per expected
          // value is read, and the break ends the search there.
          if(rh.getRecordLen() >= (expectedCount*4)){
            //values start 28 bytes into the record
            int recordLoc = rh.getRecordBegin() + 12 + 16;
            String [] fieldvalues;
            //Capture values from log
            for(int j = 0; j < expectedCount; j++){
              keyString = symbols.getKeyString("KEY1=_SHAREDMEM", j);
              // A key string such as "A B" yields code "B" and a type column of "A (decimal
              // value)"; the same 4 bytes are shown in both hex and decimal.
              fieldvalues = keyString.split(" ");
              String name = fieldvalues[1];
              String hexValue = DataFormat.getLONGMotoHEX(recordBytes, recordLoc);
              String decimalValue = DataFormat.getLONGMoto(recordBytes, recordLoc);
              String paramType = fieldvalues[0] + " ("+decimalValue+")";
              code.addToList(name);
              value.addToList(hexValue);
              paramtypeval.addToList(paramType);
              recordLoc += 4;
            }
            break;
          }
        }
      }

    }

  @Override
  protected void buildHeaderEvent(LinkedList subList, byte[] blob) {
    // Fills a fixed-slot header. Raw strings come from the dump start offset and from bytes 52 and
    // 84, and the other slots copy values from events decoded earlier.
    SlotTable table = new SlotTable();
    try {
      int loc = getDumpStartOffset(blob);

      table.setSlot(0, new String(blob, loc, 12));
      table.setSlot(1, new String(blob, loc + 64, 12));
      table.setSlot(6, new String(blob, 52, 32));
      table.setSlot(2, DataFormat.getValueAsLtoTime(blob, 252, 0L));
      table.setSlot(3, "0");

      /*product_id*/
      Event event = Blob.getEventByEndOfName(subList, "VPD");
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");
        if (efCode != null && efValue != null) {
          for (int i = 0; i < efCode.getValuesListSize(); i++) {
            // Matching uses startsWith, so the first row in blob order whose code begins with the
            // prefix wins; for example, lib_input_sn also matches lib_input_sn_1.
            if (efCode.getValue(i).startsWith("product_id")) {
              table.setSlot(9, efValue.getValue(i));
              break;
            }
          }
        }
      }

      /*drive_sn*/
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");
        if (efCode != null && efValue != null) {
          for (int i = 0; i < efCode.getValuesListSize(); i++) {
            if (efCode.getValue(i).startsWith("drive_sn")) {
              table.setSlot(10, efValue.getValue(i));
              break;
            }
          }
        }
      }
      byte[] b = new byte[12];
      for (int i = 0; i < b.length; i++) {
        b[i] = blob[i + 84];
      }

      table.setSlot(11, new String(blob, 84, 8));

      /*Cartridge S/N*/
      event = Blob.getEventByEndOfName(subList, "CM Cartridge MFG");
      if (event != null) {
        table.setSlot(12,
                      event.getEventElementByName("Cartridge S/N").getFirst());
      }

      /*Cartridge MFG*/
      if (event != null) {
        table.setSlot(13,
                      event.getEventElementByName("Cartridge MFG").getFirst());
      }

      table.setSlot(14, "Fibre");

      /*time_stamp_life*/
      event = Blob.getEventByEndOfName(subList, "VPD");
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");
        if (efCode != null && efValue != null) {
          for (int i = 0; i < efCode.getValuesListSize(); i++) {
            if (efCode.getValue(i).startsWith("time_stamp_life")) {
              table.setSlot(15, efValue.getValue(i).toString());
              break;
            }
          }
        }
      }

      /*Volser*/
      event = Blob.getEventByEndOfName(subList, "CM Mechanism Related");
      if (event != null) {
        EventElement volser = event.getEventElementByName("Volser");
        if (volser != null) {
          table.setSlot(16, volser.getFirst());
        }
      }

      /*lib_input_sn*/
      event = Blob.getEventByEndOfName(subList, "VPD");
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");
        if (efCode != null && efValue != null) {
          for (int i = 0; i < efCode.getValuesListSize(); i++) {
            if (efCode.getValue(i).startsWith("lib_input_sn")) {
              table.setSlot(17, efValue.getValue(i).toString());
              break;
            }
          }
        }
      }

      /*can_sn*/
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");

        for (int i = 0; i < efCode.getValuesListSize(); i++) {
          if (efCode.getValue(i).startsWith("can_sn")) {
            table.setSlot(18, efValue.getValue(i).toString());
            break;
          }
        }
      }

      String powerCount = "";
      /*power_on_count -> calculated count*/
      event = Blob.getEventByEndOfName(subList, "VPD");
      if (event != null) {
        EventElement efCode = event.getEventElementByName("PARAM CODE");
        EventElement efValue = event.getEventElementByName("PARAM VALUE");
        if (efCode != null && efValue != null) {
          for (int i = 0; i < efCode.getValuesListSize(); i++) {
            if (efCode.getValue(i).startsWith("power_on_count")) {
              powerCount = efValue.getValue(i).toString();
              table.setSlot(20, powerCount);
              break;
            }
          }
        }
      }

      // Slot 21 is set only when power_on_count was found. It becomes "1" if any PO(count) exceeds
      // that count, so 120 against 100 and 130 gives "1", and "0" otherwise.
      if (!powerCount.equals("")) {
        event = Blob.getEventByEndOfName(subList,
                                         "VPD Engineering Log");

        boolean temp = false;

        if (event != null) {
          EventElement efValue = event.getEventElementByName(
              "PO(count)");
          if (efValue != null) {
            for (int i = 0; i < efValue.getValuesListSize(); i++) {
              if (Integer.valueOf(efValue.getValue(i)).intValue() >
                  Integer.valueOf(powerCount).intValue()) {
                temp = true;

              }
            }
          }

        }

        if (temp) {
          table.setSlot(21, "1");
        }
        else {
          table.setSlot(21, "0");
        }
      }

      // Reads 4-byte values at 224 and 228; slot 4 then holds timeSince1970 plus the quotient, and
      // slot 5 the remainder.
      setTimestamp(DataFormat.getMOTOVARLONG(blob, 224, 4),
                   DataFormat.getMOTOVARLONG(blob, 228, 4), 0);

      table.setSlot(4, DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds));
      table.setSlot(5, Long.toString(subsecondTicks));

      /*Cartridge Related-Capacity Scaling Related Volume*/
      event = Blob.getEventByEndOfName(subList , "Mode Sense Page: 11: Medium Partition Page");
      if(event != null){
        EventElement cm = event.getEventElementByName("ADDITIONAL PARTITIONS DEFINED");
        if (cm != null) {
          table.setSlot(19, cm.getFirst());
        }
      }

      // An existing DUMP Header event is overwritten with the slot bytes and decoded again;
      // otherwise a new entry with version 1 is added.
      event = Blob.getEventByEndOfName(subList, "DUMP Header");
      byte[] slotBytes = table.toByteArray();
      if (event != null) {
        event.storeEvent(slotBytes, 0);
        decodeEvent(event);

      }
      else {
        addBlobEntry(subList, slotBytes, 0, slotBytes.length, 1347245380,
                     1);
      }
    }
    catch (Exception e) {
      // Any exception in the steps above, including a failed number parse or a missing element,
      // stops header building, with no header stored and a failed summary recorded.
      System.err.println("Error during ceate header:" + e.toString());
      addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED, "DUMP Header incomplete");
    }
  }

  @Override
  public void buildSubListFromModeSense(LinkedList pgInEvent, byte[] inBuf) {
    // Pages start at byte 60. Zero bytes before a page are skipped, stopping 3 bytes before the
    // end.
    int off = 48 + 12;
    int pglen, pgcode;

    try {
      for (; ; ) {
        pgcode = ( ( (int) inBuf[off]) & 63);

        if (pgcode == 0) {
          for (; inBuf[off] == 0 && off < inBuf.length - 3; off++) {
          }

          pgcode = ( ( (int) inBuf[off]) & 63); //get pagecode
        }
        // Bit 0x40 selects the long form: bytes 0x4A 0x01 0x00 0x10 give code 10*256+1 = 2561 and
        // length 16+4 = 20. The short form 0x0A 0x0E gives code 10 and length 16.
        if ( (DataFormat.getByteValueAsInt(inBuf[off]) & 64) != 0) {
          pgcode = 256 * pgcode + DataFormat.getByteValueAsInt(inBuf[off + 1]);
          pglen = DataFormat.getValueAsShortMoto(inBuf, off + 2);
          pglen += 4;
        }
        else {
          pglen = DataFormat.getByteValueAsInt(inBuf[off + 1]);
          pglen += 2;
        }
        if (pglen != 0 && pgcode != 0) {
          // A page that would overrun the buffer is not added, but the offset still advances past
          // it.
          if (off + pglen <= inBuf.length) {
            addBlobEntry(pgInEvent, inBuf, off, pglen, -805043199,
                         pgcode);
          }
          off += pglen;
        }
        else {
          break;
        }
        // The loop ends at the buffer's end, after page 61, or on a zero code; any exception
        // returns quietly, keeping the pages already added.
        if (off >= inBuf.length || pgcode == 61) {
          break;
        } //safety net
      }
    }
    catch (Exception e) {
      return;
    }
  }
}
