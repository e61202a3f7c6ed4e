/*
 * Builds the node's health indicator registry once, when the class is initialized, and keeps its
 * settings updated. The constructor first registers indicators from the service health
 * configuration, then Indicator implementations found by ServiceLoader, skipping ones that do not
 * suit this node type. Only after that does it apply settings, because settings are matched to
 * indicators by name. Settings come either from system properties named health.indicator.<name>
 * (when health.indicator.loadfrommc is true) or from ZooKeeper. parseConfig copies JSON values
 * into each indicator's config object by field name.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.UnsupportedDataTypeException;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorConfig;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;
import kd.bos.zk.ZKFactory;

public class IndicatorChainImpl implements IndicatorChain {
    /**
     * Keyed by indicator name; a later registration with the same name replaces the earlier one.
     */
    private Map<String, Indicator> indicators = new ConcurrentHashMap<>(2);

    private static final String SERVICE_HEALTH_INDICATORS = "service.health.indicators";

    /**
     * Must stay above chain: static initializers run in textual order, so the logger already
     * exists while the constructor loads indicators.
     */
    private static Log log = LogFactory.getLog(IndicatorChain.class);

    /**
     * Created eagerly when the class is initialized, so loading and config subscription happen
     * before first use.
     */
    private static IndicatorChain chain = new IndicatorChainImpl();

    protected static IndicatorChain getInstance() {
        return chain;
    }

    private void initConfigFromMonitor() {
        String hosts = SystemProperties.getWithEnv("configUrl");
        // Path is the root for the configured hosts, then the cluster name, then the monitor
        // indicator folder; each key is an indicator name with a JSON value.
        String indicatorBasePath = ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/config/indicator";

        ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(hosts, indicatorBasePath);
        Map<String, String> appidConfigures = zkconfig.toMap();

        // Applies current values. Names with no registered indicator, or whose indicator is not
        // configurable, are ignored.
        appidConfigures.forEach((indicatorName, v) -> {
            Indicator indicator = indicators.get(indicatorName);
            if (v != null && indicator instanceof IndicatorConfigurable) {
                IndicatorConfigurable ivc = (IndicatorConfigurable) indicator;
                parseConfig(v, ivc);
            }
        });
        // Reapplies changed values the same way; a null value leaves the previous settings in
        // place.
        zkconfig.addConfigurationChangeListener((indicatorName, v) -> {
            Indicator indicator = indicators.get(indicatorName);
            if (v != null && indicator instanceof IndicatorConfigurable) {
                IndicatorConfigurable ivc = (IndicatorConfigurable) indicator;
                parseConfig((String) v, ivc);
            }
        });
    }


    private IndicatorChainImpl() {
        loadIndicator();
    }

    private void loadIndicator() {

        try {
            ServiceHealthIndicatorConfig config = ServiceHealthIndicatorConfig.get();
            if (config != null) {
                List<ServiceHealthIndicatorDef> defs = config.getItems();
                defs.forEach(v -> {
                    ConfigurationIndicator cofigIndicator = new ConfigurationIndicator(v);
                    cofigIndicator.init();
                    registeIndicator(cofigIndicator.getName(), cofigIndicator);
                });
            }
            ServiceLoader<Indicator> loader = ServiceLoader.load(Indicator.class);
            Iterator<Indicator> iterator = loader.iterator();
            // A manual loop, so that a provider failing to load (ServiceLoader reports this as an
            // Error) is logged and the remaining providers still load.
            while (true) {
                try {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Indicator indicator = iterator.next();
                    registeIndicator(indicator.getName(), indicator);
                } catch (Exception | Error e) {
                    log.warn("has not indicator ", e);
                }
            }

            // Runs after all registrations because both config paths look indicators up by name.
            if (Boolean.getBoolean("health.indicator.loadfrommc")) {
                initIndicators();
            } else {
                initConfigFromMonitor();
            }
        } catch (Exception e) {
            // Indicators registered before the failure stay registered.
            log.error("load indicator exception", e);
        }

    }

    /**
     * Applies health.indicator.<name> from system properties to each configurable indicator, then
     * observes that key. The listener ignores the value it receives and re-reads the system
     * property.
     */
    private void initIndicators() {
        indicators.forEach((key, indicator) -> {
            if (indicator instanceof IndicatorConfigurable) {

                IndicatorConfigurable ivc = (IndicatorConfigurable) indicator;
                String name = ivc.getName();
                String configName = getConfigName(name);
                parseConfig(getConfigValue(configName), ivc);
                ConfigurationUtil.observeChange(configName, new ConfigurationChangeListener() {
                    @Override
                    public void onChange(Object key, Object newValue) {
                        parseConfig(getConfigValue(configName), ivc);
                    }
                });
            }
        });
    }

    private String getConfigValue(String configName) {
        String value = System.getProperty(configName);
        return value;
    }

    /**
     * A null value is a no-op. Otherwise the raw JSON is saved as the health.indicator.<name>
     * property, and each key matching a field declared on the config class or its direct
     * superclass is written into that field. Missing keys and empty strings leave the field
     * unchanged. Example: {"normalGcBefore":"45000"} sets that int field to 45000.
     */
    private void parseConfig(String configValue, IndicatorConfigurable ivc) {
        if (configValue == null) {
            return;
        }
        System.setProperty(getConfigName(ivc.getName()), configValue);

        try {
            Map<String, String> params = (Map<String, String>) JSONUtils.cast(configValue, Map.class);
            IndicatorItemConfig itemconfig = ivc.getIndicatorConfig();
            Field[] fields = itemconfig.getClass().getDeclaredFields();
            Set<Field> fset = new HashSet<>(4);
            for (Field field : fields) {
                fset.add(field);
            }
            Class<?> superClass = itemconfig.getClass().getSuperclass();
            if (superClass != null) {
                fields = superClass.getDeclaredFields();
                for (Field field : fields) {
                    fset.add(field);
                }
            }

            for (Field field : fset) {
                String fieldName = field.getName();
                Object fieldObj = params.get(fieldName);
                // String values are converted to the field's type; other non-null JSON values are
                // assigned as they are and must already fit the field.
                if (fieldObj instanceof String) {
                    String fieldValue = (String) fieldObj;
                    if (fieldValue != null && fieldValue.length() > 0) {
                        Class<?> fieldType = field.getType();
                        field.setAccessible(true);
                        field.set(itemconfig, getObject(fieldType, fieldValue));
                    }
                } else if (fieldObj != null) {
                    field.setAccessible(true);
                    field.set(itemconfig, fieldObj);
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalAccessException e) {
            log.error("parseConfig params error ", e);
        }
    }

    /**
     * Handles int, boolean, String and double fields only. Boolean.parseBoolean yields false for
     * anything but "true", ignoring case.
     */
    private Object getObject(Class<?> fieldType, String fieldValue) throws UnsupportedDataTypeException {

        if (fieldType == int.class) {
            return Integer.parseInt(fieldValue);
        }

        if (fieldType == boolean.class) {
            return Boolean.parseBoolean(fieldValue);
        }

        if (fieldType == String.class) {
            return fieldValue;
        }

        if (fieldType == double.class) {
            return Double.parseDouble(fieldValue);
        }

        throw new UnsupportedDataTypeException(fieldType.getName());
    }

    private String getConfigName(String name) {
        return "health.indicator." + name;
    }

    /**
     * Combined web-and-service nodes take every indicator. Otherwise, web nodes skip service-only
     * indicators and other nodes skip web-only ones. Accepted names are prepended to
     * service.health.indicators, so registering oom then fullgc gives "fullgc,oom,", and a
     * repeated name appears twice.
     */
    private void registeIndicator(String name, Indicator indicator) {
        boolean isNeededIndicator;
        if (Instance.isWebMserviceInOne()) {
            isNeededIndicator = true;
        } else if ((WebPortUtil.isWebNode() && indicator.isOnlyMservice())
                || (!WebPortUtil.isWebNode() && indicator.isOnlyWeb())) {
            isNeededIndicator = false;
        } else {
            isNeededIndicator = true;
        }

        if (isNeededIndicator) {
            indicators.put(name, indicator);
            System.setProperty(SERVICE_HEALTH_INDICATORS, name + "," + System.getProperty(SERVICE_HEALTH_INDICATORS, ""));
        }
    }

    @Override
    public Map<String, Indicator> getIndicators() {
        // A read-only view backed by the live map.
        return Collections.unmodifiableMap(indicators);
    }


    @Override
    public void touch() {
        // Disabled indicators are skipped, and an exception from one indicator is logged so the
        // rest still run.
        for (Map.Entry<String, Indicator> entry : indicators.entrySet()) {
            try {
                Indicator indicator = entry.getValue();
                if (!indicator.isEnable()) {
                    continue;
                }
                indicator.touch();
            } catch (Exception e) {
                log.error("touch indicator exception", e);
            }
        }
    }
}
