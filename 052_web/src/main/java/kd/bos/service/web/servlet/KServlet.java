/*
 * service receives the request and response and writes the answer itself, with no chain to pass
 * the request on.
 */
package kd.bos.service.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet named in kfilter.xml; KDCommonFilter ends the chain with it when its url matches.
 */
public interface KServlet {

	void service(ServletRequest request, ServletResponse response) throws IOException, ServletException;
}
