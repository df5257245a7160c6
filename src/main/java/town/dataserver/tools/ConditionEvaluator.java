/*
 * Compares a value with a reference according to a byte code and returns fail, pass or match; the
 * three match codes return RESULT_MATCH instead of RESULT_PASS when their condition holds.
 */
package town.dataserver.tools;

public class ConditionEvaluator
{
	private static final byte CODE_ANY = 0;
	private static final byte CODE_GE  = 1;
	private static final byte CODE_LE  = 2;
	private static final byte CODE_EQ  = 3;
	private static final byte CODE_EQ_MATCH = 4;
	private static final byte CODE_LT_MATCH = 5;
	private static final byte CODE_GT_MATCH = 6;
	private static final byte CODE_DISABLED = 16;

	public static final byte RESULT_FAIL  = 0;
	public static final byte RESULT_PASS  = 1;
	public static final byte RESULT_MATCH = 2;
	
	public static byte evaluate(byte code, double reference, double toValue)
	{
		try
		{
			switch(code)
			{
				case CODE_ANY:
					return RESULT_PASS;
									
				case CODE_GE:
					if(toValue < reference)
						return RESULT_FAIL;
					return RESULT_PASS;
				
				case CODE_LE:
					if(toValue > reference)
						return RESULT_FAIL;
					return RESULT_PASS;
	
				case CODE_EQ:
					if(toValue != reference)
						return RESULT_FAIL;
					return RESULT_PASS;
	
				// Example: code 5 with reference 10 and value 3 gives RESULT_MATCH, while value 10
				// gives RESULT_FAIL.
				case CODE_EQ_MATCH:
					if(toValue == reference)
						return RESULT_MATCH;
					return RESULT_FAIL;
				case CODE_LT_MATCH:
					if(toValue < reference)
						return RESULT_MATCH;
					return RESULT_FAIL;
				
				case CODE_GT_MATCH:
					if(toValue > reference)
						return RESULT_MATCH;
					return RESULT_FAIL;
				
				case CODE_DISABLED:
					return RESULT_FAIL;

				// Any code without a case, such as 7, passes, while code 16 always fails.
				default:
					return RESULT_PASS;
			}
		}
		catch (NumberFormatException nfe)
		{
			return RESULT_FAIL;
		}
	}
}
