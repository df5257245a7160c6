/*
 * Turns a field in a byte buffer into display text according to a type code, mostly through
 * DataFormat helpers and, for dump times and VPD entries, through the Decoder. dataSize is both
 * input and output: element 0 is the field size in bytes, and element 1 comes back as the size
 * consumed. That size differs for variable-length types and is negative for types that move the
 * position back. An optional element 2 serves the skip-back type. formatValueSafe turns any
 * exception, such as an index past the buffer end, into null, and some types also return null when
 * no value can be read.
 */
package town.dataserver.tools;

import town.dataserver.blobdecoder.Decoder;
import town.dataserver.blobdecoder.DumpDecoder;

public class ValueFormatter
{
	/**
	 * Codes with no case below, such as 53, fall to the default "UDT" text.
	 */
	private static final byte TYPE_BYTE = 1;
	private static final byte TYPE_USHORT = 2;
	private static final byte TYPE_ULONG = 3;
	private static final byte TYPE_HEXSHORT = 4;
	private static final byte TYPE_HEX = 5;
	private static final byte TYPE_HEXCHAR = 6;
	private static final byte TYPE_ULONGLONG = 7;
	private static final byte TYPE_ULONGLONG_HEX = 8;
	private static final byte TYPE_SHORTFLOAT = 11;
	private static final byte TYPE_FLOAT = 12;
	private static final byte TYPE_DOUBLE = 13;
	private static final byte TYPE_STRING = 20;
	private static final byte TYPE_FIXED_STRING = 21;
	public static final byte TYPE_BINARY = 22;
	private static final byte TYPE_VARSTR = 23;
	private static final byte TYPE_DUMP_SECTION = 24;
	private static final byte TYPE_VARDAT = 25;
	private static final byte TYPE_VARINT = 27;
	
	// Motorola Formatters
	private static final byte TYPE_SHORT_MOTO = 31;
	private static final byte TYPE_LONG_MOTO = 32;
	private static final byte TYPE_SHORT_MOTO_HEX = 33;
	private static final byte TYPE_LONG_MOTO_HEX = 34;
	private static final byte TYPE_ULONGLONG_MOTO = 35;	
	private static final byte TYPE_ULONGLONG_MOTO_HEX = 36;
	private static final byte TYPE_MOTO_VARINT = 37;
	
	// Timestamps and characteristics
	public static final byte TYPE_LTO_TIME = 38;
	private static final byte TYPE_FIRMWARE  = 39;
	private static final byte TYPE_LS_VOL  = 40;
	private static final byte TYPE_LS_PERF = 41;
	private static final byte TYPE_TIME_SINCE_1970 = 43;
	
	public static final byte TYPE_DUMP_TIME = 44;
	public static final byte TYPE_VPD_NAME = 45;
	public static final byte TYPE_VPD_VALUE  = 46;
	public static final byte TYPE_LTO_TIME_ZERO  = 47;

	// Some other functions
	public static final byte TYPE_NEGATE_OFFSET      = 48;

	public static final byte TYPE_HEX_DUMP = 49;
	public static final byte TYPE_DUMP_HEADER = 50;
	public static final byte TYPE_DUMP_TIME_PLUS = 51;
	public static final byte TYPE_DUMP_NON_FIXED = 52;

	public static final byte TYPE_UNUSED_53     = 53;
	public static final byte TYPE_MOTO_VAR_HEX  = 54;
	public static final byte TYPE_MBE_HEX_DUMP  = 55;
	public static final byte TYPE_UNUSED_56     = 56;
	public static final byte TYPE_UNUSED_57     = 57;
	public static final byte TYPE_SKIP_BACK     = 58;
	
	public static String formatValue(byte dataType, byte[] buffer, int offset, int[] dataSize, String decoderName, Decoder decoder)
	{
		if (dataSize == null) return "";
		int toCount = dataSize[0];
		
		// A zero size gives empty text, except for TYPE_SKIP_BACK, which works from the other
		// elements of dataSize.
		if (toCount == 0 && dataType != TYPE_SKIP_BACK) return "";
		// By default the consumed size equals the requested size; cases whose real size differs
		// overwrite element 1.
		dataSize[1] = dataSize[0];
	
		switch (dataType)
		{
		case TYPE_BYTE:
			// Only the first byte is used, whatever the size.
			return Integer.toString(DataFormat.getByteValueAsInt(buffer[offset]));
		case TYPE_USHORT:
			return DataFormat.getUSHORT(buffer, offset, toCount);
		case TYPE_ULONG:
			return DataFormat.getULONG(buffer, offset);
		case TYPE_ULONGLONG:
			return DataFormat.getULONGLONG(buffer, offset, decoderName);
		case TYPE_ULONGLONG_HEX:
			return DataFormat.getULONGLONGHEX(buffer, offset);
		case TYPE_HEXSHORT:
			return DataFormat.getHEXSHORT(buffer, offset, toCount, decoderName);
		case TYPE_HEX:
			// Hex results are upper-cased and marked with a trailing h.
			return DataFormat.getHEX(buffer, offset, toCount).toUpperCase() + "h";
		case TYPE_HEXCHAR:
			return DataFormat.getHEXCHAR(buffer[offset]).toUpperCase() + "h";
		case TYPE_STRING:
			// Decoded with the platform default charset.
			return new String(buffer, offset, toCount);
		case TYPE_FIXED_STRING:
			return DataFormat.getFixedString(buffer, offset, toCount);
		case TYPE_BINARY:
			return DataFormat.getBINARY(buffer, offset, toCount);
		case TYPE_VARSTR:
			return DataFormat.getVARSTR(buffer, offset, toCount);
		case TYPE_VARDAT:
			return DataFormat.getVARDAT(buffer, offset, toCount);
		case TYPE_VARINT:
			return DataFormat.getVARINT(buffer, offset, toCount);
		case TYPE_SHORTFLOAT:
			return DataFormat.getSHORTFLOAT(buffer, offset, toCount);
		case TYPE_FLOAT:
			return DataFormat.getFLOAT(buffer, offset, toCount);
		case TYPE_DOUBLE:
			return DataFormat.getDOUBLE(buffer, offset);

		//Motorola values
		case TYPE_SHORT_MOTO:
			return DataFormat.getSHORTMoto(buffer, offset);
		case TYPE_LONG_MOTO:
			// A 2-byte size is read as a short, so this code serves both widths.
			if(toCount == 2)
				return DataFormat.getSHORTMoto(buffer, offset);
			return DataFormat.getLONGMoto(buffer, offset);
		case TYPE_SHORT_MOTO_HEX:
			return DataFormat.getSHORTMotoHEX(buffer, offset).toUpperCase() + "h";
		case TYPE_LONG_MOTO_HEX:
			return DataFormat.getLONGMotoHEX(buffer, offset).toUpperCase() + "h";
		case TYPE_ULONGLONG_MOTO:
			return DataFormat.getULONGLONGMoto(buffer, offset);
		case TYPE_ULONGLONG_MOTO_HEX:
			return DataFormat.getULONGLONGMotoHEX(buffer, offset).toUpperCase() + "h";
		case TYPE_MOTO_VARINT:
			return DataFormat.getMOTOVARINT(buffer, offset, toCount);
		case TYPE_FIRMWARE:
			{
				// Copies exactly toCount bytes for the firmware decoder.
				byte[] fwLinkLevel = new byte[toCount];
				
				for(int i=0; i<toCount; i++)
					fwLinkLevel[i] = buffer[offset+i];
				return DataFormat.getFirmwareFromLinkLevel(fwLinkLevel, true);
			}
			
		case TYPE_LS_VOL:
		{
			StringBuffer strBuf = new StringBuffer("");
			// The characteristics decoders return their own consumed length, which replaces
			// element 1.
			dataSize[1] = DataFormat.getValueFromLSVolCharacteristics(buffer, offset, strBuf);
			return strBuf.toString();
		}
			
		case TYPE_LS_PERF:
		{
			StringBuffer strBuf = new StringBuffer("");
			dataSize[1] = DataFormat.getValueFromLSPerfCharacteristics(buffer, offset, strBuf);
			return strBuf.toString();
		}
		
		case TYPE_LTO_TIME:
		{
			long calDateAdjSecs = 0;
			// Only a DumpDecoder supplies a time base; with any other decoder the LTO time gets no
			// adjustment.
			if(decoder instanceof DumpDecoder)
				calDateAdjSecs = ((DumpDecoder)decoder).timeSince1970;
			return DataFormat.getValueAsLtoTime(buffer, offset, calDateAdjSecs);
		}
			
		case TYPE_LTO_TIME_ZERO:
			return DataFormat.getValueAsLtoTime(buffer, offset, 0L);

		case TYPE_TIME_SINCE_1970:
			return DataFormat.getValueAsTimeSince1970(buffer, offset, 0L);

		case TYPE_DUMP_TIME:
		{
			String dumpTime = "";
			// Decoders other than DumpDecoder give empty text.
			if(decoder instanceof DumpDecoder)
				dumpTime = ((DumpDecoder)decoder).calculateDumpTime(buffer, offset);
			return dumpTime;
		}

		case TYPE_VPD_NAME:
		{
			StringBuffer strBuf = new StringBuffer("");
			// A null decoder throws here, which formatValueSafe turns into null.
			dataSize[1] = decoder.getVPDEntryName(buffer, offset, strBuf);
			return strBuf.toString();
		}
		
		case TYPE_VPD_VALUE:
		{
			StringBuffer strBuf = new StringBuffer("");
			dataSize[1] = decoder.getVPDEntryValue(buffer, offset, strBuf);
			return strBuf.toString();
		}
		
		case TYPE_DUMP_SECTION:
		{
			// Shows the tail of the whole buffer, ignoring offset: under 512 bytes it leaves out
			// 12 plus toCount leading bytes, otherwise the first 512; length 300 with toCount 20
			// shows 268 bytes from index 32, and length 2000 shows 1488 bytes from 512.
			int displayL = 0;
			if (buffer.length < 512)
				displayL = buffer.length - 12 - toCount;
			else
				displayL = buffer.length - 512;
			
			int mainDataOffset = buffer.length - displayL;
			
			// The trimmed decoder name, compared without case, chooses hex, text or a byte count.
			if(decoderName.trim().equalsIgnoreCase("BINHEX"))
				return DataFormat.getVARBIN(buffer, mainDataOffset, displayL);
			else if(decoderName.trim().equalsIgnoreCase("BINTEXT"))
				return new String(buffer, mainDataOffset, displayL);
			else if(decoderName.trim().equalsIgnoreCase("BINBLOB")    ||
					decoderName.trim().equalsIgnoreCase("DEFAULT_")   ||
					decoderName.trim().equalsIgnoreCase("DRIVELOG")   ||
					decoderName.trim().equalsIgnoreCase("PRODPARM"))
				return "Contains " + displayL + " bytes of data.";
			else
				return "Category " + decoderName + " for datatype " + dataType + " not supported yet!";
		}
		case TYPE_HEX_DUMP:
			return DataFormat.getHexDump(buffer, offset, toCount);
			
		case TYPE_MOTO_VAR_HEX:
			return DataFormat.getMOTOVARHEX(buffer, offset,toCount);
			
		case TYPE_MBE_HEX_DUMP:
			return DataFormat.getVarMbeHexDump(buffer, offset, dataSize);
			
		case TYPE_DUMP_HEADER:
			return DataFormat.getDumpEntryHeader(buffer, toCount);
		
		case TYPE_DUMP_TIME_PLUS:
		{
			String dumpTime = "";
			int stampSec = 0;
			int padding  = 0;
			int stampNs  = 0;
			// Reads a big-endian word at fixed position 0x24 of the buffer; when its top two bits
			// are 01 and bit 27 is set, the timestamp has 8 padding bytes in front.
			int dumpSig = DataFormat.getValueAsIntMoto(buffer, 0x24);
			if(( (dumpSig & 0xC0000000) == 0x40000000) && ((dumpSig & 0x08000000) != 0))
				padding = 8;
			
			// Needs 12 bytes past offset plus padding; a short buffer or a zero seconds value
			// gives null.
			if((offset + padding + 12) >= buffer.length)
				return null;
			
			stampSec = DataFormat.getValueAsIntMoto(buffer, offset + padding);
			
			if(stampSec == 0)
				return null;
			
			// The cast is unchecked, so another decoder type throws ClassCastException, which
			// formatValueSafe turns into null.
			dumpTime = ((DumpDecoder)decoder).calculateDumpTime(buffer, offset + padding);
			
			// A result ending in ")" gets no fraction; otherwise the next 4 bytes are added as
			// nine digits, so 1500 becomes .000001500.
			if(!dumpTime.endsWith(")"))
			{
				stampNs = DataFormat.getValueAsIntMoto(buffer, offset + padding + 4);
				dumpTime += "." + String.format("%09d", stampNs);				
			}
			// Consumed size is the padding plus 4 seconds bytes and 4 nanosecond bytes, so 8 or
			// 16.
			dataSize[1] = padding + 4 + 4;
			
			return dumpTime;
		}		
		
		case TYPE_NEGATE_OFFSET:
			// Reports the size as negative, so 6 becomes -6 and the position moves back by the
			// field size.
			dataSize[1] = dataSize[0] * (-1);
			return "";
			
		case TYPE_DUMP_NON_FIXED:
		{
			// The helper sets dataSize[1]; a field that reaches or passes the buffer end gives
			// null.
			String result = DataFormat.getDumpNonFixedHexDump(buffer, offset, dataSize);
			
			if((offset + dataSize[1]) >= buffer.length) 
				return null;
			else 
				return result;
		}
		case TYPE_SKIP_BACK:
			// With a nonzero third element, element 1 becomes dataSize[2] + dataSize[0] - offset;
			// offset 100, size 4 and base 40 give -56, landing at 44. Otherwise element 1 stays
			// equal to element 0.
			if(dataSize.length == 3)
			{
				if(dataSize[2] != 0)
					dataSize[1] = (offset - (dataSize[2] + dataSize[0])) * (-1);
			}
			return "";
		
		default:
			return "UDT";
		}
	}
	
	public static String formatValueSafe(byte dataType, int offset, int[] dataSize, byte[] data, String decoderName, Decoder decoder)
	{
		try
		{
			// Note that the argument order differs from formatValue: offset comes second and the
			// data array fourth.
			return formatValue(dataType, data, offset, dataSize, decoderName, decoder);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
