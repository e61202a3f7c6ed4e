/*
 * Query contract for armor metrics, filtered by an ArmorCondition: two methods return time series
 * for charts, and three return single aggregate values.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;

public interface IQueryEsDao {


    List<AverageRt> queryAvgRt(ArmorCondition condition);

    List<Throughput> queryThroughput(ArmorCondition armorCondition);

    /**
     * IAromrDataImpl rounds the returned Double directly, so a null result causes a
     * NullPointerException there.
     */
    Double queryTotalRequest(ArmorCondition armorCondition);

    Double queryAvgRtVal(ArmorCondition armorCondition);

    Double queryThroughputVal(ArmorCondition armorCondition);

}
