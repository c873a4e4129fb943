/*
 * Job that androidx.activity.p kind 0 posts on a DataEventDispatcher's queue, carrying the data
 * event and the dispatcher it was sent through. Nothing in the app builds p with kind 0 or says
 * what handling the event takes, so running the job does no more than reach the queue.
 */
package androidx.activity;

import event.DataEventDispatcher;

public final class h_2 implements Runnable {
    /** The data event. */
    public final d0_2 a;
    /** The dispatcher whose queue runs this job. */
    public final DataEventDispatcher b;

    /**
     * The job for payload sent through dispatcher.
     */
    public h_2(d0_2 payload, DataEventDispatcher dispatcher) {
        this.a = payload;
        this.b = dispatcher;
    }

    /**
     * Runs on the dispatcher's queue.
     */
    @Override
    public final void run() {
    }
}
