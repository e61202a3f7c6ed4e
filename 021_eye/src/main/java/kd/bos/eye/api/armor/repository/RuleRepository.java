package kd.bos.eye.api.armor.repository;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.eye.api.armor.vo.RuleVo;

/**
 * 对zookeeper中的数据和db中的数据做一个cache,提高相应速度
 *
 */
public interface RuleRepository<T extends RuleVo> {

    long START_TIMESTAMP = System.currentTimeMillis();
    Random secureRandom = new SecureRandom();
    AtomicLong SEQUENCE = new AtomicLong(secureRandom.nextInt());

    void save(T rule);

    void delete(long fid);

    void update(T rule);

    static long nextId() {
        // START_TIMESTAMP is fixed when the interface is loaded, so only the low sequence bits change
        // between calls; the sequence starts at a random value.
        return (START_TIMESTAMP << 20) | (SEQUENCE.getAndIncrement() & 0xFFFFFL);
    }

    List<T> getRules();

    List<T> saveAll(List<T> rules);
}
