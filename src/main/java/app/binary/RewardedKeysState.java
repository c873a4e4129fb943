/*
 * Pairs a set of rewarded keys with a consumed count as a value object. Equality, hash and text
 * form all use both fields.
 */
package app.binary;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;


public final class RewardedKeysState {
  public final Set rewardedKeys;

  public final int consumed;

  public RewardedKeysState(LinkedHashSet rewardedKeys, int consumed) {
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
    if (!(obj instanceof RewardedKeysState)) return false;
    RewardedKeysState state = (RewardedKeysState) obj;
    // Compares the set through Intrinsics.areEqual and the count by value, so two states match only
    // when both agree.
    if (!Intrinsics.areEqual(this.rewardedKeys, state.rewardedKeys)) return false;
    return this.consumed == state.consumed;
  }

  @Override
  public final int hashCode() {
    // The set's hash is multiplied by 31 and the count added, with a null set counting as 0; an
    // empty set with consumed 5 gives 5.
    return (((this.rewardedKeys == null ? 0 : this.rewardedKeys.hashCode()) * 31) + Integer.hashCode(this.consumed));
  }

  @Override
  public final String toString() {
    return "P38(rewardedKeys=" + this.rewardedKeys + ", consumed=" + this.consumed + ")";
  }
}
