/*
 * Feeds DumpCompressedFileDecoder dumps built by hand and checks how it expands compressed
 * segments of type 0xFE and 0xFD, returns a dump without such segments untouched, and copes with
 * truncated data and a negative length. It also checks that the embedded 0x1D section is written
 * to a numbered file next to the dump, and that main turns a.in in the working directory into
 * a.out.
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpCompressedFileDecoderTest
{
	// LZSS: flags 00000111 = three literals, then a reference to window position 4078, length 6
	static final byte[] COMPRESSED = { 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
	static final byte[] PLAIN = "abcabcabc".getBytes();

	@TempDir
	File dir;

	/**
	 * Every decoded output must end with this end section, which is 32 bytes long once framed.
	 */
	static byte[] end()
	{
		return new Bytes().section(0x0B, 0, new byte[12]).bytes();
	}

	/**
	 * The last length word, 9, sets the expanded size: even a stream cut short still yields nine
	 * output bytes.
	 */
	static byte[] compressedFile(byte[] data)
	{
		return new Bytes().pad(4).u16be(0xFE).u16be(0).u32be(data.length).u32be(data.length).u32be(PLAIN.length)
				.raw(data).raw(end()).bytes();
	}

	@Test
	void expandsSegmentsOfBothKinds()
	{
		byte[] out = new DumpCompressedFileDecoder().decode(compressedFile(COMPRESSED));
		assertArrayEquals(PLAIN, Arrays.copyOf(out, 9));
		assertArrayEquals(end(), Arrays.copyOfRange(out, 9, 41));

		// A 0xFD segment keeps a 56-byte header; after decoding, its length word at 8 holds the
		// expanded size plus 48, 9 + 48 = 57, and the expanded bytes start at 68.
		byte[] symbols = new Bytes().pad(4).u16be(0xFD).u16be(0).u32be(48 + COMPRESSED.length).padTo(56)
				.u32be(PLAIN.length).u32be(COMPRESSED.length).pad(4).raw(COMPRESSED).raw(end()).bytes();
		out = new DumpCompressedFileDecoder().decode(symbols);
		assertEquals(PLAIN.length + 48, DumpCompressedFileDecoder.getUINT32(out, 8));
		assertArrayEquals(PLAIN, Arrays.copyOfRange(out, 68, 77));
		assertArrayEquals(end(), Arrays.copyOfRange(out, 77, 109));
	}

	@Test
	void leavesPlainDumpsAndCorruptSegmentsUnexpanded()
	{
		byte[] plain = new Bytes().section(1, 0, PLAIN).raw(end()).bytes();
		// assertSame: a dump without a compressed segment is returned as the very same array, not
		// a copy.
		assertSame(plain, new DumpCompressedFileDecoder().decode(plain));

		// With the reference byte dropped nothing is expanded, so the nine output bytes stay zero,
		// yet the end section still follows.
		byte[] out = new DumpCompressedFileDecoder().decode(compressedFile(Arrays.copyOf(COMPRESSED, 5)));
		assertArrayEquals(new byte[9], Arrays.copyOf(out, 9));
		assertArrayEquals(end(), Arrays.copyOfRange(out, 9, 41));

		// The length word is -1; the test only requires decode to finish within ten seconds,
		// whatever it returns.
		byte[] negative = new Bytes().pad(4).u16be(0xFE).u16be(0).u32be(8).u32be(-1).u32be(4).pad(8).raw(end()).bytes();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DumpCompressedFileDecoder().decode(negative));
	}

	@Test
	void detachesTheEmbeddedDump() throws Exception
	{
		File dump = new Bytes().section(1, 0, PLAIN).section(0x1D, 0, "EMBEDDED".getBytes()).raw(end())
				.write(dir, "drive.dmp");
		// The 0x1D section's payload is written under the dump name with .(1) before the
		// extension, and that path is returned.
		String name = new DumpCompressedFileDecoder().detachEmbeddedDump(dump.getPath());
		assertEquals(new File(dir, "drive.(1).dmp").getPath(), name);
		assertArrayEquals("EMBEDDED".getBytes(), Files.readAllBytes(new File(name).toPath()));

		// A directory already holding the target name makes the detach fail, and it returns null.
		new File(dir, "other.(1).dmp").mkdir();
		assertNull(new DumpCompressedFileDecoder().detachEmbeddedDump(Files.copy(dump.toPath(), new File(dir, "other.dmp").toPath()).toString()));
	}

	@Test
	void mainExpandsAInToAOut() throws Exception
	{
		new Bytes().raw(compressedFile(COMPRESSED)).write(dir, "a.in");
		// main reads a.in from the working directory passed to runMain and prints Data Length:58
		// for this input.
		assertTrue(Bytes.runMain(dir, DumpCompressedFileDecoder.class).contains("Data Length:58"));
		assertArrayEquals(PLAIN, Arrays.copyOf(Files.readAllBytes(new File(dir, "a.out").toPath()), 9));
	}
}
