package town.dataserver.blobdecoder;

import java.util.LinkedList;

/**
 * Datenklasse für alle decodierten logischen Elemente innerhalb eines Auftrags/Events. Die Formatierungsinformationen werden separat in einem
 * LinkedList gehalten
 */
public class EventTrace {
	/** Name/Titel des Events */
	private String headLine;
	/** Enhält die Zeiten, wenn Elemente geschrieben wurden */
	private LinkedList timeStamp;
	/** Enhält die eigentlichen Elementdaten */
	private LinkedList eventData;
	/** Enhält die Formatierungsinformationen für die Elementdaten */
	private LinkedList formattingData;
	/** Anzahl der Log-Einträge für die einzelnen Elemente */
	public int entryCount;

	/**
	 * Konstruktor 
	 */
	public EventTrace() {
		// Hier wird nur kurz aufgebaut, die Daten sind dann erst einmal leer
		setTimeStamp(new LinkedList());
		// After construction every list and the headline are non-null and empty, but the setters
		// accept null.
		setEventData(new LinkedList());
		setFormattingData(new LinkedList());
		setHeadLine(new String());
	}

	/**  Liefert die LinkedList mit den Zeitstempeln aller Elemente zurück */
	public LinkedList getTimeStamp() {
		return timeStamp;
	}
	/** 
	 * Setzt die LinkedList mit den Zeitstempeln aller Elemente */
	public void setTimeStamp(LinkedList timeStamp) {
		// The list is stored by reference, so later changes by the caller show through here.
		this.timeStamp = timeStamp;
	}

	/** Liefert die zu den Elementen gehörenden Daten, so z.B. den Wert  */
	public LinkedList getEventData() {
		return eventData;
	}

	/** 
	 * Setzt die LinkedList mit den Elementdaten */
	public void setEventData(LinkedList eventData) {
		// This is stored by reference, like the other lists.
		this.eventData = eventData;
	}

	/** Liefert die zu den Elementen gehörenden Fomatierungsinformationen, wie z.B. Farbe, Schrifttyp  */
	public LinkedList getFormattingData() {
		return formattingData;
	}

	/** 
	 * Setzt die LinkedList mit den Formattierungsdaten */
	public void setFormattingData(LinkedList formattingData) {
		this.formattingData = formattingData;
	}

	/**  Liefert den Headertext, welches die EventTrace zugeordnet werden kann (Name des Events) zurück */
	public String getHeadLine() {
		return headLine;
	}

	/** 
	 * Setzt den Namen des Events, zu dem die einzelnen Elemente gehören */
	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}

}
