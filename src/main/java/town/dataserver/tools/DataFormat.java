/*
 * Converts raw bytes of dump and descriptor buffers into numbers and display text, and writes
 * little-endian numbers and length-prefixed strings back. Most readers go through readLE or
 * readBE, which assemble up to eight bytes into a long, and hex text goes through hex, which
 * prints bytes as lowercase two-digit pairs; the public methods mostly choose byte order, width
 * and text form. The two methods that take an int[] ds report the bytes they consumed in ds[1]. No
 * state is kept beyond the separator constant, so the methods may be called in any order.
 */
package town.dataserver.tools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import town.dataserver.blobdecoder.records.DumpTime;

/**
 * Reads and writes the values of dump and descriptor buffers.
 * "Moto" members are big-endian, the others little-endian. Hex text is bare digits,
 * lines inside one value are joined with the section sign.
 */
public class DataFormat
{
	/**
	 * Joins lines inside one value; TextCleaner puts it in place of line breaks, and the hex views
	 * put it between 16-byte rows.
	 */
	public static final char LINE_SEPARATOR = '\u00A7';

	/**
	 * Takes the byte at off+len-1 as most significant: bytes 01 02 give 0x0201. Each byte is
	 * masked with 0xFF so a negative byte adds no sign bits.
	 */
	private static long readLE(byte[] b, int off, int len)
	{
		long v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	/**
	 * Takes the byte at off as most significant: bytes 01 02 give 0x0102; with len 8 and a first
	 * byte of 0x80 or more the long turns negative.
	 */
	private static long readBE(byte[] b, int off, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	private static void writeLE(long v, byte[] b, int off, int len)
	{
		for (int i = 0; i < len; i++)
			b[off + i] = (byte) (v >>> (8 * i));
	}

	private static String hex(byte[] b, int off, int len)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02x", b[off + i] & 0xFF));
		return sb.toString();
	}

	private static byte[] reversed(byte[] b, int off, int len)
	{
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = b[off + len - 1 - i];
		return r;
	}

	// ---- little-endian readers

	public static int getValueAsInt(byte[] b, int off)
	{
		// The cast keeps the 32 bits, so FF FF FF FF comes back as -1.
		return (int) readLE(b, off, 4);
	}

	public static int getShortValueAsInt(byte[] b, int off)
	{
		return (int) readLE(b, off, 2);
	}

	public static int getByteValueAsInt(byte b)
	{
		return b & 0xFF;
	}

	/** 4 bytes, an IEEE-754 single precision value. */
	public static double getValueAsDouble(byte[] b, int off)
	{
		return Float.intBitsToFloat(getValueAsInt(b, off));
	}

	// ---- big-endian readers

	public static int getValueAsIntMoto(byte[] b, int off)
	{
		return (int) readBE(b, off, 4);
	}

	public static int getValueAsShortMoto(byte[] b, int off)
	{
		return (int) readBE(b, off, 2);
	}

	public static long getValueAsLongMoto(byte[] b, int off)
	{
		return readBE(b, off, 8);
	}

	public static long getMOTOVARLONG(byte[] b, int off, int len)
	{
		return readBE(b, off, len);
	}

	public static BigInteger getBigIntegerMoto(byte[] b, int off, int len)
	{
		byte[] v = new byte[len];
		System.arraycopy(b, off, v, 0, len);
		return new BigInteger(1, v);
	}

	// ---- decimal text

	public static String getUCHAR(byte[] b, int off)
	{
		return Integer.toString(b[off] & 0xFF);
	}

	public static String getUSHORT(byte[] b, int off, int count)
	{
		return Long.toString(readLE(b, off, 2));
	}

	public static String getULONG(byte[] b, int off)
	{
		// The long from readLE is never negative for four bytes, so FF FF FF FF prints 4294967295
		// rather than -1.
		return Long.toString(readLE(b, off, 4));
	}

	public static String getULONGLONG(byte[] b, int off, String category)
	{
		// Eight bytes can fill the sign bit of a long, so the text is built unsigned.
		return Long.toUnsignedString(readLE(b, off, 8));
	}

	public static String getVARINT(byte[] b, int off, int len)
	{
		// Reversing before BigInteger with signum 1 reads a little-endian unsigned value of any
		// width: 00 01 gives 256.
		return new BigInteger(1, reversed(b, off, len)).toString();
	}

	public static String getSHORTMoto(byte[] b, int off)
	{
		return Long.toString(readBE(b, off, 2));
	}

	public static String getLONGMoto(byte[] b, int off)
	{
		return Long.toString(readBE(b, off, 4));
	}

	public static String getULONGLONGMoto(byte[] b, int off)
	{
		return Long.toUnsignedString(readBE(b, off, 8));
	}

	public static String getMOTOVARINT(byte[] b, int off, int len)
	{
		return getBigIntegerMoto(b, off, len).toString();
	}

	public static String getUnsignedLONGMoto(byte[] b, int off, int len)
	{
		return getMOTOVARINT(b, off, len);
	}

	// ---- hex text

	public static String getHEX(byte[] b, int off, int len)
	{
		// Shows a little-endian value most significant byte first: bytes 34 12 give 1234.
		return hex(reversed(b, off, len), 0, len);
	}

	public static String getHEXCHAR(byte b)
	{
		return String.format("%02x", b & 0xFF);
	}

	public static String getHEXSHORT(byte[] b, int off, int len, String category)
	{
		return getHEX(b, off, 2);
	}

	public static String getULONGLONGHEX(byte[] b, int off)
	{
		return getHEX(b, off, 8);
	}

	public static String getSHORTMotoHEX(byte[] b, int off)
	{
		return hex(b, off, 2);
	}

	public static String getLONGMotoHEX(byte[] b, int off)
	{
		return hex(b, off, 4);
	}

	public static String getULONGLONGMotoHEX(byte[] b, int off)
	{
		return hex(b, off, 8);
	}

	public static String getMOTOVARHEX(byte[] b, int off, int len)
	{
		return hex(b, off, len);
	}

	public static String getBINARY(byte[] b, int off, int len)
	{
		return hex(b, off, len);
	}

	public static String getVARBIN(byte[] b, int off, int len)
	{
		return hex(b, off, len);
	}

	public static String getVARDAT(byte[] b, int off, int len)
	{
		return hex(b, off, len);
	}

	/** Hex text as from getBINARY, cut into lines of 16 bytes. */
	public static String formatHexDataForHexView(byte[] data, String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; value != null && i < value.length(); i += 32)
		{
			if (i > 0)
				sb.append(LINE_SEPARATOR);
			// Each 32 hex digits make one row of 16 bytes; the last row may be shorter.
			sb.append(value.substring(i, Math.min(i + 32, value.length())));
		}
		return sb.toString();
	}

	/** Lines of "offset: 16 bytes in hex". */
	public static String getHexDump(byte[] b, int off, int len)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 16)
		{
			if (i > 0)
				sb.append(LINE_SEPARATOR);
			// Offsets count from off, in hex: a 20-byte dump gives rows 0000 with 16 bytes and
			// 0010 with 4; trim drops only the trailing blank of the last row.
			sb.append(String.format("%04x: ", i));
			for (int j = i; j < Math.min(i + 16, len); j++)
				sb.append(getHEXCHAR(b[off + j])).append(' ');
		}
		return sb.toString().trim();
	}

	/** A u32 big-endian length, then that many bytes shown as a hex dump. */
	public static String getVarMbeHexDump(byte[] b, int off, int[] ds)
	{
		// The stated length is clipped to the bytes left after the 4-byte length, so a length past
		// the buffer end shows only what is there; ds[1] then tells the caller to advance by the
		// length field plus the shown bytes.
		int len = Math.min(getValueAsIntMoto(b, off), b.length - off - 4);
		ds[1] = 4 + len;
		return getHexDump(b, off + 4, len);
	}

	/** The field's length of bytes, or the rest of the buffer, as a hex dump. */
	public static String getDumpNonFixedHexDump(byte[] b, int off, int[] ds)
	{
		// ds[0] holds the wanted length; ds[1] gets the length actually shown, never more than the
		// buffer holds after off.
		ds[1] = Math.min(ds[0], b.length - off);
		return getHexDump(b, off, ds[1]);
	}

	/** The header of a dump entry event: section id, sub id and length after the 12-byte event header. */
	public static String getDumpEntryHeader(byte[] b, int toCount)
	{
		// Offsets 12, 14 and 16 follow the 12-byte event header: u16 id, u16 sub id, u32 length,
		// all big-endian.
		return "ID " + getSHORTMotoHEX(b, 12).toUpperCase() + "h, Sub ID " + getSHORTMotoHEX(b, 14).toUpperCase()
				+ "h, Length " + getLONGMoto(b, 16);
	}

	// ---- strings

	public static String getFixedString(byte[] b, int off, int len)
	{
		return StringUtil.truncateAtNul(new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1)).trim();
	}

	public static String getVARSTR(byte[] b, int off, int len)
	{
		return new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** The firmware level is the text of the link level. */
	public static String getFirmwareFromLinkLevel(byte[] linkLevel, boolean field)
	{
		return getFixedString(linkLevel, 0, linkLevel.length);
	}

	// ---- floating point

	public static String getSHORTFLOAT(byte[] b, int off, int len)
	{
		return getFLOAT(b, off, 4);
	}

	public static String getFLOAT(byte[] b, int off, int len)
	{
		// A length of 8 is a double; any other length reads 4 bytes as a float.
		if (len == 8)
			return getDOUBLE(b, off);
		return Float.toString(Float.intBitsToFloat(getValueAsInt(b, off)));
	}

	public static String getDOUBLE(byte[] b, int off)
	{
		return Double.toString(Double.longBitsToDouble(readLE(b, off, 8)));
	}

	// ---- log sense parameters: u16 code, control byte, length byte, value

	private static int getLogParameter(byte[] b, int off, StringBuffer sb)
	{
		// Code 00 01 with length byte 2 and value 00 05 appends 0001h: 5 and returns 6, the bytes
		// the parameter took.
		int len = b[off + 3] & 0xFF;
		sb.append(getSHORTMotoHEX(b, off).toUpperCase()).append("h: ").append(getMOTOVARINT(b, off + 4, len));
		return 4 + len;
	}

	public static int getValueFromLSVolCharacteristics(byte[] b, int off, StringBuffer sb)
	{
		return getLogParameter(b, off, sb);
	}

	public static int getValueFromLSPerfCharacteristics(byte[] b, int off, StringBuffer sb)
	{
		return getLogParameter(b, off, sb);
	}

	// ---- time

	/** Big-endian u32 seconds plus adjSeconds, as a duration or, for a plausible date, as a date. */
	public static String getValueAsLtoTime(byte[] b, int off, long adjSeconds)
	{
		return DumpTime.formatSeconds(readBE(b, off, 4) + adjSeconds);
	}

	public static String getValueAsTimeSince1970(byte[] b, int off, long adjSeconds)
	{
		return calcTimeForMilliSeconds((readBE(b, off, 4) + adjSeconds) * 1000);
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC. */
	public static String calcTimeForMilliSeconds(long millis)
	{
		// A new formatter per call, set to UTC so the text does not depend on the host's time
		// zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	// ---- text to numbers

	/** Decimal, or hex with a trailing h; anything else is 0. */
	public static double convertToDouble(String s)
	{
		try
		{
			s = s.trim();
			// A trailing h means hex: 1Ah gives 26. Any parse failure, null input included, gives
			// 0.
			if (s.endsWith("h") || s.endsWith("H"))
				return Long.parseLong(s.substring(0, s.length() - 1), 16);
			return Double.parseDouble(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static String round(String value, int digits)
	{
		try
		{
			// HALF_UP rounds 2.345 to 2.35; text that is not a number comes back unchanged.
			return new BigDecimal(value.trim()).setScale(digits, java.math.RoundingMode.HALF_UP).toPlainString();
		}
		catch (Exception e)
		{
			return value;
		}
	}

	// ---- writers

	public static void setUnsignedLONG(long v, byte[] b, int off)
	{
		writeLE(v, b, off, 4);
	}

	public static void setUnsignedLONGMoto(long v, byte[] b, int off)
	{
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >>> (24 - 8 * i));
	}

	public static void setUSHORT(int v, byte[] b, int off)
	{
		writeLE(v, b, off, 2);
	}

	public static void setULONGLONG(long v, byte[] b, int off)
	{
		writeLE(v, b, off, 8);
	}

	/** A u32 little-endian length, then the characters, one byte each. */
	public static void setVarString(String s, byte[] b, int off)
	{
		// Each char is cast to one byte, so the length prefix counts chars and bytes alike.
		writeLE(s.length(), b, off, 4);
		for (int i = 0; i < s.length(); i++)
			b[off + 4 + i] = (byte) s.charAt(i);
	}
}
