/*
 * Extends Spring Boot's Tomcat factory to adjust web contexts before the server starts.
 * postProcessContext sets the doc base and turns off jar scanning. It filters the listed container
 * initializers, adds a websocket listener and a ContextConfig whose default web.xml is read
 * through a jar URL, installs the monitor and eye plugins, and then defers to the parent.
 * getTomcatWebServer adds a second root-path context with the same scan and filter settings before
 * the parent builds the server. IOExceptions from the installers are rethrown as Error, which
 * aborts startup.
 */
package kd.bos.service.bootstrap.springboot.webserver.tomcat;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.web.WebResourceUtils;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

/**
 * TomcatServletWebServerFactory
 *
 */
@SuppressWarnings("all")
public class TomcatServletWebServerFactoryImpl extends TomcatServletWebServerFactory {

    public TomcatServletWebServerFactoryImpl(String contextPath, int port) {
        super(contextPath, port);
    }

    @Override
    protected void postProcessContext(Context contextIerp) {
        // The system property wins over the environment variable; otherwise the relative path
        // "webapp" is used.
        String webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
        contextIerp.setDocBase(webappPath);
        StandardJarScanner scannerIerp =(StandardJarScanner) contextIerp.getJarScanner();
        //这段代码用来跳过jar包扫描,避免启动的时候扫描各种jar包,最好加上让启动时候加快.
        scannerIerp.setJarScanFilter(new StandardJarScanFilter(){
            @Override
            public boolean isSkipAll(){
                // Returning true makes the filter skip every jar, whatever skip or scan patterns
                // are configured.
                return true;
            }
        });

        // These pipe-separated class names form Tomcat's container initializer filter;
        // initializers matching it are not run for this context.
        String containerSciFilter = "org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer"
                + "|org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer"
                + "|com.apusic.aas.websocket.server.WsSci"
                + "|com.tongweb.web.websocket.server.WsSci"
                + "|com.bes.enterprise.web.jasper.servlet.JasperInitializer";
        contextIerp.setContainerSciFilter(containerSciFilter);
        // The listener is registered by class name, so that class must be loadable when the
        // context starts.
        contextIerp.addApplicationListener("kd.bos.msgjet.websocket.tomcat.TomcatWsContextListener");
        // 替换defaultwebxml
        ContextConfig contextConfig = new ContextConfig();
        // Without JETTY_WEBXML_PATH, the path of the web resource XML found by this class loader
        // is used; if that resource is missing, getResource returns null and getPath throws
        // NullPointerException.
        String source = getProperty("JETTY_WEBXML_PATH",
                TomcatServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
        // JAR
        contextConfig.setDefaultWebXml("jar:" + source);
        // As a lifecycle listener, this ContextConfig processes the context's configuration on
        // start, using the replaced default web.xml.
        contextIerp.addLifecycleListener(contextConfig);
        monitorInstall(contextIerp);
        try {
            MonitorInstaller.installIerp(contextIerp);
            EyeInstaller.installIerp(contextIerp);

        } catch (IOException e){
            throw new Error("TomcatServletWebServerFactoryImpl MonitorInstaller.installIerp exception:"+e.getMessage(),e);
        }
        // The parent's processing runs last, after all the customizations above.
        super.postProcessContext(contextIerp);

    }

    @Override
    protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
        StandardContext context = new StandardContext();
        context.setPath("");
        StandardJarScanner jarScanner = (StandardJarScanner)context.getJarScanner();
        //这段代码用来跳过jar包扫描,避免启动的时候扫描各种jar包,最好加上让启动时候加快.
        jarScanner.setJarScanFilter(new StandardJarScanFilter(){
            @Override
            public boolean isSkipAll(){
                return true;
            }
        });

        final String containerSciFilter = "org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer"
                + "|org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer"
                + "|com.apusic.aas.websocket.server.WsSci"
                + "|com.tongweb.web.websocket.server.WsSci"
                + "|com.bes.enterprise.web.jasper.servlet.JasperInitializer";
        context.setContainerSciFilter(containerSciFilter);
        // This context has no ContextConfig, so FixContextListener marks it configured on start.
        context.addLifecycleListener(new Tomcat.FixContextListener());
        // The context is added to the host before the parent builds the server, so it starts along
        // with the server.
        tomcat.getHost().addChild(context);
        monitorInstall(context);
        return super.getTomcatWebServer(tomcat);
    }

    /**
     * 安装monitor,eye插件
     */
    private void monitorInstall(Context context) {
        try {
            MonitorInstaller.install(context);
            EyeInstaller.install(context);
        } catch (IOException e) {

            throw new Error("EmbedTomcatServer monitorInstall IOException:" + e.getMessage(), e);
        }
    }

    /**
     * Only null falls through, so an empty system property is returned as it is; for example,
     * -DJETTY_WEBAPP_PATH=/opt/app overrides an environment variable with the same name.
     */
    private static String getProperty(String key, String defaultValue) {
        String value;

        value = System.getProperty(key);
        if (value != null) {
            return value;
        }

        value = System.getenv(key);
        if (value != null) {
            return value;
        }

        return defaultValue;
    }

}
