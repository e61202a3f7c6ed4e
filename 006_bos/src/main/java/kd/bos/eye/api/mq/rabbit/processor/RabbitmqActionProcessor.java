/*
 * Contract for turning one action into a result of type R.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * Rabbitmq Action 类对应的处理类
 *
 */
@FunctionalInterface
public interface RabbitmqActionProcessor <R> {

    R process(RabbitmqAction rabbitmqAction);
}
