/*
 * Returns the application's public address, read straight from a system property on each call,
 * with no default.
 */
package kd.bos.url;

import kd.bos.util.RevProxyUtil;

/**
 * Addresses of this web application.
 */
public class UrlService {

    /**
     * The address users reach this application at, from the setting domain.contextUrl; null when unset.
     */
    public static String getDomainContextUrl() {
        return System.getProperty(RevProxyUtil.DOMAINURL);
    }
}
