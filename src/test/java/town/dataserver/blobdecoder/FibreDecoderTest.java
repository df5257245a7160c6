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
		byte[] first = new Bytes().text("EC Level").padTo(64).text(link).padTo(80).text("SN000042").padTo(232)
				.u32be(1000000000).padTo(252).u32be(400000000).padTo(256).bytes();
		return new Bytes().section(0, 0, first).section(0x1C, 0, Bytes.glob(new byte[64], entries))
				.section(0x0B, 0, new byte[12]).bytes();
	}

	static final String[] FIBRE = { "== Sys Level\n Link : ", "== Section Zero\n Id : 0\n", " Drv Serial : SN000042",
			"== Glob Entry\n Tag : 0ABCh\n Version : 1\n Value : 123456\n", "== Log Sense 0C\n Data : 31337\n",
			" Dump Init Time : 2001-09-09 01:46:40\n Dump Init Subseconds : 0\n Dump Time : 2001-09-09 01:46:40\n Dump Time Subseconds : 0\n" };

	@Test
	void j1aDecoder() throws Exception
	{
		byte[] pages = Bytes.globEntry(0x100, 0x103, new Bytes().u32be(4242).pad(4400));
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
	}

	@Test
	void vpdBlobDecoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I3_A1", DumpDecoderTest.GLOB, VPD, LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "VpdBlobDecoder", "== VPD\n\n #NO PARAM CODE PARAM VALUE \n 1 product_id TESTPROD",
				" Product Id : TESTPROD\n");
	}

	@Test
	void fibreBlobDecoder() throws Exception
	{
		Blob blob = decoders().open(dump("D3I4_A1", DumpDecoderTest.GLOB, VPD, LOG_SENSE), 1, 20);
		DumpDecoderTest.assertShows(blob, FIBRE);
		DumpDecoderTest.assertShows(blob, "FibreBlobDecoder", "== VPD\n\n #NO PARAM CODE PARAM VALUE \n 1 product_id TESTPROD",
				" Product Id : TESTPROD\n");
	}

	@Test
	void sectionsNeedKey20() throws Exception
	{
		String text = DumpDecoderTest.show(decoders().open(dump("D3I1_A1", DumpDecoderTest.GLOB), 1));
		assertTrue(text.contains("== Glob Entry\n"), text);
		assertFalse(text.contains("Sys Level") || text.contains("Section Zero"), text);
	}
}
