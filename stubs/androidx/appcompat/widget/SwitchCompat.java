/*
 * Stand-in for androidx.appcompat.widget.SwitchCompat, which Maven Central does not serve.
 * Android's own android.widget.Switch does all of the work: the callers' setText, setChecked,
 * setTextColor and isChecked are its members.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    /**
     * A switch in context, unchecked and without text.
     */
    public SwitchCompat(Context context) {
        super(context);
    }
}
