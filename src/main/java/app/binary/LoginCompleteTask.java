/*
 * Applies a finished login to the activity. It flushes SessionCache, installs the session and
 * clears accountBusy. It then refreshes the login view, sends the UI_SYNC service action and calls
 * syncStudioData(false). Both branches run the same steps in the same order. Only a nonzero mode
 * adds a localized Google-login-complete message at the end, while mode 0 applies the login
 * silently.
 */
package app.binary;

import com.m1i.lli.MainActivity;


public final class LoginCompleteTask implements Runnable {

    public final SessionInfo session;
    public final MainActivity activity;
    public final int mode;

    public LoginCompleteTask(MainActivity activity, SessionInfo session, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            MainActivity activity = this.activity;
            SessionInfo session = this.session;
            SessionCache.INSTANCE.flush();
            activity.session = session;
            activity.accountBusy = false;
            activity.updateGoogleLoginView();
            activity.sendServiceAction("com.m1i.lli.action.UI_SYNC");
            activity.syncStudioData(false);
            String message = UiStrings.lookup("구글 로그인 완료");
            activity.showMessage(message);
            // Returning here keeps the mode-0 steps below from running a second time.
            return;
        }
        MainActivity activity = this.activity;
        SessionInfo session = this.session;
        SessionCache.INSTANCE.flush();
        activity.session = session;
        activity.accountBusy = false;
        activity.updateGoogleLoginView();
        activity.sendServiceAction("com.m1i.lli.action.UI_SYNC");
        activity.syncStudioData(false);
    }
}
