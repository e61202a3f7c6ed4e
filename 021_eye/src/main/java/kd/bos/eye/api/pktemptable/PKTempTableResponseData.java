/*
 * Payload of a queryMetric response. configs stays null unless the browser flag was set, and
 * metric holds one entry per node that answered, or only the local one.
 */
package kd.bos.eye.api.pktemptable;

import java.util.List;

public class PKTempTableResponseData {
  private List<PKTempTableConfigVO> configs;
  private List<PKTempTableResponseMetricVO> metric;

  public List<PKTempTableConfigVO> getConfigs() {
    return configs;
  }

  public void setConfigs(List<PKTempTableConfigVO> configs) {
    this.configs = configs;
  }

  public List<PKTempTableResponseMetricVO> getMetric() {
    return metric;
  }

  public void setMetric(List<PKTempTableResponseMetricVO> metric) {
    this.metric = metric;
  }
}
