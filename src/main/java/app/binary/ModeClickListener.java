/*
 * One click listener class serving two uses, chosen by kind. With kind 0, owner is an
 * OptionApplyFunction and item is a SwitchCompat whose checked state is passed on each click. Any
 * other kind treats owner as MainActivity and item as the BuffMonitorRow handed to
 * handleBuffRowClick.
 */
package app.binary;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;

public final class ModeClickListener implements View.OnClickListener {
    /** 0 applies an option switch, any other value forwards a buff row click. */
    public final int kind;
    public final Object owner;
    public final Object item;

    /**
     * Arguments come in the order owner, kind, item. A kind that does not fit the stored objects
     * throws ClassCastException on the first click, not here.
     */
    public ModeClickListener(Object owner, int kind, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                OptionApplyFunction optionApplyFunction = (OptionApplyFunction) this.owner;
                SwitchCompat switchCompat = (SwitchCompat) this.item;
                // A compound button toggles before its click listener runs, so this passes the new
                // state.
                optionApplyFunction.invoke(switchCompat.isChecked());
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.owner;
                BuffMonitorRow row = (BuffMonitorRow) this.item;
                mainActivity.handleBuffRowClick(row);
                return;
        }
    }
}
