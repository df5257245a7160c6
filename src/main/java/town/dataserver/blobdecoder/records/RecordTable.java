package town.dataserver.blobdecoder.records;

import java.util.Vector;

import town.dataserver.tools.DataFormat;

public class RecordTable {

	FieldHeader header = null;
	Vector entries = new Vector();

	static final int UNKNOWN_TYPE = 0x21;

	public RecordTable(byte[] buffer, int index) {

		int pos1 = 0;
		int pos2 = 0;

		header = new FieldHeader(buffer, index);

		// The high 16 bits of extra give pos1 and the low 16 bits give pos2.
		pos1 = (header.getExtra() >> 0x10) & 0xFFFF;
		pos2 = (header.getExtra() & 0xFFFF);

		int pos = header.getIndex();

		/* The number of the block that is processed */
		int block = 0;

		/* Check if each field has a type and record information */
		if ((header.getIndex() != 0) || (pos1 != 0)) {

			/* Check if information is distributed over more than one buffer block */
			if ((pos2 == 0) && (pos1 != 0)) {
				pos2 = pos1;
			}

			/* Check if the end marker is specified */
			if ((header.getIndex() == 0) && (pos1 != 0)) {
				header.setIndex(pos1);
			}

			/* Specify the number of blocks that must be processed */
			int blockCount;
			// pos2 below pos1 means the records continue in a second block, so two passes are
			// made.
			if (pos2 < pos1) {
				blockCount = 2;
			} else {
				blockCount = 1;
			}

			/*
			 * The buffer contains for each record at the end of a record
			 * its length and type informations
			 */
			while (block < blockCount) {

				int recEnd = pos - 1;

				/* 16 is the size of the field header */
				int field = DataFormat.getValueAsIntMoto(buffer, index + recEnd - 3 + 16);

				int lowWord = (0xFFFF) & field;
				int recType = (0xFF) & (field >> 0x10);
				int recNewType = recType;
				int recLen = (0xFF) & (field >> 0x18);
				int recTask = 0;
				int recSubType;

				/* newer datatypes: the lower word holds the length, the highest byte the subtype */
				if (recLen > 0x80) {

					recSubType = recLen;
					recLen = lowWord;

				} else /* old style */ {

					recTask = (0xFF) & (field >> 0x08);
					recSubType = (0xFF) & field;

				}

				// The length is forced even, so 7 becomes 6.
				recLen &= ~1;

				// Example: recEnd 99 with length 8 starts the record at 92.
				pos = recEnd - recLen + 1;

				/* Unknown datatype is casted into 33 */
				if (recNewType >= 0x80) {

					recNewType = UNKNOWN_TYPE;

				}

				// In the second block, walking stops once the start falls below pos2.
				if ((pos >= 0) && ((block == 0) || (pos >= pos2))) {

					// Returning here keeps the entries already found. Otherwise pos would not move
					// and the loop would repeat forever.
					if ( recLen == 0 )
					{
					    // A zero record length means that the header data is corrupt
					    return;
					}

					// Rounds up to whole 4-byte words: a length of 6 gives 2.
					int fieldCount = (recLen + 3) / 4;

					/* store all infos about the record */
					entries.add(new RecordHeader(pos + 16, recEnd + 16,
							recLen, fieldCount, recType, recSubType, recNewType, recTask));

					/* records left in this block */
					if ((pos != 0) && ((block == 0) || (pos != pos2))) {

						continue;

					}

					/* reached end of records, jump into next block if exist */
					block++;
					pos = pos1;

				} else /* found last record in block */ {

					block++;
					pos = pos1;

				}

			}

		}

	}

	/**
	 * Get the entry
	 *
	 * @param index the requested index
	 * @return the entry at the corresponding index
	 */
	public RecordHeader getEntry(int index) {
		// An index past the end returns null; a negative index still throws from Vector.
		if (index < entries.size()) {
			return (RecordHeader) entries.get(index);
		}

		return null;
	}

	/**
	 * Get the current number of entries in the table
	 *
	 * @return the current number of entries
	 */
	public int getEntryCount() {

		return entries.size();
	}
}
