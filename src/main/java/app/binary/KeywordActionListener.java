/*
 * Click handler for a keyword rule editor, chosen by which constructor built it: mode 0 saves the
 * form into the rule list and mode 1 deletes the selected rule. Both share savedEntries, a list of
 * KeywordRuleDraft, and selection.attempt, the index of the rule being edited, where -1 means none.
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

import text.StringUtils;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class KeywordActionListener implements View.OnClickListener {
    public final int mode;
    public final EditText keywordField;
    public final MainActivity activity;
    public final runtime.ProgressState selection;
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
    public KeywordActionListener(EditText editText, MainActivity mainActivity, runtime.ProgressState selection, ArrayList arrayList,
            List list, ArrayList arrayList2, List list2, ArrayList arrayList3, TextView textView,
            LinearLayout linearLayout, LinearLayout linearLayout2) {
        mode = 0;
        keywordField = editText;
        activity = mainActivity;
        this.selection = selection;
        savedEntries = arrayList;
        keywordItems = list;
        keywordChecks = arrayList2;
        targetServers = list2;
        targetChecks = arrayList3;
        summaryView = textView;
        keywordLayout = linearLayout;
        listLayout = linearLayout2;
    }

    public KeywordActionListener(runtime.ProgressState selection, ArrayList arrayList, EditText editText, ArrayList arrayList2,
            ArrayList arrayList3, List list, TextView textView, LinearLayout linearLayout, LinearLayout linearLayout2,
            MainActivity mainActivity, List list2) {
        mode = 1;
        this.selection = selection;
        savedEntries = arrayList;
        keywordField = editText;
        keywordChecks = arrayList2;
        targetChecks = arrayList3;
        keywordItems = list;
        summaryView = textView;
        keywordLayout = linearLayout;
        listLayout = linearLayout2;
        activity = mainActivity;
        targetServers = list2;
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
                    keyword = StringUtils.trim(string).toString();
                } else {
                    keyword = null;
                }
                if (keyword == null) {
                    keyword = "";
                }
                // When the isBlank test on the keyword holds, an error is shown on the field and
                // nothing is built or saved.
                if (StringUtils.isBlank(keyword)) {
                    keywordField.setError(UiStrings.lookup("키워드를 입력"));
                    return;
                }
                // LinkedHashSet keeps channel keys in check box order and drops duplicates; the
                // key added is the first of the IntListResult pair at the same index as the checked
                // box.
                LinkedHashSet channels = new LinkedHashSet<>();
                Iterator iterator3 = keywordItems.iterator();
                int i9 = 0;
                while (iterator3.hasNext()) {
                    Object next2 = iterator3.next();
                    String string2 = (String) ((result.IntListResult) next2).first;
                    if (((CheckBox) keywordChecks.get(i9)).isChecked()) {
                        channels.add(string2);
                    }
                    i9++;
                }
                // With no channel ticked, the rule falls back to "normal", so a saved rule never
                // has an empty channel set.
                if (channels.isEmpty()) {
                    channels.add("normal");
                }
                LinkedHashSet targets = new LinkedHashSet<>();
                Iterator iterator4 = targetServers.iterator();
                int i6 = 0;
                while (iterator4.hasNext()) {
                    Object next3 = iterator4.next();
                    String string3 = (String) next3;
                    if (((CheckBox) targetChecks.get(i6)).isChecked()) {
                        targets.add(string3);
                    }
                    i6++;
                }
                // World and server channels need at least one target server.
                if ((channels.contains("world") || channels.contains("server")) && targets.isEmpty()) {
                    // Shows the message and returns before the list or the selection is touched.
                    activity.showMessage(UiStrings.lookup("대상 서버를 선택"));
                    return;
                }
                KeywordRuleDraft draft = new KeywordRuleDraft(keyword, channels, targets);
                int index = selection.attempt;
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
                        ArrayList existingLower = new ArrayList<>(collections.CollectionUtils.sizeOf(existingTargets));
                        for (String target : (Iterable<String>) existingTargets) {
                            existingLower.add(target.toLowerCase(Locale.ROOT));
                        }
                        Set existingSet = CollectionsKt.toSet(existingLower);
                        ArrayList newLower = new ArrayList<>(collections.CollectionUtils.sizeOf(targets));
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
                        selection.attempt = found;
                        savedEntries.set(found, draft);
                    } else {
                        savedEntries.add(draft);
                        selection.attempt = savedEntries.size() - 1;
                    }
                } else {
                    savedEntries.set(selection.attempt, draft);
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
                // In this mode the two check box lists are passed in swapped roles.
                runtime.ProgressState below = selection;
                // Delete does nothing unless the selection points into the list, so a second click,
                // made after selection.attempt was set to -1, changes nothing.
                if (below.attempt >= 0 && below.attempt < savedEntries.size()) {
                    // The selection is cleared right after removal because the old index may now
                    // name another rule or lie past the end.
                    savedEntries.remove(below.attempt);
                    below.attempt = -1;
                    EditText str3 = keywordField;
                    Editable editable = str3.getText();
                    if (editable != null) {
                        editable.clear();
                    }
                    ArrayList arrayList = keywordChecks;
                    int size = arrayList.size();
                    for (int i1 = 0; i1 < size; i1++) {
                        ((CheckBox) arrayList.get(i1)).setChecked(false);
                    }
                    ArrayList arrayList2 = targetChecks;
                    int size1 = arrayList2.size();
                    // keywordItems is read at each box's position, so targetChecks here must be no
                    // longer than keywordItems; each box's state comes from areEqual on the item's
                    // first field and "normal".
                    for (int index = 0; index < size1; index++) {
                        CheckBox checkBox2 = (CheckBox) arrayList2.get(index);
                        result.IntListResult keywordItem = (result.IntListResult) keywordItems.get(index);
                        checkBox2.setChecked(runtime.Equality.areEqual(keywordItem.first, "normal"));
                    }
                    TextView textView = summaryView;
                    LinearLayout linearLayout = keywordLayout;
                    // The redraw passes the channel boxes and the target boxes in the same
                    // argument slots as the save path does.
                    MainActivity.updateWorldVisibility(textView, linearLayout, keywordItems, arrayList2);
                    MainActivity mainActivity = activity;
                    MainActivity.renderKeywordList(str3, mainActivity, below, savedEntries, keywordItems, arrayList2,
                            targetServers, arrayList, textView, listLayout, linearLayout);
                    String message = UiStrings.lookup("키워드 삭제");
                    MainActivity.saveKeywordsAndRefresh(mainActivity, savedEntries, message);
                }
                return;
            }
        }
    }
}
