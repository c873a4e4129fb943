/*
 * Data event that app.event.PostedJob kind 0 hands, with its dispatcher, to a DataEventJob posted
 * on the dispatcher's queue. Nothing in the app reads a member of it.
 */
package event;

public final class DataEvent {
}
