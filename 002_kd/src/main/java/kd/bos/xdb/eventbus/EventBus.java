/*
 * Static entry point to a channel-based event bus. startService starts one background dispatcher
 * per channel. publish, subscribe and unSubscribe forward to the per-channel implementation, with
 * overloads that use the "default" channel. Events reach handlers through the dispatcher started
 * for their channel.
 */
package kd.bos.xdb.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventBus {
    public static final String DEFAULT_CHANNEL = "default";
    private static final Map<String, EventBusDispatcher> channelDispatcherMap = new ConcurrentHashMap<String, EventBusDispatcher>();

    /**
     * With no channels, or a null array, only the default channel is started; null entries in the
     * array are skipped.
     */
    public static final void startService(String... channels) {
        if (null == channels || channels.length == 0) {
            startDispatcher(DEFAULT_CHANNEL);
            return;
        }
        for (String channel : channels) {
            if (null != channel) {
                startDispatcher(channel);
            }
        }
    }

    private static final void startDispatcher(String channel) {
        // computeIfAbsent makes repeated starts of a channel a no-op, so each channel gets one
        // dispatcher thread.
        channelDispatcherMap.computeIfAbsent(channel, k -> {
            EventBusDispatcher dis = new EventBusDispatcher(new EventStore(k));
            dis.start();

            return dis;
        });
    }

    public static void publish(Event event) {
        publish(DEFAULT_CHANNEL, event);
    }

    public static <T extends Event> void subscribe(Class<T> event, EventHandler<T> handler) {
        subscribe(DEFAULT_CHANNEL, event, handler);
    }

    public static <T extends Event> void unSubscribe(Class<T> event, EventHandler<T> handler) {
        unSubscribe(DEFAULT_CHANNEL, event, handler);
    }

    public static void publish(String channel, Event event) {
        EventBusImpl.publish(channel, event);
    }

    public static <T extends Event> void subscribe(String channel, Class<T> event, EventHandler<T> handler) {
        EventBusImpl.subscribe(channel, event, handler);
    }

    public static <T extends Event> void unSubscribe(String channel, Class<T> event, EventHandler<T> handler) {
        EventBusImpl.unSubscribe(channel, event, handler);
    }
}
