/*
 * Decodes one drive-dump buffer into events and formats its timestamps. prepareBuffer picks a
 * time-base version from the buffer and fixes the calibration offsets. decodeFrameList walks a
 * chain of named entries and cuts selected data ranges into typed sub-entries through
 * addBlobEntry. buildHeaderEvent collects fields from the decoded events into a slot table and
 * stores it as the dump header. buildSubListFromModeSense splits mode-sense pages into entries.
 * The shared timeBase carries the conversion that prepareBuffer configures and calculateDumpTime
 * uses, while the chnCal fields carry values that prepareBuffer sets and decodeFrameList reads.
 */
package town.dataserver.blobdecoder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import town.dataserver.blobdecoder.records.DumpTime;
import town.dataserver.blobdecoder.records.IntPair;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class DumpDecoder3580Gen6 extends VpdBlobDecoder {
	public IntPair dumpIndex;

	/**
	 * Size Limit in Bytes = 50MB
	 */
	long				sizeLimit	= 50 * 1000 * 1000;

	/**
	 * Both fields stay 0 until prepareBuffer sets them to 54 and 98. decodeFrameList uses them to
	 * place the chn_cal_data range, counting from the end of the entry name.
	 */
	protected int chnCalOffset = 0;
	protected int chnCalLength = 0;
	
	/**
	 * Leaves symbols unset; decodeFrameList then fills it through getSymbols on first use.
	 */
	DumpDecoder3580Gen6(Blob blob_) {
		super(blob_);
	}

	/**
	 * Takes a ready symbol set, so decodeFrameList skips the getSymbols lookup.
	 */
	DumpDecoder3580Gen6(Blob blob_, DumpDecoderSymbols symbols_ ) {
		super(blob_);
		symbols = symbols_;
	}
	
	/**
	 * Shared state: prepareBuffer configures it, calculateDumpTime feeds it raw time values, and
	 * buildHeaderEvent reads its seconds and subseconds after each calculateDumpTime call.
	 */
	DumpTimeBase timeBase = new DumpTimeBase();
	
	@Override
	void prepareBuffer(byte[] buffer) {
		super.prepareBuffer(buffer);
		// The version word at offset 0x110 selects how timeBase converts raw time values.
		int versionNum = DataFormat.getValueAsIntMoto(buffer,0x110);
		// sometimes the wrong number is there, so check for values outside 299mio to 310mio
		if ( (versionNum < 299000000 ) || (versionNum > 310000000 ) ) {
			// Any value outside the accepted window, such as 0 or 320000000, is replaced by this
			// default before the time base is configured.
			versionNum = 300006007;
		}
		timeBase.configure( versionNum, true , false);
		chnCalOffset = 54;
		chnCalLength = 98;
		
	}

	@Override
	protected void buildHeaderEvent(LinkedList eventList,byte[] buffer) {
		// Slots are filled by index in any order and turned into bytes only at the end, once every
		// lookup has run.
		SlotTable slots = new SlotTable();
		try {
			byte[] linkLevelBytes = BaseDumpDecoder.getLinkLevel(buffer);
			String linkLevelString = new String(linkLevelBytes);
			byte[] ecLevelBytes = BaseDumpDecoder.getEcLevel(buffer);
			String ecLevelString = new String(ecLevelBytes);
			
			// A link level starting with "z" is shown as the first EC-level character plus a
			// placeholder, for example EC "A12345" and link "z123" give "AXXXXXXX (z123)". An
			// empty EC level makes substring throw, which ends header building in the catch below.
			if ( linkLevelString.startsWith("z") ) {
				linkLevelString = ecLevelString.substring(0,1)+"XXXXXXX (" + linkLevelString.trim() + ")";
			}
			slots.setSlot(0, ecLevelString.trim());
			slots.setSlot(1, linkLevelString.trim());
			// Slot 6 takes 28 bytes from offset 52 in the platform charset, and slot 7 takes byte
			// 59, which lies inside that range. That byte is a signed Java byte, so values above
			// 0x7f show as negative numbers.
			slots.setSlot(6, new String(buffer, 52, 28));
			slots.setSlot(7, Integer.toString(buffer[59]));
			// Counts the events present before any header entry is added by this method.
			slots.setSlot(8, Integer.toString(eventList.size()));
			
			// Called only for its effect on timeBase; the returned text is dropped. A zero time
			// value returns early without updating timeBase, so slots 2 and 3 then hold whatever
			// the time base last held.
			calculateDumpTime(buffer, 0xd0);
			slots.setSlot(2, DumpTime.formatSeconds(timeSince1970+timeBase.getSeconds()));
			slots.setSlot(3, Long.toString(timeBase.getSubseconds()));

			// The five 4-byte values at 0x118 are read only when the 16-bit value at offset 0xa is
			// at least 0x118. Otherwise slots 22 to 26 stay unset.
			if ( DataFormat.getValueAsShortMoto(buffer, 0xa ) >= 0x118) {
				int offset0 = 0x118;
				slots.setSlot(22, DataFormat.getMOTOVARINT(buffer,offset0+0x0,4));
				slots.setSlot(23, DataFormat.getMOTOVARINT(buffer,offset0+0x4,4));
				slots.setSlot(24, DataFormat.getMOTOVARINT(buffer,offset0+0x8,4));
				slots.setSlot(25, DataFormat.getMOTOVARINT(buffer,offset0+0xc,4));
				slots.setSlot(26, DataFormat.getMOTOVARINT(buffer,offset0+0x10,4));
			}
			
			// Same use of timeBase for the second timestamp at 0xe0, with the same zero-value
			// behaviour, filling slots 4 and 5.
			calculateDumpTime(buffer, 0xe0);
			slots.setSlot(4, DumpTime.formatSeconds(timeSince1970+timeBase.getSeconds()));
			slots.setSlot(5, Long.toString(timeBase.getSubseconds()));	

			// PARAM CODE and PARAM VALUE are parallel lists, so index i in one pairs with index i
			// in the other. The first code starting with the prefix wins, and a longer code such
			// as "product_id_2" also matches.
			Event vpdEvent = Blob.getEventByEndOfName(eventList,"VPD");
			if ( vpdEvent != null ) {
				EventElement paramCodeElement = vpdEvent.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = vpdEvent.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
						String paramCode = paramCodeElement.getValue(i);
						if ( paramCode.startsWith("product_id") ) {
							slots.setSlot(9,paramValueElement.getValue(i));
							break;
						}
					}
				}
			}

			// Same parallel-list scan over the VPD event, taking the first code starting with
			// "drive_sn" into slot 10.
			if ( vpdEvent != null ) {
				EventElement paramCodeElement = vpdEvent.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = vpdEvent.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
						String paramCode = paramCodeElement.getValue(i);
						if ( paramCode.startsWith("drive_sn") ) {
							slots.setSlot(10,paramValueElement.getValue(i));
							break;
						}
					}
				}
			}

			// set Firmware 
			byte[] firmwareBytes = new byte[12];
			// Copies the 12 bytes at 0x54 to 0x5f. A shorter buffer throws and ends header
			// building through the catch below.
			for (int i = 0; i < firmwareBytes.length; i++) {
			  firmwareBytes[i] = buffer[0x54+i];
			}
			slots.setSlot(11, DataFormat.getFirmwareFromLinkLevel(firmwareBytes, false));

			// CM part
			Event cartridge = Blob.getEventByEndOfName(eventList,"CM Cartridge MFG");
			if ( cartridge != null ) {
				// Slots 12 and 13 take the first value of each element from the cartridge event.
				slots.setSlot(12,cartridge.getEventElementByName("Cartridge S/N").getFirst());
			}
			if ( cartridge != null ) {
				slots.setSlot(13,cartridge.getEventElementByName("Cartridge MFG").getFirst());
			}

			// Slot 14 is the first HOST TYPE value of the HW CONFIG event.
			Event hwEvent = Blob.getEventByEndOfName(eventList,"HW CONFIG");
			if ( hwEvent != null ) {
				slots.setSlot(14,hwEvent.getEventElementByName("HOST TYPE").getFirst());
			}

			// VPD Decode

			Event eventTimeStampLife = Blob.getEventByEndOfName(eventList,"VPD");
			// Slot 15 is the first VPD value whose code starts with "time_stamp_life".
			if ( eventTimeStampLife != null ) {
				EventElement paramCodeElement = eventTimeStampLife.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = eventTimeStampLife.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
						String paramCode = paramCodeElement.getValue(i);
						if ( paramCode.startsWith("time_stamp_life") ) {
							slots.setSlot(15,paramValueElement.getValue(i).toString());
							break;
						}
					}
				}
			}
			


			// Slot 16 is set only when both the event and its Volser element exist.
			Event eventVolserMech = Blob.getEventByEndOfName(eventList,"CM Mechanism Related");
			if ( eventVolserMech != null ) {
				EventElement elementVolser = eventVolserMech.getEventElementByName("Volser");
				if ( elementVolser != null ) {
					slots.setSlot(16,elementVolser.getFirst());
				}
			}
			
			// Prefix matching lets the decoded name "lib_input_sn_1" fill slot 17.
			Event eventLibSN = Blob.getEventByEndOfName(eventList,"VPD");
			String driveLibSerialNumber = "";
			if ( eventLibSN != null ) {
				EventElement paramCodeElement = eventLibSN.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = eventLibSN.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
						String paramCode = paramCodeElement.getValue(i);
						if ( paramCode.startsWith("lib_input_sn") ) {
							slots.setSlot(17,paramValueElement.getValue(i).toString());
							break;
						}
					}
				}
			}

			
			// Slot 18 is the first VPD value whose code starts with "can_sn".
			if ( eventLibSN != null ) {
				EventElement paramCodeElement = eventLibSN.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = eventLibSN.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
						String paramCode = paramCodeElement.getValue(i);
						if ( paramCode.startsWith("can_sn") ) {
							slots.setSlot(18,paramValueElement.getValue(i).toString());
							break;
						}
					}
				}
			}

			
			// The power-on count is kept as text because the sync-policy step below reuses it.
			String driveLibPowerONCount = "";
			Event eventPowerOnCount = Blob.getEventByEndOfName(eventList,"VPD");
			if ( eventPowerOnCount != null ) {
				EventElement paramCodeElement = eventPowerOnCount.getEventElementByName("PARAM CODE");
				EventElement paramValueElement = eventPowerOnCount.getEventElementByName("PARAM VALUE");
				if ( paramCodeElement != null && paramValueElement != null ) {
					for ( int i=0; i < paramCodeElement.getValuesListSize(); i++ ) {
								String paramCode = paramCodeElement.getValue(i);
								if ( paramCode.startsWith("power_on_count") ) {
									driveLibPowerONCount = paramValueElement.getValue(i).toString();
									slots.setSlot(20,driveLibPowerONCount);
									break;
								}
							}
						}
			}
			
				
			// Regular/SKIP synchronous policy
			if ( driveLibPowerONCount != "" ) {
				// Slot 21 is set only when a power_on_count value was found. It becomes "1" if any
				// PO(count) entry in the engineering log is larger than that count, so a count of
				// 120 with entries 100 and 125 gives "1". A non-numeric value makes
				// Integer.valueOf throw, and the header is then abandoned in the catch below.
				Event eventEngLog = Blob.getEventByEndOfName(eventList,"VPD Engineering Log");
				boolean isSkipSync = false;
				if ( eventEngLog != null ) {
					EventElement EngPOElement = eventEngLog.getEventElementByName("PO(count)");
							if ( EngPOElement != null ) {
								for ( int i=0; i < EngPOElement.getValuesListSize(); i++ ) {
									if ( Integer.valueOf((EngPOElement.getValue(i))) > Integer.valueOf(driveLibPowerONCount) ) {
										isSkipSync = true;  //SKIP sync
									}
								}
							}
						}
				
				if ( isSkipSync ) 
				{
					slots.setSlot(21, "1");    // SKIP Sync
				} else 
				{
					slots.setSlot(21, "0");  //  REG Sync   
				}
			}
			
			
				
			// Slot 19 takes the first ADDITIONAL PARTITIONS DEFINED value from mode page 11.
			Event eventMPP = Blob.getEventByEndOfName(eventList,"Mode Sense Page: 11: Medium Partition Page");
			if ( eventMPP != null ) {
				EventElement element = eventMPP.getEventElementByName("ADDITIONAL PARTITIONS DEFINED");
				if ( element != null ) {
					slots.setSlot(19,element.getFirst());
				}
			}

		
			// An existing DUMP Header event has its data overwritten from offset 0 with the slot
			// bytes and is decoded again. Without one, a new entry is appended with fixed type
			// values.
			Event dumpHeader = Blob.getEventByEndOfName(eventList,"DUMP Header");
			byte[] slotsBytes = slots.toByteArray();
			if ( dumpHeader != null ) {
				dumpHeader.storeEvent(slotsBytes, 0);
				decodeEvent(dumpHeader);
			} else {
				addBlobEntry( eventList, slotsBytes, 0, slotsBytes.length, 1347245380, 1 );
			}
		} catch ( Exception e ) {
			// Any exception stops header building at that point. A failure before the store step
			// leaves the event list without an updated header.
			System.err.println("DumpDecoder3580Gen6:: Error during ceate header:"+e.toString() );
		}
	}
	
//	 Parser


	@Override
	void decodeFrameList( LinkedList eventList, byte[] buffer, int offset ) {
		// Symbols are loaded lazily, only when the constructor did not supply them.
		if ( symbols == null ) {
			symbols = getSymbols();
		}
		// Each name containing "VPD_" is cut to start there, for example "KEY_VPD_Decode_X"
		// becomes "VPD_Decode_X".
		String[] allNamesList = symbols.getValuesForKey("KEY1=_KEYS_VPD_Decode");
		List vpdNamesList = new LinkedList();

		if ( allNamesList != null ) {
			if ( allNamesList.length > 0 ) {
				for ( int i=0; i < allNamesList.length; i++ ) {
					int index = allNamesList[i].indexOf("VPD_");
					if ( index != -1 ) {
						vpdNamesList.add(allNamesList[i].substring(allNamesList[i].indexOf("VPD_")));
					}
				}
			}
		}

		// Entry layout, with i as the entry start and n as the name length: the name length is at
		// i+12, the name at i+16, the entry length at i+20+n, the size at i+28+n, the count at
		// i+32+n, and the data at i+36+n. The walk starts at offset 40.
		int namesLength = buffer.length;
		
		for (int i = 40; i < namesLength;  ) {
			// At least 16 bytes must remain so the name-length word at i+12 can be read.
			if ( i > namesLength - 16 ) {
				break;
			}
			int entryNameLength = DataFormat.getValueAsIntMoto(buffer, (i+12));
			// Keeps i+36+n within the buffer, so the count word at i+32+n is still readable. A
			// negative or oversized length ends the walk.
			if ( entryNameLength < 0 || entryNameLength > namesLength - i - 36 ) {
				break;
			}
			String name = new String(buffer, i+16, entryNameLength).trim();
			int entryLength = DataFormat.getValueAsIntMoto(buffer, (20+entryNameLength+i)); 
			int count = DataFormat.getValueAsIntMoto(buffer, (32+entryNameLength+i));
			int size = DataFormat.getValueAsIntMoto(buffer, (28+entryNameLength+i));
			
			// Exact-name matches pass size*count bytes from the data start with a fixed subtype
			// per name. For example, i=40 and n=12 put the data at 88.
			if (name.compareTo("eng_log_data") == 0)
			{
				addBlobEntry(eventList, buffer, (36+entryNameLength+i), size * count, -1073544959, 266 );
			}
			
			if (name.compareTo("scsi_log_data") == 0)
			{
				addBlobEntry(eventList, buffer, (36+entryNameLength+i), size * count, -1073544959, 267 );
			}
			if (name.compareTo("media_usage_log_data") == 0)
			{
				addBlobEntry(eventList, buffer, (36+entryNameLength+i), size * count, -1073544959, 268 );
			}			
			if (name.compareTo("update_history_data") == 0)
			{
				addBlobEntry(eventList, buffer, (36+entryNameLength+i), size * count, -1073544959, 265 );
			}
			if (name.compareTo("hac_hat") == 0)
			{
				addBlobEntry(eventList, buffer, (36+entryNameLength+i), size * count, -1073544959, 264 );
			}				
			// MR

			if ( name.indexOf( "mr_res_dat_fwd" ) != -1 ) {
				// The four arrays are looked up by name rather than taken from the current entry.
				byte[] mr_res_dat_fwd = extractEntryBytes(buffer,"mr_res_dat_fwd");
				byte[] mr_res_dat_rev = extractEntryBytes(buffer,"mr_res_dat_rev");
				byte[] mr_res_srv_l = extractEntryBytes(buffer,"mr_res_srv_l");
				byte[] mr_res_srv_r = extractEntryBytes(buffer,"mr_res_srv_r");

				// Only when all four are found are they joined behind a zeroed 46-byte prefix. For
				// lengths 10, 10, 4 and 4, the combined array is 74 bytes, with the parts at 46,
				// 56, 66 and 70.
				if ( (mr_res_dat_fwd != null) && (mr_res_dat_rev != null) && (mr_res_srv_l != null) && (mr_res_srv_r != null) ) {
					byte[] combined = new byte[ 46 + mr_res_dat_fwd.length+mr_res_dat_rev.length+mr_res_srv_l.length+mr_res_srv_r.length];
					int pos = 46;
					System.arraycopy(mr_res_dat_fwd, 0, combined, pos , mr_res_dat_fwd.length);
					pos = pos + mr_res_dat_fwd.length; 
					System.arraycopy(mr_res_dat_rev, 0, combined, pos, mr_res_dat_rev.length);
					pos = pos + mr_res_dat_rev.length; 
					System.arraycopy(mr_res_srv_l, 0, combined, pos, mr_res_srv_l.length);
					pos = pos + mr_res_srv_l.length; 
					System.arraycopy(mr_res_srv_r, 0, combined, pos, mr_res_srv_r.length);
					addBlobEntry(eventList, combined, 0x0, combined.length, -1073544959, 513 );
				}
				
			}



			// CM specific code
			if ( name.indexOf( "chn_cal_data" ) != -1 ) {
				// With prepareBuffer's values, the range starts at i+n+54, which is 18 bytes past
				// the data start i+36+n, and runs for 98 bytes. A value of 0 is used if
				// prepareBuffer has not run.
				addBlobEntry(eventList, buffer, i+entryNameLength+chnCalOffset, chnCalLength, -1073544959, 259 );
			}

			if ( name.compareTo("sars_param") == 0 ) {
					// k is the number of MountHist entries listed in the symbols, and it defaults
					// to 20 only when the key has no values. If the key exists but no value
					// matches, k stays 0.
					int mountHistCount = 0;
					String[] sarsParams = symbols.getValuesForKey("KEY1=_VPD_Decode_Sars_Param");
					if ( sarsParams != null && sarsParams.length > 0 ) {
							for ( int j=0; j < sarsParams.length; j++ ) {
								if ( sarsParams[j].contains("_VPD_Decode_MountHist_Entry") ) {
									mountHistCount++;
								}
							}
					} else {
							mountHistCount = 20;
					}

					
					
				// The first range starts 2 bytes into the data and is 38+56k bytes long. The
				// second follows at i+n+76+56k and is 72k bytes long, so with k=20 the first
				// covers 1158 bytes and the second starts at i+n+1196. The third range is what
				// remains of size*count after those 2 bytes and 128k bytes.
				addBlobEntry( eventList, buffer, i+entryNameLength+10+28, 28+10+56*mountHistCount, -1073610495, 4 );
				addBlobEntry(eventList, buffer, (76+entryNameLength+56*mountHistCount+i), 72*mountHistCount, -1073610495, 7 );
				addBlobEntry(eventList, buffer, (38+entryNameLength+56*mountHistCount+72*mountHistCount+i), ( size * count - 2 - (56*mountHistCount) - (72*mountHistCount) ), -1073544959, 269 );
				
			}
			// The next offset is computed in long so that a large entry length cannot wrap around.
			// The walk stops if it does not move forward or reaches the buffer end. For example,
			// i=40, n=12 and entry length 100 give 180.
			long next = (long) i + 28 + entryNameLength + entryLength;
			if ( next <= i || next >= namesLength ) {
				break;
			}
			i = (int) next;
		

		}

	}

	@Override
	public String calculateDumpTime(byte[] buffer, int position) {		
		// A raw value of 0 returns "0" and leaves timeBase and the inherited time fields
		// unchanged.
		long timeValue = DataFormat.getValueAsLongMoto(buffer,position);
		if ( timeValue == 0 ) {
			return "0";
		}		
		// timeBase splits the raw value into seconds and subsecond ticks, which are copied into
		// the inherited fields that callers read.
		timeBase.setTimeValue(timeValue);
		subsecondTicks = timeBase.getSubseconds();
		timeOffsetSeconds = timeBase.getSeconds();
 		String seconds = ""; 
 		// The text starts with the relative seconds and the first six of nine zero-padded tick
 		// digits. For example, ticks 1234567 give "001234567", which is cut to "001234".
 		seconds += ( timeOffsetSeconds )+"."+String.format("%09d",subsecondTicks).substring(0,6)+" ";
 		// The 1970 offset is added before splitting into days and clock time, so the checks below
 		// apply to the absolute value.
 		timeOffsetSeconds += timeSince1970;
 		
        long s = timeOffsetSeconds % 60;
        long m = (timeOffsetSeconds / 60) % 60;
        long h = (timeOffsetSeconds / 60 / 60) % 24;
        long days = timeOffsetSeconds / 60 / 60 / 24;
 		
        // Values between 7300 days and (current year − 1965)×365 days are shown as a calendar
        // time. Anything else is shown as an elapsed span, so 100000 seconds becomes "1 days
        // 03:46:40".
        if ( (days >= (20*365) ) && (days < ((calendar.get(Calendar.YEAR)-1965)*365) ) ) {
            // Milliseconds are built from the whole seconds plus the ticks divided by 1,000,000.
            String timeString1 = DataFormat.calcTimeForMilliSeconds(timeOffsetSeconds*1000+(subsecondTicks/1000000));
 			seconds += "("+timeString1;
 			seconds +="."+String.format("%09d", subsecondTicks).substring(0,6)+")";
 		} else {
 			seconds += " ("+Long.toString(days)+" days ";
 			seconds +=  StringUtil.padLeft(Long.toString(h), 2, "0")+":";  
 			seconds +=  StringUtil.padLeft(Long.toString(m), 2, "0")+":";  
 			seconds +=  StringUtil.padLeft(Long.toString(s), 2, "0")+".";  
 			seconds +=  String.format("%09d",subsecondTicks).substring(0,6) ;  
 			seconds +=  ")";  
 		}
 		return seconds;
	}
	

	@Override
	protected void resetFormatMap() {
		// Replaces any earlier map with a lookup from VPD entry name to the decode-map name used
		// to format that entry's value. Keys are exact names, so "lib_input_sn_1" and the "_16"
		// names must match as written.
		formatMap = new HashMap();
		formatMap.put("version_major","VPD_Decode_UINT16_Map");
		formatMap.put("version_minor","VPD_Decode_UINT16_Map");
		formatMap.put("product_id","VPD_Decode_String_Map");
		formatMap.put("type_number","VPD_Decode_String_Map");
		formatMap.put("model_number","VPD_Decode_String_Map");
		formatMap.put("hw_level","VPD_Decode_UINT32_Map");
		formatMap.put("ekm_r2_vend_id","VPD_Decode_UINT8_Map");
		formatMap.put("mfg_name","VPD_Decode_String_Map");
		formatMap.put("mfg_plant","VPD_Decode_String_Map");
		formatMap.put("mfg_date","VPD_Decode_String_Map");
		formatMap.put("can_sn","VPD_Decode_String_Map");
		formatMap.put("can_pn","VPD_Decode_String_Map");
		formatMap.put("can_ec","VPD_Decode_String_Map");
		formatMap.put("card_sn","VPD_Decode_String_Map");
		formatMap.put("card_pn","VPD_Decode_String_Map");
		formatMap.put("card_ec","VPD_Decode_String_Map");
		formatMap.put("deck_sn","VPD_Decode_String_Map");
		formatMap.put("deck_pn","VPD_Decode_String_Map");
		formatMap.put("deck_ec","VPD_Decode_String_Map");
		formatMap.put("head_sn","VPD_Decode_String_Map");
		formatMap.put("head_pn","VPD_Decode_String_Map");
		formatMap.put("head_ec","VPD_Decode_String_Map");
		formatMap.put("bezel_sn","VPD_Decode_String_Map");
		formatMap.put("bezel_pn","VPD_Decode_String_Map");
		formatMap.put("bezel_ec","VPD_Decode_String_Map");
		formatMap.put("mca_sn","VPD_Decode_String_Map");
		formatMap.put("mca_pn","VPD_Decode_String_Map");
		formatMap.put("mca_ec","VPD_Decode_String_Map");
		formatMap.put("drive_sn","VPD_Decode_String_Map");
		formatMap.put("drive_pn","VPD_Decode_String_Map");
		formatMap.put("drive_ec","VPD_Decode_String_Map");
		formatMap.put("fru_pn","VPD_Decode_String_Map");
		formatMap.put("current_language","VPD_Decode_UINT8_Map");
		formatMap.put("sense_identifier","VPD_Decode_UINT8_Map");
		formatMap.put("default_density","VPD_Decode_UINT8_Map");
		formatMap.put("cart_forced_support_l","VPD_Decode_CART_FORCED_Map");
		formatMap.put("cart_forced_support_r","VPD_Decode_CART_FORCED_Map");
		formatMap.put("cart_forced_support_w","VPD_Decode_CART_FORCED_Map");
		formatMap.put("load_id","VPD_Decode_HEX_Map");
		formatMap.put("ru_name","VPD_Decode_String_Map");
		formatMap.put("fc_port","VPD_Decode_UINT8_Map");
		formatMap.put("mfg_wwid","VPD_Decode_HEX_Map");
		formatMap.put("wwn_algorithm","VPD_Decode_UINT8_Map");
		formatMap.put("wwnn_0","VPD_Decode_HEX_Map");
		formatMap.put("wwnn_1","VPD_Decode_HEX_Map");
		formatMap.put("wwpn_0","VPD_Decode_HEX_Map");
		formatMap.put("wwpn_1","VPD_Decode_HEX_Map");
		formatMap.put("hif_alpa","VPD_Decode_HEX_Map");
		formatMap.put("hif_fc_speed","VPD_Decode_HEX_Map");
		formatMap.put("hif_fc_topo","VPD_Decode_HEX_Map");
		formatMap.put("hif_online","VPD_Decode_HEX_Map");
		formatMap.put("hif_attachment","VPD_Decode_HEX_Map");
		formatMap.put("hif_max_rate","VPD_Decode_HEX_Map");
		formatMap.put("lib_scsi_addr","VPD_Decode_UINT8_Map");
		formatMap.put("lib_rs422_addr","VPD_Decode_UINT8_Map");
		formatMap.put("lib_feature","VPD_Decode_LIBRARY_FEATURE_Map");
		formatMap.put("lib_machine_type","VPD_Decode_String_Map");
		formatMap.put("lib_model_num","VPD_Decode_String_Map");
		formatMap.put("lib_ucode_level","VPD_Decode_String_Map");
		formatMap.put("lib_manuf_plant","VPD_Decode_String_Map");
		formatMap.put("lib_serial_num","VPD_Decode_String_Map");
		formatMap.put("lib_drive_address","VPD_Decode_UINT8_Map");
		formatMap.put("lib_fru_pn","VPD_Decode_String_Map");
		formatMap.put("lib_port_behavior","VPD_Decode_UINT8_Map");
		formatMap.put("lib_cfg_flags","VPD_Decode_UINT8_Map");
		formatMap.put("lib_start_ste","VPD_Decode_UINT16_Map");
		formatMap.put("lib_input_sn_1","VPD_Decode_String_Map");
		formatMap.put("adi_mode_pg_parms_1","VPD_Decode_UINT32_Map");
		formatMap.put("acf_mode","VPD_Decode_UINT8_Map");
		formatMap.put("lib_mode","VPD_Decode_UINT8_Map");
		formatMap.put("lib_info","VPD_Decode_UINT8_Map");
		formatMap.put("oem_flag_s","VPD_Decode_String_Map");
		formatMap.put("oem_vendor_id","VPD_Decode_String_Map");
		formatMap.put("oem_product_id","VPD_Decode_String_Map");
		formatMap.put("oem_sku","VPD_Decode_String_Map");
		formatMap.put("time_stamp_sec","VPD_Decode_POH_Map");
		formatMap.put("time_stamp_nsec","VPD_Decode_UINT32_Map");
		formatMap.put("time_stamp_life","VPD_Decode_POH_Map");
		formatMap.put("power_on_count","VPD_Decode_UINT32_Map");
		formatMap.put("vpd_update_count","VPD_Decode_UINT32_Map");
		formatMap.put("timestamp_lib_sec","VPD_Decode_UINT32_Map");
		formatMap.put("timestamp_lib_nsec","VPD_Decode_UINT32_Map");
		formatMap.put("drive_behavior","VPD_MF_DRIVE_BEHAVIOR_Map");
		formatMap.put("deck_type","VPD_Decode_UINT8_Map");
		formatMap.put("ucode_update_flag","VPD_Decode_UINT8_Map");
		formatMap.put("post_code_feature","VPD_Decode_UINT8_Map");
		formatMap.put("panel_code_feature","VPD_Decode_UINT8_Map");
		formatMap.put("fence_feature","VPD_MF_FENCE_FEATURE_Map");
		formatMap.put("false_cut_tape_ct","VPD_Decode_UINT32_Map");
		formatMap.put("eject_behavior","VPD_Decode_UINT8_Map");
		formatMap.put("behavior_feature","VPD_MF_BEHAVIOR_FEATURE_Map");
		formatMap.put("dqs_dly","VPD_Decode_UINT8_Map");
		formatMap.put("pews","VPD_Decode_UINT16_Map");
		formatMap.put("machine_status","VPD_MF_MACHINE_STATUS_Map");
		formatMap.put("leop_method","VPD_Decode_UINT8_Map");
		formatMap.put("skip_sync_policy","VPD_Decode_UINT8_Map");
		formatMap.put("mr_res_dat_fwd_16","VPD_Decode_MR_RES_DAT_FWD_Map");
		formatMap.put("mr_res_dat_rev_16","VPD_Decode_MR_RES_DAT_REV_Map");
		formatMap.put("mr_res_srv_l","VPD_Decode_MR_RES_SRV_L_Map");
		formatMap.put("mr_res_srv_r","VPD_Decode_MR_RES_SRV_R_Map");
		formatMap.put("mr_res_srv_c","VPD_Decode_MR_RES_SRV_C_Map");
		formatMap.put("inb_dac_ofset_sta","VPD_Decode_SINT16_Map");
		formatMap.put("out_dac_ofset_sta","VPD_Decode_SINT16_Map");
		formatMap.put("inb_dac_ofset_run","VPD_Decode_SINT16_Map");
		formatMap.put("out_dac_ofset_run","VPD_Decode_SINT16_Map");
		formatMap.put("inb_on_offset","VPD_Decode_SINT16_Map");
		formatMap.put("out_on_offset","VPD_Decode_SINT16_Map");
		formatMap.put("inb_motor_frict","VPD_Decode_SINT16_Map");
		formatMap.put("out_motor_frict","VPD_Decode_SINT16_Map");
		formatMap.put("inb_torque_kt","VPD_Decode_SINT16_Map");
		formatMap.put("out_torque_kt","VPD_Decode_SINT16_Map");
		formatMap.put("tape_length","VPD_Decode_UINT16_Map");
		formatMap.put("actuator_dac_ofs","VPD_Decode_SINT16_Map");
		formatMap.put("mtr_start_pos","VPD_Decode_UINT32_Map");
		formatMap.put("fwd_step_offset","VPD_Decode_SINT16_Map");
		formatMap.put("bwd_step_offset","VPD_Decode_SINT16_Map");
		formatMap.put("opp_fwd_step_offset","VPD_Decode_SINT16_Map");
		formatMap.put("opp_bwd_step_offset","VPD_Decode_SINT16_Map");
		formatMap.put("fwd_step_offset_verified","VPD_Decode_UINT32_Map");
		formatMap.put("bwd_step_offset_verified","VPD_Decode_UINT32_Map");
		formatMap.put("srv_t0_version","VPD_Decode_UINT16_Map");
		formatMap.put("srv_skew_offset_fwd","VPD_Decode_SINT16_Map");
		formatMap.put("srv_skew_offset_bwd","VPD_Decode_SINT16_Map");
		formatMap.put("srv_skew_offset_val_fwd","VPD_Decode_UINT16_Map");
		formatMap.put("srv_skew_offset_val_bwd","VPD_Decode_UINT16_Map");
		formatMap.put("power_config","VPD_Decode_UINT32_Map");
		formatMap.put("power_idle_c_timer","VPD_Decode_UINT32_Map");
		formatMap.put("power_active_count","VPD_Decode_UINT32_Map");
		formatMap.put("power_idle_c_count","VPD_Decode_UINT32_Map");
		formatMap.put("lun1_inq_length","VPD_Decode_UINT8_Map");
		formatMap.put("lun1_inq_flags","VPD_Decode_UINT8_Map");
		formatMap.put("lun1_inq_data","VPD_Decode_HEX_Map");
		formatMap.put("mode_page_data","VPD_Decode_HEX_Map");
		formatMap.put("update_history_next","VPD_Decode_UINT32_Map");
		formatMap.put("update_history_data","VPD_Decode_Update_History_Map");
		// eng_log_data, scsi_log_data, update_history_data and sars_param are also cut into their
		// own sub-entries by decodeFrameList.
		formatMap.put("eng_log_data","VPD_Decode_EngrLog_Map");
		formatMap.put("scsi_log_last","VPD_Decode_UINT8_Map");
		formatMap.put("scsi_log_data","VPD_Decode_SCSILog_Map");
		formatMap.put("tape_diag_log_last","VPD_Decode_UINT8_Map");
		formatMap.put("tape_diag_log_data","VPD_Decode_TapeDiag_Map");
		formatMap.put("sars_param","VPD_Decode_Sars_Param_Map");
		formatMap.put("hardware_sars","VPD_Decode_HEX_Map");
		formatMap.put("hsars_threshold","VPD_Decode_UINT8_Map");
		formatMap.put("vsars_threshold","VPD_Decode_UINT8_Map");
		formatMap.put("lib_if_rx_messages","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_tx_messages","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_resets","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_buffer","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_sync","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_framing","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_protocol","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_logical","VPD_Decode_UINT32_Map");
		formatMap.put("lib_if_loader","VPD_Decode_UINT32_Map");
		formatMap.put("mount_failures","VPD_Decode_UINT32_Map");
		formatMap.put("unmount_failures","VPD_Decode_UINT32_Map");
		formatMap.put("thread_failures","VPD_Decode_UINT32_Map");
		formatMap.put("unthread_failures","VPD_Decode_UINT32_Map");
		formatMap.put("pick_failures","VPD_Decode_UINT32_Map");
		formatMap.put("clutch_failures","VPD_Decode_UINT32_Map");
		formatMap.put("load_failures","VPD_Decode_UINT32_Map");
		formatMap.put("unload_failures","VPD_Decode_UINT32_Map");
		formatMap.put("mount_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("unmount_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("thread_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("unthread_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("pick_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("clutch_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("cm_read_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("cm_write_fail_event","VPD_Decode_UINT32_Map");
		formatMap.put("key_management","VPD_Decode_UINT8_Map");
		formatMap.put("bop_encryption","VPD_Decode_UINT8_Map");
		formatMap.put("crypto_method","VPD_Decode_UINT8_Map");
		formatMap.put("crypto_cert_idx","VPD_Decode_UINT8_Map");
		formatMap.put("security_mode","VPD_Decode_UINT8_Map");
		formatMap.put("crypto_config","VPD_Decode_UINT16_Map");
		formatMap.put("crypto_eak","VPD_Decode_HEX_Map");
		formatMap.put("crypto_dak","VPD_Decode_HEX_Map");
		formatMap.put("crypto_cert_sha1","VPD_Decode_HEX_Map");
		formatMap.put("crypto_cert_sha2","VPD_Decode_HEX_Map");
		formatMap.put("crypto_cert_ec","VPD_Decode_HEX_Map");
		formatMap.put("_crypto_module_name","VPD_Decode_UINT32_Map");
		formatMap.put("_crypto_write_count","VPD_Decode_UINT32_Map");
		formatMap.put("drive_ip_address","VPD_Decode_HEX_Map");
		formatMap.put("ekm_ip_address","VPD_Decode_HEX_Map");
		formatMap.put("lib_ip_address","VPD_Decode_HEX_Map");
		formatMap.put("mac_address","VPD_Decode_MAC_ADDRESS_Map");
		formatMap.put("eth_flags","VPD_ETH_FLAGS_Map");
		formatMap.put("user_password_data","VPD_Decode_User_Password_Map");
		formatMap.put("sars_jr_trkinfo","VPD_Decode_SARS_JR_INFO_Map");
		formatMap.put("sars_jr_stat","VPD_Decode_SARS_JR_STAT_Map");
		formatMap.put("chn_cal_data","VPD_Decode_CHN_CAL_DATA_Map");
		formatMap.put("hac_sp","VPD_Decode_HEX_Map");
		formatMap.put("hac_pdm","VPD_Decode_HEX_Map");
		formatMap.put("hac_ne","VPD_Decode_HEX_Map");
		formatMap.put("hac_hat","VPD_Decode_HEX_Map");
		formatMap.put("media_usage_log_number","VPD_Decode_UINT32_Map");
		formatMap.put("oem_buffer_data","VPD_Decode_HEX_DUMP");
		formatMap.put("oem_buffer_size","VPD_Decode_UINT32_Map");

	}

	
	
	@Override
	public void buildSubListFromModeSense( LinkedList eventList,byte[] blobData_ ) {
		// Pages start at offset 0x3c. The low six bits of the first byte give the page code, and
		// bit 0x40 marks the long form.
		int pos = 0x3c;
		int pageCode = 0;
		try {
			do {
				int len = 0;
				pageCode = (blobData_[pos] & 0x3f);
				// Zero bytes are skipped as padding, but not past the last three bytes, so the
				// length bytes read next stay in range.
				if (pageCode == 0) {
					while (blobData_[pos] == 0)
						if (pos<blobData_.length-3) { 
							pos++; 
						} else {
							// out of bytes
							pageCode = blobData_[pos] & 0x3f;
							break;
						}
					pageCode = blobData_[pos] & 0x3f;
				}
				// Long form: the code becomes page×256 plus the next byte, and the length is the
				// 16-bit value at pos+2 plus 4. For example, 0x51 0x01 0x00 0x0a gives code 4353
				// and length 14. Short form: the length is byte pos+1 plus 2, so 0x11 0x0a gives
				// 12.
				if ((DataFormat.getByteValueAsInt(blobData_[pos]) & 0x40) != 0) {
					pageCode = pageCode * 256 + DataFormat.getByteValueAsInt(blobData_[pos + 1]);
					len = DataFormat.getValueAsShortMoto(blobData_,(pos + 2)) + 4;
				} else {
					len = 2 + DataFormat.getByteValueAsInt(blobData_[pos + 1]);
				}
				// A zero or negative length would not advance pos, so the walk stops there.
				if (len == 0 && pageCode == 0) {
					break;
				} else if (len <= 0) {
					break;
				} else if (pos + len <= blobData_.length && pageCode != 0) {
					addBlobEntry(eventList, blobData_ , pos,len, -805043199, pageCode );
				}
				pos += len;
			} while (pos < blobData_.length && (pageCode != 0x3d));
		} catch (Exception e) {
			return;
		}
	}

}
