/*
 * Bundles a text with two lists. The text is trimmed during construction, so passing a null text
 * throws NullPointerException.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class NamedLists {
    public final String text;
    public final List names;
    public final List values;

    public NamedLists(String text, ArrayList names, ArrayList values) {
        this.text = text.trim();
        this.names = names;
        this.values = values;
    }
}
