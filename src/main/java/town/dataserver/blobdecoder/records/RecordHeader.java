/*
 * Holds the offsets, length and type codes of one record. RecordTable passes begin and end shifted
 * 16 bytes past the field header and a field count of (recLen + 3) / 4, so 10 bytes give 3 fields.
 * The constructor is package-private and there are no setters.
 */
package town.dataserver.blobdecoder.records;

public class RecordHeader {
    int recordBegin;
    int recordEnd;
    int recordLen;
    int fieldCount;
    int recordType;
    int recordSubtype;
    /**
     * Same as recordType except for codes of 0x80 or more, which RecordTable replaces with 0x21.
     */
    int recordNewtype;
    int recordTask;

    RecordHeader(int pRecordBegin, int pRecordEnd, int pRecordLen, int pFieldCount, int pRecordType, int pRecordSubtype, int pRecordNewType, int pRecordTask) {
        recordBegin = pRecordBegin;
        recordEnd = pRecordEnd;
        recordLen = pRecordLen;
        fieldCount = pFieldCount;
        recordType = pRecordType;
        recordSubtype = pRecordSubtype;
        recordNewtype = pRecordNewType;
        recordTask = pRecordTask;
    }

    public int getRecordBegin() {
        return recordBegin;
    }

    public int getRecordEnd() {
        return recordEnd;
    }

    public int getRecordLen() {
        return recordLen;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getRecordSubtype() {
        return recordSubtype;
    }

    public int getRecordNewtype() {
        return recordNewtype;
    }

    public int getRecordTask() {
        return recordTask;
    }

    @Override
    public String toString() {
        return "record_begin:" + recordBegin + "" +
        		"  record_end:" + recordEnd + 
                "  record_len:" + recordLen + 
                "  fldcnt:" + fieldCount + 
                "  record_type:" + recordType + 
                "  record_subtype:" + recordSubtype + 
                "  record_newtype:" + recordNewtype + 
                "  record_task:" + recordTask;
    }
}
