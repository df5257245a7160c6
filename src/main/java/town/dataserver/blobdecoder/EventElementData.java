package town.dataserver.blobdecoder;

import town.dataserver.blobdecoder.descriptor.FormatterValues;

/**
 * Einzelner Wert in einem Element mit Formatierungsinformationen (Farbe usw) in ein komplettes Element (mit Historie). Mehrere Werte
 * werden etwa im Falle eines Log-Mode aneinandergehangen gespeichert.
 **/
public class EventElementData implements java.io.Serializable {
	/** Wert zum Element und der Zeit */
	private String value;
	/** Font-Style */
	private int fontStyle;
	/** bestimmt die Schriftfarbe */
	private int foregroundColor;
	/** bestimmt die Hintergrundfarbe */
	private int backgroundColor;
	/** bestimmt den Typ des Elements */
	private int type;

	/**
	* Konstruktor 
	*/
	public EventElementData(String value, FormatterValues formatterValues) {
		// The formatting ints are copied here, so later changes to formatterValues do not reach
		// this value. formatterValues must be non-null.
		this.value = value;

		//font-Kram
		fontStyle = formatterValues.getFontStyle();
		foregroundColor = formatterValues.getForegroundColor();
		backgroundColor = formatterValues.getBackgroundColor();
		type = formatterValues.getType();
	}

	/** Setzt den Wert  */
	public void setValue(String value) {
		// Replacing the value keeps the formatting captured at construction.
		this.value = value;
	}

	/** Liefert den Wert zurück */
	public String getValue() {
		return value;
	}

	/** Gibt zurück, ob für diesen Wert die vorgegebenen Standardeinstellungen verwendet werden sollen  */
	boolean isDefaultFormat()

	{
		// Only fontStyle 0, foreground 0 and background 0xff count as default. Any other
		// combination is custom formatting.
		if (fontStyle == 0 && foregroundColor == 0 && backgroundColor == 0xff)
			return true;
		else
			return false;
	}

	/** Liefert den Vordergrundfarbe zurück */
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

	/** Setzt den Schriftstil */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	/** Tye des Elements */
	public int getType() {
		return type;
	}
}
