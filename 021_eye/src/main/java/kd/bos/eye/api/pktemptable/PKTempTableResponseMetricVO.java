/*
 * Per-node view of the temp table pool for the monitor page: four pool counts and four cost
 * histograms, built from a PKTempTableMXBean by ofMXBean. It has getters and no setters. The
 * handler serializes it to JSON and, in cluster mode, reads it back with Jackson from other nodes'
 * responses.
 */
package kd.bos.eye.api.pktemptable;

import kd.bos.db.pktemptable.metric.PKTempTableMXBean;

public class PKTempTableResponseMetricVO {
  private String instanceId;
  private long readyTableSize;
  private long usingTableSize;
  private long dropTableSize;
  private long reuseTableSize;
  private PKTempTableResponseHistogramVO getTable;
  private PKTempTableResponseHistogramVO createTable;
  private PKTempTableResponseHistogramVO dropTable;
  private PKTempTableResponseHistogramVO truncateTable;

  /**
   * The four counts are read once, at call time. dropTableSize and reuseTableSize take the
   * MXBean's to-drop and to-reuse counts. Each cost metric is converted through
   * PKTempTableResponseHistogramVO.of.
   */
  public static PKTempTableResponseMetricVO ofMXBean(String instanceId, PKTempTableMXBean mxBean) {
    PKTempTableResponseMetricVO vo = new PKTempTableResponseMetricVO();
    vo.instanceId = instanceId;
    vo.readyTableSize = mxBean.getReadyTableSize();
    vo.usingTableSize = mxBean.getUsingTableSize();
    vo.dropTableSize = mxBean.getToDropTableSize();
    vo.reuseTableSize = mxBean.getToReuseTableSize();
    vo.getTable = PKTempTableResponseHistogramVO.of(mxBean.getGetTableCost());
    vo.createTable = PKTempTableResponseHistogramVO.of(mxBean.getCreateTableCost());
    vo.dropTable = PKTempTableResponseHistogramVO.of(mxBean.getDropTableCost());
    vo.truncateTable = PKTempTableResponseHistogramVO.of(mxBean.getTruncateTableCost());
    return vo;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public long getReadyTableSize() {
    return readyTableSize;
  }

  public long getUsingTableSize() {
    return usingTableSize;
  }

  public long getDropTableSize() {
    return dropTableSize;
  }

  public long getReuseTableSize() {
    return reuseTableSize;
  }

  public PKTempTableResponseHistogramVO getGetTable() {
    return getTable;
  }

  public PKTempTableResponseHistogramVO getCreateTable() {
    return createTable;
  }

  public PKTempTableResponseHistogramVO getDropTable() {
    return dropTable;
  }

  public PKTempTableResponseHistogramVO getTruncateTable() {
    return truncateTable;
  }

}
