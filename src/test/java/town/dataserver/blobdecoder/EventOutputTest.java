/*
 * Decodes small VPD files against descriptors built inline, each test pairing element definitions
 * with records, then compares an event's rendered text or reads its parsed values. Together the
 * tests cover field types and validity, match lists, formatters, sorted repeated rows and
 * EventTrace, break conditions and sub-descriptors, model descriptors and control fields that
 * choose between elements sharing an id, event time stamps, and the TapeMap built from events.
 * Every decode writes events.vpd and events.bdf afresh, so a test can decode several times with
 * different data.
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.tapemap.TapeMap;
import town.dataserver.tapemap.TapeSlot;

class EventOutputTest
{
	@TempDir
	File dir;

	/** A record of a VPD file: u32 size, u32 id, u32 version 1, the payload. */
	static byte[] record(int id, Bytes payload)
	{
		return new Bytes().u32(12 + payload.size()).u32(id).u32(1).raw(payload.bytes()).bytes();
	}

	/**
	 * The records are joined into one file in the given order, and open() must return 0.
	 */
	Blob decode(Bytes descriptor, byte[]... records) throws Exception
	{
		Bytes file = new Bytes();
		for (byte[] r : records)
			file.raw(r);
		Blob blob = new Blob(file.write(dir, "events.vpd").getPath(), new Descriptor(descriptor.write(dir, "events.bdf")),
				new int[] { 1 }, false);
		assertEquals(0, blob.open());
		return blob;
	}

	/**
	 * Finds the event by the end of its name and collapses runs of spaces; every expected text
	 * ends with a line holding a single space.
	 */
	static String text(Blob blob, String name)
	{
		return blob.getEventByEndOfName(name).getEventData(new LinkedList()).replaceAll(" +", " ");
	}

	/**
	 * Every rule built here has action 0 in its first byte and the type in its second; tag 12
	 * below is written by hand to get action 1.
	 */
	static byte[] rule(int tag, int type, int count, int limit, String compare, int checkType)
	{
		return Bytes.record("BVBC", tag, new Bytes().u8(0).u8(type).u8(1).u32(count).u8(0).u32(limit).u32(1).u32(0)
				.u8(0).u8(1).str(compare).u8(checkType).u32(0).u32(0));
	}

	/**
	 * A field carrying a match list tag, a formatter tag and a break tag, with the other extra
	 * arguments set to 0.
	 */
	static Bytes tagged(String name, int type, int length, int matchList, int format, int breakTag)
	{
		return Bytes.field(name, type, length, 0, 0, matchList, format, breakTag, 0);
	}

	@Test
	void fieldTypesAndValidity() throws Exception
	{
		Bytes d = new Bytes().raw(Bytes.element(0x100, 1, "Types", 255, "", "", 0, Bytes.field("Byte", 1, 1),
				Bytes.field("UShort", 2, 2), Bytes.field("Hex", 5, 2), Bytes.field("Text", 21, 8), Bytes.field("VarStr", 23, 0),
				Bytes.field("Binary", 22, 3), Bytes.field("Moto", 32, 4), Bytes.field("Duration", 47, 4), Bytes.field("Date", 43, 4),
				Bytes.field("Float", 12, 4), Bytes.field("Valid", 1, 1, 1, 5, 0, 0, 0, 0), Bytes.field("Invalid", 1, 1, 1, 5, 0, 0, 0, 0)));
		// UShort bytes 34 12 read little-endian give 0x1234 = 4660, Hex bytes EF BE show as BEEFh,
		// Moto reads big-endian 99, Duration 3661 s is 1 h 1 m 1 s; with the same settings Valid
		// accepts 9 while Invalid rejects 2 and prints no_data_to_display.
		Blob b = decode(d, record(0x100, new Bytes().u8(200).u8(0x34).u8(0x12).u8(0xEF).u8(0xBE).text("ABC").pad(5)
				.str("hello").u8(10).u8(11).u8(12).u32be(99).u32be(3661).u32be(1000000000).f32(2.5f).u8(9).u8(2)));
		assertEquals(" Byte : 200\n UShort : 4660\n Hex : BEEFh\n Text : ABC\n VarStr : hello\n Binary : 0a0b0c\n Moto : 99\n"
				+ " Duration : 0d 01h:01m:01s\n Date : 2001-09-09 01:46:40\n Float : 2.5\n Valid : 9\n Invalid : no_data_to_display\n \n",
				text(b, "Types"));
		// The element must survive Java serialization: writeObject throws if anything it holds is
		// not serializable.
		new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(b.getEventByEndOfName("Types").getEventElementByName("Byte"));

		// a dump section shorter than 512 bytes: its data follow the 12-byte header and the field's length
		d = new Bytes().raw(Bytes.element(0x101, 1, "Section", 255, "", "", 0,
				new Bytes().str("Text").text("BINTEXT ").u8(24).u32(2).u8(1).u8(0).f32(0).pad(20)));
		// Only the four text bytes after the two leading zero bytes are shown.
		assertEquals(" Text : data\n \n", text(decode(d, record(0x101, new Bytes().u16be(0).text("data"))), "Section"));
	}

	@Test
	void matchListsAndTextCleaner() throws Exception
	{
		// Entries: exact 1 is One, the range 0x10 to 0xF0 is Sixteens, and the default is Other;
		// so 1 gives One, 0x13 = 19 lies in the range, and 5 falls to Other.
		Bytes d = new Bytes().raw(Bytes.record("MLVA", 7, new Bytes().u32(0).u8(0).u32(1).u32(0).u8(1).u32(0).str("One")
				.u8(1).u32(0x10).u32(0xF0).u8(1).u32(0).str("Sixteens").u8(2).u32(0).u32(0).u8(1).u32(0).str("Other")))
				.raw(Bytes.element(0x200, 1, "Matched", 255, "", "", 0, tagged("A", 1, 1, 7, 0, 0), tagged("B", 1, 1, 7, 0, 0),
						tagged("C", 1, 1, 7, 0, 0), tagged("Cleaned", 21, 7, 10000, 0, 0)));
		Blob b = decode(d, record(0x200, new Bytes().u8(1).u8(0x13).u8(5).text("ab\ncd\t").u8(0)));
		// Tag 10000 cleans the text: the newline starts a new line and the tab does not show.
		assertEquals(" A : One\n B : Sixteens\n C : Other\n Cleaned : ab\n cd\n \n", text(b, "Matched"));

		// a string ACL list (flags 4) without a default entry
		d = new Bytes().raw(Bytes.record("MLVA", 14, new Bytes().u32(4).u8(0).u32(0).u32(0).u8(1).u32(0).str("abc")))
				.raw(Bytes.element(0x210, 1, "String Acl", 255, "", "", 0, tagged("Text", 21, 3, 14, 0, 0)));
		// The text abc matches its exact entry even without a default.
		assertEquals(" Text : abc\n \n", text(decode(d, record(0x210, new Bytes().text("abc"))), "String Acl"));
	}

	@Test
	void formatterAddsPrefixSuffixAndCuts() throws Exception
	{
		Bytes d = new Bytes().raw(Bytes.shortRecord("BVFF", 9, new Bytes().u32(0).str("T=").str(" C").u32(1).u32(6)
				.u32(2).str("").str("").u32(1).u32(0).u32(255)))
				.raw(Bytes.shortRecord("BVFF", 8, new Bytes().u32(3).str("").str("").u32(0).u32(0)))
				.raw(Bytes.element(0x300, 1, "Formatted", 255, "", "", 0, tagged("Short", 3, 4, 0, 9, 0), tagged("Long", 3, 4, 0, 9, 0),
						tagged("Padded", 12, 4, 0, 8, 0), tagged("Cut", 12, 4, 0, 8, 0)));
		Blob b = decode(d, record(0x300, new Bytes().u32(12).u32(123456).f32(1.5f).f32(1.23456f)));
		// Formatter 9 adds T= and C but cuts at four characters, so 12 gives T=12 C while 123456
		// gives T=1234 and loses the suffix; formatter 8 shows three decimals by cutting, so
		// 1.23456 becomes 1.234, not 1.235.
		assertEquals(" Short : T=12 C\n Long : T=1234\n Padded : 1.500\n Cut : 1.234\n \n", text(b, "Formatted"));

		// 9 lies between 5 and 10: foreground 7
		d = new Bytes().raw(Bytes.shortRecord("BVFF", 15, new Bytes().u32(0).str("").str("").u32(0).u32(0)
				.u32(1).str("5").str("10").u32(1).u32(7).u32(0)))
				.raw(Bytes.element(0x310, 1, "Between", 255, "", "", 0, tagged("Number", 1, 1, 0, 15, 0)));
		EventElement number = decode(d, record(0x310, new Bytes().u8(9))).getEventByEndOfName("Between").getEventElementByName("Number");
		// The colour is read from the parsed value, not from the text.
		assertEquals(7, ((EventElementData) number.getValuesList().get(0)).getForegroundColor());
	}

	@Test
	void repeatedRowsAreSortedAndTraced() throws Exception
	{
		Bytes d = new Bytes().raw(Bytes.element(0x400, 1, "Table", 1, "", "", 0, Bytes.field("Count", 1, 1),
				Bytes.field("Time(sec)", 1, 1), Bytes.field("Name", 21, 4)));
		Blob b = decode(d, record(0x400, new Bytes().u8(3).u8(30).text("CCCC").u8(10).text("AAAA").u8(20).text("BBBB")));
		// Count gives three rows, and they are printed sorted by Time(sec) as 10, 20, 30, not in
		// record order 30, 10, 20.
		assertEquals(" Count : 3\n \n\n #NO Time(sec) Name \n 1 10 AAAA\n 2 20 BBBB\n 3 30 CCCC\n \n", text(b, "Table"));
		EventTrace trace = new EventTrace();
		// The trace receives the head line and one string per row in the same sorted order.
		b.getEventByEndOfName("Table").processEventData(trace);
		assertEquals("#NO Time(sec) Name", trace.getHeadLine().trim().replaceAll(" +", " "));
		assertEquals("[1 10 AAAA, 2 20 BBBB, 3 30 CCCC]", trace.getEventData().toString().replaceAll(" +", " "));

		// repeated ranges of fields that the ACL list hides (key 200), the first closed by a counter
		Bytes hidden = new Bytes().str("A").text("DEFAULT_").u8(22).u32(1).u8(200).u8(0).f32(0).u32(0).u32(0).u32(2).pad(8);
		d = new Bytes().raw(rule(2, 2, 1, 0, "", 0)).raw(Bytes.element(0x410, 1, "Hidden", 0, "", "", 0, hidden, Bytes.pad("B", 1)));
		// Only checks that processing the hidden repeated fields finishes without an exception.
		decode(d, record(0x410, new Bytes().u8(1).u8(2))).getEventByEndOfName("Hidden").processEventData(new EventTrace());
	}

	@Test
	void breakConditionsAndSubDescriptors() throws Exception
	{
		Bytes d = new Bytes().raw(rule(1, 4, 0, 0, "END*", 0)).raw(rule(2, 2, 2, 0, "", 0)).raw(rule(3, 3, 0, 1, "", 0))
				.raw(rule(5, 5, 0, 0, "", 1))
				.raw(Bytes.element(0x610, 1, "String Break", 0, "", "", 0, tagged("Name", 21, 4, 0, 0, 1), Bytes.field("Tail", 1, 1)))
				.raw(Bytes.element(0x620, 1, "Counter Break", 0, "", "", 0, tagged("Value", 1, 1, 0, 0, 2), Bytes.field("Rest", 1, 1)))
				.raw(Bytes.element(0x630, 1, "Compare Break", 1, "", "", 0, Bytes.field("Count", 1, 1), tagged("Item", 1, 1, 0, 0, 3),
						Bytes.field("Rest", 1, 1)))
				.raw(Bytes.element(0x640, 1, "Validity Break", 0, "", "", 0, Bytes.field("Level", 1, 1, 1, 5, 0, 0, 5, 0),
						Bytes.field("Rest", 1, 1)))
				.raw(rule(11, 0, 0, 0, "", 0))
				.raw(Bytes.record("BVBC", 12, new Bytes().u8(1).u8(4).u8(1).u32(0).u8(0).u32(0).u32(1).u32(0).u8(0).u8(1).str("END*")
						.u8(0).u32(0).u32(1)))
				.raw(Bytes.record("BVBC", 13, new Bytes().u8(0).u8(1).u8(0).u32(0).u8(0).u32(0).u32(1).u32(0).u8(0).u8(1).str("")
						.u8(0).u32(0).u32(0)))
				.raw(Bytes.element(0x660, 1, "Stop Break", 0, "", "", 0, tagged("Value", 1, 1, 0, 0, 11), Bytes.field("Rest", 1, 1)))
				.raw(Bytes.element(0x670, 1, "Resume Break", 0, "", "", 0, tagged("Name", 21, 4, 0, 0, 12)))
				.raw(Bytes.element(0x680, 1, "Exclusive End", 0, "", "", 0, Bytes.field("Value", 1, 1), tagged("Marker", 1, 1, 0, 0, 13),
						Bytes.field("Rest", 1, 1)))
				.raw(Bytes.shortRecord("DBUS", 3, new Bytes().u32(2).raw(Bytes.field("Length", 3, 4).bytes())
						.raw(Bytes.field("SubA", 1, 1).bytes()).raw(Bytes.field("SubB", 1, 1).bytes())))
				.raw(Bytes.element(0x650, 1, "Nested", 255, "", "", 0, Bytes.field("Hook", 42, 0, 0, 0, 0, 0, 0, 3),
						Bytes.field("After", 1, 1)));
		Blob b = decode(d, record(0x610, new Bytes().text("AAAABBBBEND!").u8(7).u8(8)),
				record(0x620, new Bytes().u8(1).u8(2).u8(3).u8(4)), record(0x630, new Bytes().u8(2).u8(11).u8(12).u8(13).u8(14)),
				record(0x640, new Bytes().u8(9).u8(8).u8(1).u8(42).u8(43)), record(0x650, new Bytes().u32(2).u8(5).u8(6).u8(9)),
				record(0x660, new Bytes().u8(1).u8(2)), record(0x670, new Bytes().text("AAAAEND!BBBB")),
				record(0x680, new Bytes().u8(1).u8(2).u8(3)));
		// END! matches END*, ends the range and is kept as its third row; Tail then repeats over
		// the remaining bytes 7 and 8.
		assertEquals("\n #NO Name \n 1 AAAA\n 2 BBBB\n 3 END!\n \n\n #NO Tail \n 1 7\n 2 8\n \n", text(b, "String Break"));
		// Rule 2 counts two rows, so Value takes 1 and 2 and Rest takes 3 and 4.
		assertEquals("\n #NO Value \n 1 1\n 2 2\n \n\n #NO Rest \n 1 3\n 2 4\n \n", text(b, "Counter Break"));
		// The two Item rows follow the Count value 2.
		assertEquals(" Count : 2\n \n\n #NO Item \n 1 11\n 2 12\n \n\n #NO Rest \n 1 13\n 2 14\n \n", text(b, "Compare Break"));
		// The third Level byte, 1, fails the field's check: it prints as no_data_to_display and
		// closes the range, so Rest gets 42 and 43.
		assertEquals("\n #NO Level \n 1 9\n 2 8\n 3 no_data_to_display\n \n\n #NO Rest \n 1 42\n 2 43\n \n", text(b, "Validity Break"));
		// The zero-length Hook pulls in the tag 3 DBUS fields: Length reads the little-endian 2,
		// and SubA and SubB take 5 and 6.
		assertEquals(" Length : 2\n SubA : 5\n SubB : 6\n After : 9\n \n", text(b, "Nested"));
		// a stop rule (type 0) closes the range once; a resume (action 1) in the only range goes on; an exclusive
		// range end (type 1, not inclusive) leaves its break field out of the rows
		assertEquals("\n #NO Value \n 1 1\n 2 2\n \n", text(b, "Stop Break"));
		assertEquals("\n #NO Name \n 1 AAAA\n 2 END!\n 3 BBBB\n \n", text(b, "Resume Break"));
		// All three bytes appear as Value rows; startsWith leaves the rest of the text unchecked.
		assertTrue(text(b, "Exclusive End").startsWith("\n #NO Value \n 1 1\n 2 2\n 3 3\n \n"), text(b, "Exclusive End"));
	}

	@Test
	void modelDescriptorsAndControlFieldsPickTheElement() throws Exception
	{
		Bytes d = new Bytes()
				.raw(Bytes.record("BVMD", 4, new Bytes().str("Config").u32(0).u32(0).u8(1).u8(0).str("Mode").u8(1).u8(0).str("2").u8(3)))
				.raw(Bytes.element(0x3F0, 1, "Config", 255, "", "", 0, Bytes.field("Mode", 1, 1)))
				.raw(Bytes.element(0x400, 1, "Plain Reading", 255, "", "", 0, Bytes.field("Value", 1, 1)))
				.raw(Bytes.element(0x400, 1, "Mode Two Reading", 255, "", "", 4, Bytes.field("Value", 1, 1)))
				.raw(Bytes.element(0x500, 1, "Kind A", 255, "Kind", "1", 0, Bytes.field("Kind", 1, 1), Bytes.field("Value", 1, 1)))
				.raw(Bytes.element(0x500, 1, "Kind B", 255, "Kind", "2", 0, Bytes.field("Kind", 1, 1), Bytes.field("Value", 1, 1)))
				.raw(Bytes.element(0x510, 1, "Model Plain", 255, "", "", 4, Bytes.field("Kind", 1, 1)))
				.raw(Bytes.element(0x510, 1, "Model Kind Two", 255, "Kind", "2", 4, Bytes.field("Kind", 1, 1)));
		// Config reads Mode 2, matching the BVMD pattern 2, so the 0x400 record decodes as Mode
		// Two Reading; Kind 2 picks Kind B, whose event name gains Kind: 2.
		Blob b = decode(d, record(0x3F0, new Bytes().u8(2)), record(0x400, new Bytes().u8(77)), record(0x500, new Bytes().u8(2).u8(55)),
				record(0x510, new Bytes().u8(2)));
		assertEquals(" Value : 77\n \n", text(b, "Mode Two Reading"));
		assertEquals(" Kind : 2\n Value : 55\n \n", text(b, "Kind B Kind: 2"));
		assertEquals(" Kind : 2\n \n", text(b, "Model Kind Two Kind: 2"));
		// With Mode 1 the pattern does not match, and the same record decodes as Plain Reading.
		b = decode(d, record(0x3F0, new Bytes().u8(1)), record(0x400, new Bytes().u8(77)));
		assertEquals(" Value : 77\n \n", text(b, "Plain Reading"));
	}

	@Test
	void timeStampOfAnEvent() throws Exception
	{
		Bytes d = new Bytes().raw(Bytes.element(0x700, 1, "Stamped", 255, "", "", 0, Bytes.field("TIME STAMP", 21, 8),
				Bytes.field("DATE STAMP", 21, 8)));
		Blob b = decode(d, record(0x700, new Bytes().text("12:30:4524.12.21")));
		// 12:30:45 and 24.12.21 combine into 2021-12-24 12:30:45 in local time; GregorianCalendar
		// counts months from 0, so 11 is December.
		assertEquals(new GregorianCalendar(2021, 11, 24, 12, 30, 45).getTimeInMillis(), b.getEventByEndOfName("Stamped").getTimeStamp());
	}

	@Test
	void tapeMapOf128Slots() throws Exception
	{
		Bytes d = new Bytes().raw(Bytes.element(0x800, 1, "Tape Map", 255, "", "", 0, Bytes.field("VOL", 21, 6),
				Bytes.field("Tape Map ID", 34, 4), Bytes.field("W-Order 0", 34, 4), Bytes.field("W-Order 1", 34, 4),
				Bytes.field("W-Order 2", 34, 4), Bytes.field("W-Order 3", 34, 4), Bytes.field("W-Order 4", 34, 4),
				Bytes.field("W-Order 5", 34, 4), Bytes.field("W-Order 6", 34, 4), Bytes.field("W-Order 7", 34, 4)))
				.raw(Bytes.element(0x802, 1, "Volume Only", 255, "", "", 0, Bytes.field("VOL", 21, 6)));
		// 4 x 32 slots of one entry; group 0: row 0 present and full (FFh), the other rows absent
		Blob b = decode(d, record(0x800, new Bytes().text("VOL001").u32be(0x00040001).u32be(0x800000FF).pad(28)),
				record(0x802, new Bytes().text("VOL002")));
		TapeMap map = new TapeMap();
		map.parseEvent(b.getEventByEndOfName("Volume Only"));
		map.parseEvent(b.getEventByEndOfName("Tape Map"));
		// Volume Only is parsed first and Tape Map second, so the later VOL001 is the volser kept.
		assertEquals("VOL001 128 1", map.getVolser() + " " + map.getSlotCount() + " " + map.getEntryCount());
		assertEquals("1 255 0", map.getSlot(0).getFlags(0) + " " + map.getSlot(0).getValue(0) + " " + map.getSlot(0).getRowIndex());
		assertEquals("2 1", map.getSlot(8).getFlags(0) + " " + map.getSlot(8).getRowIndex());
		assertEquals("1024 true 0", map.getSlot(1).getFlags(0) + " " + map.getSlot(1).isMarked(0) + " " + map.getSlot(1).getColumnIndex());

		// 8 x 32 slots: 16 groups of 8 bytes, all rows of group 0 present and full; the element also has groups 16 to 23
		Bytes fields = new Bytes().raw(Bytes.field("Tape Map ID", 34, 4).bytes());
		for (int y = 0; y < 24; y++)
			fields.raw(Bytes.field("W-Order " + y, 36, 8).bytes());
		d = new Bytes().raw(Bytes.element(0x801, 1, "Big Tape Map", 255, "", "", 0, fields));
		// Group 0 is the word plus four zero bytes, followed by 23 zero groups, 24 in all,
		// matching the 24 W-Order fields.
		b = decode(d, record(0x801, new Bytes().u32be(0x00080001).u32be(0x00FF0000).pad(4 + 23 * 8)));
		map.parseEvent(b.getEventByEndOfName("Big Tape Map"));
		TapeSlot slot = map.getSlot(16);
		assertEquals("1 6 255 1 false", slot.getRowIndex() + " " + slot.getColumnIndex() + " " + slot.getValue(0) + " "
				+ slot.getFlags(0) + " " + slot.isMarked(0));
	}
}
