package town.dataserver.blobdecoder;

/**
 * Speichert pro Feld alle Formattierungsdaten-wenn verfügbar sonst die Standardwerte
 */

public class FieldFormattingData {
	/** Font-Style */
	private int fontStyle;
	/** (Farbe der Schrift ???, bzw. eigentlich default-Farbe) */
	private int foregroundColor;
	/** Farbe des Hintergrunds ???  */
	private int backgroundColor;
	/** enthält die Feldart, siehe EventElementData */
	private int type;

	/**
	* Enthält die Startposition des Elements
	*/
	private int startOffset;

	/**
	* Enthält die Länge dieses Feldes
	*/
	private int length;

	/**
	 * Konstruktor zum Erzeugen eines Formattingtabellen-Eintrags
	 */
	public FieldFormattingData(int startOffset, int length, EventElementData valueElement) {

		// Formatting is copied from the value, so later changes to it are not reflected here.
		// valueElement must be non-null.
		fontStyle = valueElement.getFontStyle();
		foregroundColor = valueElement.getForegroundColor();
		backgroundColor = valueElement.getBackgroundColor();
		type = valueElement.getType();

		this.startOffset = startOffset;
		this.length = length;
	}

	/**
	 * Konstruktor zum Übernehmen der Daten eines anderen FormatttingData-Eintrags
	 */
	public FieldFormattingData(FieldFormattingData valueElement) {
		// All six fields are copied, so the copy is independent and keeps the source's offset and
		// length.
		fontStyle = valueElement.getFontStyle();
		foregroundColor = valueElement.getForegroundColor();
		backgroundColor = valueElement.getBackgroundColor();
		startOffset = valueElement.startOffset;
		length = valueElement.length;
		type = valueElement.type;
	}

	/**
	 * Setzt die Startposition  
	 */
	public void setStartOffset(int so) {
		// Only the start offset can change after construction, and the length stays fixed.
		startOffset = so;
	}

	/**
	 * Liefert die Startposition  
	 */
	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * Liefert die Länge des Feldes 
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Liefert die Farbe der Schrift
	 */
	public int getForegroundColor() {
		return foregroundColor;
	}

	/** Liefert den Hintergrundfarbe zurück */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/** Liefert den Schriftstil zurück */
	public int getFontStyle() {
		return fontStyle;
	}

	/** Liefert den Feldtyp */
	public int getType() {
		return type;
	}
}
