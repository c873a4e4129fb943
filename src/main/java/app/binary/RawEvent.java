/*
 * Carries one timestamped event: its kind, user and target ids, damage, skill and buff details,
 * and five flags. The constructor uses a bit mask that replaces chosen arguments with zero, false
 * or an empty string before storing them. equals, hashCode and toString cover every field,
 * including the mutable sequence, so changing sequence after an event is used as a hash key
 * changes its hash.
 */
package app.binary;

import app.util.HashUtils;

public final class RawEvent {
    public final long timestampMs;
    public final int kind;
    public final long userId;
    public final long targetId;
    public final long damage;
    public final String skillName;
    public final long buffKey;
    public final String buffName;
    public final int stack;
    public final boolean crit;
    public final boolean addHit;
    public final boolean power;
    public final boolean fast;
    public final boolean isDot;
    /**
     * The only non-final field; it starts at 0 and takes part in equals, hashCode and toString.
     */
    public long sequence;

    // Bits in mask select the default value for the corresponding optional argument.
    public RawEvent(long timestampMs, int kind, long userId, long targetId, long damage,
                    String skillName, long buffKey, String buffName, int stack,
                    boolean crit, boolean addHit, boolean power, boolean fast, boolean isDot,
                    int mask) {
        // Bit 32 blanks skillName; 4, 8, 16, 64 and 256 zero userId, targetId, damage, buffKey and
        // stack; 512 to 8192 clear crit, addHit, power, fast and isDot. For example, mask 48
        // (32+16) gives an empty skillName and damage 0 and keeps the other arguments.
        String sk = (mask & 32) != 0 ? "" : skillName;
        // Throws NullPointerException when skillName is null and bit 32 is clear.
        sk.getClass();
        long uid = (mask & 4) != 0 ? 0L : userId;
        long tid = (mask & 8) != 0 ? 0L : targetId;
        long dmg = (mask & 16) != 0 ? 0L : damage;
        long bk = (mask & 64) != 0 ? 0L : buffKey;
        int st = (mask & 256) != 0 ? 0 : stack;
        boolean cr = (mask & 512) != 0 ? false : crit;
        boolean ah = (mask & 1024) != 0 ? false : addHit;
        boolean pw = (mask & 2048) != 0 ? false : power;
        boolean fa = (mask & 4096) != 0 ? false : fast;
        boolean dot = (mask & 8192) != 0 ? false : isDot;
        this.timestampMs = timestampMs;
        this.kind = kind;
        this.userId = uid;
        this.targetId = tid;
        this.damage = dmg;
        this.skillName = sk;
        this.buffKey = bk;
        // buffName has no mask bit and is stored exactly as passed.
        this.buffName = buffName;
        this.stack = st;
        this.crit = cr;
        this.addHit = ah;
        this.power = pw;
        this.fast = fa;
        this.isDot = dot;
        this.sequence = 0L;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RawEvent)) return false;
        RawEvent e = (RawEvent) obj;
        // Fields are compared in declaration order, and the first mismatch returns false; sequence
        // is compared last.
        if (this.timestampMs != e.timestampMs) return false;
        if (this.kind != e.kind) return false;
        if (this.userId != e.userId) return false;
        if (this.targetId != e.targetId) return false;
        if (this.damage != e.damage) return false;
        if (!this.skillName.equals(e.skillName)) return false;
        if (this.buffKey != e.buffKey) return false;
        if (!this.buffName.equals(e.buffName)) return false;
        if (this.stack != e.stack) return false;
        if (this.crit != e.crit) return false;
        if (this.addHit != e.addHit) return false;
        if (this.power != e.power) return false;
        if (this.fast != e.fast) return false;
        if (this.isDot != e.isDot) return false;
        return this.sequence == e.sequence;
    }

    @Override
    public final int hashCode() {
        // Starts from the timestamp hash times 31, folds kind, ids, damage, skill name, buffKey
        // and buff name through HashUtils, then adds stack, each boolean hash and finally sequence,
        // with a multiplier of 31 between steps.
        int hash = Long.hashCode(this.timestampMs) * 31;
        int partial = HashUtils.mixString(HashUtils.mixLong(HashUtils.mixString(HashUtils.mixLong(HashUtils.mixLong(
                HashUtils.mixLong(HashUtils.mixInt(this.kind, hash, 31), 31, this.userId), 31, this.targetId), 31,
                this.damage), 31, this.skillName), 31, this.buffKey), 31, this.buffName);
        int withStack = HashUtils.mixInt(this.stack, partial, 31);
        hash = (Boolean.hashCode(this.crit) + withStack) * 31;
        hash = (Boolean.hashCode(this.addHit) + hash) * 31;
        hash = (Boolean.hashCode(this.power) + hash) * 31;
        hash = (Boolean.hashCode(this.fast) + hash) * 31;
        hash = (Boolean.hashCode(this.isDot) + hash) * 31;
        return Long.hashCode(this.sequence) + hash;
    }

    @Override
    public final String toString() {
        long seq = this.sequence;
        StringBuilder sb = new StringBuilder();
        sb.append("RawEvent(timestampMs=").append(this.timestampMs)
                .append(", kind=").append(this.kind)
                .append(", userId=").append(this.userId)
                .append(", targetId=").append(this.targetId)
                .append(", damage=").append(this.damage)
                .append(", skillName=").append(this.skillName)
                .append(", buffKey=").append(this.buffKey)
                .append(", buffName=").append(this.buffName)
                .append(", stack=").append(this.stack)
                .append(", crit=").append(this.crit)
                .append(", addHit=").append(this.addHit)
                .append(", power=").append(this.power)
                .append(", fast=").append(this.fast)
                .append(", isDot=").append(this.isDot)
                .append(", sequence=").append(seq)
                .append(")");
        return sb.toString();
    }
}
