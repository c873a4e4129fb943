/*
 * Runs one of three jobs, picked by mode; each constructor sets the mode and what target, payload
 * and flag hold. Mode 0 syncs from a server URL, stores success in a BooleanRef and posts a mode 1
 * task to the UI thread, so the two modes form a background-then-UI pair. Mode 1 unlocks the
 * activity, shows the refreshed homework and reports the outcome when the reload was forced. Mode
 * 2 stretches a capture overlay view to its parent's height and scales it horizontally.
 */
package app.binary;

import android.view.View;
import android.view.ViewGroup;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

import app.overlay.ScaleState;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class ServerSyncTask implements Runnable {

    /**
     * 0 = server sync, 1 = UI follow-up, 2 = overlay scaling; run casts target and payload to the
     * types that mode implies, without checking them.
     */
    public final int mode;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public ServerSyncTask(MainActivity activity, Ref.BooleanRef result, boolean forceReload) {
        this.mode = 1;
        this.target = activity;
        this.payload = result;
        this.flag = forceReload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String url = (String) payload;
                MainActivity activity = (MainActivity) target;
                Ref.BooleanRef result = new Ref.BooleanRef();
                try {
                    // Only the success field of the sync result is kept, and any Throwable, errors
                    // included, is swallowed here.
                    result.element = AppServices.syncFromServer(url).success;
                } catch (Throwable e) {
                    // a failed sync leaves result.element false
                }
                // Because this posts with runOnUiThread, mode 0 is the part meant to run off the
                // UI thread; forceReload is passed on so mode 1 knows whether to report.
                activity.runOnUiThread(new ServerSyncTask(activity, result, flag));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                Ref.BooleanRef result = (Ref.BooleanRef) payload;
                activity.homeworkRefreshing = false;
                // On failure no account fetch is made and showHomework receives null.
                JSONObject res = result.element ? AppServices.INSTANCE.getHomeworkData() : null;
                activity.showHomework(res);
                if (flag) {
                    String msg = result.element ? "서버 숙제 데이터 갱신 완료" : "서버 숙제 데이터 갱신 실패";
                    activity.showMessage(UiStrings.lookup(msg));
                }
                return;
            }
            default: {
                CaptureService service = (CaptureService) payload;
                ScaleState scaleState = (ScaleState) target;
                // When flag is true the border view is used, otherwise the hit row view; if the
                // chosen view is null nothing is changed.
                View selectedView = flag ? service.compactGaugeFill : service.dpsGaugeFill;
                if (selectedView != null) {
                    View parentView = selectedView.getParent() instanceof View ? (View) selectedView.getParent() : null;
                    if (parentView != null) {
                        int parentHeight = parentView.getHeight();
                        ViewGroup.LayoutParams params = selectedView.getLayoutParams();
                        // Resizes only when the parent has been laid out (height above 0) and the
                        // height differs, so repeated runs don't keep requesting layout.
                        if (parentHeight > 0 && params != null && params.height != parentHeight) {
                            params.height = parentHeight;
                            selectedView.setLayoutParams(params);
                        }
                    }
                    // The scale is clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0;
                    // with the pivot at the right edge and vertical centre, the view shrinks
                    // toward its right side.
                    float finalAlpha = Math.max(0.0f, Math.min(1.0f, scaleState.scale));
                    selectedView.setPivotX((float) selectedView.getWidth());
                    selectedView.setPivotY((float) selectedView.getHeight() * 0.5f);
                    selectedView.setScaleX(finalAlpha);
                    return;
                }
                return;
            }
        }
    }

    public ServerSyncTask(CaptureService service, boolean overlayMode, ScaleState scaleState) {
        this.mode = 2;
        this.payload = service;
        this.flag = overlayMode;
        this.target = scaleState;
    }

    public ServerSyncTask(String url, MainActivity activity, boolean forceReload) {
        this.mode = 0;
        this.payload = url;
        this.target = activity;
        this.flag = forceReload;
    }
}
