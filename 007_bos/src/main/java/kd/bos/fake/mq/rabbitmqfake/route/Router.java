/*
 * Chooses the destination queues for a publish: every bound queue when the exchange is broadcast,
 * otherwise only the queue with the given name, which may be null.
 */
package kd.bos.fake.mq.rabbitmqfake.route;

import java.util.Collection;

import kd.bos.fake.mq.rabbitmqfake.exchange.Exchange;
import kd.bos.fake.mq.rabbitmqfake.queue.QueueFake;

public class Router {
    public static QueueFake[] route(Exchange exchange,String queueName){
        if(exchange.isBroadCast()){
            Collection<QueueFake> queues = exchange.getqueues();
            if(queues!=null){
                return queues.toArray(new QueueFake[queues.size()]);
            }
            return new QueueFake[]{};
        }
        return new QueueFake[]{exchange.getQueue(queueName)};

    }
}
