/*
 * Immutable holder that pairs a boolean outcome with a byte type code and keeps a reference to the
 * ElementResolver that created it.
 */
package town.dataserver.blobdecoder;

class DescriptorState {
    private boolean state;
    private byte type;
    final ElementResolver resolver;

    /**
     * All three fields are set only here; the class has no setters, so an instance never changes
     * after construction.
     */
    public DescriptorState(ElementResolver resolver, boolean state, byte type) {
        this.resolver = resolver;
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
