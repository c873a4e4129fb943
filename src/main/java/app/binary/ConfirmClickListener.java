/*
 * Handles a dialog button press in one of two modes, set by which constructor built the listener.
 * Mode 0 sets a localized status and runs a BattleRecordTask, built from a name and a JSON object, on
 * a new thread. Mode 1 uses the pressed position as an index into two parallel arrays of server
 * ids and descriptions. When the chosen id differs from RegionConfig.region, it opens a second
 * dialog whose OK button hands the arrays and the index to RegionSelectClickListener.
 */
package app.binary;

import android.content.DialogInterface;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.io.Serializable;

import org.json.JSONObject;

import app.event.PostedJob;

import kotlin.jvm.internal.Intrinsics;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * payload and extra hold different types in each mode, and onClick casts them by mode, so each
     * pair must stay with the mode its constructor sets.
     */
    public final Object extra;
    public final Serializable payload;

    public ConfirmClickListener(MainActivity activity, String regionName, JSONObject accountsObj) {
        this.mode = 0;
        this.activity = activity;
        this.payload = regionName;
        this.extra = accountsObj;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                String status = UiStrings.lookup("\uce90\ub9ad\ud130 \uc0ad\uc81c \uc911");
                BattleRecordTask request = new BattleRecordTask((String) this.payload, 3, (JSONObject) this.extra);
                activity.showStatusMessage(status);
                // The request runs on its own thread, so the click handler returns at once.
                new Thread(new PostedJob(request, 4, activity)).start();
                return;
            default:
                // which must be a valid index into both arrays, so the two arrays need the same
                // length.
                String[] regionIds = (String[]) this.payload;
                String[] descArray = (String[]) this.extra;
                dialog.dismiss();
                // Switching to a different server asks for confirmation first
                if (!Intrinsics.areEqual(regionIds[which], RegionConfig.region)) {
                    app.event.ClusterResult builder = new app.event.ClusterResult(activity);
                    app.event.DialogParams params = builder.params;
                    params.title = descArray[which];
                    params.message = params.context.getText(R.string.server_restart_notice);
                    params.negativeButtonText = params.context.getText(android.R.string.cancel);
                    // The cancel button has no listener, so pressing it just closes the dialog.
                    params.negativeButtonListener = null;
                    RegionSelectClickListener onOkButtonCallback = new RegionSelectClickListener(activity, regionIds, which);
                    params.positiveButtonText = params.context.getText(android.R.string.ok);
                    params.positiveButtonListener = onOkButtonCallback;
                    builder.show();
                }
        }
    }

    public ConfirmClickListener(String[] regionIds, MainActivity activity, String[] regionStrings) {
        mode = 1;
        this.payload = regionIds;
        this.activity = activity;
        this.extra = regionStrings;
    }
}
