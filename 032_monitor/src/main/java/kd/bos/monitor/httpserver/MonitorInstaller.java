/*
 * Maps the monitoring console's HTTP handlers onto URL paths of a given server object, which can
 * be a MonitorHttpServer or any server that an HttpServerHandler extension knows how to extend.
 * install(Object) registers the built-in set with an empty prefix and then records the server.
 * registyHandler stores extra handlers in contextHandlers and forwards them to every recorded
 * server. install0 replays the stored handlers at its end, so a registered handler reaches a
 * server whether it was registered before or after that server was installed with install(Object).
 * A static initializer builds the Jolokia handler that is served under the JMX API path.
 * installIerp adds a separate, smaller set of Flink and proxy paths.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;
import kd.bos.monitor.algox.IerpFlinkProxyHandler;
import kd.bos.monitor.algox.IerpFlinkResourceHandler;
import kd.bos.monitor.auth.LoginHandler;
import kd.bos.monitor.auth.LoginOutHandler;
import kd.bos.monitor.auth.LoginResourceHandler;
import kd.bos.monitor.auth.VerifyCodeHandler;
import kd.bos.monitor.datasource.DataSourceHandler;
import kd.bos.monitor.dlock.DLockHandler;
import kd.bos.monitor.home.ClassicHomeHandler;
import kd.bos.monitor.home.HomeHandler;
import kd.bos.monitor.jmx.chart.ChartJsonHandler;
import kd.bos.monitor.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.monitor.jmx.chart.ElkChartJsonHandler;
import kd.bos.monitor.log.LogQueryHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqMgrHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqResourceHandler;
import kd.bos.monitor.objmem.ObjMeminfoHandler;
import kd.bos.monitor.proxy.IerpProxyHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.proxy.ProxyHandler2;
import kd.bos.monitor.redis.RedisMrgHandler;
import kd.bos.monitor.service.ClusterNodeHealthHandler;
import kd.bos.monitor.service.LoadBalanceMonitorHandler;
import kd.bos.monitor.service.NodeHealthHandler;
import kd.bos.monitor.service.ServiceCatalogHandler;
import kd.bos.monitor.service.jmx.NodeHealthJsonHandler;
import kd.bos.monitor.sysprop.SystemPropHandler;
import kd.bos.monitor.tempfile.DownloadHandler;
import kd.bos.monitor.thread.NewRemoteThreadHandler;
import kd.bos.monitor.thread.NewThreadDumpHandler;
import kd.bos.monitor.thread.NewThreadDumpProxyHandler;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.monitor.thread.ThreadDumpHandler;
import kd.bos.monitor.thread.ThreadDumpProxyHandler;
import kd.bos.monitor.trace.TraceHandler;
import kd.bos.monitor.trace.TraceJsonHandler;
import kd.bos.monitor.trace.TraceListHandler;
import kd.bos.monitor.trace.TraceResourceHandler;
import kd.bos.monitor.trace.TraceServiceHandler;
import kd.bos.monitor.trace.TraceSpanHandler;

import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class MonitorInstaller {
	/**
	 * Built in the static initializer and stays null if that setup throws. install0 maps it under
	 * "<contextPath>/monitor0/jmxapi/".
	 */
	public static JolokiaHttpHandler jolokiaHttpHandler;
	private static final String JMXAPIURL ="jmxapiUrl";
	private static final String CHARTJSONURL ="chartJsonUrl";
	private static final String MONITOR_JMX_WEB = "/bos-monitor/jmx/web";

	/**
	 * Holds only the servers passed to install(Object). The overloads that take a context path do
	 * not add to this list.
	 */
	private static List<Object> serverList = new ArrayList<>();
	/**
	 * Keyed by the full path as given. These keys are not prefixed with any install contextPath
	 * when they are replayed.
	 */
	private static Map<String, HttpHandler> contextHandlers = new ConcurrentHashMap<>();
	/**
	 * Looks up the server adapter by name for servers that are not a MonitorHttpServer.
	 */
	private static ExtensionFactory<HttpServerHandler> httpServerFactory =  ExtensionFactory.getExtensionFacotry( HttpServerHandler.class);

	// Jolokia handler for the JMX API; left null if it cannot be set up
	static {
		try {
			// Configuration takes alternating key and value entries: context "/jmx", a restriction
			// policy file from the classpath, agent id "monitor", and discovery switched off.
			List<Object> list = new ArrayList<>(4);
			list.add(ConfigKey.AGENT_CONTEXT);
			list.add("/jmx");
			list.add(ConfigKey.POLICY_LOCATION);
			// If the resource is missing, getResource returns null and toString throws. The catch
			// below then leaves the handler null.
			list.add(MonitorInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
			list.add(ConfigKey.AGENT_ID);
			list.add("monitor");
			list.add(ConfigKey.DISCOVERY_ENABLED);
			list.add("false");
			Configuration configuration = new Configuration(list.toArray());
			jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
			jolokiaHttpHandler.start(false);
		} catch (Exception e) {
			jolokiaHttpHandler = null;
		}
	}

	/**
	 * Holds the class lock so that storing the handler and forwarding it to the servers happen as
	 * one step. Registering the same path twice replaces the stored entry, so servers installed
	 * later see only the latest handler.
	 */
	public static synchronized void registyHandler(String contextPath,HttpHandler handler){
		contextHandlers.put(contextPath,handler);
		// An empty list means no server has been installed yet, so the handler waits in
		// contextHandlers until install0 replays it.
		if(!serverList.isEmpty()){
			serverList.forEach(v->{
				addHandler(v,contextPath,handler);
			});
		}
	}
	
	/**
	 * Registers everything first and records the server afterwards. Handlers registered later are
	 * then forwarded to this server by registyHandler.
	 */
	public static void install(Object server) throws IOException {
		install1(server, "");
		serverList.add(server);
	}
	
	/**
	 * The server is not recorded here, so later registyHandler calls do not reach it. Handlers
	 * already stored are still replayed by install0.
	 */
	public static void install(Object server, String contextPath) throws IOException {
		install1(server,contextPath);
	}
	
	public static void installIerp(Object server) throws IOException {
		installIerp0(server, "");
	}

	public synchronized static  void installIerp0(Object server, String contextPath) throws IOException {
		IerpFlinkResourceHandler flinkResourceHandler1 = new IerpFlinkResourceHandler("/bos-monitor/flink",contextPath + "/cbs/rt/ax");
		addHandler(server, contextPath + "/cbs/rt/ax", flinkResourceHandler1);
		addHandler(server, contextPath + "/cbs/rt/ax/*", flinkResourceHandler1);
		IerpFlinkProxyHandler flinkProxyHandler = new IerpFlinkProxyHandler();
		addHandler(server, contextPath + "/cbs/algoxfp/", flinkProxyHandler);
		addHandler(server, contextPath + "/cbs/algoxfp/*", flinkProxyHandler);
		addHandler(server, contextPath + "/cbs/rt/ax/proxy3/*", new IerpProxyHandler());
	}
	
	
	/**
	 * The optional handlers are added only when their system property is exactly "true". Any other
	 * value, or no value, skips them. install0 then adds the shared set.
	 */
	private synchronized static  void install1(Object server, String contextPath) throws IOException {
		HomeHandler nodeListHandler = new HomeHandler();
		addHandler(server, contextPath + "/monitor/eye/old/", nodeListHandler);
		addHandler(server, contextPath + "/monitor/eye/old", nodeListHandler);
		addHandler(server, contextPath + "/monitor/", nodeListHandler);
		addHandler(server, contextPath + "/monitor", nodeListHandler);
		if("true".equals(System.getProperty("servicecatalog.monitor.enable"))) {
			addHandler(server, contextPath + "/monitor/service/servicecatalog", new ServiceCatalogHandler("/monitor/servicecatalog"));
			addHandler(server, contextPath + "/monitor0/service/servicecatalog", new ServiceCatalogHandler("/monitor0/servicecatalog"));
		}
		if("true".equals(System.getProperty("node.malfunction.simulation.enable"))) {
			addHandler(server, contextPath + "/monitor/clusternodehealth", new ClusterNodeHealthHandler("/monitor/clusternodehealth"));
		}
		install0(server, contextPath);
	}
	

	
	private synchronized static void install0(Object server, String contextPath) throws IOException {
		
		// Discovers MonitorExtendedHandlerHolder implementations through the standard
		// ServiceLoader mechanism. Each one is registered before the built-in handlers, under
		// every path it reports, with contextPath put in front.
		ServiceLoader<MonitorExtendedHandlerHolder> loader = ServiceLoader.load(MonitorExtendedHandlerHolder.class);
		for(MonitorExtendedHandlerHolder extendedHandler : loader) {
			for(String p : extendedHandler.getPaths()) {
				addHandler(server, contextPath + p, extendedHandler.getHandler());
			}
		}
		
		HomeHandler nodeListHandler = new HomeHandler();
		ClassicHomeHandler oldNodeListHandler = new ClassicHomeHandler();
		addHandler(server, contextPath + "/monitor/classic", oldNodeListHandler);
		addHandler(server, contextPath + "/monitor/eye/old/", nodeListHandler);
		addHandler(server, contextPath + "/monitor/eye/old", nodeListHandler);
		addHandler(server, contextPath + "/monitor/", nodeListHandler);
		addHandler(server, contextPath + "/monitor", nodeListHandler);
		LoginResourceHandler loginResourceHandler = new LoginResourceHandler("/bos-monitor/login", contextPath + "/monitor/verifyCode");
		addHandler(server, contextPath + "/monitor/verifyCode/*", loginResourceHandler);
		addHandler(server, contextPath + "/monitor/login", LoginHandler.instance);
		addHandler(server, contextPath + "/monitor/loginOut", LoginOutHandler.instance);
		addHandler(server, contextPath + "/monitor/getVerifyCode", new VerifyCodeHandler());
		addHandler(server, contextPath + "/monitor/download", new DownloadHandler());
		addHandler(server, contextPath + "/monitor/logquery", new LogQueryHandler());
		addHandler(server, contextPath + "/monitor/redis", new RedisMrgHandler());

		// The "apiUrl" variable carries the path where RabbitmqMgrHandler is registered a few
		// lines below, with the same contextPath prefix.
		String rabbitapiUrl = contextPath + "/monitor/rabbitmqMgr";
		Map<String, String> rabbitvariables =new HashMap<>();
		rabbitvariables.put("apiUrl",rabbitapiUrl);
		RabbitmqResourceHandler rabbitResourceHandler = new RabbitmqResourceHandler("/bos-monitor/rabbit",contextPath + "/monitor/rabbit",rabbitvariables);
		addHandler(server, contextPath + "/monitor/rabbit", rabbitResourceHandler);
		addHandler(server, contextPath + "/monitor/rabbit/*", rabbitResourceHandler);
		addHandler(server, contextPath + "/monitor/rabbitmqMgr", new RabbitmqMgrHandler());

		Map<String, String> tracevariables =new HashMap<>();
		// The variables map passed here starts empty.
		TraceResourceHandler traceResourceHandler = new TraceResourceHandler("/bos-monitor/trace",contextPath + "/monitor/tc",tracevariables);
		addHandler(server, contextPath + "/monitor/tc/*", traceResourceHandler);
		addHandler(server, contextPath + "/monitor/tc/traces/*", new TraceHandler("/bos-monitor/trace"));
		addHandler(server, contextPath + "/monitor/tc/api/v1/trace/*", new TraceJsonHandler());
		addHandler(server, contextPath + "/monitor/tc/api/v1/services", new TraceServiceHandler());
		addHandler(server, contextPath + "/monitor/tc/api/v1/spans", new TraceSpanHandler());
		addHandler(server, contextPath + "/monitor/tc/api/v1/traces", new TraceListHandler());

		// The same class is mapped twice, once with flag true at /proxy and once with flag false
		// at /proxy0.
		addHandler(server, contextPath + "/monitor/proxy", new ProxyHandler(true));
		addHandler(server, contextPath + "/monitor/proxy0", new ProxyHandler(false));
		addHandler(server, contextPath + "/monitor/proxy2/*", new ProxyHandler2());
		addHandler(server, contextPath + "/monitor0/systemproperties", new SystemPropHandler());
		addHandler(server, contextPath + "/monitor0/threaddump", new ThreadDumpHandler("/monitor0/threaddump"));
		addHandler(server, contextPath + "/monitor0/threaddumpproxy", new ThreadDumpProxyHandler("/monitor0/threaddumpproxy"));
		addHandler(server, contextPath + "/monitor/newthreaddumpproxy", new NewThreadDumpProxyHandler("/monitor/newthreaddumpproxy"));
		addHandler(server, contextPath + "/monitor/newthreaddump", new NewThreadDumpHandler("/monitor/newthreaddump"));
		addHandler(server, contextPath + "/monitor/newremotethreaddump", new NewRemoteThreadHandler("/monitor/newremotethreaddump"));
		addHandler(server, contextPath + "/monitor/threaddumpall", new ThreadDumpAllHandler("/monitor/threaddumpall"));
		addHandler(server, contextPath + "/monitor0/datasource", new DataSourceHandler());
		addHandler(server, contextPath + "/monitor0/dlock", new DLockHandler("/monitor0/dlock"));
		addHandler(server, contextPath + "/monitor0/nodehealth", new NodeHealthHandler("/monitor0/nodehealth"));
		addHandler(server, contextPath + "/monitor0/lbmonitor", new LoadBalanceMonitorHandler("/monitor0/lbmonitor"));
		addHandler(server, contextPath + "/monitor/clusternodehealth", new ClusterNodeHealthHandler("/monitor/clusternodehealth"));

		// With an empty contextPath these become "/monitor0/jmxapi" and "/monitor0/charts.json".
		// The Jolokia handler is mapped at the first one plus a trailing slash.
		String jmxapiUrl = contextPath+"/monitor0/jmxapi";
		String chartJsonUrl = contextPath+"/monitor0/charts.json";
		
		addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);
		ChartJsonHandler chartHandler = new ChartJsonHandler();
		addHandler(server, chartJsonUrl, chartHandler);
		// Each MetricHandler below gets a map with the same two keys. The JMX API URL is always
		// shared, and only the chart JSON URL differs: charts.json, connectcharts.json,
		// nodehealthjson or elkcharts.json.
		Map<String, String> variables = new HashMap<>();
		variables.put(JMXAPIURL, jmxapiUrl);
		variables.put(CHARTJSONURL, chartJsonUrl);
		MetricHandler handler = new MetricHandler("/metric",variables,MONITOR_JMX_WEB);

		addHandler(server, contextPath + "/monitor0/metric", handler);
		addHandler(server, contextPath + "/monitor0/metric/*", handler);
		addHandler(server, contextPath + "/monitor/metric", handler);
		addHandler(server, contextPath + "/monitor/metric/*", handler);
		
		String connectchartJsonUrl = contextPath+"/monitor0/connectcharts.json";
		ConnectPoolChartJsonHandler connectchartHandler = new ConnectPoolChartJsonHandler();
		addHandler(server, connectchartJsonUrl, connectchartHandler);
		Map<String, String> connectvariables = new HashMap<>();
		connectvariables.put(JMXAPIURL, jmxapiUrl);
		connectvariables.put(CHARTJSONURL, connectchartJsonUrl);
		MetricHandler connecthandler = new MetricHandler("/metric-pool", connectvariables,MONITOR_JMX_WEB);
		addHandler(server, contextPath + "/monitor0/metric-pool", connecthandler);
		addHandler(server, contextPath + "/monitor0/metric-pool/*", connecthandler);
		addHandler(server, contextPath + "/monitor/metric-pool", connecthandler);
		addHandler(server, contextPath + "/monitor/metric-pool/*", connecthandler);

		String nodeHealthJsonUrl = contextPath + "/monitor0/nodehealthjson";
		NodeHealthJsonHandler nodeHealthJsonHandler = new NodeHealthJsonHandler();
		addHandler(server,nodeHealthJsonUrl,nodeHealthJsonHandler);

		// Points the node health chart page at the JSON endpoint registered just above.
		Map<String, String> noedHealthVariables = new HashMap<>();
		noedHealthVariables.put(JMXAPIURL, jmxapiUrl);
		noedHealthVariables.put(CHARTJSONURL, nodeHealthJsonUrl);

		MetricHandler nodeHealthMetrichandler = new MetricHandler(contextPath + "/monitor0/nodehealthcharts", noedHealthVariables,MONITOR_JMX_WEB);

		addHandler(server, contextPath + "/monitor0/nodehealthcharts", nodeHealthMetrichandler);
		addHandler(server, contextPath + "/monitor0/nodehealthcharts/*", nodeHealthMetrichandler);
		addHandler(server, contextPath + "/monitor/nodehealthcharts", nodeHealthMetrichandler);
		addHandler(server, contextPath + "/monitor/nodehealthcharts/*", nodeHealthMetrichandler);

		String elkchartJsonUrl = contextPath + "/monitor0/elkcharts.json";
		ElkChartJsonHandler elkchartHandler = new ElkChartJsonHandler();
		addHandler(server, elkchartJsonUrl, elkchartHandler);
		Map<String, String> elkvariables = new HashMap<>();
		elkvariables.put(JMXAPIURL, jmxapiUrl);
		elkvariables.put(CHARTJSONURL, elkchartJsonUrl);
		MetricHandler elkhandler = new MetricHandler(contextPath + "/monitor0/metric-elk", elkvariables,MONITOR_JMX_WEB);
		addHandler(server, contextPath + "/monitor0/metric-elk", elkhandler);
		addHandler(server, contextPath + "/monitor0/metric-elk/*", elkhandler);
		addHandler(server, contextPath + "/monitor/metric-elk", elkhandler);
		addHandler(server, contextPath + "/monitor/metric-elk/*", elkhandler);
		addHandler(server, contextPath + "/monitor0/meminfo", new ObjMeminfoHandler("/bos-monitor/meminfo",contextPath + "/monitor0/meminfo"));
		// Replays handlers from registyHandler as the last step, after all built-in paths. Whether
		// a stored handler with a built-in path replaces the built-in one depends on the target
		// server's addHandler.
		if(!contextHandlers.isEmpty()){
			contextHandlers.forEach((k,v)->{
				addHandler(server,k,v);
			});
		}
	}
	
	/**
	 * A MonitorHttpServer is handled directly. Any other object goes to the extension named by the
	 * "webserver.type" system property, which defaults to "jetty" and is read again on every call.
	 */
	private static void addHandler(Object server, String context, HttpHandler handler) {
		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
			return;
		}
		HttpServerHandler  httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type","jetty"));
			httpServerHandler.addHandler(server, context, handler);;
	}
	

	
}
