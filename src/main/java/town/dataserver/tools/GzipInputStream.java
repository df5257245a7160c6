/*
 * Inflates gzip data, including several gzip members joined one after another. The constructor
 * parses the first header; read inflates through the base class and adds every output byte to a
 * running CRC-32. When a member's deflate data ends, readTrailer checks the stored CRC and length,
 * then reads the next member's header if input remains. The crc, the inherited inflater and its
 * input buffer are shared by these steps, so their order matters.
 */
package town.dataserver.tools;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class GzipInputStream extends InflaterInputStream
{
	/**
	 * readHeader also uses this for the header checksum, so the constructor resets it afterwards.
	 */
	protected CRC32 crc = new CRC32();
	
	// GZip magic number and header flag bits
	public static final int GZIP_MAGIC = 0x8b1f; 
	private static final int FLAG_HCRC    = 0x02; 
	private static final int FLAG_EXTRA   = 0x04; 
	private static final int FLAG_NAME    = 0x08; 
	private static final int FLAG_COMMENT = 0x10; 
	
	/**
	 * Set once the last member is done or the stream is closed; read then returns -1.
	 */
	protected boolean finished = false;
	private boolean isOpen = true;
	/**
	 * Scratch space for skipBytes; its size caps each single read.
	 */
	private byte[] skipBuffer = new byte[128];
	
	private void ensureOpen() throws IOException
	{
		if(!isOpen)
		    throw new IOException("Gzip Stream not opened");
	}

	public GzipInputStream(InputStream in) throws IOException
	{
		// true selects raw deflate mode, because the gzip header and trailer are parsed here
		// rather than by the Inflater; 512 is the input buffer size.
		super(in, new Inflater(true), 512);
		// The header is read from the stream before any inflation, so the inflater's first input
		// is the deflate data.
		readHeader(in);
		// Clears the header bytes from the CRC so it covers only the inflated data.
		crc.reset();
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		ensureOpen();
		if (finished)
			return -1;
		int n = super.read(buf, off, len);
		if (n == -1)
		{
			// When nothing is left in the stream or in the inflater's input, the data is finished;
			// otherwise readTrailer has set up the next member and the read is tried again.
			readTrailer();
			int avail = in.available();
		    int rem   = inf.getRemaining();
			if( (avail == 0) && (rem == 0))
				finished = true;
			else
				n = super.read(buf, off, len);
		}
		// Only update the CRC when data was actually read
		if(n != -1)
			crc.update(buf, off, n);
		return n;
	}

	public void close() throws IOException
	{
		
		// Guards against a second close ending the Inflater twice.
		if(isOpen)
		{
			super.close();
			// Ends the Inflater handed to super, releasing its native memory.
			inf.end();
			finished = true;
			isOpen = false;
		}
	}

	private int readHeader(InputStream in) throws IOException
	{
	    crc.reset();
	    in = new CheckedInputStream(in, crc);
	    int hdrByteCount = 0;
	    
    	// Read little-endian, so the bytes 1F 8B give 0x8b1f.
    	if (readUInt16(in) != GZIP_MAGIC)
    		throw new IOException("Not a GZIP format");
    	hdrByteCount += 2;
    	
    	if (readUByte(in) != Deflater.DEFLATED)
    		throw new IOException("Compression method unknown");
    	hdrByteCount++;
    	
    	int flg = readUByte(in);
    	hdrByteCount++;
    	// Skips the 4-byte modification time, the extra-flags byte and the OS byte.
    	skipBytes(in, 6);
    	hdrByteCount+=6;
    	
    	int n;
    	// The extra field is a 2-byte length followed by that many bytes.
    	if ((flg & FLAG_EXTRA) == FLAG_EXTRA)
    	{
    		n = readUInt16(in);
    		hdrByteCount+=2;
    		skipBytes(in, n);
    		hdrByteCount+=n;
    	}
    	// Name and comment fields run up to a zero byte.
    	if ((flg & FLAG_NAME) == FLAG_NAME)
    		while(readUByte(in) != 0)
    			hdrByteCount++;
    	
    	if ((flg & FLAG_COMMENT) == FLAG_COMMENT)
    		while(readUByte(in) != 0)
    			hdrByteCount++;

    	if ((flg & FLAG_HCRC) == FLAG_HCRC)
    	{
    		// The stored value is the low 16 bits of the CRC-32 over all header bytes before it,
    		// so it is taken before reading the stored bytes.
    		int v = (int)crc.getValue() & 0xffff;
    		
    		if (readUInt16(in) != v)
    			throw new IOException("Corrupted GZIP Header");
    		hdrByteCount+=2;
    	}
    	return hdrByteCount;
 	}

	/**
	 * Called when a member's deflate data ends; input bytes the inflater fetched but did not use
	 * contain the trailer and possibly the next member.
	 */
	private void readTrailer() throws IOException
	{
		InputStream in = this.in;
		try
		{
			int inRem = inf.getRemaining();
			if(inRem > 0)
			{
				// The unused input is the last inRem of the len bytes last loaded into buf; for
				// example len 512 and inRem 20 start at index 492, and these are read before the
				// stream.
				ByteArrayInputStream remainder = new ByteArrayInputStream(buf, len - inRem, inRem);
				in = new SequenceInputStream(remainder, in);
			}

			long crcVal = crc.getValue();
			// The trailer holds the CRC-32 and then the uncompressed size, both 4-byte
			// little-endian.
			long crcValExpected = readUInt32(in);
			long lengthExpected = readUInt32(in);

			// getTotalOut counts only the current member because the inflater is reset before each
			// further member.
			if((crcValExpected != crcVal) | (lengthExpected != inf.getTotalOut()))
				throw new ZipException("Corrupted GZIP CRC and length");
    		
			int avail = this.in.available();
		    int rem   = inf.getRemaining() - 8; // the trailer was read from the inflater's input
		    
			// Input left in either place is taken as the start of another gzip member.
			if( (avail > 0 ) | (rem > 0))
			{
				readHeader(in);
				crc.reset();
				// Taken before reset, since reset discards the inflater's input; that many bytes
				// are then read from the combined stream and given to the reset inflater.
				rem   = inf.getRemaining();
				
				inf.reset();
				
				byte[] b = new byte[len];
				int n = in.read(b,0,rem);
				inf.setInput(b,0,n);
			}
		}
		catch(java.io.EOFException eof)
		{ }
		catch(ZipException corrupted)
		{
			throw corrupted;
		}
		catch (Exception e)
		{ }
   	}

 	/**
 	 * Low 16 bits come first; for example bytes 01 02 03 04 give 0x04030201.
 	 */
 	private long readUInt32(InputStream in) throws IOException
	{
 		long n1 = readUInt16(in); 
		long n2 = readUInt16(in); 
		return(n2 << 16 | n1);
	}
	
	private int  readUInt16(InputStream in) throws IOException
	{
		int n1 = readUByte(in); 
		int n2 = readUByte(in); 
		return (n2 << 8 | n1);
	}
	
	/**
	 * Turns end of stream into EOFException so a truncated header or trailer is reported instead
	 * of being read as -1.
	 */
	private int readUByte(InputStream in) throws IOException
	{
		int k = in.read();
		if(k == -1)
			throw new EOFException();
		return k;
	}

	private void skipBytes(InputStream in,int howMuch) throws IOException
	{
		// Skip by reading into a scratch buffer
		while(howMuch > 0)
		{
			// in.read may return fewer bytes than asked, so the loop runs until the whole count is
			// consumed.
			int skip = howMuch < skipBuffer.length ? howMuch : skipBuffer.length;
			int count = in.read(skipBuffer,0,skip);
			if(count == -1)
				throw new EOFException();
			howMuch -= count;
		}
	}
}
