/*
 * Serves the speed test page at /monitor0/speedtest. The page holds a form whose action is the
 * request's proxyurl parameter and a hidden "url" field pointing back to this handler with
 * begintest=true. When a request carries begintest=true, it runs SpeedTestExecuter.test() inside
 * the request, which can block for up to about 6 seconds. It then adds a table with one row per
 * test. The title shows the node's IP and the instance id. getHandler returns a new handler bound
 * to the same path.
 */
package kd.bos.monitor.testspeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.httpserver.MonitorExtendedHandlerHolder;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.resource.Resources;

public class SpeedTestHandler extends InnerHandler implements MonitorExtendedHandlerHolder {
	
	private static final String TR = "<tr>";
	private static final String TR_SUF = "</tr>";
	
	private static final String TH = "<th>";
	private static final String TH_SUF = "</th>";
	
	private static final String TD = "<td>";
	private static final String TD_SUF = "</td>";
	
	public SpeedTestHandler(String context) {
		super(context);
	}
	
	public SpeedTestHandler() {
		super("/monitor0/speedtest");
	}

	@Override
	public String[] getPaths() {
		return new String[] {"/monitor0/speedtest"};
	}

	@Override
	public HttpHandler getHandler() {
		return new SpeedTestHandler("/monitor0/speedtest");
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String,String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		// The handler's own URL, used below as the base of the hidden field that requests the test
		// run.
		String uri = super.getInnerHandlerUrl();
        String proxyurl = params.get("proxyurl");
        String ip = MonitorConfig.getNodeInfo().getIp();
        String title = Resources.getString("测速", "SpeedTestHandler_0", "bos-monitor", new Object[0]) +"(" + ip + "/" + Instance.getInstanceId()+ ")";
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>")
			.append(title)
			.append("</title></head><center><h1>")
			.append(title).append("</h1></center><center><h2></h2></center>");
        sb.append("<center>");
        // proxyurl comes from the query string and is escaped before being put into the quoted
        // attribute; when it is absent, escapeHtml returns null and StringBuilder appends the text
        // "null".
        sb.append("<form action='").append(escapeHtml(proxyurl)).append("' method=\"get\" onsubmit=\"").append("testspeed").append("\">");
        sb.append("<div>").append(TR);
        sb.append("<br>");
        sb.append("<input type=\"submit\" value=\"").append(Resources.getString("开始测速", "SpeedTestHandler_1", "bos-monitor", new Object[0])).append("\"/>");
        sb.append("<input type=\"hidden\" id=\"url\" name=\"url\" value='").append(uri).append("?begintest=true'").append("/>");
        sb.append(TR_SUF).append("</div>").append("</form>");
        sb.append("<br>");
        // Only the exact value "true" starts the tests; any other value or no parameter renders
        // the form alone.
        if("true".equals(params.get("begintest"))) {
        	List<TestResultInfo> rs = SpeedTestExecuter.test();
			// 耗时表格
			sb.append("<table border=\"0\" cellpadding=\"10\"> ");
			sb.append(TR);
			sb.append(TH).append(Resources.getString("测试项", "SpeedTestHandler_2", "bos-monitor", new Object[0])).append(TH_SUF);
			sb.append(TH).append(Resources.getString("时间", "SpeedTestHandler_3", "bos-monitor", new Object[0])).append(TH_SUF);
			sb.append(TH).append(Resources.getString("描述", "SpeedTestHandler_4", "bos-monitor", new Object[0])).append(TH_SUF);
			sb.append(TR_SUF);
			rs.forEach(v -> {
				sb.append(TR);
				sb.append(TD).append(v.getName()).append(TD_SUF);
				// A time of -1 (test unfinished when the wait ended) shows as " > 6000 ms"; a test
				// that threw has time 0 and shows "0ms", with the exception in its description.
				sb.append(TD).append(v.getTimestap() >= 0 ? (v.getTimestap() + "ms"): " > 6000 ms").append(TD_SUF);
				sb.append(TD).append(v.getDes()).append(TD_SUF);
				sb.append(TR_SUF);
			});
			sb.append("</table>");
        }
        sb.append("</center>");
		
        //返回结果
        writeHtml(sb.toString(), exchange);
	}

	// 对请求参数做HTML转义，null原样返回
	private static String escapeHtml(String s) {
		// Null goes back unchanged, so the caller's append writes "null".
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		// Single pass over the input, so "&" in the output is never escaped a second time; "a<b'"
		// becomes "a&lt;b&#39;".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

}
