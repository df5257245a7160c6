package town.dataserver.blobdecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.OutputFileHandler;

/**
 * Der Java Decoder für die komprimierten Dumps
 **/
public class DumpCompressedFileDecoder {
	byte[] outputBuffer = null;
	int outputPos = 0;

	/**
	 * Methode zum lesen eines WORD an der aktuellen Buffer-Position
	 */
	public static int getUINT16(byte[] b, int current) {
		// Reads a big-endian 16-bit value from b[current] and b[current + 1]. The masks undo
		// Java's sign extension of bytes, so 0x12, 0xFE gives 0x12FE (4862) and never a negative
		// result.
		return ((b[current] << 8) & 0x0000ff00) + (b[current + 1] & 0x000000ff);
	}

	/**
	 * Methode zum lesen eines DWORD an der aktuellen Buffer-Position
	 */
	public static int getUINT32(byte[] b, int current) {
		// Reads a big-endian 32-bit value from four bytes. A set top bit yields a negative int, so
		// sizes of 2 GiB or more come back negative.
		return ((b[current] << 24) & 0xff000000) + ((b[current + 1] << 16) & 0x00ff0000) + ((b[current + 2] << 8) & 0x0000ff00) + (b[current + 3] & 0x000000ff);
	}

	/**
	 * Überprüft, ob der übergebene Buffer komprimiert ist
	 * 
	 */
	boolean isCompressed(byte[] byteBuffer) {
		int currentPos = 0;

		if (byteBuffer == null) {
			return false;
		}

		// Each segment has a 20-byte header with the type at +4 and the payload size at +8. The
		// next header starts at currentPos + size + 20.
		while (currentPos < byteBuffer.length) {
			int segmentType = getUINT16(byteBuffer, currentPos + 4);
			int segmentSize = getUINT32(byteBuffer, currentPos + 8);

			// Segment einer komprimierten Datei gefunden?
			if (segmentType == 0xfe || segmentType == 0xfd) {
				return true;
			}

			// Zum nächsten Segment aktualisieren
			currentPos += segmentSize + 20;
			// Notbremse, Ende des Dumps
			if (segmentType == 11) {
				break;
			}
		}

		return false;
	}

	/**
	 * Ermittelt die nötig Speichermenge um den Dump zu dekodieren
	 * 
	 */
	int computeDecodedSize(byte[] byteBuffer) {
		int currentPos = 0;
		int totalSize = 0;

		if (byteBuffer == null) {
			return 0;
		}

		// über den ganzen Buffer laufen
		while (currentPos < byteBuffer.length) {
			int segmentType = getUINT16(byteBuffer, currentPos + 4);
			int segmentSize = getUINT32(byteBuffer, currentPos + 8);

			// Segment einer komprimierten Datei?
			if (segmentType == 0xfe) {
				int plainFileSize = getUINT32(byteBuffer, currentPos + 16);
				int compressedSize = getUINT32(byteBuffer, currentPos + 8);
				// For type 0xfe, only the expanded data is written, which replaces the header and
				// the compressed bytes. For example, plain 1000 and compressed 300 add 1000 - 300
				// - 20 = 680 to the bytes walked.
				totalSize = totalSize + plainFileSize - compressedSize - 20;
			}

			// Segment einer komprimierten Datei (Typ 0xfd)?
			if (segmentType == 0xfd) {
				int plainFileSize = getUINT32(byteBuffer, currentPos + 56);
				int compressedSize = getUINT32(byteBuffer, currentPos + 60);
				// For type 0xfd, the sizes sit at +56 and +60. For example, plain 1000 and
				// compressed 300 add 1000 - 300 - 20 + 60 = 740.
				totalSize = totalSize + plainFileSize - compressedSize - 20 + 60;
			}

			// Check auf Korrektheit der Daten
			if (segmentSize <= 0 || segmentSize > (30 * 1024 * 1024)) {
				System.err.println("Dump corrupted, reported size " + segmentSize);
				break;
			}

			// Zum nächsten Segment aktualisieren
			currentPos += segmentSize + 20;
			// Notbremse, Ende des Dumps
			if (segmentType == 11)
				break;
		}
		// The returned size is the bytes walked plus the growth of every compressed segment.
		return totalSize + currentPos;
	}

	/**
	 * Dekomprimiert die komprimierten Segmente des Dumps tatsächlic
	 * 
	 */
	public byte[] decode(byte[] byteBuffer)
	{
		int currentPos = 0;

		byte[] tmpBuffer = null;
		short[] tmpArrayOfShort = null;

		// Erster Test auf Komprimierung
		if (!isCompressed(byteBuffer)) {
			// Dump war nicht komprimiert, so geben wir ihn direkt aus
			return byteBuffer;
		}

		// Versuche jetzt, Speicher zur Kompression zu reservieren.
		int anzahl = computeDecodedSize(byteBuffer);

		currentPos = 0;
		try {
			// The output size is fixed up front, and running out of memory makes decode return
			// null. outputBuffer and outputPos are instance state shared with
			// resultBufferAppendData.
			outputBuffer = new byte[anzahl];
		} catch (java.lang.OutOfMemoryError error) {
			return null;
		}
		outputPos = 0;

		// A segment is processed only while a full 20-byte header fits.
		while (currentPos + 20 < byteBuffer.length) {
			try {
				int segmentType = getUINT16(byteBuffer, currentPos + 4);
				int segmentSize = getUINT32(byteBuffer, currentPos + 8);

				switch (segmentType) {
				case 0xfe: // komprimiert
					int compressedLength = getUINT32(byteBuffer, currentPos + 12);
					tmpBuffer = new byte[getUINT32(byteBuffer, currentPos + 16)];
					tmpArrayOfShort = new short[compressedLength];
					for (int i = 0; i < compressedLength; i++) {
						// The byte-to-short cast sign-extends, so compressed bytes 0x80 and above
						// arrive as negative shorts.
						tmpArrayOfShort[i] = (short) byteBuffer[(currentPos + 20 + i)];
					}

					// Expansion runs only when verify returns 0. Otherwise the zero-filled
					// tmpBuffer is still appended at its full plain length.
					if (new Verifier().verify(tmpArrayOfShort, tmpBuffer) == 0) {
						Expander thisExpander = new Expander();
						try {
							thisExpander.expand(tmpArrayOfShort, tmpBuffer);
						} catch (Exception e) {
							System.err.println("Exception - Dump corrupted");
						}
					}
					// hier müsste der Puffer aufgebaut werden
					resultBufferAppendData(tmpBuffer, 0, tmpBuffer.length);
					break;

				case 0xfd: // komprimiert
					int expandedLength = getUINT32(byteBuffer, currentPos + 56);
					compressedLength = getUINT32(byteBuffer, currentPos + 60);
					tmpBuffer = new byte[expandedLength];
					tmpArrayOfShort = new short[compressedLength];
					for (int i = 0; i < compressedLength; i++) {
						tmpArrayOfShort[i] = (short) byteBuffer[(currentPos + 68 + i)];
					}
					if (new Verifier().verify(tmpArrayOfShort, tmpBuffer) == 0) {
						Expander thisExpander = new Expander();
						thisExpander.expand(tmpArrayOfShort, tmpBuffer);
					}
					// hier müsste der Puffer aufgebaut werden
					byte[] tmpBuffer2 = new byte[8];
					// The rebuilt header keeps bytes 0 to 7 and writes a new size at +8, then
					// copies bytes 12 to 63. For expandedLength 1000 the size is 1048, and 20 +
					// 1048 equals the 68 header bytes plus 1000.
					resultBufferAppendData(byteBuffer, currentPos, 8);
					DataFormat.setUnsignedLONGMoto(expandedLength + 48, tmpBuffer2, 0);
					resultBufferAppendData(tmpBuffer2, 0, 8);
					resultBufferAppendData(byteBuffer, currentPos + 12, 52);
					resultBufferAppendData(tmpBuffer, 0, tmpBuffer.length);
					break;
				default:
					// Es sind keine gepackten Daten, so wird das Segment so direkt ausgegeben
					resultBufferAppendData(byteBuffer, currentPos, segmentSize + 20);
					break;
				}
				// Notbremse, Ende des Dumps
				if (segmentType == 11 || segmentSize == 0)
					break;

				currentPos += segmentSize + 20;
			} catch (java.lang.IndexOutOfBoundsException e) {
				/* 
				 * Abbruch, da der Puffer zuende ist
				 */
				break;
			} catch (java.lang.Exception e) {
				// bei anderen Fehlern ist das Segment defekt, Abbruch
				break;
			}
		}

		return outputBuffer;

	}

	/**
	 * Extrahiert einen EOL Dump (0x1d) aus dem Dump und speichert ihn unter [dateinname].(1)
	 * 
	 */
	public String detachEmbeddedDump(String fileName) {
		BlobFile file = new BlobFile(fileName);

		// erst dekomprimieren
		byte[] data = decode(file.loadFile());
		String dmpFileName = null;
		if (data == null)
			return null;

		int i = 0;
		while (i + 20 < data.length) {
			int segmentType = getUINT16(data, i + 4);
			int segmentSize = getUINT32(data, i + 8);
			// Notbremse, Ende des Dumps
			if (segmentType == 11)
				break;

			// EOL Dump gefunden ?
			if (segmentType == 0x1d) {
				// Dateiname erzeugen (zunächst eine eventuelle Endung .dmp abschneiden)
				// Ist schon eine Ziffer in Klammern in dem Dateinamen so muss diese Ziffer erhöht werden, ansonsten wird einfach .(1) an den Namen angehängt
				if (fileName.matches(".*\\([1234567890]\\).*")) {
					int openParenPos = fileName.lastIndexOf('(');
					int closeParenPos = fileName.lastIndexOf(')');
					int value = fileName.charAt(openParenPos + 1) + 1 - (int) '0';
					String newName = fileName.substring(0, openParenPos + 1) + value;
					dmpFileName = newName + fileName.substring(closeParenPos);
				} else {
					String extractedFileName;
					if (fileName.endsWith(".dmp"))
						extractedFileName = fileName.substring(0, fileName.lastIndexOf(".dmp"));
					else
						extractedFileName = fileName;
					// For example, "trace.dmp" becomes "trace.(1).dmp", and a name without ".dmp"
					// still gets ".(1).dmp" appended.
					dmpFileName = extractedFileName + (".(1)") + ".dmp";
				}
				// extrahierten Dump speichern
				if (OutputFileHandler.saveFile(dmpFileName, data, i + 20, segmentSize) == null)
					return null;
			}
			i = i + 20 + segmentSize;
		}
		return dmpFileName;
	}

	/**
	 * Stellt fest, ob der übergebene Buffer einen EOL-Dump (Seg Typ 0x1d) enthält
	 * 
	 */
	public boolean hasEmbeddedDump(byte[] buffer) {
		int i = 0;
		outputPos = 0;
		while (i + 20 < buffer.length) {
			int segmentType = getUINT16(buffer, i + 4);
			int segmentSize = getUINT32(buffer, i + 8);
			// Notbremse, Ende des Dumps
			if (segmentType == 11)
				break;
			if (segmentType == 0x1d) {
				return true;
			}
			i = i + 20 + segmentSize;
		}
		return false;
	}

	/**
	 * Hängt an den Inhalt des bisher dekomprimierten Dumps ein neues Segment an
	 * 
	 */
	public byte[] resultBufferAppendData(byte[] src, int srcPos, int length) {
		int i = 0;
		// Copying stops at length or at the end of src, whichever comes first. outputPos advances
		// only by the bytes actually copied.
		while ((i < length) && (srcPos + i < src.length)) {
			outputBuffer[outputPos] = src[srcPos + i];
			i++;
			outputPos++;
		}
		return outputBuffer;
	}

	/**
	 * Testmethode des Decoders
	 */
	public static void main(String[] args) {
		System.out.println("Start Decoder");

		// This is test code only. newname is computed but not used.
		String test = "12342.001.a.gz.(1)";

		if (test.matches(".*\\([1234567890]\\)")) {
			int value = test.charAt(test.length() - 2) + 1 - (int) '0';
			String newname = test.substring(0, test.length() - 2) + value + ")";
			System.out.println("Match");
		}

		DumpCompressedFileDecoder decoder = new DumpCompressedFileDecoder();
		byte[] result = null;
		File localPath = new File("");

		File f = new File(localPath.getAbsolutePath());
		try {
			System.out.println(f.getCanonicalPath());
		} catch (Exception e) {
		}
		byte[] b = decoder.loadFile("a.in");
		if (b == null) {
			System.out.println("a.in could not be read");
			return;
		}
		System.out.println("Data Length:" + b.length);
		result = decoder.decode(b);
		OutputFileHandler.saveFile("a.out", result, 0, result.length);
		System.out.println("Fertig!");

	}

	public byte[] loadFile(String name) {
		byte[] b = null;
		try {
			File f = new File(name);
			FileInputStream strom = new FileInputStream(f);
			// The whole file is read in one call with its length cast to int. The result is null
			// only when the file cannot be opened.
			b = new byte[(int) f.length()];
			strom.read(b, 0, (int) f.length());
			strom.close();
		} catch (IOException e) {
		}
		return b;
	}

}
