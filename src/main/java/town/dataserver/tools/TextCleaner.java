package town.dataserver.tools;

/**
 * Cleans text read from a dump for display: the text ends at the first NUL,
 * line breaks become the value's line separator, other control characters are dropped.
 */
public class TextCleaner
{
	public String clean(String text)
	{
		// CRLF becomes a single LF first, so a Windows line break gives one separator, not two.
		String s = StringUtil.truncateAtNul(text).replace("\r\n", "\n").trim();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\n' || c == '\r')
				sb.append(DataFormat.LINE_SEPARATOR);
			else if (c >= 0x20 && c != 0x7F)
				sb.append(c);
		}
		return sb.toString();
	}
}
