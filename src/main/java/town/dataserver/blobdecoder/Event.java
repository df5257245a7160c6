/*
 * Decodes one event record from a byte buffer against the field list of a DescriptorElement and
 * renders the decoded values as text. storeEvent supplies the buffer, start offset and descriptor.
 * decodeEvent or decodeEventUntil then builds eventDataList with one EventElement per descriptor
 * field, and buildRepeatRanges splits the field indices into RepeatRange spans. decodeRanges walks
 * the buffer and appends formatted values to each element. Validity checks and break conditions
 * set the shared fields breakReached, stopProcessing, noDataFlag and resumeIndex, which
 * decodeRanges reads after each field to end a range, stop or jump back. getEventData and
 * processEventData render non-repeating spans as name/value lines and repeating spans as column
 * tables, and sort can reorder the table rows.
 */
package town.dataserver.blobdecoder;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import town.dataserver.blobdecoder.descriptor.BreakCondition;
import town.dataserver.blobdecoder.descriptor.BreakConditionRule;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.blobdecoder.descriptor.DescriptorElementField;
import town.dataserver.blobdecoder.descriptor.DescriptorElementFieldList;
import town.dataserver.blobdecoder.descriptor.FieldDescriptor;
import town.dataserver.blobdecoder.descriptor.FormatterValues;
import town.dataserver.tools.AclKeyChecker;
import town.dataserver.tools.ConditionEvaluator;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.TextCleaner;
import town.dataserver.tools.ValueFormatter;
import town.dataserver.tools.WildcardMatcher;

public class Event implements Serializable {
	private static final long serialVersionUID = 8566477452675879441L;
	/**
	 * Row count above which getRepeated and processTraceList put the getLimitMessage text in front
	 * of the table.
	 */
	private final int maxEntries = 2000;
	private int treeIndex;
	private String eventName;
	private LinkedList eventDataList;
	private LinkedList fieldList;
	private byte[] dataBytes;
	/**
	 * Filled by storeBinaryData with the bytes from the offset stored at byte 12 of dataBytes up
	 * to the end of the buffer.
	 */
	private byte binaryData[];
	private DescriptorElement descElement;
	/**
	 * Access levels captured by decodeEvent and decodeEventUntil; they are passed to MatchList
	 * lookups and used for the per-field ACL checks in decodeSubDescriptor.
	 */
	int aclLevels[];

	/**
	 * Buffer position at which decodeRanges starts reading the first field.
	 */
	private int dataOffset;
	/**
	 * Index of the first repeating field. 255 means nothing repeats, 0 means every field repeats,
	 * and any value in between splits the fields into a plain prefix and a repeating tail.
	 */
	private int repeatOffset = 255;
	/**
	 * Width that getNonRepeated pads names to. It starts at 36 and only grows, as decodeFieldAt
	 * meets longer element names.
	 */
	private int maxNameLength = 36;

	/**
	 * applyMatchList clears keepValue when this is false. decodeRanges sets it to TRUE at the
	 * start of each repeat range and at each row wrap.
	 */
	Boolean repeatFlag = new Boolean(true);
	/**
	 * When non-zero, applyMatchList uses it as the formatting tag. decodeRanges resets it to 0 at
	 * the same points as repeatFlag.
	 */
	int repeatIndex = 0;
	/**
	 * Absolute buffer end of the current variable-data block, set by a type 42 field. Fields
	 * flagged as part of a var-data sub-descriptor are clipped to it, and any other field resets
	 * it to 0.
	 */
	private int varDataEnd = 0;

	/**
	 * Built by buildRepeatRanges during decoding. While it is null, getEventData and
	 * processEventData fall back to splitting by repeatOffset.
	 */
	private LinkedList repeatRanges;
	public Decoder decoder = null;
	private long timeStamp;
	
	/**
	 * Set by a break condition or by a validity result of 2. It ends the current repeat range in
	 * decodeRanges and is cleared at the start of each range.
	 */
	private boolean breakReached;
	/**
	 * Ends the whole decodeRanges loop once set, whether by break action 2 or by the no-progress
	 * guard.
	 */
	private boolean stopProcessing;
	/**
	 * Set by checkValidity only when a check fails under a non-zero criterion. A repeat range of
	 * type 5 ends on it.
	 */
	private boolean noDataFlag;
	/**
	 * -1 means no resume is pending. Otherwise it holds the field index at which decodeRanges
	 * continues after break action 1.
	 */
	private int resumeIndex = -1;
	
	/**
	 * Holds one TagCounter per field index for break types 2 and 3. The counters persist across
	 * rows, so their counts accumulate over the whole decode.
	 */
	private LinkedList conditionStates = new LinkedList();

	public Event(Decoder decoder) {
		this.decoder = decoder;
	}

	/**
	 * The newStyle flag is not read; this behaves like the one-argument constructor.
	 */
	public Event(Decoder decoder, boolean newStyle) {
		this.decoder = decoder;
	}

	/**
	 * Copies the decoder, the name and the reference to the other event's byte array, so both
	 * events share one buffer. The descriptor, offset and element list are not taken over.
	 */
	public Event(Event dmpEvent, boolean newStyle) {
		this.decoder = dmpEvent.decoder;
		this.eventName = dmpEvent.getEventName();
		this.dataBytes = dmpEvent.getEventDataByteArray();
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String name) {
		eventName = name;

	}

	public int getBlobID() {

		return descElement.getBlobId();

	}

	public int getBlobVersion() {

		return descElement.getBlobVersion();

	}


	public LinkedList getEventDataList() {
		return (eventDataList);
	}

	public void resetEventDataList() {
		eventDataList = null;
	}

	/**
	 * Names are normalised before comparing: a leading dash becomes a space, semicolons become
	 * spaces, and the result is trimmed and compared case-insensitively. For example, "-Speed;"
	 * becomes " Speed " and then "Speed", which matches "speed". The first match that passes its
	 * ACL check is returned. A matching element that fails the ACL check is skipped, and the
	 * search goes on to later elements.
	 */
	public EventElement getEventElementByName(String name) {
		if (eventDataList != null) {
			for (int elem = 0; elem < eventDataList.size(); elem++) {
				EventElement ed = (EventElement) eventDataList.get(elem);
				String fieldname = ed.getName();
				// Insert a space when first char is a dash!
				if (fieldname.indexOf("-") == 0)
					fieldname = fieldname.replaceFirst("-", " ");

				if (fieldname.replace(';', ' ').trim().equalsIgnoreCase(name
						.trim()))
					if (ed.getAclOk() == true)
						return (ed);
			}
		}
		return (null);
	}

	/**
	 * Returns the normalised names of every element, including those that failed the ACL check, in
	 * list order. Returns null when no element list has been built yet.
	 */
	public LinkedList getAllEventElementsByName() {
		if (eventDataList != null) {
			LinkedList elementList = new LinkedList();

			for (int elem = 0; elem < eventDataList.size(); elem++) {
				EventElement ed = (EventElement) eventDataList.get(elem);
				String fieldname = ed.getName();
				// Insert a space when first char is a dash!
				if (fieldname.indexOf("-") == 0)
					fieldname = fieldname.replaceFirst("-", " ");

				elementList.add(fieldname.replace(';', ' ').trim());
			}
			return (elementList);

		}

		return null;

	}

	/**
	 * Index counterpart of getEventElementByName, using the same normalisation and ACL rule.
	 * Returns -1 when no match passes.
	 */
	public int getEventElementIndex(String name) {
		if (eventDataList != null) {
			for (int elem = 0; elem < eventDataList.size(); elem++) {
				EventElement ed = (EventElement) eventDataList.get(elem);
				String fieldname = ed.getName();
				// Insert a space when first char is a dash!
				if (fieldname.indexOf("-") == 0)
					fieldname = fieldname.replaceFirst("-", " ");

				if (fieldname.replace(';', ' ').trim()
						.equalsIgnoreCase(name.trim()))
					if (ed.getAclOk() == true)
						return (elem);
			}
		}
		return (-1);
	}
	
	/**
	 * Searches the descriptor's own field list rather than the decoded elements, and applies no
	 * ACL check. Unlike the other lookups, the argument is not trimmed before the comparison.
	 */
	public DescriptorElementField getEventElementDescriptor(String name) {
		DescriptorElementField retval = null;
		if (getDescElement() != null) {
			for (int elem = 0; elem < getDescElement()
					.getElementFieldList().getFieldList().size(); elem++) {
				retval = (DescriptorElementField) getDescElement()
						.getElementFieldList().getFieldList().get(elem);
				String fieldname = retval.getFieldName();
				// Insert a space when first char is a dash!
				if (fieldname.indexOf("-") == 0)
					fieldname = fieldname.replaceFirst("-", " ");

				if (fieldname.replace(';', ' ').trim()
						.equalsIgnoreCase(name))
					return (retval);
			}
		}
		return null;
	}

	public void setEventDataList(LinkedList data) {
		eventDataList = data;
	}

	public byte[] getEventDataByteArray() {
		return (dataBytes);
	}

	public byte[] getEventBinaryData() {
		return (binaryData);
	}

	public DescriptorElement getDescElement() {
		return (descElement);
	}

	public void setDescElement(DescriptorElement descElement) {
		this.descElement = descElement;
		// The event name is taken from the descriptor's blob element name. decodeFieldAt and
		// applyMatchList may later replace it with a "name: value" form.
		eventName = new String(descElement.getBlobElementName());
	}

	/**
	 * When no descriptor is set, the previous repeatOffset is kept, which may be a value given to
	 * setRepeatOffset.
	 */
	private void updateRepeatOffset() {
		if (descElement != null) {
			repeatOffset = descElement.getRepeatOffset();

		}

	}



	/**
	 * Only stores the buffer reference, offset and descriptor. Decoding happens later, in
	 * decodeEvent.
	 */
	public void storeEvent(byte[] dataBuf, int offset, DescriptorElement descElement) {
		dataBytes = dataBuf;
		this.descElement = descElement;
		dataOffset = offset;
		eventName = new String(descElement.getBlobElementName());
		updateRepeatOffset();
	}

	/**
	 * Leaves the descriptor, name and repeatOffset as they were, so a buffer can be swapped under
	 * an already configured event.
	 */
	public void storeEvent(byte[] dataBuf, int offset) {
		dataBytes = dataBuf;
		dataOffset = offset;
	}

	/**
	 * Creates one EventElement per descriptor field, in descriptor order, each marked with its ACL
	 * result. It stops after the first field whose break condition has rule type 0, so that field
	 * is included and later ones are absent. buildRepeatRanges copes with the shorter list through
	 * its endIndex.
	 */
	protected void buildElementList(int acl[], BreakConditionList breakList) {

		if (descElement != null) {
			// Get the list from the Descriptor
			fieldList = descElement.getElementFieldList().getFieldList();
		}
		int dataLength = fieldList.size();

		eventDataList = new LinkedList();
		for (int i = 0; i < dataLength; i++) {
			DescriptorElementField desc = (DescriptorElementField) fieldList
					.get(i);

			BreakCondition breakCondition = null;
			if (desc.getBreakConditionTag() != 0) {
				breakCondition = breakList
						.getCondition(desc.getBreakConditionTag());
			}
			// A field that fails here is still decoded later, so that the buffer position
			// advances, but no values are stored for it.
			boolean aclOk = AclKeyChecker.contains(desc.getFieldACL(), acl);

			EventElement ed = new EventElement(desc.getFieldName(), aclOk);
			ed.setCategory(desc.getFieldCategory());
			eventDataList.add(i, ed);

			if (breakCondition != null) {
				if (breakCondition.getRule().getType() == 0) {
					break;
				}
			}
		}

	}

	/**
	 * Same list building as buildElementList, without break conditions. It stops after the field
	 * whose trimmed name equals the argument, ignoring case, and includes that field.
	 */
	public void storeFieldsUntil(String name, int acl[]) {

		if (descElement != null) {
			// Get the list from the Descriptor
			fieldList = descElement.getElementFieldList().getFieldList();
		}

		int dataLength = fieldList.size();

		eventDataList = new LinkedList();
		for (int i = 0; i < dataLength; i++) {
			DescriptorElementField desc = (DescriptorElementField) fieldList
					.get(i);
			boolean aclOk = AclKeyChecker.contains(desc.getFieldACL(), acl);

			EventElement ed = new EventElement(desc.getFieldName(), aclOk);
			ed.setCategory(desc.getFieldCategory());
			eventDataList.add(i, ed);
			if (desc.getFieldName().trim().equalsIgnoreCase(name.trim())) {
				break;
			}

		}

	}

	/* Extract the Binary Data Array from the main DataArray */
	private void storeBinaryData(DescriptorElementField desc) {
		// Applies only to the categories BINBLOB and DEFAULT_. The int at byte 12 gives the start
		// of the binary part. For example, in a 100-byte buffer holding 60 there, binaryData
		// becomes the 40 bytes from index 60 onward.
		if ((desc.getFieldCategory().trim()).equalsIgnoreCase("BINBLOB")
				|| (desc.getFieldCategory().trim())
						.equalsIgnoreCase("DEFAULT_")) {
			int i = 0, j = DataFormat.getValueAsInt(dataBytes, 12);
			binaryData = new byte[(int) dataBytes.length - j];
			while (i < binaryData.length)

			{
				binaryData[i++] = dataBytes[j++];
			}
		}
	}

	/**
	 * Splits field indices into ranges. For example, with repeatOffset 3 and 10 fields, the ranges
	 * are [0..2] plain and [3..9] repeating. Break conditions of types 1 to 5 then cut the current
	 * repeating range at field i, record the rule type on it, and open a new repeating range from
	 * i+1. Type 0 cuts the range and ends the scan.
	 */
	private void buildRepeatRanges(LinkedList descriptorList,
			BreakConditionList breakList) {

		// Handle eventual missing fields
		int endIndex = descriptorList.size();
		// The element list can be shorter than the descriptor list when buildElementList or
		// storeFieldsUntil stopped early, so ranges never reach past the decoded elements.
		if (eventDataList.size() < descriptorList.size()) {
			endIndex = eventDataList.size();
		}

		repeatRanges = new LinkedList();
		RepeatRange repeatRange = null;

		// Three layouts: a split at repeatOffset, all repeating for 0, and all plain for 255. The
		// plain-only case returns at once, so break conditions never shape it.
		if ((repeatOffset < 255) && (repeatOffset != 0)) {
			repeatRange = new RepeatRange(0, repeatOffset - 1, false);
			repeatRanges.add(repeatRanges.size(), repeatRange);
			repeatRange = new RepeatRange(repeatOffset, endIndex - 1, true);
			repeatRanges.add(repeatRanges.size(), repeatRange);
		} else if (repeatOffset == 0) {
			repeatRange = new RepeatRange(0, endIndex - 1, true);
			repeatRanges.add(repeatRanges.size(), repeatRange);
		} else if (repeatOffset == 255) {
			repeatRange = new RepeatRange(0, endIndex - 1, false);
			repeatRanges.add(repeatRanges.size(), repeatRange);
			return;
		} else {
			// Any other offset leaves the range list empty. decodeRanges then decodes nothing, and
			// getEventData returns "empty".
			System.err.println("Event - illegal repeatOffset " + repeatOffset);
			return;
		}

		// Without a break list, the ranges stay as built above. This is the case for
		// decodeEventUntil.
		if (breakList == null)
			return;
		for (int i = 0; i < endIndex; i++) {
			BreakCondition breakCondition = breakList
					.getCondition(((DescriptorElementField) descriptorList
							.get(i)).getBreakConditionTag());

			if (breakCondition != null) {
				BreakConditionRule rule = breakCondition.getRule();
				// A type 0 rule ends the current range at this field and stops scanning, so no
				// range is opened after it.
				if (rule.getType() == 0) {
					if (repeatRange != null) {
						repeatRange.setEnd(i);
					}
					return;
				}

				else if ((rule.getType() == 1)
						|| (rule.getType() == 2)
						|| (rule.getType() == 3)
						|| (rule.getType() == 5) || (rule.getType() == 4)) {
					repeatRange.setEnd(i);
					// Only type 1 rules honour the inclusive flag; they mark the range exclusive
					// when that flag is false.
					if( rule.getType() == 1) {
						if (!rule.isInclusive())
							repeatRange.markExclusive();
					}
					// The stored type lets decodeRanges end a type 5 range on noDataFlag.
					repeatRange.setType(rule.getType());
					// A new range is opened only if fields remain after i, so a cut at the last
					// field leaves no empty trailing range.
					if (i < endIndex - 1) {
						repeatRange = new RepeatRange(i + 1, endIndex - 1, true);
						repeatRanges.add(repeatRanges.size(), repeatRange);
					}
				}
			}
		}
	}

	/**
	 * Decodes one field of a plain range at position and returns the next position. The descriptor
	 * length is clipped to the var-data end when the field belongs to a var-data block, replaced
	 * by a 4-byte length prefix for types 23 and 25, and clipped to the end of the buffer.
	 */
	private int decodeFieldAt(LinkedList descriptorList, HashMap formats,
			HashMap units, int position, int index) {
		EventElement ed = (EventElement) eventDataList.get(index);
		DescriptorElementField desc = (DescriptorElementField) descriptorList
				.get(index);
		byte type = desc.getFieldDataType();
		int length = desc.getFieldLength();

		if (desc.isPartOfVarDataSubDescriptor()) {
			if (position + length > varDataEnd)
				length = varDataEnd - position;
		} else {
			varDataEnd = 0;
		}

		// The length prefix is consumed here. For example, a prefix of 10 at position 50 makes the
		// field span bytes 54 to 63.
		if (type == 23 || type == 25) {
			length = DataFormat.getValueAsInt(dataBytes, position);
			position += 4;
		}

		if (position + length > dataBytes.length)
			length = dataBytes.length - position;

		// Type 42 only records where the var-data block ends and returns the position unchanged.
		// For example, a value of 20 at position 100 gives varDataEnd = 124.
		if (type == 42) {
			varDataEnd = DataFormat.getValueAsInt(dataBytes, position) + position + 4;
			return position;
		}

		// values[0] passes the length in, and values[2] is preset to 12. After the call, the
		// position advances by values[1], so a value of 0 leaves the position where it was.
		int[] values = new int[3];
		values[0] = length;
		values[2] = 12;

		String theString = "";
		theString = ValueFormatter.formatValueSafe(type,
				position, values, dataBytes, desc.getFieldCategory(),
				decoder);

		position += values[1];

		// Fields that failed the ACL check have already advanced the position above, but store
		// nothing.
		if (ed.getAclOk() == true) {
			if (type == 24)
				storeBinaryData(desc);

			String eventName = null;

			// For the descriptor's primary field, a combined name is passed to applyMatchList,
			// which may rename the event to "name: value".
			if (desc.getFieldName().trim().equalsIgnoreCase(
					descElement.getPrimaryBEField().trim())) {
				// concatenate Basic Event name with Primary Basic Element name
				// from DescriptorElement(!)
				eventName = new String(descElement.getBlobElementName().trim()
						+ " " + desc.getFieldName().trim());
			} else
				eventName = null;

			// The numeric value is taken from the raw text before checkValidity can replace that
			// text with a no-data or break marker.
			double val = DataFormat.convertToDouble(theString);
			String matchedString = theString;

			theString = checkValidity(desc.getFieldValidCrit(), desc
					.getFieldValidValue(), val, theString);

			// Single-element arrays act as out-parameters: applyMatchList may change the
			// formatting tag and may clear keepValue.
			int formattingTag[] = new int[1];
			boolean keepValue[] = new boolean[1];
			formattingTag[0] = desc.getFormattingTag();
			keepValue[0] = true;
			matchedString = applyMatchList(theString, eventName, desc
					.getFieldMatchListTag(), formats, formattingTag, keepValue);

			// findValue gets the text from before the match list, while formatValue gets the text
			// the match list produced.
			FormatterValues formatValues = FieldFormatter.findValue(
					formattingTag[0], theString, units);

			String formattedValue = FieldFormatter.formatValue(formattingTag[0],
					type, matchedString, units);

			if (ed.getName().length() > maxNameLength)
				maxNameLength = ed.getName().length();

			// Values ending in CRLF keep their whitespace, so the line break they carry survives
			// into the rendered output.
			if (!formattedValue.endsWith("\r\n"))
				formattedValue = formattedValue.trim();

			if (keepValue[0] == true) {
				ed.addToList(formattedValue, formattedValue.length(), formatValues);
			}
		}

		return (position);
	}

	/**
	 * Tracks counted breaks per field index. An existing counter is advanced and reports whether
	 * it reached its limit. Otherwise a new counter is built: for type 2 from the rule's count and
	 * mode, and for type 3 from the compare tag, repeat count and offset. The new counter is
	 * advanced once, and it is stored only if that first step did not already reach the limit.
	 */
	private boolean isRepeatBreak(int tag, BreakConditionRule rule, int compareTag) {
		int index;
		TagCounter counter =  null;
		// we have already an implicit tag detector with the given tag
		for (index = 0; index < conditionStates.size(); index++) {
			counter = (TagCounter) conditionStates.get(index);
			if( counter.getTag() == tag ) {
				return counter.advanceUntilLimit();
			}
		} 

		//no Tag detector of given type is active yet
		if (rule.getType() == 2) {
			counter = new TagCounter(tag, rule.getCount(), rule.getMode());
			// Special check important for mode 2 - a given counter could exceed the actual tag count (getValuesListSize())
			if( rule.getMode() == 2 ) {
				EventElement tagEventElement = (EventElement) eventDataList.get(tag);
				for (index = 0; index < tagEventElement.getValuesListSize(); index++) {
					if (counter.advanceUntilLimit()) return true;
				}
			}
		} else if (rule.getType() == 3) {
			counter = new TagCounter(tag, compareTag, rule.getRepeatCount(), rule.getOffset());
		}

		if (counter.advanceUntilLimit()) {
				return true;
		}
		conditionStates.add(counter);
		return false;
	}
	
	/**
	 * RESULT_FAIL replaces the text with " no_data_to_display", with a leading space. A result of
	 * 2 replaces it with "break" and sets breakReached. Any other result returns the text
	 * unchanged. noDataFlag is cleared on every call, so it reflects only the latest check.
	 */
	private String checkValidity(byte validityCrit, double valTest,
			double validityValue, String theString) {

		byte noData = ConditionEvaluator.evaluate(validityCrit, valTest, validityValue);
		noDataFlag = false;
		if(noData == ConditionEvaluator.RESULT_FAIL){
			theString = " no_data_to_display";
			if( validityCrit != 0)
				noDataFlag = true;
		} else if(noData == 2){
			theString = "break";

			breakReached = true;

		}
		return (theString);
	}

	/**
	 * Repeating-range counterpart of decodeFieldAt that also evaluates the field's break condition
	 * and break action. Type 53 fields are handed to decodeSubDescriptor. Clipping to the buffer
	 * end happens after the type 42 and type 53 checks, so those two types never have it applied.
	 */
	private int decodeFieldWithCondition(LinkedList descriptorList, HashMap formats,
			HashMap units, BreakConditionList breakList, int position,
			int index) {
		EventElement ed = (EventElement) eventDataList.get(index);
		DescriptorElementField desc = (DescriptorElementField) descriptorList
				.get(index);
		byte type = desc.getFieldDataType();
		int length = desc.getFieldLength();

		if (desc.isPartOfVarDataSubDescriptor()) {
			if (position + length > varDataEnd)
				length = varDataEnd - position;
		} else {
			varDataEnd = 0;
		}

		if (type == 23 || type == 25) {
			length = DataFormat.getValueAsInt(dataBytes, position);
			position += 4;
		}


		if (type == 42) {
			varDataEnd = DataFormat.getValueAsInt(dataBytes, position) + position + 4;
			return position;
		}
		
		if (type == 53) {
			return decodeSubDescriptor(formats,units, breakList ,position,index);
		}
		
		if (position + length > dataBytes.length)
			length = dataBytes.length - position;

		// If the formatter throws, the text stays empty and values[1] stays 0. The position then
		// does not move, and the no-progress guard in decodeRanges sets stopProcessing.
		String theString = new String();

		int[] values = new int[2];
		try {
			values[0] = length;
			theString = ValueFormatter.formatValueSafe(type,
					position, values, dataBytes, desc.getFieldCategory(),
					decoder);
		} catch (Exception e) {

		}

		position += values[1];

		double val = DataFormat.convertToDouble(theString);
		if (breakList != null) {

			BreakCondition breakCondition = breakList
					.getCondition(desc.getBreakConditionTag());

			if (breakCondition != null) {
				if ((breakCondition.getType() == 2)
						|| (breakCondition.getType() == 3)) {

					int compareTag = 0;
					if( breakCondition.getType() == 3) {
						// For type 3, the rule limit is a 1-based field index, and the last value
						// stored in that field becomes the compare tag. For example, a limit of 2
						// at index 5 reads element 1, and "7.0" gives 7. Only fields before the
						// current one qualify; otherwise MIN_VALUE skips the counter check.
						int compareIndex = ((breakCondition.getRule().getLimit()) -1 );
						if( compareIndex < index && compareIndex < eventDataList.size())
						{
							EventElement compareToEventElement = (EventElement) eventDataList.get(compareIndex);
							double cl = DataFormat.convertToDouble(compareToEventElement.getLast());
							Double dbl = new Double (cl);
							compareTag = dbl.intValue();
						}
						else {
							compareTag = Integer.MIN_VALUE; // presently no valid comparision value to be searched for
						}
					}

					// The counter is consulted only when a compare tag exists, so an unresolved
					// type 3 condition neither creates nor advances a counter.
					if( compareTag != Integer.MIN_VALUE && isRepeatBreak(index,breakCondition.getRule(),compareTag)) {
						breakReached = true;		
					}
					
			} else if (breakCondition.getType() == 4) {
			
				// Only compare op 0 is handled. Mode 1 breaks when the value matches the wildcard
				// pattern, and any other mode breaks when it does not. Both sides are upper-cased,
				// so the match ignores case.
				BreakConditionRule rule = breakCondition.getRule();
				if(rule.getCompareOp() == 0) {
					if( rule.getCompareMode() == 1 ) {
						if( WildcardMatcher.matches(rule.getCompareValue().toUpperCase(), theString.toUpperCase()) ) {
							breakReached = true;
						}
					} else { // treat it as regular compare
						if( !WildcardMatcher.matches(rule.getCompareValue().toUpperCase(), theString.toUpperCase()) ) {
							breakReached = true;
						}						
					}
					
				}
			} 
			else if(breakCondition.getType() == 5)
		       {
		           BreakConditionRule rule = breakCondition.getRule();
		           // A cross-check with check type 1. With refIndex 0, the field's own text is
		           // checked. Otherwise the last value of element refIndex is the checked string,
		           // while the numeric test value still comes from this field's text.
		           if(rule.getCheckType() == 1)
		           {
		               double valTest = 0.0D;
		               String strValidityValue = null;
		               if(rule.getRefIndex() == 0)
		               {
		                   valTest = val;
		                   strValidityValue = theString;
		               } else
		               {
		                   EventElement validityElement = (EventElement)eventDataList.get(rule.getRefIndex());
		                   strValidityValue = validityElement.getLast();
		                   valTest = DataFormat.convertToDouble(theString);
		               }
		               String crossChecked = checkValidity(desc.getFieldValidCrit(), desc.getFieldValidValue(), valTest, strValidityValue);
		               // indexOf > 0 detects the failure marker because checkValidity writes it
		               // with a leading space. A "break" result has already set breakReached
		               // inside checkValidity.
		               if(crossChecked.indexOf("no_data_to_display") > 0 || crossChecked.equalsIgnoreCase("break"))
		               {
		            		   breakReached = true;
		               }
		           }  // endif (rule.getCheckType() == 1)
		       }			
			else if (breakCondition.getType() == 0) {
			} 
				
			
		}

		// add custom break action
		if( breakReached) {
			// Action 2 ends all decoding. Action 1 turns the rule's 1-based resume offset into a
			// field index, so an offset of 4 resumes at index 3, and decodeRanges re-enters the
			// decode there.
			if(breakCondition.getAction() == 2) {
				stopProcessing = true;
			}
			else if(breakCondition.getAction() == 1 ) {
				resumeIndex = breakCondition.getRule().getResumeOffset() - 1;
				breakReached = true;
			}
		}
		}

		// The field's own validity check runs after the break checks. A result of 2 here also sets
		// breakReached, and the range then ends after this value has been stored.
		theString = checkValidity(desc.getFieldValidCrit(), desc
				.getFieldValidValue(), val, theString);
		
		if (ed.getAclOk() == true) {
			if (type == 24)
				storeBinaryData(desc);

			String eventName = null;

			if (desc.getFieldName().trim().equalsIgnoreCase(
					descElement.getPrimaryBEField().trim())) {
				// concatenate Basic Event name with Primary Basic Element name
				// from DescriptorElement(!)
				eventName = new String(descElement.getBlobElementName().trim()
						+ " " + desc.getFieldName().trim());
			}

			int formattingTag[] = new int[1];
			boolean keepValue[] = new boolean[1];
			formattingTag[0] = desc.getFormattingTag();
			keepValue[0] = true;
			String matchedString = theString;
			matchedString = applyMatchList(theString, eventName, desc
					.getFieldMatchListTag(), formats, formattingTag, keepValue);

			FormatterValues formatValues = FieldFormatter.findValue(
					formattingTag[0], theString, units);

			String formattedValue = FieldFormatter.formatValue(formattingTag[0],
					type, matchedString, units);

			if (!formattedValue.endsWith("\r\n"))
				formattedValue = formattedValue.trim();

			if (keepValue[0] == true) {
				// Unlike decodeFieldAt, the stored entry length is 0, and maxNameLength is not
				// widened.
				ed.addToList(formattedValue, 0, formatValues);

			}
		}

		return (position);
	}

	/**
	 * Main decode loop. Plain ranges decode each field once with no break handling. Repeating
	 * ranges cycle from start to end and back to start, one row per pass, until the buffer runs
	 * out, a break is reached, processing stops, a type 5 range meets no-data, or a resume is
	 * requested. For example, a range [3..5] of 2-byte fields reads 3, 4, 5, 3, 4, 5 and so on.
	 */
	protected void decodeRanges(HashMap formats, BreakConditionList conditionList, HashMap units) {

		// A field list left by storeFieldsUntil or buildElementList is reused. The descriptor is
		// read only when no list exists yet.
		if (fieldList == null) {
			if(descElement == null)
				return;
			else
				fieldList = descElement.getElementFieldList().getFieldList();
		}

		buildRepeatRanges(fieldList, conditionList);
		int index = 0;
		int position = dataOffset;
		ListIterator li = repeatRanges.listIterator();
		boolean reCall = false;
		RepeatRange repeatRange = null;
		while ((li.hasNext() || reCall) && !stopProcessing) {
			// a resume in the last range stays in that range
			if (!reCall || li.hasNext())
				repeatRange = (RepeatRange) li.next();
			// breakReached is cleared per range, so a break ends only the range in which it
			// occurred.
			breakReached = false;
			if (repeatRange == null) {
				break;
			}

			// Moves the iterator backwards or forwards until the current range contains
			// resumeIndex, and then clears the resume state so it applies once.
			if (reCall) {
				index = resumeIndex;

				// move to the range that contains the resume index
				while (index < repeatRange.getStart()) {
					if (!li.hasPrevious()) {
						repeatRange = null;
						break;
					}
					repeatRange = (RepeatRange) li.previous();
				}
				while (index > repeatRange.getEnd()) {
					if (!li.hasNext()) {
						repeatRange = null;
						break;
					}
					repeatRange = (RepeatRange) li.next();
				}
				resumeIndex = -1;
				reCall = false;
			} else {
				index = repeatRange.getStart();
			}
			// Plain ranges ignore break conditions and stop only when the range or the buffer is
			// used up.
			if (!repeatRange.isRepeat()) {
				while ((index <= repeatRange.getEnd())
						&& (position < dataBytes.length)) {

					position = decodeFieldAt(fieldList, formats, units, position, index);
					index++;
				}
			} else if (repeatRange.isRepeat()) {
				// first Iteration
				repeatFlag = Boolean.TRUE;
				repeatIndex = 0;
				while ((index <= repeatRange.getEnd())
						&& (position < dataBytes.length) && !breakReached) {
					int lastposition = position;
					position = decodeFieldWithCondition(fieldList, formats, units, conditionList,
							position, index);
					
					DescriptorElementField desc = (DescriptorElementField) fieldList
					.get(index);
					byte type = desc.getFieldDataType();
					// No-progress guard: a field that consumed no bytes stops all decoding. Type
					// 48 fields and type 22 fields with a descriptor length of 0 are exempt.
					if((position <= lastposition) &&  type !=  48 &&  (type != 22 || desc.getFieldLength() != 0) ) {
						stopProcessing = true;
						System.out.println("Stop Processing for " + eventName + "  field-type:" + type);
					}
					if(stopProcessing)
						break;

					// A range of type 5 ends at the first field whose validity check failed under
					// a non-zero criterion.
					if(noDataFlag && repeatRange.getType() == 5) {
						noDataFlag = false;
						break;
					}
					
					// Leaves the range so that the outer loop can relocate to the range holding
					// resumeIndex.
					if(resumeIndex >= 0) {
						reCall = true;
						break;
					}
					
					// After the last field of the range, the next pass starts a new row at the
					// first field.
					if (index == repeatRange.getEnd()) {
						index = repeatRange.getStart();
						// Toggle the repeatFlag here to indicate a new line
						repeatFlag = Boolean.TRUE;
						repeatIndex = 0;
					} else
						index++;
				}
			}
		}
	}

	/**
	 * A non-zero repeatIndex overrides the formatting tag. Non-empty text is passed through the
	 * match list: tag 0 applies none, tag 10000 runs TextCleaner, and any other tag does a
	 * MatchList lookup. A non-empty result replaces the text. When a primary-field name is given
	 * and the descriptor's control field is not 2, eventName becomes "name: value". Empty input is
	 * returned unchanged and never renames the event.
	 */
	private String applyMatchList(String theString, String name, int matchListTag,
			HashMap eventDecoderMap, int formattingTag[], boolean keepValue[]) {

		// A non-zero repeat index replaces the formatting tag
		if (formattingTag != null)
			if (formattingTag.length > 0) {
				if (repeatIndex != 0)
					formattingTag[0] = repeatIndex + 0;
			}

		if (theString.length() > 0) {
			
			String matchedString = new String();
			if( matchListTag != 0) {
				if( matchListTag == 10000 ) {	
					matchedString = new TextCleaner().clean(theString);					
				} else {
					matchedString = MatchList.getMatchListEntry(matchListTag,
						theString, eventDecoderMap, aclLevels, this, formattingTag);
				}
			}
			if (matchedString != null && matchedString.length() > 0) {
				theString = matchedString;
				
				if (name != null ) {
					if ( descElement != null && descElement.getControlFieldActive() != 2) {
				   eventName = name + ": " + matchedString;
					}
				}
			} else {
				if (name != null ) {
					if ( descElement != null && descElement.getControlFieldActive() != 2) {
						eventName = name + ": " + theString;
					}
				
				}
			}
		}
		
		// A false repeatFlag suppresses storage of the value, whatever the match list produced.
		if(keepValue != null && keepValue.length > 0) {
			if (repeatFlag == false)
				keepValue[0] = false;
		}

		return (theString);
	}

	/**
	 * Decodes only up to and including the named field, with no formats, break list or units, so
	 * no break conditions apply. Afterwards descElement is set to null, so getDescElement returns
	 * null and processTraceList takes its text-pattern path for time stamps. Exceptions are
	 * swallowed.
	 */
	public void decodeEventUntil(String name, int acl[]) {
		try {
			if(descElement == null)
				return;
			aclLevels = acl;

			storeFieldsUntil(name, acl);

			// Field and Event Decoding
			decodeRanges(null, null, null);
			descElement = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Element ACL flags and match-list lookups both use aClLevels. updateRepeatOffset must run
	 * before decodeRanges, because buildRepeatRanges reads repeatOffset. Exceptions are swallowed,
	 * which leaves whatever values were stored up to that point.
	 */
	protected void decodeEvent(int acl[], BreakConditionList breaklist,
			HashMap formats, HashMap units, int[] aClLevels) {
		aclLevels = aClLevels;

		try {
			if(descElement == null)
				return;
			updateRepeatOffset();
			buildElementList(aClLevels, breaklist);

			// Field and Event Decoding
			decodeRanges(formats, breaklist, units);

		} catch (Exception e) {
		}

	}

	/**
	 * Sends each repeating range to processTraceList, which fills the trace row by row. The
	 * returned strings are discarded. Without ranges, for example when the elements came from
	 * addEventElement, the span from repeatOffset to the last element is used.
	 */
	public void processEventData(EventTrace trace) {
		int maxLength = 0;
		if (eventDataList == null)
			return;

		if (repeatRanges == null) {
			int yRepeat = repeatOffset;
			int yEnd = eventDataList.size() - 1;
			String rslt = processTraceList(yRepeat, yEnd, "".length(),
					trace);
			return;

		}

		if (repeatRanges.isEmpty()) {
			return;
		}

		ListIterator li = repeatRanges.listIterator();
		RepeatRange repeatRange = null;

		while (li.hasNext()) {
			repeatRange = (RepeatRange) li.next();
			if (!repeatRange.isRepeat())
				continue;

			int yStart = repeatRange.getStart();
			int yEnd = repeatRange.getEnd();

			String rslt = processTraceList(yStart, yEnd, maxLength, trace);
		}
	}

	/**
	 * Renders every range in order and joins the blocks with "\n". The accumulated length grows by
	 * each block's length plus 1 for the separator, so FieldFormattingData offsets refer to the
	 * joined string. For example, after a 40-character block the next block's offsets start at 41.
	 */
	public String getEventData(LinkedList formattingDataList) {
		String eventData = null;
		int maxLength = 0;
		
		if (formattingDataList != null)
			formattingDataList.clear();

		LinkedList eventDataStrings = new LinkedList();

		// Without ranges, the split comes from repeatOffset through getDataString.
		if (repeatRanges == null) {
			return getDataString(formattingDataList);
		}

		if (repeatRanges.isEmpty()) {
			return "empty";

		}

		ListIterator li = repeatRanges.listIterator();
		RepeatRange repeatRange = null;

		while (li.hasNext()) {
			repeatRange = (RepeatRange) li.next();

			if (!repeatRange.isRepeat()) {
				eventData = getNonRepeated(repeatRange.getStart(),
						repeatRange.getEnd(), maxLength, formattingDataList);

				if (eventData != null) {
					eventDataStrings.add(eventDataStrings.size(), eventData);
					maxLength += eventData.length() + 1;
				}
			} else {
				eventData = getRepeated(repeatRange.getStart(),
						repeatRange.getEnd(), maxLength, formattingDataList);

				if (eventData != null) {
					eventDataStrings.add(eventDataStrings.size(), eventData);
					maxLength += eventData.length() + 1;
				}
			}
		}

		StringBuffer allEventData = new StringBuffer();
		Iterator it = eventDataStrings.listIterator(0);
		while (it.hasNext()) {
			allEventData.append(((String) it.next()) + "\n");
		}

		return (allEventData.toString());
	}

	/**
	 * Writes "name: value" lines for elements that passed the ACL check and have a first value,
	 * with names padded to maxNameLength. BINHEX categories are shown as a hex view of the buffer.
	 * The output starts with a single space, and each line ends in "\n " so that the next line is
	 * indented.
	 */
	public String getNonRepeated(int offset1, int offset2, int accumLength,
			LinkedList formattingDataList) {
		// Now decode entries without repeats
		StringBuffer linesblanks = new StringBuffer(" ");
		if (eventDataList == null)
			return null;
		for (int i = offset1; (i < eventDataList.size()) && (i <= offset2); i++) {
			EventElement elistitem = (EventElement) eventDataList.get(i);
			if (elistitem.getAclOk() == true)
				if (elistitem.getFirst() != null) {
					linesblanks
							.append(town.dataserver.tools.StringUtil
									.fitToLength(elistitem.getName(),
											maxNameLength)
									+ ": ");

					String entry = null;
					if (elistitem.getCategory()!=null && elistitem.getCategory().startsWith("BINHEX")) {
						entry = DataFormat.formatHexDataForHexView(dataBytes, elistitem.getFirst());
					} else {
						entry = elistitem.getFirst();
					}
					if( entry.length() == 0 ) {
						linesblanks.append("\n ");
					} else {
						// Multi-value entries are split on "§". Each later part is indented by
						// maxNameLength + 2 blanks so it lines up under the first value, after the
						// padded name and ": ".
						StringTokenizer tok = new StringTokenizer(entry, "§");
						StringBuffer stringItem = new StringBuffer();
						int vTokens = tok.countTokens();
						int tempLength = linesblanks.length();
	
						if (vTokens == 1) {
							linesblanks.append(entry + "\n ");
						} else {
							for (int tokNo = 0; tokNo < vTokens; tokNo++) {
								stringItem = new StringBuffer();
								stringItem.append(tok.nextToken() + "\n ");
								linesblanks.append(stringItem);
								// add prepending blanks
								if (tokNo + 1 < vTokens)
									for (int blanks = 0; blanks < maxNameLength + 2; blanks++)
										linesblanks.append(" ");
							}
						}
	
						// A format record is added only for non-default formats. It starts at
						// accumLength plus this line's start and excludes the trailing "\n " from
						// its length.
						if (((EventElementData) elistitem.getValuesList()
								.getFirst()).isDefaultFormat() == false)
							if (formattingDataList != null)
								formattingDataList.add(new FieldFormattingData(
										accumLength + tempLength, linesblanks.length() - tempLength - 2,
										(EventElementData) elistitem.getValuesList()
										.getFirst()));
					}
				}
		}
		return (linesblanks.toString());
	}


	/**
	 * Builds the synthetic "#NO" column holding 1 to vLines. Its name is padded according to the
	 * digit count of the first ACL-passing element's value count. It returns null when the scan
	 * passes offset2 without finding an element that passed the ACL check.
	 */
	private EventElement createRepeatIndexElement(int offset1, int offset2, int vLines)
	{
		if (eventDataList == null) {
			return null;
		}
		EventElement elist = null;
		for (int col = offset1; col >= 0 && col < eventDataList.size(); col++) {
			elist = (EventElement) eventDataList.get(col);
			if (elist.getAclOk() == true)
				break;
			else
				if (col > offset2)
					return null;
		}
		if (elist == null)
			return null;
		int vCount = elist.getValuesListSize();
		EventElement indexElement = new EventElement("#NO" + town.dataserver.tools.StringUtil.makeSpaces(0, String.valueOf(vCount).length()), true);
		
		for (int i = 0; i < vLines; i++) {
			indexElement.addToList(String.valueOf(i+1) );
		}
		return indexElement;
	}
	
	private int countActiveElements(int offset1,int offset2)
	{
		int vElements = 0;
		for (int i = offset1; i <= offset2; i++) {
			EventElement elist = (EventElement) eventDataList.get(i);
			if (elist.getAclOk() == true)
				vElements += 1;
		}
		
		return vElements;
		
	}
	/**
	 * Builds a header part for each element that passed the ACL check. A name containing ';' after
	 * its first character is fitted to the text before the ';'. Otherwise the width is widened to
	 * the entry length when that is larger. A trailing space separates the columns.
	 */
	private LinkedList getElementNames(int offset1,int offset2)
	{
		LinkedList parts = new LinkedList();
		for (int i = offset1; i <= offset2; i++) {
			EventElement elist = (EventElement) eventDataList.get(i);
			if (elist.getAclOk() == true) {
				String desc = null;
				int aLength = elist.getName().length();
				if (elist.getName().indexOf(';') > 0)
					aLength = elist.getName().indexOf(';');
				else if (aLength < elist.getEntryLength())
					aLength = elist.getEntryLength();

				desc = town.dataserver.tools.StringUtil.fitToLength(elist.getName(),
						aLength);
				if (desc != null)
					parts.add(parts.size(), desc+" ");
			}
		}
		return parts;
	}
	private String getLimitMessage()
	{
		return "Only " + maxEntries +" entries are shown:\n\n";
	}
	
	/**
	 * The row count of a table is the longest value list among the elements that passed the ACL
	 * check.
	 */
	private int maxValuesCount(int offset1,int offset2)
	{
		int vMax = 0;
		for (int i = offset1; i <= offset2; i++) {
			EventElement elist = (EventElement) eventDataList.get(i);
			if (elist.getAclOk() == true && elist.getValuesListSize() > vMax)
					vMax = elist.getValuesListSize();
		}
		
		return vMax;
		
	}
	
	/**
	 * Renders continuation lines for multi-value cells. Each tokenizer has already given its first
	 * token to the row. Each output line pads up to the cell's column start, found through
	 * posArray in orderArray, and then appends the next token. The loop ends after a pass in which
	 * no tokenizer had a token left, so the last line appended holds only padding.
	 */
	private String buildColumns(LinkedList tgList, int[] orderArray, int[] posArray )
	{
		StringBuffer parts = new StringBuffer();
		boolean go = true;
		if (tgList.isEmpty())
			return null;
		StringTokenizer[] tok = new StringTokenizer[tgList.size()];
		for (int i = 0; i < tgList.size(); i++) {
			tok[i]  = (StringTokenizer)tgList.get(i);
		}
		
		while (go) {
			go = false;
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < tok.length; i++) {
				if (line.length() < orderArray[posArray[i]]) {
					line.append(town.dataserver.tools.StringUtil.makeSpaces(0,
							orderArray[posArray[i]] - line.length() -1));
				}
				
				if (tok[i].hasMoreTokens()) {
					go = true;
					line.append(tok[i].nextToken());
				}
			}
			parts.append(line);
			parts.append("\n");
			
		}
		
		return parts.toString();
	}
	/**
	 * Renders a repeating range as a table. The header holds "#NO" and one column per ACL-passing
	 * element, each widened to its widest value, and nameOrder records where each column starts.
	 * Each row then appends the index cell and the values, padded to the next column's start. The
	 * first missing value ends the table early, and a "break" value appends a notice and stops.
	 */
	public String getRepeated(int offset1, int offset2, int accumLength,
			LinkedList formattingDataList) {
		// Now decode entries with repeats
		if (eventDataList == null) {
			return null;
		}

		StringBuffer linesRepeat = new StringBuffer("\n ");

		int ofs1 = 0;
		int ofs2 = 0;

		// Reversed offsets are swapped so that the scans below always run upwards.
		if (offset2 < offset1) {
			ofs1 = offset2;
			ofs2 = offset1;
		} else {
			ofs1 = offset1;
			ofs2 = offset2;
		}

		int vLines = maxValuesCount(ofs1,ofs2);
		if (vLines>maxEntries) {
			linesRepeat.insert(0, getLimitMessage());
		}
		EventElement elistRepeat = createRepeatIndexElement(ofs1, ofs2, vLines);
		int vRepeat = countActiveElements(ofs1, ofs2);
		
		LinkedList parts = getElementNames(ofs1, ofs2);
		
		// getElementNames never returns null, so only a missing index column aborts the table
		// here.
		if (parts == null || elistRepeat == null)
			return null;
		
		parts.add(0, elistRepeat.getName());
		int nameOrder[] = new int[vRepeat+1];
		int columnIndex = 0, nameIndex = 0, lineIndex = 0;
		// For a column after the index, the loop finds the matching ACL-passing element by
		// counting from ofs1 and measures its widest value over all rows. Values containing "§"
		// are measured part by part, because their parts are printed on separate lines.
		while (columnIndex < parts.size()) {
			int columnWidth = 0;
			nameOrder[nameIndex] = linesRepeat.length();
			String name = (String)parts.get(columnIndex);
			if (columnIndex > 0) {
				nameIndex = 0;
				EventElement e = null;
				for (int k = 0; k < eventDataList.size() && nameIndex < columnIndex; k++) {				
					e = (EventElement)eventDataList.get(ofs1 + k);
					if (e.getAclOk() == true)
						nameIndex += 1;
	
				}
				for (int i = 0; i < vLines; i++) {
					String entry = null;
					if (e.getCategory()!=null && e.getCategory().startsWith("BINHEX")) {
						entry = DataFormat.formatHexDataForHexView(dataBytes, e.getFirst());
					} else {
						entry = e.getValue(i);
					}
					if (entry != null) {
						// Look for repeated values and separate them!
						if (!entry.endsWith("\r\n"))
							entry = entry.trim();


							if( entry.contains("§")){
								String[] mValues = entry.split("§");
								for (String str : mValues) {
									if (str.length() > columnWidth)
										columnWidth = str.length();
								}
							} else {
								if (entry.length() > columnWidth)
									columnWidth = entry.length();
							}
					}
	
				}
			}
			// Pads the header name with spaces when a value in its column is wider than the name.
			if (name.length() < columnWidth)
				name += town.dataserver.tools.StringUtil.makeSpaces(name.length(), columnWidth + 1);
			
			linesRepeat.append(name);
			columnIndex += 1;
			nameIndex += 1;
		}
		
		linesRepeat.append("\n ");
		LinkedList tokenizerList = new LinkedList();
		int[] elementCount = new int[vRepeat];
		int tokenizerCount = 0;
		columnIndex = 0; 
		int fieldIndex = ofs1;
		// fieldIndex cycles from ofs1 to ofs2 within each row, and lineIndex advances when a row
		// wraps.
		rows: while (fieldIndex <= ofs2 && lineIndex < vLines) {
			if (fieldIndex == ofs1) {
				String value = elistRepeat.getValue(lineIndex);
				if (value != null) {
					linesRepeat.append(value);
					if ( columnIndex < nameOrder.length-1)
						linesRepeat.append(town.dataserver.tools.StringUtil. makeSpaces(nameOrder[columnIndex] + value.trim().length(),nameOrder[columnIndex+1]));
				}
				columnIndex += 1;
			}
			EventElement element = (EventElement) eventDataList
					.get(fieldIndex);
			if (element.getAclOk() == true) {


					String entry = element.getValue(lineIndex);

					// The first missing value returns the table built so far, so a shorter column
					// cuts off all later rows.
					if (entry == null) {
						linesRepeat.append("  ");
						return linesRepeat.toString();
					}

					int tempLength = linesRepeat.length();

					// Look for repeated values and separate them!
					int vRepeats = 1;
					// Check similar values
					StringTokenizer tok = new StringTokenizer(entry, "§");
					vRepeats = tok.countTokens();

					if (entry.equalsIgnoreCase("break")) {
						linesRepeat.append("\n\nBreak conditioned reached!");
						break rows;
					}

					if (element.getCategory()!=null && element.getCategory().startsWith("BINHEX")) {
						entry = DataFormat.formatHexDataForHexView(dataBytes, element.getFirst());
						
					} else if (vRepeats > 1) {
						if (vRepeats == 1)
							linesRepeat.append(entry.substring(0, element.getEntryLength()) + "xxx");
						else {
							entry = tok.nextToken();
							if (!entry.endsWith("\r\n"))
								entry = entry.trim();
							linesRepeat.append(entry);

							tokenizerList.add(tokenizerList.size(), tok);
							elementCount[tokenizerCount++] = columnIndex;
						}
					} else {
						if (!entry.endsWith("\r\n"))
							entry = entry.trim();
						linesRepeat.append(entry);
					}


					// Tracking accumulated length
					if (((EventElementData) element.getValuesList().get(
							lineIndex)).isDefaultFormat() == false)
						if (formattingDataList != null)
							if (linesRepeat.length() - tempLength > 0)
								formattingDataList.add(new FieldFormattingData(
										accumLength + tempLength,
										linesRepeat.length() - tempLength,
										(EventElementData) element
												.getValuesList().get(lineIndex)));
					// Pads from this column's start plus the value width up to the next column's
					// recorded start. The last column gets no padding.
					if (columnIndex < nameOrder.length-1)
						linesRepeat.append(town.dataserver.tools.StringUtil.makeSpaces(nameOrder[columnIndex] + entry.trim().length(), nameOrder[columnIndex+1]));
					columnIndex += 1;
				
			}

			// At the end of a row, the continuation lines are appended and the per-row tokenizer
			// state is reset.
			if (fieldIndex == ofs2) {
				fieldIndex = ofs1;
				lineIndex += 1;
				
				linesRepeat.append("\n");
				String columns = buildColumns(tokenizerList,nameOrder,elementCount);
				if (columns != null && columns.length() > 0)
					linesRepeat.append(columns);
				linesRepeat.append(" ");

				columnIndex = 0;
				tokenizerCount = 0;
				elementCount = new int[vRepeat];
				tokenizerList = new LinkedList();
				if (lineIndex == vLines)
					break rows;
			} else {
				fieldIndex += 1;
			}
		}

		return (linesRepeat.toString());
	}

	/**
	 * Uses the same table layout as getRepeated, but hands each row to the trace. The header goes
	 * to setHeadLine. Each row's text, including its continuation lines, goes to getEventData,
	 * each row's own formatting list goes to getFormattingData, and the extracted time stamps go
	 * to getTimeStamp. Formatting offsets here are relative to the row text, not to the whole
	 * table.
	 */
	public String processTraceList(int offset1, int offset2,
			int accumLength, EventTrace trace) {

		// Now decode entries with repeats
		if (eventDataList == null) {
			return null;
		}
		StringBuffer linesRepeat = new StringBuffer("\n ");
		LinkedList formattingDataList = new LinkedList();

		int ofs1 = 0;
		int ofs2 = 0;

		if (offset2 < offset1) {
			ofs1 = offset2;
			ofs2 = offset1;
		} else {
			ofs1 = offset1;
			ofs2 = offset2;
		}

		int vLines = maxValuesCount(ofs1,ofs2);
		if (vLines>maxEntries) {
			linesRepeat.insert(0, getLimitMessage());
		}
		EventElement elistRepeat = createRepeatIndexElement(ofs1, ofs2, vLines);
		int vRepeat = countActiveElements(ofs1, ofs2);
		
		LinkedList parts = getElementNames(ofs1, ofs2);
		
		if (parts == null || elistRepeat == null)
			return null;
		parts.add(0, elistRepeat.getName());
		int nameOrder[] = new int[vRepeat+1];
		int columnIndex = 0, nameIndex = 0, lineIndex = 0;
		while (columnIndex < parts.size()) 
		{
			int columnWidth = 0;
			nameOrder[nameIndex] = linesRepeat.length();
			String name = (String)parts.get(columnIndex);
			if (columnIndex > 0) {
				nameIndex = 0;
				EventElement e = null;
				for (int k = 0; k < eventDataList.size() && nameIndex < columnIndex; k++) {				
					e = (EventElement)eventDataList.get(ofs1 + k);
					if (e.getAclOk() == true)
						nameIndex += 1;
	
				}
				for (int i = 0; i < vLines; i++) {
					String entry = null;
					if (e.getCategory()!=null && e.getCategory().startsWith("BINHEX")) {
						entry = DataFormat.formatHexDataForHexView(dataBytes, e.getFirst());
					} else {
						entry = e.getValue(i);
					}
					if (entry != null) {
						if (!entry.endsWith("\r\n"))
							entry = entry.trim();


							if (entry.length() > columnWidth)
								columnWidth = entry.length();

					}

	
				}
			}
			if (name.length() < columnWidth)
				name += town.dataserver.tools.StringUtil.makeSpaces(name.length(), columnWidth + 1);
			
			linesRepeat.append(name);
			columnIndex += 1;
			nameIndex += 1;
		}
		// The headline is captured before the newline that starts the first row is appended.
		trace.setHeadLine(linesRepeat.toString());
		linesRepeat.append("\n ");
		LinkedList tokenizerList = new LinkedList();
		int[] elementCount = new int[vRepeat];
		int tokenizerCount = 0;
		columnIndex = 0; 
		int fieldIndex = ofs1;
		
		// Holds only the current row. It is emptied after each row has been handed to the trace.
		StringBuffer valueTemp = new StringBuffer();
		rows: while (fieldIndex <= ofs2 && lineIndex < vLines) {
			if (fieldIndex == ofs1) {
				String value = elistRepeat.getValue(lineIndex);
				if (value != null) {
					valueTemp.append(value);
					if ( columnIndex < nameOrder.length-1)
						valueTemp.append(town.dataserver.tools.StringUtil. makeSpaces(nameOrder[columnIndex] + value.trim().length(),nameOrder[columnIndex+1]));
				}
				columnIndex += 1;
			}
			EventElement element = (EventElement) eventDataList
					.get(fieldIndex);
			if (element.getAclOk() == true) {
				// here the trace is extracted from dumpfile
				String value = element.getValue(lineIndex);
				if (value == null) {
					valueTemp.append("  ");
					linesRepeat.append(valueTemp);
					return linesRepeat.toString();
				}
					
					// Look for repeated values and separate them!
					int vRepeats = 1;
					// Check similar values
					StringTokenizer tok = new StringTokenizer(value, "§");
					vRepeats = tok.countTokens();

					if (value.equalsIgnoreCase("break")) {
						linesRepeat.append("\n\nBreak conditioned reached!");
						break rows;
					}
					// A no-data marker ends the trace table without a notice, unlike a "break"
					// value.
					if (value.equalsIgnoreCase("no_data_to_display")) {
						break rows;
					}
					
					if (element.getCategory()!= null && element.getCategory().startsWith("BINHEX")) {
						value = DataFormat.formatHexDataForHexView(dataBytes, element.getFirst());
					} else if (vRepeats > 1) {
						if (vRepeats == 1)
							linesRepeat.append(value.substring(0, element.getEntryLength()) + " ");
						else {
							value = tok.nextToken();
							if (!value.endsWith("\r\n"))
								value = value.trim();
							valueTemp.append(value);
							tokenizerList.add(tokenizerList.size(), tok);
							elementCount[tokenizerCount++] = columnIndex;
						}
					} else {
						if (!value.endsWith("\r\n"))
							value = value.trim();
						valueTemp.append(value);
					}
					
					
					// collect the time stamp of the trace line
					if ( getDescElement() == null ) {
						if (value.matches("[0-9]*-[0-9]*-[0-9]* +[0-9]*:[0-9]*:[0-9]*[ .]+[0-9]*")
								|| value.matches("[0-9]*\\.[0-9]* *\\([0-9]* *days [0-9]*:[0-9]*:[0-9]*\\.[0-9]*\\)") 	
								|| value.matches("[0-9]*d [0-9]*h:[0-9]*m:[0-9]*s *[0-9]*")) {
							trace.getTimeStamp().add(value);
						} else if (value.matches("[0-9]*d [0-9]*h:[0-9]*m:[0-9]*s")
								|| value.matches("[0-9]*-[0-9]*-[0-9]* +[0-9]*:[0-9]*:[0-9]*")) {
							String timeStr  = ((EventElement) eventDataList.get(fieldIndex+1)).getValue(lineIndex);
							trace.getTimeStamp().add( value + "." + timeStr );					
						}
					} 
					else {
						// With a descriptor, the field type decides. A type 38 field followed by a
						// type 32 field is joined with ".", while type 44 and type 51 values are
						// taken trimmed.
						DescriptorElementFieldList fieldList = getDescElement().getElementFieldList();
						Object fieldItem = fieldList.getFieldList().get(fieldIndex);
						if(fieldItem != null && fieldItem instanceof DescriptorElementField) {
							byte fieldType = ((DescriptorElementField)fieldItem).getFieldDataType();
							if( fieldType == 38 && fieldIndex < ofs2) {
								DescriptorElementField nextFieldItem = (DescriptorElementField)fieldList.getFieldList().get(fieldIndex+1) ; 

								if( nextFieldItem.getFieldDataType() == 32 ) {
								String addStamp = element.getValue(lineIndex) + "." + ((EventElement)eventDataList.get(fieldIndex + 1)).getValue(lineIndex);
								
								trace.getTimeStamp().add( addStamp);
								}
							} else if( fieldType == 44 ) {
								String time = element.getValue(lineIndex);
								
								trace.getTimeStamp().add(time.trim());
							}
							else if( fieldType == 51) {
								String time = element.getValue(lineIndex);
								
								trace.getTimeStamp().add(time.trim());
							}
						}
						
					}

					// The value was appended last, so its start is the row length minus the value
					// length.
					if (((EventElementData) element.getValuesList().get(
							lineIndex)).isDefaultFormat() == false)
						formattingDataList.add(new FieldFormattingData(
								valueTemp.length() - value.length(), value.length(),
								(EventElementData) element
										.getValuesList().get(lineIndex)));
					if (columnIndex < nameOrder.length-1)
						valueTemp.append(town.dataserver.tools.StringUtil.makeSpaces(nameOrder[columnIndex] + value.trim().length(), nameOrder[columnIndex+1]));
					columnIndex += 1;
				
			}

			if (fieldIndex == ofs2) {
				fieldIndex = ofs1;
				lineIndex += 1;
				columnIndex = 0;
				tokenizerCount = 0;
				String columns;
				columns = buildColumns(tokenizerList,nameOrder,elementCount);
				if (columns != null && columns.length() > 0) {
					// A trailing newline is dropped from the continuation lines before they join
					// the row text sent to the trace.
					if ( columns.endsWith("\n") && columns.length() > 1 ) {
						valueTemp.append("\n" + columns.substring(0, columns.lastIndexOf("\n")));
					}	else 	{
						valueTemp.append("\n" + columns);
					}
						
				}
				
				trace.getEventData().add(valueTemp.toString());
				// A new formatting list is created only after this push, so each row keeps its own
				// list.
				trace.getFormattingData().add(formattingDataList);
				valueTemp.append("\n");
				
				
				linesRepeat.append(valueTemp);				
				if (columns != null && columns.length() > 0)
					linesRepeat.append(columns);
				linesRepeat.append(" ");

				elementCount = new int[vRepeat];
				tokenizerList = new LinkedList();
				if (lineIndex == vLines)
					break rows;
				
				valueTemp.delete(0, valueTemp.length());
				formattingDataList = new LinkedList();				
			} else {
				fieldIndex += 1;
			}
		}

		return (linesRepeat.toString());
	}

	public void setEventTreeIndex(int treeIndex) {
		this.treeIndex = treeIndex;
	}

	public int getEventTreeIndex() {
		return treeIndex;
	}

	/**
	 * Same size that storeBinaryData copies: the buffer length minus the offset stored at byte 12.
	 */
	public int getDataSize() {
		return dataBytes.length - DataFormat.getValueAsInt(dataBytes, 12);

	}

	// Sort the rows ascending by the given fields
	public boolean sort(LinkedList sorting) {

		// Every key must be a visible element, and all keys must have the same row count as the
		// first, or nothing changes and false is returned. The rows of the contiguous block of
		// ACL-passing columns with that row count around the first key are reordered together,
		// using exchange sorting on the keys in priority order.
		if (sorting == null)
			return false;

		// Check if the field list is okay
		EventElement e = null;
		for (int j = 0; j < sorting.size(); j++) {
			e = (EventElement) getEventElementByName((String) sorting.get(j));
			if (e == null)
				return false;
		}

		int vLines = ((EventElement) getEventElementByName((String) sorting
				.get(0))).getValuesListSize();

		for (int j = 0; j < sorting.size(); j++) {
			e = (EventElement) getEventElementByName((String) sorting.get(j));
			if (e.getValuesListSize() != vLines)
				return false;
		}
		int tmpIndex = getEventElementIndex((String) sorting.get(0));

		// Get the equal field list
		int tmpIndex1 = tmpIndex;
		int tmpIndex2 = tmpIndex;

		int k = getEventElementIndex((String) sorting.get(0));
		// Extends the block leftwards past elements that failed the ACL check. It stops at the
		// first visible element whose row count differs.
		while (k > 0) {
			EventElement elist = (EventElement) getEventDataList().get(
					k - 1);
			if (elist.getAclOk() == false)
				k--;
			else if (elist.getValuesListSize() != vLines)
				break;
			else {
				k--;
				tmpIndex1 = k;
			}
		}

		k = getEventElementIndex((String) sorting.get(0));
		while (k < (getEventDataList().size() - 1)) {

			EventElement elist = (EventElement) getEventDataList().get(
					k + 1);

			if (elist.getAclOk() == false)
				k++;
			else if (elist.getValuesListSize() != vLines)
				break;
			else {
				k++;
				tmpIndex2 = k;
			}
		}

		// Now compare value 0 with 1,2,...,end
		// Now compare value 0+1 with 0+2,0+3,...,end
		// Now compare value 0+i with 0+i+1,0+i+2,...,end
		for (int c = 0; c < vLines - 1; c++) {
			for (int l = c + 1; l < vLines; l++) {
				// Match each entry until an entry is unequal
				String val1 = "", val2 = "";
				criteria: for (int j2 = 0; j2 < sorting.size(); j2++) {
					EventElement elist = (EventElement) getEventElementByName((String) sorting
							.get(j2));
					if (elist.getAclOk() == true) {
						val1 = ((String) elist.getValue(c)).trim();
						val2 = ((String) elist.getValue(l)).trim();

						// The shorter value is left-padded with spaces so that numbers compare by
						// size. For example, "9" against "10" becomes " 9" against "10", and since
						// a space sorts before '1', 9 stays first.
						if (val1.length() < val2.length()) {
							while (val1.length() != val2.length())
								val1 = " " + val1;
						} else {
							while (val1.length() != val2.length())
								val2 = " " + val2;
						}

						// _now_ compare the trimmed values
						int compval = val1.compareTo(val2);

						// A value containing the no-data marker forces "less than", so rows with
						// no data are never swapped on this key.
						if (val1.indexOf("no_data_to_display") != -1
								|| val2.indexOf("no_data_to_display") != -1)
							compval = -1;

						// Found one greater-than, so swap values for whole
						// table
						if (compval > 0) {
							// The swap covers every visible column of the block, so each row stays
							// intact.
							for (int table = tmpIndex1; table <= tmpIndex2; table++) // Swap
							{
								EventElement etable = (EventElement) getEventDataList()
										.get(table);

								if (etable.getAclOk() == true) {
									// Swap ValuesList Elements for both rows
									EventElementData entr = (EventElementData) etable
											.getValuesList().get(c);
									etable.setValueAt(c,
											(EventElementData) etable
													.getValuesList().get(l));
									etable.setValueAt(l, entr);
								}
							}
							break criteria;
						} else if (compval < 0) {
							break criteria;
						} // both equal, so go through complete sorting index
						// field list
					}

				}

			}

		}

		return true;

	}

	/**
	 * Reads the first value of TIME STAMP as "h:m:s" and of DATE STAMP as "d.m.y". The month is
	 * reduced by 1 because GregorianCalendar counts months from zero. A year below 90 gets 2000
	 * added and any other year gets 1900. The result is cached in timeStamp and uses the default
	 * time zone. Unparsable numbers give 0.
	 */
	public long getTimeStamp() {
		
		EventElement timeField = getEventElementByName("TIME STAMP");
		if (timeField == null )
			return 0;
		String time = timeField.getFirst();
		timeField = getEventElementByName("DATE STAMP");
		if (timeField == null )
			return 0;		
		String date = timeField.getFirst();
		
		StringTokenizer timeTokenizer = new StringTokenizer(time, ":");
		try { 
			int hour = Integer.parseInt(timeTokenizer.nextToken());
			int min = Integer.parseInt(timeTokenizer.nextToken());
			int sec = Integer.parseInt(timeTokenizer.nextToken());
			
			StringTokenizer dateTokenizer = new StringTokenizer(date, ".");
			int day = Integer.parseInt(dateTokenizer.nextToken());
			int month = Integer.parseInt(dateTokenizer.nextToken()) -1;
			int year = Integer.parseInt(dateTokenizer.nextToken());
			if (year < 90)
				year += 2000;
			else 
				year += 1900;
			timeStamp = new GregorianCalendar(year, month, day, hour, min, sec).getTimeInMillis();
			return timeStamp;
		} catch (NumberFormatException e) {
			
			
		}
		return 0;
	
	}

	/**
	 * Elements added this way are always marked as passing the ACL check. The list is created on
	 * first use.
	 */
	public void addEventElement(EventElement element) {
		if( eventDataList == null) {
			eventDataList = new LinkedList();
		}
		
		element.setAclOk(true);
		eventDataList.add(element);
	}

	public void setRepeatOffset(int i) {
		repeatOffset = i;
	}

	/**
	 * Used when no ranges exist. 255 renders everything as plain lines, 0 renders everything as a
	 * table, and any other value puts plain lines before a table. The table's offsets start after
	 * the plain text.
	 */
	private String getDataString(LinkedList formattingDataList) {
		String itemString = "";
		String repeatString = "";
		if (eventDataList == null)
			return "";
		if (repeatOffset == 255) {
			itemString = getNonRepeated(0, eventDataList.size() - 1, 0,
					formattingDataList);
		}

		else if (repeatOffset != 0) {
			itemString = getNonRepeated(0, repeatOffset - 1, 0,
					formattingDataList);
			repeatString = getRepeated(repeatOffset, eventDataList.size() - 1,
					itemString.length(), formattingDataList);
		} else {
			repeatString = getRepeated(0, eventDataList.size() - 1, itemString
					.length(), formattingDataList);
		}

		return itemString + repeatString;

	}	
	
	/**
	 * Decodes a section whose layout comes from a sub-descriptor. A length word at position and a
	 * key word after it are read. The key is mapped through the match list to a sub-descriptor
	 * name. Sub-fields are decoded until the section end, and all their "name : value" lines are
	 * stored as one "§"-separated value of this element. The return is always the section end,
	 * however far the decoding got, so the caller continues after the section.
	 */
	private int decodeSubDescriptor(HashMap formats, HashMap units,
			BreakConditionList breakList, int position, int index) {
		EventElement ed = (EventElement) eventDataList.get(index);

		DescriptorElementField desc = (DescriptorElementField) fieldList
		.get(index);
		byte type = desc.getFieldDataType();
		String valueString = new String();

		int dataStart = DataFormat.getValueAsIntMoto(dataBytes,
				28);
		int dataFlags = DataFormat.getValueAsIntMoto(dataBytes,
				36);

		int correction = 0;
		// When the flag word passes this mask test, 8 is subtracted from the section end.
		if ((dataFlags & 0xC0000000) == 0x40000000 && (dataFlags & 0x8000000) != 0)
			correction = 8;

		int length = DataFormat.getValueAsIntMoto(dataBytes, position);
		position += 4;
		// The key word is read without advancing, so the first sub-field starts at the key word.
		int compareIndex = DataFormat.getValueAsIntMoto(dataBytes, position);

		// section end: length rounded up to a multiple of dataStart
		int endValue = ((length+dataStart - 1) / dataStart) * dataStart + position - correction - 16;
		
		boolean[] keepValue = new boolean[1];
		String strValue = MatchList.getMatchListEntry(desc
				.getFieldMatchListTag(), Integer.toString(compareIndex), formats, aclLevels, this, null);
		// When no sub-descriptor name or sub-descriptor is found, the section is skipped and
		// nothing is stored.
		if (strValue == null)
			return endValue;
		
		FieldDescriptor fieldDescriptor = decoder.descriptor.getSubDescriptorByName(strValue);
		if (fieldDescriptor == null)
			return endValue;
		
		StringBuffer multiLine = new StringBuffer();

		LinkedList lst = fieldDescriptor.getValuesList();
		// Names are padded to at least 24 characters, or to the longest sub-field name if that is
		// longer.
		int vMaxdesc = 24;
		for (int z= 0; z<fieldDescriptor.getValuesList().size(); z++) {
			DescriptorElementField desc1 = (DescriptorElementField) lst.get(z);
			if (desc1.getFieldName().length() > vMaxdesc)
				vMaxdesc = desc1.getFieldName().length();
		}
		
		int retPos =  position;
		for (int i = 0; i < lst.size(); i++) {
			if (position >= endValue )
				break;
			
			DescriptorElementField desc1 = (DescriptorElementField) lst.get(i);
			
			int[] values = new int[3];
			// values[2] passes the section start to the formatter for every sub-field.
			values[2] = retPos;

			try {
				values[0] = desc1.getFieldLength();
				strValue = ValueFormatter.formatValueSafe(desc1.getFieldDataType(),
						position, values, dataBytes, desc1.getFieldCategory(),
						decoder);
			} catch (Exception ee) {
			}

			position += values[1];
	
			double val = DataFormat.convertToDouble(strValue);
			strValue = checkValidity(desc1.getFieldValidCrit(), desc1
					.getFieldValidValue(), val, strValue);
			
			// Sub-fields hidden by either ACL check are still decoded above, so the position stays
			// correct, but they are left out of the output.
			if (ed.getAclOk() == false || !AclKeyChecker.contains(desc1.getFieldACL() ,aclLevels))

				continue;

			
			
			String eventName = null;

			if (type == 24)
				storeBinaryData(desc1);

			
			int formattingTag[] = new int[1];
			keepValue = new boolean[1];
			formattingTag[0] = desc1.getFormattingTag();
			keepValue[0] = true;
			String matchedString = strValue;
			matchedString = applyMatchList(strValue, null, desc1
					.getFieldMatchListTag(), formats, formattingTag, keepValue);

			String formattedValue = FieldFormatter.formatValue(formattingTag[0],
					type, matchedString, units);

			// pad the field name to the widest name of the sub descriptor
			eventName = desc1.getFieldName();
			while (eventName.length() < vMaxdesc)
				eventName += " ";

			// Inner multi-values get blanks after each "§" so that later parts line up under the
			// value column.
			if (formattedValue.indexOf("§") != -1) {
				String repString = "§";
				while (repString.length() < vMaxdesc + 4)
					repString += " ";
				
				formattedValue = formattedValue.replaceAll("\\§",repString);
			}

			strValue = eventName + " : " + formattedValue;
			if (!strValue.endsWith("\r\n"))
				strValue = strValue.trim();

			if (keepValue[0] == true && !strValue.isEmpty()) {
				multiLine.append(strValue);
				multiLine.append("§");
			}
		}


		// Exactly one value is added for the section, even when every line was suppressed.
		ed.addToList(multiLine.toString()); 

		return endValue;

	}	


}
