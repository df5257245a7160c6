/*
 * Reads a 16-byte field header from a byte array at a given offset through DataFormat's Moto
 * readers: type and subtype at offsets 0 and 2, then length, index and extra at offsets 4, 8 and
 * 12. All are read once; only index can be replaced afterwards.
 */
package town.dataserver.blobdecoder.records;

import town.dataserver.tools.DataFormat;

public class FieldHeader {

	private int type;
	private int subtype;
	private int length;
	private int index;
	private int extra;

	public FieldHeader(byte[] data, int pStartIndex) {

		type = DataFormat.getValueAsShortMoto(data, pStartIndex);
		subtype = DataFormat.getValueAsShortMoto(data, pStartIndex + 2);
		length  = DataFormat.getValueAsIntMoto(data, pStartIndex + 4);
		index = DataFormat.getValueAsIntMoto(data, pStartIndex + 8);
        extra = DataFormat.getValueAsIntMoto(data,pStartIndex + 12);

	}

	public int getType() {
		return type;
	}

	public int getSubtype() {
		return subtype;
	}

	public int getLength() {
		return length;
	}

    public int getExtra() {
        return extra;
    }
    
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
