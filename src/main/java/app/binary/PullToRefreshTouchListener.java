/*
 * Turns a downward drag on the account tab, begun while the main scroll view is at its top, into a
 * homework refresh. State lives on the activity: pullStartY holds the drag's start point, or -1
 * when no pull is tracked, and pullTriggered records that the drag passed the threshold. Every
 * path returns false, so the scroll view still gets and handles every touch.
 */
package app.binary;

import android.view.MotionEvent;
import android.view.View;

import com.m1i.lli.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PullToRefreshTouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    public PullToRefreshTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        MainActivity activity = this.activity;
        // the pull gesture only works on the account tab
        if (activity.currentTab != MainTab.ACCOUNT) {
            // Leaving the tab clears tracking, so a half-made pull can't carry over when the user
            // returns.
            activity.pullStartY = -1.0F;
            activity.pullTriggered = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                View scrollView = activity.mainScrollView;
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mainScrollView");
                    throw null;
                }
                // A pull is tracked only when the press starts at the scroll top; otherwise -1
                // turns off the move check.
                activity.pullStartY = scrollView.getScrollY() <= 0 ? event.getRawY() : -1.0F;
                activity.pullTriggered = false;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activity.pullStartY >= 0.0F) {
                    View scrollView = activity.mainScrollView;
                    if (scrollView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mainScrollView");
                        throw null;
                    }
                    // Fires once per gesture after the finger moves at least 76 dp below the
                    // start; e.g. starting at 300 px, where 76 dp is 228 px at 3x density, it
                    // triggers at raw Y 528.
                    if (scrollView.getScrollY() <= 0 && event.getRawY() - activity.pullStartY >= activity.dpToPx(76)
                            && !activity.pullTriggered) {
                        activity.pullTriggered = true;
                        activity.showMessage(UiStrings.lookup("손을 떼면 숙제 새로고침"));
                        return false;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is treated like release, so a pull that already passed the threshold
                // refreshes even if the gesture is cancelled.
                if (activity.pullTriggered) {
                    activity.refreshHomework(true);
                }
                activity.pullStartY = -1.0F;
                activity.pullTriggered = false;
                return false;
            default:
                return false;
        }
    }
}
