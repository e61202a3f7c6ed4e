UPDATE T_MONITOR_WIDGETS SET FUSED = 1 WHERE FID IN ('widget_online_session', 'widget_heap_usage', 'widget_fullgc', 'widget_younggc')
