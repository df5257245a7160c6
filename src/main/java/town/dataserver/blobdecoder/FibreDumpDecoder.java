/*
 * Decodes one family of binary drive dumps into Event tables of named columns, one value per
 * decoded record in each column. prepareBuffer builds the symbol tables first, and every decoder
 * then uses them to name commands, statuses, FSC codes and VPD fields. addDumpEntry picks decoders
 * for each blob by its id and version, gated by ACL keys. Most decoders scan a RecordTable for one
 * record type, pass the record's two time words to onRange, then read the shared time fields to
 * stamp the row. buildHeaderEvent runs over the events already built and copies selected values
 * into numbered header slots.
 */
package town.dataserver.blobdecoder;

import java.util.Calendar;
import java.util.LinkedList;

import town.dataserver.blobdecoder.records.DumpTime;
import town.dataserver.blobdecoder.records.NameDecoder;
import town.dataserver.blobdecoder.records.RangeCallback;
import town.dataserver.blobdecoder.records.RecordHeader;
import town.dataserver.blobdecoder.records.RecordTable;
import town.dataserver.tools.AclKeyChecker;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

/**
 * Abstract: the RangeCallback method onRange is not implemented here, and every decoder that
 * stamps a time calls it.
 */
public abstract class FibreDumpDecoder extends DumpDecoder implements RangeCallback {
	/**
	 * Built anew in prepareBuffer. Every decoder looks names up through it, so prepareBuffer must
	 * run before any of them.
	 */
	DumpDecoderSymbols symbols = null;

	static final int FIELD_5 = 5;
	static final int FIELD_6 = 6;
	static final int FIELD_5_B = 5;
	static final int FIELD_6_B = 6;
	static final int FIELD_11 = 11;
	static final int FIELD_34 = 34;
	static final int FIELD_42 = 42;
	static final int FIELD_51 = 51;
	static final int FIELD_52 = 52;
	static final int FIELD_53 = 53;
	static final int FIELD_55 = 55;
	static final int FIELD_162 = 162;

	/**
	 * The -1 defaults are not changed here. addDumpEntry and decodeVpd compare each incoming blob
	 * id and version against these pairs to choose the primary or backup VPD path.
	 */
	int primaryVpdType = -1;
	int primaryVpdCode = -1;
	int backupVpdType = -1;
	int backupVpdCode = -1;
	/**
	 * Read by every decoder right after it calls onRange, together with timeSince1970, to build
	 * the "date subseconds" text of a row.
	 */
	protected long timeOffsetSeconds = 0;
	protected long subsecondTicks = 0;
	protected long timeBaseTicks = 0;

	/**
	 * Not set in this class. buildHeaderEvent falls back to it for slot 9 when no VPD event
	 * supplies a product id.
	 */
	String defaultProductId;

	FibreDumpDecoder(Blob blob) {
		super(blob);
		// Sets the inherited layout fields to this dump format's fixed values.
		entryBaseOffset = 0x68;
		dataOffsetAdjust = 44;
	}

	@Override
	void prepareBuffer(byte[] data) {
		// The symbols must be rebuilt for each buffer, and before any decoder runs, because
		// initialize takes this decoder as its argument.
		this.symbols = new DumpDecoderSymbols();
		symbols.initialize(this);
		timeSince1970 = DataFormat.getMOTOVARLONG(data, 0xfc, 4);
		// Sanity check: the value read at 0xfc may not exceed (current year - 1965) years of 365
		// days. For example, if that difference is 60, the limit is 60 * 365 * 24 * 3600 =
		// 1,892,160,000 seconds, which still fits in int. A larger value only adds a warning to
		// the summary; decoding continues.
		if (timeSince1970 > (Calendar.getInstance().get(Calendar.YEAR) - 1965) * 365 * 24 * 3600) {
			addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE, DumpEntry.STATUS_WARNING, "Dump Init Time not valid");
		}
	}

	/**
	 * Debug dump of the numbered symbol list under baseKey, printed to stdout. The lookup stops at
	 * the first null. Because label is incremented inside the lookup, the printed numbers start at
	 * 1.
	 */
	void printKeys(String baseKey) {
		String keyPair;
		int label = 0;
		while ((keyPair = symbols.getKeyString(baseKey, label++)) != null) {
			StringBuffer targetQuery = new StringBuffer();
			// Each entry is "value rest": the text before the first space is the value, and
			// everything after it is the description. An entry without a space would make
			// substring throw.
			String val = keyPair.substring(0, keyPair.indexOf(' '));
			String key = keyPair.substring(keyPair.indexOf(' ') + 1);

			targetQuery.append(String.format("%4d: %s ", label, val));
			System.out.println(String.format("%d:  %-45s   ==>%s", label, val, key));
		}
	}

	/**
	 * Prints each symbol entry under baseKey as one FIELD XML element on stdout, for use as a
	 * field definition list.
	 */
	void printXmlFields(String baseKey) {
		String keyPair;
		int label = 0;
		while ((keyPair = symbols.getKeyString(baseKey, label++)) != null) {

			StringBuffer targetQuery = new StringBuffer();
			String val = keyPair.substring(0, keyPair.indexOf(' '));
			String key = keyPair.substring(keyPair.indexOf(' ') + 1);
			// '&' must be escaped first. Otherwise the ampersands that the later replacements
			// insert would be escaped a second time.
			key = key.replaceAll("&", "&amp;");
			key = key.replaceAll("\"", "&quot;");
			key = key.replaceAll("<", "&lt;");
			key = key.replaceAll(">", "&gt;");

			// The value part must be hex. For example, "1a" parses to 26, giving FIELD_VALUE="26"
			// and an explanation that starts "0000001A - ". A non-hex value throws
			// NumberFormatException.
			long hexVal = Long.parseLong(val, 16);
			targetQuery.append("<FIELD FIELD_VALUE=\"" + hexVal + "\" FIELD_VALUE_SIGN=\"0\" FIELD_EXPLANATION=\""
					+ String.format("%08X", hexVal) + " - " + key + "\" VALUE_MASK=\"0\" ENTRY_TYPE=\"0\"/>");
			System.out.println(targetQuery.toString());
		}
	}

	@Override
	void addDumpEntry(LinkedList dumpEntries, byte[] data, int offset, int blockLength, int blobId,
			int blobVersion) {

		// Nothing is decoded unless ACL key 20 is present. Key 40 additionally unlocks UPIF
		// counters, VPD and hardware SARS. Every accepted blob also gets its generic entry from
		// addBlobEntry after the specific decoders.
		if (AclKeyChecker.contains(20, blob.ACLKeyList)) {
			if (blobId == 0xd0d00000 && blobVersion == 0x00)
				decodeSysLevel(dumpEntries, data, offset, blockLength, blobId, blobVersion);

			if (AclKeyChecker.contains(40, blob.ACLKeyList)) {
				if (blobId == 0xd0d0000e && blobVersion == 0x00)
					decodeUpifCounters(dumpEntries, data, offset, blockLength, blobId, blobVersion);
				// && binds tighter than ||, so this matches either the primary pair or the backup
				// pair.
				if (blobId == primaryVpdType && blobVersion == primaryVpdCode
						|| blobId == backupVpdType && blobVersion == backupVpdCode)
					decodeVpd(dumpEntries, data, offset, blockLength, blobId, blobVersion);
			}
			// The sense log is decoded for this blob without key 40. Only the hardware SARS slice
			// needs it.
			if (blobId == 0xd0d00011 && blobVersion == 0) {
				if (AclKeyChecker.contains(40, blob.ACLKeyList))
					decodeVpdHardwareSars(dumpEntries, data, offset, blockLength, blobId, blobVersion);
				decodeSenseLog(dumpEntries, data, offset, blockLength, blobId, blobVersion);
			}

			if (blobId == 0xd0d00001 && blobVersion == 0x7)
				decodeFscErrors(dumpEntries, data, offset, blockLength, blobId, blobVersion);

			// Versions 8 and 9 both get command and status tables, and the decoders label version
			// 9 "Transient". Sense data is decoded only for version 8.
			if (blobId == 0xd0d00001 && (blobVersion == 0x8 || blobVersion == 0x9)) {
				decodeScsiCommand(dumpEntries, data, offset, blockLength, blobId, blobVersion);
				decodeScsiStatus(dumpEntries, data, offset, blockLength, blobId, blobVersion);
				if (blobVersion == 0x8)
					decodeSenseData(dumpEntries, data, offset, blockLength);
			}

			// Frame decoding is skipped when this object is a FibreBlobDecoder.
			if (blobId == 0xd0d00001 && blobVersion == 0xc && !(this instanceof FibreBlobDecoder))
				decodeFibreFrames(dumpEntries, data, offset, blockLength, blobId, blobVersion);

			addBlobEntry(dumpEntries, data, offset, blockLength, blobId, blobVersion);
		}
	}

	/**
	 * Builds one text block of counter rows, one line per record of type 0xa2 with subtype 0x30.
	 * The block is stored as a single value of the "Decoded Data" element.
	 */
	protected void decodeUpifCounters(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength,
			int blobId, int blobVersion) {

		RecordTable recs = new RecordTable(cmdbuff, 12);

		StringBuffer writer = new StringBuffer("\n");
		writer.append("    Total_Count           Mount             Value        Limit     PgGpLk    Counter_Num\n");

		Event eve = new Event(this);
		eve.setEventName("UPIF Counters");
		dumpEntries.addFirst(eve);
		// The tree index is taken after addFirst, so the count includes this event.
		eve.setEventTreeIndex(dumpEntries.size());

		EventElement body = new EventElement("Decoded Data");
		eve.addEventElement(body);

		// Walks entries from the last down to index 1, so lines appear in reverse table order.
		for (int i = recs.getEntryCount() - 1; i > 0; i--) {
			RecordHeader rec = recs.getEntry(i);
			if (rec.getRecordType() == 0xa2 && rec.getRecordSubtype() == 0x30) {
				// Six big-endian hex fields sit at record offsets 0, 8 and 16 (8 bytes each) and
				// at 24, 28 and 32 (4 bytes each), matching the heading columns.
				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset, 8));

				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 8, 8));

				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 16, 8));

				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 24, 4));

				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 28, 4));

				writer.append("  " + DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 32, 4));

				// The last 4-byte field is also turned into a hex string and looked up in the
				// counter enum, and its name follows after "=".
				writer.append("=" + symbols.getKeyStringByStartString("KEY1=UPIFCT_CNTR_ENUM", Integer
						.toHexString(DataFormat.getValueAsIntMoto(cmdbuff, rec.getRecordBegin() + offset + 32))));

				writer.append("\n");
			}
		}
		body.addToList(writer.toString());
	}

	/**
	 * Builds a Fibre Frames table with one row per record of type 0x37. The record begins with the
	 * two time words, and its frame fields start 24 bytes in.
	 */
	@Override
	public void decodeFibreFrames(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId,
			int blobVersion) {

		Event eve = new Event(this);
		eve.setEventName("Fibre Frames");

		EventElement mygot_pq = new EventElement("SysTime");
		EventElement mycmd = new EventElement("Command");
		EventElement mygot_rctl = new EventElement("r_ctl");
		EventElement mygot_did = new EventElement("d_id");
		EventElement mygot_sid = new EventElement("s_id");
		EventElement mygot_fctl = new EventElement("f_ctl");
		EventElement mygot_type = new EventElement("type");
		EventElement mygot_ioinfo = new EventElement("seq_id/cnt");
		EventElement mygot_parm = new EventElement("parm/ro");
		EventElement mygot_oxid = new EventElement("ox_id");
		EventElement mygot_rxid = new EventElement("rx_id");
		EventElement mygot_dfctl = new EventElement("df_ctl");
		EventElement mygot_csctl = new EventElement("cs_ctl");
		EventElement mygot_Data1 = new EventElement("Binary 0-15");
		EventElement mygot_Data2 = new EventElement("Binary 16-31");
		EventElement mygot_Data3 = new EventElement("Binary 32-47");
		EventElement mygot_Data4 = new EventElement("Binary 48-55");

		// Column order is set here, not by the creation order above. For example, "type" is shown
		// right after "r_ctl".
		eve.addEventElement(mygot_pq);
		eve.addEventElement(mycmd);
		eve.addEventElement(mygot_rctl);
		eve.addEventElement(mygot_type);
		eve.addEventElement(mygot_did);
		eve.addEventElement(mygot_sid);
		eve.addEventElement(mygot_fctl);
		eve.addEventElement(mygot_ioinfo);
		eve.addEventElement(mygot_parm);
		eve.addEventElement(mygot_oxid);
		eve.addEventElement(mygot_rxid);
		eve.addEventElement(mygot_dfctl);
		eve.addEventElement(mygot_csctl);
		eve.addEventElement(mygot_Data1);
		eve.addEventElement(mygot_Data2);
		eve.addEventElement(mygot_Data3);
		eve.addEventElement(mygot_Data4);

		RecordTable recs = new RecordTable(cmdbuff, 12);

		for (int outer = 0; outer < recs.getEntryCount(); outer++) {
			RecordHeader rec = recs.getEntry(outer);
			// A null entry ends the scan early.
			if (rec == null)
				break;

			if (rec.getRecordType() == 0x37) {

				// The two 4-byte words at record offsets 0 and 4 go to onRange before the shared
				// time fields are read. Any change onRange makes to them is then picked up for
				// this row.
				onRange(DataFormat.getMOTOVARLONG(cmdbuff, rec.getRecordBegin() + offset, 4), DataFormat.getMOTOVARLONG(
						cmdbuff, 4 + rec.getRecordBegin() + offset, 4), 0);
				{
					// Subsecond ticks are zero-padded to nine digits and cut to the first six. For
					// example, 1234567 gives "001234567", which becomes "001234".
					mygot_pq.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
							+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6));

					// The byte at record offset 60 is taken as the command opcode and named from
					// the _SCSICMD table. Unknown opcodes are shown as hex.
					int targetCnt = cmdbuff[rec.getRecordBegin() + offset + 60] & 0xff;

					String got_cmd = symbols.getKeyStringByStartString("KEY1=_SCSICMD", Integer.toHexString(targetCnt));
					if (got_cmd == null)
						got_cmd = "Unknown cmd " + Integer.toHexString(targetCnt);
					mycmd.addToList(got_cmd);

					int got_rctl = (int) cmdbuff[rec.getRecordBegin() + offset + 24] & 0xff;
					String rctlHex = DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 24, 1);

					// When the r_ctl code has no symbol, the lookup result is concatenated as is,
					// giving "(null)".
					mygot_rctl.addToList(rctlHex + " ("
							+ symbols.getKeyStringByStartString("KEY1=_FCTRACE:KEY2=_RCTL", Integer
									.toHexString(got_rctl)) + ")");

					// The frame fields are read at fixed record offsets. r_ctl is at 24, d_id at
					// 25-27, cs_ctl at 28, s_id at 29-31, type at 32 and f_ctl at 33-35.
					mygot_type.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 32, 1));
					mygot_did.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 25, 3));
					mygot_sid.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 29, 3));
					mygot_fctl.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 33, 3));

					// The "seq_id/cnt" cell combines the byte at 36 with the two bytes at 38. The
					// parm cell joins two 2-byte hex halves from 44 and 46 into one 8-digit value.
					String mygot_seq_cnt = DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 36, 1);
					String mygot_io_info = DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 38, 2);
					mygot_ioinfo.addToList(mygot_seq_cnt + "/" + mygot_io_info);

					String mygot_parm_hb = DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 44, 2);
					String mygot_parm_lb = DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 46, 2);
					mygot_parm.addToList(mygot_parm_hb + mygot_parm_lb);

					mygot_oxid.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 40, 2));
					mygot_rxid.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 42, 2));
					mygot_dfctl.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 37, 1));
					mygot_csctl.addToList(DataFormat.getMOTOVARHEX(cmdbuff, rec.getRecordBegin() + offset + 28, 1));

					// The four binary columns cover record bytes 24 to 79 (16+16+16+8 bytes). This
					// is the whole frame area from r_ctl on.
					mygot_Data1.addToList(DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 24, 16));
					mygot_Data2.addToList(DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 40, 16));
					mygot_Data3.addToList(DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 56, 16));
					mygot_Data4.addToList(DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 72, 8));
				}
			}
		}
		// Added only after all rows are filled, with the index taken before insertion.
		eve.setEventTreeIndex(dumpEntries.size());
		eve.setRepeatOffset(0);
		dumpEntries.addFirst(eve);
	}

	/**
	 * Decodes a VPD block field by field. Each field's name, length and format come from the
	 * numbered "KEY1=_VPD" symbol entries. The walk starts 0x10 bytes into the block, and each
	 * entry's length advances the cursor.
	 */
	void decodeVpd(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId, int blobVersion) {
		Event eve = new Event(this);

		int curoffset = offset + 0x10;
		int recnum = 0;
		// This id and version starts at descriptor 0x15 instead of 0. The other VPD blobs start at
		// descriptor 0.
		if (blobId == 0xd0d0001e && blobVersion == 1)
			recnum = 0x15;

		while (curoffset < offset + blockLength) {
			// Descriptors are split on spaces. Field 0 is the column name, field 1 is the decimal
			// byte length, and field 5 is the format tag. The walk relies on the symbol table
			// having a descriptor for every field that fits in the block.
			String rec = symbols.getKeyString("KEY1=_VPD", recnum);
			String[] fields = rec.split(" ");
			int key = Integer.valueOf(fields[1]);
			// Stops before a field that would run past the block end. For example, with 6 bytes
			// left and a length of 8, the loop ends.
			if (curoffset + key > offset + blockLength)
				break;
			String recval = "";
			// "s1" reads up to the first zero byte, and that scan is not limited by the descriptor
			// length.
			if (fields[5].compareTo("s1") == 0) {
				int i = 0;
				while (cmdbuff[curoffset + i] != 0)
					i++;
				recval = new String(cmdbuff, curoffset, i);
			}
			if (fields[5].compareTo("x8") == 0)
				recval = DataFormat.getUCHAR(cmdbuff, curoffset);
			if (fields[5].compareTo("x16") == 0)
				recval = DataFormat.getSHORTMoto(cmdbuff, curoffset);
			if (fields[5].compareTo("x32") == 0)
				recval = DataFormat.getLONGMoto(cmdbuff, curoffset);
			// "n1" shows at most 20 bytes as two-digit hex separated by spaces. For example, bytes
			// 0x0a and 0xff give "0a ff". A tag not handled here leaves the value empty.
			if (fields[5].compareTo("n1") == 0) {
				recval = "";
				for (int i = 0; i < Math.min(key, 20); i++) {
					String x = Integer.toHexString(cmdbuff[curoffset + i] & 0xff);
					if (x.length() < 2)
						x = "0" + x;
					recval = recval + x + " ";

				}
			}
			eve.addEventElement(new EventElement(fields[0], recval.trim(), null));
			// The cursor always advances by the descriptor length, whatever the format tag
			// consumed.
			curoffset += key;
			recnum++;
		}

		eve.setEventTreeIndex(dumpEntries.size());
		eve.decodeRanges(null, null, null);
		dumpEntries.addFirst(eve);

		// Only the primary VPD copy leads on to the FID logs. The backup copy is just labelled.
		if (blobId == primaryVpdType && blobVersion == primaryVpdCode) {
			eve.setEventName("VPD 3592");
			decodeFidLogs(dumpEntries, cmdbuff, offset);
		} else {
			eve.setEventName("VPD 3592 (Backup)");
		}
	}

	/**
	 * Adds up to five events built from the VPD image: the current power-on time, the FID error
	 * log, and the FE, FF and TEMP logs. Positions come from symbols.getVpdOffset, and entries are
	 * read 28 bytes past each offset.
	 */
	protected void decodeFidLogs(LinkedList dumpEntries, byte[] cmdbuff, int offset) {
		// Calculate Current Power on Hours
		int foundVal = findEntryIndex(getDataBuffer(), 0, 0);

		long power_on_system_time = -1;
		long oldSystemTime = -1;
		int x;
		if (foundVal != -1) {
			x = getEntryOffset(getDataBuffer(), foundVal);

			// Time words at 0xdc and 0xe0 of that entry are passed to onRange, so that
			// timeOffsetSeconds can be used below.
			onRange(DataFormat.getMOTOVARLONG(this.getDataBuffer(), x + 0xdc, 4), DataFormat.getMOTOVARLONG(this
					.getDataBuffer(), x + 0xe0, 4), 0);
			x = symbols.getVpdOffset("VPD_ACF_POWER_ON_HOURS");

			if (x != -1) {
				// Whole hours become seconds, and then the sub-hour remainder of timeOffsetSeconds
				// is added. For example, 10 hours with an offset of 7325 s gives 36000 + 125 =
				// 36125. The multiplication is done in int before widening to long.
				power_on_system_time = 3600 * DataFormat.getValueAsIntMoto(cmdbuff, x + 28);

				long msResid = timeOffsetSeconds % 3600;

				power_on_system_time += (long) msResid;

				Event eve = new Event(this);
				eve.addEventElement(new EventElement("Current Power On Time", DumpTime
						.formatSeconds(power_on_system_time).trim(), null));
				eve.setEventName("FID TIME");
				eve.setEventTreeIndex(dumpEntries.size());
				dumpEntries.addFirst(eve);
			}
		}

		Event eve;
		int cnt;
		int sysval;

		// The FID log and the three logs after it are decoded only when the FID log offset is
		// positive.
		if (symbols.getVpdOffset("VPD_FID_LOG") > 0) {

			x = symbols.getVpdOffset("VPD_FID_LOG");
			x += 28;

			// The entry count is a 2-byte value at the start of the log. Entries are 24 bytes long
			// and begin 4 bytes further on.
			cnt = DataFormat.getValueAsShortMoto(cmdbuff, x);
			int spc = 0;

			eve = new Event(this);

			EventElement fid_eve_msg = new EventElement("FID Msg");
			EventElement fid_eve_data = new EventElement("Code_lvl");
			EventElement fid_eve_data2 = new EventElement("FSC");
			EventElement fid_eve_format = new EventElement("YYYY-MM-DD HH:MM:SS");
			EventElement fid_eve_volser = new EventElement("Volser");

			eve.setEventName("FID FORMATTED ERROR LOG");
			for (int z = 0; z < cnt; z++) {

				sysval = DataFormat.getValueAsIntMoto(cmdbuff, x + 4 + spc);

				int fmsgval = cmdbuff[x + 8 + spc] & 0xff;
				int fcode = cmdbuff[x + 9 + spc] & 0xff;
				// A code level with more than three hex digits is split after its first digit. For
				// example, 0x1A2B gives "1A2B", which becomes "D3I1_A2B".
				String zval = Integer.toHexString(DataFormat.getValueAsShortMoto(cmdbuff, x + 14 + spc)).toUpperCase();
				if (zval.length() > 3)
					zval = "D3I" + zval.substring(0, 1) + "_" + zval.substring(1);
				// Message code 5 labels the row "ATTN DRV" and code 6 labels it "ATTN ACF", each
				// followed by byte 11 padded to three digits. Every other code shows "FID<code>
				// <hex byte 9>", the FSC at 10, and the volser from 16. Every branch adds exactly
				// one value to each of the five columns, so rows stay aligned.
				switch (fmsgval) {
				case 5: {
					int soncnt = cmdbuff[x + 11 + spc] & 0xff;
					fid_eve_msg.addToList("ATTN DRV  " + (StringUtil.padLeft(Integer.toString(soncnt), 3, "0")));
					fid_eve_data.addToList(zval);
					fid_eve_format.addToList(DumpTime.formatSeconds(sysval).trim());
					fid_eve_volser.addToList("");
					fid_eve_data2.addToList("");
				}
					break;
				case 6: {
					int soncnt = cmdbuff[x + 11 + spc] & 0xff;
					fid_eve_msg.addToList("ATTN ACF  " + (StringUtil.padLeft(Integer.toString(soncnt), 3, "0")));
					fid_eve_data.addToList(zval);
					fid_eve_format.addToList(DumpTime.formatSeconds(sysval).trim());
					fid_eve_volser.addToList("");
					fid_eve_data2.addToList("");
				}
					break;

				default: {
					int zmsg = DataFormat.getValueAsShortMoto(cmdbuff, x + 10 + spc);
					fid_eve_msg.addToList("FID" + fmsgval + " "
							+ Integer.toHexString(fcode).toUpperCase());
					fid_eve_data.addToList(zval);
					fid_eve_data2.addToList(String.format("%04X", zmsg));
					fid_eve_format.addToList(DumpTime.formatSeconds(sysval).trim());
					fid_eve_volser.addToList(NameDecoder.decodeName(cmdbuff, x + 16 + spc));
				}
				}

				spc += 24;
			}

			eve.addEventElement(fid_eve_msg);
			eve.addEventElement(fid_eve_data);
			eve.addEventElement(fid_eve_data2);
			eve.addEventElement(fid_eve_format);
			eve.addEventElement(fid_eve_volser);
			eve.setEventTreeIndex(dumpEntries.size());
			eve.setRepeatOffset(0);
			dumpEntries.addFirst(eve);

			// These three logs share one layout: a 1-byte count, then 20-byte entries from 4 bytes
			// on. Each has its time at +4, FSC1 at +8, FSC2 at +10, ES at +12 and volser at +14.
			String bases[] = { "VPD_FE_LOG", "VPD_FF_LOG", "VPD_TEMP_LOG" };
			String events[] = { "FID FE FORMATTED ERROR LOG", "FID FF FORMATTED ERROR LOG",
					"FID TEMP FORMATTED ERROR LOG" };

			for (int yim = 0; yim < bases.length; yim++) {
				x = symbols.getVpdOffset(bases[yim]) + 28;

				cnt = cmdbuff[x] & 0xff;
				spc = 0;

				Event fid_fe_eve = new Event(this);
				EventElement fid_es = new EventElement("ES");
				EventElement fid_fe_fsc1 = new EventElement("FSC1");
				EventElement fid_fe_fsc2 = new EventElement("FSC2");
				EventElement fid_fe_fid1 = new EventElement("FID1");
				EventElement fid_fe_fid2 = new EventElement("FID2");
				EventElement fid_fe_format = new EventElement("YYYY-MM-DD HH:MM:SS");
				EventElement fid_fe_volser = new EventElement("Volser");
				EventElement fid_fe_msg = new EventElement("FID/FirstFSC, LastFSC (or FirstFLAG)");

				fid_fe_eve.setEventName(events[yim]);

				for (int z = 0; z < cnt; z++) {
					sysval = DataFormat.getValueAsIntMoto(cmdbuff, x + 4 + spc);
					int fsc1 = DataFormat.getValueAsShortMoto(cmdbuff, x + 8 + spc);
					int fsc2 = DataFormat.getValueAsShortMoto(cmdbuff, x + 10 + spc);
					int esval = DataFormat.getValueAsShortMoto(cmdbuff, x + 12 + spc);

					fid_fe_format.addToList(DumpTime.formatSeconds(sysval).trim());
					String fid;

					// The FID name is found by way of FSC1's FID and shows as "unknown" if
					// missing. FSC texts are appended only when found, giving for example "unknown
					// / <fsc1 text>".
					fid = symbols.getKeyStringByStartString("KEY1=_FID", symbols.getFscFid(fsc1));
					if (fid == null)
						fid = "unknown";

					String fsc1v = symbols.getFscKeyString(fsc1);
					String fsc2v = symbols.getFscKeyString(fsc2);

					String msg = fid;
					if (fsc1v != null)
						msg = msg + " / " + fsc1v;

					if (fsc2v != null)
						msg = msg + " / " + fsc2v;

					fid_fe_msg.addToList(msg);
					fid_fe_volser.addToList(NameDecoder.decodeName(cmdbuff, x + 14 + spc));
					fid_es.addToList(Integer.toHexString(esval));
					fid_fe_fsc1.addToList(StringUtil.padLeft(Integer.toHexString(fsc1), 4, "0"));
					fid_fe_fsc2.addToList(StringUtil.padLeft(Integer.toHexString(fsc2), 4, "0"));
					fid_fe_fid1.addToList(symbols.getFscFid(fsc1));
					fid_fe_fid2.addToList(symbols.getFscFid(fsc2));
					spc += 20;
				}

				fid_fe_eve.addEventElement(fid_es);
				fid_fe_eve.addEventElement(fid_fe_fsc1);
				fid_fe_eve.addEventElement(fid_fe_fid1);
				fid_fe_eve.addEventElement(fid_fe_fsc2);
				fid_fe_eve.addEventElement(fid_fe_fid2);
				fid_fe_eve.addEventElement(fid_fe_format);
				fid_fe_eve.addEventElement(fid_fe_volser);
				fid_fe_eve.addEventElement(fid_fe_msg);

				fid_fe_eve.setEventTreeIndex(dumpEntries.size());
				fid_fe_eve.setRepeatOffset(0);
				dumpEntries.addFirst(fid_fe_eve);
			}
		}
	}

	/**
	 * Builds the SCSI command table from records of type 0x33. The event is inserted before its
	 * rows are filled; rows added later still appear in it.
	 */
	public void decodeScsiCommand(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId,
			int blobVersion) {

		RecordTable recs = new RecordTable(cmdbuff, 12);

		Event last_eve = null;

		Event eve = new Event(this);
		if (blobVersion == 8)
			eve.setEventName("SCSI Command");
		else
			eve.setEventName("SCSI Command Transient");

		EventElement pq = new EventElement("Command");
		EventElement tl = new EventElement("CDB");
		EventElement tlde = new EventElement("SysTime");
		EventElement tlnp = new EventElement("blk:seq");
		EventElement ipl = new EventElement("I.P.L");
		EventElement hostadd = new EventElement("Host ID");
		EventElement linkrate = new EventElement("Nexus Rate");

		dumpEntries.addFirst(eve);
		eve.setRepeatOffset(0);
		eve.setEventTreeIndex(dumpEntries.size());
		eve.addEventElement(tlde);
		eve.addEventElement(pq);
		eve.addEventElement(tl);
		eve.addEventElement(tlnp);
		eve.addEventElement(ipl);
		eve.addEventElement(hostadd);
		eve.addEventElement(linkrate);
		for (int outer = 0; outer < recs.getEntryCount(); outer++) {
			RecordHeader rec = recs.getEntry(outer);
			if (rec == null)
				break;

			if (rec.getRecordType() == 0x33) {

				long tl_minor = DataFormat.getMOTOVARLONG(cmdbuff, rec.getRecordBegin() + offset, 4);
				long tl_major = DataFormat.getMOTOVARLONG(cmdbuff, 4 + rec.getRecordBegin() + offset, 4);
				int tl_blk = cmdbuff[rec.getRecordBegin() + offset + 11] & 0xff;
				int tl_orig = cmdbuff[rec.getRecordBegin() + offset + 9] & 0xff;
				int tl_seq = cmdbuff[rec.getRecordBegin() + offset + 10] & 0xff;
				int hbaid = cmdbuff[rec.getRecordBegin() + offset + 35] & 0xff;

				// The shift uses the signed byte, so a byte with its top bit set sign-extends. For
				// example, 0xC8 gives 0xF9: bit 0x80 is set, which selects rate table 1 at index
				// 9. A byte of 0x48 gives 0x09, which selects table 0 at index 9.
				int wq2 = cmdbuff[rec.getRecordBegin() + offset + 8] >> 3;
				wq2 &= 0xff;
				String linkspeed;
				if ((wq2 & 0x80) != 0)
					linkspeed = symbols.getKeyString("KEY1=_NEXUS_RATE:KEY2=1", wq2 & 0x0f);
				else
					linkspeed = symbols.getKeyString("KEY1=_NEXUS_RATE:KEY2=0", wq2 & 0x0f);

				if (linkspeed == null)
					linkspeed = "unknown";

				linkrate.addToList(linkspeed);
				// I.P.L shows bytes 9, 11 and 10 in that order, as origin.block.sequence.
				ipl.addToList(tl_orig + "." + tl_blk + "." + tl_seq);
				hostadd.addToList(Integer.toHexString(hbaid).toUpperCase());

				onRange(tl_minor, tl_major, 0);
				tlde.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
						+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6));

				// The CDB is the 12 bytes at record offset 12, and its first byte is the opcode
				// named below.
				String cdb = DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 12, 12);

				int treeval = cmdbuff[rec.getRecordBegin() + offset + 12] & 0xff;

				String treevalStr = symbols.getKeyStringByStartString("KEY1=_SCSICMD", Integer.toHexString(treeval));

				if (treevalStr == null)
					treevalStr = "Unknown cmd " + Integer.toHexString(treeval);

				pq.addToList(treevalStr);

				tlnp.addToList(DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 24, 8));
				tl.addToList(cdb);

			}
		}
		// Rows are reordered by the SysTime column once all records are read.
		LinkedList sortParam = new LinkedList();
		sortParam.add(new String("SysTime"));
		eve.sort(sortParam);

	}

	/**
	 * Builds the SCSI status table from records of type 0x35. It has a SysTime row, the status
	 * byte at offset 11 with its name, and the 8 bytes at offset 12.
	 */
	public void decodeScsiStatus(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId,
			int blobVersion) {
		RecordTable recs = new RecordTable(cmdbuff, 12);

		Event eve = new Event(this);

		if (blobVersion == 8)
			eve.setEventName("SCSI Status");
		else
			eve.setEventName("SCSI Status Transient");
		dumpEntries.addFirst(eve);
		eve.setRepeatOffset(0);
		eve.setEventTreeIndex(dumpEntries.size());

		EventElement pq = new EventElement("Status");
		EventElement tl = new EventElement("SysTime");
		EventElement tlnp = new EventElement("blk:seq");

		eve.addEventElement(tl);
		eve.addEventElement(pq);
		eve.addEventElement(tlnp);

		for (int outer = 0; outer < recs.getEntryCount(); outer++) {
			RecordHeader rec = recs.getEntry(outer);
			if (rec == null)
				break;

			if (rec.getRecordType() == 0x35) {

				long tl_minor = DataFormat.getMOTOVARLONG(cmdbuff, rec.getRecordBegin() + offset, 4);
				long tl_major = DataFormat.getMOTOVARLONG(cmdbuff, rec.getRecordBegin() + 4 + offset, 4);
				int wq = cmdbuff[rec.getRecordBegin() + offset + 11] & 0xff;
				String status = symbols.getKeyStringByStartString("KEY1=_SCSISTATUS", Integer.toHexString(wq));
				// An unnamed status shows only its two hex digits followed by a space.
				if (status == null)
					status = "";
				pq.addToList(StringUtil.padLeft(Integer.toHexString(wq), 2, "0") + " " + status);
				onRange(tl_minor, tl_major, 0);
				tl.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
						+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6));
				String cdb = DataFormat.getBINARY(cmdbuff, rec.getRecordBegin() + offset + 12, 8);

				tlnp.addToList(cdb);
			}
		}
		LinkedList sortParam = new LinkedList();
		sortParam.add(new String("SysTime"));
		eve.sort(sortParam);
	}

	/**
	 * Reads fixed positions from the start of cmdbuff and ignores the offset parameter. Each
	 * column holds a single value decoded with the platform default charset.
	 */
	public void decodeSysLevel(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId,
			int blobVersion) {

		Event eve = new Event(this);
		eve.setEventName("Sys Level");
		dumpEntries.addFirst(eve);
		eve.setEventTreeIndex(dumpEntries.size());
		EventElement tl = new EventElement("Link");
		EventElement pq = new EventElement("EC");
		EventElement tlnp = new EventElement("Build Date");
		EventElement tlr20 = new EventElement("Drv Serial");
		EventElement tlr22 = new EventElement("DieStep");

		pq.addToList(new String(cmdbuff, 0x1c, 12));
		// Only the 32-byte build date is trimmed. The other fields keep any padding.
		tlnp.addToList(new String(cmdbuff, 0x3c, 32).trim());
		tl.addToList(new String(cmdbuff, 0x5C, 12));
		tlr20.addToList(new String(cmdbuff, 0x6C, 12));
		tlr22.addToList(new String(cmdbuff, 0x7C, 8));

		eve.addEventElement(tl);
		eve.addEventElement(pq);
		eve.addEventElement(tlnp);
		eve.addEventElement(tlr20);
		eve.addEventElement(tlr22);

	}

	/**
	 * Assembles the dump header from rawdata and from events already present in dumpEntries, so it
	 * must run after the blob decoders have filled the list. Each value goes into a numbered slot.
	 * Missing events leave their slots unset.
	 */
	@Override
	protected void buildHeaderEvent(LinkedList dumpEntries, byte[] rawdata) {

		SlotTable slots = new SlotTable();
		try {
			// Slots 0, 1 and 6 are text taken at fixed distances from the dump start offset.
			int offset = getDumpStartOffset(rawdata);

			slots.setSlot(0, new String(rawdata, offset, 12));

			slots.setSlot(1, new String(rawdata, offset + 0x40, 12));

			String intro = new String(rawdata, offset + 32, 28);
			slots.setSlot(6, intro);

			// The dump time pair at 0xe0 and 0xe4 goes through onRange, and slots 4 and 5 then
			// take the shared time fields.
			onRange(DataFormat.getMOTOVARLONG(rawdata, 0xe0, 4), DataFormat.getMOTOVARLONG(rawdata, 0xe4, 4), 0);
			slots.setSlot(4, DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds));
			slots.setSlot(5, Long.toString(subsecondTicks));
			slots.setSlot(2, DataFormat.getValueAsLtoTime(rawdata, 0xfc, 0x0));
			slots.setSlot(3, "0");

			Event vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD 3592");
			String slot_data = "";

			// Slot 9 is tried in order: VPD type number plus model number, then the "VPD" event's
			// product_id element, then its PARAM CODE/PARAM VALUE pairs, and finally
			// defaultProductId.
			if (vpdEvent != null) {
				EventElement eveEl1 = vpdEvent.getEventElementByName("VPD_TYPE_NUMBER");
				EventElement eveEl2 = vpdEvent.getEventElementByName("VPD_MODEL_NUMBER");

				if (eveEl1 != null && eveEl2 != null)
					slot_data = eveEl1.getFirst() + eveEl2.getFirst();
			}

			if (slot_data.length() == 0) {
				vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD");
				if (vpdEvent != null) {
					EventElement eveEl3 = vpdEvent.getEventElementByName("product_id");

					if (eveEl3 != null) {
						slot_data = eveEl3.getFirst();
					} else {
						eveEl3 = vpdEvent.getEventElementByName("PARAM CODE");
						EventElement eveEl4 = vpdEvent.getEventElementByName("PARAM VALUE");
						if (eveEl3 != null && eveEl4 != null)
							for (int yim = 0; yim < eveEl3.getValuesListSize(); yim++) {
								if (eveEl3.getValue(yim).startsWith("product_id")) {
									slot_data = eveEl4.getValue(yim).toString();
									break;
								}
							}
					}
				}
			}

			if (slot_data.length() == 0)
				slot_data = this.defaultProductId;

			slots.setSlot(9, slot_data);

			// DATA FROM VPD_SEQUENCE_NUMBER
			if (vpdEvent != null) {
				slot_data = "";
				EventElement eveEl1 = vpdEvent.getEventElementByName("VPD_SEQUENCE_NUMBER");
				if (eveEl1 != null)
					slot_data = eveEl1.getFirst();

				if (slot_data.length() == 0) {
					eveEl1 = vpdEvent.getEventElementByName("drive_sn");
					if (eveEl1 != null)
						slot_data = eveEl1.getFirst();
				}

				if (slot_data.length() == 0) {
					eveEl1 = vpdEvent.getEventElementByName("PARAM CODE");
					EventElement eveEl2 = vpdEvent.getEventElementByName("PARAM VALUE");
					if (eveEl1 != null && eveEl2 != null)
						for (int yim = 0; yim < eveEl1.getValuesListSize(); yim++) {
							if (eveEl1.getValue(yim).startsWith("drive_sn")) {
								slot_data = eveEl2.getValue(yim).toString();
								break;
							}
						}
				}
				slots.setSlot(10, slot_data);

			}

			// DATA FROM VPD_D_MICROCODE_CODE_LEVEL
			String sysLevel = "";
			if (vpdEvent != null) {

				EventElement eveEl1 = vpdEvent.getEventElementByName("VPD_D_MICROCODE_CODE_LEVEL");
				if (eveEl1 != null)
					sysLevel = eveEl1.getFirst();
				// Slot 11 falls back from the VPD microcode level to the Sys Level "Link" value,
				// and then to the raw bytes from getLinkLevel.
				if (sysLevel == null || sysLevel.length() == 0) {
					Event sysLevelEvent = Blob.getEventByEndOfName(dumpEntries, "Sys Level");
					if (sysLevelEvent != null) {
						eveEl1 = sysLevelEvent.getEventElementByName("Link");
						if (eveEl1 != null)
							sysLevel = eveEl1.getFirst();
					}
				}
			}

			if (sysLevel == null || sysLevel.length() == 0) {
				byte[] link = getLinkLevel(rawdata);
				sysLevel = new String(link);
			}

			slots.setSlot(11, sysLevel);

			// Add Specific things

			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "CM Cartridge MFG");
			if (vpdEvent != null)
				slots.setSlot(12, vpdEvent.getEventElementByName("Cartridge S/N").getFirst());

			// Cartridge type
			if (vpdEvent != null)
				slots.setSlot(13, vpdEvent.getEventElementByName("Cartridge MFG").getFirst());

			// Interface
			slots.setSlot(14, "Fibre");

			// Slot 15 comes from "VPD Control" when present. Otherwise it comes from the
			// "time_stamp_life" parameter of the "VPD" event.
			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD Control");
			if (vpdEvent != null) {
				slots.setSlot(15, vpdEvent.getEventElementByName("Time Stamp Life")
						.getFirst());
			} else {
				vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD");
				if (vpdEvent != null) {
					EventElement eveEl3 = vpdEvent.getEventElementByName("PARAM CODE");
					EventElement eveEl4 = vpdEvent.getEventElementByName("PARAM VALUE");
					if (eveEl3 != null && eveEl4 != null)
						for (int yim = 0; yim < eveEl3.getValuesListSize(); yim++) {
							if (eveEl3.getValue(yim).startsWith("time_stamp_life")) {
								slots.setSlot(15, eveEl4.getValue(yim).toString());
								break;
							}
						}
				}
			}

			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "CM Mechanism Related");
			if (vpdEvent != null) {
				EventElement volser = vpdEvent.getEventElementByName("Volser");
				if (volser != null)
					slots.setSlot(16, volser.getFirst());
			}
			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD");
			if (vpdEvent != null) {
				EventElement eveEl1 = vpdEvent.getEventElementByName("Lib. Inp. Serial Number");

				if (eveEl1 != null) {
					slots.setSlot(17, eveEl1.getFirst());
				} else {
					eveEl1 = vpdEvent.getEventElementByName("PARAM CODE");
					EventElement eveEl2 = vpdEvent.getEventElementByName("PARAM VALUE");

					if (eveEl1 != null && eveEl2 != null)
						for (int yim = 0; yim < eveEl1.getValuesListSize(); yim++) {
							if (eveEl1.getValue(yim).startsWith("lib_input_sn")) {
								slots.setSlot(17, eveEl2.getValue(yim)
										.toString());
								break;
							}
						}
				}

			}

			// vpdEvent is still the "VPD" event from the lookup above, so slot 18 is searched
			// among its parameters.
			if (vpdEvent != null) {
				EventElement eveEl1 = vpdEvent.getEventElementByName("PARAM CODE");
				EventElement eveEl2 = vpdEvent.getEventElementByName("PARAM VALUE");

				if (eveEl1 != null && eveEl2 != null)
					for (int yim = 0; yim < eveEl1.getValuesListSize(); yim++) {
						if (eveEl1.getValue(yim).startsWith("can_sn")) {
							slots.setSlot(18, eveEl2.getValue(yim).toString());
							break;
						}
					}
			}

			// Power on count; the exclude flag is set when a logged power-on count exceeds it
			slot_data = "";

			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD Control");

			if (vpdEvent != null) {
				EventElement eve = vpdEvent.getEventElementByName("Power On Count");

				if (eve != null) {
					slot_data = eve.getFirst();
					slots.setSlot(20, slot_data);

				}
			} else {
				vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD");
				if (vpdEvent != null) {
					EventElement eveEl3 = vpdEvent.getEventElementByName("PARAM CODE");
					EventElement eveEl4 = vpdEvent.getEventElementByName("PARAM VALUE");
					if (eveEl3 != null && eveEl4 != null)
						for (int yim = 0; yim < eveEl3.getValuesListSize(); yim++) {
							if (eveEl3.getValue(yim).startsWith("power_on_count")) {
								slot_data = eveEl4.getValue(yim).toString();
								slots.setSlot(20, slot_data);
								break;
							}
						}
				}
			}

			// Slot 21 is written only when a power-on count was found. For example, a count of
			// "120" with logged values 100 and 130 gives "1". A non-numeric value throws and ends
			// header building through the catch.
			if (!"".equals(slot_data)) {
				int flag_triggered = 0;
				vpdEvent = Blob.getEventByEndOfName(dumpEntries, "VPD Engineering Log");

				if (vpdEvent != null) {
					EventElement eve = vpdEvent.getEventElementByName("PO(count)");

					if (eve != null) {
						for (int yim = 0; yim < eve.getValuesListSize(); yim++) {
							int val = Integer.valueOf(eve.getValue(yim));

							if (val > Integer.valueOf(slot_data))
								flag_triggered = 1;
						}
					}
				}

				if (flag_triggered != 0) {
					slots.setSlot(21, "1");
				} else
					slots.setSlot(21, "0");
			}

			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "Mode Sense Page: 11: Medium Partition Page");

			if (vpdEvent != null) {
				EventElement eve = vpdEvent.getEventElementByName("ADDITIONAL PARTITIONS DEFINED");

				if (eve != null) {
					slots.setSlot(19, eve.getFirst());
				}
			}

			// If a "DUMP Header" event exists, its stored bytes are replaced and it is decoded
			// again. Otherwise the slot bytes are added as a new blob with id 0x504d5544, version
			// 1.
			byte[] newbuff = slots.toByteArray();

			vpdEvent = Blob.getEventByEndOfName(dumpEntries, "DUMP Header");
			if (vpdEvent != null) {
				vpdEvent.storeEvent(newbuff, 0);
				decodeEvent(vpdEvent);
			} else
				addBlobEntry(dumpEntries, newbuff, 0, newbuff.length, 0x504d5544, 1);
		} catch (Exception e) {
			System.err.println("Error during ceate header:" + e.toString());
		}
	}

	/**
	 * Hands the hardware SARS slice of the VPD image to addBlobEntry under version 0x100. Its
	 * position is the symbol offset plus 0x10 past the block start, and its size comes from
	 * symbols.
	 */
	public void decodeVpdHardwareSars(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength,
			int blobId, int blobVersion) {
		int loc = symbols.getVpdOffset("VPD_HARDWARE_SARS") + offset + 0x10;
		int slaent = symbols.getVpdSize("VPD_HARDWARE_SARS");
		addBlobEntry(dumpEntries, cmdbuff, loc, slaent, blobId, 0x100);
	}

	/**
	 * Decodes the sense log in the VPD image as fixed 128-byte entries. The count is the log size
	 * divided by 128 with the remainder dropped: a size of 1000 gives 7 entries.
	 */
	public void decodeSenseLog(LinkedList dumpEntries, byte[] cmdbuff, int offset, int blockLength, int blobId,
			int blobVersion) {
		int loc = symbols.getVpdOffset("VPD_SENSE_LOG") + offset + 0x10;
		int slaent = symbols.getVpdSize("VPD_SENSE_LOG") / 128;

		Event eve = new Event(this);
		eve.setEventName("SCSI Sense Log");
		dumpEntries.addFirst(eve);

		eve.setEventTreeIndex(dumpEntries.size());

		EventElement body_fsc = new EventElement("FSC");
		EventElement body_aq = new EventElement("SK/ASC/ASCQ");
		EventElement body_cmd = new EventElement("Command");
		EventElement body_cdb = new EventElement("CDB");
		EventElement body_sys = new EventElement("Sys Time");
		EventElement body_raw = new EventElement("Sense Raw Data");

		for (int i = 0; i < slaent; i++) {

			// Per entry, the time seconds are at +8, the CDB at +12, and the raw sense data is the
			// 90 bytes from +28. SK, ASC and ASCQ are read at +30, +40 and +41, which are offsets
			// 2, 12 and 13 of that raw data. The FSC is at +44.
			int oq = DataFormat.getValueAsIntMoto(cmdbuff, loc + 8 + i * 128);
			int fsc = DataFormat.getValueAsShortMoto(cmdbuff, loc + 44 + i * 128);

			body_sys.addToList(DumpTime.formatSeconds(oq).trim());

			String fsc_text = symbols.getFscKeyString(fsc);
			// An FSC with no symbol text is shown as bare hex.
			if (fsc_text == null)
				fsc_text = Integer.toHexString(fsc);
			body_cdb.addToList(DataFormat.getBINARY(cmdbuff, loc + 12 + i * 128, 12).toUpperCase());
			String binval = DataFormat.getBINARY(cmdbuff, loc + 28 + i * 128, 90).toUpperCase();

			body_raw.addToList(binval);
			body_fsc.addToList(fsc_text);
			body_aq.addToList((StringUtil.padLeft(Integer.toHexString(cmdbuff[loc + 30 + i * 128] & 0xff), 2, "0")
					+ "/" + StringUtil.padLeft(Integer.toHexString(cmdbuff[loc + 40 + i * 128] & 0xff), 2, "0") + "/"
					+ StringUtil.padLeft(Integer.toHexString(cmdbuff[loc + 41 + i * 128] & 0xff), 2, "0"))
					.toUpperCase());
			int targetCnt = cmdbuff[loc + 12 + i * 128] & 0xff;
			String got_cmd = symbols.getKeyStringByStartString("KEY1=_SCSICMD", Integer.toHexString(targetCnt));
			if (got_cmd == null)
				got_cmd = "Unknown cmd " + Integer.toHexString(targetCnt);
			body_cmd.addToList(got_cmd);

		}

		eve.addEventElement(body_sys);
		eve.addEventElement(body_aq);
		eve.addEventElement(body_fsc);
		eve.addEventElement(body_cmd);
		eve.addEventElement(body_cdb);
		eve.addEventElement(body_raw);
		eve.setRepeatOffset(0);

	}

	/**
	 * Builds the FSC/error table from records of type 0xb. Each record carries two time pairs: one
	 * at +0/+4 for SysTime and one at +8/+12 for PostTime. Each pair goes through onRange before
	 * it is formatted.
	 */
	private void decodeFscErrors(LinkedList dumpEntries, byte[] rawdata, int offset, int blockLength, int blobId,
			int blobVersion) {
		Event eve = new Event(this);
		eve.setEventName("FSC / Error Collection");

		EventElement errType = new EventElement("Type");
		EventElement fsc = new EventElement("FSC");
		EventElement sys = new EventElement("SysTime");
		EventElement binTime = new EventElement("PostTime");
		EventElement data = new EventElement("Flag");

		RecordTable recs = new RecordTable(rawdata, 12);

		for (int outer = 0; outer < recs.getEntryCount(); outer++) {
			RecordHeader rec = recs.getEntry(outer);

			if (rec == null)
				break;

			if (rec.getRecordType() == 0xb) {

				// Collect Time data
				{
					long rawRecordOffset = DataFormat.getMOTOVARLONG(rawdata, rec.getRecordBegin() + offset, 4);
					long rawRecordLength = DataFormat.getMOTOVARLONG(rawdata, 4 + rec.getRecordBegin() + offset, 4);

					onRange(rawRecordOffset, rawRecordLength, 0);
					sys.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
							+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6));
				}

				// Collect Time data
				{
					long rawRecordOffset = DataFormat.getMOTOVARLONG(rawdata, rec.getRecordBegin() + offset + 8, 4);
					long rawRecordLength = DataFormat.getMOTOVARLONG(rawdata, 4 + rec.getRecordBegin() + offset + 8, 4);
					onRange(rawRecordOffset, rawRecordLength, 0);
					binTime.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
							+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6));
				}

				// The 2-byte value at +18 is the FSC, shown as four hex digits followed by its
				// symbol text. The flag is the 2-byte value at +20.
				int durationVal = DataFormat.getValueAsShortMoto(rawdata, rec.getRecordBegin() + 18 + offset);
				fsc.addToList(StringUtil.padLeft(Integer.toHexString(durationVal), 4, "0") + "  "
						+ symbols.getFscKeyString(durationVal));
				data.addToList(StringUtil.padLeft(Integer
						.toHexString(DataFormat.getValueAsShortMoto(rawdata, rec.getRecordBegin() + 20 + offset)), 4,
						"0"));
				// The type name table is indexed from 1, so subtype 0 maps to entry 1.
				errType.addToList(symbols.getKeyString("KEY1=FSC_TYPE", rec.getRecordSubtype() + 1));
			}
		}
		eve.addEventElement(errType);
		eve.addEventElement(fsc);
		eve.addEventElement(sys);
		eve.addEventElement(binTime);
		eve.addEventElement(data);
		eve.setRepeatOffset(0);
		eve.setEventTreeIndex(dumpEntries.size());
		dumpEntries.addFirst(eve);

	}

	/**
	 * Builds the sense data table from records of type 0x37, walking from the last entry down to
	 * index 1. Sense bytes start at record offset 24.
	 */
	private void decodeSenseData(LinkedList dumpEntries, byte[] rawdata, int offset, int blockLength) {
		RecordTable recs = new RecordTable(rawdata, 12);

		Event eve = new Event(this);
		eve.setRepeatOffset(0);
		eve.setEventName("SCSI Sense Data");

		final EventElement fsc = new EventElement("FSC");
		final EventElement aq = new EventElement("SK/ASC/ASCQ");
		EventElement sys = new EventElement("SysTime");
		EventElement data = new EventElement("Sense Raw Data");

		dumpEntries.addFirst(eve);
		eve.setEventTreeIndex(dumpEntries.size());
		eve.addEventElement(sys);
		eve.addEventElement(aq);
		eve.addEventElement(fsc);
		eve.addEventElement(data);

		for (int outer = recs.getEntryCount() - 1; outer > 0; outer--) {
			RecordHeader rec = recs.getEntry(outer);
			if (rec == null)
				break;

			switch (rec.getRecordType()) {
			case 0x37:

				long tl_minor = DataFormat.getMOTOVARLONG(rawdata, rec.getRecordBegin() + offset, 4);
				long tl_major = DataFormat.getMOTOVARLONG(rawdata, rec.getRecordBegin() + 4 + offset, 4);

				// Only sense data whose first byte has bits 0x70 all set is shown. For example,
				// 0x70, 0x71 and 0xF2 pass, while 0x20 does not. This break leaves only the
				// switch, so the loop goes on to the next record.
				int wq = (int) rawdata[rec.getRecordBegin() + offset + 24] & 0x70;
				if (wq != 0x70)
					break;
				onRange(tl_minor, tl_major, 0);
				// Unlike the other tables, the SysTime value here ends with a newline.
				sys.addToList(DumpTime.formatSeconds(timeSince1970 + timeOffsetSeconds) + " "
						+ StringUtil.padLeft(Long.toString(subsecondTicks), 9, "0").substring(0, 6) + "\n");

				int csi = DataFormat.getValueAsShortMoto(rawdata, rec.getRecordBegin() + offset + 40);
				String csi_val = "";
				// A zero code adds an empty FSC cell. A nonzero code with no symbol text falls
				// back to hex. For example, 0x1234 shows as "1234".
				if (csi != 0)
					csi_val = symbols.getFscKeyString(csi);
				if (csi_val != null)
					fsc.addToList(csi_val);
				else
					fsc.addToList(Integer.toHexString(csi));

				// SK, ASC and ASCQ are taken from offsets 2, 12 and 13 of the sense bytes, which
				// are record offsets 26, 36 and 37.
				aq.addToList((StringUtil.padLeft(
						Integer.toHexString(rawdata[rec.getRecordBegin() + offset + 26] & 0xff), 2, "0")
						+ "/"
						+ StringUtil.padLeft(Integer.toHexString(rawdata[rec.getRecordBegin() + offset + 36] & 0xff),
								2, "0")
						+ "/"
						+ StringUtil.padLeft(Integer
								.toHexString(rawdata[rec.getRecordBegin() + offset + 37] & 0xff), 2, "0"))
								.toUpperCase());

				String binval = DataFormat.getBINARY(rawdata, rec.getRecordBegin() + offset + 24, 90);
				data.addToList(binval);
			}
		}
	}
}
