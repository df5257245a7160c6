/*
 * Reads a file whole into memory, unpacking it when FileOpener can open it as gzip and reading it
 * raw otherwise, then drops a wrapping header when one is recognised.
 */
package town.dataserver.blobdecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.FileOpener;
import town.dataserver.tools.GzipInputStream;
import town.dataserver.tools.StreamReader;

public class BlobFile implements Serializable {

	private static final long serialVersionUID = -7661858389079810613L;
	private File file;

	public BlobFile(String fileName) {
		file = new File(fileName);
	}

	public BlobFile(File rfile) {
		file = rfile;
	}

	/**
	 * Returns null on any IOException while reading; otherwise the bytes after stripHeader.
	 */
	public byte[] loadFile() {
		byte[] doc = null;
		FileOpener opener = new FileOpener(file);
		GzipInputStream gzipStream = opener.openGzip();
		try {
			if (gzipStream!=null) {
				try {
					doc = StreamReader.readAll(gzipStream);
				} finally {
					gzipStream.close();
				}
			} else {
				doc = new byte[(int)file.length()];
				FileInputStream fileStream= new FileInputStream(file);
				try {
					fileStream.read(doc, 0, (int)file.length());
				} finally {
					fileStream.close();
				}
			}
		} catch (IOException ex) {
			return null;
		}
		return stripHeader(doc);
	}

	// returns the data behind a wrapping header, or the buffer itself
	private byte[] stripHeader(byte[] doc) {
		int start = 0;
		// A header is recognised by the magic value at offset 0; offset 4 gives the header start,
		// and the int 24 bytes past that start gives the data start. Example: start 160 and data
		// start 300 in a 1000-byte buffer return bytes 300 to 999. If any check fails, the whole
		// buffer comes back unchanged.
		if ((8<=doc.length) && (DataFormat.getValueAsIntMoto(doc, 0) == 0xDECAFBAD)) {
			start = DataFormat.getValueAsIntMoto(doc, 4);
			if ((start>=160) && (start+24+4<=doc.length)) {
				int dataStart = DataFormat.getValueAsIntMoto(doc, start+24);
				if ((dataStart>=start+77) && (dataStart<doc.length)) {
					return Arrays.copyOfRange(doc, dataStart, doc.length);
				}
			}
		}
		return doc;
	}

}
