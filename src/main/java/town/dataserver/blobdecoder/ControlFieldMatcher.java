package town.dataserver.blobdecoder;

import town.dataserver.blobdecoder.descriptor.DescriptorElement;

/**
 *  This class checks if a given descriptors controlfield compare values
 *  match the values provided in a given event
 */
public class ControlFieldMatcher {


    /**
     * Checks if the descriptor controlfield condition applies to the given event
     * @param desc the descriptor element to test
     * @param e the event element to test
     * @return true if the condition applies false otherwise
     */
    public boolean matches(DescriptorElement desc, Event e) {
        // if control field is deactivated return false
        if ( desc.getControlFieldActive() == 0) {
            // Any value other than 0 counts as active.
            return false;
        }
        // get the event element referenced by controlfield name
        EventElement ceventElem = e.getEventElementByName(desc.getControlFieldName().trim());

        // compare controlfield compare - if matches return true
        if ( ceventElem != null && 
              ceventElem.getFirst().trim().equalsIgnoreCase(desc.getControlFieldCompare().trim())) {
            return true;
        }
        // Also reached when the event has no element with the control field name, so a missing
        // element never matches. The comparison trims both sides and ignores case.
        return false;
    }
}
