/*
 * One-argument function whose job is picked by the kind given at construction. Kind 7, the only
 * kind built, is the predicate FashionItemStore.updateItems hands to r1.n_2.G: it is true for a
 * stored fashion item whose "id" is in the given set of shared ids, so those items are removed.
 */
package f0;

import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class b_2 implements Function1 {
    /** Selects the job; 7 tests an item against the id set. */
    public final int a;
    /** The operand of the job; for kind 7 the Set of ids. */
    public final Object b;

    /**
     * The function of the given kind over operand.
     */
    public b_2(int kind, Object operand) {
        this.a = kind;
        this.b = operand;
    }

    /**
     * Boolean true when the item, a JSONObject, has an "id" that the set holds; an item without
     * an id is kept.
     */
    @Override
    public final Object invoke(Object item) {
        return ((Set) this.b).contains(((JSONObject) item).optString("id"));
    }
}
