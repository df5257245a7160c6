/*
 * Checks DataFormat's byte readers and writers in both byte orders, along with its lenient number
 * parsing and its time formatting. The tests use fixed bytes whose expected values follow directly
 * from the byte order. For example, FF FE 01 02 reads as 0x0201FEFF little-endian and as
 * 0xFFFE0102 big-endian ("Moto"). The writer test reads values back to confirm each offset and
 * length prefix.
 */
package town.dataserver.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataFormatTest
{
	private final byte[] bytes = { (byte) 0xFF, (byte) 0xFE, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00 };

	@Test
	void readersKeepByteOrderAndSign()
	{
		assertEquals(0x0201FEFF, DataFormat.getValueAsInt(bytes, 0));
		assertEquals(0xFFFE0102, DataFormat.getValueAsIntMoto(bytes, 0));
		// The short comes back unsigned, 65534, not sign-extended to -2.
		assertEquals(0xFFFE, DataFormat.getValueAsShortMoto(bytes, 0));
		assertEquals(255, DataFormat.getByteValueAsInt(bytes[0]));
		// The big-endian word is printed as an unsigned decimal: 0xFFFE0102 is 4294836482, not a
		// negative int.
		assertEquals("4294836482", DataFormat.getLONGMoto(bytes, 0));
		assertEquals("fffe0102", DataFormat.getMOTOVARHEX(bytes, 0, 4));
		assertEquals("0201feff", DataFormat.getHEX(bytes, 0, 4));
	}

	@Test
	void writersAreReadBack()
	{
		byte[] b = new byte[12];
		DataFormat.setUnsignedLONG(0xF0000001L, b, 0);
		DataFormat.setUnsignedLONGMoto(0x12345678, b, 4);
		assertEquals(0xF0000001, DataFormat.getValueAsInt(b, 0));
		assertEquals(0x12345678, DataFormat.getValueAsIntMoto(b, 4));
		// Overwrites offset 4 with a little-endian length of 3, followed by the characters at 8.
		DataFormat.setVarString("abc", b, 4);
		assertEquals(3, DataFormat.getValueAsInt(b, 4));
		assertEquals("abc", DataFormat.getVARSTR(b, 8, 3));
	}

	@Test
	void convertToDoubleIsLenient()
	{
		// A trailing "h" marks hex, so "1Ah" is 26, and surrounding spaces are ignored.
		assertEquals(26.0, DataFormat.convertToDouble("1Ah"));
		assertEquals(2.5, DataFormat.convertToDouble(" 2.5 "));
		// Text that is not a number, and null, both give 0 instead of throwing.
		assertEquals(0.0, DataFormat.convertToDouble(" no_data_to_display"));
		assertEquals(0.0, DataFormat.convertToDouble(null));
	}

	@Test
	void timesAreFormatted()
	{
		assertEquals("2001-09-09 01:46:40", DataFormat.calcTimeForMilliSeconds(1000000000000L));
		byte[] t = { 0, 0, 0x0E, 0x11 };
		// 0x0E11 is 3601 seconds, shown as a duration of 1 hour and 1 second.
		assertEquals("0d 01h:00m:01s", DataFormat.getValueAsLtoTime(t, 0, 0));
		byte[] d = { 0x3B, (byte) 0x9A, (byte) 0xCA, 0x00 };
		// 0x3B9ACA00 is 1000000000, which is shown as a date rather than a duration.
		assertEquals("2001-09-09 01:46:40", DataFormat.getValueAsLtoTime(d, 0, 0));
	}
}
