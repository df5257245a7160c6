package town.dataserver.blobdecoder;

import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.BreakCondition;

/**
 * The descriptor's break conditions, found by their entry tag.
 */
public class BreakConditionList {
	private LinkedList conditions;

	public BreakConditionList(LinkedList conditions) {
		this.conditions = conditions;
	}

	/** The condition with this tag; null for tag 0 and unknown tags. */
	public BreakCondition getCondition(int tag) {
		// Tag 0 means no condition, so the scan is skipped. A null list finds nothing, and when
		// tags repeat the first match wins.
		for (int i = 0; tag != 0 && conditions != null && i < conditions.size(); i++) {
			if (((BreakCondition) conditions.get(i)).getEntryTag() == tag)
				return (BreakCondition) conditions.get(i);
		}
		return null;
	}
}
