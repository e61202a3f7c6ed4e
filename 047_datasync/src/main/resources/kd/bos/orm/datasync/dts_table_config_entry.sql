-- The tables of an entity (kd.bos.orm.datasync.agent.RelationTablesCache), on DBRoute.basedata, in KSQL; rows of
-- t_dts_table_config (created by 017_dts's TableInitialize). fconfigtype '1': the entity's own tables (written on
-- first use), '0': related tables. Nothing creates this table at start.
CREATE TABLE t_dts_table_config_entry (fid BIGINT DEFAULT 0 NOT NULL, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, frelationtable VARCHAR(100) DEFAULT ' ' NOT NULL, frelationfield VARCHAR(100) DEFAULT ' ' NOT NULL, fconfigtype CHAR(1) DEFAULT '0' NOT NULL, PRIMARY KEY (fentryid));
