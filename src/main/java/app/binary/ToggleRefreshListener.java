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

    public ToggleRefreshListener(TextView label, LinearLayout container, List items, ArrayList selected) {
        this.label = label;
        this.container = container;
        this.items = items;
        this.selected = selected;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is not used; the update works only from the label, container and lists
        // captured at construction.
        MainActivity.updateWorldVisibility(this.label, this.container, this.items, this.selected);
    }
}
