/*
 * Builds the dispatcher for a server list setting.
 */
package kd.bos.fileservice.multiserver;

import kd.bos.exception.ErrorCode;

public class DispatcherFactory {

    /**
     * @param configKey setting holding one server URL, or several joined by "||"
     * @param configErrorCode error code used when the setting is missing or no server answers
     */
    public static Dispatcher build(String configKey, ErrorCode configErrorCode) {
        // Each call creates a separate RoundRobinDispatcher.
        return new RoundRobinDispatcher(configKey, configErrorCode);
    }
}
