/*
 * Writes part of a byte array to a named file, creating or truncating it, and returns the same
 * array on success or null on any IOException.
 */
package town.dataserver.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OutputFileHandler
{
	public static byte[] saveFile(String fileName, byte[] buffer, int offset, int maxLength)
	{
		FileOutputStream out = null;
		File fileObj = null;
		try
		{
			fileObj = new File(fileName);
			out = new FileOutputStream(fileObj);
			
			// Clamps the length to the bytes after offset; buffer length 100, offset 90 and
			// maxLength 20 write 10 bytes.
			if ((offset + maxLength) >= buffer.length)
				maxLength = buffer.length - offset;
				
			out.write(buffer, offset, maxLength);
			out.close();
		}
		catch(IOException e)
		{ 
			try { if (out != null) out.close(); } catch (IOException c) { }
			return null;
		}
		
		return buffer;
	}
}
