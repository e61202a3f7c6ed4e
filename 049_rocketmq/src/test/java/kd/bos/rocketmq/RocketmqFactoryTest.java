/*
 * Exercises RocketmqFactory.getRocketInfo on server keys held in system properties as
 * newline-separated key=value lines, and getInstanceName on its default and schedule names.
 * Missing keys, a missing vhost and a password that cannot be decoded all surface as KDException
 * with the rocketmqConfiguration code.
 */
package kd.bos.rocketmq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * No broker: RocketmqFactory only parses the server settings and picks instance names.
 */
class RocketmqFactoryTest {

    @AfterEach
    void clear() {
        // Both properties change how later calls behave, so each test starts without them.
        System.clearProperty("encrypt.key");
        System.clearProperty("mq.rocketmq.schedule.instancename.alone.enable");
    }

    @Test
    void serverKeyGivesConnectionInfo() {
        System.setProperty("test.rocket.job", "host=127.0.0.1:9876\nuser=admin\npassword=secret\nvhost=orders\n");
        RocketInfo info = RocketmqFactory.getRocketInfo("test.rocket.job");
        assertEquals("127.0.0.1:9876", info.getHost());
        assertEquals("orders", info.getVhost());
        assertEquals("DefaultCluster", info.getClustername());
        // A second call returns the same object: a successful result is kept per key.
        assertSame(info, RocketmqFactory.getRocketInfo("test.rocket.job"));

        String name = RocketmqFactory.getInstanceName("demo");
        // The default index comes from the name, so either of the two default names is accepted
        // for demo.
        assertTrue(name.equals("defaultInstanceName_0") || name.equals("defaultInstanceName_1"), name);
    }

    @Test
    void missingSettingsFailAndAreNotCached() {
        KDException notConfigured = assertThrows(KDException.class, () -> RocketmqFactory.getRocketInfo("test.rocket.none"));
        assertEquals(BosErrorCode.rocketmqConfiguration, notConfigured.getErrorCode());
        // The outer code marks the RocketMQ layer; the cause carries the generic MQ server
        // configuration code.
        assertEquals(BosErrorCode.mqServerConfiguration, ((KDException) notConfigured.getCause()).getErrorCode());

        System.setProperty("test.rocket.novhost", "host=127.0.0.1:9876");
        KDException noVhost = assertThrows(KDException.class, () -> RocketmqFactory.getRocketInfo("test.rocket.novhost"));
        assertTrue(noVhost.getCause().getMessage().contains("vhost"));

        // The same key now succeeds, so the earlier failure was not kept; clustername c1 replaces
        // the default.
        System.setProperty("test.rocket.novhost", "host=127.0.0.1:9876\nvhost=v\nclustername=c1");
        assertEquals("c1", RocketmqFactory.getRocketInfo("test.rocket.novhost").getClustername());
    }

    @Test
    void encodedPasswordNeedsItsKey() {
        System.setProperty("encrypt.key", "k1");
        // The password is stored encoded while encrypt.key is k1, and parsing succeeds under that
        // key.
        System.setProperty("test.rocket.enc", "host=h\nvhost=v\npassword=" + Encrypters.encode("secret"));
        assertEquals("h", RocketmqFactory.getRocketInfo("test.rocket.enc").getHost());

        // A new key name, so the result kept for test.rocket.enc is not simply returned again.
        System.setProperty("test.rocket.enc2", System.getProperty("test.rocket.enc"));
        // Under key k2 the same encoded password no longer decodes, which is reported as a
        // configuration error.
        System.setProperty("encrypt.key", "k2");
        KDException e = assertThrows(KDException.class, () -> RocketmqFactory.getRocketInfo("test.rocket.enc2"));
        assertEquals(BosErrorCode.rocketmqConfiguration, e.getErrorCode());
    }

    @Test
    void instanceNameRules() {
        // "polygenelubricants".hashCode() is Integer.MIN_VALUE: the index must stay in range.
        assertEquals("defaultInstanceName_0", RocketmqFactory.getInstanceName("polygenelubricants"));

        // With this switch on, schedule gets a dedicated instance name instead of an indexed
        // default one.
        System.setProperty("mq.rocketmq.schedule.instancename.alone.enable", "true");
        assertEquals("scheduleInstanceName", RocketmqFactory.getInstanceName("schedule"));
        System.clearProperty("mq.rocketmq.schedule.instancename.alone.enable");
        assertEquals("scheduleInstanceName", RocketmqFactory.getInstanceName("schedule"));
    }
}
