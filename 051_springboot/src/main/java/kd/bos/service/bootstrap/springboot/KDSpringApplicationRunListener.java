/*
 * Spring Boot run listener that, once the environment is prepared, copies Spring property sources
 * into JVM system properties. From them it derives RPC, service-discovery, Feign, multipart and
 * web-server settings, each also written as a system property. The constructor reflectively
 * captures the first primary source class, and initFeignClientBasePackages later rewrites that
 * class's @EnableFeignClients basePackages. A static flag makes the setup run once per JVM, but
 * only after an environment defining mservice.assembly.type has been seen. Inside initProperties
 * the order matters: the RPC branch may change the discovery type that the discovery branch then
 * reads, and the web server is configured only after every property is set.
 */
package kd.bos.service.bootstrap.springboot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.config.MserviceConfigUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class KDSpringApplicationRunListener implements SpringApplicationRunListener {

    /**
     * Shared by all listener instances. It is set only after a successful initProperties, so an
     * environment without mservice.assembly.type leaves it false and the next prepared environment
     * retries.
     */
    private static boolean isInitBootProperties = false;

    private final SpringApplication springApplication;

    private final String[] args;

    /**
     * Stays null if reflection fails or the primary source set is empty.
     */
    private Class primarySourceClass;

    private ConfigurableEnvironment environment;
    
    public KDSpringApplicationRunListener(SpringApplication springApplication, String[] args) {
        this.springApplication = springApplication;
        this.args = args;
        try {
            // primarySources is a private field of SpringApplication, so it is read reflectively.
            // Any failure is swallowed, leaving primarySourceClass unset.
            Field primarySourcesField = SpringApplication.class.getDeclaredField("primarySources");
            primarySourcesField.setAccessible(true);
            Set<Class<?>> primarySourcesSet = (Set<Class<?>>) primarySourcesField.get(springApplication);
            Iterator iterator = primarySourcesSet.iterator();
            // Only the first element is used; when the application is launched via
            // SpringApplication.run(SpringbootApplicationServer.class, ...) that is
            // SpringbootApplicationServer.
            if (iterator.hasNext()) {
                Class primarySourcesClass = (Class) iterator.next();
                primarySourceClass = primarySourcesClass;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void environmentPrepared(ConfigurableBootstrapContext bootstrapContext,
            ConfigurableEnvironment environment) {
        if (!isInitBootProperties) {
            // Stored first because getProperty and initProperties read through this field.
            this.environment = environment;
            resetAllProperties(environment);
            String mserviceAssemblyType = getProperty("mservice.assembly.type");
            if (mserviceAssemblyType != null) {
                initProperties();
                isInitBootProperties = true;
            }
        }
    }

    /**
     * A property is copied only if its name is not already an environment variable or system
     * property, so JVM and OS settings win. Among property sources, the first source in iteration
     * order that defines a name wins, because the name is added to sysprops and later sources skip
     * it. A leading "ts." is stripped, so ts.appName sets appName.
     */
    private void resetAllProperties(ConfigurableEnvironment env) {
        MutablePropertySources sources = ((AbstractEnvironment) env).getPropertySources();
        // Snapshot of the environment variables, overlaid by system properties, used as the lookup
        // of names already defined.
        Map<String, String> sysprops = new HashMap<String, String>(System.getenv().size() + System.getProperties().size());
        sysprops.putAll( System.getenv() );
        for (String key : System.getProperties().stringPropertyNames()) {
        	sysprops.put( key, System.getProperty( key ) );
        }
        for (PropertySource<?> source : sources) {
            if (source instanceof EnumerablePropertySource) {
                String[] names = ((EnumerablePropertySource) source).getPropertyNames();
                for (String name : names) {
                    String tiansRealName = name;
                    if (name.startsWith("ts.")) {
                        tiansRealName = name.substring(3);
                    }
                    if (!sysprops.containsKey(tiansRealName)) {
                        Object propObj = source.getProperty( name );
                        if (propObj != null) {
                        	String propStr = propObj.toString();
                        	System.setProperty( tiansRealName, propStr );
                        	sysprops.put( tiansRealName, propStr );
                        	
                        	// When the Spring context path is copied and a web-server context path
                        	// or JETTY_CONTEXT is already known, webserver.context-path is
                        	// overwritten with the Spring value. initFeignClientContextPath then
                        	// picks up that value.
                        	if ("server.servlet.context-path".equals( tiansRealName ) && (sysprops.containsKey( "webserver.context-path") ||
                        			sysprops.containsKey( "JETTY_CONTEXT" ))) {
                        		System.setProperty("webserver.context-path", propStr );
                        		sysprops.put( "webserver.context-path", propStr );
                        	}
                        }
                    }
                }
            }
        }
        String springAppName = System.getProperty("spring.application.name");
        // appName falls back to spring.application.name only when appName is absent.
        if (System.getProperty("appName") == null && springAppName != null) {
            System.setProperty("appName", springAppName);
        }
    }

    private String getProperty(String key) {
        return environment.getProperty(key);
    }

    private void initProperties() {

        // Disables the OkHttp client factory before any Spring Cloud configuration reads it.
        System.setProperty("spring.cloud.httpclientfactories.ok.enabled", "false");

        // Started before the ports, appName and registry values below are read.
        ConfigurationService service = new ConfigurationService();
        service.start();

        String webport = WebPortUtil.getWebPort(WebPortUtil.getServerPort());
        String appName = getProperty("appName");
        // Derives spring.application.name from appName only when the former is unset, replacing
        // underscores with hyphens, so "my_app" becomes "my-app".
        if (appName != null && getProperty("spring.application.name") == null) {
            System.setProperty("spring.application.name", appName.replaceAll("_", "-"));
        }

        initFeignClientContextPath();

        // feign sets up only Feign, dubbo only Dubbo, and assembly both; any other value skips to
        // the discovery settings.
        String rpctype = MserviceAssemblyConfig.MSERVICE_RPC_TYPE;
        if ("feign".equals(rpctype)) {
            System.setProperty("server.port", webport);

            System.setProperty("feign.config.auto", "true");
            // Precedence is the mservice.consumer.readTimeout system property, then an existing
            // feign.client.config.default.readTimeout, then 580000 ms. The connect timeout follows
            // the same pattern, with 5000 ms as the last default. The result is always written
            // back, so Feign sees a concrete value.
            int readTimeout = Integer.getInteger("mservice.consumer.readTimeout",
                    Integer.getInteger("feign.client.config.default.readTimeout", 580000));
            System.setProperty("feign.client.config.default.readTimeout", String.valueOf(readTimeout));
            int connectTimeout = Integer.getInteger("mservice.consumer.connectTimeout",
                    Integer.getInteger("feign.client.config.default.connectTimeout", 5000));
            System.setProperty("feign.client.config.default.connectTimeout", String.valueOf(connectTimeout));

            initFeignClientBasePackages();
        } else if ("dubbo".equals(rpctype)) {
            // Dubbo mode turns off the Spring Cloud discovery clients.
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            System.setProperty("spring.cloud.discovery.enabled", "false");
            if (null == getProperty("dubbo.config-center.timeout")) {
                System.setProperty("dubbo.config-center.timeout", "30000");
            }
            // With Dubbo, a eureka discovery type is rewritten to zookeeper on the shared static
            // config, so the discovery branch below takes the zookeeper path.
            if ("eureka".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
                MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "zookeeper";
            }
            // The cluster name becomes the Dubbo registry group.
            System.setProperty("dubbo.registry.group", Instance.getClusterName());
        } else if ("assembly".equals(rpctype)) {
            System.setProperty("server.port", webport);

            System.setProperty("feign.config.auto", "true");
            int readTimeout = Integer.getInteger("mservice.consumer.readTimeout",
                    Integer.getInteger("feign.client.config.default.readTimeout", 580000));
            System.setProperty("feign.client.config.default.readTimeout", String.valueOf(readTimeout));
            int connectTimeout = Integer.getInteger("mservice.consumer.connectTimeout",
                    Integer.getInteger("feign.client.config.default.connectTimeout", 5000));
            System.setProperty("feign.client.config.default.connectTimeout", String.valueOf(connectTimeout));

            if (null == getProperty("dubbo.config-center.timeout")) {
                System.setProperty("dubbo.config-center.timeout", "30000");
            }
            if ("eureka".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
                MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "zookeeper";
            }
            System.setProperty("dubbo.registry.group", Instance.getClusterName());

            initFeignClientBasePackages();
        }

        String discoverytype = MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE;
        if ("zookeeper".equals(discoverytype)) {

            System.setProperty("eureka.client.enabled", "false");
            System.setProperty("ribbon.eureka.enabled", "false");
            // Spring Cloud Zookeeper discovery is enabled for every RPC type except dubbo, because
            // Dubbo uses its own registry client.
            if (!"dubbo".equals(rpctype)) {
                System.setProperty("spring.cloud.discovery.enabled", "true");
                System.setProperty("spring.cloud.zookeeper.enabled", "true");
            }
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.preferIpAddress", "true");
            // Keeps any existing loadbalancer cache TTL, otherwise sets it to 15.
            System.setProperty("spring.cloud.loadbalancer.cache.ttl",
                    System.getProperty("spring.cloud.loadbalancer.cache.ttl", "15"));
            // The registry address comes from the configured zookeeper registry URL first, then
            // dubbo.registry.address, then configUrl.
            String address = MserviceConfigUtil.getRegisterUrlByType("zookeeper");
            if (address == null) {
                address = getProperty("dubbo.registry.address");
                if (address == null) {
                    address = getProperty("configUrl");
                }
            }
            // Dubbo gets only its registry address, Feign only the Spring Cloud connect string,
            // and assembly gets both.
            if ("dubbo".equals(rpctype)) {
                System.setProperty("dubbo.registry.address", address);
            } else if ("feign".equals(rpctype)) {
                System.setProperty("spring.cloud.zookeeper.connect-string", address);
            } else if ("assembly".equals(rpctype)) {
                System.setProperty("dubbo.registry.address", address);
                System.setProperty("spring.cloud.zookeeper.connect-string", address);
            }
        } else if ("nacos".equals(discoverytype)) {
            System.setProperty("eureka.client.enabled", "false");
            System.setProperty("ribbon.eureka.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");

            // Nacos credentials are copied into the Spring Cloud Nacos properties only when the
            // URL does not come from MserviceConfigUtil.
            String url = MserviceConfigUtil.getRegisterUrlByType("nacos");
            if (url == null) {
                url = getProperty("nacos.server.addr");
                String userName = System.getProperty("nacos.registry.username");
                String password = System.getProperty("nacos.registry.password");
                if (userName != null) {
                    System.setProperty("spring.cloud.nacos.username", userName);
                }
                if (password != null) {
                    System.setProperty("spring.cloud.nacos.password", password);
                }
            }
            if ("dubbo".equals(rpctype)) {
                System.setProperty("dubbo.registry.protocol", "nacos");
                System.setProperty("dubbo.registry.address", url);
            } else if ("feign".equals(rpctype)) {

                System.setProperty("spring.cloud.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.server-addr", url);
                System.setProperty("spring.cloud.loadbalancer.cache.enabled", "false");
            } else if ("assembly".equals(rpctype)) {
                String protocol = getProperty("dubbo.registry.protocol");
                String address = getProperty("dubbo.registry.address");
                // An existing non-nacos Dubbo protocol and an existing Dubbo address are kept;
                // otherwise nacos and the Nacos URL are filled in.
                if (StringUtils.isEmpty(protocol) || "nacos".equals(protocol)) {
                    System.setProperty("dubbo.registry.protocol", "nacos");
                }
                if (StringUtils.isEmpty(address)) {
                    System.setProperty("dubbo.registry.address", url);
                }

                System.setProperty("spring.cloud.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.server-addr", url);
                System.setProperty("spring.cloud.loadbalancer.cache.enabled", "false");
            }
        } else if ("eureka".equals(discoverytype)) {
            // eureka.usecustomclient=true turns off the built-in Eureka client while still
            // enabling Spring Cloud discovery.
            if (Boolean.getBoolean("eureka.usecustomclient")) {
                System.setProperty("eureka.client.enabled", "false");
            } else {
                System.setProperty("eureka.client.enabled", "true");
            }
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            System.setProperty("spring.cloud.discovery.enabled", "true");
            System.setProperty("eureka.instance.prefer-ip-address", "true");
            String url = getProperty("eureka.url");
            if (url == null) {
                url = MserviceConfigUtil.getRegisterUrlByType("eureka");
            }
            if (url != null) {
                // Normalises the URL to end in "/eureka/". For example, "x" becomes "x/eureka/",
                // "x/" becomes "x/eureka/", and "x/eureka" becomes "x/eureka/".
                if (!url.endsWith("/eureka/")) {
                    if (url.endsWith("/")) {
                        url += "eureka/";
                    } else if (url.endsWith("/eureka")) {
                        url += "/";
                    } else {
                        url += "/eureka/";
                    }
                }
                System.setProperty("eureka.client.serviceUrl.defaultZone", url);
            }
        }

        // 开关默认关闭
        if (null == getProperty("spring.servlet.multipart.enabled")) {
            System.setProperty("spring.servlet.multipart.enabled", "false");
        }

        // Defaults apply only when unset: a 16384-byte (16 * 1024) header limit, and a
        // 200000000-byte form post limit for both Jetty and Tomcat.
        if (null == getProperty("server.max-http-header-size")) {
            System.setProperty("server.max-http-header-size", String.valueOf(16 * 1024));
        }
        if (null == getProperty("server.jetty.max-http-form-post-size")) {
            System.setProperty("server.jetty.max-http-form-post-size", "200000000");
        }
        if (null == getProperty("server.tomcat.max-http-form-post-size")) {
            System.setProperty("server.tomcat.max-http-form-post-size", "200000000");
        }

        // mservice.registry.register takes precedence and is mirrored into
        // dubbo.registry.register; otherwise a defined Dubbo value is mirrored the other way.
        String dp = getProperty("dubbo.registry.register");
        String mp = getProperty("mservice.registry.register");
        if (mp != null) {
            System.setProperty("dubbo.registry.register", mp);
        } else if (dp != null) {
            System.setProperty("mservice.registry.register", dp);
        }

        // 初始化web容器
        ConfigureWebServerFactory.init();

        // Runs last, so the exclusion list is set before auto-configuration is evaluated.
        setExcludeAutoConfigurations();
    }

    /**
     * 初始化FeignClient api server context path. path取值优先级如下： 1、优先读取配置
     * 1.webserver.context-path 2.JETTY_CONTEXT 2、查找不到以后，使用平台默认path ierp
     */
    private void initFeignClientContextPath() {
        String contextPath = System.getProperty("webserver.context-path");
        if (StringUtils.isEmpty(contextPath)) {
            contextPath = System.getProperty("JETTY_CONTEXT", "ierp");
        }
        // Ensures a leading slash; with neither property set, the default "ierp" becomes "/ierp".
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }

        System.setProperty("feign.client.context.path", contextPath);
    }

    private void setExcludeAutoConfigurations() {
        // The exclusion filter is opt-in through mservice.boot.autoconfig.filter.enable.
        if (!Boolean.parseBoolean(System.getProperty("mservice.boot.autoconfig.filter.enable", "false"))) {
            return;
        }
        Properties prop = new Properties();
        // The exclusion list comes from the classpath resource exclude-factories.properties, key
        // exclude.autoconfig.class.
        try (InputStream inStream = SpringbootApplicationServer.class.getClassLoader()
                .getResourceAsStream("exclude-factories.properties")) {
            prop.load(inStream);
            // 设置全局-spring.autoconfigure.exclude配置
            System.setProperty("spring.autoconfigure.exclude", prop.getProperty("exclude.autoconfig.class"));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }
    }

    /**
     * Builds the Feign base packages as the framework package, then the feign.client.scanpackage
     * entries (split on comma or semicolon, blanks dropped), then the packages already declared on
     * the annotation. For example, scanpackage "a.b" and declared {"c"} give
     * {"kd.bos.mservice.rpc.feign", "a.b", "c"}.
     */
    private void initFeignClientBasePackages() {
        // 框架内部feign接口
        List<String> packageList = new ArrayList<>();
        packageList.add("kd.bos.mservice.rpc.feign");

        String scanPackageClassStr = System.getProperty("feign.client.scanpackage");
        if (scanPackageClassStr != null && scanPackageClassStr.length() > 0) {
            String[] scanPackageClasses = scanPackageClassStr.split(",|;");
            for (String scanPackageClas : scanPackageClasses) {
                if (scanPackageClas.trim().length() > 0)
                    packageList.add(scanPackageClas.trim());
            }
        }

        try {
            // Depends on primarySourceClass captured in the constructor; a class without
            // @EnableFeignClients leaves the annotation untouched.
            EnableFeignClients annotation = (EnableFeignClients) primarySourceClass
                    .getDeclaredAnnotation(EnableFeignClients.class);
            if (annotation == null) {
                return;
            }
            // 所有注解都是动态生成的代理类,获取注解的代理
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(annotation);
            Class<? extends InvocationHandler> clazz = invocationHandler.getClass();
            // 通过InvocationHandler类获得注解方法的名字的元数据集
            Field field = clazz.getDeclaredField("memberValues");
            field.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) field.get(invocationHandler);
            String[] oldBasePackages = (String[]) map.get("basePackages");
            if (oldBasePackages.length != 0) {
                Collections.addAll(packageList, oldBasePackages);
            }

            String[] targets = packageList.toArray(new String[0]);
            map.put("basePackages", targets);

        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }

    }

}
