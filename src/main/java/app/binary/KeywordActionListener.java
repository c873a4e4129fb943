/*
 * Click handler for a keyword rule editor, chosen by which constructor built it: mode 0 saves the
 * form into the rule list and mode 1 deletes the selected rule. Both share savedEntries, a list of
 * KeywordRuleDraft, and selection.element, the index of the rule being edited, where -1 means none.
 * After changing the list, each path redraws the form and list through MainActivity helpers and
 * then saves with a localized message. The check box lists must line up index by index with
 * keywordItems and targetServers.
 */
package app.binary;

import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;


import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class KeywordActionListener implements View.OnClickListener {
    public final int mode;
    public final EditText keywordField;
    public final MainActivity activity;
    public final Ref.IntRef selection;
    public final ArrayList savedEntries;
    public final List keywordItems;
    public final ArrayList keywordChecks;
    public final List targetServers;
    public final ArrayList targetChecks;
    public final TextView summaryView;
    public final LinearLayout keywordLayout;
    public final LinearLayout listLayout;

    /**
     * This is the save constructor; its argument order differs from the delete constructor's, so
     * callers must match the order exactly.
     */
    public KeywordActionListener(EditText keywordField, MainActivity activity, Ref.IntRef selection, ArrayList savedEntries,
            List keywordItems, ArrayList keywordChecks, List targetServers, ArrayList targetChecks, TextView summaryView,
            LinearLayout keywordLayout, LinearLayout listLayout) {
        mode = 0;
        this.keywordField = keywordField;
        this.activity = activity;
        this.selection = selection;
        this.savedEntries = savedEntries;
        this.keywordItems = keywordItems;
        this.keywordChecks = keywordChecks;
        this.targetServers = targetServers;
        this.targetChecks = targetChecks;
        this.summaryView = summaryView;
        this.keywordLayout = keywordLayout;
        this.listLayout = listLayout;
    }

    public KeywordActionListener(Ref.IntRef selection, ArrayList savedEntries, EditText keywordField, ArrayList keywordChecks,
            ArrayList targetChecks, List keywordItems, TextView summaryView, LinearLayout keywordLayout, LinearLayout listLayout,
            MainActivity activity, List targetServers) {
        mode = 1;
        this.selection = selection;
        this.savedEntries = savedEntries;
        this.keywordField = keywordField;
        this.keywordChecks = keywordChecks;
        this.targetChecks = targetChecks;
        this.keywordItems = keywordItems;
        this.summaryView = summaryView;
        this.keywordLayout = keywordLayout;
        this.listLayout = listLayout;
        this.activity = activity;
        this.targetServers = targetServers;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                EditText keywordField = this.keywordField;
                Editable text = keywordField.getText();
                String string;
                String keyword;
                // Missing Editable or text becomes the empty string rather than null, so later
                // code always has a String to test and store.
                if (text != null && (string = text.toString()) != null) {
                    keyword = StringsKt.trim(string).toString();
                } else {
                    keyword = null;
                }
                if (keyword == null) {
                    keyword = "";
                }
                // When the isBlank test on the keyword holds, an error is shown on the field and
                // nothing is built or saved.
                if (StringsKt.isBlank(keyword)) {
                    keywordField.setError(UiStrings.lookup("키워드를 입력"));
                    return;
                }
                // LinkedHashSet keeps channel keys in check box order and drops duplicates; the
                // key added is the first of the Pair at the same index as the checked
                // box.
                LinkedHashSet channels = new LinkedHashSet<>();
                Iterator channelIterator = keywordItems.iterator();
                int channelIndex = 0;
                while (channelIterator.hasNext()) {
                    String channel = (String) ((Pair) channelIterator.next()).getFirst();
                    if (((CheckBox) keywordChecks.get(channelIndex)).isChecked()) {
                        channels.add(channel);
                    }
                    channelIndex++;
                }
                // With no channel ticked, the rule falls back to "normal", so a saved rule never
                // has an empty channel set.
                if (channels.isEmpty()) {
                    channels.add("normal");
                }
                LinkedHashSet targets = new LinkedHashSet<>();
                Iterator targetIterator = targetServers.iterator();
                int targetIndex = 0;
                while (targetIterator.hasNext()) {
                    String server = (String) targetIterator.next();
                    if (((CheckBox) targetChecks.get(targetIndex)).isChecked()) {
                        targets.add(server);
                    }
                    targetIndex++;
                }
                // World and server channels need at least one target server.
                if ((channels.contains("world") || channels.contains("server")) && targets.isEmpty()) {
                    // Shows the message and returns before the list or the selection is touched.
                    activity.showMessage(UiStrings.lookup("대상 서버를 선택"));
                    return;
                }
                KeywordRuleDraft draft = new KeywordRuleDraft(keyword, channels, targets);
                int index = selection.element;
                // An index outside the list, such as -1, means a new rule; otherwise the else
                // branch overwrites the selected entry in place.
                if (index < 0 || index >= savedEntries.size()) {
                    // Replace an entry with the same keyword, channels and targets instead of adding a duplicate.
                    int found = -1;
                    int size = savedEntries.size();
                    for (int i = 0; i < size; i++) {
                        KeywordRuleDraft existing = (KeywordRuleDraft) savedEntries.get(i);
                        // A match needs the two keywords to be equal ignoring case and the channel sets
                        // to be equal; Set equality ignores order.
                        if (!StringsKt.equals(existing.keyword, keyword, true) || !existing.targets.equals(channels)) {
                            continue;
                        }
                        Iterable existingTargets = existing.servers;
                        // Targets on both sides are lowercased with Locale.ROOT before the set
                        // comparison, so {"Alpha"} and {"alpha"} count as the same rule.
                        ArrayList existingLower = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(existingTargets, 10));
                        for (String target : (Iterable<String>) existingTargets) {
                            existingLower.add(target.toLowerCase(Locale.ROOT));
                        }
                        Set existingSet = CollectionsKt.toSet(existingLower);
                        ArrayList newLower = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(targets, 10));
                        Iterator iterator2 = targets.iterator();
                        while (iterator2.hasNext()) {
                            newLower.add(((String) iterator2.next()).toLowerCase(Locale.ROOT));
                        }
                        if (!existingSet.equals(CollectionsKt.toSet(newLower))) {
                            continue;
                        }
                        found = i;
                        break;
                    }
                    // A match reuses its slot and becomes selected. Otherwise the draft is
                    // appended and the selection moves to the new last index, for example 3 when the
                    // list grows from 3 to 4 entries.
                    if (found >= 0) {
                        selection.element = found;
                        savedEntries.set(found, draft);
                    } else {
                        savedEntries.add(draft);
                        selection.element = savedEntries.size() - 1;
                    }
                } else {
                    savedEntries.set(selection.element, draft);
                }
                // The form is rebound to the stored draft and the list redrawn before saving, so
                // the screen shows the updated list and selection.
                MainActivity.bindKeywordForm(keywordField, keywordItems, targetServers, keywordChecks, targetChecks,
                        summaryView, keywordLayout, draft);
                MainActivity.renderKeywordList(keywordField, activity, selection, savedEntries, keywordItems,
                        keywordChecks, targetServers, targetChecks, summaryView, listLayout, keywordLayout);
                String message = UiStrings.lookup("키워드 목록 적용");
                MainActivity.saveKeywordsAndRefresh(activity, savedEntries, message);
                return;
            }
            default: {
                // In this mode keywordChecks holds the target boxes and targetChecks the channel
                // boxes.
                // Delete does nothing unless the selection points into the list, so a second click,
                // made after selection.element was set to -1, changes nothing.
                if (selection.element >= 0 && selection.element < savedEntries.size()) {
                    // The selection is cleared right after removal because the old index may now
                    // name another rule or lie past the end.
                    savedEntries.remove(selection.element);
                    selection.element = -1;
                    Editable editable = keywordField.getText();
                    if (editable != null) {
                        editable.clear();
                    }
                    ArrayList targetBoxes = keywordChecks;
                    int size = targetBoxes.size();
                    for (int i = 0; i < size; i++) {
                        ((CheckBox) targetBoxes.get(i)).setChecked(false);
                    }
                    ArrayList channelBoxes = targetChecks;
                    int size1 = channelBoxes.size();
                    // keywordItems is read at each box's position, so targetChecks here must be no
                    // longer than keywordItems; each box's state comes from areEqual on the item's
                    // first field and "normal".
                    for (int index = 0; index < size1; index++) {
                        CheckBox channelBox = (CheckBox) channelBoxes.get(index);
                        Pair keywordItem = (Pair) keywordItems.get(index);
                        channelBox.setChecked(Intrinsics.areEqual(keywordItem.getFirst(), "normal"));
                    }
                    // The redraw passes the channel boxes and the target boxes in the same
                    // argument slots as the save path does.
                    MainActivity.updateWorldVisibility(summaryView, keywordLayout, keywordItems, channelBoxes);
                    MainActivity.renderKeywordList(keywordField, activity, selection, savedEntries, keywordItems, channelBoxes,
                            targetServers, targetBoxes, summaryView, listLayout, keywordLayout);
                    String message = UiStrings.lookup("키워드 삭제");
                    MainActivity.saveKeywordsAndRefresh(activity, savedEntries, message);
                }
                return;
            }
        }
    }
}
