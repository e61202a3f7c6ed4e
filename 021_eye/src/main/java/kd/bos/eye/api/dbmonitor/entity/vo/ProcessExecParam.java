/*
 * Body of a process-list request. An empty sysDBName lets each executor pick its default: no
 * database on MySQL, postgres on PostgreSQL. onlySelect is false unless set, so every active
 * statement is returned.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * A process-list query on a monitored server: sysDBName is the database to connect to, onlySelect
 * keeps the SELECT statements only.
 */
public class ProcessExecParam extends MonitorDB {
    private String sysDBName;
    private boolean onlySelect;

    public String getSysDBName() {
        return sysDBName;
    }

    public void setSysDBName(String sysDBName) {
        this.sysDBName = sysDBName;
    }

    public boolean isOnlySelect() {
        return onlySelect;
    }

    public void setOnlySelect(boolean onlySelect) {
        this.onlySelect = onlySelect;
    }

}
