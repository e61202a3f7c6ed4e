/*
 * Sends each message to one topic fixed when the sender is created, until it is closed.
 */
package kd.bos.kafka;

/**
 * 向一个topic发送消息
 */
public interface IKafkaSender {

    void send(Object msg);

    void close();
}
