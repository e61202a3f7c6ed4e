/*
 * Decides whether a metrics object is exported. With sharding-query filtering off, everything
 * passes. Otherwise SQL features that are neither sharding nor manager SQL are dropped, as are
 * query metrics whose SQL feature is not sharding.
 */
package kd.bos.xdb.xpm.exporter.filter;

import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;

public final class Filters {
    public static boolean filter(Metrics metrics){
        if (!XpmConfig.isFilterShardingQuery()){
            return true;
        }
        if (metrics instanceof SQLFeature){
            // 非分库的SQL不展示
            if (!((SQLFeature)metrics).isSharding() && !((SQLFeature)metrics).isManagerSQL()){
                return false;
            }
        }
        if (metrics instanceof QueryMetrics){
            // 非分库的SQL不展示
            if (!((QueryMetrics)metrics).getSQLFeature().isSharding()){
                return false;
            }
        }
        return true;
    }
}
