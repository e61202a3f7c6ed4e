-- 017_dts: tables on route basedata that no init class creates (KSQL, one statement a line). The
-- others are made by kd.bos.dts.init.table.TableInitialize (dts.tableinit.enable=true), DBLock and Upgrader.
-- The retry list of RetryStroageDbImpl: ids (as "L]]:42", "S]]:a1") of a sync config (fconfigid) to import again.
IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_DTS_RETRYIDS') CREATE TABLE t_dts_retryids (fid BIGINT NOT NULL, fconfigid BIGINT DEFAULT 0 NOT NULL, fentityid NVARCHAR(255) DEFAULT(' ') NOT NULL, CONSTRAINT pk_dts_retryids PRIMARY KEY (fid))
