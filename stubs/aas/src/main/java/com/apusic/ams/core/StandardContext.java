package com.apusic.ams.core;

import com.apusic.ams.Context;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): a context added beside the
 * application's, a Tomcat embed 9 StandardContext.
 */
public class StandardContext extends org.apache.catalina.core.StandardContext implements Context {
}
