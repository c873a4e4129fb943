/*
 * Applies a changed per-event setting through a single invoke method, or, in the default kind,
 * tests a quest map entry. Kinds 0 to 4 save an integer input under the event key with the
 * matching Prefs setter. Kind 5 saves a boolean flag and reports it. Both of these return
 * Unit.INSTANCE. The default kind instead returns a Boolean: true when the entry's
 * QuestTaskState belongs to key and its task key matches target.
 */
package app.binary;

import com.m1i.lli.MainActivity;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Represents a function that applies an option to a target
 */
public final class OptionApplyFunction implements Function1 {
  public final int kind;
  public final Object target;
  public final String key;

  /**
   * Always sets kind 6, which falls to the default branch; key is the character key and value the
   * task key to match.
   */
  public OptionApplyFunction(String key, String value) {
    this.kind = 6;
    this.key = key;
    this.target = value;
  }


  @Override
  public final Object invoke(Object input) {
    switch (this.kind) {
      case 0: {
        MainActivity mainActivity = (MainActivity) this.target;
        // The input must be an Integer, because unboxing a null input throws NullPointerException.
        int volume = (Integer) input;
        Prefs.setEventVolume(mainActivity, key, volume);
        break;
      }
      case 1: {
        MainActivity mainActivity = (MainActivity) this.target;
        int duration = (Integer) input;
        Prefs.setEventDuration(mainActivity, key, duration);
        break;
      }
      case 2: {
        MainActivity mainActivity = (MainActivity) this.target;
        int size = (Integer) input;
        Prefs.setEventSize(mainActivity, key, size);
        break;
      }
      case 3: {
        MainActivity mainActivity = (MainActivity) this.target;
        int opacity = (Integer) input;
        Prefs.setEventBackgroundOpacity(mainActivity, key, opacity);
        break;
      }
      case 4: {
        MainActivity mainActivity = (MainActivity) this.target;
        int opacity = (Integer) input;
        Prefs.setEventTextOpacity(mainActivity, key, opacity);
        break;
      }
      case 5: {
        MainActivity mainActivity = (MainActivity) this.target;
        boolean enabled = (Boolean) input;
        // Writes directly under discord_ plus the normalized key and then shows an on or off
        // message, unlike kinds 0 to 4, which show nothing.
        Prefs.getPrefs(mainActivity).edit()
          .putBoolean("discord_" + Prefs.normalizeKey(key), enabled)
          .apply();
        final String message = UiStrings.format("{0} 디스코드 {1}", Prefs.eventLabel(key),
          UiStrings.lookup(enabled ? "켜짐" : "꺼짐"));
        mainActivity.showMessage(message);
        break;
      }
      default: {
        String taskKey = (String) this.target;
        Map.Entry entry = (Map.Entry) input;
        // The character key must match exactly, while the task key ignores case; task key Daily
        // matches DAILY, but character key A does not match a.
        return ((QuestTaskState) entry.getValue()).characterKey.equals(key)
          && ((QuestTaskState) entry.getValue()).taskKey.equalsIgnoreCase(taskKey);
      }
    }
    // Every setting kind returns this marker rather than a value.
    return Unit.INSTANCE;
  }

  /**
   * Constructor for kinds 0 to 5; target is the activity passed to the Prefs calls.
   */
  public OptionApplyFunction(MainActivity activity, String key, int kind) {
    this.kind = kind;
    this.target = activity;
    this.key = key;
  }
}
