/*
 * Turns one configured JMX attribute into a health indicator whose thresholds are relative to a
 * configured high-water line. The constructor picks a short name and description from the object
 * and attribute names, and init() must run before any method that divides by highLevel, since
 * unboxing a null Long throws. Each touch() reads the attribute, folds it into a running average
 * and appends that average to a 20-entry queue. getHealthLevel() and getHealthDetail() use only
 * the newest queued average, while canResponse() computes a fresh average without storing it and
 * compares it with a system-property threshold.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.util.JmxUtils;
import kd.bos.util.WebPortUtil;

/**
 * 可配置型指标实现类
 */
public class ConfigurationIndicator implements Indicator, IndicatorConfigurable {

	// 配置实体原类
	private ServiceHealthIndicatorDef healthIndicator;

	// 配置
	private ItemConfig config = new ItemConfig();

	// 指标名称
	private final String name;

	// 描述
	private final String desc;

	// 最高水位线
	private Long highLevel;

	/**
	 * Holds successive running averages, not raw readings; the last entry is the current average
	 * used for the level and the detail text.
	 */
	private final LimitQueue<Double> cacheStatus = new LimitQueue<Double>(20);

	private final static String CPU = "cpu";
	private final static String MEMORY = "memory";
	private final static String ACTIVEREQUESTS = "activeRpcRequests";

	public ConfigurationIndicator(ServiceHealthIndicatorDef healthIndicator) {
		super();
		this.healthIndicator = healthIndicator;
		// The key is objectName.attributeName; the suffix and substring tests below map well-known
		// attributes to the fixed names cpu, memory and activeRpcRequests, and any other attribute
		// uses the whole key as both name and description.
		String key = healthIndicator.getObjectName() + "." + healthIndicator.getAttributeName();
		if (key.endsWith("ProcessCpuLoad")) {
			name = CPU;
			desc = Resources.get("bos-healthmanage", "ConfigurationIndicator_3",
					"CPU使用率，当该指标超过阀值后，该节点比较繁忙或者过载", new Object[0]);
		} else if (key.endsWith("HeapMemoryUsage")) {
			name = MEMORY;
			desc = Resources.get("bos-healthmanage", "ConfigurationIndicator_4",
					"JVM内存使用率，当该指标超过阀值后，该节点比较繁忙或者过载", new Object[0]);
		} else if (key.indexOf("activeRequests") > 0) {
			name = ACTIVEREQUESTS;
			desc = Resources.get("bos-healthmanage", "ConfigurationIndicator_5",
					"RPC线程池使用率，当该指标超过阀值后，该节点比较繁忙或者过载", new Object[0]);
		} else {
			name = key;
			desc = key;
		}
	}

	public void init() {
		highLevel = healthIndicator.getHighlevelline();
	}

	@Override
	public HealthLevel getHealthLevel() {
	    // Null means touch() has not yet run, which is reported as NORMAL.
	    Double avgIndicator = cacheStatus.getLast();
        if (avgIndicator == null) {
            return HealthLevel.NORMAL;
        }
        // The ratio is compared with the percent settings divided by 100; for example an average
        // of 0.85 against a high line of 1 gives 0.85, above 80/100 but within 95/100, so BUSY.
        double percentValue = avgIndicator / this.highLevel;
        if (percentValue <= this.config.normalMaxValue / 100) {
            return HealthLevel.NORMAL;
        }
        if (percentValue <= this.config.busyMaxValue / 100) {
            return HealthLevel.BUSY;
        }
        return HealthLevel.OVERLOAD;
	}

	// 增量计算平均值
	private double getAvgIndicator() {
		// Reads a new sample on each call; the formula treats the last queued value as the mean of
		// the queued count of samples. With 3 entries, a last average of 0.5 and a reading of 0.9,
		// the result is (0.5*3 + 0.9)/4 = 0.6.
		Double indicator = getIndicator();
		int itemsize = cacheStatus.size();
		if (itemsize == 0) {
			return indicator;
		}
		Double preindicators = cacheStatus.getLast();
		double avgval = (preindicators * itemsize + indicator) / (itemsize + 1);
		return avgval;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDesc() {
		return getName() + ":" + desc;
	}

	/**
	 * 获取资源实体类
	 */
	public ServiceHealthIndicatorDef getHealthIndicator() {
		return healthIndicator;
	}

	@Override
	public void touch() {
		cacheStatus.offer(getAvgIndicator());
	}

	// 非同进程部署的webnode上仅限mservice的指标固定取1，其余读取本地jmx
	private Double getIndicator() {
		Object obj = null;
		// On a web node not deployed together with the microservice, an indicator marked
		// only-mservice is pinned to 1 instead of reading JMX. A path, when set, is passed on to
		// pick a part of the attribute value.
		if (WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne() && healthIndicator.isOnlymservice()) {
			obj = "1";
		} else if (healthIndicator.getPath() == null || healthIndicator.getPath().length() == 0) {
			obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName());
		} else {
			obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName(),
					healthIndicator.getPath());
		}
		// A missing attribute counts as 0; a value whose text is not a number makes the Double
		// constructor throw NumberFormatException.
		Double d = new Double(obj == null ? "0" : obj.toString());
		return d;
	}

	@Override
	public boolean canResponse() {
		double avgIndicator = getAvgIndicator();
		// Unlike getHealthLevel(), this works in whole percent: an average of 0.9 against a high
		// line of 1 gives 90, not above the default threshold 95, so it returns true.
		double percentValue = 100.0 * avgIndicator / this.highLevel;
		int healthThreshold = getThreashold(this.healthIndicator);
		if (percentValue > healthThreshold) {
			return false;
		}
		return true;
	}

	// 优先取 service.health.threshold.指标名字，否则取全局 service.health.threshold
	private int getThreashold(ServiceHealthIndicatorDef def) {
		String key = this.name;
		String thresholdKey = "service.health.threshold";
		// A per-indicator property such as service.health.threshold.cpu wins over the global
		// service.health.threshold; a non-numeric value makes parseInt throw.
		String thresholdValue = System.getProperty(thresholdKey + "." + key);
		if (thresholdValue == null) {
			thresholdValue = System.getProperty(thresholdKey, "95");
		}
		return Integer.parseInt(thresholdValue);
	}

	@Override
	public boolean isOnlyMservice() {
		return healthIndicator.isOnlymservice();
	}

	@Override
	public boolean $configEnable() {
		return config.isEnable();
	}

	@Override
	public String getHealthDetail() {
		Double cur = cacheStatus.getLast();
		if (cur == null) {
			cur = 0d;
		}
		// The used value is rounded to two decimals first, and the percent of the high line is
		// computed from that rounded value and rounded to a whole number.
		BigDecimal bg = BigDecimal.valueOf(cur.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal percent = BigDecimal.valueOf(bg.doubleValue() * 100 / this.highLevel).setScale(0, BigDecimal.ROUND_HALF_UP);
		if (MEMORY.equals(this.name)) {
			// 转换为MB
			bg = bg.divide(BigDecimal.valueOf(1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
			return "high: " + this.highLevel / 1024 / 1024 + "MB,used: " + bg + "MB, percent: " + percent + "%";
		}
		return "high: " + this.highLevel + ",used: " + bg + ", percent: " + percent + "%";
	}

    /**
     * Percent bounds for getHealthLevel(); metadata is registered under the same names as the
     * fields, with defaults equal to their initializers.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        private double normalMaxValue = 80;

        private double busyMaxValue = 95;

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();

            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxValue").withDefaultValue(80)
                    .withDisplayLabelName(
                            Resources.get("bos-healthmanage", "ConfigurationIndicator_1", "正常状态最高占比阀值(%)", new Object[0]));
            this.initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);

            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("busyMaxValue").withDefaultValue(95)
                    .withDisplayLabelName(
                            Resources.get("bos-healthmanage", "ConfigurationIndicator_2", "繁忙状态最高占比阀值(%)", new Object[0]));
            this.initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);

        }

    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        Set<String> s = new HashSet<>(2);
        // Indicators named cpu or memory get topthread and activeRpcRequests gets
        // backendthreadstack; other names fall through to an empty set.
        if (CPU.endsWith(this.name)) {
            s.add("topthread");
        } else if (MEMORY.endsWith(this.name)) {
            s.add("topthread");
        } else if (ACTIVEREQUESTS.endsWith(this.name)) {
            s.add("backendthreadstack");
        }
        return s;
    }
}
