/*
 * Runs one of four deferred actions as a Kotlin Function0, chosen by the action code fixed at
 * construction. For codes 0 to 2 the receiver is the MainActivity and the argument a saved
 * battle-record File, and only the file's bare name, not its path, is passed on. For any other
 * code the receiver is a session token String and the argument a JSONObject naming the character
 * to delete. Code 0 builds a plain-text summary and shows it in a scrolling dialog, code 1
 * re-uploads, code 2 asks for confirmation, and the default path submits a sync request under the
 * AppServices lock.
 */
package app.binary;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All three fields are final, so every invoke on one instance repeats the same action with the
 * same receiver and argument.
 */
public final class BattleRecordTask implements Function0 {
    public final int action;
    /**
     * Its runtime type depends on action: a MainActivity for 0 to 2 and a String session token
     * otherwise. invoke casts without checking, so a mismatch fails with ClassCastException.
     */
    public final Object receiver;
    /**
     * A File for actions 0 to 2 and a JSONObject for the delete submission, also cast unchecked in
     * invoke.
     */
    public final Object argument;

    /**
     * Takes the receiver first and the action code second, which is not the order the fields are
     * declared in.
     */
    public BattleRecordTask(Object receiver, int action, Object argument) {
        this.action = action;
        this.receiver = receiver;
        this.argument = argument;
    }

    // 0 shows a saved battle record, 1 re-uploads it, 2 asks before deleting it,
    // any other value submits a character deletion for the given session token.
    @Override
    public final Object invoke() {
        int action = this.action;
        Object receiver = this.receiver;
        Object argument = this.argument;
        switch (action) {
            case 0: {
                MainActivity self = (MainActivity) receiver;
                File file = (File) argument;
                String name = file.getName();
                // Only the file name is passed, so loadSnapshot resolves it itself. A null result
                // ends with a toast, and no dialog is shown.
                JSONObject body = DpsSnapshots.loadSnapshot(self, name);
                if (body == null) {
                    String msgKey = UiStrings.lookup("저장된 전투 기록을 불러올 수 없습니다.");
                    self.showToast(msgKey);
                } else {
                    StringBuilder bodyText = new StringBuilder();
                    // A missing key gives "-", and a present but blank name is also printed as
                    // "-".
                    String mapName = body.optString("SavedMap", "-");
                    bodyText.append(StringsKt.isBlank(mapName) ? "-" : mapName);
                    bodyText.append('\n');
                    bodyText.append("DPS " + MainActivity.formatWithCommas(body.optLong("SavedDps", 0L)));
                    bodyText.append('\n');
                    String totalDamageLabel = UiStrings.format("총 피해 {0}", MainActivity.formatWithCommas(body.optLong("TotalDamage", 0L)));
                    bodyText.append(totalDamageLabel);
                    bodyText.append('\n');
                    Object[] durationArgs = new Object[1];
                    // BattleSeconds is formatted to one decimal with the looked-up pattern under
                    // Locale.KOREA, so 83.46 becomes 83.5 with a dot separator whatever the device
                    // locale. That text then fills the {0} of the duration label.
                    durationArgs[0] = String.format(Locale.KOREA, UiStrings.lookup("%.1f초"), Arrays.copyOf(new Object[]{body.optDouble("BattleSeconds", 0.0d)}, 1));
                    String durationLabel = UiStrings.format("전투 시간 {0}", durationArgs);
                    bodyText.append(durationLabel);
                    bodyText.append("\n\n");
                    String participantsHeader = UiStrings.lookup("참여자");
                    bodyText.append(participantsHeader);
                    bodyText.append('\n');
                    // A missing UserRows array is replaced by an empty one, so the participants
                    // header still prints with no rows under it.
                    JSONArray users = body.optJSONArray("UserRows");
                    if (users == null) {
                        users = new JSONArray();
                    }
                    int userCount = users.length();
                    for (int userIndex = 0; userIndex < userCount; userIndex++) {
                        JSONObject userRow = users.optJSONObject(userIndex);
                        // Rows that are not objects, or whose UserId is 0 or below, are skipped.
                        // Each kept row prints as name, total damage, then DPS, with comma
                        // grouping.
                        if (userRow != null && userRow.optLong("UserId", 0L) > 0) {
                            StringBuilder append = new StringBuilder().append(userRow.optString("UserName", "-"));
                            String totalDamageStr = MainActivity.formatWithCommas(userRow.optLong("TotalDamage", 0L));
                            String userLine = append.append("  " + totalDamageStr + "  ·  DPS " + MainActivity.formatWithCommas(userRow.optLong("Dps", 0L))).toString();
                            bodyText.append(userLine);
                            bodyText.append('\n');
                        }
                    }
                    // The detail sections cover only the uploader. With UploaderUserId 1234 the
                    // monster rows come from key "u:1234" and the skill rows from "u:1234|m:0"; a
                    // missing id gives "u:0".
                    long localUserId = body.optLong("UploaderUserId", 0L);
                    JSONObject perUser = body.optJSONObject("MonsterRowsByUser");
                    JSONArray monsters = perUser != null ? perUser.optJSONArray("u:" + localUserId) : null;
                    // The target section appears only when there is more than one monster row.
                    // Rows flagged IsAll are then left out of the printed list.
                    if (monsters != null && monsters.length() > 1) {
                        bodyText.append('\n');
                        String targetsHeader = UiStrings.lookup("대상");
                        bodyText.append(targetsHeader);
                        bodyText.append('\n');
                        int monsterCount = monsters.length();
                        for (int monsterIndex = 0; monsterIndex < monsterCount; monsterIndex++) {
                            JSONObject monsterRow = monsters.optJSONObject(monsterIndex);
                            if (monsterRow != null && !monsterRow.optBoolean("IsAll", false)) {
                                StringBuilder append2 = new StringBuilder().append(monsterRow.optString("Name", "-"));
                                String monsterDamage = MainActivity.formatWithCommas(monsterRow.optLong("TotalDamage", 0L));
                                String monsterLine = append2.append("  " + monsterDamage).toString();
                                bodyText.append(monsterLine);
                                bodyText.append('\n');
                            }
                        }
                    }
                    JSONObject skillsPerUserMonster = body.optJSONObject("SkillRowsByUserMonster");
                    JSONArray skills = skillsPerUserMonster != null ? skillsPerUserMonster.optJSONArray("u:" + localUserId + "|m:0") : null;
                    if (skills != null && skills.length() > 0) {
                        bodyText.append('\n');
                        String skillsHeader = UiStrings.lookup("스킬");
                        bodyText.append(skillsHeader);
                        bodyText.append('\n');
                        // At most the first 30 array positions are read. A null row among them is
                        // skipped but still uses up one of the 30.
                        int limit = Math.min(skills.length(), 30);
                        for (int skillIndex = 0; skillIndex < limit; skillIndex++) {
                            JSONObject skillRow = skills.optJSONObject(skillIndex);
                            if (skillRow != null) {
                                StringBuilder append3 = new StringBuilder().append(skillRow.optString("SkillName", "-"));
                                String skillDamage = MainActivity.formatWithCommas(skillRow.optLong("TotalDamage", 0L));
                                String skillLine = append3.append("  " + skillDamage).toString();
                                bodyText.append(skillLine);
                                bodyText.append('\n');
                            }
                        }
                    }
                    // Trimming drops the trailing newline left by the last appended line.
                    String content = StringsKt.trim(bodyText.toString()).toString();
                    // 13sp text with a 1.22 line-spacing multiplier and dp-converted padding. It
                    // is selectable so the summary can be copied.
                    TextView view = new TextView(self);
                    view.setText(content);
                    view.setTextColor(ContextCompat.getColor(self, R.color.lay_text));
                    view.setTextSize(13.0f);
                    view.setLineSpacing(0.0f, 1.22f);
                    view.setPadding(self.dpToPx(18), self.dpToPx(8), self.dpToPx(18), self.dpToPx(12));
                    view.setTextIsSelectable(true);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                    String dialogTitle = UiStrings.lookup("전투 기록");
                    // The record's own Name is the title; the looked-up default is used only when
                    // Name is absent.
                    dialogBuilder.setTitle(body.optString("Name", dialogTitle));
                    // Wrapping the TextView in a ScrollView keeps long participant and skill lists
                    // reachable inside the dialog.
                    ScrollView scrollView = new ScrollView(self);
                    scrollView.addView(view);
                    dialogBuilder.setView(scrollView);
                    String uploadLabel = UiStrings.lookup("업로드");
                    // The positive button hands the file name to ConfirmDialogListener in mode 0.
                    // The negative button has no listener, so it only dismisses the dialog.
                    ConfirmDialogListener uploadListener = new ConfirmDialogListener(self, name, 0);
                    dialogBuilder.setPositiveButton(uploadLabel, uploadListener);
                    String closeLabel = UiStrings.lookup("닫기");
                    dialogBuilder.setNegativeButton(closeLabel, null);
                    dialogBuilder.show();
                }
                // Case 0 returns here, while cases 1 and 2 break out and reach the final Unit
                // return.
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity self = (MainActivity) receiver;
                File file = (File) argument;
                String name = file.getName();
                // Only the name is forwarded; the File object is not used further.
                self.reuploadDpsSnapshot(name);
                break;
            }
            case 2: {
                MainActivity self = (MainActivity) receiver;
                File file = (File) argument;
                String name = file.getName();
                // Nothing is deleted here. Deletion is left to ConfirmDialogListener in mode 2
                // when the positive button is pressed, and cancel just closes the dialog.
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(self);
                String deleteTitle = UiStrings.lookup("전투 기록 삭제");
                confirmBuilder.setTitle(deleteTitle);
                String deleteMsg = UiStrings.lookup("선택한 기록을 기기에서 삭제합니다.");
                confirmBuilder.setMessage(deleteMsg);
                String deleteLabel = UiStrings.lookup("삭제");
                ConfirmDialogListener deleteListener = new ConfirmDialogListener(self, name, 2);
                confirmBuilder.setPositiveButton(deleteLabel, deleteListener);
                String cancelLabel = UiStrings.lookup("취소");
                confirmBuilder.setNegativeButton(cancelLabel, null);
                confirmBuilder.show();
                break;
            }
            default: {
                String token = (String) receiver;
                JSONObject req = (JSONObject) argument;
                AppServices svc = AppServices.INSTANCE;
                // Every check and the submit run while holding the AppServices.INSTANCE monitor,
                // so delete submissions through this path are serialised against each other.
                synchronized (svc) {
                    // A blank or whitespace-only token returns a failed result tagged
                    // session_missing, with revision 0, before any lookup.
                    if (StringsKt.isBlank(token)) {
                        return new SyncResult(false, true, "", 0L, false, 0, "session_missing");
                    }
                    // A result already stored for this token is returned as is, so a repeated call
                    // with the same token does not build or submit a new request.
                    SyncResult cached = svc.findCachedResult(token);
                    if (cached != null) {
                        return cached;
                    }
                    // An absent cached root falls back to an empty JSONObject, so normalizeAccounts
                    // always receives an object.
                    JSONObject base = AppServices.cachedRoot;
                    if (base == null) {
                        base = new JSONObject();
                    }
                    JSONObject rootCopy = AppServices.normalizeAccounts(base);
                    // If the requested character is not found in the root, the failure carries
                    // delete_target_missing and the current revision rather than 0.
                    if (!AppServices.containsCharacter(rootCopy, req)) {
                        return new SyncResult(false, true, "", AppServices.currentRevision, false, 0, "delete_target_missing");
                    }
                    // Exactly one delete command is sent, in a one-element array, with the
                    // operation name mobile_delete_character and the session-attached root.
                    JSONObject target = AppServices.buildDeleteTarget(req);
                    JSONArray cmds = new JSONArray().put(target);
                    return AppServices.submitSyncRequest(token, cmds, "mobile_delete_character", rootCopy);
                }
            }
        }
        // Reached only by cases 1 and 2, because the default branch always returns inside its
        // synchronized block.
        return Unit.INSTANCE;
    }
}
