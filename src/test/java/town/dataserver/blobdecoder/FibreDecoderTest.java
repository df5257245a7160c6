/*
 * Builds fibre-channel drive dumps in memory and checks the text each decoder shows for them. The
 * link string that dump() writes at offset 64 of the first section selects the decoder, as each
 * test's decoder-name assertion shows: D3I0 for J1A, D3I1 for E05, D3I2 for E06, D3I3 for Vpd and
 * D3I4 for Fibre. Each test opens the bytes through a DumpDecoderTest helper bound to this test's
 * temp directory. It then matches the shared FIBRE lines plus lines specific to that decoder.
 * recordSection and recordDump add sections of trailing-length records after the glob section.
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import town.dataserver.blobdecoder.descriptor.Descriptor;

class FibreDecoderTest
{
	// supported pages 0x00 and 0x0C, then page 0x0C with one word
	static final byte[] LOG_SENSE = Bytes.globEntry(0x105, 0, new Bytes().u32be(2).u16be(0x0C).u8(0x0C).u8(0).u16be(4).u32be(31337).pad(40));
	/**
	 * The VPD body holds length-prefixed strings: u32 10 before "product_id" and u32 8 before
	 * "TESTPROD", which the VPD table shows as one row.
	 */
	static final byte[] VPD = Bytes.globEntry(0x100, 0x103, new Bytes().pad(12).u32be(10).text("product_id").pad(4)
			.u32be(16).pad(8).u32be(8).text("TESTPROD").pad(48));

	@TempDir
	File dir;

	DumpDecoderTest decoders()
	{
		DumpDecoderTest t = new DumpDecoderTest();
		t.dir = dir;
		return t;
	}

	static byte[] dump(String link, byte[]... entries)
	{
		// The 256-byte first section holds "EC Level" at 0, the link at 64 and the serial at 80.
		// It puts 1000000000 at 232, which FIBRE expects as Dump Init Time and Dump Time
		// 2001-09-09 01:46:40.
		byte[] first = new Bytes().text("EC Level").padTo(64).text(link).padTo(80).text("SN000042").padTo(232)
				.u32be(1000000000).padTo(252).u32be(400000000).padTo(256).bytes();
		// Sections come in the order header (0), glob (0x1C) after a 64-byte zero prefix, then a
		// 12-byte 0x0B section that closes the dump.
		return new Bytes().section(0, 0, first).section(0x1C, 0, Bytes.glob(new byte[64], entries))
				.section(0x0B, 0, new byte[12]).bytes();
	}

	/**
	 * A section whose records end at the offset at +12, each ending in its u8 length and u8 type, as RecordTable
	 * reads them; the decoders do not read the last 16 bytes of a section.
	 */
	static byte[] recordSection(int id, int sub, int[] types, Bytes... bodies)
	{
		Bytes data = new Bytes();
		for (int i = 0; i < bodies.length; i++)
			data.raw(bodies[i].bytes()).u8(bodies[i].size() + 4).u8(types[i]).u16be(0);
		// The u32 at +8 is the byte count after the 20-byte header (data plus 16 trailing pad
		// bytes), and the u32 at +12 is the data length alone.
		return new Bytes().pad(4).u16be(id).u16be(sub).u32be(data.size() + 16).u32be(data.size()).pad(4).raw(data.bytes()).pad(16)
				.bytes();
	}

	/**
	 * A dump with a symbol block (a 0xFD segment of LZSS literals), a sense log with an unlisted FSC,
	 * SCSI status and sense records at ticks 2:9ABCDEF0h and a shared-memory counter record.
	 */
	static byte[] recordDump(String link)
	{
		// NUL-separated keyed blocks name the two U32 fields FIRST and SECOND under _SHAREDMEM,
		// which the UPIF table uses for the values 7 and 9.
		byte[] text = "[KEY1=_SHAREDMEM]\0title\0U32 FIRST\0U32 SECOND\0[KEY1=_VPD]\0title\0VPD_SENSE_LOG 128\0[KEY1=_END]\0"
				.getBytes();
		Bytes lzss = new Bytes();
		for (int i = 0; i < text.length; i++)
			(i % 8 == 0 ? lzss.u8(0xFF) : lzss).u8(text[i]);
		// Like recordSection, this stores at +8 the size past the 20-byte header: 48 header bytes
		// up to the data plus the LZSS bytes.
		byte[] symbols = new Bytes().pad(4).u16be(0xFD).u16be(0).u32be(48 + lzss.size()).padTo(56).u32be(text.length)
				.u32be(lzss.size()).pad(4).raw(lzss.bytes()).bytes();
		Bytes ticks = new Bytes().u32be(2).u32be(0x9ABCDEF0);
		// A type 0x37 sense record (ticks, then 0x70 at +24) and a type 0x35 status record whose
		// byte at +11, 2, is shown as Status 02.
		byte[] scsi = recordSection(1, 8, new int[] { 0x37, 0x35 }, new Bytes().raw(ticks.bytes()).padTo(24).u8(0x70).pad(91),
				new Bytes().raw(ticks.bytes()).padTo(11).u8(2).pad(8));
		byte[] upif = recordSection(0x0E, 0, new int[] { 0x37, 0x21 }, new Bytes().pad(16).u32be(7).u32be(9), new Bytes().pad(4));
		byte[] dump = dump(link, DumpDecoderTest.GLOB);
		// Dropping the last 32 bytes removes the closing 0x0B section, so the symbol, sense-log
		// (0x11, shown as Id 17), SCSI and shared-memory sections land before a new closing
		// section.
		return new Bytes().raw(java.util.Arrays.copyOf(dump, dump.length - 32)).raw(symbols)
				.section(0x11, 0, new byte[144]).raw(scsi).raw(upif).section(0x0B, 0, new byte[12]).bytes();
	}

	static final String[] FIBRE = { "== Sys Level\n Link : ", "== Section Zero\n Id : 0\n", " Drv Serial : SN000042",
			"== Glob Entry\n Tag : 0ABCh\n Version : 1\n Value : 123456\n", "== Log Sense 0C\n Data : 31337\n",
			" Dump Init Time : 2001-09-09 01:46:40\n Dump Init Subseconds : 0\n Dump Time : 2001-09-09 01:46:40\n Dump Time Subseconds : 0\n" };

	static final String[] UPIF = { "== UPIF SHAREDMEMORY\n\n #NO PARAM CODE PARAM VALUE PARAM_TYPE \n 1 FIRST 00000007 U32 (7)\n"
			+ " 2 SECOND 00000009 U32 (9)\n", "== Shared Memory\n Id : 14\n" };

	@Test
	void j1aDecoder() throws Exception
	{
		byte[] pages = Bytes.globEntry(0x100, 0x103, new Bytes().u32be(4242).pad(4400));
		// Keys 1 and 20 are passed. sectionsNeedKey20 shows that without 20 the Sys Level and
		// Section Zero lines are missing.
		Blob blob = decoders().open(dump("D3I0_A1", DumpDecoderTest.GLOB, pages, LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "J1ABlobDecoder", "== Fixed Page Zero\n First : 4242\n", " Product Id : 03592-J1A\n");
	}

	@Test
	void e05Decoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I1_A1", DumpDecoderTest.GLOB, DumpDecoderTest.pages(0), LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "E05BlobDecoder", "== Log Page\n Length : 16\n", " Product Id : 03592E05\n");
	}

	@Test
	void e06Decoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I2_A1", DumpDecoderTest.GLOB, DumpDecoderTest.pages(0), LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "E06BlobDecoder", "== Log Page\n Length : 16\n", " Product Id : 03592E06\n");
		byte[] late = dump("D3I2_A1", DumpDecoderTest.GLOB);
		// Overwrites the 8 bytes at 0xE0 with ticks 2:9ABCDEF0h, after which Dump Time reads
		// 01:47:17 instead of 01:46:40.
		System.arraycopy(new Bytes().u32be(2).u32be(0x9ABCDEF0).bytes(), 0, late, 0xE0, 8);
		DumpDecoderTest.assertShows(decoders().open(late, 1), " Dump Time : 2001-09-09 01:47:17\n");
		// a fibre frame record: the frame header at +24, SEQ_ID at +36, SEQ_CNT at +38, OX_ID at +40
		byte[] frames = recordSection(1, 0xC, new int[] { 0x37 }, new Bytes().pad(36).u8(0x11).u8(0).u16be(0x2233).u16be(0x4455).pad(78));
		byte[] d = dump("D3I2_A1", DumpDecoderTest.GLOB);
		d = new Bytes().raw(java.util.Arrays.copyOf(d, d.length - 32)).raw(frames).section(0x0B, 0, new byte[12]).bytes();
		// The line shows SEQ_ID/SEQ_CNT as 11/2233 and OX_ID as 4455.
		DumpDecoderTest.assertShows(decoders().open(d, 1, 20), " 000000 000000 000000 11/2233 00000000 4455 ");
	}

	@Test
	void vpdBlobDecoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I3_A1", DumpDecoderTest.GLOB, VPD, LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "VpdBlobDecoder", "== VPD\n\n #NO PARAM CODE PARAM VALUE \n 1 product_id TESTPROD",
				" Product Id : TESTPROD\n");
		blob = decoders().open(recordDump("D3I3_A1"), 1, 20, 40);
		DumpDecoderTest.assertShows(blob, UPIF);
		DumpDecoderTest.assertShows(blob, "== SCSI Status\n\n #NO SysTime Status blk:seq \n 1 2001-09-09 01:47:16 083882 02 ",
				"== SCSI Sense Data\n\n #NO SysTime SK/ASC/ASCQ FSC Sense Raw Data \n 1 2001-09-09 01:47:16 083882 00/00/00 ");
	}

	@Test
	void fibreBlobDecoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I4_A1", DumpDecoderTest.GLOB, VPD, LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "FibreBlobDecoder", "== VPD\n\n #NO PARAM CODE PARAM VALUE \n 1 product_id TESTPROD",
				" Product Id : TESTPROD\n");
		// The SARS entry and mode pages appear only when key 111 is passed in addition to 1 and
		// 20.
		blob = decoders().open(dump("D3I4_A1", DumpDecoderTest.GLOB, DumpDecoderTest.SARS, DumpDecoderTest.MODE_PAGES), 1, 20, 111);
		DumpDecoderTest.assertShows(blob, "ID : c0030101 ver. : 10d size : 150 ");
		DumpDecoderTest.assertShows(blob, DumpDecoderTest.MODE_PAGES_SHOWN);
		blob = decoders().open(recordDump("D3I4_A1"), 1, 20, 40);
		DumpDecoderTest.assertShows(blob, UPIF);
		DumpDecoderTest.assertShows(blob, "== SCSI Sense Log\n\n #NO Sys Time SK/ASC/ASCQ FSC Command CDB Sense Raw Data \n 1 0d 00h:00m:00s 00/00/00 0 Unknown cmd 0 ",
				"== Sense Log\n Id : 17\n");
	}

	@Test
	void sectionsNeedKey20() throws Exception
	{
		// Only key 1 is given, so the glob entry is decoded while the sections that need key 20
		// are left out.
		String text = DumpDecoderTest.show(decoders().open(dump("D3I1_A1", DumpDecoderTest.GLOB), 1));
		assertTrue(text.contains("== Glob Entry\n"), text);
		assertFalse(text.contains("Sys Level") || text.contains("Section Zero"), text);
	}
}
