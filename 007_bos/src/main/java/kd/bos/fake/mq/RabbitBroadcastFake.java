/*
 * Sends cluster broadcasts through the in-memory fake channel rather than a broker: one exchange
 * per cluster carries byte-array messages, and a single RabbitBroadcastConsumerFake receives them.
 */
package kd.bos.fake.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.Consume;
import kd.bos.fake.mq.rabbitmqfake.RabbitBroadcastConsumerFake;
import kd.bos.instance.Instance;
import kd.bos.mq.broadcast.Broadcast;

public class RabbitBroadcastFake extends Broadcast {
	
	// rabbit exchange 名称定义：只有跟当前cluster对应的消息能被接受
	protected static final String EXCHANGE_NAME = "exchange_fanout_" + Instance.getClusterName();
	private Consume consumer=new RabbitBroadcastConsumerFake();

	@Override
	public void registerBroadcastConsumer() {
		// Declaring with a null routing key marks the exchange as broadcast, so basicConsume then
		// gives this consumer its own queue; any failure is rethrown as an MQ fake init error.
		try {
			Channel.queueDeclare(EXCHANGE_NAME,null);
			Channel.basicConsume(EXCHANGE_NAME,null,consumer);
		} catch (Exception e) {
			throw new KDException(e, FakeErrorCode.mqFakeInitException, "can't init channel");
		}
		
	}

	@Override
	public void broadcastMessage( byte[] message) {
		try {
			// Errors from the fake channel are wrapped with the rabbitmq error code.
			Channel.publish(EXCHANGE_NAME,null,message);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "boradcast message error ");
		}

	}

	//appid 未被使用
	@Override
	public void broadcastMessage(String appid, byte[] message) {
		try {
			Channel.publish(EXCHANGE_NAME,null,message);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "boradcast message error ");
		}
	}
}
