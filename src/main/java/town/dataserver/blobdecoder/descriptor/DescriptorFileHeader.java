package town.dataserver.blobdecoder.descriptor;

/**
 * BDFH: the descriptor file header, a record header and the list of the
 * tool versions that may read the file, separated by blanks.
 */
public class DescriptorFileHeader extends DescriptorElementHeader
{
	private static final long serialVersionUID = -3318020640725925067L;

	private String descTownVersions;

	public DescriptorFileHeader(byte[] buffer)
	{
		super(buffer);
		// The version list starts right after the header; trim drops leading and trailing blanks.
		descTownVersions = readString(buffer, new int[] { getSize() }, formatVersion).trim();
	}

	public String getDescTownVersions()
	{
		return descTownVersions;
	}
}
