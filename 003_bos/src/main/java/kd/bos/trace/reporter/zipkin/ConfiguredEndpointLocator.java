/*
 * Builds the local tracing endpoint from the first non-loopback host address and the configured
 * web port. Both are looked up once, on the first local() call, and kept in fields. Each call
 * still reads the service name from the nodeName system property.
 */
package kd.bos.trace.reporter.zipkin;

import kd.bos.trace.util.InetUtils;
import kd.bos.trace.util.InetUtilsProperties;
import kd.bos.util.WebPortUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin.Endpoint;

public class ConfiguredEndpointLocator implements EndpointLocator {
	
	private static Logger logger = LoggerFactory.getLogger(ConfiguredEndpointLocator.class);
	
  private int ipv4;
  private int port = 0;
  private boolean inited = false;
  
  private synchronized void init(){
      if(inited){
      	return;
      }
      InetUtils utils = new InetUtils(new InetUtilsProperties());
      InetUtils.HostInfo info = utils.findFirstNonLoopbackHostInfo();
      ipv4 = info.getIpAddressAsInt();
      String webPort = WebPortUtil.getWebPort(null);
      // If the web port string cannot be parsed, the error is logged and the port stays 0. If
      // there is no web port string at all, the port falls back to 20880.
      if(webPort != null){
      	 try{
      	    port = Integer.parseInt(webPort);
      	 }catch(Exception e){
      	 	logger.warn("ConfiguredEndpointLocator.init error:" + e);
      	 }
      }else{
      	port = 20880;
      }
      inited = true;
  }

  @Override public Endpoint local() {
  	if(!inited){
  		init();
  	}
    String serviceName = System.getProperty("nodeName", "serviceName");
    return Endpoint.builder().serviceName(serviceName)
            .ipv4(ipv4).port(port).build();
  }
}
