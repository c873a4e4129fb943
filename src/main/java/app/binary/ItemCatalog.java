/*
 * The six item lookup maps read from one item catalog table, kept together so the loader can
 * publish them in one step. namesById is keyed by Integer item id; the key and value types of the
 * others are those GameDataLoader.parseItemCatalog gives them.
 */
package app.binary;

import java.util.Map;

public final class ItemCatalog {
    /** Item name by Integer item id. */
    public final Map namesById;
    /** Item id by item name. */
    public final Map idsByName;
    /** Item id by alias. */
    public final Map aliases;
    /** Category by Integer item id. */
    public final Map categories;
    /** Grade by Integer item id. */
    public final Map grades;
    /** Item id by search term. */
    public final Map searchIndex;

    /** Keeps the six maps as given, in field order. */
    public ItemCatalog(Map namesById, Map idsByName, Map aliases, Map categories, Map grades, Map searchIndex) {
        this.namesById = namesById;
        this.idsByName = idsByName;
        this.aliases = aliases;
        this.categories = categories;
        this.grades = grades;
        this.searchIndex = searchIndex;
    }
}
