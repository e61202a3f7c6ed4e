/*
 * Per-channel bus that publishes events into its own event store and routes received events to
 * handlers registered by event class. Instances are created lazily, one per channel, and kept in a
 * static map. Handler lists are copied on every change and then replaced in the map, so delivery
 * iterates a list that later subscriptions never modify. A keep-alive listener registered at
 * construction can swap the store between Redis and the database.
 */
package kd.bos.xdb.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ha.component.KeepAliveService;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBLogable;

final class EventBusImpl implements XDBLogable {
    private static final Map<String, EventBusImpl> channelEventBusMap = new ConcurrentHashMap<String, EventBusImpl>();

    private static EventBusImpl get(String channel) {
        EventBusImpl eb = channelEventBusMap.get(channel);
        // The plain get serves the common path; computeIfAbsent still yields a single instance if
        // two threads race here.
        if (null == eb) {
            eb = channelEventBusMap.computeIfAbsent(channel, k -> new EventBusImpl(k));
        }
        return eb;
    }

    static void publish(String channel, Event event) {
        get(channel).publish(event);
    }

    static <T extends Event> void subscribe(String channel, Class<T> event, EventHandler<T> handler) {
        get(channel).subscribe(event, handler);
    }

    static <T extends Event> void unSubscribe(String channel, Class<T> event, EventHandler<T> handler) {
        get(channel).unSubscribe(event, handler);
    }

    static void onReceiveEvent(String channel, Event event) {
        get(channel).onReceiveEvent(event);
    }

    private final Map<Class, List<EventHandler>> handlerMap = new ConcurrentHashMap<Class, List<EventHandler>>();
    private EventStore es;

    private EventBusImpl(String channel) {
        es = new EventStore(channel);
        RedisErrorChangeEventBusListener listener = new RedisErrorChangeEventBusListener(this);
        KeepAliveService.registerKeepAliveListener(listener);
    }

    public EventStore getEventStore() {
        return es;
    }

    private void publish(Event event) {
        // Captures the caller's request context so handlers run under it on the receiving side.
        event.setRequestContextInfo(RequestContextInfo.get());
        es.publish(event);
    }

    private void onReceiveEvent(Event event) {
        // Lookup is by the event's exact runtime class, so handlers subscribed to a superclass are
        // not called.
        List<EventHandler> list = handlerMap.get(event.getClass());
        if (null == list || list.isEmpty()) {
            log.error("Not found subscribed event handler: " + event.getClass().getName());
            return;
        }
        for (EventHandler handler : list) {
            // Each handler runs with the event's request context set up and torn down around it. A
            // failing handler is logged and does not stop the others, and thread locals are
            // released after each one.
            try (AutoCloseable ac = event.getRequestContextInfo().setupThreadRequestContext()) {
                handler.handle(event);
            } catch (Exception e) {
                log.error("Handle event " + event.getClass().getName() + " error: " + e.getMessage(),e);
            } finally {
                ThreadLocals.release();
            }
        }
    }

    private <T extends Event> void subscribe(Class<T> event, EventHandler<T> handler) {
        // Locking on the event class serializes list changes for that class only.
        synchronized (event) {
            List<EventHandler> list = handlerMap.get(event);
            if (null == list) {
                list = new ArrayList<>();
                list.add(handler);
                handlerMap.put(event, list);
            } else if (!list.contains(handler)) {
                List<EventHandler> newList = new ArrayList<>(list);
                newList.add(handler);
                handlerMap.put(event, newList);
            }
        }
    }

    private <T extends Event> void unSubscribe(Class<T> event, EventHandler<T> handler) {
        synchronized (event) {
            List<EventHandler> list = handlerMap.get(event);
            if (null != list) {
                List<EventHandler> newList = new ArrayList<>(list);
                // Removes one occurrence; an unknown handler leaves the contents unchanged but a
                // fresh copy is still stored.
                newList.remove(handler);
                handlerMap.put(event, newList);
            }
        }
    }
}
