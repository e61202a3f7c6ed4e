/*
 * Reads and writes the web server port through system properties, falling back to environment
 * variables. It also reports whether this JVM is a web node. getWebPort looks in webserver.port,
 * then JETTY_WEB_PORT, then WEB_PORT, and finally uses the caller's default.
 */
package kd.bos.util;

/**
 * Web server port tool, get server port and webserver port, set webserver port env
 */
public class WebPortUtil {
  private static final String WEBPORT = "JETTY_WEB_PORT";

  /**
   * Get Web server port.
   * return server port default if web ports not be detected.
   * @return Web server port.
   */
  public static String getWebPort() {
    return getWebPort(getServerPort());
  }

  /**
   * Get web port.
   * @param defalutValue value returned if no web port is configured
   * @return Web server port default value if web port not detected.
   */
  public static String getWebPort(String defalutValue) {
    String port = getProperty("webserver.port", null);
    // An empty webserver.port moves on to JETTY_WEB_PORT. WEB_PORT is tried only when
    // JETTY_WEB_PORT is absent (null), so an empty JETTY_WEB_PORT is returned as it is.
    if (StringUtils.isEmpty(port)) {
      port = getProperty(WEBPORT, null);
    }
    // 兜底通过WEB_PORT获取端口
    if (port == null) {
      port = getProperty("WEB_PORT", defalutValue);
    }
    return port;
  }

  /**
   * Get server port.
   * @return server port, default value is 8080.
   *
   * <p>e.g.
   * System.getProperty("server.port");
   */
  public static String getServerPort() {
    return getProperty("server.port", "8080");
  }

  /**
   * Set webserver port
   * @param port webserver port
   */
  public static String setWebPort(String port) {
    System.setProperty("webserver.port", port);
    // Writes both names so that either lookup sees the new port. The return value is the previous
    // JETTY_WEB_PORT system property, or null if there was none.
    return System.setProperty(WEBPORT, port);
  }

  /**
   * Set web port if Web port is empty
   * @param port webserver port
   */
  public static void setWebPortIfEmpty(String port) {
    // Passing null as the default makes this check true only when none of the three names is set
    // as a property or an environment variable.
    if (getWebPort(null) == null) {
      setWebPort(port);
    }
  }

  private static String getProperty(String key, String defaultValue) {
    // A system property takes precedence over an environment variable with the same name.
    String value = System.getProperty(key);
    if (value != null) {
        return value;
    }
    value = System.getenv(key);
    if (value != null) {
        return value;
    }
    return defaultValue;
  }

  public static boolean isWebNode() {
    // Boolean.getBoolean reads the system property isWebNode and is true only when its value is
    // "true", ignoring letter case.
    return Boolean.getBoolean("isWebNode");
  }
}
