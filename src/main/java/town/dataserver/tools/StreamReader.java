package town.dataserver.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

public class StreamReader
{
	/**
	 * Reads to the end of the stream; read errors propagate to the caller.
	 */
	public static byte[] readAll(GzipInputStream in) throws IOException
	{
		// use a byte array output stream to get the buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] ba = new byte[200];
		int bytesread = 0;
		
		while((bytesread = in.read(ba)) > 0)
			baos.write(ba, 0, bytesread);
		
		baos.close();
		
		return baos.toByteArray();
	}
	
	/**
	 * Any exception returns null and discards the bytes read so far; an empty stream gives an
	 * empty array.
	 */
	public static byte[] readAll(InflaterInputStream in)
	{
		// use a byte array output stream to get the buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte returnArray[] = null;
		
		try
		{
			byte[] ba = new byte[200];
			int bytesread = 0;
			
			while((bytesread = in.read(ba)) > 0)
				baos.write(ba, 0, bytesread);
			
			returnArray = baos.toByteArray(); 
			baos.close();
		}
		catch (Exception e)
		{ }
		return returnArray;
	}
	
	/**
	 * Reads only the entry the stream is positioned at; errors return null as above.
	 */
	public static byte[] readAll(ZipInputStream in)
	{
		// use a byte array output stream to get the buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte returnArray[] = null;
		try
		{
			byte[] ba = new byte[200];
			int bytesread = 0;
			
			while((bytesread = in.read(ba)) > 0)
				baos.write(ba, 0, bytesread);
						
			returnArray = baos.toByteArray(); 
			baos.close();
		}
		catch (Exception e)
		{ }
		return returnArray;
	}
	
}
