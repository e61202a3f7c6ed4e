/*
 * Links the activated Filter extensions into one FilterChain that ends in a no-op.
 */
package kd.bos.mservice.auth.intercept;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.Filter;
import kd.bos.mservice.auth.api.FilterChain;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

/**
 * 
 * 过滤器
 *
 */
public class CommonFilter {

	public static FilterChain buildFilterChain(Map<String, String> parameter,String group) {
		FilterChain last = emptyFilterChain();
		List<Filter> filters = SdkExtensionFactory.getExtensionFacotry(Filter.class).getActivateExtension(parameter, group);
		// When there are no extensions, the result is just the empty chain.
		if(filters != null) {
			// Wrapping from the last filter back to the first keeps list order as run order. For
			// [A, B], the result runs A with a chain that runs B, and B's next step is the empty
			// chain.
			for(int i = filters.size() - 1; i >=0 ; i--) {
				Filter filter = filters.get(i);
				FilterChain next = last;
				last = authContext -> filter.doFilter(authContext, next);
			}
		}
		return last;
	}

	private static FilterChain emptyFilterChain() {

		return authContext -> {
		};


	}


}
