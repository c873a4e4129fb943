/*
 * Reruns the world visibility update whenever a toggle's checked state changes.
 */
package app.binary;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class ToggleRefreshListener implements CompoundButton.OnCheckedChangeListener {
    public final LinearLayout container;
    public final List items;
    public final TextView label;
    public final ArrayList selected;

    public ToggleRefreshListener(TextView textView, LinearLayout linearLayout, List list, ArrayList arrayList) {
        this.label = textView;
        this.container = linearLayout;
        this.items = list;
        this.selected = arrayList;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is not used; the update works only from the label, container and lists
        // captured at construction.
        MainActivity.updateWorldVisibility(this.label, this.container, this.items, this.selected);
    }
}
