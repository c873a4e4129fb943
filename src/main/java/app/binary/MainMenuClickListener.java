/*
 * Handles the clicks of many main-screen controls with one listener, where the actionId given at
 * construction picks the branch in onClick. The branches change sort columns and theme, start or
 * stop capture and stats, open screens and file pickers, and build the detected-buff and
 * buff-settings dialogs. Control leaves either as a service action (sendServiceAction, or a direct
 * CaptureService intent) or as a dialog whose button listeners do the rest. State is shared
 * through MainActivity fields (captureActive, statsActive, partyShareEnabled, buffs, codeLoading,
 * codeLoaded), and each branch that changes a flag calls refreshViews afterwards so the screen
 * matches it.
 */
package app.binary;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.builders.ResultList;
import app.builders.ResultListIterator;
import app.event.ClusterResult;
import app.event.DialogParams;
import app.event.ThemeManager;
import app.overlay.BuffTracker;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * One instance per control; actionId never changes after construction, so the same button always
 * runs the same branch against the same activity.
 */
public final class MainMenuClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity mainActivity, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.actionId;
        final MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // Cases 0 to 3 each pass one StatColumn to setSortKey and do nothing else.
                mainActivity.setSortKey(StatColumn.CRIT);
                return;
            case 1:
                mainActivity.setSortKey(StatColumn.ADD);
                return;
            case 2:
                mainActivity.setSortKey(StatColumn.POWER);
                return;
            case 3:
                mainActivity.setSortKey(StatColumn.FAST);
                return;
            case 4:
                // The stored flag is read and then written back inverted, so each click flips it;
                // for example, a stored false becomes true.
                boolean lightTheme = mainActivity.getSharedPreferences("laymini_ui", 0).getBoolean("light_theme", false);
                mainActivity.getSharedPreferences("laymini_ui", 0).edit().putBoolean("light_theme", !lightTheme).apply();
                // The capture service only gets the theme change while capture is active or
                // auto-started.
                if (mainActivity.captureActive || mainActivity.dpsOverlayShown) {
                    mainActivity.sendServiceAction("com.m1i.lli.action.THEME_CHANGED");
                }
                // Passes 1 when the theme has just become light (the old value was false) and 2
                // when it has just become dark.
                ThemeManager.applyTheme(!lightTheme ? 1 : 2);
                return;
            case 5:
                // Service actions are ignored while code is loading or has not finished loading;
                // the same gate guards cases 8, 13, 14 and the default.
                if (mainActivity.codeLoading || !mainActivity.codeLoaded) {
                    return;
                }
                // Stopping capture also clears statsActive, because the stats overlay is
                // switched off together with capture.
                if (mainActivity.captureActive) {
                    mainActivity.sendServiceAction("com.m1i.lli.action.STOP");
                    mainActivity.captureActive = false;
                    mainActivity.statsActive = false;
                    mainActivity.refreshViews();
                    mainActivity.showStatusMessage(UiStrings.lookup("캡쳐 중지 요청"));
                    return;
                }
                // When capture is not running, nothing starts yet: the dialog explains the
                // precondition and its buttons hand off to ActionClickListener.
                ClusterResult clusterResult = new ClusterResult(mainActivity);
                StringBuilder sb = new StringBuilder();
                sb.append(UiStrings.lookup("마비노기 모바일을 실행 후 최소 캐릭터 선택창까지는 들어간 후에 앱을 실행해주세요.\n"));
                sb.append(UiStrings.lookup("(시작하기를 누른 후 맵을 1회 이동한 이후 부터 작동합니다.)"));
                clusterResult.params.message = sb.toString();
                // The start label is on the negative button, with ActionClickListener action 2.
                // The exit label is on the positive button, with action 3.
                clusterResult.setNegativeButton(UiStrings.lookup("시작하기"), new ActionClickListener(mainActivity, 2));
                clusterResult.setPositiveButton(UiStrings.lookup("앱종료하기"), new ActionClickListener(mainActivity, 3));
                clusterResult.show();
                return;
            case 6:
                mainActivity.openHomeworkWeb();
                return;
            case 7:
                // soundPickEventKey is cleared and the status text is set to the waiting label before
                // the picker opens.
                mainActivity.soundPickEventKey = null;
                mainActivity.notificationCustomSoundStatusText.setText(UiStrings.lookup("파일 선택 대기"));
                mainActivity.pickFileLauncher.launch(new String[]{"audio/*"});
                return;
            case 8:
                if (mainActivity.codeLoading || !mainActivity.codeLoaded) {
                    return;
                }
                // The stats overlay toggles: STATS_STOP when it is on, otherwise STATS_START, with
                // statsActive kept in step with the action sent.
                if (mainActivity.statsActive) {
                    mainActivity.sendServiceAction("com.m1i.lli.action.STATS_STOP");
                    mainActivity.statsActive = false;
                    mainActivity.refreshViews();
                    mainActivity.showStatusMessage(UiStrings.lookup("통계 중지"));
                    return;
                }
                mainActivity.sendServiceAction("com.m1i.lli.action.STATS_START");
                mainActivity.statsActive = true;
                mainActivity.refreshViews();
                mainActivity.showStatusMessage(UiStrings.lookup("통계 시작"));
                return;
            case 9:
                mainActivity.showScreen(MainTab.BUFF);
                return;
            case 10:
                mainActivity.showDpsSnapshotHistory();
                return;
            case 11:
                // First buff row that carries a character name.
                Iterator rowIterator = mainActivity.buffs.iterator();
                Object namedRow;
                do {
                    if (!rowIterator.hasNext()) {
                        namedRow = null;
                        break;
                    }
                    namedRow = rowIterator.next();
                } while (StringsKt.isBlank(((BuffMonitorRow) namedRow).characterName));
                BuffMonitorRow namedRowData = (BuffMonitorRow) namedRow;
                String rowName;
                String namedCharacter;
                // If no row had a non-blank name, namedRowData is null and namedCharacter ends up
                // null, then "".
                if (namedRowData != null && (rowName = namedRowData.characterName) != null) {
                    namedCharacter = StringsKt.trim(rowName).toString();
                } else {
                    namedCharacter = null;
                }
                String currentCharacter = "";
                if (namedCharacter == null) {
                    namedCharacter = "";
                }
                // Falls back to the characterNameText label when no row names a character. A "-" there
                // counts as no name, so currentCharacter stays "". Example: text "  -  " trims to
                // "-", becomes null, and is skipped.
                if (StringsKt.isBlank(namedCharacter)) {
                    TextView textView = mainActivity.characterNameText;
                    if (textView != null) {
                        CharSequence text = textView.getText();
                        String textString;
                        String countLabel;
                        if (text != null && (textString = text.toString()) != null) {
                            countLabel = StringsKt.trim(textString).toString();
                        } else {
                            countLabel = null;
                        }
                        if (countLabel == null) {
                            countLabel = "";
                        }
                        if (countLabel.equals("-")) {
                            countLabel = null;
                        }
                        if (countLabel != null) {
                            currentCharacter = countLabel;
                        }
                    }
                } else {
                    currentCharacter = namedCharacter;
                }
                // Names are compared after normalizeLower on both sides, so the saved name and the
                // current one match whatever their case.
                String normalizeLower = AppDataUtils.normalizeLower(currentCharacter);
                ArrayList buffItems = AppDataUtils.loadBuffItems(mainActivity);
                boolean alreadyRegistered;
                // The labeled block lets a match break out with alreadyRegistered true and skip
                // the false assignment at its end.
                registeredCheck: {
                    if (!buffItems.isEmpty()) {
                        int size = buffItems.size();
                        int index = 0;
                        while (index < size) {
                            BuffConfig buffItem = (BuffConfig) buffItems.get(index);
                            index++;
                            if (buffItem.enabled && BuffTracker.isKnownOrSpecial(buffItem.buffId)) {
                                String itemCharacter = StringsKt.trim(buffItem.characterName).toString();
                                // An enabled known or special item counts as registered when its
                                // character is blank, is "공통", or equals the current character.
                                if (itemCharacter.length() == 0 || itemCharacter.equals("공통") || Intrinsics.areEqual(AppDataUtils.normalizeLower(itemCharacter), normalizeLower)) {
                                    alreadyRegistered = true;
                                    break registeredCheck;
                                }
                            }
                        }
                    }
                    alreadyRegistered = false;
                }
                // Finds the first row that is known or special, or is named "각성", to use as a
                // template for the synthetic row.
                Iterator templateIterator = mainActivity.buffs.iterator();
                Object knownRow;
                BuffMonitorRow candidateRow;
                do {
                    if (!templateIterator.hasNext()) {
                        knownRow = null;
                        break;
                    }
                    knownRow = templateIterator.next();
                    candidateRow = (BuffMonitorRow) knownRow;
                } while (!BuffTracker.isKnownOrSpecial(candidateRow.buffId) && !candidateRow.name.equals("각성"));
                BuffMonitorRow templateRow = (BuffMonitorRow) knownRow;
                BuffMonitorRow awakeningRow = null;
                // The synthetic "각성" row is only offered when no matching saved item was found.
                if (!alreadyRegistered) {
                    if (templateRow != null) {
                        String awakeningCharacter = templateRow.characterName;
                        if (StringsKt.isBlank(awakeningCharacter)) {
                            awakeningCharacter = currentCharacter;
                        }
                        // Copies the template's display fields under the fixed id and name. If the
                        // template has no character name, the current character is used instead.
                        awakeningRow = new BuffMonitorRow(315606915L, "각성", templateRow.stackText, templateRow.stackCountText, templateRow.remainingText, templateRow.progress, templateRow.isActive, templateRow.isCooldown, templateRow.colorHex, Integer.MIN_VALUE, templateRow.lastSeenMs, false, awakeningCharacter);
                    } else {
                        // Without a template, the row gets empty stacks, the auto-detect text,
                        // zero progress, inactive flags, colour #7DB9FF and lastSeenMs 0.
                        awakeningRow = new BuffMonitorRow(315606915L, "각성", "", "", UiStrings.lookup("자동 감지"), 0.0d, false, false, "#7DB9FF", Integer.MIN_VALUE, 0L, false, currentCharacter);
                    }
                }
                Iterable iterable = mainActivity.buffs;
                ArrayList candidates = new ArrayList();
                // Candidates need a positive buffId, must be unregistered and not known or
                // special, and must not be the "각성" row, so the synthetic row never appears twice.
                for (Object item : iterable) {
                    BuffMonitorRow buff = (BuffMonitorRow) item;
                    long buffId = buff.buffId;
                    if (buffId > 0L && !buff.registered && !BuffTracker.isKnownOrSpecial(buffId) && !buff.name.equals("각성")) {
                        candidates.add(item);
                    }
                }
                // Deduplicates by the pair (buffId, characterName): HashSet.add returns false for
                // a key equal to an earlier one, so only the first row for each pair is kept.
                HashSet seenKeys = new HashSet();
                ArrayList uniqueCandidates = new ArrayList();
                for (Object uniqueCandidate : candidates) {
                    if (seenKeys.add(new Pair(((BuffMonitorRow) uniqueCandidate).buffId, ((BuffMonitorRow) uniqueCandidate).characterName))) {
                        uniqueCandidates.add(uniqueCandidate);
                    }
                }
                SortKeyFunction sortKey = new SortKeyFunction(4);
                // The unique candidates are sorted with a SelectorComparator built on
                // SortKeyFunction(4); the synthetic row is not part of this sort.
                List sortedWith = CollectionsKt.sortedWith(uniqueCandidates, new SelectorComparator(5, sortKey));
                // The synthetic row goes first when present, then the sorted candidates, so dialog
                // index 0 is the "각성" row whenever it was added.
                ResultList resultList = new ResultList(10);
                if (awakeningRow != null) {
                    resultList.add(awakeningRow);
                }
                resultList.addAll(sortedWith);
                resultList.finish();
                resultList.finished = true;
                // A list with count 0 is replaced by ResultList.EMPTY, which leads to the
                // informational dialog with only a close button.
                final ResultList detected = resultList.count > 0 ? resultList : ResultList.EMPTY;
                if (detected.isEmpty()) {
                    ClusterResult emptyDialog = new ClusterResult(mainActivity);
                    emptyDialog.params.title = UiStrings.lookup("감지된 버프 추가");
                    emptyDialog.params.message = UiStrings.lookup("버프를 작동시키면 자동 감지되어 추가할 수 있습니다.");
                    emptyDialog.setPositiveButton(UiStrings.lookup("닫기"), null);
                    emptyDialog.show();
                    return;
                }
                // Labels are built in the same order as detected, so the index clicked in the
                // dialog is the index of the row in detected.
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detected, 10));
                ListIterator detectedIterator = detected.listIterator(0);
                while (true) {
                    ResultListIterator resultListIterator = (ResultListIterator) detectedIterator;
                    if (!resultListIterator.hasNext()) {
                        String[] labelArray = (String[]) labels.toArray(new String[0]);
                        ClusterResult pickDialog = new ClusterResult(mainActivity);
                        DialogParams pickParams = pickDialog.params;
                        pickParams.title = UiStrings.lookup("감지된 버프 추가");
                        // DetectedBuffClickListener gets the detected list itself, with mode 3, to
                        // turn the clicked index back into a row.
                        DetectedBuffClickListener itemListener = new DetectedBuffClickListener(mainActivity, detected, 3);
                        pickParams.items = labelArray;
                        pickParams.itemClickListener = itemListener;
                        pickDialog.setNegativeButton(UiStrings.lookup("취소"), null);
                        pickDialog.show();
                        return;
                    }
                    BuffMonitorRow row = (BuffMonitorRow) resultListIterator.next();
                    // Label format is name / remaining, plus / character when one is set. For
                    // example, name X, remaining 12s and character A give "X / 12s / A".
                    StringBuilder label = new StringBuilder(row.name);
                    String rowCharacter = row.characterName;
                    label.append(" / " + row.remainingText);
                    if (!StringsKt.isBlank(rowCharacter)) {
                        label.append(" / " + rowCharacter);
                    }
                    labels.add(label.toString());
                }
            case 12:
                // Builds the buff settings dialog: a vertical layout inside a ScrollView, with
                // 16dp side padding, 12dp top and 4dp bottom.
                ScrollView scrollView = new ScrollView(mainActivity);
                LinearLayout contentLayout = new LinearLayout(mainActivity);
                contentLayout.setOrientation(1);
                int dp = mainActivity.dpToPx(16);
                contentLayout.setPadding(dp, mainActivity.dpToPx(12), dp, mainActivity.dpToPx(4));
                scrollView.addView(contentLayout);
                // The two lists are parallel: the spinner shows modeLabels, and modeValues holds
                // the stored value at the same index.
                final List modeLabels = CollectionsKt.listOf(new String[]{UiStrings.lookup("등록 버프만 표시"), UiStrings.lookup("등록 + 미등록 표시")});
                final List modeValues = CollectionsKt.listOf(new String[]{"registered", "registered_plus_other"});
                contentLayout.addView(mainActivity.createSectionLabel(UiStrings.lookup("표시 방식")));
                final Spinner spinner = new Spinner(mainActivity);
                ArrayAdapter arrayAdapter = new ArrayAdapter(mainActivity, R.layout.item_lay_spinner, modeLabels);
                arrayAdapter.setDropDownViewResource(R.layout.item_lay_spinner_dropdown);
                spinner.setAdapter(arrayAdapter);
                // Any stored mode other than registered_plus_other (case-insensitive) maps to
                // "registered", index 0. Math.max keeps the index at least 0, and false disables
                // the selection animation.
                spinner.setSelection(Math.max(0, modeValues.indexOf("registered_plus_other".equalsIgnoreCase(AppDataUtils.getBuffPreferences(mainActivity).getString("buff_display_mode", "registered")) ? "registered_plus_other" : "registered")), false);
                contentLayout.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
                final SwitchCompat alwaysShowSwitch = new SwitchCompat(mainActivity);
                alwaysShowSwitch.setText(UiStrings.lookup("등록 버프 항상 표시"));
                // show_registered_always defaults to true when it has never been saved.
                alwaysShowSwitch.setChecked(AppDataUtils.getBuffPreferences(mainActivity).getBoolean("show_registered_always", true));
                alwaysShowSwitch.setTextColor(ContextCompat.getColor(mainActivity, R.color.lay_text));
                mainActivity.applySwitchTint(alwaysShowSwitch);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.topMargin = mainActivity.dpToPx(12);
                contentLayout.addView(alwaysShowSwitch, layoutParams);
                TextView orderLabel = mainActivity.createSectionLabel(UiStrings.lookup("등록 순서"));
                orderLabel.setPadding(0, mainActivity.dpToPx(14), 0, mainActivity.dpToPx(6));
                contentLayout.addView(orderLabel);
                final LinearLayout orderList = new LinearLayout(mainActivity);
                orderList.setOrientation(1);
                contentLayout.addView(orderList);
                final ArrayList savedBuffItems = AppDataUtils.loadBuffItems(mainActivity);
                // The move list works on a shallow copy, so the list loaded from storage keeps the
                // stored order. The copy is what the Apply listener receives.
                final ArrayList orderedItems = new ArrayList(savedBuffItems);
                MainActivity.renderMoveList(orderList, orderedItems, mainActivity);
                ClusterResult settingsDialog = new ClusterResult(mainActivity);
                settingsDialog.params.title = UiStrings.lookup("버프 설정");
                settingsDialog.params.customView = scrollView;
                // Apply hands the spinner, switch, value list and reordered items to
                // BuffDisplayDialogListener; Cancel has no listener and only dismisses.
                BuffDisplayDialogListener buffDisplayDialogListener = new BuffDisplayDialogListener(mainActivity, modeValues, spinner, alwaysShowSwitch, orderedItems);
                settingsDialog.setPositiveButton(UiStrings.lookup("적용"), buffDisplayDialogListener);
                settingsDialog.setNegativeButton(UiStrings.lookup("취소"), null);
                settingsDialog.show();
                return;
            case 13:
                if (mainActivity.codeLoading || !mainActivity.codeLoaded) {
                    return;
                }
                // Party sharing is tracked in partyShareEnabled: the new value is its inverse, and it
                // is sent as the party_share_enabled extra.
                boolean partyShareEnabled = !mainActivity.partyShareEnabled;
                Intent intent = new Intent(mainActivity, (Class<?>) CaptureService.class);
                intent.setAction("com.m1i.lli.action.PARTY_SHARE_TOGGLE");
                intent.putExtra("party_share_enabled", partyShareEnabled);
                // A direct startService is used here because the action carries an extra; the flag
                // is updated only after the intent is sent.
                mainActivity.startService(intent);
                mainActivity.partyShareEnabled = partyShareEnabled;
                mainActivity.refreshViews();
                mainActivity.showStatusMessage(UiStrings.lookup(mainActivity.partyShareEnabled ? "파티 공유 켜짐" : "파티 공유 꺼짐"));
                return;
            case 14:
                if (mainActivity.codeLoading || !mainActivity.codeLoaded) {
                    return;
                }
                // Starts the two-minute timer and always sets statsActive true, even if it was
                // already on.
                mainActivity.sendServiceAction("com.m1i.lli.action.STATS_TIMER_2M");
                mainActivity.statsActive = true;
                mainActivity.refreshViews();
                mainActivity.showStatusMessage(UiStrings.lookup("2분 측정 시작"));
                return;
            default:
                // Every other actionId resets the statistics; no flags change, so no refreshViews
                // is needed.
                if (mainActivity.codeLoading || !mainActivity.codeLoaded) {
                    return;
                }
                mainActivity.sendServiceAction("com.m1i.lli.action.STATS_RESET");
                mainActivity.showStatusMessage(UiStrings.lookup("통계 초기화 완료"));
                return;
        }
    }
}
