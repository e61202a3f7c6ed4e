/*
 * Pins the messages DubboErrorCode builds from a code, api, app, log id and throwable. It also
 * pins the fields that DubboErrorCode pulls out of the throwable's message text.
 */
package kd.bos.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DubboErrorCodeTest {
    private static final String SHOW = "dubbo.show.errorcode";

    @AfterEach
    void clear() {
        // Both properties are read by DubboErrorCode, so each test's settings are cleared to keep
        // later tests on their defaults.
        System.clearProperty(SHOW);
        System.clearProperty("clusterName");
    }

    @Test
    void timeoutMessageCarriesApiTimeoutAndLogId() {
        RuntimeException e = new RuntimeException("call failed, timeout=3000 #end");
        assertEquals("调用服务kd.Api.run超时，超时时间：3000。日志ID：abc",
                DubboErrorCode.getMsgByCode(1008, "kd.Api.run", "app", "abc", e));
    }

    @Test
    void providerNotResponsePutsTimeoutBeforeAppAndDefaultsIt() {
        RuntimeException e = new RuntimeException("no answer, instanceId=null @end");
        // Code 2008 puts the timeout before the app; since the message has no "timeout=", 180 is
        // used.
        assertEquals("服务api在180内未响应，应用：app。日志ID：log",
                DubboErrorCode.getMsgByCode(2008, "api", "app", "log", e));
    }

    @Test
    void unknownCodeOrSwitchedOffGivesNull() {
        RuntimeException e = new RuntimeException("x");
        assertNull(DubboErrorCode.getMsgByCode(1234, "api", "app", "log", e));
        // With "dubbo.show.errorcode" set to "TRUE", even a known code yields null.
        System.setProperty(SHOW, "TRUE");
        assertNull(DubboErrorCode.getMsgByCode(1008, "api", "app", "log", e));
    }

    @Test
    void parsesLastMatchOfTheThrowableMessage() {
        // Each field appears twice, and the last match is expected each time.
        RuntimeException e = new RuntimeException(
                "remoteIp=10.0.0.1; retry remoteIp=10.0.0.2; timeout=5 #end timeout=7 #end");
        assertEquals("10.0.0.2", DubboErrorCode.getRemoteIp(e));
        assertEquals("7", DubboErrorCode.getTimeout(e));
        // A null message gives "" for the IP and "180" for the timeout.
        RuntimeException none = new RuntimeException((String) null);
        assertEquals("", DubboErrorCode.getRemoteIp(none));
        assertEquals("180", DubboErrorCode.getTimeout(none));
    }

    @Test
    void instanceIdLosesClusterPrefixAndGetsBrackets() {
        System.setProperty("clusterName", "a_b");
        // With clusterName "a_b", "a-b-node1" is expected as "(node1)", and an instance id of
        // "NULL" gives "".
        assertEquals("(node1)", DubboErrorCode.getInstanceId(new RuntimeException("instanceId=a-b-node1 @end")));
        assertEquals("", DubboErrorCode.getInstanceId(new RuntimeException("instanceId=NULL @end")));
    }
}
