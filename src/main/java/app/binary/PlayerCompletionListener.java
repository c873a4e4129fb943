/*
 * When a MediaPlayer finishes, it is removed from the dispatcher's shared activePlayers list while
 * holding that list's lock, then released outside the lock to free its resources.
 */
package app.binary;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    public final NotificationDispatcher owner;

    public PlayerCompletionListener(NotificationDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        NotificationDispatcher notifier = this.owner;
        synchronized (notifier.activePlayers) {
            notifier.activePlayers.remove(player);
        }
        player.release();
    }
}
