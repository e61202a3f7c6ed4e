/*
 * Carries msgjet string messages over the fake in-memory channel, on a broadcast exchange named
 * per cluster.
 */
package kd.bos.fake.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.mq.rabbitmqfake.Consume;
import kd.bos.instance.Instance;
import kd.bos.msgjet.channel.Channel;

public class RabbitMsgjetChannelFake implements Channel {

	// rabbit exchange 名称定义：只有跟当前cluster对应的消息能被接受
	protected static final String EXCHANGE_NAME = "exchange_msgjet_" + Instance.getClusterName();

	@Override
	public void registerCustomer() {
		try {
			// The fake Channel is written out in full because the implemented interface has the
			// same simple name.
			kd.bos.fake.mq.rabbitmqfake.Channel.queueDeclare(EXCHANGE_NAME, null);
			kd.bos.fake.mq.rabbitmqfake.Channel.basicConsume(EXCHANGE_NAME, null, new Consume() {
				@Override
				public void consume(Object message) {
					// The cast assumes each message on this exchange is a String, which send
					// ensures for whatever it publishes.
					reciver.recive((String)message);
				}
			});
		} catch (Exception e) {
			throw new KDException(e, FakeErrorCode.mqFakeInitException, "can't init channel");
		}
	}

	@Override
	public void send(String message) {
		try {
			kd.bos.fake.mq.rabbitmqfake.Channel.publish(EXCHANGE_NAME, null, message);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "boradcast message error ");
		}

	}
}
