/*
 * Immutable view of one character. It combines key, id, account code, server name and character
 * index with a JSON node, metadata, and maps of tasks and barters. equals compares all nine fields
 * and hashCode folds them in the same order, so the two must change together.
 */
package app.binary;

import app.util.HashUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class CharacterProjection {
    public final String key;
    public final String id;
    public final String accountCodeHex;
    public final String serverName;
    public final int characterIndex;
    /**
     * JSONObject does not override equals or hashCode, so two projections match only when they
     * hold the same node and metadata instances, not merely equal content.
     */
    public final JSONObject node;
    public final JSONObject metadata;
    public final LinkedHashMap tasks;
    public final LinkedHashMap barters;

    public CharacterProjection(String key, String id, String accountCodeHex, String serverName, int characterIndex,
            JSONObject node, JSONObject metadata, LinkedHashMap tasks, LinkedHashMap barters) {
        this.key = key;
        this.id = id;
        this.accountCodeHex = accountCodeHex;
        this.serverName = serverName;
        this.characterIndex = characterIndex;
        this.node = node;
        this.metadata = metadata;
        this.tasks = tasks;
        this.barters = barters;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CharacterProjection) {
                CharacterProjection characterProjection = (CharacterProjection) obj;
                // Only serverName goes through Intrinsics.areEqual; key, id and accountCodeHex are
                // dereferenced directly, so those three must be non-null.
                if (this.key.equals(characterProjection.key) && this.id.equals(characterProjection.id) && this.accountCodeHex.equals(characterProjection.accountCodeHex) && Intrinsics.areEqual(this.serverName, characterProjection.serverName) && this.characterIndex == characterProjection.characterIndex && this.node.equals(characterProjection.node) && this.metadata.equals(characterProjection.metadata) && this.tasks.equals(characterProjection.tasks) && this.barters.equals(characterProjection.barters)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The four strings are chained through HashUtils.mixString starting from key, then the
        // index is mixed in, then the JSON and map hashes are added with a factor of 31 between
        // each.
        int i_3 = HashUtils.mixString(HashUtils.mixString(HashUtils.mixString(key.hashCode() * 31, 31, id), 31,
                accountCodeHex), 31, serverName);
        int i_4 = HashUtils.mixInt(characterIndex, i_3, 31);
        int i_5 = (node.hashCode() + i_4) * 31;
        int i_6 = (metadata.hashCode() + i_5) * 31;
        int i_7 = (tasks.hashCode() + i_6) * 31;
        return barters.hashCode() + i_7;
    }

    @Override
    public final String toString() {
        return "CharacterProjection(key=" + key + ", id=" + id + ", accountCodeHex=" + accountCodeHex
                + ", serverName=" + serverName + ", characterIndex=" + characterIndex + ", node=" + node
                + ", metadata=" + metadata + ", tasks=" + tasks + ", barters=" + barters + ")";
    }
}
