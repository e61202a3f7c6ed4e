/*
 * Kafka implementation of the sender contract: the producer is built lazily from the stored
 * properties on the first send, and close releases it only if one was ever created.
 */
package kd.bos.metric.reporter.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaSender<T> implements IKafkaSender<T> {
	private Properties props;
	private Producer<String,T> producer;

	public  KafkaSender(Properties props){
	    this.props = props;
	}

	public void send(KafkaMessage<T> kafkaMsg){
		if(producer == null) {
			producer= new KafkaProducer<>(props);
		}
		// The topic check runs after the producer is created, so a message with a null topic still
		// creates the producer before the exception is thrown.
		if (kafkaMsg.getTopic()==null){
		    throw new RuntimeException("Metrics Kafka producer topic can not be null");
        }
        producer.send(new ProducerRecord<>(kafkaMsg.getTopic(),  kafkaMsg.getMsg()));
	}
	
	public void close(){
		if(producer != null)
			producer.close();
	}
}
