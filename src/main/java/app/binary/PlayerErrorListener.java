/*
 * Cleans up a MediaPlayer that fails during notification playback.
 */
package app.binary;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final NotificationDispatcher host;

    public PlayerErrorListener(NotificationDispatcher notificationDispatcher) {
        this.host = notificationDispatcher;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        NotificationDispatcher notificationDispatcher = this.host;
        synchronized (notificationDispatcher.activePlayers) {
            notificationDispatcher.activePlayers.remove(mp);
        }
        mp.release();
        return true;
    }
}
