/*
 * Value type of an equipment item's carved rune. No part of its contents is read anywhere, so it
 * keeps none; EquipmentItem only compares, hashes and prints it.
 */
package app.binary;

public final class SlotEntry {
}
