/*
 * Holder for a name, description, count and item list.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class NamedItems {
    public final List items;
    public final String name;
    public final String description;
    public final int count;

    public NamedItems(String name, String description, int count, ArrayList items) {
        // A null name or description is stored as an empty string, so readers never see null
        // there; items is kept as passed.
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        this.count = count;
        this.items = items;
    }
}
