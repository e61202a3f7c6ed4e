/*
 * Supplies the recorder used for illegal file paths: a lambda that writes one warning line.
 */
package kd.bos.fileservice.permission;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IllegalPathStorageFactory {
    private static final Log logger = LogFactory.getLog(IllegalPathStorageFactory.class);

    // Illegal paths are recorded in the log.
    private static final IllegalPathStorage LOG_STORAGE = (path, tenantId, accountId) ->
            logger.warn("illegal file path: " + path + " tenantId=" + tenantId + " accountId=" + accountId);

    public static IllegalPathStorage getIllegalPathStorage() {
        // Always the same shared instance.
        return LOG_STORAGE;
    }
}
