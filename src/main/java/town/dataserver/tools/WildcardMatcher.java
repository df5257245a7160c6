package town.dataserver.tools;

public class WildcardMatcher 
{
	public static String collapseStars(String sin)
	{
		int k;
		int i = 0;
		int sLen = sin.length();
		
		StringBuffer s = new StringBuffer();
		k = sin.indexOf('*');
		
		while(i <= k)
		{
			s.append(sin.substring(i,k+1));
			i = k+1;
			while(i < sLen)
			{
				if(sin.charAt(i) != '*') break;
				
				i++;
			}
			k = sin.indexOf('*', i);
		}
		
		s.append(sin.substring(i));
		return s.toString();
	}
	
	public static boolean matches(String pattern, String sin)
	{
		pattern = collapseStars(pattern.trim());
		return matchFrom(pattern.toCharArray(), 0, sin.trim().toCharArray(), 0);
	}
	
	private static boolean matchFrom(char[] pairs, int ip, char[] in, int in_offset)
	{
		while(ip < pairs.length)
		{
			char x = pairs[ip];
			if(x == '*')
			{
				if(ip >= (pairs.length - 1)) return true;
				int k = in_offset;
				while(k < in.length)
				{
					if(matchFrom(pairs, ip+1, in, k)) return true;
					k++;
				}
				ip++;
			}
			else
			{
				if(in_offset >= in.length) return false;
				if(x == '?' || x == in[in_offset])
				{
					in_offset++;
					ip++;
				}
				else
					return false;
			}
		}
		return in_offset >= in.length;
	}
}
