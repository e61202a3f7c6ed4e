INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_online_session', '在线会话数', '当前环境所有数据中心的在线会话数', 'kd.metrics.onlineSession', '{}', 1, 'text', 'text', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_heap_usage', '堆内存使用率', '最近30秒各实例堆内存的使用率', 'kd.metrics.jvm.memory.heap.usage', '{}', 1, 'text', 'text', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_fullgc', 'FullGC', '各实例的FullGC次数和耗时', 'kd.metrics.jvm.gc.fullgc', '{}', 1, 'table', 'table', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_younggc', 'YoungGC', '各实例的YoungGC次数和耗时', 'kd.metrics.jvm.gc.younggc', '{}', 1, 'table', 'table', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_oom', 'OOM次数', '各实例的内存溢出次数', 'kd.metrics.jvm.oom', '{}', 0, 'table', 'table', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_nodehealth', '服务健康状态', '各实例最近30秒的健康状态', 'kd.metrics.mservice.nodehealth', '{}', 0, 'table', 'table', now(), now())

INSERT INTO T_MONITOR_WIDGETS (FID, FTITLE, FTIPS, FMETRICS, FPARAMS, FUSED, FCHARTNAME, FCHARTTYPE, FCREATED, FUPDATED) VALUES ('widget_dtx_overview', '分布式事务概况', '今日分布式事务的数量', 'kd.dtx.overview', '{}', 0, 'text', 'text', now(), now())
