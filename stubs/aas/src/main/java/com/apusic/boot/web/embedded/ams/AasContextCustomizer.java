package com.apusic.boot.web.embedded.ams;

import com.apusic.ams.Context;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): a callback that customizes the
 * application's context before it starts.
 */
@FunctionalInterface
public interface AasContextCustomizer {

	void customize(Context context);
}
