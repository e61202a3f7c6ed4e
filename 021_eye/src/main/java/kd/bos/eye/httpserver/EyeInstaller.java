/*
 * Mounts the monitoring console's HTTP API and static resources onto one or more servers, each
 * route being a context path paired with an HttpHandler. A caller passes a server to one of the
 * install overloads. install0 first mounts handlers from ServiceLoader-discovered
 * EyeExtendedHandlerHolder providers, then a long fixed table of built-in routes. It then records
 * the server in serverList and replays every handler collected by registyHandler. registyHandler
 * and install0 share the class lock, so a runtime handler reaches every server installed through
 * install0, whichever of the two calls runs first. addHandler hides the server type, dispatching
 * to EyeHttpServer, MonitorHttpServer or a pluggable HttpServerHandler chosen by the
 * webserver.type system property.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.EyeResourceHandler;
import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.alarm.AlarmConfigHandler;
import kd.bos.eye.api.alarm.AlarmRecordHandler;
import kd.bos.eye.api.algox.AlgoXNodeCheckHandler;
import kd.bos.eye.api.algox.FlinkProxyApiHandler;
import kd.bos.eye.api.algox.FlinkResourceHandler;
import kd.bos.eye.api.apicall.APICallDetailHandler;
import kd.bos.eye.api.apicall.APICallHandler;
import kd.bos.eye.api.apicall.APIDescConfigHandler;
import kd.bos.eye.api.appha.handler.AppHealthCheckHandler;
import kd.bos.eye.api.appha.handler.AppHealthQueryHandler;
import kd.bos.eye.api.appha.handler.AppNamesHandler;
import kd.bos.eye.api.appha.handler.ExceptionDetailsHandler;
import kd.bos.eye.api.appha.handler.ExceptionQueryHandler;
import kd.bos.eye.api.appha.handler.HealthIndicatorConfigHandler;
import kd.bos.eye.api.appha.handler.LoadBalanceReporterHandler;
import kd.bos.eye.api.appha.handler.LoadForwardHandler;
import kd.bos.eye.api.appinfo.AppInfoApiHandler;
import kd.bos.eye.api.armor.APILinkHandler;
import kd.bos.eye.api.armor.DegradeHandler;
import kd.bos.eye.api.armor.FlowHandler;
import kd.bos.eye.api.config.DbConfigHandler;
import kd.bos.eye.api.config.GovernConfigHandler;
import kd.bos.eye.api.config.RpcConfigHandler;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.dashboard.DeleteDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardRelationHandler;
import kd.bos.eye.api.dashboard.SaveDashboardHandler;
import kd.bos.eye.api.dashboard.SaveDashboardRelationHandler;
import kd.bos.eye.api.dashboard.metrics.MetricsConfigHandler;
import kd.bos.eye.api.dashboard.metrics.QueryMetricsHandler;
import kd.bos.eye.api.dashboard.widgets.DeleteWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.QueryWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.SaveWidgetsHandler;
import kd.bos.eye.api.datasource.DataSourceApiHandler;
import kd.bos.eye.api.dbmonitor.handler.DataBaseManageHandler;
import kd.bos.eye.api.dbmonitor.handler.ExplainHandler;
import kd.bos.eye.api.dbmonitor.handler.ProcessListHandler;
import kd.bos.eye.api.dbmonitor.handler.SqlKillHandler;
import kd.bos.eye.api.dlock.DLockApiHandler;
import kd.bos.eye.api.dtx.service.AccountInfoHandler;
import kd.bos.eye.api.dtx.service.DateRangeHandler;
import kd.bos.eye.api.dtx.service.NoSuccessInfosHandler;
import kd.bos.eye.api.dtx.service.SceneInfosHandler;
import kd.bos.eye.api.dtx.service.SearchLogHandler;
import kd.bos.eye.api.dtx.service.TenantInfosHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.DeleteLockedBusinessInfoHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.LockedBusinessHandler;
import kd.bos.eye.api.dtx.service.methodparams.MethodParamsHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryNotRepairHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryOverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistorySceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryTenantViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.OverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.SceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.TenantViewHandler;
import kd.bos.eye.api.filemanager.FileServiceMonitorHandler;
import kd.bos.eye.api.flamegraphs.FlameConfigHandler;
import kd.bos.eye.api.flamegraphs.FlameGraphHandler;
import kd.bos.eye.api.healthcheck.HeartBeatHandler;
import kd.bos.eye.api.healthcheck.spi.ClusterHealthCheckHandler;
import kd.bos.eye.api.home.ServiceInstTopologyHandler;
import kd.bos.eye.api.home.TopoDetailHandler;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.home.TopoInvokeDetailHandler;
import kd.bos.eye.api.home.TopologyHandler;
import kd.bos.eye.api.jmx.JmxHandler;
import kd.bos.monitor.jmx.chart.ChartJsonHandler;
import kd.bos.monitor.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.eye.api.localcache.LocalCacheClearHandler;
import kd.bos.eye.api.localcache.LocalCacheInfoApiHandler;
import kd.bos.eye.api.log.LogDatasourceHandler;
import kd.bos.eye.api.log.LogDiscardCountHandler;
import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.eye.api.log.QueryLogHandler;
import kd.bos.eye.api.log.SlowQueryHandler;
import kd.bos.eye.api.loghealth.service.ConfigCompleteCheckHandeler;
import kd.bos.eye.api.loghealth.service.ESHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.ESSampleHandler;
import kd.bos.eye.api.loghealth.service.KafkaHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.KafkaSampleHandler;
import kd.bos.eye.api.loghealth.service.LogChainCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashSampleHandler;
import kd.bos.eye.api.login.LoginApiHandler;
import kd.bos.eye.api.login.LoginoutApiHandler;
import kd.bos.eye.api.login.PublicKeyHandler;
import kd.bos.eye.api.login.TokenHandler;
import kd.bos.eye.api.login.UserinfoApiHandler;
import kd.bos.eye.api.login.VerifyCodeHandler;
import kd.bos.eye.api.memobj.MemObjInfoApiHandler;
import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.api.mservice.MServiceCataLogHandler;
import kd.bos.eye.api.mservice.MServiceInfoHandler;
import kd.bos.eye.api.oplog.service.OpLogHandler;
import kd.bos.eye.api.permission.CheckpermissionApiHandler;
import kd.bos.eye.api.permission.RoleHandler;
import kd.bos.eye.api.permission.SecondAuthHandler;
import kd.bos.eye.api.permission.UserHandler;
import kd.bos.eye.api.pktemptable.PKTempTableHandler;
import kd.bos.eye.api.pmm.PmmLoginHandler;
import kd.bos.eye.api.prometheus.ClusterMetricsHandler;
import kd.bos.eye.api.prometheus.MetricsHandler;
import kd.bos.eye.api.redis.RedisMrgHandler;
import kd.bos.eye.api.sso.SsoLoginApiHandler;
import kd.bos.eye.api.sso.components.DBListApiHandler;
import kd.bos.eye.api.sso.components.MiddlewareListApiHandler;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuthHandler;
import kd.bos.eye.api.sysprop.SystemPropApiHandler;
import kd.bos.eye.api.temptable.TempTableHandler;
import kd.bos.eye.api.thirdauth.ThirdAuthHandler;
import kd.bos.eye.api.thread.NewRemoteThreadHandler;
import kd.bos.eye.api.thread.NewThreadDumpHandler;
import kd.bos.eye.api.thread.NewThreadDumpProxyHandler;
import kd.bos.eye.api.thread.ShowThreadDumpInfo;
import kd.bos.eye.api.thread.ThreadDumpApiHandler;
import kd.bos.eye.api.thread.ThreadDumpOutHandler;
import kd.bos.eye.api.thread.ThreadMonitor;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHandler;
import kd.bos.eye.api.threadpool.ThreadPoolInfoProxyHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetProxyHandler;
import kd.bos.eye.api.threadpool.ThreadPoolTaskHandler;
import kd.bos.eye.api.top.TopHandler;
import kd.bos.monitor.trace.TraceHandler;
import kd.bos.eye.api.trace.TraceHandlerV2;
import kd.bos.monitor.trace.TraceJsonHandler;
import kd.bos.monitor.trace.TraceListHandler;
import kd.bos.monitor.trace.TraceResourceHandler;
import kd.bos.monitor.trace.TraceServiceHandler;
import kd.bos.monitor.trace.TraceSpanHandler;
import kd.bos.eye.api.trace.WebPortHandler;
import kd.bos.eye.api.unifiedmetrics.handler.GraphDictionaryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.MetricQueryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetaMetricsHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetricInfoHandler;
import kd.bos.eye.proxy.EyeJmxProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

/**
 * Every member is static, so the routing state below is shared JVM-wide by all callers.
 */
public class EyeInstaller {

	/**
	 * Holds each server object that has gone through install0, in install order; registyHandler
	 * walks it to push late handlers. It is only read or changed while the class-level lock is
	 * held, which is why a plain ArrayList is enough. A server installed twice appears twice and
	 * then receives each later handler twice.
	 */
	private static List<Object> serverList = new ArrayList<>();
	/**
	 * Runtime registrations from registyHandler, keyed by full context path. Registering the same
	 * path a second time replaces the map entry, but servers that already received the first
	 * handler keep it. install0 replays the whole map onto each new server.
	 */
	private static Map<String,HttpHandler> contextHandlers=new ConcurrentHashMap<>();
	
	/**
	 * Default prefix for every built-in route; with it the login route becomes /monitor/eye/login.
	 */
	private static final String MONITOR = "/monitor";
	/**
	 * Serves the JMX-over-HTTP API at the goldeye/jmxapi route; set once by the static block below
	 * and handed to every installed server.
	 */
	private static JolokiaHttpHandler jolokiaHttpHandler;

	/**
	 * Looks up HttpServerHandler implementations by name; addHandler uses it for servers that are
	 * neither EyeHttpServer nor MonitorHttpServer.
	 */
	private static ExtensionFactory<HttpServerHandler> httpServerFactory = ExtensionFactory.getExtensionFacotry(HttpServerHandler.class);
	
	/**
	 * Boolean.getBoolean is true only when the system property monitor.api.close equals "true",
	 * ignoring case, and it is read once when the class loads. When true, the third-party auth and
	 * printThreadDump routes are skipped, and so is any extension holder whose isApiClose returns
	 * true. Changing the property later has no effect.
	 */
	private static final boolean enableCloseApi = Boolean.getBoolean("monitor.api.close");
	
    private static final Log log = LogFactory.getLog(EyeInstaller.class);

	static {
		// Reuses the Jolokia handler MonitorInstaller already holds, so in that case both
		// installers expose the same handler instance; a new one is built only when that field is
		// null.
		try{
		jolokiaHttpHandler = MonitorInstaller.jolokiaHttpHandler;
		if(jolokiaHttpHandler==null) {
			// Jolokia's Configuration takes alternating key and value entries, so the list holds
			// four pairs: agent context /jmx, policy location, agent id eye and discovery
			// disabled. The capacity of 4 is only an initial size; the list grows to eight
			// entries.
			List<Object> list = new ArrayList<Object>(4);
	        list.add(ConfigKey.AGENT_CONTEXT);
	        list.add("/jmx");
	        list.add(ConfigKey.POLICY_LOCATION);
	        // The policy file is read from the classpath and passed on as a URL string. If the
	        // resource is missing, getResource returns null, toString throws, and the catch below
	        // logs the exception.
	        list.add(EyeInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
	        list.add(ConfigKey.AGENT_ID);
	        list.add("eye");
	        list.add(ConfigKey.DISCOVERY_ENABLED);
	        list.add("false");
	        Configuration configuration = new Configuration(list.toArray());
			jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
			// Built and started during class initialization, before any install call can mount it.
			jolokiaHttpHandler.start(false);
		}
		}catch(Exception e) {
			// The failure is only logged, so class initialization still completes and the rest of
			// the installer keeps working. The field keeps whatever was assigned before the
			// exception, which is null if MonitorInstaller had none and construction failed.
			log.error("jolokiaHttpHandler realtime monitor start error", e);
		}
	}
    
    /**
     * Adds a handler at an absolute context path, with no prefix added, to every server already
     * installed, and remembers it for servers installed later. It is static synchronized like
     * install0, so the two cannot interleave: either the entry is in the map when install0 replays
     * it, or the server is already in serverList when this method walks it.
     */
    public static synchronized void registyHandler(String contextPath,HttpHandler handler) {
    	// Stored first, so the map holds the latest handler for this path even when no server
    	// exists yet.
    	contextHandlers.put(contextPath, handler);
    	// With no server installed yet, the handler only waits in the map; install0 adds it at the
    	// end of its run.
    	if(!serverList.isEmpty()) {
    		serverList.forEach(v->{
    			addHandler(v, contextPath, handler);	
    		});
    	}
    }

    /**
     * Mounts the default route set under /monitor on a Jetty servlet context; each route goes
     * through addHandler, which picks the server-specific way of adding it.
     */
    public static void install(org.eclipse.jetty.servlet.ServletContextHandler server) throws IOException {
        install0(server, MONITOR);
    }

    /**
     * Same as the overload above but nests /monitor under the given prefix, so contextPath /app
     * gives routes such as /app/monitor/eye/login. A prefix ending in a slash would yield paths
     * like /app//monitor.
     */
    public static void install(org.eclipse.jetty.servlet.ServletContextHandler server,String contextPath) throws IOException {
        install0(server, contextPath + MONITOR);
    }
    
    /**
     * Generic entry for any server object addHandler can deal with, mounted under /monitor.
     */
    public static void install(Object server) throws IOException {
        install0(server, MONITOR);
    }
    
    /**
     * Mounts only the trace log query route, at the root and without the /monitor prefix.
     */
    public static void installIerp(Object server) throws IOException {
    	installIerp0(server, "");
    }
    
    /**
     * Adds one route, contextPath plus /cbs/api/log/querylogbytrace, backed by a new
     * QueryLogHandler. Unlike install0, it does not put the server in serverList, so handlers from
     * registyHandler never reach a server set up only through this method.
     */
    public static synchronized void installIerp0(Object server,String contextPath) throws IOException {
    	addHandler(server, contextPath + "/cbs/api/log/querylogbytrace", new QueryLogHandler());
    }
    
    /**
     * Builds the full route table on one server, in a fixed order: extension holders first, then
     * the built-ins, and only after all of them is the server added to serverList and the
     * registyHandler map replayed. Runtime registrations therefore always come last. Every path is
     * contextPath plus a fixed suffix, so contextPath should not end with a slash.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static synchronized void install0(Object server,String contextPath) throws IOException {
    	// Any exception thrown while loading or iterating providers is logged and swallowed, so
    	// the built-in routes below are still mounted. Providers not yet reached when the
    	// exception occurred are skipped.
    	try{
        ServiceLoader<EyeExtendedHandlerHolder> loader = ServiceLoader.load(EyeExtendedHandlerHolder.class);
        for(EyeExtendedHandlerHolder extendedHandler : loader) {
        	// A holder can claim several paths; getHandler is called once per path, and each
        	// result is mounted under the same contextPath prefix as the built-ins.
        	for(String path : extendedHandler.getPaths()) {
        		// A holder is mounted unless the close switch is on and the holder itself reports
        		// closed. Because || short-circuits, isApiClose is only consulted when
        		// enableCloseApi is true.
        		if(!enableCloseApi || !extendedHandler.isApiClose()) {
        			addHandler(server, contextPath+path, extendedHandler.getHandler());
        		}
        	}
        }
    	}catch(Exception e) {
    		log.error("ServiceLoader load EyeExtendedHandlerHolder error", e);
    	}
       
    	FlinkResourceHandler flinkResourceHandler = new FlinkResourceHandler("/bos-eye/flink", contextPath+"/eye/algox");
    	addHandler(server,contextPath+"/eye/algox", flinkResourceHandler);
    	addHandler(server,contextPath+"/eye/algox/*", flinkResourceHandler);
    	
    	// One proxy instance serves both the trailing-slash form and the wildcard form below
    	// /goldeye/algoxfp.
    	FlinkProxyApiHandler flinkProxyHandler=new FlinkProxyApiHandler();
    	addHandler(server,contextPath+"/goldeye/algoxfp/", flinkProxyHandler);
    	addHandler(server,contextPath+"/goldeye/algoxfp/*", flinkProxyHandler);
    	
    	// Registered only at the bare path, without the trailing-slash twin most routes below
    	// have.
    	VerifyCodeHandler verifyCodeHandler = new VerifyCodeHandler();
    	addHandler(server, contextPath+"/eye/verifyCode", verifyCodeHandler);

        // The general static-resource handler takes the wildcard below /eye, which overlaps the
        // more specific /eye API routes registered afterwards. Which handler answers an
        // overlapping request is left to the server's own path matching.
        EyeResourceHandler eyeResourceHandler = new EyeResourceHandler("/bos-eye", contextPath+"/eye");
        addHandler(server, contextPath+"/eye/", eyeResourceHandler);
        addHandler(server, contextPath+"/eye/*", eyeResourceHandler);

        // Each spelling gets its own AppInfoApiHandler, so any state kept inside the handler is
        // not shared between them. Routes that share one local variable or a static instance field
        // do share it.
        addHandler(server, contextPath+"/eye/home/", new AppInfoApiHandler());
        addHandler(server, contextPath+"/eye/home", new AppInfoApiHandler());
        // The three EyeProxyHandler routes differ only in the constructor flags passed; proxy2
        // uses a separate class under a wildcard path.
        addHandler(server, contextPath+"/eye/proxy", new EyeProxyHandler(true));
        addHandler(server, contextPath+"/eye/proxy1", new EyeProxyHandler(true, true));
        addHandler(server, contextPath+"/eye/proxy0", new EyeProxyHandler(false));
        // The same path is rebuilt as jmxProxyUrl further down and handed to MetricApiHandler, so
        // a change here must be mirrored there.
        addHandler(server, contextPath+"/eye/jmxProxy", new EyeJmxProxyHandler(false));
        addHandler(server, contextPath+"/eye/proxy2/*", new EyeProxyHandler2());

        // The login, SSO login and other auth routes reuse static instance fields, so both
        // spellings of a path share one handler object.
        addHandler(server, contextPath+"/eye/login/", LoginApiHandler.instance);
        addHandler(server, contextPath+"/eye/login", LoginApiHandler.instance);
        addHandler(server, contextPath+"/eye/sso/login/", SsoLoginApiHandler.instance);
        addHandler(server, contextPath+"/eye/sso/login", SsoLoginApiHandler.instance);

        MiddlewareListApiHandler middlewareListApiHandler = new MiddlewareListApiHandler();
		addHandler(server, contextPath+"/eye/listMiddleware/",    middlewareListApiHandler);
		addHandler(server, contextPath+"/eye/listMiddleware",    middlewareListApiHandler);

		DBListApiHandler dbListApiHandler = new DBListApiHandler();
		addHandler(server, contextPath+"/eye/listDB/",    dbListApiHandler);
		addHandler(server, contextPath+"/eye/listDB",    dbListApiHandler);

		addHandler(server, contextPath+"/eye/getPublicKey/",    PublicKeyHandler.instance);
		addHandler(server, contextPath+"/eye/getPublicKey",    PublicKeyHandler.instance);
		TokenHandler tokenHandler = new TokenHandler();
		addHandler(server, contextPath+"/eye/hasToken/",    tokenHandler);
		addHandler(server, contextPath+"/eye/hasToken",    tokenHandler);

		// Third-party auth is mounted only when monitor.api.close is not set to true.
		if(!enableCloseApi) {
			addHandler(server, contextPath+"/eye/thirdauth/",    ThirdAuthHandler.instance);
			addHandler(server, contextPath+"/eye/thirdauth",    ThirdAuthHandler.instance);
		}
		
		addHandler(server, contextPath+"/eye/cosmiceyeauth/",    CosmiceyeAuthHandler.instance);
		addHandler(server, contextPath+"/eye/cosmiceyeauth",    CosmiceyeAuthHandler.instance);
		addHandler(server, contextPath+"/eye/hasPermission/",    CheckpermissionApiHandler.instance);
		addHandler(server, contextPath+"/eye/hasPermission",    CheckpermissionApiHandler.instance);

		addHandler(server, contextPath+"/eye/loginout/",    LoginoutApiHandler.instance);
		addHandler(server, contextPath+"/eye/loginout",    LoginoutApiHandler.instance);

		addHandler(server, contextPath+"/eye/user/info/", UserinfoApiHandler.instance);
		addHandler(server, contextPath+"/eye/user/info", UserinfoApiHandler.instance);

		RedisMrgHandler redisMrgHandler = new RedisMrgHandler();

		addHandler(server, contextPath+"/eye/redis/", redisMrgHandler);
		addHandler(server, contextPath+"/eye/redis", redisMrgHandler);
		
		// Each DLockApiHandler is told the path it is mounted at, without contextPath, and the two
		// receive different strings: /eye/dlock/ and /eye/dlock. Keep the argument in step with
		// the route suffix.
		addHandler(server, contextPath+"/eye/dlock/", new DLockApiHandler("/eye/dlock/"));
		addHandler(server, contextPath+"/eye/dlock", new DLockApiHandler("/eye/dlock"));
		
		// Two separate ThreadDumpApiHandler objects serve the /eye spellings; two more are created
		// for the /goldeye/threaddump routes further down.
		addHandler(server, contextPath+"/eye/threaddump/", new ThreadDumpApiHandler());
		addHandler(server, contextPath+"/eye/threaddump", new ThreadDumpApiHandler());

		LogQueryHandler logQueryHandler = new LogQueryHandler();
		addHandler(server, contextPath+"/eye/logQuery/", logQueryHandler);
		addHandler(server, contextPath+"/eye/logQuery", logQueryHandler);

		SlowQueryHandler slowQueryHandler = new SlowQueryHandler();
		addHandler(server, contextPath+"/eye/slowQuery/", slowQueryHandler);
		addHandler(server, contextPath+"/eye/slowQuery", slowQueryHandler);

		// The block that follows mounts one handler object per endpoint under both spellings, with
		// and without a trailing slash, so a client may use either form.
		SceneInfosHandler sceneInfosHandler=new SceneInfosHandler();
		addHandler(server, contextPath+"/eye/sceneInfos/",sceneInfosHandler);
		addHandler(server, contextPath+"/eye/sceneInfos",sceneInfosHandler);

		TenantInfosHandler tenantInfosHandler=new TenantInfosHandler();
		addHandler(server, contextPath+"/eye/tenantInfos/",tenantInfosHandler);
		addHandler(server, contextPath+"/eye/tenantInfos",tenantInfosHandler);

		AccountInfoHandler accountInfoHandler=new AccountInfoHandler();
		addHandler(server, contextPath+"/eye/accountInfos/",accountInfoHandler);
		addHandler(server, contextPath+"/eye/accountInfos",accountInfoHandler);

		TenantViewHandler tenantViewHandler=new TenantViewHandler();
		addHandler(server, contextPath+"/eye/tenantViewData/",tenantViewHandler);
		addHandler(server, contextPath+"/eye/tenantViewData",tenantViewHandler);


		DateRangeHandler dateRangeHandler=new DateRangeHandler();
		addHandler(server, contextPath+"/eye/dateRange/",dateRangeHandler);
		addHandler(server, contextPath+"/eye/dateRange",dateRangeHandler);

		NoSuccessInfosHandler noSuccessInfosHandler=new NoSuccessInfosHandler();
		addHandler(server, contextPath+"/eye/noSuccessInfos/",noSuccessInfosHandler);
		addHandler(server, contextPath+"/eye/noSuccessInfos",noSuccessInfosHandler);

		SearchLogHandler searchLogHandler=new SearchLogHandler();
		addHandler(server, contextPath+"/eye/searchLog/",searchLogHandler);
		addHandler(server, contextPath+"/eye/searchLog",searchLogHandler);

		HistoryNotRepairHandler historyNotRepairHandler=new HistoryNotRepairHandler();
		addHandler(server, contextPath+"/eye/historyNotRepairInfos/",historyNotRepairHandler);
		addHandler(server, contextPath+"/eye/historyNotRepairInfos",historyNotRepairHandler);

		OverViewHandler overViewHandler=new OverViewHandler();
		addHandler(server, contextPath+"/eye/overViewInfos/",overViewHandler);
		addHandler(server, contextPath+"/eye/overViewInfos",overViewHandler);

		SceneViewHandler sceneViewHandler=new SceneViewHandler();
		addHandler(server, contextPath+"/eye/sceneViewInfos/",sceneViewHandler);
		addHandler(server, contextPath+"/eye/sceneViewInfos",sceneViewHandler);

		HistorySceneViewHandler historySceneViewHandler=new HistorySceneViewHandler();
		addHandler(server, contextPath+"/eye/historySceneViewInfos/",historySceneViewHandler);
		addHandler(server, contextPath+"/eye/historySceneViewInfos",historySceneViewHandler);

		HistoryOverViewHandler historyOverViewHandler=new HistoryOverViewHandler();
		addHandler(server, contextPath+"/eye/historyOverViewInfos/",historyOverViewHandler);
		addHandler(server, contextPath+"/eye/historyOverViewInfos",historyOverViewHandler);

		HistoryTenantViewHandler historyTenantViewHandler=new HistoryTenantViewHandler();
		addHandler(server, contextPath+"/eye/historyTenantViewInfos/",historyTenantViewHandler);
		addHandler(server, contextPath+"/eye/historyTenantViewInfos",historyTenantViewHandler);

		MethodParamsHandler methodParamsHandler=new MethodParamsHandler();
		addHandler(server, contextPath+"/eye/methodParamsInfos/",methodParamsHandler);
		addHandler(server, contextPath+"/eye/methodParamsInfos",methodParamsHandler);

		LockedBusinessHandler lockedBusinessHandler=new LockedBusinessHandler();
		addHandler(server, contextPath+"/eye/lockedBusinessInfos/",lockedBusinessHandler);
		addHandler(server, contextPath+"/eye/lockedBusinessInfos",lockedBusinessHandler);

		DeleteLockedBusinessInfoHandler deleteLockedBusinessInfoHandler=new DeleteLockedBusinessInfoHandler();
		addHandler(server, contextPath+"/eye/deleteLockedBusinessInfos/",deleteLockedBusinessInfoHandler);
		addHandler(server, contextPath+"/eye/deleteLockedBusinessInfos",deleteLockedBusinessInfoHandler);

		// These three configuration routes have no trailing-slash twin.
		DbConfigHandler dbConfigHandler =new DbConfigHandler();
		addHandler(server, contextPath+"/eye/config/dbConfig",dbConfigHandler);

		RpcConfigHandler rpcConfigHandler =new RpcConfigHandler();
		addHandler(server, contextPath+"/eye/config/rpcConfig",rpcConfigHandler);

		GovernConfigHandler governConfigHandler=new GovernConfigHandler();
		addHandler(server, contextPath+"/eye/config/governConfig",governConfigHandler);

		AlarmRecordHandler alarmRecordHandler=new AlarmRecordHandler();
		addHandler(server, contextPath+"/eye/alarm/record/*",alarmRecordHandler);
		addHandler(server, contextPath+"/eye/alarm/record",alarmRecordHandler);

		AlarmConfigHandler alarmConfigHandler=new AlarmConfigHandler();
		addHandler(server, contextPath+"/eye/alarm/config/*",alarmConfigHandler);
		addHandler(server, contextPath+"/eye/alarm/config",alarmConfigHandler);

		// Mounted at contextPath plus /healthcheck/v1, outside the /eye tree, so with the default
		// prefix it answers at /monitor/healthcheck/v1.
		ClusterHealthCheckHandler clusterHealthCheckHandler=new ClusterHealthCheckHandler();
		addHandler(server, contextPath+"/healthcheck/v1",clusterHealthCheckHandler);
		
		// The thread-dump printing route is also dropped when monitor.api.close is true.
		if(!enableCloseApi) {
    		ThreadDumpOutHandler outHandler = new ThreadDumpOutHandler();
    		addHandler(server, contextPath+"/eye/printThreadDump", outHandler);
        }
    		
    	// The unified config handler, like the app health handlers after it, is one object shared
    	// by both spellings.
    	UnifiedConfigHandler configHandler = new UnifiedConfigHandler();
		addHandler(server, contextPath+"/eye/unifiedconfig", configHandler);
		addHandler(server, contextPath+"/eye/unifiedconfig/", configHandler);
		
		AppHealthCheckHandler appHealthCheckHandler = new AppHealthCheckHandler();
		addHandler(server, contextPath+"/eye/appHealthCheck", appHealthCheckHandler);
		addHandler(server, contextPath+"/eye/appHealthCheck/", appHealthCheckHandler);
		
		AppHealthQueryHandler appHealthQueryHandler = new AppHealthQueryHandler();
		addHandler(server, contextPath+"/eye/appHealthQuery", appHealthQueryHandler);
		addHandler(server, contextPath+"/eye/appHealthQuery/", appHealthQueryHandler);
		
		LoadForwardHandler loadForwardHandler = new LoadForwardHandler();
		addHandler(server, contextPath+"/eye/loadForward", loadForwardHandler);
		addHandler(server, contextPath+"/eye/loadForward/", loadForwardHandler);
		
		LoadBalanceReporterHandler loadBalanceReporterHandler = new LoadBalanceReporterHandler();
		addHandler(server, contextPath+"/eye/loadBalanceReporter", loadBalanceReporterHandler);
		addHandler(server, contextPath+"/eye/loadBalanceReporter/", loadBalanceReporterHandler);
		
		HealthIndicatorConfigHandler healthIndicatorConfigHandler = new HealthIndicatorConfigHandler();
		addHandler(server, contextPath+"/eye/indicatorConfig", healthIndicatorConfigHandler);
		addHandler(server, contextPath+"/eye/indicatorConfig/", healthIndicatorConfigHandler);
		
		ExceptionQueryHandler exceptionQueryHandler = new ExceptionQueryHandler();
		addHandler(server, contextPath+"/eye/nodeExceptionInfo", exceptionQueryHandler);
		addHandler(server, contextPath+"/eye/nodeExceptionInfo/", exceptionQueryHandler);
		
		ExceptionDetailsHandler exceptionDetailsHandler = new ExceptionDetailsHandler();
		addHandler(server, contextPath+"/eye/exceptionDatails", exceptionDetailsHandler);
		addHandler(server, contextPath+"/eye/exceptionDatails/", exceptionDetailsHandler);
		
		AppNamesHandler appNamesHandler = new AppNamesHandler();
		addHandler(server, contextPath+"/eye/appNames", appNamesHandler);
		addHandler(server, contextPath+"/eye/appNames/", appNamesHandler);
		
		OpLogHandler opLogHandler = new OpLogHandler();
		addHandler(server, contextPath+"/eye/opLog/", opLogHandler);
		addHandler(server, contextPath+"/eye/opLog", opLogHandler);
					
		SecondAuthHandler secondAuthHandler = new SecondAuthHandler();
		addHandler(server, contextPath + "/eye/secondAuth/", secondAuthHandler);
		addHandler(server, contextPath + "/eye/secondAuth",  secondAuthHandler);
    		
		TopologyHandler topologyHandler = new TopologyHandler();
		addHandler(server, contextPath + "/eye/topology", topologyHandler);
		addHandler(server, contextPath + "/eye/topology/", topologyHandler);
    		
    	// The API call, call detail and service-instance topology routes follow the same
    	// shared-instance pattern; apiAction and the armor routes below have a single spelling
    	// only.
    	APICallHandler apiCallHandler = new APICallHandler();
    	addHandler(server, contextPath + "/eye/apiCall", apiCallHandler);
    	addHandler(server, contextPath + "/eye/apiCall/", apiCallHandler);
    		
    	APICallDetailHandler apiCallDetailHandler = new APICallDetailHandler();
    	addHandler(server, contextPath + "/eye/apiCallDetail", apiCallDetailHandler);
    	addHandler(server, contextPath + "/eye/apiCallDetail/", apiCallDetailHandler);
    		
    	addHandler(server, contextPath+"/eye/apiAction", new APIDescConfigHandler());
    	
    	ServiceInstTopologyHandler instTopologyHandler = new ServiceInstTopologyHandler();
    	addHandler(server, contextPath + "/eye/serviceInstance/topology", instTopologyHandler);
    	addHandler(server, contextPath + "/eye/serviceInstance/topology/", instTopologyHandler);
    	
    	APILinkHandler apiLinkHandler = new APILinkHandler();
    	addHandler(server, contextPath + "/eye/armor/getApiLinkData", apiLinkHandler);
    	
    	FlowHandler flowHandler = new FlowHandler();
    	addHandler(server, contextPath+"/eye/armor/flow", flowHandler);
    	
    	DegradeHandler degradeHandler = new DegradeHandler();
    	addHandler(server, contextPath+"/eye/armor/degrade", degradeHandler);

		WebPortHandler webPortHandler=new WebPortHandler();
		addHandler(server, contextPath+"/eye/webPort",webPortHandler);

		// An empty map is passed here, whereas the metric handler further down receives three URL
		// entries.
		Map<String,String> tracevariables=new HashMap<>();
		TraceResourceHandler traceResourceHandler = new TraceResourceHandler("/bos-eye/trd/trace", contextPath + "/eye/tc",tracevariables);
		addHandler(server,contextPath+"/eye/tc/*",traceResourceHandler);

		TraceHandler traceHandler = new TraceHandler("/bos-eye/trd/trace");
		addHandler(server,contextPath+"/eye/tc/traces/*",traceHandler);

		TraceJsonHandler traceJsonHandler=new TraceJsonHandler();
		addHandler(server,contextPath+"/eye/tc/api/v1/trace/*",traceJsonHandler);

		TraceServiceHandler traceServiceHandler=new TraceServiceHandler();
		addHandler(server,contextPath+"/eye/tc/api/v1/services",traceServiceHandler);

		TraceSpanHandler traceSpanHandler=new TraceSpanHandler();
		addHandler(server,contextPath+"/eye/tc/api/v1/spans",traceSpanHandler);

		TraceListHandler traceListHandler=new TraceListHandler();
		addHandler(server,contextPath+"/eye/tc/api/v1/traces",traceListHandler);

		// TraceHandlerV2 comes from a different package from the other trace handlers and is
		// mounted apart from the /eye/tc tree.
		TraceHandlerV2 traceHandlerV2=new TraceHandlerV2();
		addHandler(server,contextPath+"/eye/trace/v2",traceHandlerV2);

		// The /goldeye routes from here on follow the same bare-plus-slash pairing; several of
		// them build a new handler for each spelling instead of sharing one.
		TempTableHandler tempTableHandler = new TempTableHandler();
		addHandler(server,contextPath+"/goldeye/temptable",tempTableHandler);
		addHandler(server,contextPath+"/goldeye/temptable/",tempTableHandler);

		PKTempTableHandler pkTempTableHandler = new PKTempTableHandler();
		addHandler(server, contextPath+"/goldeye/pktemptable", pkTempTableHandler);
		addHandler(server, contextPath+"/goldeye/pktemptable/", pkTempTableHandler);

		addHandler(server, contextPath+"/goldeye/datasource/", new DataSourceApiHandler());
    	addHandler(server, contextPath+"/goldeye/datasource", new DataSourceApiHandler());
    		
    	addHandler(server, contextPath+"/goldeye/systemproperties/", new SystemPropApiHandler());
    	addHandler(server, contextPath+"/goldeye/systemproperties", new SystemPropApiHandler());
    	
    	addHandler(server, contextPath+"/goldeye/threaddump/", new ThreadDumpApiHandler());
    	addHandler(server, contextPath+"/goldeye/threaddump", new ThreadDumpApiHandler());
    		
    	addHandler(server, contextPath+"/goldeye/meminfo/", new MemObjInfoApiHandler());
    	addHandler(server, contextPath+"/goldeye/meminfo", new MemObjInfoApiHandler());

		FlameGraphHandler flameGraphHandler = new FlameGraphHandler();
		addHandler(server, contextPath+"/goldeye/flame/graph/*", flameGraphHandler);
		addHandler(server, contextPath+"/goldeye/flame/graph", flameGraphHandler);

		FlameConfigHandler flameConfigHandler = new FlameConfigHandler();
		addHandler(server, contextPath+"/goldeye/flame/config/*", flameConfigHandler);
		addHandler(server, contextPath+"/goldeye/flame/config", flameConfigHandler);

		addHandler(server, contextPath+"/goldeye/localcacheinfo/", new LocalCacheInfoApiHandler());
		addHandler(server, contextPath+"/goldeye/localcacheinfo", new LocalCacheInfoApiHandler());
		addHandler(server, contextPath+"/goldeye/heartbeat/", new HeartBeatHandler());
		addHandler(server, contextPath+"/goldeye/heartbeat", new HeartBeatHandler());

		// Single spelling only; a trailing-slash form has no route of its own.
		addHandler(server, contextPath + "/goldeye/algoXNodeCheck", new AlgoXNodeCheckHandler());

		FileServiceMonitorHandler fileServiceMonitorHandler = new FileServiceMonitorHandler();
		addHandler(server, contextPath+"/eye/fileServerManager/server/*",fileServiceMonitorHandler);
		addHandler(server, contextPath+"/eye/fileServerManager/server",fileServiceMonitorHandler);

		// The newer thread-dump routes each get one exact path and their own instance, alongside
		// the older threaddump routes above.
		addHandler(server, contextPath + "/eye/newthreaddumpproxy", new NewThreadDumpProxyHandler());
		addHandler(server, contextPath + "/eye/newthreaddump", new NewThreadDumpHandler());
		addHandler(server, contextPath + "/eye/newremotethreaddump", new NewRemoteThreadHandler());
		addHandler(server, contextPath + "/eye/ShowThreadDumpInfo", new ShowThreadDumpInfo());
		addHandler(server, contextPath + "/eye/threadmonitor", new ThreadMonitor());

		// Dashboard, metric and widget endpoints each have one exact path with no slash twin and a
		// new handler per path.
		addHandler(server, contextPath + "/eye/dashboard/queryDashboard", new QueryDashboardHandler());
		addHandler(server, contextPath + "/eye/dashboard/saveDashboard", new SaveDashboardHandler());
		addHandler(server, contextPath + "/eye/dashboard/deleteDashboard", new DeleteDashboardHandler());
		addHandler(server, contextPath + "/eye/dashboard/metrics", new MetricsConfigHandler());
		addHandler(server, contextPath + "/eye/dashboard/queryMetrics", new QueryMetricsHandler());
		addHandler(server, contextPath + "/eye/dashboard/saveWidgets", new SaveWidgetsHandler());
		addHandler(server, contextPath + "/eye/dashboard/queryWidgets", new QueryWidgetsHandler());
		addHandler(server, contextPath + "/eye/dashboard/deleteWidgets", new DeleteWidgetsHandler());
		addHandler(server, contextPath + "/eye/dashboard/queryRelation", new QueryDashboardRelationHandler());
		addHandler(server, contextPath + "/eye/dashboard/editRelation", new SaveDashboardRelationHandler());

		// The catalog and service info routes create a separate handler for each spelling.
		addHandler(server, contextPath+"/eye/getAllCatalog/",    new MServiceCataLogHandler());
		addHandler(server, contextPath+"/eye/getAllCatalog",    new MServiceCataLogHandler());
		addHandler(server, contextPath+"/eye/getServiceInfo/",    new MServiceInfoHandler());
		addHandler(server, contextPath+"/eye/getServiceInfo",    new MServiceInfoHandler());

		addHandler(server, contextPath + "/eye/permission/user/",    new UserHandler());
		addHandler(server, contextPath + "/eye/permission/user",    new UserHandler());
		addHandler(server, contextPath + "/eye/permission/role/",    new RoleHandler());
		addHandler(server, contextPath + "/eye/permission/role",    new RoleHandler());


		// The thread pool info and set routes each have a proxy counterpart with its own handler
		// class; all five paths are bare only.
		addHandler(server, contextPath + "/eye/threadpool/getThreadPool", new ThreadPoolInfoHandler());
		addHandler(server, contextPath + "/eye/threadpool/setThreadPool", new ThreadPoolSetHandler());
		addHandler(server, contextPath + "/eye/threadpool/proxyGetThreadPool", new ThreadPoolInfoProxyHandler());
		addHandler(server, contextPath + "/eye/threadpool/proxySetThreadPool", new ThreadPoolSetProxyHandler());
		addHandler(server, contextPath + "/eye/threadpool/taskTest", new ThreadPoolTaskHandler());

		// In the log chain health checks, every endpoint gets two separate instances, one per
		// spelling.
		addHandler(server, contextPath + "/eye/logChainCheck", new LogChainCheckHandler());
		addHandler(server, contextPath + "/eye/logChainCheck/", new LogChainCheckHandler());
		addHandler(server, contextPath + "/eye/configCompleteCheck", new ConfigCompleteCheckHandeler());
		addHandler(server, contextPath + "/eye/configCompleteCheck/", new ConfigCompleteCheckHandeler());
		addHandler(server, contextPath + "/eye/kafkaHealthCheck", new KafkaHealthCheckHandler());
		addHandler(server, contextPath + "/eye/kafkaHealthCheck/", new KafkaHealthCheckHandler());
		addHandler(server, contextPath + "/eye/kafkaSample", new KafkaSampleHandler());
		addHandler(server, contextPath + "/eye/kafkaSample/", new KafkaSampleHandler());
		addHandler(server, contextPath + "/eye/esHealthCheck", new ESHealthCheckHandler());
		addHandler(server, contextPath + "/eye/esHealthCheck/", new ESHealthCheckHandler());
		addHandler(server, contextPath + "/eye/esSample", new ESSampleHandler());
		addHandler(server, contextPath + "/eye/esSample/", new ESSampleHandler());
		addHandler(server, contextPath + "/eye/logstashHealthCheck", new LogstashHealthCheckHandler());
		addHandler(server, contextPath + "/eye/logstashHealthCheck/", new LogstashHealthCheckHandler());
		addHandler(server, contextPath + "/eye/logstashSample", new LogstashSampleHandler());
		addHandler(server, contextPath + "/eye/logstashSample/", new LogstashSampleHandler());

		addHandler(server, contextPath + "/eye/logDiscardCount", new LogDiscardCountHandler());
		addHandler(server, contextPath + "/eye/logDiscardCount/", new LogDiscardCountHandler());

		addHandler(server, contextPath + "/eye/pmmLogin/", new PmmLoginHandler());
		addHandler(server, contextPath + "/eye/pmmLogin", new PmmLoginHandler());

		// Both top routes are served by separate TopHandler instances built without arguments, so
		// only the incoming request distinguishes the two paths to the handler.
		addHandler(server, contextPath + "/goldeye/topCommand", new TopHandler());
		addHandler(server, contextPath + "/goldeye/topCommandToCluster", new TopHandler());

		addHandler(server, contextPath + "/eye/clearAllLocalCache", new LocalCacheClearHandler());

    	
		// These URLs are built once. chartJsonUrl and jmxapiUrl are the very strings mounted at
		// the end, so those two always agree with what MetricApiHandler is told. jmxProxyUrl
		// repeats the literal used for the earlier jmxProxy route and must be kept in step with
		// it. With contextPath /monitor, chartJsonUrl is /monitor/goldeye/charts.json.
		String jmxProxyUrl=contextPath + "/eye/jmxProxy";
		String jmxapiUrl=contextPath + "/goldeye/jmxapi";
		String chartJsonUrl=contextPath + "/goldeye/charts.json";
    	Map<String,String> variables=new HashMap<>();
    	variables.put("jmxapiUrl", jmxapiUrl);
    	variables.put("chartJsonUrl", chartJsonUrl);
    	variables.put("jmxProxyUrl", jmxProxyUrl);

		// One MetricApiHandler instance is mounted under both the /goldeye/metric and /eye/metric
		// trees, each as a bare path plus a wildcard, so four routes share its state. It gets the
		// three URLs above through the variables map, along with a classpath base.
		MetricApiHandler handler = new MetricApiHandler("/metric", variables, "/bos-eye/jmx/web");
		addHandler(server,contextPath+"/goldeye/metric",handler);
		addHandler(server,contextPath+"/goldeye/metric/*",handler);
		addHandler(server, contextPath + "/eye/metric", handler);
		addHandler(server, contextPath + "/eye/metric/*", handler);

		// This route uses a JmxHandler and is separate from the /eye/metric routes above despite
		// the similar path.
		addHandler(server, contextPath + "/eye/metrics", new JmxHandler());

		// prometheus uses ClusterMetricsHandler and prometheusmetrics uses MetricsHandler, with a
		// separate instance for each spelling.
		addHandler(server, contextPath + "/eye/prometheus", new ClusterMetricsHandler());
		addHandler(server, contextPath + "/eye/prometheus/", new ClusterMetricsHandler());

		addHandler(server, contextPath + "/eye/prometheusmetrics", new MetricsHandler());
		addHandler(server, contextPath + "/eye/prometheusmetrics/", new MetricsHandler());


		// Unified metrics endpoints, one exact path each.
		addHandler(server, contextPath + "/eye/unifiedmetrics/graphDictionary", new GraphDictionaryHandler());
		addHandler(server, contextPath + "/eye/unifiedmetrics/metaMetrics", new UnifiedMetaMetricsHandler());
		addHandler(server, contextPath + "/eye/unifiedmetrics/metaMetricInfo", new UnifiedMetricInfoHandler());
		addHandler(server, contextPath + "/eye/unifiedmetrics/queryMetrics", new MetricQueryHandler());

		// The bare topoAnalyse route and its two sub-paths are separate exact routes with distinct
		// handler classes.
		addHandler(server, contextPath + "/eye/topoAnalyse", new TopoHandler());
		addHandler(server, contextPath + "/eye/topoAnalyse/queryApi", new TopoDetailHandler());
		addHandler(server, contextPath + "/eye/topoAnalyse/queryInvokeDetail", new TopoInvokeDetailHandler());

		addHandler(server, contextPath + "/eye/queryLogDatasource", new LogDatasourceHandler());

		// The database monitor routes share one instance per endpoint between both spellings.
		DataBaseManageHandler monitorDBManangerHandler = new DataBaseManageHandler();
		addHandler(server,contextPath+"/eye/dbmonitor/dbmanager",monitorDBManangerHandler);
		addHandler(server,contextPath+"/eye/dbmonitor/dbmanager/",monitorDBManangerHandler);

		ProcessListHandler processListHandler = new ProcessListHandler();
		addHandler(server,contextPath+"/eye/dbmonitor/processListQuery",processListHandler);
		addHandler(server,contextPath+"/eye/dbmonitor/processListQuery/",processListHandler);

		ExplainHandler explainHandler = new ExplainHandler();
		addHandler(server,contextPath+"/eye/dbmonitor/explainSQL",explainHandler);
		addHandler(server,contextPath+"/eye/dbmonitor/explainSQL/",explainHandler);

		SqlKillHandler killSQLHandler = new SqlKillHandler();
		addHandler(server,contextPath+"/eye/dbmonitor/killSQL",killSQLHandler);
		addHandler(server,contextPath+"/eye/dbmonitor/killSQL/",killSQLHandler);

		// Both URLs mounted here were computed before the variables map was built.
		// jolokiaHttpHandler is the shared field from the static block, mounted at jmxapiUrl plus
		// a trailing slash, so with the default prefix it sits at /monitor/goldeye/jmxapi/.
		ChartJsonHandler chartHandler=new ChartJsonHandler();
		addHandler(server,chartJsonUrl, chartHandler);
    	addHandler(server,jmxapiUrl + "/",jolokiaHttpHandler);
		// The connection pool chart URL is built here rather than above and is not part of the
		// variables map given to MetricApiHandler.
		String connectchartJsonUrl=contextPath + "/goldeye/connectcharts.json";
		ConnectPoolChartJsonHandler connectchartHandler=new ConnectPoolChartJsonHandler();
		addHandler(server,connectchartJsonUrl, connectchartHandler);

    	// The server joins serverList only after every built-in route is mounted. A registyHandler
    	// call that was waiting on the class lock during install therefore finds the server ready
    	// and adds its handler directly.
    	serverList.add(server);
    	// Replays every runtime registration onto this new server last, so such handlers are added
    	// after the built-ins and extension holders that share the same path.
    	if(!contextHandlers.isEmpty()) {
    		contextHandlers.forEach((k,v)->addHandler(server, k, v));
    	}
    	
    	
    }
    
	/**
	 * Chooses how to attach a handler from the runtime type of server: the two known server
	 * classes add it directly and return, and any other object goes to an HttpServerHandler
	 * extension.
	 */
	private static void addHandler(Object server,String context,HttpHandler handler) {
		if (server instanceof EyeHttpServer) {
			((EyeHttpServer) server).addHandler(context, handler);
			return;
		}

		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
			return;
		}
		// The extension name comes from the webserver.type system property, default jetty, and is
		// looked up on every call. Changing the property between calls changes which
		// implementation mounts later routes.
		HttpServerHandler httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type", "jetty"));
		// The chosen extension receives the raw server object together with the full context path
		// and the handler.
		httpServerHandler.addHandler(server, context,handler);
		
	}
    
    
}
