/*
 * Immutable record of one condition result: whether a value matched and the link code that joins
 * it to the next condition.
 */
package town.dataserver.blobdecoder;

class ElementState {
    private boolean state;
    private byte type;
    final EntryTagCollector collector;

    /**
     * The type is the BlobElement link code, which EntryTagCollector.evaluateGroups reads: 5
     * negates the next state, and 3 closes a group.
     */
    public ElementState(EntryTagCollector collector, boolean state, byte type) {
        this.collector = collector;
        this.state = state;
        this.type = type;
    }

    public boolean getState() {
        return state;
    }

    public byte getType() {
        return type;
    }
}
