/*
 * Binds a MessageConsumer to a named queue on the fake default exchange and passes each delivered
 * message to it.
 */
package kd.bos.fake.mq;

import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.Consume;
import kd.bos.fake.mq.rabbitmqfake.RabbitAckerFake;
import kd.bos.mq.MessageConsumer;

public class RabbitConsumerFake implements Consume {

	MessageConsumer mc;

	public RabbitConsumerFake(String region,String queue,boolean autoAck,int concurrency,MessageConsumer mc,int maxQueueLength) {
		this.mc=mc;
		// A non-null routing key makes the exchange point-to-point, so the queue has to exist
		// before basicConsume, which throws otherwise.
		Channel.queueDeclare("",queue);
		Channel.basicConsume("",queue,this);
	}


	@Override
	public void consume(Object message) {
		// Every message goes out as a first delivery, with an empty region and a fresh no-op
		// acker.
		boolean isRedeliver = false;
		String region = "";
		mc.onMessage(message, region, isRedeliver, new RabbitAckerFake());

	}
}
