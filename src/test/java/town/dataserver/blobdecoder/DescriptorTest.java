/*
 * Builds descriptor files byte by byte in a temporary directory, loads them through Descriptor and
 * checks what each record kind turns into: header versions, elements with their fields, match
 * lists, model descriptors, break conditions, calculators, formatters and sub-descriptor fields
 * spliced into an element's field list. A second test writes a header with other versions and
 * expects the PrintDump example to print only its mismatch line and the Descriptor to stay
 * unloaded. The last test reads the descriptor under src/main/resources and checks the dump header
 * element it defines.
 */
package town.dataserver.blobdecoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import town.dataserver.blobdecoder.descriptor.BlobDescriptor;
import town.dataserver.blobdecoder.descriptor.BlobElement;
import town.dataserver.blobdecoder.descriptor.BreakCondition;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.blobdecoder.descriptor.DescriptorElementField;
import town.dataserver.blobdecoder.descriptor.FormatDescriptor;
import town.dataserver.blobdecoder.descriptor.FormatterValues;
import town.dataserver.blobdecoder.descriptor.MatchListEntry;
import town.dataserver.blobdecoder.descriptor.MatchListValues;

class DescriptorTest
{
	/**
	 * JUnit gives each test method a fresh directory and removes it afterwards, so the files
	 * written here never clash between tests.
	 */
	@TempDir
	File dir;

	/**
	 * Joins the trimmed field names in list order, each followed by a semicolon, so one string
	 * compare checks both the names and their order; an element without fields gives an empty
	 * string.
	 */
	static String fieldNames(DescriptorElement e)
	{
		StringBuffer sb = new StringBuffer();
		LinkedList fields = e.getElementFieldList().getFieldList();
		for (int i = 0; i < fields.size(); i++)
			sb.append(((DescriptorElementField) fields.get(i)).getFieldName().trim()).append(';');
		return sb.toString();
	}

	@Test
	void loadsEveryRecordKind() throws Exception
	{
		// an element whose field list has format version 6
		byte[] six = Bytes.element(0x12, 1, "Six", 255, "", "", 0, Bytes.field("Count", 3, 4));
		// The index is the value of the element's first byte plus 8; overwriting that byte makes
		// this element load through the format 6 path, whose output the getFields()[11] assertion
		// below checks.
		six[(six[0] & 0xFF) + 8] = 6;
		// The DBUS record carries tag 3, and Hook passes 3 as its last argument and 6 as its break
		// tag; this is how Sub A and Sub B end up in Status between Count and Flags, and why the
		// field at index 2, Sub B, reports break tag 6.
		Bytes file = new Bytes()
				.raw(Bytes.record("BDFH", 0, new Bytes().str("1.0 1.*")))
				.raw(Bytes.element(0x11, 2, "Status", 1, "", "", 4, Bytes.field("Count", 3, 4),
						Bytes.field("Hook", 42, 4, 0, 0, 0, 0, 6, 3), Bytes.field("Flags", 5, 2)))
				.raw(Bytes.record("MLVA", 7, new Bytes().u32(3).u8(0).u32(1).u32(0).u8(1).u32(0).str("One")
						.u8(2).u32(0).u32(0).u8(1).u32(0).str("Other")))
				.raw(Bytes.record("BVMD", 4, new Bytes().str("Status").u32(0x11).u32(2).u8(1).u8(0)
						.str("Count").u8(1).u8(0).str("5*").u8(3)))
				.raw(Bytes.record("BVBC", 6, new Bytes().u8(2).u8(4).u8(0).u32(0).u8(0).u32(0).u32(0).u32(0)
						.u8(0).u8(1).str("END*").u8(0).u32(0).u32(0)))
				.raw(Bytes.record("BVCA", 8, new Bytes()))
				.raw(Bytes.shortRecord("BVFF", 9, new Bytes().u32(2).str("<").str(">").u32(1).u32(10)
						.u32(5).str("").str("").u32(1).u32(2).u32(3)))
				.raw(Bytes.shortRecord("DBUS", 3, new Bytes().u32(1).raw(Bytes.field("Sub A", 1, 1).bytes())
						.raw(Bytes.field("Sub B", 1, 1).bytes())))
				.raw(six);
		// The constructor does the loading; isLoaded tells whether it succeeded.
		Descriptor d = new Descriptor(file.write(dir, "all.bdf"));

		assertTrue(d.isLoaded());
		assertEquals("1.0 1.*", d.getFileHeader().getDescTownVersions());
		DescriptorElement e = d.getDescriptorElementByID(0x11, 2);
		assertEquals("Status", e.getBlobElementName());
		assertEquals("Count;Sub A;Sub B;Flags;", fieldNames(e));
		assertEquals(6, ((DescriptorElementField) e.getElementFieldList().getFieldList().get(2)).getBreakConditionTag());

		// Match lists are keyed by the MLVA record's tag, 7; the leading word 3 of its payload is
		// what makes both header flags true.
		MatchListEntry m = (MatchListEntry) d.getMatchList().get(7);
		assertTrue(m.getMatchListHeader().getAclEnabled() && m.getMatchListHeader().isFieldFormattingValidForAllColumns());
		assertEquals("Other", ((MatchListValues) m.getValuesList().get(1)).getValueDescription());

		// The BVMD record names Status with 0x11 and 2 and holds one compare entry: field Count,
		// pattern 5*, link 3.
		BlobElement model = (BlobElement) ((BlobDescriptor) d.getModelDescriptorList().get(0)).getValuesList().get(0);
		assertEquals("Count 5* 3", model.getFieldName() + " " + model.getComparePattern() + " " + model.getLink());

		// Entry tag 6 is the record's tag, while action 2 and type 4 are the first two payload
		// bytes and END* is the compare string.
		BreakCondition bc = (BreakCondition) d.getBreakConditionList().get(0);
		assertEquals("6 2 4 END*", bc.getEntryTag() + " " + bc.getAction() + " " + bc.getType() + " " + bc.getRule().getCompareValue());
		// A BVCA record with an empty payload still adds one calculator.
		assertEquals(1, d.getCalculatorList().size());

		// Formatters are keyed by the BVFF tag, 9; the asserted flags 10, value type 5 and
		// background colour 3 all come from its payload.
		FormatDescriptor f = (FormatDescriptor) d.getFormatterMap().get(9);
		FormatterValues v = (FormatterValues) f.getValuesList().get(0);
		DescriptorElementField count = (DescriptorElementField) d.getDescriptorElementByID(0x12, 1).getElementFieldList().getFieldList().get(0);
		// A field loaded under format 6 reports a subdescriptor tag of 0 in the text at index 11.
		assertEquals("subdescriptor tag : 0", count.getFields()[11]);
		assertEquals("< > 10 5 3", f.getPrefix() + " " + f.getSuffix() + " " + f.getFlags() + " " + v.getType() + " " + v.getBackgroundColor());
	}

	@Test
	void refusesADescriptorForAnotherVersion() throws Exception
	{
		// Header versions 1.1 2.* are refused, so the dump file none.dmp is never needed.
		File descriptor = new Bytes().raw(Bytes.record("BDFH", 0, new Bytes().str("1.1 2.*")))
				.raw(Bytes.element(0x11, 2, "Status", 255, "", "", 0, Bytes.field("Count", 3, 4))).write(dir, "old.bdf");
		// runMain returns what the class printed; for this descriptor that is a single line.
		String output = Bytes.runMain(dir, town.dataserver.example.PrintDump.class, descriptor.getPath(), "none.dmp");
		assertEquals("Exit - version mismatch", output.trim());
		assertFalse(new Descriptor(descriptor).isLoaded());
	}

	@Test
	void shippedDescriptorDescribesTheDumpHeader()
	{
		// The path is relative, so the test must run from the project root.
		Descriptor d = new Descriptor(new File("src/main/resources/descriptors/dump-header.bdf"));
		DescriptorElement e = d.getDescriptorElementByID(0x504D5544, 1);
		assertEquals("DUMP Header", e.getBlobElementName());
		// This count follows the shipped file: editing the file means updating 27.
		assertEquals(27, e.getElementFieldList().getFieldList().size());
	}
}
