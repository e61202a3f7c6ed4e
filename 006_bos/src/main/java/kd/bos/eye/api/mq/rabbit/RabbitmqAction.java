/*
 * Functional interface whose single method returns the action's name.
 */
package kd.bos.eye.api.mq.rabbit;

@FunctionalInterface
public interface RabbitmqAction {

	public String action();
}
