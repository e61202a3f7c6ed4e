/*
 * Keeps a process-wide registry of exchanges by name in a static map. An exchange must be declared
 * before anything published to it is delivered. publish looks the exchange up, asks Router for the
 * target queues and enqueues the message on each non-null one.
 */
package kd.bos.fake.mq.rabbitmqfake.exchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.mq.rabbitmqfake.queue.QueueFake;
import kd.bos.fake.mq.rabbitmqfake.route.Router;

public class ExchangeEngine {

    private static Map<String, Exchange> exchanges = new ConcurrentHashMap<String, Exchange>();

    public static void exchangeDeclare(String exchange) {
        if (exchange == null) {
            throw new KDException(FakeErrorCode.mqFakeInitException, " exchange can not been null" );
        }
        // The check is repeated under the class lock so that concurrent declares of one name
        // create a single Exchange. Redeclaring keeps the existing exchange and its queues.
        if (!exchanges.containsKey(exchange)) {
            synchronized (ExchangeEngine.class) {
                if (!exchanges.containsKey(exchange)) {
                    exchanges.put(exchange, new Exchange());
                }
            }
        }
    }


    public static Exchange getExchange(String exchangeName) {
        return exchanges.get(exchangeName);
    }

    /**
     * The message is dropped when the exchange was never declared. The null check in the loop
     * covers a non-broadcast route to a name with no bound queue, which comes back as a
     * one-element array holding null.
     */
    public static void publish(String exchangeName, String queueName, Object message) {
        Exchange exchange = exchanges.get(exchangeName);
        if (exchange != null) {
            QueueFake[] queues = Router.route(exchange, queueName);
            for (QueueFake queue : queues) {
                if (queue != null) {
                    queue.enqueue(message);
                }
            }
        }
    }

}
