/*
 * Text with a presence flag. A null text is stored as an empty string whatever hasValue says.
 */
package app.binary;

public final class OptionalText {
    public final boolean hasValue;
    public final String text;

    public OptionalText(String text, boolean hasValue) {
        this.hasValue = hasValue;
        this.text = text == null ? "" : text;
    }
}
