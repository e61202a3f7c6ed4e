/*
 * Hands each broadcast message to MessageReceive after casting it to byte[].
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.mq.broadcast.MessageReceive;

public class RabbitBroadcastConsumerFake implements Consume {

    @Override
    public void consume(Object message) {
        MessageReceive.instance().onMessage((byte[])message);
    }
}
