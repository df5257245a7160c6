/*
 * Decodes dump blobs built as a run of named VPD records after a 40-byte header. Each record
 * carries a name, its byte span, a repeat count and an element width. decodeFrameList turns the
 * names listed in fieldTypes into rows of one VPD event, and turns certain named records into blob
 * entries or a formatted FID error log. buildSubListFromTrace walks the same records for channel
 * calibration data. Log sense goes to PadRetryDumpDecoder with the symbol table, and
 * decodeUpifCounters reads shared-memory counters named by symbol-table strings.
 */
package town.dataserver.blobdecoder;

import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.records.Divider;
import town.dataserver.blobdecoder.records.DumpTime;
import town.dataserver.blobdecoder.records.NameDecoder;
import town.dataserver.blobdecoder.records.RecordHeader;
import town.dataserver.blobdecoder.records.RecordTable;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class VpdBlobDecoder extends FibreDumpDecoder {
  /**
   * These codes are stored in fieldTypes. The switch in decodeFrameList matches on their int
   * values 1 to 6, so a new code also needs a case there.
   */
  static final Integer TYPE_VARSTR = new Integer(1);
  static final Integer TYPE_UNSIGNED = new Integer(2);
  static final Integer TYPE_BINARY = new Integer(3);
  static final int TYPE_BINARY_ALT = 4;
  static final Integer TYPE_TIME = new Integer(5);
  static final Integer TYPE_TIME_ZERO = new Integer(6);
  /**
   * Maps a VPD record name to the code that says how its value is read. Only names present here
   * get a row in the VPD event.
   */
  HashMap fieldTypes;
  protected Divider tickDivider;
  
  VpdBlobDecoder(Blob b) {
    super(b);
    nameOffset=76;
    defaultProductId="03592E07";
    primaryVpdType=0xd0d0001f;
    primaryVpdCode=2;
    backupVpdType=0xd0d0001f;
    backupVpdCode=3;
    
    fieldTypes = new HashMap();
    fieldTypes.put("version_major", TYPE_UNSIGNED);
    fieldTypes.put("version_minor", TYPE_UNSIGNED);
    fieldTypes.put("product_id", TYPE_VARSTR);
    fieldTypes.put("type_number", TYPE_VARSTR);
    fieldTypes.put("model_number", TYPE_VARSTR);
    fieldTypes.put("hw_level", TYPE_UNSIGNED); 
    fieldTypes.put("mfg_name", TYPE_VARSTR); 
    fieldTypes.put("mfg_date", TYPE_VARSTR); 
    fieldTypes.put("mfg_plant", TYPE_VARSTR); 
    fieldTypes.put("can_sn", TYPE_VARSTR); 
    fieldTypes.put("can_pn", TYPE_VARSTR); 
    fieldTypes.put("can_ec", TYPE_VARSTR); 
    fieldTypes.put("card_sn", TYPE_VARSTR); 
    fieldTypes.put("card_pn", TYPE_VARSTR); 
    fieldTypes.put("card_ec", TYPE_VARSTR); 
    fieldTypes.put("deck_pn", TYPE_VARSTR); 
    fieldTypes.put("deck_ec", TYPE_VARSTR); 
    fieldTypes.put("deck_sn", TYPE_VARSTR); 
    fieldTypes.put("head_pn", TYPE_VARSTR); 
    fieldTypes.put("head_ec", TYPE_VARSTR); 
    fieldTypes.put("head_sn", TYPE_VARSTR); 
    fieldTypes.put("mca_pn", TYPE_VARSTR); 
    fieldTypes.put("mca_ec", TYPE_VARSTR); 
    fieldTypes.put("mca_sn", TYPE_VARSTR); 
    fieldTypes.put("drive_pn", TYPE_VARSTR); 
    fieldTypes.put("drive_ec", TYPE_VARSTR); 
    fieldTypes.put("drive_sn", TYPE_VARSTR); 
    fieldTypes.put("fru_pn", TYPE_VARSTR); 
    fieldTypes.put("current_language", TYPE_UNSIGNED);
    fieldTypes.put("sense_identifier", TYPE_UNSIGNED);
    fieldTypes.put("machine_features", TYPE_BINARY);
    fieldTypes.put("load_id", TYPE_BINARY);
    fieldTypes.put("ru_name", TYPE_VARSTR);
    fieldTypes.put("fc_port", TYPE_UNSIGNED);
    fieldTypes.put("mfg_wwid", TYPE_BINARY);
    fieldTypes.put("wwn_algorithm", TYPE_UNSIGNED);
    fieldTypes.put("wwnn_0", TYPE_BINARY);
    fieldTypes.put("wwnn_1", TYPE_BINARY);
    fieldTypes.put("wwpn_0", TYPE_BINARY);
    fieldTypes.put("wwpn_1", TYPE_BINARY);
    fieldTypes.put("lib_scsi_addr", TYPE_UNSIGNED); 
    fieldTypes.put("lib_rs422_addr", TYPE_UNSIGNED); 
    fieldTypes.put("lib_feature_addr", TYPE_BINARY); 
    fieldTypes.put("lib_machine_type", TYPE_VARSTR); 
    fieldTypes.put("lib_model_num", TYPE_VARSTR); 
    fieldTypes.put("lib_ucode_level", TYPE_VARSTR); 
    fieldTypes.put("lib_manuf_plant", TYPE_VARSTR); 
    fieldTypes.put("lib_serial_num", TYPE_VARSTR); 
    fieldTypes.put("lib_drive_address", TYPE_UNSIGNED);
    fieldTypes.put("lib_fru_pn", TYPE_VARSTR); 
    fieldTypes.put("lib_input_sn", TYPE_VARSTR);
    fieldTypes.put("oem_flag", TYPE_UNSIGNED);
    fieldTypes.put("oem_vendor_id", TYPE_VARSTR);
    fieldTypes.put("oem_product_id", TYPE_VARSTR);
    fieldTypes.put("time_stamp_sec", TYPE_TIME);
    fieldTypes.put("time_stamp_nsec", TYPE_UNSIGNED);
    fieldTypes.put("time_stamp_life", TYPE_TIME_ZERO);
    fieldTypes.put("power_on_count", TYPE_UNSIGNED);
    fieldTypes.put("vpd_update_count", TYPE_UNSIGNED);
    fieldTypes.put("timestamp_lib_sec", TYPE_UNSIGNED);
    fieldTypes.put("timestamp_lib_nsec", TYPE_UNSIGNED);
    fieldTypes.put("lib_input_sn_1", TYPE_VARSTR);
    
    tickDivider = new Divider(4, blob.frequency);
  }
  
  @Override
  void buildSubListFromLog(LinkedList subList, byte[] buf) {
    DumpDecoderSymbols symbols = getSymbols();
    (new PadRetryDumpDecoder(blob, symbols, getSummaries())).buildSubListFromLogSense(subList, buf);
    return;
  }
  
  // Collects the VPD fields into a VPD event and adds entries for the embedded data blocks
  @Override
  void decodeFrameList(LinkedList tgtList, byte[] buf, int i) {
    Event vpdEvent = null;
    // Only the first event named VPD, compared trimmed and ignoring case, is removed before a
    // fresh one is put at the head of the list.
    for (int k = 0; k < tgtList.size(); k++) {
      Event e = (Event) tgtList.get(k);
      if (e.getEventName().trim().equalsIgnoreCase("VPD")) {
          tgtList.remove(e);
          break;
        }
    }
    Event vpd = new Event(this);
    EventElement vpdParamCode = new EventElement("PARAM CODE");
    EventElement vpdParamValue = new EventElement("PARAM VALUE");
    vpd.setEventName("VPD");
    vpd.addEventElement(vpdParamCode);
    vpd.addEventElement(vpdParamValue);
    // The tree index is the list size after that removal and before the new event is added.
    vpd.setEventTreeIndex(tgtList.size());
    vpd.setRepeatOffset(0);
    tgtList.addFirst(vpd);
    int index = 40;
    int nameLen = 0, len = 0;
    while (index < buf.length) {
      // Record layout relative to index: name length at +12, name at +16, span at nameLen+20,
      // repeat count at nameLen+28, element width at nameLen+32, and data from nameLen+36. The
      // next record starts 28 + nameLen + span bytes on.
      nameLen = DataFormat.getValueAsIntMoto(buf, index + 12);
      // The name bytes use the platform default charset and are trimmed, so padding spaces do not
      // block the lookups below.
      String code = (new String(buf, index + 16, nameLen)).trim();
      len = DataFormat.getValueAsIntMoto(buf, index + nameLen + 20);
      int cTypeCode = DataFormat.getValueAsIntMoto(buf, index + nameLen + 32);
      int wIndRepFac = DataFormat.getValueAsIntMoto(buf, index + nameLen + 28);
      String value = "";
      Object typeCode = null;
      // Code and value are added together so the two columns stay row-aligned. Unlisted names add
      // no row but can still match the blob names below.
      if (fieldTypes.containsKey(code)) {
        typeCode = fieldTypes.get(code);
        // The element width is passed as the value length to each reader. Type 5 times are read
        // against timeSince1970, and type 6 times against zero.
        switch (((Integer) typeCode).intValue()) {
        case 1:
          value = DataFormat.getVARSTR(buf, index + nameLen + 36, cTypeCode);
          break;
        case 2:
          value = DataFormat.getUnsignedLONGMoto(buf, index + nameLen + 36, cTypeCode);
          break;
        case 3:
          value = DataFormat.getBINARY(buf, index + nameLen + 36, cTypeCode);
          break;
        case 4:
          value = DataFormat.getBINARY(buf, index + nameLen + 36, cTypeCode);
          break;
        case 5:
          value = DataFormat.getValueAsLtoTime(buf, index + nameLen + 36, timeSince1970);
          break;
        case 6:
          value = DataFormat.getValueAsLtoTime(buf, index + nameLen + 36, 0L);
          break;
        }
        vpdParamCode.addToList(code);
        vpdParamValue.addToList(value);
      }
      // Exact names are matched with compareTo and partial names with indexOf. Each entry spans
      // repeat count times element width from the data start, so 10 elements of 4 bytes give 40
      // bytes.
      if (code.compareTo("eng_log_data") == 0) {
        addBlobEntry(tgtList, buf, index + nameLen + 36, wIndRepFac * cTypeCode, 0xc0030101, 0x010a);
      }
      if (code.compareTo("scsi_error_log_data") == 0) {
        addBlobEntry(tgtList, buf, index + nameLen + 36, wIndRepFac * cTypeCode, 0xc0030101, 0x010b);
      }
      if (code.compareTo("update_history_data") == 0) {
        addBlobEntry(tgtList, buf, index + nameLen + 36, wIndRepFac * cTypeCode, 0xc0030101, 0x0109);
      }
      if (code.compareTo("hac_hat") == 0) {
        addBlobEntry(tgtList, buf, index + nameLen + 36, wIndRepFac * cTypeCode, 0xc0030101, 0x0108);
      }
      // The four mr_res blocks are fetched by name from the whole buffer and joined in fwd, rev,
      // srv_l, srv_r order into one type 0x0103 entry. This happens only when all four lookups
      // return data.
      if (code.indexOf("mr_res_dat_fwd") != -1) {
        byte[] mrresdata_fwd = extractEntryBytes(buf, "mr_res_dat_fwd");
        byte[] mrresdata_rev = extractEntryBytes(buf, "mr_res_dat_rev");
        byte[] mrressrv_l = extractEntryBytes(buf, "mr_res_srv_l");
        byte[] mrressrv_r = extractEntryBytes(buf, "mr_res_srv_r");
        if (mrresdata_fwd != null && mrresdata_rev != null && mrressrv_l != null && mrressrv_r != null) {
          int sz = mrresdata_fwd.length + mrresdata_rev.length + mrressrv_l.length + mrressrv_r.length;
          byte[] b = new byte[sz];
          sz = 0; 
          System.arraycopy(mrresdata_fwd, 0, b, sz, mrresdata_fwd.length); sz += mrresdata_fwd.length;
          System.arraycopy(mrresdata_rev, 0, b, sz, mrresdata_rev.length); sz += mrresdata_rev.length;
          System.arraycopy(mrressrv_l, 0, b, sz, mrressrv_l.length); sz += mrressrv_l.length;
          System.arraycopy(mrressrv_r, 0, b, sz, mrressrv_r.length); sz += mrressrv_r.length; 
          addBlobEntry(tgtList, b, 0, b.length, 0xc0030101, 0x0103);
        }
      }
      if (code.indexOf("chn_cal_data") != -1) {
        // The calibration entry starts 10 bytes before the data and always takes 288 bytes,
        // whatever the record's span says.
        addBlobEntry(tgtList, buf, index + nameLen + 26, 288, 0xc0030101, 0x0201);
      }
      if (code.indexOf("fid_log_data") != -1) {
        // The offset is 4 bytes before the data, so the +4 reads in addFidErrorLog land on each
        // entry's start.
        addFidErrorLog(tgtList, buf, index + nameLen + 36 - 4, wIndRepFac, cTypeCode);
      }
      if (code.compareTo("sars_param") == 0) {
        // Example with 600 data bytes: the type 4 entry covers 608 bytes from 2 past the data
        // start. The type 7 entry is the last 58 bytes (600 − 542), and the type 0x010d entry
        // covers 600 bytes.
        addBlobEntry(tgtList, buf, index + nameLen + 38, 8 + wIndRepFac * cTypeCode, 0xc0020101, 0x0004);
        addBlobEntry(tgtList, buf, index + nameLen + 38 + 504 + 38, wIndRepFac * cTypeCode - 504 - 38, 0xc0020101, 0x0007);
        addBlobEntry(tgtList, buf, index + nameLen + 38, wIndRepFac * cTypeCode, 0xc0030101, 0x010d);
      }
      if (code.indexOf("hardware_sars") != -1) {
        // Only one element width of bytes is taken, under the 0xd0d00011 record type with code
        // 0x100.
        addBlobEntry(tgtList, buf, index + nameLen + 36, cTypeCode, 0xd0d00011, 0x100);
      }
      index += 28 + nameLen + len;
    }
  }
  
  // Look for channel calibration data
  @Override
  void buildSubListFromTrace(LinkedList subList, byte[] buf, int i) {
    int len;
    int nameLen;
    // The walk always starts after the 40-byte header and adds an entry for every matching record,
    // not just the first.
    int index = 40;
    while (index < buf.length) {
      nameLen = DataFormat.getValueAsIntMoto(buf, index + 12);
      String code = (new String(buf, index + 16, nameLen)).trim();
      len = DataFormat.getValueAsIntMoto(buf, index + nameLen + 20);
      if (code.indexOf("chn_cal_data") != -1) { // Channel calibration
        addBlobEntry(subList, buf, index + nameLen + 26, 288, 0xc0030201, 0x0201);
      }
      index += 28 + nameLen + len;
    }
  }
  
  /**
   * No fibre frames or hardware SARS entries are added for this format.
   */
  @Override
  public void decodeFibreFrames(LinkedList tgtList, byte[] buf, int i, int limit, int offset, int width) {
  }
  @Override
  public void decodeVpdHardwareSars(LinkedList tgtList, byte[] saveData, int i, int limit, int offset, int width) {
  }
  
  @Override
  public void buildSubListFromModeSense(LinkedList subList, byte[] buf) {
    buildSubListFromModeSenseByUsingDDS(subList,buf);
  }
  
  @Override
  public void onRange(long high, long low, long tenthNano) {
    // The split comes from the Divider alone, and timeBaseTicks is left unchanged.
    tickDivider.divide((long) high, (long) low);
    timeOffsetSeconds = tickDivider.quotient;
    subsecondTicks = tickDivider.remainder;
  }

  /**
   * Builds one FID FORMATTED ERROR LOG event with a row per entry. i points 4 bytes before the
   * first entry, and each entry is len bytes long. Within an entry, the time is at +4, message
   * type at +8, sub-type at +9, drive or FSC at +10, codes at +14 and volser at +16.
   */
  protected void addFidErrorLog(LinkedList tgtList, byte[] buf, int i, int reps, int len) {
    Event e = new Event(this);
    EventElement msgIdent = new EventElement("FID Msg");
    EventElement code_lvl = new EventElement("Code_lvl");
    EventElement fsc = new EventElement("FSC");
    EventElement time = new EventElement("YYYY-MM-DD HH:MM:SS");
    EventElement volser = new EventElement("Volser");
    e.setEventName("FID FORMATTED ERROR LOG");
    int offset = 0;
    for (int k = 0; k < reps; k++) {
      int tupdtime = DataFormat.getValueAsIntMoto(buf, i + 4 + offset);
      int tupdmsgtype = buf[i+8+offset] & 0xff;
      int tupdsubmsgtype = buf[i+9+offset] & 0xff;
      // For example, a code value 0x1A2B gives "1A2B", which becomes "D3I1_A2B", while "2B" stays
      // as it is.
      String tupdcodes = Integer.toHexString(DataFormat.getValueAsShortMoto(buf, i+14+offset)).toUpperCase();
      // Codes longer than three hex digits get a D3I prefix and separator
      if (tupdcodes.length() > 3) {
        tupdcodes = "D3I"+tupdcodes.substring(0,1)+"_"+tupdcodes.substring(1);
      }
      switch (tupdmsgtype) {
      case 0x05:
        int drive = buf[i+10 + offset] & 0xff;
        // The drive number is zero-padded to three digits, so drive 7 prints as ATTN DRV  007.
        msgIdent.addToList("ATTN DRV  " + StringUtil.padLeft(Integer.toString(drive), 3, "0"));
        code_lvl.addToList(tupdcodes);
        time.addToList(DumpTime.formatSeconds(tupdtime).trim());
        volser.addToList("");
        fsc.addToList("");
        break;
      case 0x06:
        drive = buf[i+10 + offset] & 0xff;
        msgIdent.addToList("ATTN ACF  " + StringUtil.padLeft(Integer.toString(drive), 3, "0"));
        code_lvl.addToList(tupdcodes);
        time.addToList(DumpTime.formatSeconds(tupdtime).trim());
        volser.addToList("");
        fsc.addToList("");
        break;
      default:
        int tupdint2 = DataFormat.getValueAsShortMoto(buf, i+10 + offset);
        // Other types show the message type in decimal and the sub-type in hex, so types 3 and
        // 0x1F give FID3 1F. The 16-bit value at +10 goes to the FSC column as four hex digits.
        msgIdent.addToList("FID" + tupdmsgtype + " " + Integer.toHexString(tupdsubmsgtype).toUpperCase());
        code_lvl.addToList(tupdcodes);
        fsc.addToList(String.format("%04X", Integer.valueOf(tupdint2)));
        time.addToList(DumpTime.formatSeconds(tupdtime).trim());
        volser.addToList(NameDecoder.decodeName(buf, i+16 + offset));
        break;
      }
      offset += len;
    }
    e.addEventElement(msgIdent);
    e.addEventElement(code_lvl);
    e.addEventElement(fsc);
    e.addEventElement(time);
    e.addEventElement(volser);
    // The event is added at the list head, so when called from decodeFrameList it lands ahead of
    // the VPD event inserted earlier.
    e.setEventTreeIndex(tgtList.size());
    e.setRepeatOffset(0);
    tgtList.addFirst(e);
  }
  
  /*
     Decodes the shared memory counters into a UPIF SHAREDMEMORY event.
  */
  @Override
  protected void decodeUpifCounters(LinkedList eventList, byte[] buf, int adapterStart,
      int upifOffset, int upifLen, int physicalStructureOffset) {
    RecordTable rt = new RecordTable(buf, 0x0c);
    Event e = new Event(this);
    // numEntries is the count of symbol strings under KEY1=_SHAREDMEM, and each string gives one
    // counter row.
    int numEntries = symbols.getNumElementsKeyString("KEY1=_SHAREDMEM");
    symbols.getKeyString("KEY1=_SHAREDMEM", 0);
    e.setEventName("UPIF SHAREDMEMORY");
    EventElement paramCode = new EventElement("PARAM CODE");
    EventElement paramValue = new EventElement("PARAM VALUE");
    EventElement paramType = new EventElement("PARAM_TYPE");
    e.addEventElement(paramCode);
    e.addEventElement(paramValue);
    e.addEventElement(paramType);
    e.setEventTreeIndex(eventList.size());
    e.setRepeatOffset(0);
    // The event is in the list before the search, so it stays there with no rows if no record
    // qualifies.
    eventList.addFirst(e);
    // Entries are scanned from the last down to index 1. The first type 0x37 record long enough
    // for numEntries 4-byte counters is used, and the return skips any later candidates.
    for (int i = rt.getEntryCount() - 1; i > 0; i--) {
      RecordHeader r = rt.getEntry(i);
      if (r.getRecordType() == 0x37) {
        if (r.getRecordLen() >= numEntries * 4) {
          // Counters start 28 bytes into the record and are 4 bytes apart.
          int counter = (int) (r.getRecordBegin() + 28);
          for (int j = 0; j < numEntries; j++) {
            // Each symbol string is split on spaces. The second word is the parameter name, and
            // the first goes to the type column with the decimal value, so "U32 hits" with value
            // 16 gives hits and U32 (16).
            String[] s = symbols.getKeyString("KEY1=_SHAREDMEM", j).split(" ");
            paramCode.addToList(s[1]);
            paramValue.addToList(DataFormat.getLONGMotoHEX(buf, counter));
            paramType.addToList(s[0] + " (" + DataFormat.getLONGMoto(buf, counter) + ")");
            counter += 4;
          }
          return;
        }
      }
    }
    return;
  }
}
