/*
 * Routes publisher creation to the MQ implementation configured for a region. Each method reads
 * the region's MQ type from QueueManager, replaces it with "fakemq" when the instance is a
 * lightweight deployment, looks up the MQFactory extension registered under that type, and
 * delegates the same call to it, returning the delegate's publisher.
 */
package kd.bos.mq.support;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.partition.PartitionStrategy;

public class MQCreateFactory extends MQFactory {

    /**
     * Resolves MQFactory implementations by their type name, for example the value of FAKE_MQ.
     */
    private static ExtensionFactory<MQFactory> mqExtensionFactory = ExtensionFactory.getExtensionFacotry(MQFactory.class);

    private static final String FAKE_MQ = "fakemq";

    @Override
    public MessagePublisher createSimplePublisher(String region, String queue) {
        // A null region is rejected before the type lookup, and the queue name is added to the
        // error text.
        if(region==null) throw new KDException(BosErrorCode.rocketmqConfiguration,"region cann`t been null: "+region+"/"+queue);
        String type = QueueManager.getMQType(region);
        // The lightweight-deployment check overrides whatever type the region configures.
        if (Instance.isLightWeightDeploy()) {
            type = FAKE_MQ;
        }
        return ((MQFactory) mqExtensionFactory.getExtension(type)).createSimplePublisher(region, queue);
    }

    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queue ,String appid) {
        if(region==null) throw new KDException(BosErrorCode.rocketmqConfiguration,"region cann`t been null: "+region+"/"+queue);
        String type = QueueManager.getMQType(region);
        if (Instance.isLightWeightDeploy()) {
            type = FAKE_MQ;
        }
        return ((MQFactory) mqExtensionFactory.getExtension(type)).$createPublisherWithAppid(region,queue,appid);
    }

    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName){
        // Unlike the other creators, this one passes the region to getMQType without a null check.
        String type = QueueManager.getMQType(region);
        if (Instance.isLightWeightDeploy()) {
            type = FAKE_MQ;
        }
        return ((MQFactory) mqExtensionFactory.getExtension(type)).$createPublisherWithRealQueueName(region,realQueueName);
    }

    /**
     * 创建分区型消息发布者
     * @param region 路由
     * @param queue 队列名称，多路由隔离
     * @param partitionStrategy 分区规则.
     * @return 分区发布者
     */
    @Override
    public MessagePublisher createPartitionPublisher(String region, String queue,
    		PartitionStrategy partitionStrategy) {
        // This method uses the mqConfiguration error code, while the other creators use
        // rocketmqConfiguration.
        if(region==null) throw new KDException(BosErrorCode.mqConfiguration,"region cann`t been null: "+region+"/"+queue);
        String type = QueueManager.getMQType(region);
        if (Instance.isLightWeightDeploy()) {
            type = FAKE_MQ;
        }
        return ((MQFactory) mqExtensionFactory.getExtension(type))
        		.createPartitionPublisher(region, queue, partitionStrategy);
    }
}
