/*
 * Hands data events on to a queue: the Handler whose thread runs the work posted to it, as
 * app.event.PostedJob kind 0 does with a DataEventJob.
 */
package event;

import android.os.Handler;

public final class DataEventDispatcher {
    /** The queue that runs the posted work. */
    public final Handler queue;

    /**
     * A dispatcher that posts to queue.
     */
    public DataEventDispatcher(Handler queue) {
        this.queue = queue;
    }
}
