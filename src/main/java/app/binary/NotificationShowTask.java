/*
 * Shows a notification through NotificationDispatcher as a Runnable. It tries the on-screen
 * overlay first; if that throws anything, it logs the exception's class name and falls back to a
 * system notification with the same title, body and tag.
 */
package app.binary;

public final class NotificationShowTask implements Runnable {

    public final NotificationDispatcher notifier;
    public final String title;
    public final String body;
    public final String tag;

    public NotificationShowTask(NotificationDispatcher notifier, String title, String body, String tag) {
        this.notifier = notifier;
        this.title = title;
        this.body = body;
        this.tag = tag;
    }

    @Override
    public final void run() {
        NotificationDispatcher notifier = this.notifier;
        try {
            notifier.showOverlay(this.title, this.body, this.tag);
        } catch (Throwable e) {
            // fall back to a system notification when the on-screen one fails
            notifier.log("화면 알림 표시 실패: ".concat(e.getClass().getSimpleName()));
            notifier.showSystemNotification(this.title, this.body, this.tag);
        }
    }
}
