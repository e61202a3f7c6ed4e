/*
 * Picks the queue a reliable-message publisher sends to, by scene. Scenes named in the
 * comma-separated system property kdtx.mq.balance.scenes get a queue of their own, and every other
 * scene shares kdtxDefaultQueue. Every publisher is created for "kdtx" with
 * PartitionStrategy.APP_ID.
 */
package kd.bos.kdtx.common.mq;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.util.StringUtils;

public class PublishManager {

    private static final String SEQ = "_";

    /**
     * Reads the property again on every call, so a changed property applies to publishers created
     * afterwards.
     */
    public static MessagePublisher getPublisher(String scene) {
        String queueName;
        Set<String> scenesLoadBalance = getloadBalanceScenes();
        if (scenesLoadBalance.contains(scene)) {
            queueName = getBalanceQueueName(scene);
        } else {
            queueName = "kdtxDefaultQueue";
        }
        return MQFactory.get().createPartitionPublisher("kdtx", queueName, PartitionStrategy.APP_ID);
    }

    public static Set<String> getloadBalanceScenes() {
        Set<String> set = new HashSet<>();
        String scenesLoadBalance = System.getProperty("kdtx.mq.balance.scenes", "");
        if (StringUtils.isNotEmpty(scenesLoadBalance)) {
            // Empty entries, such as the middle one in "a,,b", are dropped; entries are not
            // trimmed, so " b" and "b" count as different scenes.
            String[] split = scenesLoadBalance.split(",");
            for (String scene : split) {
                if (StringUtils.isNotEmpty(scene)) {
                    set.add(scene);
                }
            }
        }
        return set;
    }

    /**
     * For example, scene pay maps to kdtxDefaultQueue_pay.
     */
    public static String getBalanceQueueName(String scene) {
        return "kdtxDefaultQueue" + SEQ + scene;
    }
}
