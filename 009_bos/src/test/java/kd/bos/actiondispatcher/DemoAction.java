/*
 * Test actions reached through ActionFilter, each showing one way a method can be called. They
 * take the servlet request and response, take an ApiRequestContext, throw, run under a circuit
 * breaker, or declare parameters the filter cannot supply. The tests read the text and JSON these
 * methods write to check what the filter passed in.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/** The tests' actions (testactions.xml), one per way ActionFilter calls a method. */
public class DemoAction {

	public static class Item {
		public String name;
		public int count;
	}

	public void hello(HttpServletRequest request, HttpServletResponse response) throws IOException {
		RequestContext rc = RequestContext.get();
		// Shows "-" when the thread has no context or no debug info, and "debugId:threadType"
		// otherwise. The route map and the Cookie header follow, so one string reports everything
		// the filter set up.
		String debug = rc == null || rc.getDebugInfo() == null ? "-"
				: rc.getDebugInfo().getDebugId() + ":" + rc.getDebugInfo().getDebugThreadType();
		ActionUtil.writeResponseResult(response,
				"hello " + request.getParameter("name") + " " + debug + " " + CustomRouteMap.getRouteMap() + " "
						+ request.getHeader("Cookie"));
	}

	public void echo(ApiRequestContext context) {
		// A body without a name is answered with the noName error envelope; otherwise the item is
		// echoed back with count raised by one, so 1 comes back as 2.
		Item item = context.getPostData(Item.class);
		if (item.name == null) {
			context.writeError("noName", "name is required");
		} else {
			item.count++;
			context.writeSuccess(item);
		}
	}

	public void fail() {
		throw new KDException(BosErrorCode.apiCommon, "demo failed");
	}

	/** Guarded by the armor circuit breaker (040), as the RPC filters use it. */
	public void guarded() throws Exception {
		Circuitbreaker cb = ExtensionFactory.getExtensionFacotry(Circuitbreaker.class).getExtension("armor", false);
		// ActionFilterTest loads a flow rule of count 0 for this name, so the call is blocked
		// there. try-with-resources closes the breaker entry on every path.
		try (Circuitbreaker c = cb.withName("demo.guarded").begin()) {
			c.call(() -> "ok");
		}
	}

	/** Two parameters that are not request and response: the call fails with no cause. */
	public void mismatch(String a, String b) {
	}
}
