-- Tables of xdb on the route "sys", in KSQL: table and index aliases (AliasManagerImpl) and the
-- alarm records of the bill alarm (BosBillAlarm).
CREATE TABLE t_cbs_shard_name_map (fid BIGINT NOT NULL, ftable_name VARCHAR(255) DEFAULT ' ' NOT NULL, foriginal_name VARCHAR(255) DEFAULT ' ' NOT NULL, falias_name VARCHAR(255) DEFAULT ' ' NOT NULL, ftype CHAR(1) DEFAULT '0' NOT NULL, fcreatetime DATETIME, PRIMARY KEY (fid));
CREATE TABLE t_cbs_shard_metric (fid BIGINT NOT NULL, fbillnumber VARCHAR(255), ftraceid VARCHAR(255), fstack NCLOB, fcreatetime DATETIME, fmetricstype CHAR(1) DEFAULT '0' NOT NULL, PRIMARY KEY (fid));
CREATE TABLE t_cbs_shard_metric_main (fid BIGINT NOT NULL, fbillnumber VARCHAR(255), fsql NCLOB, fmetricflag VARCHAR(50), fmetricstype CHAR(1) DEFAULT '0' NOT NULL, fmainstack NCLOB, fstack NCLOB, ftimes INT DEFAULT 0 NOT NULL, fcreatetime DATETIME, fmodifytime DATETIME, PRIMARY KEY (fid));
