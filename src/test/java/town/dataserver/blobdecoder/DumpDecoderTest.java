/*
 * Opens synthetic dumps, VPD files and gzip files through Blob, decoding them against the shipped
 * dump header descriptor extended with test elements, then renders every event as text to check
 * which DumpDecoder subclass was chosen and what it extracted. The firmware text given to
 * Bytes.dump decides the decoder, and the ints passed to open form the ACL list, where adding 111
 * makes unknown events appear. Further tests cover choosing a decoder from VPD data, the Blob
 * look-up methods, GLOB sections with and without a sub id, ring-buffer logs, mode pages and a
 * truncated dump.
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import town.dataserver.blobdecoder.descriptor.Descriptor;

class DumpDecoderTest
{
	/**
	 * Entry 0xABC version 1 decodes through the Glob Entry element defined with 0xD0000ABC and 1,
	 * whose Value field reads the big-endian word as 123456.
	 */
	static final byte[] GLOB = Bytes.globEntry(0xABC, 1, new Bytes().u32be(123456));

	@TempDir
	File dir;

	/**
	 * The test elements are appended after the shipped header records so the DUMP Header event
	 * still decodes; each call writes test.bdf again.
	 */
	Descriptor descriptor() throws Exception
	{
		byte[] header = Files.readAllBytes(new File("src/main/resources/descriptors/dump-header.bdf").toPath());
		return new Descriptor(new Bytes().raw(header)
				.raw(Bytes.element(0xD0D00001, 0, "Section One", 255, "", "", 0, Bytes.field("Id", 31, 2)))
				.raw(Bytes.element(0xD0000ABC, 1, "Glob Entry", 255, "", "", 0, Bytes.field("Tag", 33, 2),
						Bytes.field("Version", 31, 2), Bytes.pad("Header", 24), Bytes.field("Value", 32, 4)))
				.raw(Bytes.element(0xD0000006, 0, "Cartridge Memory", 255, "", "", 0, Bytes.pad("Header", 28),
						Bytes.field("Volser", 21, 6)))
				.raw(Bytes.element(0xC0030101, 0x42, "Log Page", 255, "", "", 0, Bytes.field("Length", 31, 2)))
				.raw(Bytes.element(0xD0D00000, 2, "Fixed Page", 255, "", "", 0, Bytes.pad("Id", 4), Bytes.field("Word", 32, 4)))
				.raw(Bytes.element(0xC0020101, 0, "Fixed Page Zero", 255, "", "", 0, Bytes.field("First", 32, 4)))
				.raw(Bytes.element(0xD0040101, 0x0C, "Log Sense 0C", 255, "", "", 0, Bytes.pad("Header", 4), Bytes.field("Data", 32, 4)))
				.raw(Bytes.element(0xD0D00000, 0, "Section Zero", 255, "", "", 0, Bytes.field("Id", 31, 2)))
				.raw(Bytes.element(0xD0D0000E, 0, "Shared Memory", 255, "", "", 0, Bytes.field("Id", 31, 2)))
				.raw(Bytes.element(0xD0D00011, 0, "Sense Log", 255, "", "", 0, Bytes.field("Id", 31, 2)))
				.raw(Bytes.element(0x01020304, 1, "Vpd Record", 255, "", "", 0, Bytes.field("Serial", 21, 8)))
				.raw(Bytes.element(0x03001300, 1, "Vpd Drive", 255, "", "", 0, Bytes.field("Offset", 3, 4)))
				.raw(Bytes.element(0xD0000ABC, 2, "CM Cartridge MFG", 255, "", "", 0, Bytes.pad("Header", 28), Bytes.field("Cartridge S/N", 21, 6)))
				.raw(Bytes.element(0xD0000011, 0x11, "Library Log", 1, "", "", 0, Bytes.pad("Header", 24), Bytes.field("Entry", 22, 20)))
				.raw(Bytes.element(0xD0040401, 0x0A, "Mode Page A", 255, "", "", 0, Bytes.field("Code", 1, 1)))
				.raw(Bytes.element(0xD0040401, 0x0B, "Mode Page B", 255, "", "", 0, Bytes.field("Code", 1, 1)))
				.write(dir, "test.bdf"));
	}

	/**
	 * Puts the chosen decoder's class name first, then each event name and its text, and collapses
	 * runs of spaces so the expected strings do not depend on column padding.
	 */
	static String show(Blob blob)
	{
		StringBuffer sb = new StringBuffer(blob.decoder.getClass().getSimpleName() + "\n");
		LinkedList events = blob.getEventList();
		for (int i = 0; i < events.size(); i++)
		{
			Event e = (Event) events.get(i);
			sb.append("== " + e.getEventName() + "\n" + e.getEventData(new LinkedList()));
		}
		return sb.toString().replaceAll(" +", " ");
	}

	/**
	 * Each call overwrites test.dmp, and open() must return 0; the varargs become the ACL list.
	 */
	Blob open(byte[] dump, int... acl) throws Exception
	{
		Blob blob = new Blob(new Bytes().raw(dump).write(dir, "test.dmp").getPath(), descriptor(), acl, false);
		assertEquals(0, blob.open());
		return blob;
	}

	/**
	 * On failure the message holds the whole rendered text, so it shows what was produced instead.
	 */
	static void assertShows(Blob blob, String... parts)
	{
		String text = show(blob);
		for (String part : parts)
			assertTrue(text.contains(part), part + " not in\n" + text);
	}

	/**
	 * Builds a log page at offset at inside a 0x100 entry of version 0x103, with length 16 and
	 * 0x42, the version of the Log Page element; the pad-retry test places it at 66, the others at
	 * 0.
	 */
	static byte[] pages(int at)
	{
		return Bytes.globEntry(0x100, 0x103, new Bytes().pad(at).u16be(16).u16be(0).u16be(0x42).pad(6).u16be(0).pad(80));
	}

	/**
	 * Lines every decoder must produce for a dump holding GLOB, ending with a summary result of
	 * PASSED.
	 */
	static final String[] LTO = { "== Section One\n Id : 1\n", "== Glob Entry\n Tag : 0ABCh\n Version : 1\n",
			" Value : 123456\n", "== ITDT Parsing Summary\n Dump Parsing Result : PASSED\n" };
	/**
	 * Expected when the dump's second text is empty; gen 6 and gen 7 dumps show their own texts in
	 * these fields instead.
	 */
	static final String HEADER = "== DUMP Header\n EC Level : EC12345\n Link Level : PRODUCT-X\n";

	@Test
	void logPageDecoder() throws Exception
	{
		// The firmware text decides the decoder: r1A0 gives LogPageDumpDecoder here, while d1A0,
		// p1A0, t1A0, tj10 and a1A0 each select another in the tests below.
		Blob blob = open(Bytes.dump("r1A0", "", GLOB, pages(0)), 1);
		assertShows(blob, LTO);
		assertShows(blob, "LogPageDumpDecoder", HEADER, "== Log Page\n Length : 16\n", " Firmware : r1A0\n");
	}

	@Test
	void symbolLogSenseDecoder() throws Exception
	{
		Blob blob = open(Bytes.dump("d1A0", "", GLOB, pages(0)), 1);
		assertShows(blob, LTO);
		assertShows(blob, "SymbolLogSenseDecoder", HEADER, "== Log Page\n Length : 16\n", " Dump Time : 2001-09-09 02:46:40\n");
	}

	@Test
	void padRetryDecoder() throws Exception
	{
		Blob blob = open(Bytes.dump("p1A0", "", GLOB, pages(66)), 1);
		assertShows(blob, LTO);
		assertShows(blob, "PadRetryDumpDecoder", HEADER, "== Log Page\n Length : 16\n", " Dump Init Time : 2001-09-09 01:46:40\n");
	}

	@Test
	void gen6Decoder() throws Exception
	{
		// Gen 6 and gen 7 show the second dump text as EC level and the firmware text as link
		// level.
		Blob blob = open(Bytes.dump("t1A0", "turmc", GLOB), 1, 20);
		assertShows(blob, LTO);
		assertShows(blob, "DumpDecoder3580Gen6", "== DUMP Header\n EC Level : turmc\n Link Level : t1A0\n");
		// With the SARS frame list ahead of the mode pages and ACL 111, the unknown-event line for
		// id c0030101 must appear.
		assertShows(open(Bytes.dump("t1A0", "turmc", SARS, MODE_PAGES), 1, 20, 111), "ID : c0030101 ver. : 10d size : 150 ");
		// Without SARS the mode pages decode to their own elements.
		assertShows(open(Bytes.dump("t1A0", "turmc", MODE_PAGES), 1, 20), MODE_PAGES_SHOWN);
	}

	@Test
	void gen7Decoder() throws Exception
	{
		Blob blob = open(Bytes.dump("tj10", "turmc", GLOB), 1, 20);
		assertShows(blob, LTO);
		assertShows(blob, "DumpDecoder3580Gen7", "== DUMP Header\n EC Level : turmc\n Link Level : tj10\n");
	}

	@Test
	void cartridgeMemoryDecoderAndUnknownEvents() throws Exception
	{
		// Entry id 6 holds the volser text, which the Cartridge Memory element (0xD0000006) reads
		// after its 28 header bytes.
		byte[] dump = Bytes.dump("a1A0", "", GLOB, Bytes.globEntry(6, 0, new Bytes().text("VOL001")));
		assertShows(open(dump, 1, 111), LTO);
		assertShows(open(dump, 1, 111), "CartridgeMemoryDecoder", HEADER, "== Cartridge Memory\n Volser : VOL001\n",
				"== >>> unknown event <<< ID : d0d0000b ver. : 0");
		// Without 111 in the ACL list the same dump shows no unknown event.
		assertFalse(show(open(dump, 1)).contains("unknown event"));
		EventTrace trace = new EventTrace();
		((Event) open(dump, 1, 111).getAllEventsOfType(">>> unknown event").get(0)).processEventData(trace);
		// An unknown event adds no rows to an EventTrace.
		assertEquals(0, trace.getEventData().size());
	}

	@Test
	void fixedLayoutDecoder() throws Exception
	{
		// Each page is 28 bytes: 0 and 2, then the word 777, then padding; it matches the Fixed
		// Page element with version 2, whose four-byte Id padding skips the first two words.
		byte[] page = new Bytes().u16be(0).u16be(2).u32be(777).pad(20).bytes();
		// At 0x3C sit a count of 2 and two offset and length pairs, 0x100/28 and 0x120/28, each
		// pointing at a copy of the page, which yields two Fixed Page events.
		byte[] dump = new Bytes().text("EC Level    e1A0").padTo(0x3C).u32be(2).u32be(0x100).u32be(28).u32be(0x120).u32be(28)
				.padTo(0x100).raw(page).padTo(0x120).raw(page).bytes();
		Blob blob = open(dump, 1);
		// The EC Level field shows the label text EC Level, not e1A0.
		assertShows(blob, "FixedLayoutDumpDecoder", "== Fixed Page\n Word : 777\n", "== DUMP Header\n EC Level : EC Level\n");
		assertEquals(2, blob.getAllEventsOfName("Fixed Page").size());
	}

	@Test
	void vpdFileAndGzipFile() throws Exception
	{
		// A VPD record is little-endian: size 20, that is 12 header bytes plus 8 of serial, then
		// id 0x01020304 and version 1.
		byte[] vpd = new Bytes().u32(20).u32(0x01020304).u32(1).text("SN123456").bytes();
		assertShows(open(vpd, 1), "VpdDecoder", "== Vpd Record\n Serial : SN123456\n");
		// an LTO-6 frame list: the byte 3 at 28 + the first word, the entries from 40
		byte[] frames = new Bytes().u32(0).pad(12).u8(3).pad(3).text("LTO-6").pad(3).pad(12).u32be(12).text("eng_log_data")
				.pad(4).u32be(100).pad(4).u32be(4).u32be(1).u32be(4242).bytes();
		// Its eng_log_data frame becomes an unknown event with id c0030101 and version 10a once
		// 111 is in the ACL list.
		vpd = new Bytes().u32(12 + frames.length).u32(0x03001300).u32(1).raw(frames).bytes();
		assertShows(open(vpd, 1, 111), "== Vpd Drive\n", "== >>> unknown event <<< ID : c0030101 ver. : 10a");
		// Both an empty file and a missing file make open() return 1.
		Blob empty = new Blob(new Bytes().write(dir, "empty.dmp").getPath(), descriptor(), new int[] { 1 }, false);
		assertEquals(1, empty.open());
		assertEquals(1, new Blob(new File(dir, "missing.dmp").getPath(), descriptor(), new int[] { 1 }, false).open());
		// a wrapping header: the data start at the offset at start + 24
		byte[] rec = new Bytes().u32(240).u32(0x01020304).u32(1).text("SN123456").pad(220).bytes();
		// The word at 4 holds 160, so the data offset is read at 160 + 24 = 184 and gives 240,
		// where the two 240-byte records start.
		byte[] wrapped = new Bytes().u32be(0xDECAFBAD).u32be(160).padTo(184).u32be(240).padTo(240).raw(rec).raw(rec).bytes();
		assertEquals(2, open(wrapped, 1).getAllEventsOfName("Vpd Record").size());

		File gz = new File(dir, "test.dmp.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz)))
		{
			out.write(Bytes.dump("r1A0", "", GLOB));
		}
		// A gzip-compressed dump opens and decodes like the plain one.
		Blob blob = new Blob(gz.getPath(), descriptor(), new int[] { 1 }, false);
		assertEquals(0, blob.open());
		assertShows(blob, LTO);
		// a wrong CRC in the trailer, then a stream cut in the middle
		byte[] corrupt = Files.readAllBytes(gz.toPath());
		// The last eight bytes of a gzip file are the CRC-32 and then the size, so this flips a
		// bit of the CRC.
		corrupt[corrupt.length - 8] ^= 1;
		Files.write(gz.toPath(), corrupt);
		assertEquals(1, new Blob(gz.getPath(), descriptor(), new int[] { 1 }, false).open());
		// Half the file cuts the compressed stream; open() again returns 1.
		Files.write(gz.toPath(), java.util.Arrays.copyOf(corrupt, corrupt.length / 2));
		assertEquals(1, new Blob(gz.getPath(), descriptor(), new int[] { 1 }, false).open());
	}

	@Test
	void decoderFromVpdData()
	{
		// Choosing a decoder from VPD data only needs the descriptor, so the first constructor
		// argument stays null.
		Blob blob = new Blob(null, new int[] { 1 }, false);
		blob.descriptor = new Descriptor(new File("src/main/resources/descriptors/dump-header.bdf"));
		String names = "";
		// LTO-1 to LTO-6 map to one decoder each in the asserted order, and LTO-7 gives null.
		for (char n = '1'; n <= '7'; n++)
		{
			DumpDecoder d = DumpDecoder.getDumpDecoderVersionFromVpdData(blob, ("xxxxLTO-" + n + "xxxxxxxx").getBytes());
			names += (d == null ? "null" : d.getClass().getSimpleName()) + " ";
		}
		assertEquals("CartridgeMemoryDecoder FixedLayoutDumpDecoder LogPageDumpDecoder SymbolLogSenseDecoder "
				+ "PadRetryDumpDecoder DumpDecoder3580Gen6 null ", names);
	}

	@Test
	void blobLookUps() throws Exception
	{
		Blob blob = open(Bytes.dump("r1A0", "", GLOB, GLOB), 1);
		// Look-up by end of name accepts a lower-case suffix, and look-up by name ignores case.
		assertEquals("Glob Entry", blob.getEventByEndOfName("entry").getEventName());
		assertTrue(blob.isLoaded(blob.blobFileName));
		assertEquals(2, blob.getAllEventsOfName("glob entry").size());
		// As in the unknown-event test, a leading part of the name, here Glob, is enough for a
		// look-up by type.
		assertEquals(2, blob.getAllEventsOfType("Glob").size());
		Event glob = (Event) blob.getAllEventsOfName("Glob Entry").get(1);
		int index = glob.getEventTreeIndex();
		// Look-up by id and version takes the event's tree index plus one, while look-up by name
		// takes the index itself and kind event; kind list finds nothing.
		assertEquals(glob, blob.getEventByIdAndVersion(0xD0000ABC, 1, index + 1));
		assertEquals(glob, blob.getEventByNameAndIndex("Glob Entry", index, "event", 0, null));
		assertNull(blob.getEventByNameAndIndex("Glob Entry", index, "list", 0, null));
		String[] names = blob.getEventNames(blob.getEventList());
		assertEquals(blob.getEventList().size(), names.length);
		// The parsing summary comes first in the event list.
		assertEquals("ITDT Parsing Summary", names[0]);
	}

	@Test
	void globsWithAndWithoutSubTagAndRingBuffers() throws Exception
	{
		byte[] glob = Bytes.glob(new byte[64], GLOB);
		// The same GLOB with four extra bytes spliced in at 84, the layout a sub id 1 section is
		// read with.
		byte[] shifted = new Bytes().raw(java.util.Arrays.copyOf(glob, 84)).pad(4).raw(java.util.Arrays.copyOfRange(glob, 84, glob.length)).bytes();
		byte[] second = Bytes.globEntry(0xABC, 1, new Bytes().u32be(654321));
		// section 1 of a dump, a GLOB with sub id 1 (its count 4 bytes later), one with sub id 0, section 1 again
		byte[] dump = new Bytes().raw(java.util.Arrays.copyOf(Bytes.dump("r1A0", ""), 276)).section(0x1C, 1, shifted)
				.section(0x1C, 0, Bytes.glob(new byte[64], second)).section(1, 0, new byte[4]).section(0x0B, 0, new byte[12]).bytes();
		Blob blob = open(dump, 1);
		assertShows(blob, " Value : 123456\n", " Value : 654321\n");
		assertEquals(2, blob.getAllEventsOfName("Section One").size());

		// two 80-byte records, the last one written in the final slot: the oldest is slot 0
		byte[] printf = new Bytes().u16be(0x103).u16be(0x100).pad(8).u32be(2).u32be(80).u32be(1).pad(4)
				.text("first").padTo(108).text("second").padTo(188).bytes();
		assertShows(open(Bytes.dump("r1A0", "", GLOB, printf), 1, 50), "== KER PRINTF\n\n #NO Traces \n 1 first\n 2 second\n");
		// A trace ring of two 16-byte entries; its decoded text must list tag 0000aaaa before
		// 0000bbbb.
		byte[] trace = new Bytes().u16be(0x14).u16be(0).pad(8).u32be(2).u32be(16).u32be(1).pad(4)
				.pad(8).u32be(0xAAAA).pad(4).pad(8).u32be(0xBBBB).pad(4).bytes();
		blob = open(Bytes.dump("r1A0", "", GLOB, trace), 1, 20);
		String decoded = ((Event) blob.getAllEventsOfName("LDI Trace").get(0)).getEventElementByName("Decoded Data").getFirst();
		// a library log of 16 8-byte records holding eight 16-byte entries: each is converted once
		Bytes ring = new Bytes();
		for (int i = 0; i < 8; i++)
			ring.u32be(i).pad(8).u32be(16);
		// Header words 16, 8 and 0, then the 128 bytes of the ring; rows 7 and 8 must be the last
		// rows shown.
		byte[] log = new Bytes().u16be(0x11).u16be(0x11).pad(8).u32be(16).u32be(8).u32be(0).raw(ring.bytes()).bytes();
		assertShows(open(Bytes.dump("r1A0", "", GLOB, log), 1), " 7 0000000700000000080000000000000000000010\n 8 0000000000000000080000000000000000000010\n \n");
		assertTrue(decoded.indexOf("tag=0000aaaa") > 0 && decoded.indexOf("tag=0000aaaa") < decoded.indexOf("tag=0000bbbb"), decoded);
	}

	// mode pages from +60 of the entry: page 0Ah of 130 bytes (length byte 80h), page 0Bh of 4 bytes
	static final byte[] MODE_PAGES = Bytes.globEntry(0x107, 0, new Bytes().pad(20).u8(0x0A).u8(0x80).pad(128).u8(0x0B).u8(2).pad(10));
	static final String[] MODE_PAGES_SHOWN = { "== Mode Page A\n Code : 10\n", "== Mode Page B\n Code : 11\n" };
	// a VPD frame list holding a sars_param entry of 2700 bytes: its last block is the entry's last 138 bytes
	static final byte[] SARS = Bytes.globEntry(0x100, 0x103, new Bytes().pad(12).u32be(10).text("sars_param").pad(4).u32be(2708).pad(4)
			.u32be(2700).u32be(1).pad(2700));

	@Test
	void headerWithoutCartridgeMakerAndLongModePage() throws Exception
	{
		// Cartridge S/N comes from entry 0xABC version 2 and is shown in the header after
		// Firmware, though the dump has no version 1 entry.
		byte[] cartridge = Bytes.globEntry(0xABC, 2, new Bytes().text("CART01"));
		Blob blob = open(Bytes.dump("r1A0", "", cartridge, MODE_PAGES), 1);
		assertShows(blob, " Firmware : r1A0\n Cartridge S/N : CART01\n");
		assertShows(blob, MODE_PAGES_SHOWN);
	}

	@Test
	void entryPastTheEndFailsInTheSummary() throws Exception
	{
		byte[] dump = Bytes.dump("r1A0", "", GLOB);
		// Cutting 40 bytes leaves an entry that runs past the end; open() still returns 0, but the
		// summary reports FAILED with Invalid element size.
		byte[] cut = java.util.Arrays.copyOf(dump, dump.length - 40);
		assertShows(open(cut, 1), "Dump Parsing Result : FAILED", "FAILED Invalid element size");
	}
}
