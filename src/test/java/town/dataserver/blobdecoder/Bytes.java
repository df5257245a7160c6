package town.dataserver.blobdecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes descriptor and dump bytes for the tests, in the layouts the README gives. */
class Bytes
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * write keeps only the low 8 bits of v.
	 */
	Bytes u8(int v) { out.write(v); return this; }
	Bytes u16be(int v) { return u8(v >> 8).u8(v); }
	Bytes u32be(int v) { return u16be(v >> 16).u16be(v); }
	/**
	 * Little-endian, low byte first.
	 */
	Bytes u32(int v) { return u8(v).u8(v >> 8).u8(v >> 16).u8(v >> 24); }
	Bytes f32(float v) { return u32(Float.floatToIntBits(v)); }
	Bytes raw(byte[] b) { out.write(b, 0, b.length); return this; }
	Bytes text(String s) { return raw(s.getBytes()); }
	Bytes str(String s) { return u32(s.length()).text(s); }
	Bytes pad(int n) { return raw(new byte[n]); }
	/**
	 * size must not be below the bytes already written, or new byte[n] throws
	 * NegativeArraySizeException.
	 */
	Bytes padTo(int size) { return pad(size - size()); }
	int size() { return out.size(); }
	byte[] bytes() { return out.toByteArray(); }

	/** A version 5 record: the common header and the body. */
	static byte[] record(String id, int tag, Bytes body)
	{
		Bytes b = new Bytes().text(id).u32(5).u32(0).u32(tag).str("");
		// The size counts itself, so it is 4 for the size field plus the header and the body.
		return new Bytes().u32(b.size() + body.size() + 4).raw(b.bytes()).raw(body.bytes()).bytes();
	}

	/** A BVFF or DBUS record: size, id, version, tag, name, then the body. */
	static byte[] shortRecord(String id, int tag, Bytes body)
	{
		// Unlike record, there is no fixed-length field, and the name is the id.
		Bytes b = new Bytes().text(id).u32(5).u32(tag).str(id);
		return new Bytes().u32(b.size() + body.size() + 4).raw(b.bytes()).raw(body.bytes()).bytes();
	}

	/** A field record: name, category, type, length, ACL, validity, tags. */
	static Bytes field(String name, int type, int length, int crit, float valid, int matchList, int format, int brk, int sub)
	{
		return new Bytes().str(name).text("DEFAULT_").u8(type).u32(length).u8(1).u8(crit).f32(valid)
				.u32(matchList).u32(format).u32(brk).u32(0).u32(sub);
	}

	static Bytes field(String name, int type, int length)
	{
		return field(name, type, length, 0, 0, 0, 0, 0, 0);
	}

	/** A field of binary bytes that nothing shows (ACL key 200). */
	static Bytes pad(String name, int length)
	{
		// The f32 is followed by 20 zero bytes for the five u32 tags.
		return new Bytes().str(name).text("DEFAULT_").u8(22).u32(length).u8(200).u8(0).f32(0).pad(20);
	}

	/** A BDHD element with its BDFL field list. */
	static byte[] element(int id, int version, String name, int repeatOffset, String controlField, String compare,
			int modelTag, Bytes... fields)
	{
		Bytes head = new Bytes().u32(id).u32(version).str(name).u8(repeatOffset).u8(1)
				.str(controlField).str(compare).u8(compare.isEmpty() ? 0 : 1).u32(modelTag).u32(0);
		Bytes list = new Bytes();
		for (Bytes f : fields)
			list.raw(f.bytes());
		return new Bytes().raw(record("BDHD", 0, head)).raw(record("BDFL", 0, list)).bytes();
	}

	/** A dump section: u16 id, u16 sub id, s32 length, the data. */
	Bytes section(int id, int subId, byte[] data)
	{
		// 4 + 2 + 2 + 4 + 8 = 20 bytes come before the data.
		return pad(4).u16be(id).u16be(subId).u32be(data.length).pad(8).raw(data);
	}

	/**
	 * The data of a GLOB section: the 64-byte dump header at +20, the entry count and table at +84,
	 * each entry starting with u16 tag and u16 version.
	 */
	static byte[] glob(byte[] dumpHeader, byte[]... entries)
	{
		Bytes table = new Bytes().u32be(entries.length);
		// Entry offsets are stored 24 below their place in the GLOB data. Example: a single entry
		// starts at 84 + 4 + 8 = 96 and is stored as 72.
		int rel = 84 + 4 + 8 * entries.length - 24;
		for (byte[] e : entries)
		{
			table.u32be(rel).u32be(e.length);
			rel += e.length;
		}
		// The dump header starts at 20 and the table at 84, so the header may be at most 64 bytes.
		Bytes b = new Bytes().pad(20).raw(dumpHeader).padTo(84).raw(table.bytes());
		for (byte[] e : entries)
			b.raw(e);
		return b.bytes();
	}

	/** A GLOB entry: u16 tag, u16 version, a 28-byte header, the payload. */
	static byte[] globEntry(int tag, int version, Bytes payload)
	{
		// 2 + 2 + 24 = 28 header bytes come before the payload.
		return new Bytes().u16be(tag).u16be(version).pad(24).raw(payload.bytes()).bytes();
	}

	/**
	 * A dump: section 1 (EC text at 20, link level at 84, the ec text at 36,
	 * seconds since 1970 at 0xFC, the clock at 0x110), a GLOB section with the dump header
	 * and the entries, and the end section.
	 */
	static byte[] dump(String link, String ec, byte[]... entries)
	{
		// Offsets here are 20 below their place in the dump, the section header's size: 64 becomes
		// 84, 232 becomes 0xFC and 252 becomes 0x110.
		byte[] first = new Bytes().text("EC Level").pad(8).text(ec).padTo(64).text(link).padTo(232)
				.u32be(1000000000).padTo(252).u32be(400000000).padTo(256).bytes();
		// Exactly 64 bytes: 12 + 20 + 4 + 4 + 19 + 1 + 4, the most glob allows.
		byte[] header = new Bytes().text("EC12345").padTo(12).text("PRODUCT-X").padTo(32).u32be(3600).u32be(5)
				.text("Dump Title").padTo(59).u8(7).u32be(3).bytes();
		return new Bytes().section(1, 0, first).section(0x1C, 0, glob(header, entries))
				.section(0x0B, 0, new byte[12]).bytes();
	}

	/** Runs a class's main in its own JVM, in dir, and returns what it printed. */
	static String runMain(File dir, Class main, String... args) throws Exception
	{
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(java.util.Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from blocking the child.
		String output = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return output;
	}

	File write(File dir, String name) throws IOException
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), bytes());
		return f;
	}
}
