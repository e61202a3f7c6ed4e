/*
 * Assembles InnerSpanReporter instances around a Zipkin Sender. The sender is chosen either
 * directly, from an HTTP URL or a Kafka URL and topic, or by a class name read from a system
 * property. Every path ends in createReporter(Sender). That method wraps the sender in a
 * SenderSpanReporter with a one-second interval and no-op metrics, then pairs it with a
 * ConfiguredEndpointLocator inside a ZipkinInnerSpanReporter.
 */
package kd.bos.trace.reporter.zipkin;

import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.metric.NoOpSpanMetricReporter;
import kd.bos.trace.metric.SpanMetricReporter;
import kd.bos.trace.reporter.ZipkinInnerSpanReporter;
import kd.bos.trace.reporter.zipkin.http.HttpSender;
import kd.bos.trace.reporter.zipkin.http.URLConnectionTemplate;
import kd.bos.trace.reporter.zipkin.kafka08.KafkaSender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin.reporter.Sender;

public class ZipkinFactory {
	
	private static Logger logger = LoggerFactory.getLogger(ZipkinFactory.class);

    private static Sender createHttpSender(String url) {
        URLConnectionTemplate template = new URLConnectionTemplate(url);

        HttpSender sender =  new HttpSender(template);

        return sender;
    }
    
    private static Sender createKafkaSender(String url, String topic){
    	return KafkaSender.create(url, topic);
    }

    /**
     * Each reporter gets its own endpoint locator, so the host and port lookup runs once per
     * reporter, on its first local() call.
     */
    public static InnerSpanReporter createReporter(Sender sender) {
        // 1. create span reporter
        int flushInterval = 1;
        SpanMetricReporter spanMetricReporter = new NoOpSpanMetricReporter();
        ZipkinSpanReporter reporter = new SenderSpanReporter(sender, flushInterval, spanMetricReporter);

        // 2. create endpoint locator
        EndpointLocator endpointLocator = new ConfiguredEndpointLocator();

        ZipkinInnerSpanReporter innerReporter = new ZipkinInnerSpanReporter(reporter, endpointLocator);

        return innerReporter;
    }
    
    public static InnerSpanReporter createHttpReporter(String url){
    	return createReporter(createHttpSender(url));
    }
    
    public static InnerSpanReporter createKafkaReporter(String url, String topic){
    	return createReporter(createKafkaSender(url, topic));
    }
    
    /**
     * For example, type kafka reads the property gov.trace.reporter.type.kafka. The named class
     * must implement SenderCreator and needs an accessible no-argument constructor. Returns null
     * when the property is absent or empty, or when the class cannot be found, instantiated or
     * accessed; those failures are logged.
     */
    public static InnerSpanReporter createReporter(String type) {
    	String senderCreatorClassName = System.getProperty("gov.trace.reporter.type." + type);
    	if(StringUtils.isEmpty(senderCreatorClassName)){
    		return null;
    	}
    	try{
    		Class<?> senderClass = Class.forName(senderCreatorClassName);
            SenderCreator creator = (SenderCreator) senderClass.newInstance();
            return createReporter(creator.create());
    	}catch(ClassNotFoundException e){
    		logger.warn("ZipkinFactory.createReporter ClassNotFoundException:"+e);
    	} catch (InstantiationException e) {
    		logger.warn("ZipkinFactory.createReporter InstantiationException:"+e);
		} catch (IllegalAccessException e) {
			logger.warn("ZipkinFactory.createReporter IllegalAccessException:"+e);
		}
    	return null;
    }
}
