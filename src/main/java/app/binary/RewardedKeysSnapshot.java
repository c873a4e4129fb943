/*
 * Pairs a set of rewarded keys with a consumed count as a value object, comparing, hashing and
 * printing both fields. Its layout matches RewardedKeysState, but the two never compare equal,
 * because each equals checks its own class.
 */
package app.binary;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;


public final class RewardedKeysSnapshot {
  public final Set rewardedKeys;

  public final int consumed;

  public RewardedKeysSnapshot(LinkedHashSet rewardedKeys, int consumed) {
    this.rewardedKeys = rewardedKeys;
    this.consumed = consumed;
  }

  public final int getConsumed() {
    return consumed;
  }

  public final Set getRewardedKeys() {
    return rewardedKeys;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof RewardedKeysSnapshot)) return false;
    RewardedKeysSnapshot snapshot = (RewardedKeysSnapshot) obj;
    // The set goes through Intrinsics.areEqual and the count is compared by value.
    if (!Intrinsics.areEqual(this.rewardedKeys, snapshot.rewardedKeys)) return false;
    return this.consumed == snapshot.consumed;
  }

  @Override
  public final int hashCode() {
    // A null set hashes as 0, so a null set with consumed 3 hashes to 3.
    return (((this.rewardedKeys == null ? 0 : this.rewardedKeys.hashCode()) * 31) + Integer.hashCode(this.consumed));
  }

  @Override
  public final String toString() {
    return "P39(rewardedKeys=" + this.rewardedKeys + ", consumed=" + this.consumed + ")";
  }
}
