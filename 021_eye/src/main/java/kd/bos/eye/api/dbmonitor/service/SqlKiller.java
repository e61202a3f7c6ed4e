/*
 * Pluggable contract, resolved through Dubbo's SPI mechanism, for cancelling a running SQL
 * statement.
 */
package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.dubbo.common.extension.SPI;

import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;

@SPI
public interface SqlKiller {

    void kill(KillSqlParam queryParams);
}
