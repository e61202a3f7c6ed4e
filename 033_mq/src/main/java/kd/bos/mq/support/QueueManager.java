/*
 * Keeps a static, process-wide registry of queue definitions keyed by their real queue names, and
 * builds those names from a region, a definition name, an optional gray app group, an optional
 * debug tag and an optional appid. Registering a definition through add, addWithAppidTags or
 * registryConsumerByAppId can also create one consumer per queue, chosen from the definition's
 * first ConsumerDef, and start it at once, defer it for lazy or sequential queues, or start it
 * from a background thread once configuration allows. declareIfNeed, broadcastConsumerIfNeed and
 * updateConsumer act on queues already in the registry, and getMQType resolves and caches the MQ
 * type from system properties.
 */
package kd.bos.mq.support;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConfigKeys;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.partition.BroadcastConsumer;
import kd.bos.mq.support.partition.BroadcastConsumerWrapper;
import kd.bos.mq.support.partition.ZKQueueManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * consumer 可以协助mq server声明queue. 在consumer里面指定queue的信息，perpeties的事实标准
 *
 *
 */
public class QueueManager {

	/**
	 * Used by getConcurrency only when a ConsumerDef carries -1 and "mq.consumer.concurrency" is
	 * not configured.
	 */
	public static final int DEFAULT_CONSUMER_CONCURRENCY = 1;

	/**
	 * Upper bound for the x-max-length argument; declareIfNeed replaces any length that is not
	 * positive or is above this value with it.
	 */
	public static final int DEFAULT_QUEUE_MAXlENGTH = 1000000;

	private final static Log logger = LogFactory.getLog(QueueManager.class);

	/**
	 * Real queue name to definition; add overwrites an existing entry, while the _$defineQueue and
	 * gray variants keep the first one.
	 */
	private static ConcurrentHashMap<String, QueueDef> queueDefs = new ConcurrentHashMap<>();

	/**
	 * Keyed by region and definition name joined with no separator; holds the gray app group only
	 * when one applies, because computeIfAbsent stores nothing for a null result.
	 */
	private static ConcurrentHashMap<String, String> queueGroup = new ConcurrentHashMap<>();

	/**
	 * Real queue names already declared, so declareIfNeed contacts the broker once per name.
	 */
	private static ConcurrentHashMap<String, Boolean> queueDeclared = new ConcurrentHashMap<>();

	/**
	 * Read once at class load; when set, it is appended to every standard queue name.
	 */
	private static String queueTag = System.getProperty("mq.debug.queue.tag");

	/**
	 * Keyed by region followed by the real queue name (for example "bos" + "bos.q1"); values are
	 * Object because the fake consumer is built through reflection.
	 */
	private static Map<String, Object> consumers = new ConcurrentHashMap<>();
	
	/**
	 * Lazy or sequential consumers that were created but not started, keyed by getRealQueueName of
	 * the definition name.
	 */
	private static Map<String, Consumer> deLayConsumers = new ConcurrentHashMap<>();
	
	/**
	 * Placeholders handed out by getLazyInitConsumer while consumers are disabled; initConsumer
	 * starts the real consumer if its placeholder was already started.
	 */
	private static Map<String, NoneInitDelayConsumer> noneInitDeLayConsumers = new ConcurrentHashMap<>();

	/**
	 * Per-region MQ type cache; the key "mq.server" holds the type from the global fallback
	 * property.
	 */
	private static Map<String, String> mqTypeMap = new ConcurrentHashMap<>();
	
    /**
     * Holds the single-thread pool for deferred consumer start, keyed by this class name so only
     * one pool is created.
     */
    private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();
    
    /**
     * Gray queue name to its non-gray name, filled by getRealQueueName.
     */
    private static Map<String, String> queueNameMap = new ConcurrentHashMap<>(128);
    
    /**
     * Real queue name to appid, recorded the first time a consumer is created for a queue with an
     * appid.
     */
    private static Map<String, String> queueAppMap = new ConcurrentHashMap<>(128);

    /**
     * Queue names whose "all node consumer started" line has already been logged, so it is written
     * once per queue.
     */
    private static Set<String> log = new HashSet<>();

	/**
	 * With region "bos", definition "q1" and no tag the result is "bos.q1"; if the node registered
	 * group "g1" it becomes "bos.q1.g1", and "bos.q1.g1" → "bos.q1" is recorded in queueNameMap.
	 */
	public static String getRealQueueName(String region, String queueDefName) {
		String mainGroupName = getStandardQueueName(region, queueDefName);
		String group = queueGroup.get(region + queueDefName);
		if (group != null) {
			queueDefName = getGroupQueueName(queueDefName, group);
			String grayName = getStandardQueueName(region, queueDefName);
			queueNameMap.putIfAbsent(grayName, mainGroupName);
			return grayName;
		}
		return mainGroupName;
	}
	
	public static String getGroupQueueName(String queueDefName,String appGroup) {
	    return queueDefName + "." + appGroup;
	}

	/**
	 * The tag goes after the whole definition name, group included: "q1.g1" with tag "t" gives
	 * "bos.q1.g1.t".
	 */
	protected static String getStandardQueueName(String region, String queueDefName) {
		return region + "." + (queueTag == null ? queueDefName : queueDefName + "." + queueTag);
	}

	/**
	 * 获取真实的queue名称， region + queueName每个租户自动一次
	 *
	 * @param region
	 * @param queueDefName
	 * @return
	 */
	public static String getRealQueueNameWithAppid(String region, String queueDefName, String appid) {
		// The appid is a prefix, for example "app1.bos.q1", unlike registryConsumerByAppId, which
		// appends the appid to the definition name.
		return appid + "." + getRealQueueName(region, queueDefName);
	}

	/**
	 * 仅仅注册queue的定义，把正式的consumer起动从QueueManager.add(...)里面解耦出来 用于lazy初始化
	 * consumer的场景。
	 *
	 * @param region
	 * @param queueDef
	 */
	public static void _$defineQueue(String region, QueueDef queueDef, String appid) {
		String queueName = getRealQueueNameWithAppid(region, queueDef.getName(), appid);
		// putIfAbsent keeps an earlier definition for the same name; no consumer is created here.
		queueDefs.putIfAbsent(queueName, queueDef);
	}
	/**
	 * 仅仅注册queue的定义
	 *
	 * @param queueRealName
	 * @param queueDef
	 */
	public static void _$defineQueue(String queueRealName, QueueDef queueDef) {
		queueDefs.putIfAbsent(queueRealName, queueDef);
	}
	
	/**
	 * 获取对应的queue是否有define
	 * @param queueName
	 * @return
	 */
	public static boolean queueHasDefine(String queueName){
		// The argument must be the full real name, appid prefix or group suffix included, because
		// that is the key used in queueDefs.
		return queueDefs.containsKey(queueName);
	}

	/**
	 * 注册队列
	 *
	 * @param region
	 * @param queueDef
	 */
	public static void add(String region, QueueDef queueDef) {
		// 向下兼容
		add(region, queueDef, true);
	}

	/**
	 * 注册队列，并根据ins.properties 里面的配置初始化对应的consumer (kafka默认不初始化consumer)
	 *
	 * @param region
	 * @param queueDef
	 * @param initConsumer
	 */
	public static void add(String region, QueueDef queueDef, boolean initConsumer) {
		// The group is fixed by the first add for this region and definition name, and only when
		// the definition has an appid and this node is a gray node; otherwise the lookup is
		// repeated on the next add.
		queueGroup.computeIfAbsent(region + queueDef.getName(), (k) -> {
			String appid = queueDef.getAppid();
			if (appid != null && AppGroup.isCurrentGrayNode()) {
				return AppGroup.getCurrentGrayAppGroup(queueDef.getAppid());
			}
			return null;
		});
		String queueName = getRealQueueName(region, queueDef.getName());
		// Uses put, so a second add for the same real name replaces the stored definition,
		// although an already created consumer is not replaced.
		queueDefs.put(queueName, queueDef);

		if (initConsumer) {
			initQueueConsumers(region, queueName, queueDef);
		}

	}

	/**
	 * 增加带appid前缀的队列
	 *
	 * @param region
	 * @param queueDef
	 */
	public static void addWithAppidTags(String region, QueueDef queueDef) {
		// Every configured appid gets its own copy of the definition and its own appid-prefixed
		// queue.
		String[] appids = Instance.getAppIds();
		if (appids == null) {
			throw new KDException(BosErrorCode.configNotFound,
					Resources.getString("没有配置appIds,", "QueueManager_0", "bos-mq", new Object[0])
							+ System.getProperty("appName"));
		}
		for (String appid : appids) {
			QueueDef newQueueDef = cloneQueueDef(queueDef);
			// An appid already set on the source definition is kept; the queue name below still
			// uses the loop's appid.
			if (StringUtils.isEmpty(newQueueDef.getAppid())) {
				newQueueDef.setAppid(appid);
			}
			String queueName = newQueueDef.getName();
			String _queueName = getRealQueueNameWithAppid(region, queueName, appid);
			queueDefs.put(_queueName, newQueueDef);
			
			// Consumers are always initialised here, subject to the checks in initQueueConsumers.
			initQueueConsumers(region, _queueName, newQueueDef);
		}
	}

	/**
	 * 浅复制
	 * 
	 * @param queueDef
	 * @return
	 */
	private static QueueDef cloneQueueDef(QueueDef queueDef) {
		// Field-by-field copy; the consumer list is the same list object as the source's.
		QueueDef newQueueDef = new QueueDef();
		newQueueDef.setName(queueDef.getName());
		newQueueDef.setTransactional(queueDef.isTransactional());
		newQueueDef.setDuration(queueDef.isDuration());
		newQueueDef.setMaxQueueLength(queueDef.getMaxQueueLength());
		newQueueDef.setAppid(queueDef.getAppid());
		newQueueDef.setLazyInit(queueDef.isLazyInit());
		newQueueDef.setSequential(queueDef.isSequential());
		newQueueDef.setConsumers(queueDef.getConsumers());
		newQueueDef.setPartition(queueDef.isPartition());
		return newQueueDef;
	}


	/**
	 * 根地queueDefName和appid获取queueDef
	 * 
	 * @param queueDefName
	 *            eg:bos.queue
	 * @param appid
	 *            eg:3tok5763
	 * @return
	 */
	public static QueueDef getQueueDefWithQueueDefNameAndAppid(String region, String queueDefName, String appid) {
		return queueDefs.get(getRealQueueNameWithAppid(region, queueDefName, appid));
	}

	/**
	 * region + queue定义名字 找realqueue定义
	 *
	 * @param region
	 * @param queueDefName
	 * @return
	 */
	public static QueueDef get(String region, String queueDefName) {
		// Goes through getRealQueueName, so on a gray node it returns the group-suffixed
		// definition.
		return queueDefs.get(getRealQueueName(region, queueDefName));
	}

	/**
	 * 获取真实的队列定义
	 *
	 * @param region
	 * @param queueRealName
	 * @return
	 */
	public static QueueDef getQueueDefWithRealQueueName(String region, String queueRealName) {
		return queueDefs.get(queueRealName);
	}

	/**
	 * 声明单个consumer队列
	 * 
	 * @param channel
	 * @param region
	 * @param queueRealName
	 * @param maxQueueLength
	 */
	public static void declareIfNeed(Channel channel, String region, String queueRealName, int maxQueueLength) {
		Map<String, Object> args = new HashMap<>();
		// Example: 0 or 5,000,000 both become 1,000,000, and 500 stays 500.
		if (maxQueueLength <= 0 || maxQueueLength > DEFAULT_QUEUE_MAXlENGTH) {
			maxQueueLength = DEFAULT_QUEUE_MAXlENGTH;
		}
		args.put("x-max-length", maxQueueLength);
		// The arguments are built even when the queue was already declared; this check only
		// prevents a second broker call.
		if (Boolean.TRUE.equals(queueDeclared.get(queueRealName))) {
			return;
		}
		// The real name must already be registered, since its durability flag is read from the
		// stored definition.
		QueueDef def = queueDefs.get(queueRealName);
		QueueDeclare queueDeclarer = QueueDeclare.get(getMQType(region));
		queueDeclarer.queueDeclare(region, queueRealName, def.isDuration(), args);
		queueDeclared.putIfAbsent(queueRealName, true);
	}

	/**
	 * 对分区队列初始化调用广播注册
	 * 
	 * @param region
	 * @param originDef
	 * @param queueRealName
	 * @param appId
	 */
	public static void broadcastConsumerIfNeed(String region, QueueDef originDef, String queueRealName,
			String appId) {

		// The default transport is "http" unless the system property overrides it.
		String broadType = System.getProperty("mq.queue.consumer.broadcast.type", "http");
		// When ZooKeeper already lists a consumer for this queue, the "mq" broadcaster is used
		// instead.
		if (ZKQueueManager.existMqConsumer(queueRealName)) {
			broadType = "mq";
			// 该队列对所有节点都进行消费侦听
			if (BroadcastConsumerWrapper.validBroadcast(queueRealName)
					&& ZKQueueManager.existQueueMeta(region, originDef.getName(), appId)) {
				// Every node already consumes this queue and its metadata exists, so nothing is
				// registered.
				if (log.add(queueRealName)){
			 		logger.info("queue:["+queueRealName+"] all node consumer started");
			 	}
				return;
			}
                 // 是广播关键节点，则需要触发partitionMenager进行广播
			 if  (BroadcastConsumerWrapper.needBroadcastSync(queueRealName)){
			 	broadType = "http";
			 }
		}
		// The BroadcastConsumer extension is chosen by the type name resolved above.
		BroadcastConsumer broadcastConsumer = ExtensionFactory.getExtensionFacotry(BroadcastConsumer.class)
				.getExtension(broadType);
		broadcastConsumer.broadRegisterConsumer(region, originDef.getName(), queueRealName, appId);
	}

	/**
	 * 根据ins.properties里面的配置，建立consumer.
	 *
	 * @param region
	 * @param queueName
	 * @param queueDef
	 */
	private static void initQueueConsumers(String region, String queueName, QueueDef queueDef) {
		// Regions that are not enabled for consumers get no consumer.
		if (!ConfigForInitConsumer.isConsumerRegionEnable(region)) {
			return;
		}
		List<ConsumerDef> consumers = queueDef.getConsumers();
		if (consumers != null && !consumers.isEmpty()) {
			// Only the first ConsumerDef is used; the loop below warns about the others.
			ConsumerDef consumer = consumers.get(0);
			// Returns before the warnings, so ignored consumers are reported only when a consumer
			// is actually created.
			if (ConfigForInitConsumer.isNotInitConsumer()) {
				return;
			}

			// When startup must wait, creation moves to a single background thread so the caller
			// is not blocked.
			if (ConfigForInitConsumer.needWaitingInitConsumer()) {
	            ThreadPool pool = poolMap.computeIfAbsent(QueueManager.class.getName(),
	                k -> ThreadPools.newFixedThreadPool("Mq-InitConsumer", 1));
	            pool.execute(()->{
				    // Polls the configuration once a second, since 1,000,000,000 ns is one second,
				    // until waiting is no longer required.
				    while( ConfigForInitConsumer.needWaitingInitConsumer()){
                        LockSupport.parkNanos( 1000_000_000L);
                    }
                    try {
                        initConsumer(region, queueName, queueDef, consumer);
                    } catch (Exception e) {
                        // Failures on the background thread are only logged, because no caller is
                        // left to receive them.
                        logger.warn("Not deploy mq for  queue " + region + "/" + queueName + " ," + e.getMessage(), e);
                    }
				});
			} else {
                // On this path exceptions from initConsumer reach the caller of add.
                initConsumer(region, queueName, queueDef, consumer);
			}
			
			for (int i = 1; i < consumers.size(); i++) {
				logger.warn("mq.usage consumer " + consumers.get(i).getClassName() + " ignored. only one cunsumer allowed.");
			}
		} else {
			// A definition with no consumers is only logged and gets no consumer.
			logger.error("mq.usage config consumers is empty for " + region + "/" + queueDef.getName());
		}
	}

	/**
	 * Creates a consumer at most once per key: a check outside the class lock, then a second check
	 * inside it so two concurrent calls cannot both create one. The consumer class needs a public
	 * no-argument constructor.
	 */
	private static void initConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef) {
		String clazz = consumerDef.getClassName();
		String key = region + queueName;
		if (consumers.containsKey(key)) {
			return;
		}
        synchronized (QueueManager.class){
        	if (consumers.containsKey(key)) {
    			return;
    		}

        	try {
        	        String appId = queueDef.getAppid();
        	        if (appId != null){
        	            queueAppMap.putIfAbsent(queueName, appId);
                    }
            	    String mqType = getMQType(region);

            	    MessageConsumer mc = (MessageConsumer) (Class.forName(clazz).newInstance());
                // Lightweight deployments and the "fakemq" type use the fake consumer, built
                // reflectively with region, name, autoAck, concurrency, consumer and max length;
                // this method does not start it.
                if (Instance.isLightWeightDeploy() || "fakemq".equals(mqType)) {
                    Constructor<?> constructor = Class.forName("kd.bos.fake.mq.RabbitConsumerFake")
                        .getConstructor(String.class, String.class, boolean.class, int.class, MessageConsumer.class,
                        int.class);
                    Object consumer = constructor.newInstance(region, queueName, consumerDef.isAutoAck(),
                        getConcurrency(consumerDef), mc, queueDef.getMaxQueueLength());
                    consumers.put(key, consumer);
                } else {
                    QueueDeclare queueDeclarer = QueueDeclare.get(mqType);
                    Consumer consumer = queueDeclarer.getConsumer(region, queueName, queueDef, consumerDef, mc);
                    consumers.put(key, consumer);
                    // Lazy or sequential consumers are only stored and are started later, unless a
                    // placeholder for the same name has already been started.
                    if (queueDef.isLazyInit() || queueDef.isSequential()) {
                    	// The delay key comes from the definition name, so it matches what
                    	// getLazyInitConsumer computes for the same region and name.
                    	String realQueueName = getRealQueueName(region, queueDef.getName());
                    
                        	deLayConsumers.put(realQueueName, consumer);
                        	NoneInitDelayConsumer noneInitDeLayConsumer = noneInitDeLayConsumers.get(realQueueName);
                        	if (noneInitDeLayConsumer != null && noneInitDeLayConsumer.isStarted()) {
                        		consumer.start();
                        	}
                    } else {
                        consumer.start();
                    }
                }
                try {
            	    // 注册带appid的队列
                    ZKQueueManager.registDynamicMqConsumer(queueDef.isPartition(), queueName);
                } catch (Exception e) {
			logger.warn("registryMqConsumer fail for queue {}", e, queueName);
		}
        	} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
        			| SecurityException | IllegalArgumentException | InvocationTargetException | Error e ) {
        		// Reflection failures and Errors become a KDException naming the class; other
        		// runtime exceptions pass through unchanged.
        		throw new KDException(e, BosErrorCode.mqException,"Can't init consumer by class "+ clazz );
        	}

        }
	}

	public static Map<String, Object> getConsumers() {
		// Read-only view of the live map; callers cannot add or remove consumers through it.
		return Collections.unmodifiableMap(consumers);
	}

	public static Map<String, String> getQueueNameMap() {
            return Collections.unmodifiableMap(queueNameMap);
    }
	
	public static Map<String, QueueDef> getAllQueueDefs(){
		return Collections.unmodifiableMap(queueDefs);
	}

	 public static Map<String, String> getQueueAppMap() {
			return Collections.unmodifiableMap(queueAppMap);
		}
	/**
	 * 获取延迟启动的consumer；consumer未启用时返回一个占位的NoneInitDelayConsumer。
	 *
	 * @param region
	 * @param queueName
	 * @return
	 */
	public static Consumer getLazyInitConsumer(String region, String queueName) {
		String realQueueName = getRealQueueName(region, queueName);
		// When consumers are enabled this may return null if initConsumer has not yet stored the
		// consumer.
		if (ConfigForInitConsumer.isConsumerEnable()) {
			return deLayConsumers.get(realQueueName);
		} else {
			// Otherwise one placeholder per real name is created and reused on later calls.
			return noneInitDeLayConsumers.computeIfAbsent(realQueueName, k -> new NoneInitDelayConsumer(realQueueName));
		}
	}

	public static int getConcurrency(ConsumerDef consumerDef) {
		int concurrency = consumerDef.getConcurrency();
		// Only -1 means "use configuration"; 0 or other values are returned unchanged.
		if (concurrency == -1) {
			concurrency = ConfigurationUtil.getInteger("mq.consumer.concurrency", DEFAULT_CONSUMER_CONCURRENCY);
		}
		return concurrency;
	}

	public static void resetConsumer(String k) {
		// -1 keeps the current concurrency and only restarts the consumer.
		updateConsumer(k, -1);
	}
	
	protected static void updateConsumer(String k, Integer concurrency) {
		Object o = consumers.get(k);
		// Entries that are not Consumer instances are left untouched.
		if (o instanceof Consumer) {
			Consumer consumer = (Consumer) o;
			// The new concurrency is stored even when the consumer is stopped; it then applies
			// when the consumer next starts.
			if (concurrency > 0) {
				consumer.setConcurrency(concurrency);
			}
			if(!consumer.isStarted()){
				return;
			}
			try {
				// A RabbitMQ consumer gets a fresh channel for its region between stop and start.
				consumer.$$stop();
				if (o instanceof RabbitConsumer) {
					// only for rabbitmq.
					RabbitConsumer rc = (RabbitConsumer) consumer;
					rc.setChannel(ChannelFactory.getChannel(rc.getRegion()));
				}
			} finally {
				// start runs in finally, so the consumer is restarted even if stop or fetching the
				// channel throws.
				consumer.start();
			}
		}
	}

	public static void registryConsumerByAppId(String region, String originQueueName, String appId) {
		// Appids that do not need deployment here are skipped without any error.
		if(!ConsumerSupport.isNeedDeploy(appId)){
			return ;
		}
		String originRealName = getRealQueueName(region, originQueueName);
		QueueDef queueDef = queueDefs.get(originRealName);
		// The origin definition must already be registered, since it is the template for the appid
		// queue.
		if (queueDef == null) {
			throw new KDException(BosErrorCode.mqException, "dynamicRegistryConsumer fail: queue " + originRealName
					+ " has not define or do not support dynamic");
		}
		// Example: origin "q1" with appid "a" gives "q1.a", and real name "bos.q1.a" in region
		// "bos"; an empty appid keeps "q1".
		String queueNameWithAppId = StringUtils.isNotEmpty(appId) ? originQueueName + "." + appId : originQueueName;
		String realQueueName = getRealQueueName(region, queueNameWithAppId);

		// Same key form as initConsumer, for example "bosbos.q1.a".
		String key = region + realQueueName;
		Object o = consumers.get(key);

		if (o instanceof Consumer && ((Consumer) o).isStarted()) {
			// A running consumer is only registered in ZooKeeper again, when an earlier
			// registration failed or no metadata exists.
			if (ZKQueueManager.registryConsumerFailCache.contains(realQueueName)
					|| !ZKQueueManager.existMqConsumer(realQueueName, true)) {
				// 若不存在元数据,则注册
				ZKQueueManager.registDynamicMqConsumer(true, realQueueName);
			}
		} else {
			// 需要 copy代码
			QueueDef queueDefNew = redefineQueueDef(queueDef, appId, queueNameWithAppId);
			// Otherwise a copied definition goes through add, which creates and starts the
			// consumer.
			add(region, queueDefNew);
		}
	}

	public static QueueDef redefineQueueDef(QueueDef source, String appId, String queueNameWithAppId) {
		QueueDef queueDefNew;
		try {
			// The JSON round trip builds new objects, so the copy does not share the consumer list
			// with the source, unlike cloneQueueDef.
			String str = JSONUtils.toString(source, false);
			queueDefNew = JSONUtils.cast(str, QueueDef.class);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.mqException, "copy queueDef fail" + e.getMessage());
		}
		queueDefNew.setAppid(appId);
		queueDefNew.setName(queueNameWithAppId);
		// Copies made here are always marked as partitioned.
		queueDefNew.setPartition(true);
		return queueDefNew;
	}
	
	public static void putConsumerForGray(String queueName, Consumer consumer) {
		// The caller supplies the full key; an existing entry is kept.
		consumers.putIfAbsent(queueName, consumer);
	}
	
	public static void putQueueDefForGray(String queueName, QueueDef queueDef) {
		queueDefs.putIfAbsent(queueName, queueDef);
	}

    public static String getMQType(String region) {
        // A region-specific type is cached under the region itself; the fallback path caches under
        // "mq.server".
        String type = mqTypeMap.get(region);
        if (type != null) {
            return type;
        }
        String serverKey = "mq.server." + region;
        String server = System.getProperty(serverKey);
        try {
            // The "mq.server.<region>" property is parsed as properties text and must contain
            // "type"; for example "type=kafka" gives "kafka".
            if (server != null) {
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                prop.load(reader);
                type = Objects.requireNonNull(prop.getProperty("type"), "type can't be empty.").trim();
            } else {
                // ins配置
                type = mqTypeMap.get("mq.server");
                // The global type is cached once; regions without their own property reuse it
                // here.
                if (type != null) {
                    return type;
                }
                    server = System.getProperty("mq.server");
                // With neither a region nor a global property, the type cannot be resolved and an
                // exception is thrown.
                if (server == null) {
                    throw new KDException(BosErrorCode.mqServerConfiguration,
                        "mq server not config for " + region);
                }
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                prop.load(reader);
                type = Objects.requireNonNull(prop.getProperty("type"), "QueueManager.getMQType() type can't be empty.").trim();
                    // Switching the key makes the result below cache as the global type, not under
                    // this region.
                    region = "mq.server";

            }
        } catch (IOException e) {
            logger.error("get mq type exception", e);
        }
        // Any provider listed in ConfigKeys.JMS_PROVIDERS is reported as "jms".
        if (Arrays.asList(ConfigKeys.JMS_PROVIDERS).contains(type)) {
            type = "jms";
        }
        mqTypeMap.put(region, type);

        return type != null ? type.trim() : null;
    }

    public static Map<String, String> getMqTypeMap() {
        return Collections.unmodifiableMap(mqTypeMap);
    }
}
