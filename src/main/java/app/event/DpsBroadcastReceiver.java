/*
 * Receives broadcasts and routes them by the kind fixed at construction: kind 0 calls onBroadcast() on a
 * BroadcastCallback target, and any other kind treats the target as a MainActivity and handles three actions.
 * The snapshot-result action clears the busy state and shows a status message. The DPS action
 * copies service flags onto the activity, parses four JSON extras into user targets, monster
 * labels, skill rows and buff rows, and refreshes the summary views. Both actions then refresh the
 * self identity. Missing extras become empty strings, and malformed JSON yields empty or partial
 * lists instead of an exception.
 */
package app.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.binary.AppDataUtils;
import app.binary.BuffMonitorRow;
import app.binary.CompositeComparator;
import app.binary.FieldFunction;
import app.binary.SkillRow;
import app.binary.SortComparator;
import app.binary.TargetEntry;
import app.binary.UiStrings;

import app.event.BroadcastCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * One class serves two registrations, and kind decides how target is cast, so a kind/target pair
 * that does not match fails with a ClassCastException on the first broadcast.
 */
public final class DpsBroadcastReceiver extends BroadcastReceiver {
   public final int kind;
   /**
    * Must be a BroadcastCallback when kind is 0 and a MainActivity for every other kind; it is never
    * null-checked before the cast.
    */
   public final Object target;

   public DpsBroadcastReceiver(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void onReceive(Context ctx, Intent intent) {
      int kind = this.kind;
      Object target = this.target;
      // Every nonzero kind, not only 1, takes the activity branch.
      switch(kind) {
         case 0:
            ((BroadcastCallback)target).onBroadcast();
            return;
         default:
            MainActivity act = (MainActivity)target;
            // A null intent, a null action or any other action is ignored silently, and no
            // activity field changes.
            if (intent != null) {
               String action = intent.getAction();
               if (action != null) {
                  if (action.equals("com.m1i.lli.action.DPS") || action.equals("com.m1i.lli.action.IDENTITY") || action.equals("com.m1i.lli.action.DPS_SNAPSHOT_RESULT")) {
                     String name;
                     if (action.equals("com.m1i.lli.action.DPS_SNAPSHOT_RESULT")) {
                        // Once the snapshot job finishes, busy is cleared, so both snapshot
                        // buttons depend only on snapshotAvailable here.
                        act.snapshotBusy = false;
                        String message = intent.getStringExtra("dps_snapshot_message");
                        if (message == null) {
                           message = "";
                        }

                        // The service's message is shown as sent unless isBlank accepts it, in
                        // which case a looked-up default text is shown instead.
                        name = StringsKt.isBlank(message) ? UiStrings.lookup("전투 기록 작업을 마쳤습니다.") : message;
                        act.showStatusMessage(name);
                        act.dpsSnapshotSaveButton.setEnabled(act.snapshotAvailable);
                        act.dpsSnapshotUploadButton.setEnabled(act.snapshotAvailable);
                     } else {
                        boolean from;
                        if (action.equals("com.m1i.lli.action.DPS")) {
                           // The service's busy flag gates both snapshot buttons. Save uses the
                           // local copy and upload reads the field just stored, so both get the
                           // same result.
                           act.snapshotBusy = from = intent.getBooleanExtra("dps_snapshot_busy", false);
                           act.dpsSnapshotSaveButton.setEnabled(act.snapshotAvailable && !from);
                           act.dpsSnapshotUploadButton.setEnabled(act.snapshotAvailable && !act.snapshotBusy);
                           // The active, stats, overlay-enabled and party-share flags fall back to
                           // fixed defaults, with party share defaulting to true. The per-item
                           // overlay options fall back to the activity's current value, so a
                           // broadcast that omits one leaves that option unchanged.
                           from = intent.getBooleanExtra("active", false);
                           act.captureActive = from;
                           from = intent.getBooleanExtra("stats_active", false);
                           act.statsActive = from;
                           from = intent.getBooleanExtra("party_share_enabled", true);
                           act.partyShareEnabled = from;
                           from = intent.getBooleanExtra("overlay_enabled", false);
                           act.dpsOverlayShown = from;
                           from = intent.getBooleanExtra("overlay_show_total", act.overlayShowTotal);
                           act.overlayShowTotal = from;
                           from = intent.getBooleanExtra("overlay_show_time", act.overlayShowTime);
                           act.overlayShowTime = from;
                           from = intent.getBooleanExtra("overlay_show_crit", act.overlayShowCrit);
                           act.overlayShowCrit = from;
                           from = intent.getBooleanExtra("overlay_show_add", act.overlayShowAdd);
                           act.overlayShowAdd = from;
                           from = intent.getBooleanExtra("overlay_show_power", act.overlayShowPower);
                           act.overlayShowPower = from;
                           from = intent.getBooleanExtra("overlay_show_fast", act.overlayShowFast);
                           act.overlayShowFast = from;
                           from = intent.getBooleanExtra("overlay_show_awakening", act.overlayShowAwakening);
                           act.overlayShowAwakening = from;
                           from = intent.getBooleanExtra("overlay_show_monster_info", act.overlayShowMonsterInfo);
                           act.overlayShowMonsterInfo = from;
                           from = intent.getBooleanExtra("overlay_show_monster_health", act.overlayShowMonsterHealth);
                           act.overlayShowMonsterHealth = from;
                           from = intent.getBooleanExtra("overlay_show_monster_break", act.overlayShowMonsterBreak);
                           act.overlayShowMonsterBreak = from;
                           from = intent.getBooleanExtra("overlay_compact_mode", act.compactMode);
                           act.compactMode = from;
                           from = intent.getBooleanExtra("buff_overlay_enabled", act.buffOverlayEnabled);
                           act.buffOverlayEnabled = from;
                           from = intent.getBooleanExtra("minimap_overlay_enabled", act.minimapOverlayShown);
                           act.minimapOverlayShown = from;
                           // Runs only after every flag above has been stored, so it sees the
                           // complete new set.
                           act.refreshViews();

                           // Every counter defaults to 0 when absent. A broadcast without counters
                           // therefore shows zero DPS, "00:00" and percentages computed from zero
                           // hits.
                           long total = intent.getLongExtra("dps_total_damage", 0L);
                           long elapsed = intent.getLongExtra("dps_elapsed_ms", 0L);
                           long hits = intent.getLongExtra("dps_hit_count", 0L);
                           long crits = intent.getLongExtra("dps_crit_count", 0L);
                           long adds = intent.getLongExtra("dps_add_count", 0L);
                           long stacks = intent.getLongExtra("dps_power_count", 0L);
                           long others = intent.getLongExtra("dps_fast_count", 0L);
                           String userTargetsJson = intent.getStringExtra("user_targets_json");
                           if (userTargetsJson == null) {
                              userTargetsJson = "";
                           }

                           String monsterTargetsJson = intent.getStringExtra("monster_targets_json");
                           if (monsterTargetsJson == null) {
                              monsterTargetsJson = "";
                           }

                           String skillStatsJson = intent.getStringExtra("skill_stats_json");
                           if (skillStatsJson == null) {
                              skillStatsJson = "";
                           }

                           String buffStatsJson = intent.getStringExtra("buff_stats_json");
                           if (buffStatsJson == null) {
                              buffStatsJson = "";
                           }

                           // These are the activity's own lists. They are cleared and refilled in
                           // place rather than replaced, so the adapters bound to them see the new
                           // content after notifyDataSetChanged.
                           ArrayList monsterLabels = act.monsterTargetLabels;
                           ArrayList userLabels = act.userTargetLabels;
                           ArrayList userIds = act.userTargetIds;
                           List emptyList = kotlin.collections.CollectionsKt.emptyList();
                           List list;
                           if (StringsKt.isBlank(userTargetsJson)) {
                              list = emptyList;
                           } else {
                              ArrayList userTargets = new ArrayList();
                              boolean parsed;
                              // Unlike the monster list, a failure anywhere in this block discards
                              // every user entry already collected.
                              try {
                                 JSONArray array = new JSONArray(userTargetsJson);
                                 int length = array.length();
                                 for (int i = 0; i < length; ++i) {
                                    // Array items that are not JSON objects are skipped without
                                    // affecting the rest.
                                    JSONObject obj = array.optJSONObject(i);
                                    if (obj != null) {
                                       long targetId = obj.optLong("targetId", 0L);
                                       String targetName = obj.optString("name", "ID:" + targetId);
                                       long dps = obj.optLong("bucketDps", 0L);
                                       long targetTotal = obj.optLong("totalDamage", 0L);
                                       // Only an isSelf value of exactly 1 marks the entry as
                                       // self. Any other number, or a missing field, counts as not
                                       // self.
                                       boolean isSelf = obj.optInt("isSelf", 0) == 1;
                                       // Example:
                                       // {"targetId":42,"name":"A","bucketDps":1500,"totalDamage":90000}
                                       // becomes "A (42) / DPS:1500 / TOTAL:90000". Without a name
                                       // it starts with "ID:42".
                                       String label = targetName + " (" + targetId + ") / DPS:" + dps + " / TOTAL:" + targetTotal;
                                       userTargets.add(new TargetEntry(targetId, label, targetTotal, isSelf));
                                    }
                                 }
                                 parsed = true;
                              } catch (Throwable e) {
                                 parsed = false;
                              }

                              // malformed user target data falls back to no targets
                              list = parsed ? CollectionsKt.sortedWith(userTargets, new CompositeComparator(4, new SortComparator(3))) : emptyList;
                           }

                           List monsterTargets;
                           if (StringsKt.isBlank(monsterTargetsJson)) {
                              monsterTargets = emptyList;
                           } else {
                              ArrayList parsedMonsters = new ArrayList();
                              // Monster entries are plain label strings with no id, built in the
                              // same format as the user labels and kept in array order without
                              // sorting.
                              monsterTargets = parsedMonsters;
                              try {
                                 JSONArray array = new JSONArray(monsterTargetsJson);
                                 int length = array.length();
                                 for (int i = 0; i < length; ++i) {
                                    JSONObject obj = array.optJSONObject(i);
                                    if (obj != null) {
                                       long targetId = obj.optLong("targetId", 0L);
                                       String fallbackName = "ID:" + targetId;
                                       parsedMonsters.add(obj.optString("name", fallbackName) + " (" + targetId + ") / DPS:" + obj.optLong("bucketDps", 0L) + " / TOTAL:" + obj.optLong("totalDamage", 0L));
                                    }
                                 }
                              } catch (Throwable e) {
                                 // entries parsed before the failure are kept
                              }
                           }

                           userLabels.clear();
                           userIds.clear();
                           // With no user targets, a single "-" label with id 0 keeps the spinner
                           // non-empty. The selection logic below then falls back to id 0.
                           if (list.isEmpty()) {
                              userLabels.add("-");
                              userIds.add(0L);
                           } else {
                              for (Object item : list) {
                                 TargetEntry entry = (TargetEntry)item;
                                 userLabels.add(entry.label);
                                 // Labels and ids are appended in the same order, so position i in
                                 // the spinner always corresponds to userIds.get(i).
                                 userIds.add(entry.id);
                              }
                           }

                           monsterLabels.clear();
                           // The same "-" placeholder is used when no monster label was parsed.
                           monsterLabels.addAll(monsterTargets.isEmpty() ? CollectionsKt.listOf("-") : monsterTargets);
                           act.userTargetAdapter.notifyDataSetChanged();
                           act.monsterTargetAdapter.notifyDataSetChanged();
                           // A placeholder is always added above, so this selection step runs on
                           // every DPS broadcast.
                           if (!userIds.isEmpty()) {
                              TargetEntry selfEntry = null;
                              // The first entry flagged as self, in the sorted order, is used.
                              // Later self entries are ignored.
                              for (Object item : list) {
                                 if (((TargetEntry)item).isSelf) {
                                    selfEntry = (TargetEntry)item;
                                    break;
                                 }
                              }

                              long selfId;
                              if (selfEntry != null) {
                                 selfId = selfEntry.id;
                              } else {
                                 selfId = 0L;
                              }

                              // keep the previous selection if it is still listed, else prefer self, else the first entry
                              long selected = act.selectedTargetId;
                              // Example: previous selection 42 still listed keeps 42. If 42 has
                              // gone and the self id 7 is listed, 7 is chosen. Otherwise the first
                              // listed id is chosen, which is 0 for the placeholder. An id of 0 or
                              // less never counts as a previous or self selection.
                              if (selected > 0L && userIds.contains(selected)) {
                                 selected = act.selectedTargetId;
                              } else if (selfId > 0L && userIds.contains(selfId)) {
                                 selected = selfId;
                              } else {
                                 Long seedVal = (Long)(userIds.isEmpty() ? null : userIds.get(0));
                                 if (seedVal != null) {
                                    selected = seedVal;
                                 } else {
                                    selected = 0L;
                                 }
                              }

                              act.selectedTargetId = selected;
                              // indexOf compares by equals on the boxed Long values. A -1 result
                              // is clamped to the first position.
                              int index = userIds.indexOf(selected);
                              if (index < 0) {
                                 index = 0;
                              }

                              // suppresses the spinner listener while the selection is set here
                              act.updatingTargetSelection = true;
                              // The try/finally resets the flag even if setSelection throws. The
                              // call is skipped when the spinner is already at the index, and it
                              // runs without animation.
                              try {
                                 if (act.userTargetSpinner.getSelectedItemPosition() != index) {
                                    act.userTargetSpinner.setSelection(index, false);
                                 }
                              } finally {
                                 act.updatingTargetSelection = false;
                              }

                              // Called on every broadcast even when the spinner position did not
                              // change, so views for the selected target refresh with each update.
                              act.selectUserTarget(selected);
                           }

                           double elapsedSeconds;
                           // Example: total 90000 and elapsed 45000 ms give 45.0 s and 2000.0 DPS.
                           // The summary shows formatCompact(2000.0) and the detail shows "2000".
                           // Elapsed of 0 or less yields 0 DPS instead of a division by zero.
                           if (elapsed > 0L) {
                              elapsedSeconds = (double)elapsed / 1000.0D;
                           } else {
                              elapsedSeconds = 0.0D;
                           }

                           double dpsValue;
                           if (elapsedSeconds > 0.0D) {
                              dpsValue = (double)total / elapsedSeconds;
                           } else {
                              dpsValue = 0.0D;
                           }

                           // Zero results show a literal "0" rather than a formatted value.
                           act.dpsText.setText(dpsValue > 0.0D ? MainActivity.formatCompact(dpsValue) : "0");
                           act.dpsExactText.setText(dpsValue > 0.0D ? String.valueOf(Math.round(dpsValue)) : "0");
                           act.totalDamageText.setText(total > 0L ? MainActivity.formatCompact(total) : "0");
                           act.totalDamageExactText.setText(total > 0L ? String.valueOf(total) : "0");
                           String timeText;
                           // Example: 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as
                           // "1:02:05". 125000 ms has no hours and shows as "02:05". A positive
                           // elapsed below 1000 ms also shows "00:00".
                           if (elapsed <= 0L) {
                              timeText = "00:00";
                           } else if (elapsed <= 0L) {
                              timeText = "-";
                           } else {
                              long sec = elapsed / 1000L;
                              long hours = sec / 3600L;
                              long minutes = sec % 3600L / 60L;
                              long seconds = sec % 60L;
                              if (hours > 0L) {
                                 timeText = String.format("%d:%02d:%02d", Arrays.copyOf(new Object[]{hours, minutes, seconds}, 3));
                              } else {
                                 timeText = String.format("%02d:%02d", Arrays.copyOf(new Object[]{minutes, seconds}, 2));
                              }
                           }

                           act.elapsedText.setText(timeText);
                           // Each rate divides a counter by the hit count with ratioPercent. Each
                           // bar receives toTenths of the same value its text shows.
                           act.critRateText.setText(MainActivity.formatPercent(MainActivity.ratioPercent(crits, hits)));
                           act.addRateText.setText(MainActivity.formatPercent(MainActivity.ratioPercent(adds, hits)));
                           act.powerRateText.setText(MainActivity.formatPercent(MainActivity.ratioPercent(stacks, hits)));
                           act.fastRateText.setText(MainActivity.formatPercent(MainActivity.ratioPercent(others, hits)));
                           act.critRateBar.setProgress(MainActivity.toTenths(MainActivity.ratioPercent(crits, hits)));
                           act.addRateBar.setProgress(MainActivity.toTenths(MainActivity.ratioPercent(adds, hits)));
                           act.powerRateBar.setProgress(MainActivity.toTenths(MainActivity.ratioPercent(stacks, hits)));
                           act.fastRateBar.setProgress(MainActivity.toTenths(MainActivity.ratioPercent(others, hits)));
                           List skillRows;
                           if (StringsKt.isBlank(skillStatsJson)) {
                              skillRows = emptyList;
                           } else {
                              ArrayList rows = new ArrayList();
                              skillRows = rows;
                              try {
                                 JSONArray array3 = new JSONArray(skillStatsJson);
                                 // At most the first 120 skill entries are read, and any further
                                 // entries are ignored.
                                 int count = Math.min(120, array3.length());

                                 for(int index = 0; index < count; ++index) {
                                    JSONObject skillObj = array3.optJSONObject(index);
                                    if (skillObj != null) {
                                       // The name falls back to skillKey, then to "-", and is
                                       // combined with skillId and the dot flag by
                                       // formatSkillName.
                                       String skillName = skillObj.optString("skillName", skillObj.optString("skillKey", "-"));
                                       String label = MainActivity.formatSkillName(skillName, skillObj.optLong("skillId", 0L), skillObj.optInt("isDot", 0) == 1);
                                       boolean isDot = skillObj.optInt("isDot", 0) == 1;
                                       long skillTotal = skillObj.optLong("totalDamage", 0L);
                                       long skillHitCount = skillObj.optLong("hitCount", 0L);
                                       long skillCritCount = skillObj.optLong("critCount", 0L);
                                       long skillAddCount = skillObj.optLong("addCount", 0L);
                                       long skillPowerCount = skillObj.optLong("powerCount", 0L);
                                       long skillFastCount = skillObj.optLong("fastCount", 0L);
                                       long skillMin = skillObj.optLong("minDamage", 0L);
                                       long skillMax = skillObj.optLong("maxDamage", 0L);
                                       rows.add(
                                          new SkillRow(label, isDot, skillTotal, skillHitCount, skillCritCount, skillAddCount, skillPowerCount, skillFastCount, skillMin, skillMax)
                                       );
                                    }
                                 }
                              } catch (Throwable e) {
                                 // Any failure replaces the whole skill list with the empty list,
                                 // dropping rows already parsed.
                                 skillRows = emptyList;
                              }
                           }

                           // The rows are stored on the activity before showSkills runs. The
                           // chained assignments in the call also store total in skillTotalDamage and
                           // elapsed in skillElapsedMs.
                           act.skillRows = skillRows;
                           act.showSkills(skillRows, act.skillTotalDamage = total, act.skillElapsedMs = elapsed);
                           List buffRows = emptyList;
                           if (!StringsKt.isBlank(buffStatsJson)) {
                              ArrayList rows = new ArrayList();
                              boolean parsed;
                              try {
                                 JSONArray array2 = new JSONArray(buffStatsJson);
                                 // At most the first 100 buff entries are read.
                                 int count = Math.min(100, array2.length());

                                 for(int index = 0; index < count; ++index) {
                                    JSONObject obj = array2.optJSONObject(index);
                                    if (obj != null) {
                                       long buffId = obj.optLong("buffId", 0L);
                                       // The looked-up default name is kept when the name field is
                                       // missing or isBlank accepts the sent name.
                                       String buffName = UiStrings.lookup("이름 없는 버프");
                                       String displayName = obj.optString("name", buffName);
                                       if (!StringsKt.isBlank(displayName)) {
                                          buffName = displayName;
                                       }

                                       String stackText = obj.optString("stackText", "");
                                       String stackCountText = obj.optString("stackCountText", "");
                                       String remaining = obj.optString("remainingText", "-");
                                       // The remaining text becomes "-" both when the field is
                                       // missing and when isBlank accepts the sent text.
                                       String remainingText = StringsKt.isBlank(remaining) ? "-" : remaining;
                                       double progress = kotlin.ranges.RangesKt.coerceAtMost(obj.optDouble("progress", 0.0D), 1.0D);
                                       boolean active = obj.optInt("isActive", 0) == 1;
                                       boolean cooldown = obj.optInt("isCooldown", 0) == 1;
                                       String color = AppDataUtils.normalizeHexColor(obj.optString("color", "#7DB9FF"));
                                       // A missing order becomes Integer.MAX_VALUE. Missing flags
                                       // count as false, and a missing color uses "#7DB9FF" before
                                       // normalizeHexColor.
                                       int order = obj.optInt("order", Integer.MAX_VALUE);
                                       long lastSeenMs = obj.optLong("lastSeenMs", 0L);
                                       boolean registered = obj.optInt("registered", 0) == 1;
                                       String characterName = obj.optString("characterName", "");
                                       characterName = StringsKt.trim(characterName).toString();
                                       BuffMonitorRow buffRow = new BuffMonitorRow(
                                          buffId,
                                          buffName,
                                          stackText,
                                          stackCountText,
                                          remainingText,
                                          progress,
                                          active,
                                          cooldown,
                                          color,
                                          order,
                                          lastSeenMs,
                                          registered,
                                          characterName
                                       );
                                       rows.add(buffRow);
                                    }
                                 }
                                 // If parsing throws, buffRows stays the shared empty list and
                                 // every row parsed so far is dropped.
                                 parsed = true;
                              } catch (Throwable e) {
                                 parsed = false;
                              }

                              // Rows are sorted only after a full successful parse, using the
                              // nested comparator chain.
                              if (parsed) {
                                 buffRows = CollectionsKt.sortedWith(
                                    rows,
                                    new CompositeComparator(
                                       1,
                                       new CompositeComparator(
                                          3, new CompositeComparator(2, new SortComparator(2))
                                       )
                                    )
                                 );
                              }
                           }

                           // The list is shown even when empty, so rows from the previous
                           // broadcast are cleared.
                           act.showBuffList(buffRows);
                           if (!buffRows.isEmpty()) {
                              // The footer text is built from the buff rows and shows "-" when
                              // there are none.
                              name = CollectionsKt.joinToString(CollectionsKt.take(buffRows, 10), "\n", "", "", -1, "...", new FieldFunction(18));
                           } else {
                              name = "-";
                           }

                           act.footerText.setText(name);
                        }

                        // The identity extras are read for all three actions, including the
                        // snapshot result, and each missing extra becomes "".
                        String selfServer = intent.getStringExtra("self_server");
                        if (selfServer == null) {
                           selfServer = "";
                        }

                        String selfName = intent.getStringExtra("self_name");
                        if (selfName == null) {
                           selfName = "";
                        }

                        String selfMap = intent.getStringExtra("self_map");
                        if (selfMap == null) {
                           selfMap = "";
                        }

                        String selfSession = intent.getStringExtra("self_session");
                        if (selfSession == null) {
                           selfSession = "";
                        }

                        act.updateSelfIdentity(selfServer, selfName, selfMap, selfSession);
                        String homeworkChanges = intent.getStringExtra("homework_changes_json");
                        if (homeworkChanges == null) {
                           homeworkChanges = "";
                        }

                        // Homework changes are only logged here. The activity takes no other
                        // action on them.
                        if (!StringsKt.isBlank(homeworkChanges)) {
                           Log.d("MobilayMini", "homework changes received by activity; service handles server sync");
                        }

                        // The map packet flag only produces a log entry.
                        if (intent.getBooleanExtra("self_map_packet_rx", false)) {
                           Log.d("MobilayMini", "SelfMapCode received");
                        }
                     }
                  }
               }
            }

            // Reached for ignored intents as well, so the activity branch never falls through to
            // other code.
            return;
      }
   }
}
