package town.dataserver.blobdecoder;

import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.FormatDescriptor;
import town.dataserver.blobdecoder.descriptor.FormatterValues;

/**
 * The FieldFormatter provides specific formatting capabilities for field names and values.
 */

public class FieldFormatter {
	public static String MODULE_NAME = "FieldFormatter";

	public final static int MATCH_EQUAL = 0;    /* ==, match equal */
	public final static int MATCH_BETWEEN = 1;  /* </>, match between  */
	public final static int MATCH_ANY = 2;      /* any match */
	public final static int MATCH_LESS = 3;     /* <, match less */
	public final static int MATCH_GREATER = 4;  /* >, match greater */
	public final static int MATCH_DEFAULT = 5;  /* default */

	/**
	 * This method tries to find the correct values string for the field value.
	 *
	 * @param pFieldID     the field-Id to search for
	 * @param pFieldValue  the current field-value to seach for
	 * @param pDescriptor a HashMap that contains all descriptors.
	 * @return an Values object or an empty Values object if nothing is found
	 */
	public static FormatterValues findValue(int pFieldID, String pFieldValue, HashMap pDescriptor) {

		// Field id 0 means no field. An empty FormatterValues is returned rather than null.
		if ((pDescriptor == null) || (pFieldID == 0)) {

			/* No descriptor found */
			return new FormatterValues();

		}

		// Keys must be Integer objects; a map keyed by other types never matches.
		FormatDescriptor desc = (FormatDescriptor) pDescriptor.get(new Integer(pFieldID));

		if (desc == null) {

			/* No descriptor found */
			return new FormatterValues();

		}

		try {

			// A trailing "h" marks hex, so "1Fh" becomes "31". If parsing fails, the value is kept
			// as it was. pFieldValue must not be null.
			if (pFieldValue.toLowerCase().endsWith("h")) {

				int lEndPos = 0;

				lEndPos = pFieldValue.toLowerCase().indexOf("h");

				pFieldValue = Long.toString(Long.parseLong(pFieldValue.substring(0, lEndPos), 16));

			}

		} catch (NumberFormatException e) {

		}

		LinkedList lValues = desc.getValuesList();

		if (lValues != null) {

			// The first matching entry wins, so order matters. ANY and DEFAULT match
			// unconditionally, so entries after them are never reached.
			for (int i = 0; i < lValues.size(); i++) {

				/* Check each element of the descriptor */
				FormatterValues lElement = (FormatterValues) lValues.get(i);

				/* Check if the value is within the range */
				switch (lElement.getType()) {

					case MATCH_EQUAL: {

						// This is an exact text match after trimming, so "10" and "10.0" differ.
						if (pFieldValue.trim().compareTo(lElement.getValue().trim()) == 0) {

							return lElement;

						}

					}
					break;


					case MATCH_BETWEEN: {

						/* Check if the value is within the range */
						if ((compare(pFieldValue, lElement.getValue()) > 0)
								&& (compare(pFieldValue, lElement.getValue2()) < 0)) {

							return lElement;

						}

					}
					break;

					case MATCH_LESS: {

						/* Check if the value is within the range */
						if (compare(pFieldValue, lElement.getValue()) < 0) {

							return lElement;

						}

					}
					break;

					case MATCH_GREATER: {

						/* Check if the value is within the range */
						if (compare(pFieldValue, lElement.getValue()) > 0) {

							return lElement;

						}

					}
					break;

					case MATCH_ANY: {

						return lElement;

					}

					case MATCH_DEFAULT: {

						return lElement;

					}

				}

			}

		}

		return new FormatterValues();

	}

	/** Compares two values as numbers where both are numbers, else as text. */
	private static int compare(String pValue, String pLimit) {
		try {
			// Numeric comparison applies when both sides parse, so "9" < "10". Otherwise text
			// order applies, where "9" > "10".
			return Double.compare(Double.parseDouble(pValue.trim()), Double.parseDouble(pLimit.trim()));
		} catch (NumberFormatException e) {
			return pValue.trim().compareTo(pLimit.trim());
		}
	}

	/**
	 * This method formats a value according to the descriptor informations
	 *
	 * @param pFieldID     the field-id that identifies the field name
	 * @param pFieldType   the field type which allows to modify and check the format
	 * @param pFieldValue  the field value that should be formatted
	 * @param pDescriptor the descriptor to be used
	 * @return the value a formated string
	 */
	public static String formatValue(int pFieldID, int pFieldType, String pFieldValue, HashMap pDescriptor) {

		// The value is returned unchanged when there is no descriptor or the field id is 0.
		if ((pDescriptor == null) || (pFieldID == 0)) {

			return pFieldValue;

		}

		FormatDescriptor desc = (FormatDescriptor) pDescriptor.get(new Integer(pFieldID));

		if (desc == null) {

			return pFieldValue;

		}

		/* Check if the decimal value (field types 12 and 13) is being truncated or appended */
		if ((pFieldType == 12) || (pFieldType == 13)) {

			int pos = pFieldValue.lastIndexOf(".");

			/* Adjust the length according the descriptor informations */
			if (desc.getSizeField() > 0) {

				/* Check if it should be truncated */
				if ((pos > 0) && ((pFieldValue.length() - pos) > desc.getSizeField())) {

					pFieldValue = pFieldValue.substring(0, pos + 1 + desc.getSizeField());

				}

				/* Check it should be expanded */
				if (pos < 0) {
					pos = pFieldValue.length();
					pFieldValue += ".";
				}
				while ((pFieldValue.length() - pos - 1) < desc.getSizeField()) {

					pFieldValue += "0";

				}

			} else /* Truncate the postdecimal */ {

				if (pos > 0) {

					pFieldValue = pFieldValue.substring(0, pos);

				}

			}

		}

		if (desc.getPrefix().length() > 0) {

			/* Add the prefix */
			pFieldValue = desc.getPrefix() + pFieldValue;

		}

		if (desc.getSuffix().length() > 0) {

			/* Add the suffix */
			pFieldValue = pFieldValue.trim() + desc.getSuffix();

		}

		/* Check if the cut string option is active */
		if (desc.isEnabled() && (pFieldValue.length() > desc.getFlags())) {

			pFieldValue = pFieldValue.substring(0, desc.getFlags());

		}

		return pFieldValue;

	}


}
