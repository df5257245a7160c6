/*
 * Small string helpers that cut text at the first NUL character and pad or cut strings to a fixed
 * length.
 */
package town.dataserver.tools;

public class StringUtil
{
	public static String truncateAtNul(String s)
	{
		try
		{
			// Without a NUL, indexOf gives -1 and substring throws, so the whole string is
			// returned; null input also ends in the catch and returns null.
			return s.substring(0, s.indexOf('\0'));
		}
		catch (Exception e)
		{
			return s;
		}
	}
	
	public static String fitToLength(String s, int len)
	{
		if(s.length() < len)
			s += makeSpaces(s.length(), len);
		else if(s.length() > len)
			s = s.substring(0,len);
			
		return s;
	}
	
	public static String makeSpaces(int from, int to)
	{
		// A zero or negative difference yields an empty string.
		int len = to - from;
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < len; i++)
			sb.append(" ");
			
		return sb.toString();
	}

	public static String padLeft(String s, int len, String c)
	{
		if(c == null || c.length() == 0) return s;
		while(s.length() < len) s = c+s;
		return s;
	}

	public static String padRight(String s, int len, String c)
	{
		if(c == null || c.length() == 0) return s;
		// Unlike padLeft, a string already long enough is cut to len.
		if(s.length() >= len) return s.substring(0, len);
		int max = len - s.length();
		for(int i=0; i < max; i++) s=s+c;
		return s;
	}
}
