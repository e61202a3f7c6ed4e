/*
 * Chooses a trace sampler from configuration and replaces it when the configured type or
 * percentage changes, so each isSampled call goes to whichever sampler is current. The constructor
 * builds the first sampler and then registers two change listeners. A type change rebuilds the
 * sampler from scratch through initSampler. A percentage change rebuilds it only when a percentage
 * sampler is active and the parsed value differs from currentPercent.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置修改后立即生效
 */
public class ConfiguredSampler implements Sampler {

	private final static String TYPE_KEY = "trace.sampler.type";
	private final static String PERCENT_KEY = "trace.sampler.percent";
	private static Logger logger = LoggerFactory.getLogger(ConfiguredSampler.class);

	private Sampler sampler;
	private SamplerProperties sampleProp = new SamplerProperties();
	// 百分比采样率
	private int currentPercent = -1;

	public ConfiguredSampler() {
		initSampler();
		this.initListener();
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {

		// 监听配置修改
		ConfigurationUtil.observeChange(ConfiguredSampler.TYPE_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object oldValue, Object newValue) {
				initSampler();
			}
		});

		ConfigurationUtil.observeChange(ConfiguredSampler.PERCENT_KEY, new ConfigurationChangeListener() {

			@Override
			public void onChange(Object oldValue, Object newValue) {
				percentChanged((String) newValue);
			}

		});
	}

	/**
	 * A null value is ignored. A value that fails to parse is only logged, and the current sampler
	 * stays in place. The rebuild rereads the percent from configuration rather than using str.
	 */
	protected void percentChanged(String str) {
		if (str == null) {
			return;
		}
		if (sampler instanceof PercentageBasedSampler) {
			// 百分比的采样器
			try {
				int percentInt = Integer.parseInt(str.trim());
				if (currentPercent != percentInt) {
					initPercentSampler();
				}
			} catch (Exception ex) {
				logger.warn("ConfiguredSampler.percentChanged error:" + ex.getMessage());
			}

		}

	}

	private void initSampler() {
		String type = SystemProperties.getWithEnv(ConfiguredSampler.TYPE_KEY);
		// Any type other than "percent", including a missing one, falls back to AlwaysSampler.
		if ("percent".equals(type)) {
			// 按比例采样
			initPercentSampler();
		} else {
			sampler = new AlwaysSampler();
		}
	}

	private void initPercentSampler() {
		// 设置采样比例
		int percent = ConfigurationUtil.getInteger(ConfiguredSampler.PERCENT_KEY, 100, true);
		// Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0. A value of 25 then
		// gives a fraction of 0.25.
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		sampleProp.setPercentage(1.0f * percent / 100);
		// Each call builds a new sampler object, but every one of them is handed the same
		// sampleProp instance.
		sampler = new PercentageBasedSampler(sampleProp);
	}

	@Override
	public boolean isSampled(InnerSpan span) {
		return this.sampler.isSampled(span);
	}

}
