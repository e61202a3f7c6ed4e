/*
 * A read-only view of a filter's configured name and init parameters, handed to KFilter.init.
 */
package kd.bos.service.web.filter;

import java.util.Enumeration;

/**
 * The name and init-param values of a filter in kfilter.xml.
 */
public interface KFilterParam {

	String getFilterName();

	String getInitParameter(String name);

	Enumeration<String> getInitParameterNames();
}
