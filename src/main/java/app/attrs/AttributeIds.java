/*
 * Holds one shared static table of twelve integer attribute ids, listed in ascending order; the
 * abstract class exists only to hold it.
 */
package app.attrs;

public abstract class AttributeIds {
    // This is an attribute id array.
	public static final int[] attributeIds = {
        0x010100C4,
        0x010100EB,
        0x010100F1,
        0x7F0301B9,
        0x7F0301BA,
        0x7F0301BB,
        0x7F0301BC,
        0x7F0301BD,
        0x7F03024D,
        0x7F030363,
        0x7F030399,
        0x7F03039F
    };
}
