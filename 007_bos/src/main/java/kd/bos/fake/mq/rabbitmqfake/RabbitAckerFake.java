/*
 * Message acker for the fake MQ whose ack, deny and discard do nothing; no code here changes
 * visitStatus, so hasDone returns false.
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.rabbit.RabbitConsumer;

public class RabbitAckerFake implements MessageAcker {


	private int visitStatus=0;
	
	protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
		
	}

	public boolean hasDone() {
		return visitStatus>0;
	}

	public void ack(String messageId) {
	}

	public void deny(String messageId) {
	}

	@Override
	public void discard(String messageId) {

		
	}

}
