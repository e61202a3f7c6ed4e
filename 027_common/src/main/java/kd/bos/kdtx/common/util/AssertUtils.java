package kd.bos.kdtx.common.util;

import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AssertUtils {
    /**
     * One logger serves all overloads.
     */
    private static Log LOGGER = LogFactory.getLog(AssertUtils.class);

    /**
     * 断言有运行时异常
     * @param success
     * @param log
     * @param e
     */
    public static void assertTrueAndLog(boolean success, String log, RuntimeException e){
        // Logs only on failure and throws the caller's exception unchanged. That exception is
        // created even when the check passes.
        if (!success) {
            LOGGER.error(log);
            throw e;
        }
    }

    /**
     * 断言有Try异常
     * @param success
     * @param log
     * @param e
     * @throws TCCTryException
     */
    public static void assertTrueAndLog(boolean success, String log, TCCTryException e) throws TCCTryException {
        // This overload exists so that the checked TCCTryException has to be declared by callers.
        if (!success) {
            LOGGER.error(log);
            throw e;
        }
    }

    /**
     * 断言有异常
     * @param success
     * @param e
     */
    public static void assertTrue(boolean success, RuntimeException e){
        if (!success) {
            throw e;
        }
    }
}
