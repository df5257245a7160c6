package town.dataserver.blobdecoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

/**
 *  Liest die Function-Symbole und sonstige Symbole aus dem Dump aus
 */
public class DumpDecoderSymbols {

	/**
	 * This maps each combined key name to a Vector of Integer start offsets of the zero-terminated
	 * strings in its section. The start of the next key line is appended as an end marker.
	 */
	private Hashtable keyTable = null;
	private DumpDecoder decoder;
	private byte dataBuffer[] = null;

	/**
	 *  Initialisierung mit dem geladenen Dumpzugrif
	 */
	public boolean initialize(DumpDecoder decoder) {
		this.decoder = decoder;
		return initialize();
	}

	/**
	 *  Initialisierung mit der dekomprimierten Buffer
	 */
	public boolean initialize(byte b[]) {
		this.dataBuffer = b;
		return initialize();
	}

	/**
	 * Bereitet die Tabelle mit den Sysmbolen auf und zählt sie durch
	 */
	private boolean initialize() {
		// Zunächst den passenden Segment-Header des Dumps finden
		int headerPos = findSymbolBlockOffset(getDataBuffer());
		if (headerPos == -1) {
			return false;
		}
		// jetzt werden die einzelnen Zeilen markiert
		int currentStart, i, size;
		keyTable = new Hashtable();
		String currentKeyName = "", keyName;
		String baseKey = "";
		// The section size is read from header +8. The strings begin 68 bytes after the header, in
		// the layout decode() writes for type 0xfd.
		size = DataFormat.getValueAsIntMoto(getDataBuffer(), headerPos + 8);

		//schon mal das erste Zeichen der Strings vormerken
		currentStart = i = headerPos + 68;
		while (i < (headerPos + 68) + size) {
			// Der Data-Buffer wird durchsucht und die Einträge gezählt
			if (getDataBuffer()[i] == 0) {
				String act = new String(getDataBuffer(), currentStart, i - currentStart);
				// Ein neuer Schlüssel ?
				if (act.startsWith("[KEY")) {
					// Offset zum aktuellen Schlüsel hinzufügen
					addOffsetToKey(currentKeyName, currentStart);
					// Überflüssige Zeichen löschen
					if (act.startsWith("["))
						act = act.substring(1);
					if (act.endsWith("]"))
						act = act.substring(0, act.length() - 1);

					// Schlüsselnamen kombinieren
					if (act.startsWith("KEY1=")) // für den untersten Level (nur durch die Symbole herausgefunden)
						keyName = baseKey = act;
					else
						// sonst immer mit Präfix
						keyName = baseKey + ":" + act;
					currentKeyName = keyName;
					// ein neuer Schlüssel
					keyTable.put(keyName, new Vector());
				} else
					// bestehender Schlüssel
					addOffsetToKey(currentKeyName, currentStart);
				// die aktuelle Position, an der die nächste Zeichenfolge startet ist hinter der 0, also i+1;
				currentStart = i + 1;
			}
			i++;
		}
		return true;
	}

	/**
	 * Fügt die übergebene Stringposition dem entspechenden Schlüssel hinzu
	 */
	private void addOffsetToKey(String key, int pos) {
		// wurde überhaupt schon ein Schlüssel anlegt ?
		if (keyTable == null)
			return;
		Vector temp = (Vector) keyTable.get(key);
		if (temp != null) {
			temp.add(new Integer(pos));
		}
	}

	/**
	 * Liefert die angeforderte Zeilennummer aus der Schlüsselliste zurück
	 */
	public String getKeyString(String key, int line) {
		if (keyTable == null)
			return null;
		Vector temp = (Vector) keyTable.get(key);
		// Wurde überhaupt ein Eintrag gefunden und liegt die gewünschte Zeilenzahl noch in der Range ?
		if (temp == null || temp.size() < line + 3)
			return null;

		// die gewünschte Zeichenfolge (in dem Vektor der Schlüssel stehen Start + Endposition hintereinander)
		int startAdr = ((Integer) temp.get(line + 1)).intValue();
		int endAdr = ((Integer) temp.get(line + 2)).intValue();
		// Line n reads entry n + 1, so entry 0 of each list is skipped. The - 1 drops the
		// terminating zero byte.
		return new String(getDataBuffer(), startAdr, endAdr - startAdr - 1);
	}

	/**
	 * Rückgabe der Anzahl der vorhandenen Elemente für einen bestimmten Schlüsselstring
	 */
	public int getNumElementsKeyString(String key) {

		if (keyTable == null)
			return 0;
		Vector args = (Vector) keyTable.get(key);
		if (args == null)
			return 0;
		else
			return (args.size() - 2);
	}

	/**
	 * Rückgabe aller Einträge für einen bestimmten Schlüssel
	 */
	public String[] getValuesForKey(String key) {

		if (keyTable == null)
			return null;

		// Vektor zum Schlüssel ermitteln
		Vector argsVector = (Vector) keyTable.get(key);

		if (argsVector == null)
			return null;

		// There is one string fewer than offsets, because the last offset only marks the end.
		String args[] = new String[argsVector.size() - 1];

		for (int i = 0; i < argsVector.size() - 1; i++) {
			int startAdr = ((Integer) argsVector.get(i)).intValue();
			int endAdr = ((Integer) argsVector.get(i + 1)).intValue();

			// die gewünschte Zeichenfolge (in dem Vektor der Schlüssel stehen Start + Endposition hintereinander)
			args[i] = new String(getDataBuffer(), startAdr, endAdr - startAdr - 1);
		}

		return args;
	}

	/**
	 * Liest alle vorhandenen Schlüssel aus
	 */
	public String[] getAllKeys() {
		if (keyTable == null)
			return null;
		String keys[] = new String[keyTable.size()];
		// alle Keys entnehmen und zählen
		int numKeys = 0;
		Enumeration symEnum = keyTable.keys();
		while (symEnum.hasMoreElements()) {
			keys[numKeys++] = (String) symEnum.nextElement();
		}
		return keys;
	}

	/**
	 * Liefert ein Element aus der Schlüsseltabelle zurück, bei dem der String mit dem Start anfängt.
	 * Mit zurückgegeben wird der Rest des Strings hinter dem Präfix
	 */
	public String getKeyStringByStartString(String Key, String startString) {
		if (keyTable == null)
			return null;

		// Vektor zum Schlüssel ermitteln
		Vector argsVector = (Vector) keyTable.get(Key);

		if (argsVector == null)
			return null;

		int startAdr = 0, endAdr = 0;
		String localString;

		for (int i = 1; i < argsVector.size() - 1; i++) {
			startAdr = ((Integer) argsVector.get(i)).intValue();
			endAdr = ((Integer) argsVector.get(i + 1)).intValue();

			// die gewünschte Zeichenfolge (in dem Vektor der Schlüssel stehen Start + Endposition hintereinander)
			localString = new String(getDataBuffer(), startAdr, endAdr - startAdr - 1);

			// Only the prefix is upper-cased, so lower-case hex from Integer.toHexString matches
			// upper-case entries. The returned remainder is trimmed.
			if (localString.startsWith(startString.toUpperCase()))
				return localString.substring(startString.length()).trim();
		}
		return null;
	}

	/**
	 * Liefert das Symbol, in dem die angegebene Hex-Adresse liegt, zusammen mit dem Offset zum Symbolanfang
	 */
	public String getKeyStringByStartAddress(String Key, String hexAdress) {
		if (keyTable == null)
			return null;

		// Vektor zum Schlüssel ermitteln
		Vector argsVector = (Vector) keyTable.get(Key);

		if (argsVector == null)
			return null;

		int startAdr = 0, endAdr = 0;
		String localString;

		int currentSymbolIndex = 0;
		String currentSymbol = new String();
		int currentSymbolStart = 0;

		int i = 0;
		int address;

		try {
			address = Integer.parseInt(hexAdress, 16);
		} catch (NumberFormatException e) {
			// An unparsable address returns this text instead of null.
			return "Invalid address";
		}

		// Entries are taken as sorted by ascending address, and the loop stops at the first start
		// above the target. With "1000 _foo", "1200 _bar" and "1234", the result is "bar (+
		// 0x34)".
		for (i = 1; i < argsVector.size() - 1; i++) {

			startAdr = ((Integer) argsVector.get(i)).intValue();
			endAdr = ((Integer) argsVector.get(i + 1)).intValue();

			// die gewünschte Zeichenfolge (in dem Vektor der Schlüssel stehen Start + Endposition hintereinander)
			localString = new String(getDataBuffer(), startAdr, endAdr - startAdr - 1);

			String[] tempStringSplit = localString.split(" ", 2);
			if (tempStringSplit.length >= 2) {
				// die Adressen kommen immer als erstes (ist aber leider nicht garantiert)
				int tempAddress;
				try {
					// Lines whose first token is not hex are skipped and do not end the search.
					tempAddress = Integer.parseInt(tempStringSplit[0], 16);
					if (address < tempAddress)
						break;
					currentSymbol = tempStringSplit[1];
					currentSymbolStart = tempAddress;
					currentSymbolIndex = i;
				} catch (NumberFormatException e) {
				}
			}
		}

		if (currentSymbolIndex > 0) {
			if (currentSymbol.startsWith("_"))
				currentSymbol = currentSymbol.substring(1);
			return currentSymbol + " (+ 0x" + Integer.toHexString(address - currentSymbolStart) + ")";
		} else {
			return "FUNCTION NOT FOUND (@0x" + Integer.toHexString(address);
		}
	}

	/**
	 * Liefert den Eintrag aus der FSC-Tabelle zum angegebenen Code
	 */
	public String getFscKeyString(int code) {
		if (keyTable == null)
			return null;

		String ret = null;

		try {
			// The _FSC_CODES remainder starts with a decimal line number into KEY1=_FSC.
			// Exceptions are swallowed, leaving ret at its last assigned value.
			ret = getKeyStringByStartString("KEY1=_FSC_CODES", Integer.toHexString(code));
			if (ret == null)
				return null;
			ret = getKeyString("KEY1=_FSC", Integer.valueOf(ret.split(" ")[0]));
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Liefert den Fehlerhandler für einen Fehler
	 */
	public String getFscFid(int code) {
		String ret = getKeyStringByStartString("KEY1=_FSC_CODES", Integer.toHexString(code));
		if (ret == null)
			return "--";
		// The second token of the _FSC_CODES remainder is the prefix looked up in _FID_CODES. "--"
		// is returned whenever a step finds nothing.
		ret = getKeyStringByStartString("KEY1=_FID_CODES", ret.split(" ")[1]);
		if (ret == null)
			return "--";
		String[] temp = ret.split(" ");
		if (temp != null && temp.length > 1)
			return temp[1];
		else
			return "--";
	}

	/**
	 *  Findet den Segmentheader für den Symbolblock innerhalb des Dumbuffers
	 */
	private int findSymbolBlockOffset(byte data[]) {
		int i = 0;
		long segSize;
		long segType;
		if (data == null)
			return -1;
		// The first 0xfd segment is returned, and a type 0x0b segment ends the search with -1.
		while (i < data.length - 28) {
			segType = DataFormat.getValueAsShortMoto(data, i + 4);
			segSize = DataFormat.getValueAsIntMoto(data, i + 8);
			if (segType == 0xfd) // Typ des Symbolblocks
				return i;
			else
				// Abbruchsbedingung EOD
				if (segType == 0x0b)
				break;
			// Offset zum nächsten Segment berechnen
			i += (int) segSize + 20;
		}
		return -1;
	}

	/**
	 * Liefert den Offset des angeforderten VPDs
	 */
	public int getVpdOffset(String vpdName) {
		int vpdOffset = 0;
		int i = 1;
		String currentVpdString;
		String[] vpdArray;

		// Each entry is "NAME SIZE" with a decimal size, and the offset is the sum of sizes before
		// the match. With "A 16", "B 32", A gives 0 and B gives 16. An absent name gives -1.
		while ((currentVpdString = getKeyString("KEY1=_VPD", i - 1)) != null) {
			vpdArray = currentVpdString.split(" ");
			if (vpdArray[0].compareTo(vpdName) == 0) {
				return vpdOffset;
			}
			vpdOffset += Integer.valueOf(vpdArray[1]).intValue();
			i++;
		}
		return -1;
	}

	/**
	 * Liefert die Grösse eines VPDs
	 */
	public int getVpdSize(String vpdName) {
		int i = 1;
		String currentVpdString;
		String[] vpdArray;

		while ((currentVpdString = getKeyString("KEY1=_VPD", i - 1)) != null) {
			vpdArray = currentVpdString.split(" ");
			if (vpdArray[0].compareTo(vpdName) == 0) {
				return Integer.valueOf(vpdArray[1]).intValue();
			}
			i++;
		}
		// 0 means the name is absent.
		return 0;
	}

	/**
	 * Liefert den jeweils gültigen Buffer mit den Dumpdaten zurück (je nachdem, ob mit dem Decoder oder mit einem Buffer
	 * initialisiert wurde)
	 */
	byte[] getDataBuffer() {
		// A decoder, once set, takes precedence over any buffer passed later.
		return decoder != null ? decoder.getDataBuffer() : dataBuffer;
	}

	/**
	 * Durchsucht die Symbole nach bestimmten Suchkritieren und gibt alle Symbole zurück, wo diese drin vorkommen
	 */
	public String search(String searchKeys[]) {
		StringBuffer result = new StringBuffer();

		// alle Keys besorgen
		String[] keys = getAllKeys();
		if (keys == null)
			return "";

		for (String key : keys) {
			String[] values = getValuesForKey(key);

			boolean keyFulfillsSearchCriteria = true;

			// Bei allen Suchkriterien muss jeweils mind. ein Wert passen
			for (String searchkey : searchKeys) {
				if (!containsMatch(values, searchkey.trim()))
					keyFulfillsSearchCriteria = false;
			}

			if (keyFulfillsSearchCriteria) {

				result.append("******** Key: " + key + "\n");
				if (values != null)
					for (String value : values) {
						result.append(value + "\n");
					}
			}
		}
		return result.toString();
	}

	/**
	 * Hilfsunktion, welche prüft ob mindestens ein String aus dem Array das gesuchte Match (auch wenn es nur 
	 * ein Teilmatch ist!) Ergibt 
	 */
	private boolean containsMatch(String searchStrings[], String matchCriteria) {
		// The criterion is used as a regex and must follow digits, whitespace and digits. For
		// example, "12 34 foo_bar" matches "foo".
		String actualMatchCriteria = ".*\\d{1,}\\s{1,}\\d{1,}.*" + matchCriteria + ".*";

		for (String current : searchStrings) {
			if (current.matches(actualMatchCriteria))
				return true;
		}
		return false;
	}

}
