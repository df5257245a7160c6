/*
 * Byte codes for logical, comparison and arithmetic operators, plus a method that maps each code
 * to a printable symbol or word.
 */
package town.dataserver.blobdecoder.descriptor;

public class OperatorCode 
{
	public static final byte FALSE = 0; 
	public static final byte TRUE = 1;
	public static final byte AND = 2;
	public static final byte OR = 3;
	public static final byte NOT = 5;
	public static final byte EQUALS = 10;  
	public static final byte PLUS = 11;
	public static final byte MINUS = 12;
	public static final byte TIMES = 13;
	public static final byte DIVIDE = 14;
	public static final byte AVERAGE = 20;
	
	/**
	 * Returns null for any byte not listed, for example 4 or 6.
	 */
	public static String toString(byte code)
	{
		String codeString = null;
		
		if      (code == OperatorCode.FALSE) codeString = "FALSE"; 
		else if (code == OperatorCode.TRUE) codeString = "TRUE";
		else if (code == OperatorCode.AND) codeString = "AND";
		else if (code == OperatorCode.OR) codeString = "OR";
		else if (code == OperatorCode.NOT) codeString = "NOT";
		else if (code == OperatorCode.EQUALS) codeString = "=";  
		else if (code == OperatorCode.PLUS) codeString = "+";
		else if (code == OperatorCode.MINUS) codeString = "-";
		else if (code == OperatorCode.TIMES) codeString = "*";
		else if (code == OperatorCode.DIVIDE) codeString = "/";
		else if (code == OperatorCode.AVERAGE) codeString = "AVERAGE";
		
		return codeString;
	}
	
}
