package town.dataserver.blobdecoder;

/**
 * Checks a compressed dump segment before it is expanded: the data must be
 * complete and expand to exactly the length of out. Returns 0 when it does.
 */
public class Verifier
{
	public int verify(short[] compressed, byte[] out)
	{
		try
		{
			// Expands into a scratch array of out's length, so out is never written. A short
			// expansion and an overlong one both give 1.
			return new Expander().expand(compressed, new byte[out.length]) == out.length ? 0 : 1;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return 1;
		}
	}
}
