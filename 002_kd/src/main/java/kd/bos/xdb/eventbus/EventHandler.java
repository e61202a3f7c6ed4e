/*
 * Callback a subscriber supplies to process one event type.
 */
package kd.bos.xdb.eventbus;

public interface EventHandler<T extends Event> {
    public void handle(T event);
}
