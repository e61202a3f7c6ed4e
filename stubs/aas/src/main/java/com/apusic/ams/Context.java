package com.apusic.ams;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): a web application context of
 * the embedded server, here a Tomcat embed 9 context.
 */
public interface Context extends org.apache.catalina.Context {
}
