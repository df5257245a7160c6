/*
 * Matches text against a pattern in which * stands for any run of characters and ? for exactly
 * one. Both strings are trimmed and runs of stars are merged before a recursive matcher tries each
 * input position for a star.
 */
package town.dataserver.tools;

public class WildcardMatcher 
{
	public static String collapseStars(String input)
	{
		int k;
		int i = 0;
		int sLen = input.length();
		
		StringBuffer s = new StringBuffer();
		k = input.indexOf('*');
		
		// Stops when indexOf gives -1; for example "a**b*" becomes "a*b*".
		while(i <= k)
		{
			s.append(input.substring(i,k+1));
			i = k+1;
			while(i < sLen)
			{
				if(input.charAt(i) != '*') break;
				
				i++;
			}
			k = input.indexOf('*', i);
		}
		
		s.append(input.substring(i));
		return s.toString();
	}
	
	public static boolean matches(String pattern, String input)
	{
		pattern = collapseStars(pattern.trim());
		return matchFrom(pattern.toCharArray(), 0, input.trim().toCharArray(), 0);
	}
	
	private static boolean matchFrom(char[] pattern, int ip, char[] in, int inOffset)
	{
		while(ip < pattern.length)
		{
			char x = pattern[ip];
			if(x == '*')
			{
				// A trailing star matches the rest of the input, including none.
				if(ip >= (pattern.length - 1)) return true;
				int k = inOffset;
				// Tries the rest of the pattern from each later input position and succeeds on the
				// first match.
				while(k < in.length)
				{
					if(matchFrom(pattern, ip+1, in, k)) return true;
					k++;
				}
				ip++;
			}
			else
			{
				if(inOffset >= in.length) return false;
				if(x == '?' || x == in[inOffset])
				{
					inOffset++;
					ip++;
				}
				else
					return false;
			}
		}
		// The whole input must be used up, so "ab" does not match "abc".
		return inOffset >= in.length;
	}
}
