/*
 * Filters objects by an id and a name, with kind choosing the rule. Kind 0 accepts a non-null
 * BuffConfig in the same item group as id whose normalized lower-case character name equals name.
 * Every other kind accepts a NamedRecord with exactly that id and name.
 */
package app.binary;

import app.overlay.NamedRecord;

import java.util.function.Predicate;

public final class EntityPredicate implements Predicate {
    public final int kind;
    public final long id;
    public final String name;

    public EntityPredicate(int kind, long id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    @Override
    public final boolean test(Object item) {
        switch (kind) {
            case 0: {
                final BuffConfig config = (BuffConfig) item;
                // name is compared with equals and is not normalized here, so it must already be
                // in the form normalizeLower produces.
                return config != null
                        && AppDataUtils.isSameItemGroup(config.buffId, id)
                        && AppDataUtils.normalizeLower(config.characterName).equals(name);
            }
            default: {
                final NamedRecord record = (NamedRecord) item;
                // name is the receiver of equals, so a null kind simply fails the test.
                return record.id == id && name.equals(record.kind);
            }
        }
    }
}
