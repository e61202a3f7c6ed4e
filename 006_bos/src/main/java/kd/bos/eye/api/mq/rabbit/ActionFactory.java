/*
 * Builds a registry once, at class load, that maps RabbitmqAction instances to the processors that
 * handle them, and answers lookups against it. Each processor's Action annotation names the action
 * class used as its key.
 */
package kd.bos.eye.api.mq.rabbit;

import java.util.HashMap;

import kd.bos.eye.api.mq.rabbit.processor.RabbitmqActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqAllQueuesActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqNodesActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqQueueDetailActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqQueuePurgeActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqQueuesActionProcessor;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqVhostsActionProcessor;

public class ActionFactory {

	private static HashMap<RabbitmqAction, RabbitmqActionProcessor> actions = new HashMap<>();

	public static RabbitmqActionProcessor getProcessor(RabbitmqAction action) {
		return actions.get(action);
	}

	/**
	 * To add a processor, list its class here and give it an Action annotation. Both the processor
	 * and its action class need accessible no-argument constructors.
	 */
	private static Class<?>[] classes = new Class<?>[] { RabbitmqQueueDetailActionProcessor.class,
			RabbitmqNodesActionProcessor.class, RabbitmqQueuesActionProcessor.class,
			RabbitmqVhostsActionProcessor.class, RabbitmqQueuePurgeActionProcessor.class,
			RabbitmqAllQueuesActionProcessor.class };

	static {
		// Static initializers run in textual order, so this block must stay below the actions and
		// classes fields or init would see them unset.
		init();
	}

	private static void init() {
		for (Class<?> cls : classes) {
			try {
				RabbitmqActionProcessor<?> processor = (RabbitmqActionProcessor) cls.newInstance();
				Action annotation = processor.getClass().getAnnotation(Action.class);
				Class<?> actioncls = annotation.value();
				// The key is a fresh action instance, so a lookup finds it only if the queried
				// action is equal to it under that class's equals and hashCode.
				RabbitmqAction rabbitAction = (RabbitmqAction) actioncls.newInstance();
				actions.put(rabbitAction, processor);
			} catch (Exception ex) {
				// A class that cannot be instantiated, or lacks the annotation, is skipped, and
				// getProcessor then returns null for its action.
				continue;
			}
		}
	}

}
