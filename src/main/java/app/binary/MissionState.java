/*
 * Value object of a mission delta, an attendance flag and a token value; equality, hash and text
 * form cover all three.
 */
package app.binary;

public final class MissionState {
  public final int baseMissionDelta;

  public final boolean attendanceChecked;

  public final int tokenValue;

  /**
   * Parameter order differs from field order: the token value comes second and the attendance flag
   * last.
   */
  public MissionState(int baseMissionDelta, int tokenValue, boolean attendanceChecked) {
    this.baseMissionDelta = baseMissionDelta;
    this.attendanceChecked = attendanceChecked;
    this.tokenValue = tokenValue;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof MissionState)) return false;
    MissionState missionState = (MissionState) obj;
    // Checks the fields in turn and returns false at the first one that differs.
    if (this.baseMissionDelta != missionState.baseMissionDelta) return false;
    if (this.attendanceChecked != missionState.attendanceChecked) return false;
    return (this.tokenValue == missionState.tokenValue);
  }

  @Override
  public final int hashCode() {
    // Folds delta, flag and token in that order, multiplying by 31 between each; 1, false, 2 gives
    // (31 + 1237) * 31 + 2 = 39310.
    return (((Integer.hashCode(this.baseMissionDelta) * 31) + Boolean.hashCode(this.attendanceChecked)) * 31 + Integer.hashCode(this.tokenValue));
  }

  @Override
  public final String toString() {
    return "P12(baseMissionDelta=" + this.baseMissionDelta + ", attendanceChecked=" + this.attendanceChecked + ", tokenValue=" + this.tokenValue + ")";
  }
}
