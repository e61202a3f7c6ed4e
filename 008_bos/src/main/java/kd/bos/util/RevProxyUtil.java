/*
 * Works out the tenant code for an HTTP request that arrives through a reverse proxy and builds
 * the tenant's base URL. It also offers small string helpers for trailing slashes and query
 * separators. getTenantCode picks its source from the tenant.code.type system property: a fixed
 * property, a request header, the context path, or one label of the server name cut out by
 * getStringFromDominByindex. getTenantId and getURLContextPath both start from getTenantCode, and
 * the URL builder puts the code in place of the {tenantCode} placeholder in the configured domain.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

import kd.bos.tenant.enums.TenantConfigTypeEnum;

public final class RevProxyUtil {

    /**
     * Request header carrying the client-facing domain; in getURLContextPath it takes priority
     * over the domain.contextUrl property.
     */
    private final static String CLIENT_DOMAIN = "clientDomain";

    public static final String VAR_TENANTALIAS = "tenantAlias";

    public static final String VAR_HTTPS = "https";

    public static final String VAR_INTERNETSITE = "InternetSite";

    public static final String DOMAINTENANTCODE = "domain.tenantCode";

    public static final String SPREAD_FLAG_OF_DOMAIN = ".";

    public static final String TENANT_CODE_TYPE_KEY = "tenant.code.type";
    // 域名地址
    public static final String DOMAINURL = "domain.contextUrl";
    // 旧版图片服务器配置键
    public static final String OLD_IMAGEFILESERVER = "fileserver";
    // 新版图片服务器配置键
    public static final String ATTACHMENTFILESERVER = "attachment.fileserver";
    // 图片服务器地址
    public static final String IMAGEFILESERVER = "image.fileserver";
    
    /**
     * Placeholder in the domain template that getURLContextPath replaces with the tenant code.
     */
    private static final String TENANTCODE_PAYLOAD = "{tenantCode}";

    public static String getTenantCode(HttpServletRequest request) {
        // Stays empty for any config type that the switch does not handle.
        String tenantCode = "";
        String configue = System.getProperty(TENANT_CODE_TYPE_KEY);
        TenantConfigTypeEnum configType = TenantConfigTypeEnum.getTenantConfigTypeByString(configue);
        switch (configType) {
            // 从配置项获取
            case config:
                tenantCode = System.getProperty(DOMAINTENANTCODE);
                break;
            // 请求header获取
            case header:
                tenantCode = request.getHeader(VAR_TENANTALIAS);
                break;
            // 请求context获取
            case context:
                // The servlet context path keeps its leading slash, for example "/t1", and is
                // returned as it is.
                tenantCode = request.getContextPath();
                break;
            // 从域名获取
            case subdomain:
                String domainName = request.getServerName();
                // subdomain takes the third label from the right and domain takes the second. For
                // "t1.example.com" these give "t1" and "example".
                tenantCode = getStringFromDominByindex(domainName, 2);
                break;
            case domain:
                domainName = request.getServerName();
                tenantCode = getStringFromDominByindex(domainName, 1);
                break;
            default:
                break;
        }
        return tenantCode;
    }

    /**
     * 根据域名和下标位置获取多层域名中的字符串
     * 
     * @param domain 域名
     * @param position 从右往左数的层级下标
     * @return 对应层级的字符串，取不到时返回空串
     */
    private static  String getStringFromDominByindex(String domain, int position) {
        // Each pass cuts the last label off lastString with getLastString. On the pass where i
        // equals position, getLastValue reads the last label of the string as it was before that
        // cut. Trace for "a.b.example.com" with position 2: "a.b.example", then "a.b", then on
        // pass 2 getLastValue("a.b") gives "b". A name with fewer labels keeps returning its
        // leftmost label, so "example.com" at position 2 gives "example". An empty piece, as
        // produced from ".com", ends with an empty result.
        String returnValue = "";
        if (domain != null && position >= 0) {
            String lastString = domain;
            for (int i = 0; i <= position; i++) {
                String tempValue = getLastString(lastString);
                if (!StringUtils.isNotEmpty(tempValue)) {
                    return returnValue;
                } else{
                    if (i == position) {
                        returnValue = getLastValue(lastString);
                    } 
                    lastString = tempValue;
                }
            }
        }
        return returnValue;
    }

    /**
     * 获取字符串中最后一个【.】之后的字符串
     * 
     * @param domain 域名
     * @return 最后一个【.】之后的字符串，没有【.】时返回原值
     */
    private static String getLastValue(String domain) {
        // A trailing dot yields an empty string, so "example." gives "".
        String lastString = domain;
        if (domain != null) {
            int lastIndex = domain.lastIndexOf(SPREAD_FLAG_OF_DOMAIN);
            if ( -1 != lastIndex) {
                lastString = domain.substring(lastIndex + 1, domain.length());
            }
        }
        return lastString;
    }

    /**
     * 获取字符串中最后一个【.】之前的字符串
     * 
     * @param domain 域名
     * @return 最后一个【.】之前的字符串，没有【.】时返回原值
     */
    private static String getLastString(String domain) {
        // A leading dot yields an empty string, which getStringFromDominByindex treats as the end
        // of the name: ".com" gives "".
        String lastString = domain;
        if (domain != null) {
            int lastIndex = domain.lastIndexOf(SPREAD_FLAG_OF_DOMAIN);
            if ( -1 != lastIndex) {
                lastString = domain.substring(0, lastIndex);
            }
        }
        return lastString;

    }

    private static boolean isDomainName(String domainName) {
        boolean isDomain = false;
        if (StringUtils.isNotEmpty(domainName)) {
            if (domainName.lastIndexOf(SPREAD_FLAG_OF_DOMAIN) != domainName.indexOf(SPREAD_FLAG_OF_DOMAIN)) {
                String newDomain = domainName.replace(SPREAD_FLAG_OF_DOMAIN, "");
                if (!StringUtils.isNumericString(newDomain)) {
                    isDomain = true;
                }
            }
        }
        return isDomain;
    }

    
    public static String getTenantId(HttpServletRequest request) {
        // getTenantIdByCode returns its argument, so the id is the same as the tenant code.
        return getTenantIdByCode(getTenantCode(request));
    }
    
    private static String getTenantIdByCode(String tenantCode) {
        return tenantCode;
    }
    
    public static String getURLContextPath(HttpServletRequest request) {
        request.getContextPath();
        String tenantAlias = getTenantCode(request);
        // The header takes priority; the system property is used only when the header is missing
        // or empty.
        String domainUrl = request.getHeader(CLIENT_DOMAIN);
        if(StringUtils.isEmpty(domainUrl)) {
            domainUrl = System.getProperty(DOMAINURL);
        }
            
        if(StringUtils.isNotEmpty(domainUrl) && domainUrl.contains(TENANTCODE_PAYLOAD)) {
            domainUrl = domainUrl.replace(TENANTCODE_PAYLOAD, tenantAlias == null ? "" : tenantAlias);
        }
        if(StringUtils.isNotEmpty(domainUrl)) {
            domainUrl = addSlash(domainUrl);
        }
        // When neither source supplies a domain, the null or empty value comes back unchanged.
        return domainUrl;
    }

    public static String addSlash(String domainConfig) {
        // Trims surrounding whitespace and appends "/" unless the value already ends with one. For
        // example, " x.com " becomes "x.com/" and "x.com//" stays as it is. Null passes through.
        String returnString = domainConfig;
        if (domainConfig != null) {
            if (!domainConfig.trim().endsWith("/")) {
                returnString = domainConfig.trim() + "/";
            } else {
                returnString = domainConfig.trim();
            }
        }
        return returnString;
    }

    public static String removeSlash(String domainConfig) {
        String returnString = domainConfig;
        if (domainConfig != null) {
            if (domainConfig.trim().endsWith("/")) {
                // Removes only the last slash after trimming, so "x.com//" becomes "x.com/".
                returnString = domainConfig.trim().substring(0, domainConfig.trim().lastIndexOf("/"));
            } else {
                returnString = domainConfig.trim();
            }
        }
        return returnString;
    }
    
    /**
     * 收集http访问参数参数的标志字符串
     * <pre>
     *   例如
     *         http://www.baidu.com/hi
     *        返回  ?
     *        
     *        http://www.baidu.com/hi?abc=123
     *        返回  &
     * </pre>
     * @param httpurl 访问地址
     * @return 参数连接符，地址为空时返回空串
     */
    public static String getHttpParamCollectFlag(String httpurl) {
        String returnValue = "";
        if (StringUtils.isNotEmpty(httpurl)) {
            if(httpurl.contains("?")) {
                returnValue = "&";
            } else {
                returnValue = "?";
            }
        }
        return returnValue;
    }
}
