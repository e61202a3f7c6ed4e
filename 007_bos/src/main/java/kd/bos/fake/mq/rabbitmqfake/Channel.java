/*
 * Static front for the in-memory fake broker. Exchanges are created through ExchangeEngine and
 * each is either broadcast or keyed by queue name; consumers attach to QueueFake instances.
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.mq.rabbitmqfake.exchange.Exchange;
import kd.bos.fake.mq.rabbitmqfake.exchange.ExchangeEngine;
import kd.bos.fake.mq.rabbitmqfake.queue.QueueFake;

public class Channel {

	public static void queueDeclare(String exchangeName, String routingKey) {
		ExchangeEngine.exchangeDeclare(exchangeName);
		Exchange exchange=ExchangeEngine.getExchange(exchangeName);
		//添加队列

		if(routingKey!=null){
			exchange.setBroadCast(false);
			exchange.initQueue(routingKey, new QueueFake());
		}else{
			exchange.setBroadCast(true);
		}

	}

	public static void basicConsume(String exchangeName,String queueName,Consume consumer){
		Exchange exchange=ExchangeEngine.getExchange(exchangeName);
		//添加队列
		if(exchange==null){
			throw new KDException(FakeErrorCode.mqFakeInitException," exchange has`t declare");
		}
		if(exchange.isBroadCast()){
			// Each broadcast consumer gets its own queue named from its hash code, such as
			// broadcast-12345, so consumers with equal hash codes share one name.
			String broadcastQueueName="broadcast-"+consumer.hashCode();
			QueueFake q=new QueueFake();
			exchange.initQueue(broadcastQueueName, q);
			q.setConsumer(consumer);
		}else{
			QueueFake q=exchange.getQueue(queueName);
			// A point-to-point consumer needs its queue declared first, through queueDeclare with
			// a non-null routing key.
			if(q==null){
				throw new KDException(FakeErrorCode.mqFakeInitException," queue has`t declare:"+queueName);
			}
			q.setConsumer(consumer);
		}
	}

	public static void publish(String exchangeName, String queueName, Object message){
		ExchangeEngine.publish(exchangeName,queueName,message);
	}

}
