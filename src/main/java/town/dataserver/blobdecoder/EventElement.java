package town.dataserver.blobdecoder;

import java.io.Serializable;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.FormatterValues;
import town.dataserver.tools.DataFormat;

/**
 * Enthält alle Daten, die zu einem Element gespeichert sind. Auch die, die aufgrund eines Log-Mode über mehrere Zeiten gespeichert sind
 */
public class EventElement implements Serializable {
	/**
	 * entryLength holds the width of the widest text, which is used for alignment.
	 */
	private static final long serialVersionUID = 3047619637695821748L;
	/** Name des Elements **/
	private String name;
	/** Event-Category **/
	private String category;
	/** Größe der Daten im Elementen */
	private int dataSize;
	/** Elementdaten */
	private LinkedList valuesList;
	private boolean aclOk;
	/** Anzahl der Stellen des längsten Texts im Element oder Name */
	private int entryLength;

	/** Konstruktor */
	public EventElement() {
	}

	/** Konstruktor */
	public EventElement(String name) {
		this.name = name;
		setEntryLength(name);
	}

	/** Konstruktor */
	public EventElement(String name, boolean aclIsSet) {
		this.name = name;
		this.aclOk = aclIsSet;
		setEntryLength(name);
	}

	/** Konstruktor */
	public EventElement(String name, String value, FormatterValues formatterValues) {
		this.name = name;
		if (formatterValues == null)
			formatterValues = new FormatterValues();
		// The value's length is its width. A null formatterValues falls back to default
		// formatting.
		addToList(value, value.length(), formatterValues);
		if (value.length() > name.length())
			setEntryLength(value);
		else
			setEntryLength(name);
	}

	/** Setzt den Namen der Elements */
	public void setName(String name) {
		this.name = name;
	}

	/** Setzt den Category des Events */
	public void setCategory(String category) {
		this.category = category;
	}

	/** 
	 * Setzt die Größe der Werte im  Element */
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/** 
	 * Setzt die Anzahl der Stellen des letzten Texts im Element (ohne ein abschließendes Semikolon) */
	public void setEntryLength(String lastValue) {
		// A trailing ";" is not counted, and trim applies only in that case. So "abc;" gives 3 and
		// " ab " gives 4.
		if (lastValue.trim().endsWith(";"))
			entryLength = lastValue.trim().length() - 1;
		else
			entryLength = lastValue.length();
	}

	/** 
	 * Setzt die Anzahl der Stellen des letzten Texts im Element */
	public void setEntryLength(int lastValue) {
		entryLength = lastValue;
	}

	/** Liefert den Namen des Elements  */
	public String getName() {
		return name;
	}

	/** Liefert den Namen des Event-Categories  */
	public String getCategory() {
		return category;
	}

	/** Liefert die Größe der Daten zurück */
	public int getDataSize() {
		return dataSize;
	}

	/** Liefert die Anzahl der Stellen des längsten Texts im Element oder Name */
	public int getEntryLength() {
		return entryLength;
	}

	/** Liefert true zurück, wenn diese Daten zu dem Event mit der aktuellen ACL für den User gehören  */
	public boolean getAclOk() {
		return aclOk;
	}

	/** Setzt einen Wert, ob dieses Event gemäß der ACL für den User in Ordnung ist */
	public void setAclOk(boolean isOk) {
		this.aclOk = isOk;
	}

	/** Fügt einen Wert der List hinzu  */
	public void addToList(String value, int lastValue, FormatterValues formatterValues) {
		if (valuesList == null)
			valuesList = new LinkedList();
		// Adding a value only ever grows entryLength, while setEntryLength can also shrink it.
		if (entryLength < lastValue)
			entryLength = lastValue;
		valuesList.add(valuesList.size(), new EventElementData(value, formatterValues));
	}

	/** Fügt einen Wert der List hinzu  */
	public void addToList(String value) {
		if (valuesList == null)
			valuesList = new LinkedList();
		if (entryLength < value.length())
			entryLength = value.length();
		valuesList.add(valuesList.size(), new EventElementData(value, new FormatterValues()));
	}

	/** Liefert die LinkedList zurück  */
	public LinkedList getValuesList() {
		return valuesList;
	}

	/** Liefert den ersten Wert aus der LinkedList zurück  */
	public String getFirst() {
		if (valuesList != null)
			return ((EventElementData) valuesList.get(0)).getValue();
		else
			return null;
	}

	/** Liefert den letzten Wert aus der LinkedList zurück  */
	public String getLast() {
		if (valuesList != null && !valuesList.isEmpty())
			return ((EventElementData) valuesList.getLast()).getValue();
		else
			return null;
	}

	/** Liefert einen Wert aus der LinkedList zurück  */
	public String getValue(int position) {
		if (valuesList != null && valuesList.size() > position)
			return ((EventElementData) valuesList.get(position)).getValue();
		else
			return null;
	}

	/** Liefert die Anzahl der Elemente in der LinkedList zurück  */
	public int getValuesListSize() {
		if (valuesList != null)
			return valuesList.size();
		else
			return 0;
	}

	/** Ersetzt den Wert an der angegebenen Position */
	protected void setValueAt(int pos, EventElementData value) {
		if (valuesList != null) {
			try {
				// An out-of-range position is ignored, and nothing is appended.
				valuesList.set(pos, value);
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}

	/** Rundet den wert auf die angegebene Anzahl Stellen hinter dem Komme */
	public void roundValue(int pos, int digits) {
		if (valuesList != null) {
			try {
				((EventElementData) valuesList.get(pos)).setValue(DataFormat.round(getValue(pos), digits));
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}
}
