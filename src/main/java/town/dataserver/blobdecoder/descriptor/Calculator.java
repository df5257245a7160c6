package town.dataserver.blobdecoder.descriptor;

/**
 * BVCA: a calculator record. Only its header is read; nothing evaluates calculators.
 */
public class Calculator
{
	private DescriptorElementHeader header;

	public Calculator(byte[] buffer)
	{
		header = new DescriptorElementHeader(buffer);
	}
}
