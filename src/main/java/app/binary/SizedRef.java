/*
 * Value type of an equipment item's enchant and amplify slots. No part of its contents is read
 * anywhere, so it keeps none; EquipmentItem only compares, hashes and prints it.
 */
package app.binary;

public final class SizedRef {
}
