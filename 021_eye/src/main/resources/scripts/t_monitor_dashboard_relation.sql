INSERT INTO T_MONITOR_DASHBOARD_RELATION (FID, FOWNER, FDASHBOARD, FSORT) VALUES ('relation_admin_jvm', 'admin', 'dashboard_jvm', 0)
