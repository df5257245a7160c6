/*
 * Wraps one file and opens it as a plain, ZIP, raw-deflate or gzip stream. Each call creates a
 * fresh FileInputStream that the caller must close, and any IOException while opening gives null
 * instead of an exception.
 */
package town.dataserver.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

public class FileOpener
{
	private File file;

	public FileOpener(String fileName)
	{
		file = new File(fileName);
	}
	
	public FileOpener(File file)
	{
		this.file = file;
	}
	
	public ZipInputStream openZip()
	{
		try
		{
			return new ZipInputStream(new FileInputStream(file));
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	public InflaterInputStream openInflater()
	{
		try
		{
			// Inflater(true) expects raw deflate data with no zlib header or checksum.
			return new InflaterInputStream(new FileInputStream(file), new Inflater(true));
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	public GzipInputStream openGzip()
	{
		try
		{
			// GzipInputStream reads and checks the header in its constructor, so a file that is
			// not gzip also returns null here.
			return new GzipInputStream(new FileInputStream(file));
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public FileInputStream openFileStream()
	{
		try
		{
			return new FileInputStream(file);
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
