/*
 * Forwards monitor requests from this node to the monitor0 pages of another registered cluster
 * node and returns the target's reply as an HTML page. handle0 buffers all output, process checks
 * the target url and optionally tags it with this node's proxy address, and then a GET or a JSON
 * POST carries a cluster-specific header to the target. When forwarding a pauseService call fails
 * with an IOException, the target's host is unregistered through ZkManagerService instead.
 */
package kd.bos.monitor.proxy;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.service.ClusterNodeUtils;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.mservice.monitor.ZkManagerService;
import kd.bos.util.MonitorHttpClients;

public class ProxyHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(ProxyHandler.class);
    
    /**
     * Both values start with the cluster name, so the header pair differs between clusters; the
     * pair is sent with every forwarded request.
     */
    public static final String PROXY_HEADER_KEY = Instance.getClusterName() + "MSPTrOoNxEy";
    public static final String PROXY_HEADER_VALUE = Instance.getClusterName() + "NSaAtRaAsShUaNNY";
    public static final String KEY = "proxyurl";
    private boolean appendProxyUrl;
    
    /**
     * Base read timeout in seconds, read once at class load from monitor.proxy.readtimeout with a
     * default of 120; a non-numeric value makes class initialisation throw NumberFormatException.
     */
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout","120"));
    public ProxyHandler(boolean appendProxyUrl){
        this.appendProxyUrl = appendProxyUrl;
    }
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
    	// When redirectTo404 returns true the handler stops without writing a page.
    	boolean disable = ClassicTo404.redirectTo404(exchange);
        if(disable){
        	return;
        }
    	
        // The page is collected in a StringWriter and sent by writeHtml only after process
        // returns; an exception from process is rethrown as IOException and nothing is written.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);


        Map<String, String> params = getParams(exchange, true);
        String context = UrlUtils.getHomeUrl(exchange, null);
        try {
            process(out, context, params, exchange);
        }
        catch (Exception e) {
            throw new IOException(e);
        }

        out.flush();
        writeHtml(sw.toString(), exchange);
    }

    protected void process(PrintWriter out, String context, Map<String, String> params, HttpExchange exchange) {
		OperationContextCreator.getOrCreateForBos();
        String url = params.get("url");
        // Only urls containing "monitor0" whose host is a registered node are forwarded; any other
        // or missing url gets the plain prompt at the end.
        if(url != null && url.indexOf("monitor0") > -1 && isClusterNode(url)){
        	//log时带上当前proxy所在的节点url,使得跨服务调用直接跳转到目标服务实例所在的节点
        	if(appendProxyUrl){
        		// The parameter joins with "&" if a query string exists, else with "?"; for a url
        		// ending "/monitor0/x" it becomes "/monitor0/x?proxyurl=" + context + "proxy".
        		if(url.indexOf("?") > -1){
        			url = url + "&proxyurl=" + context + "proxy";
        		}else{
        			url = url + "?proxyurl=" + context + "proxy";
        		}
        	}
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        String method = exchange.getRequestMethod();
	        HashMap<String, String> proxyHeader = new HashMap<>();
	        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
	        // pauseService calls wait at most 5000 ms; anything else waits READ_TIMEOUT*3 seconds,
	        // 360000 ms with the default of 120.
	        int readTimeout = url.indexOf("pauseService") > -1 ? 5*1000 :  (READ_TIMEOUT*1000*3);
	        try {
		        if("GET".equalsIgnoreCase(method)){
		        	String response = MonitorHttpClients.get(url, proxyHeader,5*1000,readTimeout);
	        		pw.println(response);
		        }else{
		        	printStr(exchange, url, proxyHeader, pw);
		        }
	        }catch(IOException e1){
	        	// A failed pauseService call unregisters the RPC and the monitor entry for the
	        	// url's host, so the node is paused without its own answer.
	        	if(url.indexOf("pauseService") > -1){
	        		try {
	        			ZkManagerService.doUnRegisterRpc();
						ZkManagerService.doUnRegisterMonitor(new URL(url).getHost());
						pw.println("The target server is invoker error,and force pause server success!");
					} catch (Exception e2) {
						pw.println("force Pause server exception:" + e2.getMessage());
					}
	        	}else{
	        		pw.println("monitor proxy exception:" + e1.getMessage());
	        	}
	        }catch (Exception e) {
	        	pw.println("monitor proxy exception:" + e.getMessage());
			}
	        pw.flush();
	        // The target's reply, or the error text, is copied into the page buffer and the method
	        // returns before the fallback prompt.
	        out.println(sw.toString());
	        return;
        }

        out.println("What do you want to do?");
    }
    
    /**
     * The proxy header opens a node's monitor0 pages, so only the cluster's registered nodes are targets.
     */
    private static boolean isClusterNode(String url) {
        try {
            String host = new URL(url).getHost();
            for (NodeInfo node : ClusterNodeUtils.getSortedNodeInfos()) {
                // A host matches when it equals either the node's ip or its host ip.
                if (host.equals(node.getIp()) || host.equals(node.getHostIp())) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            // no host to match
        }
        return false;
    }

    private void printStr(HttpExchange exchange, String url, HashMap<String, String> proxyHeader, PrintWriter pw) {
    	Map<String, java.util.List<String>> headers = exchange.getRequestHeaders();
        Map<String, String> map = new HashMap<>();
        for(Map.Entry<String, java.util.List<String>> entry : headers.entrySet()){
        	java.util.List<String> lv = entry.getValue();
        	if(lv != null)
        		map.put(entry.getKey(), lv.get(0));
        }
    	
    	try {
    		InputStream in = exchange.getRequestBody();
    		// The request body is read fully as UTF-8 and posted as JSON with a 30000 ms connect
    		// timeout; errors are only logged, leaving the page without a reply.
    		Reader r = new InputStreamReader(in, "UTF-8");
            String requestBody = CharStreams.toString(r);
			String response = HttpClients.postjson(url, proxyHeader,requestBody, 30000,(READ_TIMEOUT*1000*3));
			response = cleanXSSResponse(response);
			pw.println(response);
		} catch (Exception e) {
			logger.error("monitor proxy exception", e);
		}
	}
}
