package town.dataserver.blobdecoder;

import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.BlobDescriptor;
import town.dataserver.blobdecoder.descriptor.BlobElement;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.tools.WildcardMatcher;

/**
 * The Resolver provides logic to find the closest Element for an Event.
 */

public class ElementResolver {

	/**
	 * List that holds the Elements that are the closest match for the event
	 * That happens when a group of descriptors point to the same element.
	 */
	LinkedList candidates;


	/**
	 * This list contains all descriptors that points to elements.
	 */
	private LinkedList descriptors;

	/**
	 * This list contains all possible elements.
	 */
	LinkedList elements;

	/**
	 * This list contains all events that are decoded
	 */
	private LinkedList events;

	/**
	 * List contains the match states of the values of the current descriptor
	 */
	private LinkedList pending = new LinkedList();

	/**
	 * The list contains the ACL keys used to decode the events
	 */
	int[] ACLKeyList;

	/**
	 * The lists and key array are kept as given, not copied, so later changes by the caller show
	 * through here.
	 */
	public ElementResolver(LinkedList pEvents, LinkedList pDescriptors, LinkedList pElements, int[] phACLKeyList) {

		elements = pElements;
		events = pEvents;
		descriptors = pDescriptors;
		ACLKeyList = phACLKeyList;

	}

	/**
	 * This method searches the default Element.
	 * The default element is the element that has no control field set.
	 *
	 * @return default Element or null if not found
	 */
	public DescriptorElement findDefaultElement() {

		if (elements == null) {

			return null;

		}

		for (int i = 0; i < elements.size(); i++) {

			DescriptorElement tElement = (DescriptorElement) elements.get(i);

			// The default element has both no active control field and model tag 0. The first such
			// element in list order wins.
			if ((tElement.getControlFieldActive() == 0)
					&& (tElement.getModelTag() == 0)) {

				return tElement;

			}

		}

		return null;

	}

	/**
	 * This method resolves the correct Element for an event.
	 *
	 * @param pEvent the event to be decoded
	 * @return the Element that describes the event.
	 */
	public DescriptorElement resolveElement(Event pEvent) {

		boolean pResult;
		DescriptorElement tElement = null;


		// Without descriptors there is no fallback to the default element. From here on, elements
		// must be non-null.
		if (descriptors == null) {
			return null;
		}


		/* Shortcut: a single Element without Model entry */
		if (elements.size() == 1) {

			tElement = (DescriptorElement) elements.getFirst();

			// The shortcut applies only when the single element has no model tag. Otherwise the
			// full descriptor evaluation runs.
			if (tElement.getModelTag() == 0) {
				return tElement;
			}


		}

		// Rebuilt on every call and left in the field after return.
		candidates = new LinkedList();

		/* check each descriptor for a match */
		for (int k = 0; k < descriptors.size(); k++) {

			BlobDescriptor tDescriptor = (BlobDescriptor) descriptors.get(k);

			LinkedList lElements = tDescriptor.getValuesList();

			for (int j = 0; j < lElements.size(); j++) {

				BlobElement tBlobElement = (BlobElement) lElements.get(j);
				// A value whose event cannot be found counts as false in its group.
				pResult = false;

				Event tRes;

				/* Get the Event that is the base for the comparision */
				tRes = findEventFor(tBlobElement);

				if (tRes != null) {

					/* Result contains now the matching Event */
					pResult = matchesCondition(tRes, tBlobElement);

				}

				/* Create the Object that contains the match information */
				pending.add(new DescriptorState(this, pResult, tBlobElement.getLink()));

			}

			/* returns the result of the logical check / descriptor group */
			if (hasGroupedMatch()) {

				// Every element whose model tag equals the descriptor's entry tag becomes a
				// candidate. One element can be added several times when several descriptors match
				// it.
				for (int i = 0; i < elements.size(); i++) {

					DescriptorElement tVal = (DescriptorElement) elements.get(i);

					/* get the descriptor from the element list that matches the descriptor of the event */
					if (tVal.getModelTag() == tDescriptor.getHeader().getEntryTag()) {

						candidates.add(tVal);

					}

				}

			}

			/* Clear the group list for reuse */
			pending = new LinkedList();

		}

		/* Pick the right Element from the candiates */
		tElement = null;

		// Fallback order: control-field match among candidates, then the first candidate without a
		// control field, then the default element, then a control-field match over all elements.
		// The result can still be null.
		if (!candidates.isEmpty()) {

			/* check each element for an matching control field */
			tElement = selectElement(candidates, pEvent);


			/* Found an element with and without model tag entry */
			/* none matched: check if there is an element without control field */
			for (int i = 0; tElement == null && i < candidates.size(); i++) {

				DescriptorElement tVal = (DescriptorElement) candidates.get(i);

				if (tVal.getControlFieldActive() == 0) {

					tElement = tVal;
					break;

				}


			}

		}

		/* Process the default element */
		if (tElement == null) {

			/* returns the default element (Element without Control Field set) */
			tElement = findDefaultElement();

		}

		if (tElement == null) {

			/* Check all Elements */
			tElement = selectElement(elements, pEvent);

		}


		return tElement;
	}

	/**
	 * This method tries to find the specified event that should be related with the decoder helptable entry.
	 *
	 * @param pBlobElement the decoder helptable entry
	 * @return the event found in the eventlist or null
	 */
	private Event findEventFor(BlobElement pBlobElement) {

		// A non-empty name takes precedence over the element id. The element number selects the
		// nth occurrence.
		Event tRes = null;

		/* Get the event to be uses for the comparison */
		if (pBlobElement.getBlobElementName().length() != 0) {

			/* Event by name search */
			tRes = findEventByName(pBlobElement.getBlobElementName().trim(), pBlobElement.getElementNumber());

		} else /* Element Search */ {

			/* An element id of 0 is not set */
			if (pBlobElement.getElementId() == 0) {
				// An element id of 0 means unset, so there is nothing to look up.
				return null;
			}

			/* Element by LD_ID search */
			tRes = getEventByIdAndVersion(pBlobElement.getElementId(), pBlobElement.getElementVersion(), pBlobElement.getElementNumber());

		}

		if (tRes == null) {
			return tRes;
		}

		return tRes;

	}

	/**
	 * Walk through all Elements of the array and checks the Element:
	 * 1. decodes all needed elements to compute the result
	 * 2. compute the result, if match -> return element
	 * 3. if no match of the element continue with next one
	 *
	 * @param pElements the list with Elements to be searched
	 * @param pBlobElement    the event which is used to check the conditions
	 * @return the best match or null
	 */
	private DescriptorElement selectElement(LinkedList pElements, Event pEvent) {

		DescriptorElement tElement = null;

		ControlFieldMatcher tMatcher = new ControlFieldMatcher();

		// pElements must not be empty, because getFirst() throws on an empty list. The event gets
		// the first element before any partial decoding.
		pEvent.setDescElement((DescriptorElement) pElements.getFirst());

		for (int i = 0; i < pElements.size(); i++) {

			tElement = (DescriptorElement) pElements.get(i);

			/* Check if the event is already fully decoded */
			if (pEvent.getEventDataList() == null) {

				String tCtrlField;

				tCtrlField = tElement.getControlFieldName();

				// Partial decoding happens only while the event has no data list. Once it is
				// decoded, later elements are matched against the existing data. A blank control
				// field name skips decoding.
				if (tCtrlField.trim().length() != 0) {

					/* Decode all data of the Event until the control field */
					pEvent.decodeEventUntil(tElement.getControlFieldName(), ACLKeyList);

				}

			}

			/* Check if there is a match with current element */
			if (tMatcher.matches(tElement, pEvent)) {

				return tElement;

			}

		}

		return null;

	}

	/**
	 * Compare if there is a match between the compare value
	 * and the event element that needs to be compared
	 *
	 * @param pEvent   the event to be checked
	 * @param pElement the descriptor entry which is the base for the comparision
	 * @return true if there is a match otherwise false
	 */
	private boolean matchesCondition(Event pEvent, BlobElement pElement) {

		// The field number is 1-based, so field number 1 reads value index 0.
		EventElement el = pEvent.getEventElementByName(pElement.getFieldName());

		if (el != null) {

			String val = el.getValue(pElement.getFieldNumber() - 1);

			/* found value, compare current event */
			if (val != null) {

				// Link codes: 0 wildcard, 1 greater, 2 less, 4 greater-or-equal, 5 less-or-equal.
				// Any other code gives false. Comparison is case-insensitive text order, so "9"
				// counts as greater than "10".
				switch (pElement.getLinkExtra()) {

					case 0: {

						/* returns true if the pattern matches */
						return (WildcardMatcher.matches(pElement.getComparePattern(), val));

					}

					case 1: {

						/* greater */
						if (val.compareToIgnoreCase(pElement.getComparePattern()) > 0) {

							return true;

						}

						break;

					}

					case 2: {

						/* less */
						if (val.compareToIgnoreCase(pElement.getComparePattern()) < 0) {

							return true;

						}

						break;

					}

					case 4: {

						/* greater or equal */
						if (val.compareToIgnoreCase(pElement.getComparePattern()) >= 0) {

							return true;

						}

						break;

					}

					case 5: {

						/* less or equal */
						if (val.compareToIgnoreCase(pElement.getComparePattern()) <= 0) {

							return true;

						}

					}
				}
			}
		}

		return false;

	}

	/**
	 * This methods walks through the complete list and checks the pending list.
	 *
	 * @return true if there is a match available otherwise false..
	 */
	private boolean hasGroupedMatch() {

		// An empty state list never matches.
		if (pending.isEmpty()) {

			return false;

		}

		// Type 3 entries close a group, so the group count is one more than this value.
		int numOfAnds = countGroupBreaks();

		/* Evaluate each group */
		return (evaluateGroups(numOfAnds));

	}

	/**
	 * This methods walks through the complete list and checks the pending list.
	 *
	 * @param pLimit the number of groups
	 * @return true if there is a match available otherwise false..
	 */
	private boolean evaluateGroups(int pLimit) {

		// Each state's type says how the next entry joins the running result: 2 is AND, 5 is AND
		// NOT, 3 ends the group. Groups are then ORed. Example: A(true, type 2), B(false, type 3),
		// C(true) gives (A and B) = false, or C = true. Any other type code leaves the result
		// unchanged and the following entry is not folded in.
		boolean[] pResults = new boolean[pLimit + 1];

		/* Initialize the group with the first entry */
		boolean pTotal = (((DescriptorState) pending.get(0)).getState());

		/* Detect that the list has only one entry */
		if (pending.size() == 1) {

			pResults[0] = pTotal;

		}

		byte pType = ((DescriptorState) pending.get(0)).getType();
		int pCurrentGroup = 0;

		for (int i = 1; i < pending.size(); i++) {

			DescriptorState tEntry = (DescriptorState) pending.get(i);

			/* 5: and not */
			if (pType == 5) {

				pTotal &= (!tEntry.getState());

			}

			/* 2: and */
			if (pType == 2) {

				pTotal &= (tEntry.getState());

			}

			/* 3: end of group */
			if (pType == 3) {

				/* A new group starts here */
				pResults[pCurrentGroup] = pTotal;
				pCurrentGroup++;

				if (i < pending.size()) {

					pTotal = (((DescriptorState) pending.get(i)).getState());

				}

			}

			pType = tEntry.getType();

			/* Check if we are at the end of the list */
			if (i == pending.size() - 1) {

				pResults[pCurrentGroup] = pTotal;

			}

		}

		if (pResults.length > 0) {

			pTotal = pResults[0];

		}

		for (int i = 1; i < pResults.length; i++) {

			pTotal |= pResults[i];

		}

		return (pTotal);

	}

	/**
	 * Counts the type 3 entries, which are the group ends in the pending list.
	 */
	private int countGroupBreaks() {

		int pLimit = 0;

		/* count the number of groups */
		for (int i = 0; i < pending.size(); i++) {

			DescriptorState tEntry = (DescriptorState) pending.get(i);

			/* 3 ends a descriptor group */
			if (tEntry.getType() == 3) {
				pLimit++;
			}

		}

		return pLimit;

	}

	/**
	 * @param pName   the name of the Event
	 * @param pNumber the number of the Event
	 * @return the Event that matches the name and or equal to the number.
	 */
	private Event findEventByName(String pName, int pNumber) {

		Event tEvent;

		if (events == null) {
			return null;
		}

		int tCount = 0;

		/* Iterate over all events to find an event by name that matches the criteria */
		for (int i = 0; i < events.size(); i++) {

			tEvent = (Event) events.get(i);

			// Names are compared trimmed and case-insensitive. pNumber is 1-based, so a value of 0
			// or less never matches.
			if (tEvent.getEventName().trim().equalsIgnoreCase(pName.trim())) {

				tCount++;

				if (tCount == pNumber) {
					return tEvent;
				}

			}

		}

		return null;

	}


	/**
	 * This method searches for an event with the specified blobVersion and blobID.
	 *
	 * @param pLD_ID   the BlobID
	 * @param pVersion the BlobVersion
	 * @param pNumber  the number of the event, the nth event.
	 * @return the Event or null
	 */
	private Event getEventByIdAndVersion(int pLD_ID, int pVersion, int pNumber) {

		/* returns the Event with a certain LD_ID and Version */
		for (int i = 0; i < events.size(); i++) {

			// events must not be null here. pNumber is 1-based and the tree index is 0-based, so
			// pNumber 1 looks for tree index 0. The first event that matches wins.
			Event tEvent = (Event) events.get(i);

			/* check the Version, the LD_ID and the tree index */
			if ((tEvent.getBlobID() == pLD_ID) && (tEvent.getBlobVersion() == pVersion) && (tEvent.getEventTreeIndex() == pNumber - 1)) {

				return tEvent;

			}

		}

		return null;

	}

}
