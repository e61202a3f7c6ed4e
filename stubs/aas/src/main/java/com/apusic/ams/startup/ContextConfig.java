package com.apusic.ams.startup;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): the listener that configures a
 * context from its web.xml (and the default web.xml set on it), Tomcat embed 9's ContextConfig.
 */
public class ContextConfig extends org.apache.catalina.startup.ContextConfig {
}
