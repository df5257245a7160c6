/*
 * Runs the PrintDump main class in a temp directory with the dump-header descriptor. A dump built
 * with firmware "r1A0" must print its DUMP Header fields. A plain text file must instead yield the
 * single line "<path> could not be decoded."
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import town.dataserver.example.PrintDump;

class PrintDumpTest
{
	@TempDir
	File dir;

	@Test
	void printsTheDumpHeaderOrSaysTheFileCannotBeDecoded() throws Exception
	{
		// The descriptor path is taken relative to the working directory, so the test expects to
		// run from the project root.
		String descriptor = new File("src/main/resources/descriptors/dump-header.bdf").getAbsolutePath();
		File dump = new Bytes().raw(Bytes.dump("r1A0", "", DumpDecoderTest.GLOB)).write(dir, "drive.dmp");
		String output = Bytes.runMain(dir, PrintDump.class, descriptor, dump.getPath());
		assertTrue(output.contains("== DUMP Header\n EC Level                            : EC12345\n"), output);
		assertTrue(output.contains(" Firmware                            : r1A0\n"), output);

		File text = new Bytes().text("no dump here").write(dir, "notes.txt");
		// trim() drops the line end, so only the message text is compared.
		assertEquals(text.getPath() + " could not be decoded.", Bytes.runMain(dir, PrintDump.class, descriptor, text.getPath()).trim());
	}
}
