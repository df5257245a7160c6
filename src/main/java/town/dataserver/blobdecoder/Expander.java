package town.dataserver.blobdecoder;

/**
 * Expands a compressed dump segment. The format is LZSS: a flag byte announces
 * eight items, low bit first; a set bit is one literal byte, a clear bit a
 * two-byte reference into a 4096-byte window (12-bit position, 4-bit length + 3).
 * The window starts filled with spaces and writing starts at position 4078.
 */
public class Expander
{
	static final int WINDOW = 4096;
	/**
	 * Writing starts 18 bytes before the window end, and 18 is the longest match (15 + 3).
	 */
	static final int START = WINDOW - 18;
	static final int MIN_MATCH = 3;

	/**
	 * Expands the bytes of compressed (one byte each, sign-extended) into out.
	 * Returns the number of bytes written; throws when the data does not fit.
	 */
	public int expand(short[] compressed, byte[] out)
	{
		byte[] window = new byte[WINDOW];
		java.util.Arrays.fill(window, (byte) ' ');
		int r = START;
		int in = 0;
		int pos = 0;
		while (in < compressed.length)
		{
			int flags = compressed[in++] & 0xFF;
			// The loop also stops in the middle of a flag group when the input runs out, so a
			// short last group is accepted.
			for (int bit = 0; bit < 8 && in < compressed.length; bit++, flags >>= 1)
			{
				if ((flags & 1) != 0)
				{
					// The cast keeps the low 8 bits, so sign extension in the input has no effect.
					out[pos++] = window[r] = (byte) compressed[in++];
					r = (r + 1) % WINDOW;
					continue;
				}
				// Truncated input or a too small out throws ArrayIndexOutOfBoundsException here;
				// Verifier counts that as a failure.
				int low = compressed[in++] & 0xFF;
				int high = compressed[in++] & 0xFF;
				// Example: bytes 0x34, 0x52 give position 0x534 and length 2 + 3 = 5.
				int from = low | ((high & 0xF0) << 4);
				int length = (high & 0x0F) + MIN_MATCH;
				for (int k = 0; k < length; k++)
				{
					// Copying one byte at a time lets a reference overlap the bytes it writes,
					// which repeats a short run.
					out[pos++] = window[r] = window[(from + k) % WINDOW];
					r = (r + 1) % WINDOW;
				}
			}
		}
		return pos;
	}
}
