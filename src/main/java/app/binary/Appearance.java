/*
 * Holds a name with its wire and rendered strings, plus two JSON objects, updates and
 * renderedUpdates, which the constructor always creates empty. The fields are final, so any later
 * changes go into those same JSON objects rather than replacing them.
 */
package app.binary;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Appearance {
    public final JSONObject renderedUpdates;
    public final String rendered;
    public final String name;
    public final String wire;
    public final JSONObject updates;

    public Appearance(String name, String wire, String rendered) {
        this.name = name;
        this.wire = wire;
        this.rendered = rendered;
        this.updates = new JSONObject();
        this.renderedUpdates = new JSONObject();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Appearance)) {
            return false;
        }
        Appearance appearance = (Appearance) other;
        // All five fields take part in equality, the same set that hashCode and toString cover.
        if (!Intrinsics.areEqual(this.name, appearance.name) || !Intrinsics.areEqual(this.wire, appearance.wire) || !Intrinsics.areEqual(this.rendered, appearance.rendered) || !Intrinsics.areEqual(this.updates, appearance.updates) || !Intrinsics.areEqual(this.renderedUpdates, appearance.renderedUpdates)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // name, wire and rendered have hashCode called on them directly, so all three must be
        // non-null before an instance is hashed.
        return this.renderedUpdates.hashCode() + ((this.updates.hashCode() + app.util.HashUtils.mixString(app.util.HashUtils.mixString(this.name.hashCode() * 31, 31, this.wire), 31, this.rendered)) * 31);
    }

    @Override
    public final String toString() {
        return "Appearance(name=" + this.name + ", wire=" + this.wire + ", rendered=" + this.rendered + ", updates=" + this.updates + ", renderedUpdates=" + this.renderedUpdates + ")";
    }
}
