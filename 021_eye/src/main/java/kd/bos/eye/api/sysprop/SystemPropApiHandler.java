/*
 * Lists JVM system properties as key/value entries over HTTP in one of two modes, chosen on each
 * request by monitor.properties.strict.enable. Strict mode shows only a whitelist: the built-in
 * defaults plus monitor.properties.strict.show, minus monitor.properties.strict.notshow. Otherwise
 * every property is shown except a blacklist built from DEFAULT_ALWAYS_NOT_SHOW plus
 * monitor.properties.always.notshow. Both modes then apply an optional case-insensitive "filter"
 * to the key or the value. handle0 may further narrow the result by a "properties" name list.
 */
package kd.bos.eye.api.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * java启动参数列表契约应用服务
 */
public class SystemPropApiHandler extends AbstractHttpHandler {

    /**
     * 白名单匹配的配置总开关
     */
    private static final String STRICT_ENABLE_CONFIG = "monitor.properties.strict.enable";
    /**
     * JVM参数指定展示的fields名称
     */
    private static final String STRICT_SHOW = "monitor.properties.strict.show";
    /**
     * JVM参数指定不展示的fields名称
     */
    private static final String STRICT_NOT_SHOW = "monitor.properties.strict.notshow";

    /**
     * 默认展示字段
     */
    private static final String DEFAULT_STRICT_SHOW = "appIds,registedAppIds,appIdsFromAppStore,appSplit,appName,configAppName,JVM_OPTS,WEB_OPTS,clusterName,BIZLIBS,BOSLIBS,lightweightdeploy,APPSTORE_URL";

    /**
     * 默认不展示字段
     */
    private static final String DEFAULT_ALWAYS_NOT_SHOW = "monitor.password,kd.bos.encrypt.encryptKey,kd.bos.encrypt.encryptIvKey,kd.bos.encrypt.keyLength,spring.cloud.nacos.password,";
    /**
     * The value of this property is appended to DEFAULT_ALWAYS_NOT_SHOW. That default ends with a
     * comma, so the appended names split into separate entries.
     */
    private static final String ALWAYS_NOT_SHOW = "monitor.properties.always.notshow";

    private static final Log logger = LogFactory.getLog(SystemPropApiHandler.class);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        Map<String, Object> response = new HashMap<>(4);

        Properties ps = System.getProperties();
        try {
            String filter = params.get("filter");
            List<KeyValueEntity> properties = isStrictEnable(ps) ?
                    getStrictAllProperties(ps, filter) :
                    getNotStrictAllProperties(ps, filter);
            String wantToGetStr = params.get("properties");
            if (StringUtils.isNotEmpty(wantToGetStr)) {
                // Names may be separated by comma or semicolon: "a;b,c" yields a, b and c.
                String[] wantToGetProArr = wantToGetStr.split(",|;");
                // Keeps an entry when KeyValueEntity.containsKey matches any of the requested
                // names.
                properties = properties.stream()
                        .filter(keyValueEntity -> Arrays.stream(wantToGetProArr).anyMatch(keyValueEntity::containsKey))
                        .collect(Collectors.toList());
            }
            response.put("code", 0);
            response.put("data", properties);
            response.put("msg", "success");
        } catch (Exception e) {
            // On failure data is an empty string rather than a list, so callers must check code
            // before reading data.
            response.put("code", -1);
            response.put("data", "");
            response.put("msg", e);
            logger.error(e);
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    /**
     * An empty or null value never matches, so such a property can pass the filter only through
     * its key. Filter "port" matches key "EYE_HTTP_PORT" regardless of case.
     */
    private static boolean matchIgnoreCase(String str, String word) {
        if (StringUtils.isEmpty(str))
            return false;
        return str.toLowerCase().contains(word.toLowerCase());
    }

    /**
     * Strict mode is on only when the value parses as "true", ignoring case; an unset property
     * means non-strict.
     */
    private boolean isStrictEnable(Properties properties) {
        return Boolean.parseBoolean(
                properties.getProperty(STRICT_ENABLE_CONFIG, "false"));
    }

    /**
     * With the property unset, "".split(",") yields one empty string, so the list holds [""]
     * rather than being empty.
     */
    private List<String> getStrictShowList(Properties properties) {
        String strictShowString = properties.getProperty(STRICT_SHOW, "");
        String[] strictShowArray = strictShowString.split(",");
        ArrayList<String> strictShowList = new ArrayList<>(strictShowArray.length);
        Collections.addAll(strictShowList, strictShowArray);
        return strictShowList;
    }

    private List<String> getStrictNotShowList(Properties properties) {
        String strictNotShowString = properties.getProperty(STRICT_NOT_SHOW, "");
        String[] strictNotShowArray = strictNotShowString.split(",");
        ArrayList<String> strictNotShowList = new ArrayList<>(strictNotShowArray.length);
        Collections.addAll(strictNotShowList, strictNotShowArray);
        return strictNotShowList;
    }

    /**
     * A fresh list is built on each call, so getStrictAllProperties can add to it and remove from
     * it without touching the constant.
     */
    private List<String> getDefaultShowList() {
        String[] defaultShowArray = DEFAULT_STRICT_SHOW.split(",");
        ArrayList<String> defaultShowList = new ArrayList<>(defaultShowArray.length);
        Collections.addAll(defaultShowList, defaultShowArray);
        return defaultShowList;
    }

    /**
     * 获取未开启参数白名单情况下的启动参数
     */
    private List<KeyValueEntity> getNotStrictAllProperties(Properties properties, String filter) {
        List<KeyValueEntity> allProperties = new ArrayList<>(properties.size());
        // stringPropertyNames returns a copy of the names, so clearing a property inside the loop
        // does not disturb the iteration.
        for (String key : properties.stringPropertyNames()) {
            // 清除值为null的系统属性
            if (StringUtils.isNull(System.getProperty(key))) {
                logger.error("SYS_PROPS: key = " + key + ", value = null");
                try {
                    // A failure to clear is swallowed, and the key is still checked against the
                    // blacklist and filter below.
                    System.clearProperty(key);
                } catch (Exception e) {
                }
            }
            // 去掉一些隐私信息字段
            if (isAlwaysNotShow(key) || (filter != null && !matchIgnoreCase(key, filter) &&
                    !matchIgnoreCase(System.getProperty(key), filter))
            ) {
                // 默认不返回监控密码
                continue;
            }

            allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
        }
        return allProperties;
    }

    /**
     * 获取开启参数白名单情况下的启动参数
     */
    private List<KeyValueEntity> getStrictAllProperties(Properties properties, String filter) {
        List<KeyValueEntity> allProperties = new ArrayList<>(properties.size());
        List<String> defaultShowList = getDefaultShowList();
        List<String> strictShowList = getStrictShowList(properties);
        List<String> strictNotShowList = getStrictNotShowList(properties);
        defaultShowList.addAll(strictShowList);
        // The not-show list also removes built-in defaults: strict.show "a,b" with strict.notshow
        // "appName" yields the defaults plus a and b, without appName.
        defaultShowList.removeIf(strictNotShowList::contains);
        for (String key : properties.stringPropertyNames()) {
            // 去掉一些隐私信息字段
            if (!defaultShowList.contains(key) ||
                    (filter != null &&
                            !matchIgnoreCase(key, filter) &&
                            !matchIgnoreCase(System.getProperty(key), filter))) {
                continue;
            }
            allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
        }
        return allProperties;
    }

    private boolean isAlwaysNotShow(String key) {
        // The blacklist is rebuilt for every key, so a change to monitor.properties.always.notshow
        // applies from the next key checked.
        String alwaysNotShow = DEFAULT_ALWAYS_NOT_SHOW + System.getProperty(ALWAYS_NOT_SHOW);
        String[] alwaysNotShowArr = alwaysNotShow.split(",");
        for (String str : alwaysNotShowArr) {
            // The match is exact and case-sensitive: "monitor.password" is hidden, but
            // "Monitor.Password" is not.
            if (str.equals(key)) {
                return true;
            }
        }
        return false;
    }

}
