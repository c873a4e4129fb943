/*
 * Immutable value for one row of a buff monitor. It holds the buff id, display texts, a progress
 * fraction, active and cooldown flags, a color, a sort order, a last-seen timestamp, a
 * registration flag and the owning character name. equals and hashCode take in all thirteen
 * fields. So a change in any text, in progress or even in lastSeenMs makes two rows unequal.
 */
package app.binary;

import app.util.HashUtils;

import kotlin.jvm.internal.Intrinsics;

public final class BuffMonitorRow {

    public final double progress;
    public final long buffId;
    public final long lastSeenMs;
    public final boolean registered;
    public final String name;
    public final String stackText;
    public final String stackCountText;
    public final String remainingText;
    public final boolean isActive;
    public final boolean isCooldown;
    public final String colorHex;
    public final int order;
    public final String characterName;

    public BuffMonitorRow(long buffId, String name, String stackText, String stackCountText, String remainingText, double progress, boolean isActive, boolean isCooldown, String colorHex, int order, long lastSeenMs, boolean registered, String characterName) {
        this.buffId = buffId;
        this.name = name;
        this.stackText = stackText;
        this.stackCountText = stackCountText;
        this.remainingText = remainingText;
        this.progress = progress;
        this.isActive = isActive;
        this.isCooldown = isCooldown;
        this.colorHex = colorHex;
        this.order = order;
        this.lastSeenMs = lastSeenMs;
        this.registered = registered;
        this.characterName = characterName;
    }

    @Override
    public final boolean equals(Object other) {
        // When other is this same instance, every check is skipped and control falls through to
        // the final return true.
        if (this != other) {
            if (!(other instanceof BuffMonitorRow)) {
                return false;
            }
            BuffMonitorRow row = (BuffMonitorRow) other;
            if (this.buffId != row.buffId) {
                return false;
            }
            // name, stackText, stackCountText, remainingText and colorHex are dereferenced
            // directly, so each must be non-null here. characterName alone is compared through
            // Intrinsics.areEqual.
            if (!this.name.equals(row.name)) {
                return false;
            }
            if (!this.stackText.equals(row.stackText)) {
                return false;
            }
            if (!this.stackCountText.equals(row.stackCountText)) {
                return false;
            }
            if (!this.remainingText.equals(row.remainingText)) {
                return false;
            }
            // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from
            // -0.0. This keeps equals consistent with Double.hashCode.
            if (Double.compare(this.progress, row.progress) != 0) {
                return false;
            }
            if (this.isActive != row.isActive) {
                return false;
            }
            if (this.isCooldown != row.isCooldown) {
                return false;
            }
            if (!this.colorHex.equals(row.colorHex)) {
                return false;
            }
            if (this.order != row.order) {
                return false;
            }
            if (this.lastSeenMs != row.lastSeenMs) {
                return false;
            }
            if (this.registered != row.registered) {
                return false;
            }
            if (!Intrinsics.areEqual(this.characterName, row.characterName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order that equals checks them, each step using multiplier
        // 31. The nested HashUtils calls handle buffId through remainingText.
        int hash = HashUtils.mixString(HashUtils.mixString(HashUtils.mixString(HashUtils.mixString(Long.hashCode(this.buffId) * 31, 31, this.name), 31, this.stackText), 31, this.stackCountText), 31, this.remainingText);
        int result = (Double.hashCode(this.progress) + hash) * 31;
        result = (Boolean.hashCode(this.isActive) + result) * 31;
        result = HashUtils.mixString((Boolean.hashCode(this.isCooldown) + result) * 31, 31, this.colorHex);
        result = HashUtils.mixLong(HashUtils.mixInt(this.order, result, 31), 31, this.lastSeenMs);
        result = (Boolean.hashCode(this.registered) + result) * 31;
        return HashUtils.mixString(result, 1, this.characterName);
    }

    @Override
    public final String toString() {
        // Lists every field in the order equals compares them.
        return "BuffMonitorRow(buffId=" + this.buffId + ", name=" + this.name + ", stackText=" + this.stackText + ", stackCountText=" + this.stackCountText + ", remainingText=" + this.remainingText + ", progress=" + this.progress + ", isActive=" + this.isActive + ", isCooldown=" + this.isCooldown + ", colorHex=" + this.colorHex + ", order=" + this.order + ", lastSeenMs=" + this.lastSeenMs + ", registered=" + this.registered + ", characterName=" + this.characterName + ")";
    }
}
