/*
 * Body of a kill request. pid is kept as text and passed unchanged to the killer chosen by type,
 * after withLogin replaces the login with the saved one.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * The process (pid) to stop on a monitored server; sysDBName is the database to connect to.
 */
public class KillSqlParam extends MonitorDB {
    private String pid;
    private String sysDBName;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSysDBName() {
        return sysDBName;
    }

    public void setSysDBName(String sysDBName) {
        this.sysDBName = sysDBName;
    }

}
