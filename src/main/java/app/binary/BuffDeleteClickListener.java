/*
 * Handles the delete action in a config dialog for one buff row. It removes the matching saved
 * buff items, tells the service that the buff config changed, redraws the buff list, shows a
 * message and closes the dialog.
 */
package app.binary;

import app.event.ConfigDialog;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;

public final class BuffDeleteClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final BuffMonitorRow buff;
    public final String buffKey;
    public final ConfigDialog dialog;

    public BuffDeleteClickListener(MainActivity activity, BuffMonitorRow buff, String buffKey, ConfigDialog dialog) {
        this.activity = activity;
        this.buff = buff;
        this.buffKey = buffKey;
        this.dialog = dialog;
    }

    public final void onClick(android.view.View view) {
        // Only rows with a positive buffId touch storage; a zero or negative id still runs the
        // notify, redraw, message and dismiss steps.
        if(this.buff.buffId > 0L) {
            String key = AppDataUtils.normalizeLower(this.buffKey);
            ArrayList items = AppDataUtils.loadBuffItems(this.activity);
            // Loads the items, drops every item the predicate accepts for this id and normalized
            // key, then saves the shortened list, so all matches go in one write.
            items.removeIf(new EntityPredicate(0, this.buff.buffId, key));
            AppDataUtils.saveBuffItems(this.activity, items);
        }

        // The saved list is written before the service is told about the change.
        this.activity.sendServiceAction("com.m1i.lli.action.BUFF_CONFIG_CHANGED");
        this.activity.showBuffList(this.activity.buffs);
        this.activity.showMessage(UiStrings.lookup("\ubc84\ud504 \ub4f1\ub85d \uc0ad\uc81c"));
        this.dialog.dismiss();
    }
}
