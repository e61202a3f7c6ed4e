/*
 * String labels for request entry kinds: web, RPC, MQ consumer, thread pool and scheduled task.
 */
package kd.bos;

public class Constants {
	public static final String WEB_REQUEST = "WebRequest";
	public static final String RPC_REQUEST = "RpcRequest";
	public static final String MQ_CONSUMER = "MQConsumer";
	public static final String THREAD_POOL = "ThreadPool";
	public static final String SCHEDULE_TASK = "scheduleRequest";
}
