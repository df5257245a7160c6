/*
 * Turns a raw field value into display text using numbered match lists, each holding value entries
 * with an entry type, mask, ACL key and field formatting tag. getMatchListEntry parses the value
 * as decimal, or as hex when it ends in "h". It compares it with the entries by exact or masked
 * value and falls back to the first default-type entry, blanking the text when the chosen ACL key
 * is not in acls. Along the way it writes formatting tags into event.repeatIndex or the caller's
 * array and clears event.repeatFlag for keys outside event.aclLevels. String-ACL lists go to
 * getStringAclMatch, which matches by description text instead.
 */
package town.dataserver.blobdecoder;

import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.MatchListEntry;
import town.dataserver.blobdecoder.descriptor.MatchListValues;
import town.dataserver.tools.AclKeyChecker;

public class MatchList {

    public static String MODULE_NAME = "Match";
    /**
     * Entry type codes; isMasked, isDefaultEntryType and isDisplay group them into masked,
     * fallback and display families.
     */
    public static final byte ENTRY_TYPE_NOT_SET = (byte) -1;
    public static final byte STANDARD = (byte) 0;
    public static final byte STANDARD_MASK = (byte) 1;
    public static final byte DEFAULT = (byte) 2;
    public static final byte DEFAULT_MASK = (byte) 3;
    public static final byte DEFAULT_DISPLAY = (byte) 4;
    public static final byte DEFAULT_DISPLAY_MASK = (byte) 5;
    public static final byte STRING_ACL_VALIDITY = (byte) 6;
    public static final byte DISPLAY_MASKED = (byte) 7;

    /**
     * Returns null when matchLists, the list for matchlistNumber, acls or the list's values are
     * null; otherwise returns text, which is empty when no entry or default passes the ACL check.
     * fieldFormattingTag is an output: slot 0 receives a nonzero tag when the header does not
     * apply tags to all columns.
     */
    public static String getMatchListEntry(int matchlistNumber,
                                           String value,
                                           HashMap matchLists,
                                           int[] acls,
                                           Event event,
                                           int[] fieldFormattingTag) {
        if (matchLists == null) {
            return null;
        }

        int internalFieldFormattingTag = 0;

        // 0xFF remains the key tested against event.aclLevels at the end when neither an entry nor
        // a default matched.
        int currentACLKey = 0xFF;
        int isHex = 0;
        MatchListEntry thisMatchList = (MatchListEntry) matchLists.get(new Integer(matchlistNumber));

        if (thisMatchList == null) {
            return null;
        }

        if (acls == null) {
            return null;
        }

        if (thisMatchList.getMatchListHeader().isStringACLMatchList) {
            return getStringAclMatch(thisMatchList, value, event);

        }

        StringBuffer returnString = new StringBuffer();
        long intVal = -1;
        try {
            // "1Fh" parses base 16 to 31 and sets isHex, which later selects hex output; "31"
            // parses base 10 to 31. Unparsable text leaves intVal at -1.
            if (value.toLowerCase().endsWith("h")) {
                intVal = Long.parseLong(value.substring(0, value.toLowerCase().indexOf("h")), 16);
                isHex = 1;
            } else {
                intVal = Long.parseLong(value, 10);
            }
        } catch (NumberFormatException nfe) {
            // an unparsable value keeps -1
        }

        StringBuffer valueString = new StringBuffer();
        MatchListValues defaultEntry = null;
        LinkedList lv = thisMatchList.getValuesList();

        if (lv != null) {
            defaultEntry = getDefaultEntry(lv);
            // Masked entries never break the loop, so every masked hit is appended, separated by
            // "§"; an exact-value hit appends and stops at the first match.
            for (int j = 0; j < lv.size(); j++) {

                MatchListValues mlv = (MatchListValues) lv.get(j);
                if (isMasked(mlv.getEntryType())) {
                    long valueMask = mlv.getValueMask();
                    // A negative mask or value is read as an unsigned 32-bit pattern, so -16
                    // becomes 0xFFFFFFF0 before the AND.
                    if (valueMask < 0) {
                        valueMask = valueMask + 0x100000000l;
                    }


                    long lvalue = mlv.getValue();

                    if (lvalue < 0) {
                        lvalue = lvalue + 0x100000000l;
                    }

                    long masked = intVal & valueMask;

                    // DISPLAY_MASKED entries always append, whether or not masked equals the entry
                    // value. Example: mask 0x0F0 and value 0x1A5 give masked 0x0A0; mask bits 4 to
                    // 7 map to bits 0 to 3, so bits 5 and 7 become bits 1 and 3 and mv is 10,
                    // shown as "desc 10", or "desc a" for hex input.
                    if (mlv.getEntryType() == MatchList.DISPLAY_MASKED) {
                        // pack the bits selected by the mask into a contiguous number
                        long x = 1L;
                        long mv = 0L;
                        int n = 0;
                        for (int k = 0; k < 64; ++k) {
                            if ((valueMask & x) != 0) {
                                if ((masked & x) != 0) {
                                    mv |= 1L << n;
                                }
                                ++n;
                            }
                            x <<= 1;
                        }

                        currentACLKey = mlv.getAcl();
                        if (thisMatchList.getMatchListHeader().isFieldFormattingValidForAllColumns()) {
                            event.repeatIndex = mlv.getFieldFormattingTag();
                        } else {
                            internalFieldFormattingTag = mlv.getFieldFormattingTag();
                        }

                        if (valueString.length() != 0) {
                            valueString.append("§");
                        }
                        if (isHex == 0) {
                            valueString.append(mlv.getValueDescription() + " " + Long.toString(mv));

                        } else {
                            valueString.append(mlv.getValueDescription() + " " + Long.toHexString(mv));
                        }


                    } else if (masked == lvalue && !isDefaultEntryType(mlv.getEntryType())) {

                        currentACLKey = mlv.getAcl();

                        if (thisMatchList.getMatchListHeader().isFieldFormattingValidForAllColumns()) {
                            event.repeatIndex = mlv.getFieldFormattingTag();
                        } else {
                            internalFieldFormattingTag = mlv.getFieldFormattingTag();
                        }

                        if (valueString.length() != 0) {
                            valueString.append("§");
                        }
                        valueString.append(mlv.getValueDescription());

                    }
                } else {

                    long fragvalue = mlv.getValue();
                    // A negative stored value also matches its unsigned 8-, 16- or 32-bit form: -1
                    // matches 255, 65535 or 4294967295.
                    if ((intVal == fragvalue) ||
                            (fragvalue < 0 && intVal == (fragvalue + 0x100000000l)) ||
                            (fragvalue < 0 && intVal == (fragvalue + 0x10000)) ||
                            (fragvalue < 0 && intVal == (fragvalue + 0x100))) {
                        valueString.append(mlv.getValueDescription());
                        currentACLKey = mlv.getAcl();

                        if (thisMatchList.getMatchListHeader().isFieldFormattingValidForAllColumns()) {
                            event.repeatIndex = mlv.getFieldFormattingTag();
                        } else {
                            internalFieldFormattingTag = mlv.getFieldFormattingTag();
                        }
                        break;
                    }
                }
            }

            // A matched entry whose ACL key is not in acls is discarded here, so the default entry
            // below may take its place.
            if (!AclKeyChecker.contains(currentACLKey, acls)) {
                valueString = new StringBuffer();

            }

            // The default description is trimmed; display-type defaults then add the value, the
            // masked form after a space and the unmasked form appended straight after the
            // description.
            if (valueString.length() == 0 && defaultEntry != null) {
                valueString.append(defaultEntry.getValueDescription().trim());
                currentACLKey = defaultEntry.getAcl();

                if (thisMatchList.getMatchListHeader().isFieldFormattingValidForAllColumns() && event != null) {
                    event.repeatIndex = defaultEntry.getFieldFormattingTag();
                } else {
                    internalFieldFormattingTag = defaultEntry.getFieldFormattingTag();
                }

                if (MatchList.isDisplay(defaultEntry.getEntryType())) {

                    if (isMasked(defaultEntry.getEntryType())) {
                        if (value.toLowerCase().endsWith("h")) {
                            valueString.append(" " + Long.toHexString(intVal & defaultEntry.getValueMask()));
                        } else {
                            valueString.append(" " + (intVal & defaultEntry.getValueMask()));

                        }
                    } else {
                        valueString.append(value);
                    }

                }
            }

            // Repeats the ACL check, now for the default entry's key.
            if (!AclKeyChecker.contains(currentACLKey, acls)) {
                valueString = new StringBuffer();
            }

            // repeatFlag is only cleared, never set, and only when the list header enables ACLs.
            if (event != null && thisMatchList.getMatchListHeader().getAclEnabled() && !AclKeyChecker.contains(currentACLKey, event.aclLevels)) {
                event.repeatFlag = Boolean.FALSE;
            }
            // A tag of 0 means none, so slot 0 keeps the caller's value in that case.
            if (fieldFormattingTag != null && fieldFormattingTag.length > 0 && internalFieldFormattingTag != 0) {
                fieldFormattingTag[0] = internalFieldFormattingTag;
            }
            returnString.append(valueString);
            return returnString.toString();

        }
        return null;
    }

    /**
     * Always returns the value unchanged; its effect is on event. A default entry whose ACL
     * appears in event.aclLevels returns at once with repeatFlag untouched. Otherwise repeatFlag
     * is cleared when no description equals the value ignoring case, or when ACLs are enabled and
     * the matching entry's key is not in event.aclLevels.
     */
    private static String getStringAclMatch(MatchListEntry thisMatchList,
                                            String value,
                                            Event event) {
        StringBuffer returnString = new StringBuffer();
        LinkedList lv = thisMatchList.getValuesList();
        MatchListValues defaultEntry = getDefaultEntry(lv);
        boolean matchDisplay = false;

        int[] aclLevels = event.aclLevels;

        for (int i = 0; defaultEntry != null && i < aclLevels.length; i++) {
            if (aclLevels[i] == defaultEntry.getAcl()) {
                returnString.append(value);
                return returnString.toString();
            }
        }

        if (lv != null) {
            for (int j = 0; j < lv.size(); j++) {
                MatchListValues mlv = (MatchListValues) lv.get(j);
                if (value.equalsIgnoreCase(mlv.getValueDescription())) {
                    // Unlike the numeric path, no tag is written when the header does not apply
                    // tags to all columns.
                    if (thisMatchList.getMatchListHeader().isFieldFormattingValidForAllColumns()) {
                        event.repeatIndex = mlv.getFieldFormattingTag();
                    }
                    matchDisplay = true;
                    if (event != null && thisMatchList.getMatchListHeader().getAclEnabled() && !AclKeyChecker.contains(mlv.getAcl(), event.aclLevels)) {
                        event.repeatFlag = Boolean.FALSE;
                    }
                    break;
                }
            }
        } else {
            event.repeatFlag = Boolean.FALSE;
        }

        if (!matchDisplay) {
            event.repeatFlag = Boolean.FALSE;

        }

        returnString.append(value);
        return returnString.toString();
    }

    /**
     * True for the four types that carry a mask; the numeric path then compares masked bits
     * instead of whole values.
     */
    public static boolean isMasked(int thisEntryType) {
        if (thisEntryType == STANDARD_MASK || thisEntryType == DEFAULT_MASK || thisEntryType == DEFAULT_DISPLAY_MASK || thisEntryType == DISPLAY_MASKED) {
            return true;
        }
        return false;
    }

    /**
     * Identifies the fallback entry types that getDefaultEntry picks out and the numeric path
     * skips while matching.
     */
    private static boolean isDefaultEntryType(int entryType) {
        if (entryType == DEFAULT || entryType == DEFAULT_MASK || entryType == DEFAULT_DISPLAY || entryType == DEFAULT_DISPLAY_MASK) {
            return true;
        }
        return false;
    }

    /**
     * Display types add the value itself to the description, as a packed field for DISPLAY_MASKED
     * or after the default text.
     */
    public static boolean isDisplay(int thisEntryType) {
        if (thisEntryType == DEFAULT_DISPLAY || thisEntryType == DEFAULT_DISPLAY_MASK || thisEntryType == DISPLAY_MASKED) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first default-type entry in list order, or null when none exists.
     */
    public static MatchListValues getDefaultEntry(LinkedList lv) {
        for (int j = 0; j < lv.size(); j++) {
            MatchListValues mlv = (MatchListValues) lv.get(j);
            if (isDefaultEntryType(mlv.getEntryType())) {
                return mlv;
            }
        }
        return null;
    }
}
