/*
 * Job that app.event.PostedJob kind 0 posts on a DataEventDispatcher's queue, carrying the data
 * event and the dispatcher it was sent through. Nothing in the app builds PostedJob with kind 0 or
 * says what handling the event takes, so running the job does no more than reach the queue.
 */
package event;

public final class DataEventJob implements Runnable {
    /** The data event. */
    public final DataEvent event;
    /** The dispatcher whose queue runs this job. */
    public final DataEventDispatcher dispatcher;

    /**
     * The job for payload sent through dispatcher.
     */
    public DataEventJob(DataEvent payload, DataEventDispatcher dispatcher) {
        this.event = payload;
        this.dispatcher = dispatcher;
    }

    /**
     * Runs on the dispatcher's queue.
     */
    @Override
    public final void run() {
    }
}
