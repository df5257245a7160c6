/*
 * Works out which entry tags apply to a blob by testing each descriptor's value conditions against
 * the blob's events, and does all of this eagerly in the constructor. For each BlobDescriptor it
 * finds and, if needed, decodes the event that each BlobElement refers to. It then records a
 * matched or unmatched ElementState carrying the element's link code and folds those states into
 * one verdict. When the verdict is true, it stores the tag from the descriptor header.
 * getEntryTags only reads the collected result.
 */
package town.dataserver.blobdecoder;

import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.BlobDescriptor;
import town.dataserver.blobdecoder.descriptor.BlobElement;
import town.dataserver.tools.WildcardMatcher;

public class EntryTagCollector {
    /**
     * Integer entry tags in descriptor order; a tag is added once for each descriptor whose
     * condition holds, so duplicates are possible.
     */
    private LinkedList entryTags = new LinkedList();
    /**
     * Scratch list holding the states of the descriptor being evaluated; shouldTag and its helpers
     * read it, and it is replaced after each descriptor.
     */
    private LinkedList pendingStates = new LinkedList();
    private LinkedList descriptors;
    private Blob blob;

    public EntryTagCollector(Blob blob, LinkedList descriptors) {
        this.blob = blob;
        this.descriptors = descriptors;
        init();
    }

    /**
     * A null descriptor list leaves entryTags empty, so getEntryTags returns null.
     */
    private void init() {
        if (descriptors == null) {
            return;
        }
        for (int i = 0; i < descriptors.size(); i++) {
            BlobDescriptor d = (BlobDescriptor) descriptors.get(i);
            LinkedList values = d.getValuesList();

            for (int j = 0; j < values.size(); j++) {
                BlobElement e = (BlobElement) values.get(j);
                Event event = getEventForValue(e);
                // A value whose event cannot be found adds no state at all, so it neither
                // satisfies nor fails the descriptor's condition.
                if (event == null) {
                    continue;
                }

                if (matchesValue(event, e)) {
                   pendingStates.add(new ElementState(this, true, e.getLink()));
                } else {
                   pendingStates.add(new ElementState(this, false, e.getLink()));
                }
            }
            // If none of the descriptor's values found an event, pendingStates is empty and
            // shouldTag returns false, so no tag is added.
            if (shouldTag()) {
                entryTags.add(new Integer(d.getHeader().getEntryTag()));
            }
            // A fresh list keeps one descriptor's states from leaking into the next descriptor's
            // evaluation.
            pendingStates = new LinkedList();
        }
    }

    private Event getEventForValue(BlobElement e) {
        Event event = null;

        // A non-empty element name takes precedence over the id; the element number is 1-based and
        // becomes a 0-based index, so number 1 selects index 0.
        if (e.getBlobElementName().length() != 0) {
            event = blob.getEventByNameAndIndex(e.getBlobElementName().trim(), e.getElementNumber() - 1, "event", 0, null);
        } else if (e.getElementId() != 0) {
            event = blob.getEventByIdAndVersion(e.getElementId(), e.getElementVersion(), e.getElementNumber());
        } else {
            return null;
        }

        if (event == null) {
            return event;
        }

        // Events are decoded lazily, and only once, because a decoded event has a non-null data
        // list and skips this step next time.
        if (event.getEventDataList() == null) {
            blob.decoder.decodeEvent(event);
        }

        return event;
    }


    private boolean matchesValue(Event event, BlobElement e) {
        EventElement el = event.getEventElementByName(e.getFieldName());
        if (el != null) {
            // The field number is 1-based as well; field 1 reads value index 0, and a missing
            // field or missing value counts as no match.
            String value = el.getValue(e.getFieldNumber() - 1);
            if (value != null) {
                return WildcardMatcher.matches(e.getComparePattern(), value);
            }
        }
        return false;
    }


    private boolean shouldTag() {
        if (pendingStates.isEmpty()) {
            return false;
        }
        // With one state the link code is ignored and that state's own result is the verdict.
        if (pendingStates.size() < 2) {
            return ((ElementState) pendingStates.getFirst()).getState();
        }

        // With two or more states the result is grouped by the type-3 links, so the group array
        // needs one slot more than the number of closers.
        return evaluateGroups(countGroupEnds());
    }

    /**
     * ANDs the states within each group (a link type of 5 negates the next state,
     * a link type of 3 closes a group) and ORs the group results
     */
    private boolean evaluateGroups(int n) {
        // For example, take the states [true link 5, false link 3, false link 0]. The first gives
        // true. The second is negated because the previous link was 5, so it also gives true, and
        // link 3 stores groups[0]=true. The third gives false and is stored as groups[1]. The
        // verdict is true OR false, which is true.
        boolean result = true;
        boolean[] groups = new boolean[n + 1];
        int i = 0, index = 0;
        byte lastType = 0;

        for (i = 0; i < pendingStates.size(); i++) {
            ElementState state = (ElementState) pendingStates.get(i);
            if (lastType == 5) {
               result &= !state.getState();
            } else {
               result &= state.getState();
            }
            // The link is recorded before the group check, so a type-5 link negates the state that
            // follows it even when that state starts a new group.
            lastType = state.getType();
            if (state.getType() == 3) {
                groups[index++] = result;
                result = true;
            }
            // The running AND of the last, still-open group is stored when the final state has
            // been processed.
            if ( i == pendingStates.size() - 1 ) {
               groups[index] = result;
            }
        }
        result = (groups.length > 0) ? groups[0] : false ;

        for (int k = 1; k < groups.length; k++) {
            result |= groups[k];
        }
        return result;
    }

    /**
     * Counts the type-3 links; evaluateGroups sizes its array to this count plus one.
     */
    private int countGroupEnds() {
        int count = 0;
        for (int i = 0; i < pendingStates.size(); i++) {
            ElementState es = (ElementState) pendingStates.get(i);
            if (es.getType() == 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null rather than an empty array when no descriptor matched; otherwise tags come back
     * in the order they were collected.
     */
    public int[] getEntryTags() {
        if (entryTags.isEmpty()) {
            return null;
        }
        int[] tags = new int[entryTags.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = ((Integer) entryTags.get(i)).intValue();
        }
        return tags;
    }
}
