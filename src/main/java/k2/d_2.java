/*
 * Read-only list of a match's group values: index 0 is the whole match and index i group i,
 * with "" for a group that took no part in the match.
 */
package k2;

import java.util.AbstractList;

public final class d_2 extends AbstractList<String> {

    /**
     * The kind given at construction; 0, the group-value list, is the only kind.
     */
    public final int a;

    /**
     * The match the values come from.
     */
    public final e_2 b;

    public d_2(int kind, e_2 match) {
        this.a = kind;
        this.b = match;
    }

    /**
     * The text of group index, or "" when the group did not take part in the match.
     */
    @Override
    public String get(int index) {
        String group = b.a.group(index);
        return group == null ? "" : group;
    }

    /**
     * The number of groups plus one for the whole match.
     */
    @Override
    public int size() {
        return b.a.groupCount() + 1;
    }
}
