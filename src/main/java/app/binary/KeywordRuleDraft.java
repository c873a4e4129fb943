/*
 * Groups a keyword with the targets and servers it applies to, each kept as an insertion-ordered
 * set. The sets are stored by reference, so later changes by whoever holds them show through this
 * draft.
 */
package app.binary;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class KeywordRuleDraft {
    public final LinkedHashSet servers;
    public final LinkedHashSet targets;
    public final String keyword;

    public KeywordRuleDraft(String keyword, LinkedHashSet targets, LinkedHashSet servers) {
        this.keyword = keyword;
        this.targets = targets;
        this.servers = servers;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeywordRuleDraft)) {
            return false;
        }
        KeywordRuleDraft keywordRuleDraft = (KeywordRuleDraft) other;
        // LinkedHashSet equality ignores order, so drafts with the same members in a different
        // insertion order are equal, and their hashes agree because set hashes also ignore order.
        if (!Intrinsics.areEqual(this.keyword, keywordRuleDraft.keyword) || !this.targets.equals(keywordRuleDraft.targets) || !this.servers.equals(keywordRuleDraft.servers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.servers.hashCode() + ((this.targets.hashCode() + (this.keyword.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "KeywordRuleDraft(keyword=" + this.keyword + ", targets=" + this.targets + ", servers=" + this.servers + ")";
    }
}
