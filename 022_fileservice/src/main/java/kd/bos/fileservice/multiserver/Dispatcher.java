/*
 * Chooses one server from a configured list; getServers returns the whole list.
 */
package kd.bos.fileservice.multiserver;

import java.util.List;

/**
 * Picks one server address out of a configured list.
 */
public interface Dispatcher {
    String select();

    List<String> getServers();
}
